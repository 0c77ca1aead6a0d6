/*
 * Implements all four drawer-layout callbacks as empty methods, so registering it leaves opening,
 * closing, sliding and state changes unhandled.
 */
package com.ralsaria.mapslibrary

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout

class DrawerListener : DrawerLayout.DrawerListener {

  override fun onDrawerStateChanged(newState: Int) {
  }

  override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
  }

  override fun onDrawerOpened(drawerView: View) {
  }

  override fun onDrawerClosed(drawerView: View) {
  }
}
