/*
 * Robolectric tests for what RecipeActivity shows once HomeActivity opens a recipe: its title, its
 * ingredient lines and its rating, and in landscape the room kept for the ad banner. Ratings are
 * seeded as posts under the recipe's code before the recipe is opened.
 */
package com.seltaria.multicookerrecipes

import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.google.android.gms.ads.AdView
import dil.multicooker_recipe.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class RecipeActivityTest {
    @Before
    fun setUp() = resetServices()

    private fun text(recipe: RecipeActivity, id: Int) = recipe.findViewById<TextView>(id).text.toString()

    @Test
    fun recipeOpenedFromAListShowsTitleIngredientsAndRating() {
        val home = startHome()
        // Two posts rated 4 and 5 are expected to show as a count of (2) and a mean of (4 + 5) / 2
        // = 4.5.
        posts("500003").push().setValue(mapOf("starCount" to 4))
        posts("500003").push().setValue(mapOf("starCount" to 5))
        home.openRecipe("500003")
        val recipe = startedRecipe(home)
        assertEquals(HomeActivity.recipes[3].title, text(recipe, R.id.recipeTitle))
        val lines = recipe.findViewById<ListView>(R.id.listIngredients).adapter
        // Each newline-separated ingredient line is expected as its own row, in order.
        assertEquals(HomeActivity.recipes[3].ingredients.split("\n"), (0 until lines.count).map { lines.getItem(it) })
        assertEquals("(2)", text(recipe, R.id.textKol))
        assertEquals("4.5", text(recipe, R.id.textMark))
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapeRecipeStaysOpenWithMainLayoutLiftedByTheBanner() {
        val home = startHome()
        home.openRecipe("500003")
        val recipe = startedRecipe(home)
        assertEquals(HomeActivity.recipes[3].title, text(recipe, R.id.recipeTitle))
        val main = recipe.findViewById<ViewGroup>(R.id.mainLayout)
        val banner = (0 until main.childCount).map { main.getChildAt(it) }.filterIsInstance<AdView>().single()
        val margin = (main.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
        // The main layout's bottom margin must equal the banner height plus 8 pixels. With the
        // stub's 50dp banner at Robolectric's default density of 1, that is 50 + 8 = 58.
        assertEquals(banner.adSize.getHeightInPixels(recipe) + 8, margin)
    }
}
