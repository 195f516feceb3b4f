package com.evlania.apple.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import java.util.LinkedHashMap

class ScreenBroadcastReceiver : BroadcastReceiver() {
    private var lastAction: String? = null

    companion object {
        /**
         * Each Context gets one receiver and one listener. LinkedHashMap keeps registration order,
         * which is also the order listeners are notified in.
         */
        private val receivers: MutableMap<Context, ScreenBroadcastReceiver?> = LinkedHashMap()
        private val listeners: MutableMap<Context, ScreenStateListener?> = LinkedHashMap()

        fun registerListener(context: Context, listener: ScreenStateListener?) {
            // A second call with the same Context replaces its listener. A null listener stays in
            // the map but is skipped.
            listeners[context] = listener
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            filter.addAction(Intent.ACTION_USER_PRESENT)
            // The existing receiver for this Context is reused instead of creating another.
            if (receivers[context] == null) {
                receivers[context] = ScreenBroadcastReceiver()
            }
            context.registerReceiver(
                receivers[context],
                filter
            )
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        lastAction = intent.action
        if (Intent.ACTION_SCREEN_OFF == lastAction) {
            // Every stored listener is notified, whichever Context received the broadcast.
            for (entry in listeners.entries) {
                if (entry.value != null) entry.value!!.onScreenOff()
            }
        } else if (Intent.ACTION_USER_PRESENT == lastAction) {
            for (entry in listeners.entries) {
                if (entry.value != null) entry.value!!.onUserPresent()
            }
        }
    }

    interface ScreenStateListener {
        fun onUserPresent()
        fun onScreenOff()
    }
}
