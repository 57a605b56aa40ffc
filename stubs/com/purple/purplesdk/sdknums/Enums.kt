// Stand-in for the PurpleSDK IPTV SDK (not served by any registry): its enums, as this app uses them.
package com.purple.purplesdk.sdknums

enum class PSLoginType { QR_CODE, MAC_KEY, ACTIVATE_DEVICE, USER_ID_PIN, M3U, XSTREAM, CODELOGIN, LOGIN_WITH_CODE }

enum class PSPlaylistType { XSTREAM, M3U }

enum class PSStreamType(val nm: String) { LIVE("live"), VOD("movie"), SERIES("series"), EPG("epg"), M3U("m3u") }

enum class PSEventName { SETTING, REFRESH_DATA }
