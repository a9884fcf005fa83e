package co.selrania.myproximus.reactnative.v2.model.publicwifi;

/**
 * The SIM state sent to JS as JSON.
 */
public class SimInfo {
    private final boolean simExists;
    private final boolean simIsFromBrinetix;

    public SimInfo(boolean simExists, boolean simIsFromBrinetix) {
        this.simExists = simExists;
        this.simIsFromBrinetix = simIsFromBrinetix;
    }
}
