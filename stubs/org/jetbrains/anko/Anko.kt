// Stand-in for the parts of Anko that the app calls (Anko is not served here); it hands on to the
// framework's widgets.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.ViewManager
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout

fun Activity.verticalLayout(init: LinearLayout.() -> Unit): LinearLayout {
    val layout = LinearLayout(this)
    layout.orientation = LinearLayout.VERTICAL
    layout.init()
    setContentView(layout)
    return layout
}

fun ViewManager.button(init: Button.() -> Unit): Button {
    // The cast means any ViewManager other than LinearLayout throws here, while Anko adds the
    // button to any ViewManager.
    val layout = this as LinearLayout
    val button = Button(layout.context)
    button.init()
    layout.addView(button)
    return button
}

val Context.windowManager: WindowManager
    get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager
