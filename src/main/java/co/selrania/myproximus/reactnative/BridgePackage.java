package co.selrania.myproximus.reactnative;

import co.selrania.myproximus.reactnative.v2.BridgeDataManager;
import co.selrania.myproximus.reactnative.v2.data.BridgeAppManager;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.prirenia.rn.donuts.ODDonuts;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's native modules and views, as React Native registers them.
 */
public class BridgePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // BridgeAppManager is the shared instance the other bridges and MainActivity reach.
        return Arrays.asList(new BridgeDataManager(reactContext), BridgeAppManager.getInstance(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.singletonList(new ODDonuts());
    }
}
