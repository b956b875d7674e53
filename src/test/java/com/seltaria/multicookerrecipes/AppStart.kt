package com.seltaria.multicookerrecipes

import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the app as the launcher does, on a tall screen, and prints the texts it shows. Not a test:
 * the README's start command runs it. -Daction=... and -DnumOpenRecipe=... start it with a launch
 * intent; a started recipe screen is then started too and its texts printed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class AppStart {
    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        System.getProperty("action")?.let { intent.action = it }
        System.getProperty("numOpenRecipe")?.let { intent.putExtra("numOpenRecipe", it) }
        val home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("== HomeActivity")
        printTexts(home.window.decorView)
        val next = shadowOf(home).nextStartedActivity ?: return
        val recipe = Robolectric.buildActivity(RecipeActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("== RecipeActivity")
        printTexts(recipe.window.decorView)
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.isShown && view.getGlobalVisibleRect(Rect()) && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
