package com.seltaria.multicookerrecipes

import android.view.View

object ViewIdGenerator {
    fun generateViewId(): Int = View.generateViewId()
}
