package com.renratia.view

import android.app.Activity
import android.view.View
import android.widget.ImageView

/**
 * A cross-promo image tile on the activity's root container. The view is built on the first show
 * and kept, so later shows and hides only switch its visibility.
 */
abstract class Tile {
    var tile: ImageView? = null

    open val TAG: String = Tile::class.java.simpleName

    abstract fun show(activity: Activity)

    abstract fun hide(activity: Activity)

    fun tileIsVisible(activity: Activity): Boolean = tile?.visibility == View.VISIBLE
}
