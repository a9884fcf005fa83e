package co.selrania.myproximus.reactnative.v2.data;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.util.Pair;

import co.selrania.myproximus.reactnative.MainApplication;
import co.selrania.myproximus.reactnative.v2.Utils;

import com.dynatrace.android.callback.OkCallback;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.instabug.library.Instabug;
import com.instabug.library.logging.InstabugLog;

import io.reactivex.annotations.NonNull;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * This class deals with app level use cases and utilities
 */
public class BridgeAppManager extends ReactContextBaseJavaModule {

    private static final String PERMISSION_DENIED = "denied";
    private static final String PERMISSION_AUTHORIZED = "authorized";
    private static final int PERMISSION_CAMERA_CODE = 201;
    private static final String NAME = "BridgeAppManager";
    private static final int PERMISSION_READ_CONTACTS_CODE = 101;

    private static BridgeAppManager instance;

    private ReactApplicationContext mReactContext;
    private Callback mCallback;

    public BridgeAppManager(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        MainApplication.getInjectorFrom(reactContext).inject(this);
    }

    /**
     * Same rule as the other bridges: the literals differ, so the first instance keeps its first
     * context.
     */
    public static synchronized BridgeAppManager getInstance(ReactApplicationContext reactContext) {
        if (instance == null) {
            instance = new BridgeAppManager(reactContext);
        } else {
            if(TextUtils.equals("debug", "unsignedAABRelease")) {
                instance.mReactContext = reactContext;
            }
        }
        return instance;
    }

    //region MARKET MANAGER

