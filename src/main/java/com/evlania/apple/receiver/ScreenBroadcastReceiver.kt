/*
 * Forwards screen-off and user-present broadcasts to one listener per Context. registerListener
 * stores the listener and registers a receiver only if that Context has none yet. onReceive
 * notifies only the listener whose Context maps to the receiving instance. unregisterListener
 * removes both map entries and unregisters the receiver. The two companion maps are shared by
 * every instance.
 */
package com.evlania.apple.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import java.util.LinkedHashMap

class ScreenBroadcastReceiver : BroadcastReceiver() {
    private var lastAction: String? = null

    companion object {
        private val receivers: MutableMap<Context, ScreenBroadcastReceiver?> = LinkedHashMap()
        private val listeners: MutableMap<Context, ScreenStateListener?> = LinkedHashMap()

        fun registerListener(context: Context, listener: ScreenStateListener?) {
            // This replaces any earlier listener for the Context, even when a receiver already
            // exists. A null listener leaves the receiver registered but silent, because onReceive
            // skips null values.
            listeners[context] = listener
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            filter.addAction(Intent.ACTION_USER_PRESENT)
            // The existing receiver for this Context is reused instead of creating and registering
            // another.
            if (receivers[context] == null) {
                receivers[context] = ScreenBroadcastReceiver()
                context.registerReceiver(
                    receivers[context],
                    filter
                )
            }
        }

        fun unregisterListener(context: Context) {
            listeners.remove(context)
            // remove returns null when no receiver was stored, so unregisterReceiver is called
            // only for a receiver this class registered.
            receivers.remove(context)?.let { context.unregisterReceiver(it) }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        lastAction = intent.action
        if (Intent.ACTION_SCREEN_OFF == lastAction) {
            // Only the listener of the Context that this receiver was registered for is notified.
            for (entry in listeners.entries) {
                if (entry.value != null && receivers[entry.key] === this) entry.value!!.onScreenOff()
            }
        } else if (Intent.ACTION_USER_PRESENT == lastAction) {
            for (entry in listeners.entries) {
                if (entry.value != null && receivers[entry.key] === this) entry.value!!.onUserPresent()
            }
        }
    }

    interface ScreenStateListener {
        fun onUserPresent()
        fun onScreenOff()
    }
}
