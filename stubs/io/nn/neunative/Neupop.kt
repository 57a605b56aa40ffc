// Stand-in for the Neupop notification/ad SDK (io.nn.neunative), which no registry serves:
// it takes the builder's settings and starts nothing remote.
package io.nn.neunative

import android.content.Context
import android.util.Log

class Neupop private constructor(val publisher: String, val foregroundService: Boolean, val appName: String?) {

    fun start() {
        started = this
        Log.i("Neupop", "started for $publisher (foreground service: $foregroundService)")
    }

    class Builder {
        private var publisher = ""
        private var foregroundService = false

        fun withPublisher(publisher: String) = apply { this.publisher = publisher }

        fun withForegroundService(foregroundService: Boolean) = apply { this.foregroundService = foregroundService }

        fun build(context: Context): Neupop = Neupop(publisher, foregroundService, null)

        fun build(context: Context, appName: String, description: String, icon: Int, activityName: String): Neupop =
            Neupop(publisher, foregroundService, appName)
    }

    companion object {
        /** The last started instance. */
        var started: Neupop? = null
    }
}
