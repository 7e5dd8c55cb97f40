/*
 * Shows the bundled HTML instructions inside WebActivity. When launched with the action flag, it
 * adds a skip menu item and a bottom text that records the opt-out through
 * PreferenceUtils.hideInstructions before closing. The two companion launchers differ only in that
 * flag. openInstructions enables the actions. openInstructionsForView keeps the parent toolbar and
 * frame behaviour. Both overrides read showAction.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.Toolbar
import com.ixdalio.qx.R
import com.ixdalio.rx.utils.PreferenceUtils

class InstructionsActivity : WebActivity() {

    /**
     * With actions, the instructions menu replaces the parent's toolbar setup; only menu_skip is
     * consumed, and it closes the screen without saving anything.
     */
    override fun initToolsBar(toolbar: Toolbar) {
        if (showAction) {
            toolbar.inflateMenu(R.menu.menu_instructions)
            toolbar.setOnMenuItemClickListener {
                return@setOnMenuItemClickListener if (it.itemId == R.id.menu_skip) {
                    finish()
                    true
                } else {
                    false
                }
            }
        } else {
            super.initToolsBar(toolbar)
        }
    }

    /**
     * Read lazily from the launching intent on first use; a missing intent or extra means false.
     */
    private val showAction: Boolean by lazy {
        intent?.getBooleanExtra(SHOW_ACTION, false) ?: false
    }

    /**
     * Without actions, the frame is left as WebActivity set it.
     */
    override fun initBottomFrame(frameLayout: FrameLayout) {
        if (showAction) {
            frameLayout.visibility = View.VISIBLE
            val textView = TextView(this)
            textView.text = "不再提示"
            textView.gravity = Gravity.CENTER
            // One margin dimension pads all four sides.
            val dimensionPixelSize = textView.resources.getDimensionPixelSize(R.dimen.activity_vertical_margin)
            textView.setPadding(dimensionPixelSize, dimensionPixelSize, dimensionPixelSize, dimensionPixelSize)
            textView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Unlike skip, this saves the opt-out before finishing.
                    PreferenceUtils(this@InstructionsActivity).hideInstructions()
                    finish()
                }
            })
            frameLayout.addView(textView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        }
    }

    companion object {

        /**
         * The extra's key string differs from this constant's name, so launchers must use the
         * constant.
         */
        private const val SHOW_ACTION = "VIEW_STATUS"

        fun openInstructions(activity: ComponentActivity) {
            val intent = Intent(activity, InstructionsActivity::class.java)
            intent.putExtra(WebActivity.URL, "file:///android_asset/Instructions/index.html")
            intent.putExtra(SHOW_ACTION, true)
            activity.startActivity(intent)
        }

        fun openInstructionsForView(activity: ComponentActivity) {
            val intent = Intent(activity, InstructionsActivity::class.java)
            intent.putExtra(WebActivity.URL, "file:///android_asset/Instructions/index.html")
            intent.putExtra(SHOW_ACTION, false)
            activity.startActivity(intent)
        }
    }
}
