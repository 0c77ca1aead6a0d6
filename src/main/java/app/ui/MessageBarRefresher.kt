package app.ui

import android.os.Handler

/**
 * Removes the messages whose expiry has passed (an expiry of 0 never passes) and runs again every
 * 500 ms while the bar is attached to a window.
 */
class MessageBarRefresher(private val messageBar: StatusMessageBar, private val handler: Handler) : Runnable {
    override fun run() {
        val now = System.currentTimeMillis()
        messageBar.statusMessageQueue.filter { it.expiry.time in 1..now }.forEach { messageBar.removeMessage(it.id) }
        if (messageBar.isAttachedToWindow) {
            handler.postDelayed(this, 500)
        }
    }
}