    /**
     * Returns true or false if the application identified with the package name has been installed
     * on the device or not.
     * @param packageName of the application as specified by the manifest
     * @param callback which has at least one argument: true or false
     */
    @ReactMethod
    public void isPackageInstalled(final String packageName, final Callback callback) {
        final PackageManager packageManager = mReactContext.getApplicationContext().getPackageManager();
        // getPackageInfo throws when the package is absent. Any exception is reported as "false",
        // and results are the strings "true"/"false", not booleans.
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            callback.invoke(Utils.getResultMap("true"));
        } catch (Exception e) {
            callback.invoke(Utils.getResultMap("false"));
        }
    }

    /**
     * Launches an other application identified by the package name
     * @param packageName of the application to be launched
     */
    @ReactMethod
    public void launchApp(final String packageName) {
        final Intent launchIntent = mReactContext.getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
        // Null when the package is absent or has no launcher activity: nothing is started then.
        if (launchIntent != null) {
            mReactContext.getApplicationContext().startActivity(launchIntent);
        }
    }

    /**
     * Redirects the user to the application page of another application and identifies the target
     * application with the packageName
     * @param packageName of the application which needs to be opened on the marketplace
     */
    @ReactMethod
    public void openAppInStore(final String packageName) {
        // Tries a market: link first. If starting it throws, for example because no app handles
        // that scheme, it falls back to the web store page.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            // NEW_TASK is required when starting an activity from a non-Activity context such as
            // this React context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            mReactContext.startActivity(intent);
        } catch (Exception anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" +
                    "play.google.com/store/apps/details?id=" + packageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            mReactContext.startActivity(intent);
        }
    }

    //endregion

    //region CRASH LOGGER

    /**
     * Logs a message to Crashlytics
     * @param message to be logged
     */
    @ReactMethod
    public void logInCrashlitics(@NonNull String message) {
        // The two literals differ, so this check always passes and the message is always logged.
        if(!TextUtils.equals("debug", "unsignedAABRelease")) {
            FirebaseCrashlytics.getInstance().log(message);
        }
    }

    /**
     * Sets the current screen name in Firebase Analytics. This method should be invoked from
     * the core javascript where you are creating your routes
     * @param screenName this is the route path
     */
    @ReactMethod
    public void logScreenInCrashlitics(@NonNull final String screenName) {
        final ReactApplicationContext fContext = mReactContext;
        if(!TextUtils.equals("debug", "unsignedAABRelease")) {
            // A Handler built without a Looper binds to the calling thread's Looper and throws if
            // that thread has none. The screen is set once that Looper runs the posted task.
            Handler mainHandler = new Handler();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    FirebaseAnalytics.getInstance(fContext).
                            setCurrentScreen(null, screenName, null);
                }
            });
        }
    }

    /**
     * Logs an event in Firebase with a name and list of attributes. The key in the pair of the
     * list is the name of the value while the value in the pair is the value as a string. This method
     * can be use across platforms and consistency is essential.
     *
     * @param eventName is the event name which is used to identify the event which occurred
     * @param attributes is an array of values mapped with pairs in the following way Array of [Array of[String, String], ...]
     */
    @ReactMethod
    public void logEventFirebase(@NonNull String eventName, @NonNull ReadableArray attributes) {
        // Each entry must be an array whose first two items are strings: key, then value. An empty
        // array ends up logging no event.
        ArrayList<Pair<String, String>> list = new ArrayList<Pair<String, String>>();

        for (int i = 0; i < attributes.size(); i++) {
            list.add(new Pair<>(
                    attributes.getArray(i).getString(0),
                    attributes.getArray(i).getString(1)
            ));
        }
        EventBridgeHelper.sendEvent(eventName, list);
    }

    //endregion

    //region INSTABUG
    @ReactMethod
    public void logScreenInInstabug(String msg) {
        // Same literal comparison as above, so every Instabug method here always logs.
        if(!TextUtils.equals("debug", "unsignedAABRelease")) {
            InstabugLog.i("Navigated to: " + msg);
        }
    }
    @ReactMethod
    public void logInInstabug(String msg){
        if(!TextUtils.equals("debug", "unsignedAABRelease")) {
            InstabugLog.i(msg);
        }
    }

    @ReactMethod
    public void logInfoInInstabug(String msg) {
        if(!TextUtils.equals("debug", "unsignedAABRelease")) {
            InstabugLog.i(msg);
        }
    }

    @ReactMethod
    public void logErrorInInstabug(String msg) {
        if(!TextUtils.equals("debug", "unsignedAABRelease")) {
            // Errors are logged at the wtf level, while the other Instabug methods use info.
            InstabugLog.wtf(msg);
        }
    }
    //endregion

    //region COOKIE HUNTER
    @ReactMethod
    public void cookieHunter(final String requestId, final String accessToken, String url, final Promise promise) {
        // Sends a GET with the request id and bearer token. It resolves with all Set-Cookie values
        // as one list string, e.g. "[a=1; Path=/, b=2]", or "[]" when there are none. Any failure,
        // including an invalid url, rejects with code "E".
        try {
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .build();
            // OkHttp rejects a request body on GET, so the body must stay null.
            RequestBody body = null;
            Request request = new Request.Builder()
                    .url(url)
                    .method("GET", body)
                    .addHeader("globalid", requestId)
                    .addHeader("Authorization", "Bearer " + accessToken)
                    .build();

            Response response = OkCallback.execute(client.newCall(request));
            promise.resolve(response.headers().values("Set-Cookie").toString());
            response.close();
        } catch (Exception e) {
            promise.reject("E", e.toString());
        }
    }
    //endregion

    //region PERMISSIONS REQUESTS
    @ReactMethod
    public void requestContactsPermission(final Callback callback) {
        requestPermission(Manifest.permission.READ_CONTACTS, PERMISSION_READ_CONTACTS_CODE, callback);
    }

    @ReactMethod
    public void requestCameraPermission(final Callback callback) {
        requestPermission(Manifest.permission.CAMERA, PERMISSION_CAMERA_CODE, callback);
    }

    // The answer comes back through MainActivity.onRequestPermissionsResult.
    private void requestPermission(String permission, int requestCode, Callback callback) {
        mCallback = callback;
        ActivityCompat.requestPermissions(getCurrentActivity(), new String[]{permission}, requestCode);
    }
    //endregion

    //region PERMISSIONS REQUEST RESULTS
    public void onRequestPermissionsResult(int requestCode, @NonNull int[] grantResults) {
        // Only the contacts and camera request codes are handled; others are ignored. An empty
        // grantResults, as after a cancelled request, counts as denied.
        if (requestCode == PERMISSION_READ_CONTACTS_CODE || requestCode == PERMISSION_CAMERA_CODE) {
            if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                mCallback.invoke(Utils.getResultMap(PERMISSION_AUTHORIZED));
                // Cleared after use, because a React Native callback may be invoked only once.
                mCallback = null;
            } else {
                mCallback.invoke(Utils.getResultMap(PERMISSION_DENIED));
                mCallback = null;
            }
        }
    }
    //endregion

    //region PUBLIC METHODS

    public void showInstabug(){
        Instabug.show();
    }

    //endregion

    @Override
    public String getName() {
        return NAME;
    }
}
