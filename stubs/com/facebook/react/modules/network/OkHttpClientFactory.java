// Stand-in for React Native's OkHttpClientFactory: lets the app build the network module's client.
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public interface OkHttpClientFactory {
    OkHttpClient createNewNetworkModuleClient();
}
