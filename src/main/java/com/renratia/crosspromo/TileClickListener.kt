/*
 * Each click sends the tile's TAG to Unity as the OnTileClicked call on the TocaGrowTool object;
 * ShowClickListener inherits this unchanged.
 */
package com.renratia.crosspromo

import android.view.View
import com.renratia.utils.UnityMessenger
import com.renratia.view.Tile

/** Tells Unity which tile was tapped. */
open class TileClickListener(private val tile: Tile) : View.OnClickListener {
    override fun onClick(v: View?) {
        UnityMessenger.sendMessage("TocaGrowTool", "OnTileClicked", tile.TAG)
    }
}

class ShowClickListener(tile: Tile) : TileClickListener(tile)
