package com.jalbevik.androidmobileconsentsdk.tools

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import com.jalbevik.androidmobileconsentsdk.vendors.VendorConsent
import java.util.HashMap
import org.json.JSONObject

/**
 * Handles saving data to shared preferences for user consent.
 */
class SharedPrefHelper(context: Context) : ContextWrapper(context.applicationContext) {

    companion object {
        private const val CONSENT_SHARED_PREFERENCES = "com.jalbevik.androidmobileconsentsdk"
        private const val WEB_CONSENT_SHARED_PREFERENCES = "com.jalbevik.androidmobileconsentsdk.webconsent"
        private const val WEB_SCRIPT_SHARED_PREFERENCES = "com.jalbevik.androidmobileconsentsdk.webscript"
        private const val ASSETS_SHARED_PREFERENCES = "com.jalbevik.androidmobileconsentsdk.assets"
        private const val METADATA_SHARED_PREFERENCES = "com.jalbevik.androidmobileconsentsdk.metadata"
    }

    private val sharedPreferences: SharedPreferences =
        getSharedPreferences(CONSENT_SHARED_PREFERENCES, Context.MODE_PRIVATE)

    private val sharedWebPreferences: SharedPreferences =
        getSharedPreferences(WEB_CONSENT_SHARED_PREFERENCES, Context.MODE_PRIVATE)

    private val sharedAssets: SharedPreferences =
        getSharedPreferences(ASSETS_SHARED_PREFERENCES, Context.MODE_PRIVATE)

