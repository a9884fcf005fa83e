// Stand-in for React Native's WritableNativeArray: holds its values in a list instead of native memory.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
    private final List<Object> values = new ArrayList<>();

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public String getString(int index) {
        return (String) values.get(index);
    }

    @Override
    public ReadableArray getArray(int index) {
        return (ReadableArray) values.get(index);
    }

    @Override
    public void pushString(String value) {
        values.add(value);
    }

    @Override
    public void pushArray(ReadableArray array) {
        // Keeps any ReadableArray, unlike React Native, which rejects non-native arrays.
        values.add(array);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
