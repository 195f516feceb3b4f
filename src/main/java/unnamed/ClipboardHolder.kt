/*
 * Holds one app-wide ClipboardManager, which must be assigned before any read or access throws.
 */
package unnamed

import android.content.ClipboardManager

object ClipboardHolder {
    lateinit var mClipboardManager: ClipboardManager
}
