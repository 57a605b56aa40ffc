// Stand-in for the PurpleSDK IPTV SDK (not served by any registry): its models, as this app uses them.
package com.purple.purplesdk.sdkmodels

import com.google.gson.annotations.SerializedName
import com.purple.purplesdk.sdknums.PSLoginType
import com.purple.purplesdk.sdknums.PSPlaylistType
import com.purple.purplesdk.sdknums.PSStreamType

/** The app's remote config, read from the config server's JSON. */
class ConfigModel {
    var app_img = false
    var app_logo = ""
    var splash_image = ""
    var back_image = ""
    var show_intro_video = false
    var version_force_update = false
    var is_version_check_on = false
    var version_code = 0
    var version_name = ""
    var version_url = ""
    var version_url_apk = ""
    var version_message = ""
    var is_vpn_on = false
    var vpn_user_name = ""
    var vpn_password = ""
    var web_privacy_policy = ""
    var vpn_url = ""
    var code_mode = CodeModeConfigurations()
}

/** Which code-login screen the app opens when no connection is saved. */
class CodeModeConfigurations {
    var universal = false
    var macKey = false
    var activateDevice = false
    var loginCode = false

    override fun toString() = "universal=$universal macKey=$macKey activateDevice=$activateDevice loginCode=$loginCode"
}

/** 1 something went wrong, 2 server error, 4 account no longer active. */
class PSError(val errorCode: Int, val t: Throwable? = null)

data class VPN(
    var country: String = "",
    var city: String = "",
    var url: String = "",
    var username: String = "",
    var password: String = ""
)

/** The saved login: the provider's server and the account on it. */
class PSConnection(
    var loginType: PSLoginType = PSLoginType.XSTREAM,
    var playlistType: PSPlaylistType = PSPlaylistType.XSTREAM,
    var domainUrl: String = "",
    var username: String? = null,
    var password: String? = null,
    var playlistName: String? = null,
    var codeLoginData: String = ""
)

/** The account info of an Xtream-style server (its `user_info`). */
class XstreamUserInfo(
    val username: String? = null,
    @SerializedName("status") val account_status: String? = null,
    @SerializedName("is_trial") val set_is_trial: String? = null,
    @SerializedName("active_cons") val active_connection: String? = null,
    @SerializedName("max_connections") val max_connection: String? = null,
    val created_at: String? = null,
    @SerializedName("exp_date") val expiry_date: String? = null,
    val auth: Int = 1
)

class PSCategory(val category_id: String = "", val category_name: String = "")

/** What one refresh stored for one type: its categories and how many streams (or programmes). */
class PSContent(val type: PSStreamType, val categories: List<PSCategory>, val items: Int)
