/*
 * Plain holders that screens fill and pass along: a fetch request, a language choice and a
 * time-zone entry.
 */
package com.alletec.player.models

/** What `showFetchData` is asked to fetch. */
class FetchDataModel {
    var isFromMain = false
    var isFromSetting = false
    var mediaType = ""
    var refreshAll = false
    var isM3u = false
    /**
     * Read only when isM3u is set.
     */
    var m3uUrl = ""
}

class LanguageModel(val languageCode: String?, val languageName: String)

/** A time zone of the time-zone popup: its id and its GMT offset label. */
class SpinnerModel {
    var gmtName = ""
    var gmttime = ""
}
