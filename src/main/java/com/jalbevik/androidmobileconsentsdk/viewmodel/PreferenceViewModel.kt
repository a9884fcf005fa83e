/*
 * Downloads the asset files listed in a per-domain manifest and reports the outcome through a
 * LiveData flag. loadTrustArcAssets first clears cached assets when the saved domain or the device
 * language no longer matches. It then launches a coroutine on viewModelScope that fetches the
 * manifest off the main thread through readUrl and stores it in vendorAssets. After recording the
 * manifest with SharedPrefHelper, it downloads either the changed entries or every entry. The
 * finished LiveData is set both by that coroutine and right after it is launched.
 */
package com.jalbevik.androidmobileconsentsdk.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.jalbevik.androidmobileconsentsdk.tools.AssetTools
import com.jalbevik.androidmobileconsentsdk.tools.SharedPrefHelper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class PreferenceViewModel(application: Application) : AndroidViewModel(application) {
    var storedPrefs: JSONObject
    private val assetTools = AssetTools(getApplication())
    private val sharedPrefHelper = SharedPrefHelper(getApplication())
    private val vendorAssets: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }

    private val finished: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }

    init {
        storedPrefs = JSONObject() // to initiate properties.
    }
    var storedWebPrefs: String? = null

    /**
     * Any failure, such as a bad URL, a connect taking over 5000 ms, a read stalling over 2500 ms
     * or a parse error, returns an empty string instead of throwing.
     */
    private fun readUrl(urlString: String): String {
        var reader: BufferedReader? = null
        try {
            val connection = URL(urlString).openConnection()
            connection.connectTimeout = 5000
            connection.readTimeout = 2500
            reader = BufferedReader(InputStreamReader(connection.getInputStream()))
            // The whole body is wrapped as a list string, so a body {"a":1}, on one line or
            // several, becomes [{"a":1}] and element 0 is that object.
            return JSONArray(listOf(reader.readText()).toString()).get(0).toString()
        } catch (e: Exception) {
            return ""
        } finally {
            // The reader is still null when the failure happens before it is created, hence the
            // safe call.
            reader?.close()
        }
    }

    fun loadTrustArcAssets(domainName: String): LiveData<Boolean> {
        if (!sharedPrefHelper.isSavedDomain(domainName)) {
            assetTools.deleteRecursive()
            sharedPrefHelper.deleteSavedDomain()
        }
        val language = sharedPrefHelper.getLanguage()
        // A language change clears cached assets and saves the new language, so the manifest
        // request below asks for the current locale.
        if (language !=Locale.getDefault().language) {
            assetTools.deleteRecursive()
            sharedPrefHelper.saveLanguage(Locale.getDefault().language)
        }
        viewModelScope.launch {
            try {
                // The read runs on the IO dispatcher, and the result is assigned back on the
                // coroutine's main-thread context, where setting value is allowed.
                vendorAssets.value = withContext(Dispatchers.IO) {
                    readUrl("https://mobile-consent.trustarc.com/api/manifest/" + domainName + "?locale=" + sharedPrefHelper.getLanguage())
                }

                val newDataSaved = sharedPrefHelper.saveAssetData(vendorAssets.value)
                if (assetTools.checkIndexFile() && !newDataSaved) {
                    // index file is saved, so check which files need updating
                    val jsonStringObj = JSONObject(vendorAssets.value)
                    val response = jsonStringObj.getJSONArray("assets")
                    val savedAssetData = sharedPrefHelper.getSavedAsset(vendorAssets.value)
                    var newAssets = false
                    withContext(Dispatchers.IO) {
                        for (i in 0 until response.length()) {
                            // An entry is downloaded when its lastModified text differs from the
                            // saved value for the same name.
                            if (savedAssetData[response.getJSONObject(i).getString("name")] != response.getJSONObject(i).get("lastModified").toString()){
                                assetTools.download(response.getJSONObject(i).get("link").toString(), response.getJSONObject(i).get("name").toString())
                            }
                            // This is set on every iteration, so any non-empty assets array leads
                            // to updateAssetData.
                            newAssets = true
                        }
                    }
                    if (newAssets){
                        sharedPrefHelper.updateAssetData(vendorAssets.value)
                    }
                } else {
                    val jsonStringObj = JSONObject(vendorAssets.value)
                    val response = jsonStringObj.getJSONArray("assets")
                    withContext(Dispatchers.IO) {
                        for (i in 0 until response.length()) {
                            assetTools.download(response.getJSONObject(i).get("link").toString(), response.getJSONObject(i).get("name").toString())
                        }
                    }
                }
                finished.value = true
            } catch (e: Exception) {
                finished.value = false
            }
        }
        // This runs right after launch, without waiting for the coroutine, which sets its own
        // result later on the main thread, so observers receive two values.
        if (vendorAssets.value != "") {
            finished.postValue(true)
        } else {
            finished.postValue(false)
        }
        return finished
    }
}
