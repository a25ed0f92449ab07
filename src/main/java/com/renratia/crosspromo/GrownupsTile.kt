/*
 * Shows and hides a tappable image tile pinned to the top-left of an activity's root container.
 * The first show builds the ImageView, styles it and attaches it; later calls only switch its
 * visibility between VISIBLE and GONE, so the same view is reused. Both paths check tileIsVisible
 * on the calling thread, then apply changes inside a coroutine on the UI thread.
 */
package com.renratia.crosspromo

import android.app.Activity
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.renratia.Logging
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.extensions.getRootContainer
import com.renratia.view.Tile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class GrownupsTile : Tile() {

    override val TAG = this::class.java.simpleName

    override fun hide(activity: Activity) {
        Logging.log(TAG, "hide()")
        // Hiding only sets GONE and leaves the view attached, so a later show reuses it without
        // rebuilding.
        if (tileIsVisible(activity)) {
            GlobalScope.launch(Dispatchers.Main) {
                tile!!.visibility = View.GONE
            }
        }
    }

    override fun show(activity: Activity) {
        Logging.log(TAG, "show()")

        if (!tileIsVisible(activity)) {
            GlobalScope.launch(Dispatchers.Main) {

                Logging.log(TAG, "show() -> Adding tile to root view.")

                // This null check runs on the main thread, and the block has no suspension point,
                // so two quick show calls create and add the view only once.
                if (tile == null) {

                    Logging.log(TAG, "show() -> Initializing tile")

                    tile = ImageView(activity)

                    val tLp = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    // Converts 10 dp to pixels using screen density, so at density 2.0 each margin
                    // is 20 px.
                    val tileMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, activity.resources.displayMetrics).toInt()
                    tLp.setMargins(tileMargin, tileMargin, tileMargin, tileMargin)

                    val tileImagePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, activity.resources.displayMetrics).toInt()
                    tile!!.setPadding(tileImagePadding, tileImagePadding, tileImagePadding, tileImagePadding)

                    tLp.gravity = Gravity.LEFT or Gravity.TOP

                    tile!!.layoutParams = tLp
                    tile!!.scaleType = ImageView.ScaleType.CENTER
                    tile!!.setBackgroundColor(Color.TRANSPARENT)
                    // The Nextbook platform gets the forparents_jp image, and every other platform
                    // gets forgrownups.
                    tile!!.setImageResource(if (TocaConfiguration.Platform.Nextbook == TocaConfiguration.platform) R.drawable.forparents_jp else R.drawable.forgrownups)
                    tile!!.setOnClickListener(ShowClickListener(this@GrownupsTile))

                    activity.getRootContainer().addView(tile)
                }

                // On the first show the view has not been laid out yet, so the logged h and w are
                // 0.
                Logging.log(TAG, "Calling parents tile animate(). Tiles current dimensions. h: ${tile!!.height}, w: ${tile!!.width}")

                tile!!.visibility = View.VISIBLE
            }
        }
    }
}
