package co.selrania.myproximus.products.fon.model

/**
 * The public wifi network JS hands to addNewPublicWifi, as JSON.
 */
class FonNetworkConfigJson {
    @JvmField
    var ssid: String? = null

    @JvmField
    var username: String? = null

    @JvmField
    var password: String? = null
}