    private val sharedMetadata: SharedPreferences =
        getSharedPreferences(METADATA_SHARED_PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Saves the user's preferences, the mapping between tracker id and approval parameters.
     * Expects a parameter of the json string from user preference consent.
     */
    fun savePrefFromJsonString(json: String) {
        // This merges rather than replaces. Keys missing from json keep their stored values.
        // Unparseable json saves nothing but still updates the timestamp.
        val editor = sharedPreferences.edit()
        val myMap = deconJSONString(json)
        myMap.forEach {
            editor.putString(it.key, it.value)
        }
        editor.apply()
        saveTimeStamp()
    }

    /**
     * Saves the user's web consents and the web script.
     * Expects a parameters of the json string from user preference consent and the script.
     */
    fun saveWebPrefFromJsonString(consents: String, script: String) {
        val editor = sharedWebPreferences.edit()
        editor.putString("webConsent", consents)
        editor.putString("webScript", script)
        editor.apply()
        saveTimeStamp()
    }

    fun getWebPrefs(): String? {
        return sharedWebPreferences.getString("webConsent", null)
    }

    fun getWebScript(): String? {
        return sharedWebPreferences.getString("webScript", null)
    }

    /**
     * Saves the user's preferences from a json with tracker id mapped to its preference.
     */
    fun savePrefFromJsonStringAsTrue(json: String) {
        val editor = sharedPreferences.edit()
        val myMap = deconJSONString(json)
        myMap.forEach {
            editor.putString(it.key, it.value)
        }
        editor.apply()
        saveTimeStamp()
    }

    /**
     * Returns all preferences in json format
     */
    fun getAllPrefsAsJsonObject(): JSONObject {
        val prefs = sharedPreferences.all
        if(prefs.isNullOrEmpty()){
            return JSONObject()
        }
        return JSONObject(prefs)
    }

    /**
     * Get all of the vendor consent objects from the shared preferences
     */
    fun getAllConsents(): List<VendorConsent> {
        val prefs = sharedPreferences.all
        val listOfVendors: MutableList<VendorConsent> = mutableListOf()
        prefs.forEach {
            // The cast assumes every value in this file is a String. Only putString writes to it
            // here.
            listOfVendors.add(VendorConsent(it.key, it.value as String))
        }
        return listOfVendors
    }

    /**
     * Saves the asset data to the shared preferences
     */
    fun saveAssetData(data: String?): Boolean {
        if (data != null) {
            // isFirstLoad sets its flag when it returns true, so only the first non-null call
            // stores data. A null call does not use up the flag.
            if(!isFirstLoad()){
                return false
            }
            val domainName = getDomainName(data)
            val editor = sharedAssets.edit()
            editor.putString(domainName, data)
            editor.apply()
            return true
        }
        return false
    }

    /**
     * Updates the shared preferences with the asset data
     */
    fun updateAssetData(data: String?){
        // With null or "{}" the key is "". Null data removes that entry, because putString with
        // null removes the key.
        val domainName = getDomainName(data)
        val editor = sharedAssets.edit()
        editor.putString(domainName, data)
        editor.apply()
    }

    /**
     * Returns the saved asset based on the domain name
     */
    fun getSavedAsset(assetData: String?): HashMap<String, String> {
        val domainName = getDomainName(assetData)
        // This expects an entry already saved for the domain. Every asset needs "assets" entries
        // that have both "name" and "lastModified".
        val assets = JSONObject(sharedAssets.getString(domainName, null)).getJSONArray("assets")
        // Map of asset name to its last modified value.
        val myMap: HashMap<String, String> = HashMap()
        for (i in 0 until assets.length()){
            myMap[(assets.getJSONObject(i).get("name")).toString()] = ((assets.getJSONObject(i).get("lastModified")).toString())
        }
        return myMap
    }

    /**
     * Null or an empty object gives "". A non-empty object without "domain" throws JSONException.
     */
    private fun getDomainName(data: String?): String {
        if (data != null) {
            val jsonVersion = JSONObject(data)
            if(jsonVersion.length() == 0){
                return ""
            }
            return jsonVersion.get("domain").toString()
        }
        return ""
    }

    fun isFirstLoad(): Boolean {
        val firstTimeLoad = sharedMetadata.getString("firstLoad", null)
        if (firstTimeLoad != null)
            return false
        else{
            // Reading this flag also sets it, so only the first call returns true until
            // deleteSavedDomain clears the metadata.
            sharedMetadata.edit().putString("firstLoad", "true").apply() // Set flag
            return true
        }
    }

    /**
     * Sets the value of allTrue
     */
    fun setAllTrue(allTrue: Boolean){
        sharedMetadata.edit().putBoolean("allTrue", allTrue).apply()
    }

    /**
     * Returns a Boolean value for allTrue
     */
    fun allTrue(): Boolean {
        return sharedMetadata.getBoolean("allTrue", false)
    }

    private fun saveTimeStamp(){
        val timestamp = System.currentTimeMillis()
        sharedMetadata.edit().putLong("timestamp", timestamp).apply()
    }

    /**
     * Returns the timestamp of when the last time the consents were changed
     */
    val timeStamp: Long get() {
        // 0 means consents have never been saved.
        return sharedMetadata.getLong("timestamp", 0L)
    }

    /**
     * Deserializes a json string into a map
     */
    private fun deconJSONString(jsonString:String?): MutableMap<String, String> {
        val map: MutableMap<String, String> = HashMap()
        try {
            // Null or empty input gives an empty map. After a parse error, keys read before the
            // failure are kept. getString turns numbers and booleans into strings.
            if (jsonString != null && jsonString.isNotEmpty()) {
                val jObject = JSONObject(jsonString)
                val iterator: Iterator<String> = jObject.keys()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    val value = jObject.getString(key)
                    map[key] = value
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return map
    }

    fun isSavedDomain(domain: String): Boolean {
        return sharedAssets.contains(domain)
    }

    /**
     * Deletes all of the saved content in all of the shared preferences
     */
    fun deleteSavedDomain() {
        // Clearing the metadata also resets firstLoad, so the next saveAssetData stores again.
        sharedAssets.edit().clear().apply()
        sharedPreferences.edit().clear().apply()
        sharedWebPreferences.edit().clear().apply()
        sharedMetadata.edit().clear().apply()
    }

    fun saveLanguage(language: String){
        sharedMetadata.edit().putString("language", language).apply()
    }

    fun getLanguage(): String? {
        val language = sharedMetadata.getString("language", null)
        // A missing or empty language falls back to "en".
        if(language != null && language.isNotEmpty()){
            return sharedMetadata.getString("language", null)
        }
        return "en"
    }

    /**
     * Returns whether the user is in the EU, or "implied" if not saved
     */
    fun isEU(): String? {
        // "implied" is returned until saveIsEU has been called.
        return sharedMetadata.getString("isEU", "implied")
    }

    fun getConsent(trackerId: String): String? {
        return sharedPreferences.getString(trackerId, null)
    }

    fun saveIsEU(isEU: String){
        sharedMetadata.edit().putString("isEU", isEU).apply()
    }

}
