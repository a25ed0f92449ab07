/*
 * Shows and hides a settings icon pinned to the top-right corner of the activity's root container.
 * show builds the ImageView only on its first call and adds it to the root container once. Later
 * calls to show just make that same view visible again. hide leaves the view attached and only
 * sets it to GONE. Both methods post their view changes to the UI thread through a coroutine, so
 * the change takes effect after the call returns.
 */
package com.renratia.crosspromo

import android.app.Activity
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.renratia.Logging
import com.renratia.R
import com.renratia.extensions.getRootContainer
import com.renratia.view.Tile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SettingsTile : Tile() {
    override val TAG = SettingsTile::class.java.simpleName

    /**
     * Nothing is posted when tileIsVisible reports false, and the view is kept attached so show
     * can reuse it.
     */
    override fun hide(activity: Activity) {
        Logging.log(TAG, "hide()")
        if (tileIsVisible(activity)) {
            GlobalScope.launch(Dispatchers.Main) {
                tile?.visibility = View.GONE
            }
        }
    }

    override fun show(activity: Activity) {
        Logging.log(TAG, "show()")
        GlobalScope.launch(Dispatchers.Main) {
            Logging.log(TAG, "show() -> Adding tile to root view.")
            // The null check makes creation and addView happen once per instance; without it, each
            // show would attach another ImageView.
            if (tile == null) {
                Logging.log(TAG, "show() -> Initializing tile")
                tile = ImageView(activity).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        // Sizes are given in dp and converted to pixels for this screen, so 10dp
                        // at density 2.0 becomes 20px, and toInt drops any fraction.
                        val top = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            10f,
                            activity.resources.displayMetrics
                        ).toInt()
                        val sides = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            10f,
                            activity.resources.displayMetrics
                        ).toInt()
                        setMargins(sides, top, sides, top)
                        gravity = Gravity.TOP or Gravity.RIGHT
                    }
                    var pad: Int = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        4f,
                        activity.resources.displayMetrics
                    ).toInt()
                    setPadding(pad, pad, pad, pad)
                    scaleType = ImageView.ScaleType.CENTER
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    setImageResource(R.drawable.settings)
                    setOnClickListener(TileClickListener(this@SettingsTile))
                }

                activity.getRootContainer().addView(tile)
                Logging.log(TAG, "Tile added to tileContainer.")
            }
            // This runs on every show, so a tile hidden by hide reappears without being rebuilt.
            tile!!.visibility = View.VISIBLE

            // On the call that first adds the tile, layout has not run yet, so both values read 0.
            Logging.log(
                TAG, "show() -> Calling animate."
                    + " Current dimensions h: " + tile!!.height
                    + ", w: " + tile!!.width
            )
        }
    }
}
