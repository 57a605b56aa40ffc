/*
 * Runs the SDK's config load and connect on the IO dispatcher and posts whatever each returns to
 * its own LiveData. Observers must check whether they got a model or a PSError.
 */
package com.alletec.player.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alletec.player.utils.AppState
import com.purple.purplesdk.sdkcore.PurpleSDK
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Loads the remote config and reconnects the saved connection; each result is a model or a PSError. */
class SplashViewModel : ViewModel() {
    private val configResult = MutableLiveData<Any>()
    private val connectionResult = MutableLiveData<Any>()

    fun configResult(): LiveData<Any> = configResult

    fun connectionResult(): LiveData<Any> = connectionResult

    fun loadConfig() {
        viewModelScope.launch(Dispatchers.IO) {
            configResult.postValue(PurpleSDK.loadConfig())
        }
    }

    fun connect() {
        // The connection and the force flag are read on the caller's thread, and the flag is
        // cleared before the work starts, so one force-reload request affects only one connect.
        val connection = AppState.connectionInfo()
        val force = AppState.isForceReload()
        AppState.setForceReload(false)
        viewModelScope.launch(Dispatchers.IO) {
            // With postValue, when two posts land before the main thread runs, observers see only
            // the later one.
            connectionResult.postValue(PurpleSDK.connect(connection, force))
        }
    }
}
