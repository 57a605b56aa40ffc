/*
 * Holds the settings screen's LiveData: finish requests, parental-control step, language changes
 * and the VPN server list. It registers with LocaleHelper when created and unregisters when
 * cleared, and it loads the VPN list on the IO dispatcher.
 */
package com.alletec.player.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alletec.player.utils.LocaleHelper
import com.google.gson.Gson
import com.purple.purplesdk.sdkmodels.PSError
import com.purple.purplesdk.sdkmodels.VPN
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.URL

/** State of the settings screen shared with its fragments. */
class SettingViewModel : ViewModel() {
    private val finishActivity = MutableLiveData<Boolean?>()
    private val parentalControlState = MutableLiveData<Int>()
    private val languageChanged = MutableLiveData<String>()
    /**
     * Holds either an ArrayList of VPN or a PSError, so observers check the type.
     */
    private val vpnList = MutableLiveData<Any?>()
    /**
     * Kept in one field so onCleared removes the same reference; a new lambda would not match.
     * setValue requires that setLocale is called on the main thread.
     */
    private val onLanguageChanged: (String) -> Unit = { languageChanged.value = it }

    init {
        // LocaleHelper keeps a strong reference until onCleared.
        LocaleHelper.listeners += onLanguageChanged
    }

    override fun onCleared() {
        LocaleHelper.listeners -= onLanguageChanged
    }

    fun getFinishActivity(): LiveData<Boolean?> = finishActivity

    /** 0 set password, 1 enter password, 2 change password, 3 categories, 4 options. */
    fun getParentalControlState(): LiveData<Int> = parentalControlState

    fun setParentalControlState(state: Int) {
        parentalControlState.value = state
    }

    fun getLanguageChanged(): LiveData<String> = languageChanged

    fun getVpnList(): LiveData<Any?> = vpnList

    /** Posts the servers listed at [url] (a JSON array of VPN), or a PSError when it can't be read. */
    fun loadVpnList(url: String) {
        viewModelScope.launch(Dispatchers.IO) {
            vpnList.postValue(
                try {
                    // A network, JSON or null-body failure all throw here and become PSError(1,
                    // e). postValue is used because this runs off the main thread.
                    ArrayList(Gson().fromJson(URL(url).readText(), Array<VPN>::class.java).toList())
                } catch (e: Exception) {
                    PSError(1, e)
                }
            )
        }
    }
}
