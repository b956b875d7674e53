/*
 * Robolectric tests for the screens reached from the home rows and the recipe screen: a category
 * list, search, feedback, and a few screens checked only for their action bar title. Most tests
 * start HomeActivity, click a control, then build the next screen from the Intent the app last
 * started, so each step runs exactly from what the app produced. With h2000dp the screen is 2000dp
 * tall, so more rows get laid out. titles and findViewHolderForAdapterPosition reach only laid-out
 * rows, and their !! fails on a row that is off screen.
 */
package com.seltaria.multicookerrecipes

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dil.multicooker_recipe.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class OtherScreensTest {
    @Before
    fun setUp() = resetServices()

    private val recipes get() = HomeActivity.recipes

    /**
     * Builds the activity from the last Intent that from started, then idles the main looper so
     * posted work has run. The Intent is taken off the queue, so a second call gets the next one.
     */
    private fun <T : Activity> started(from: Activity, type: Class<T>): T =
        Robolectric.buildActivity(type, shadowOf(from).nextStartedActivity).setup().get().also { idle() }

    /**
     * Returns the typed holder of a home row so its moreButton and searchButton can be clicked.
     * The cast fails if that row is not laid out.
     */
    private fun homeRow(home: HomeActivity, index: Int) =
        (home.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single().view as RecyclerView)
            .findViewHolderForAdapterPosition(index) as HomeFragment.CategoryAdapter.CategoryViewHolder

    @Test
    fun moreOpensTheCategoryListAndATapOpensARecipe() {
        val home = startHome()
        homeRow(home, 3).moreButton!!.performClick()
        val category = started(home, RecipesListActivity::class.java)
        val list = category.findViewById<RecyclerView>(R.id.recycleView)
        // Row 3's more button is expected to list category 2, with the recipes kept in their own
        // order.
        val expected = recipes.filter { it.category == 2 }
        assertEquals(expected.map { it.title }, titles(list))
        clickItem(list, 1)
        assertEquals(expected[1].title, recipeTitle(startedRecipe(category)))
    }

    @Test
    fun findListsTitlesContainingTheTextInAnyCase() {
        val home = startHome()
        homeRow(home, 0).searchButton!!.performClick()
        val find = started(home, FindActivity::class.java)
        val field = find.findViewById<EditText>(R.id.editFind)
        val list = find.findViewById<RecyclerView>(R.id.recycleView)
        // Both the lower- and upper-case queries must give the same rows, in the same order, as an
        // ignore-case contains on the titles.
        val soups = recipes.filter { it.title.contains("soup", true) }.map { it.title }
        field.setText("soup")
        assertEquals(soups, titles(list))
        field.setText("SOUP")
        assertEquals(soups, titles(list))
        clickItem(list, 0)
        assertEquals(soups[0], recipeTitle(startedRecipe(find)))
        // An empty query shows no rows at all, not every recipe.
        field.setText("")
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun feedbackStarsMakeTheRecipeRating() {
        val home = startHome()
        home.openRecipe("500003")
        val recipe = startedRecipe(home)
        fun feedback(stars: Float): FeedbacksActivity {
            recipe.findViewById<View>(R.id.buttonRate).performClick()
            val screen = started(recipe, FeedbacksActivity::class.java)
            assertEquals(recipes[3].title, screen.findViewById<TextView>(R.id.textTitle).text.toString())
            screen.findViewById<RatingBar>(R.id.ratingFeedback).rating = stars
            screen.findViewById<Button>(R.id.buttonSend).performClick()
            idle()
            return screen
        }
        // A rating with stars finishes the feedback screen. Zero stars keeps it open and shows the
        // textChooseStars toast instead.
        assertTrue(feedback(4f).isFinishing)
        assertTrue(feedback(5f).isFinishing)
        assertFalse(feedback(0f).isFinishing)
        assertEquals(recipe.getString(R.string.textChooseStars), ShadowToast.getTextOfLatestToast())
        // Only the two sent ratings count: (4 + 5) / 2 = 4.5 with a count of (2). The zero-star
        // attempt adds nothing.
        assertEquals("(2)", recipe.findViewById<TextView>(R.id.textKol).text.toString())
        assertEquals("4.5", recipe.findViewById<TextView>(R.id.textMark).text.toString())
        tabs(home).getTabAt(1)!!.select()
        idle()
        val newList = home.supportFragmentManager.fragments.filterIsInstance<RecipeFragment>().single().view!!
            .findViewById<RecyclerView>(R.id.recycleView)
        // Tab 1 lists only type-1 recipes, so recipe 3 sits at its index within that filtered
        // list, not at 3. There the count shows without parentheses.
        val row = newList.findViewHolderForAdapterPosition(recipes.filter { it.type == 1 }.indexOfFirst { it.number == 3 })!!
        assertEquals("2", row.itemView.findViewById<TextView>(R.id.textKol).text.toString())
    }

    @Test
    fun plainScreensOpenWithTheirTitle() {
        // Each screen is built with no Intent extras, so this checks only that it starts and sets
        // its action bar title.
        val screens = mapOf(AccountActivity::class.java to R.string.textAccount, RegistrationActivity::class.java to R.string.textRegistration,
            SendRecipeActivity::class.java to R.string.textSendRecipe, KcalActivity::class.java to R.string.textKcal)
        for ((type, title) in screens) {
            val screen = Robolectric.buildActivity(type).setup().get()
            assertEquals(screen.getString(title), screen.supportActionBar!!.title.toString())
        }
    }
}
