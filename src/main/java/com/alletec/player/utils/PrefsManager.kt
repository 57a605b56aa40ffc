/*
 * Wraps one private SharedPreferences file. init must run before any call, and the readers return
 * a default when a key is absent. put stores Booleans and Ints with their own types and everything
 * else as text. The saved VPN server is kept as Gson JSON under its own key.
 */
package com.alletec.player.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.purple.purplesdk.sdkmodels.VPN

/** The app's stored settings: one SharedPreferences file behind every reader and writer name. */
object PrefsManager {
    private const val SAVED_VPN = "saved_vpn_server"
    /**
     * lateinit: any read or write before init throws.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    }

    fun getBoolean(key: String, default: Boolean = false): Boolean = prefs.getBoolean(key, default)

    /**
     * The elvis covers a null that was stored explicitly, so callers never get null.
     */
    fun getString(key: String, default: String = ""): String = prefs.getString(key, default) ?: default

    fun getInt(key: String, default: Int = 0): Int = prefs.getInt(key, default)

    fun readString(key: String): String = getString(key)

    fun readInt(key: String): Int = getInt(key)

    fun readBoolean(key: String): Boolean = getBoolean(key)

    /**
     * Long, Float and other types go through toString, so read them back with getString. apply
     * updates memory at once and writes the file in the background.
     */
    fun put(key: String, value: Any) {
        val editor = prefs.edit()
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    fun putString(key: String, value: String) = put(key, value)

    fun putValue(key: String, value: Any) = put(key, value)

    fun saveVpn(vpn: VPN) = put(SAVED_VPN, Gson().toJson(vpn))

    /**
     * When nothing is saved, getString gives an empty text, Gson returns null for it, and an empty
     * VPN is returned.
     */
    fun getSavedVpnServer(): VPN = Gson().fromJson(getString(SAVED_VPN), VPN::class.java) ?: VPN()
}
