package com.instabug.library.core;

import com.instabug.library.Feature;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stands in for the bug-reporting SDK's core: the features' states, disabled until set.
 */
public class InstabugCore {
    private static final Map<Feature, Feature.State> featureStates = new EnumMap<>(Feature.class);

    public static Feature.State getFeatureState(Feature feature) {
        Feature.State state = featureStates.get(feature);
        return state == null ? Feature.State.DISABLED : state;
    }

    public static void setFeatureState(Feature feature, Feature.State state) {
        featureStates.put(feature, state);
    }
}
