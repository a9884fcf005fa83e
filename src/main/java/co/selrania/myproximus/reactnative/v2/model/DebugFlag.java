package co.selrania.myproximus.reactnative.v2.model;

/**
 * Flags JS may put before a service URI in debug builds, as the first segment.
 */
public enum DebugFlag {
    FAILED_TO_LOAD("failedToLoad"),
    NO_INTERNET("noInternet");

    private final String value;

    DebugFlag(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
