/*
 * Fixed values the screens share: setting titles, and default texts for the time zone, time
 * formats, player and catch-up.
 */
package com.alletec.player.utils

import com.zuapp.zuplay.oficial.R

/**
 * SettingName has the same 19 entries in the same order as SettingCategory, so one setting-type
 * index picks both the title and the analytics name.
 */
object AppConstants {
    /** Title of each setting type, indexed by the type (0..18). */
    val SettingName = intArrayOf(
        R.string.account_info, R.string.stream_format, R.string.parental_control, R.string.player_selection,
        R.string.external_player, R.string.time_format, R.string.clear_cache, R.string.change_language,
        R.string.privacy_policy, R.string.check_update, R.string.speed_test, R.string.general_settings,
        R.string.refresh_data, R.string.system_settings, R.string.device_type, R.string.remove_ads,
        R.string.user_consent, R.string.settings, R.string.vpn
    )

    fun getDefaultTimeZone(): String = "UTC"

    /**
     * A SimpleDateFormat-style pattern: hh is the 12-hour clock and a adds the AM/PM marker.
     */
    fun getTimeFormat12H(): String = "hh:mm a"

    /**
     * HH is the 0–23 hour, so there is no marker.
     */
    fun getTimeFormat24H(): String = "HH:mm"

    fun getPlayerDefault(): String = "Default Player"

    /**
     * Live TV falls back to the same text as the general player default.
     */
    fun getLiveTvDefault(): String = getPlayerDefault()

    fun getCatchUpOn(): String = "Catch-up On"

    fun getCatchUpOff(): String = "Catch-up Off"
}
