// Stand-in for the PurpleSDK IPTV SDK (not served by any registry), written from this app's calls:
// the saved connection, the remote config, reconnecting to and fetching from the provider's server
// (Xtream-style player_api.php / xmltv.php, or an M3U playlist) over HTTP, its store and analytics.
package com.purple.purplesdk.sdkcore

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.purple.purplesdk.sdkmodels.CodeModeConfigurations
import com.purple.purplesdk.sdkmodels.ConfigModel
import com.purple.purplesdk.sdkmodels.PSCategory
import com.purple.purplesdk.sdkmodels.PSConnection
import com.purple.purplesdk.sdkmodels.PSContent
import com.purple.purplesdk.sdkmodels.PSError
import com.purple.purplesdk.sdkmodels.XstreamUserInfo
import com.purple.purplesdk.sdknums.PSPlaylistType
import com.purple.purplesdk.sdknums.PSStreamType
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object PurpleSDK {
    private val gson = Gson()
    private lateinit var prefs: SharedPreferences
    /** The config server's URL (a setting). */
    lateinit var configUrl: String
    var codeModeConfigurations = CodeModeConfigurations()
        private set
    val countly = Countly()
    val db = PSDatabase()

    fun init(context: Context, configUrl: String) {
        prefs = context.getSharedPreferences("purple_sdk", Context.MODE_PRIVATE)
        this.configUrl = configUrl
        codeModeConfigurations = CodeModeConfigurations()
        countly.events.clear()
        db.prefs = prefs
    }

    /** The saved current connection; null until a login saves one. */
    var connection: PSConnection?
        get() = prefs.getString("connection", null)?.let { gson.fromJson(it, PSConnection::class.java) }
        set(value) = prefs.edit().putString("connection", value?.let { gson.toJson(it) }).apply()

    /** The app config from the config server: a ConfigModel, or a PSError. */
    fun loadConfig(): Any = try {
        val config = gson.fromJson(get(configUrl), ConfigModel::class.java) ?: throw IOException("empty config")
        codeModeConfigurations = config.code_mode
        config
    } catch (e: HttpError) {
        PSError(2, e)
    } catch (e: Exception) {
        PSError(1, e)
    }

    /**
     * Checks the connection against its server; an Xtream account's info is stored, and without [force]
     * stored info is taken as it is. Gives the connection, or a PSError.
     */
    fun connect(connection: PSConnection, force: Boolean): Any = try {
        if (connection.playlistType == PSPlaylistType.M3U) {
            if (!get(connection.domainUrl).trimStart().startsWith("#EXTM3U")) throw IOException("not an M3U playlist")
        } else if (force || db.xstreamUserInfo().stored() == null) {
            val info = gson.fromJson(
                JsonParser.parseString(get(xtreamUrl(connection, ""))).asJsonObject.get("user_info"),
                XstreamUserInfo::class.java
            )
            if (info == null || info.auth == 0 || info.account_status != "Active") throw InactiveAccount()
            db.xstreamUserInfo().save(info)
        }
        connection
    } catch (e: InactiveAccount) {
        PSError(4, e)
    } catch (e: HttpError) {
        PSError(2, e)
    } catch (e: Exception) {
        PSError(1, e)
    }

    /**
     * Fetches [type] (null: every type) from the saved connection's server, or the M3U playlist at [m3uUrl],
     * and stores it only when every part arrived. Gives the stored contents, or a PSError.
     */
    fun fetchContent(type: PSStreamType?, m3uUrl: String? = null): Any = try {
        val connection = connection ?: throw IOException("no saved connection")
        val contents = if (m3uUrl != null) {
            val playlist = get(m3uUrl)
            if (type == PSStreamType.EPG) {
                val guide = Regex("url-tvg=\"([^\"]+)\"").find(playlist)?.groupValues?.get(1)
                    ?: throw IOException("the playlist names no guide")
                listOf(PSContent(PSStreamType.EPG, emptyList(), countProgrammes(get(guide))))
            } else {
                val groups = Regex("group-title=\"([^\"]*)\"").findAll(playlist).map { it.groupValues[1] }.toList()
                val items = playlist.lines().count { it.startsWith("#EXTINF") }
                listOf(PSContent(PSStreamType.LIVE, groups.distinct().map { PSCategory(it, it) }, items))
            }
        } else {
            val types = type?.let { listOf(it) } ?: listOf(PSStreamType.LIVE, PSStreamType.VOD, PSStreamType.SERIES, PSStreamType.EPG)
            types.map { fetchXtream(connection, it) }
        }
        contents.forEach { db.saveContent(it) }
        contents
    } catch (e: HttpError) {
        PSError(2, e)
    } catch (e: Exception) {
        PSError(1, e)
    }

    private fun fetchXtream(connection: PSConnection, type: PSStreamType): PSContent {
        if (type == PSStreamType.EPG) {
            return PSContent(type, emptyList(), countProgrammes(get(xtreamUrl(connection, "", "xmltv.php"))))
        }
        val (categories, streams) = when (type) {
            PSStreamType.VOD -> "get_vod_categories" to "get_vod_streams"
            PSStreamType.SERIES -> "get_series_categories" to "get_series"
            else -> "get_live_categories" to "get_live_streams"
        }
        return PSContent(
            type,
            gson.fromJson(get(xtreamUrl(connection, categories)), Array<PSCategory>::class.java).toList(),
            JsonParser.parseString(get(xtreamUrl(connection, streams))).asJsonArray.size()
        )
    }

    private fun countProgrammes(xmltv: String) = Regex("<programme[\\s>]").findAll(xmltv).count()

    private fun xtreamUrl(connection: PSConnection, action: String, script: String = "player_api.php"): String {
        fun enc(value: String?) = URLEncoder.encode(value ?: "", "UTF-8")
        return connection.domainUrl.trimEnd('/') + "/$script?username=" + enc(connection.username) +
            "&password=" + enc(connection.password) + if (action.isEmpty()) "" else "&action=$action"
    }

    private class HttpError(code: Int) : IOException("HTTP $code")

    private class InactiveAccount : Exception("account no longer active")

    private fun get(url: String): String {
        val http = URL(url).openConnection() as HttpURLConnection
        http.connectTimeout = 10000
        http.readTimeout = 20000
        try {
            if (http.responseCode != HttpURLConnection.HTTP_OK) throw HttpError(http.responseCode)
            return http.inputStream.bufferedReader().use { it.readText() }
        } finally {
            http.disconnect()
        }
    }

    /** Analytics: records each event with its segment. */
    class Countly {
        val events = mutableListOf<Pair<String, String>>()

        fun recordEvent(key: String, segment: String) {
            events += key to segment
            Log.d("Countly", "$key: $segment")
        }
    }

    /** The SDK's store: the account info and the fetched content of each type. */
    class PSDatabase {
        internal lateinit var prefs: SharedPreferences
        private val userInfo = XstreamUserInfoDao()

        fun xstreamUserInfo(): XstreamUserInfoDao = userInfo

        fun content(type: PSStreamType): PSContent? =
            prefs.getString("content_$type", null)?.let { gson.fromJson(it, PSContent::class.java) }

        internal fun saveContent(content: PSContent) =
            prefs.edit().putString("content_${content.type}", gson.toJson(content)).apply()

        inner class XstreamUserInfoDao {
            fun stored(): XstreamUserInfo? =
                prefs.getString("xstream_user_info", null)?.let { gson.fromJson(it, XstreamUserInfo::class.java) }

            fun save(info: XstreamUserInfo) = prefs.edit().putString("xstream_user_info", gson.toJson(info)).apply()

            /** Delivers the stored account info (null when none) on the main thread. */
            fun getXstreamUserInfo(callback: (XstreamUserInfo?) -> Unit) {
                val info = stored()
                Handler(Looper.getMainLooper()).post { callback(info) }
            }
        }
    }
}
