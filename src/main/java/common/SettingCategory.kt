/*
 * Gives each setting type its analytics name. The ordinal equals the setting-type number, so
 * values()[type].nm gives the name for that type. isUserConsentEnabled is true unless the property
 * holds something other than "true" (case-insensitive).
 */
package common

/** Analytics names of the setting types, in setting-type order (0..18). */
enum class SettingCategory(val nm: String) {
    /**
     * Ordinal 0. Keep this order in step with AppConstants.SettingName.
     */
    ACCOUNT_INFO("account_info"),
    STREAM_FORMAT("stream_format"),
    PARENTAL_CONTROL("parental_control"),
    PLAYER_SELECTION("player_selection"),
    EXTERNAL_PLAYER("external_player"),
    TIME_FORMAT("time_format"),
    CLEAR_CACHE("clear_cache"),
    LANGUAGE("language"),
    PRIVACY_POLICY("privacy_policy"),
    CHECK_UPDATE("check_update"),
    SPEED_TEST("speed_test"),
    GENERAL_SETTINGS("general_settings"),
    REFRESH_DATA("refresh_data"),
    SYSTEM_SETTINGS("system_settings"),
    DEVICE_TYPE("device_type"),
    REMOVE_ADS("remove_ads"),
    USER_CONSENT("user_consent"),
    SETTINGS("settings"),
    VPN("vpn")
}

/** The consent entry is offered unless the build turns it off (system property `app.userConsent=false`). */
fun isUserConsentEnabled(): Boolean = System.getProperty("app.userConsent", "true").toBoolean()
