// Stand-in for Anko's onClick (Anko is not served here): a plain click listener.
package org.jetbrains.anko.sdk25.coroutines

import android.view.View

fun View.onClick(handler: (View?) -> Unit) {
    // Calls the handler directly, whereas Anko launches it as a coroutine.
    setOnClickListener { handler(it) }
}
