/*
 * Robolectric tests that drive HomeActivity's tabs through the recipe screens it starts. Each test
 * opens recipes by code, builds the started RecipeActivity with startedRecipe, acts on it, then
 * selects a tab by index and reads that tab's list. Process-wide service state is emptied before
 * each test by resetServices. The expectations depend on tab order: on the home screen 2 is
 * favourites and 3 the shopping list, and on the recipe screen tab 1 hides the add-all button.
 */
package com.seltaria.multicookerrecipes

import android.view.View
import android.widget.Button
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import dil.multicooker_recipe.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTabsTest {
    @Before
    fun setUp() = resetServices()

    private val recipes get() = HomeActivity.recipes

    @Test
    fun addAllFillsTheShoppingListTabAndDeleteClearsIt() {
        val home = startHome()
        // Codes 500003 and 500008 are expected to open recipes[3] and recipes[8], which the
        // expected list below relies on.
        for (code in listOf("500003", "500008")) {
            home.openRecipe(code)
            val recipe = startedRecipe(home)
            recipe.addAllButton.performClick()
            idle()
            assertTrue(texts(recipe).contains(recipe.getString(R.string.addedToShoppingList)))
        }
        // The list is read only after idle() lets the switch to tab 3 settle.
        tabs(home).getTabAt(3)!!.select()
        idle()
        val list = home.findViewById<ListView>(R.id.listShopping)
        // Rows come per recipe, in the order added: the title, then one row per ingredient line.
        // For example, a title with three ingredient lines gives four rows.
        val expected = listOf(3, 8).flatMap { listOf(recipes[it].title) + recipes[it].ingredients.split("\n") }
        assertEquals(expected, (0 until list.adapter.count).map { list.adapter.getItem(it) })
        val delete = home.findViewById<Button>(R.id.buttonDel)
        // The delete button shows only while the list has rows, and it goes INVISIBLE, not GONE,
        // once the list is emptied.
        assertEquals(View.VISIBLE, delete.visibility)
        delete.performClick()
        idle()
        assertEquals(0, list.adapter.count)
        assertEquals(View.INVISIBLE, delete.visibility)
    }

    @Test
    fun addAllButtonHidesOnTheDirectionsTab() {
        val home = startHome()
        home.openRecipe("500003")
        val recipe = startedRecipe(home)
        assertEquals(View.VISIBLE, recipe.addAllButton.visibility)
        tabs(recipe).getTabAt(1)!!.select()
        idle()
        assertEquals(View.INVISIBLE, recipe.addAllButton.visibility)
        tabs(recipe).getTabAt(0)!!.select()
        idle()
        assertEquals(View.VISIBLE, recipe.addAllButton.visibility)
    }

    @Test
    fun favouritesTabShowsTheWishlist() {
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        tabs(home).getTabAt(2)!!.select()
        idle()
        fun toggle(code: String) {
            home.openRecipe(code)
            startedRecipe(home).favoriteButton.performClick()
            // Each toggle is followed by a pause and resume of the home screen, after which the
            // favourites list is expected to show the new state.
            controller.pause().resume()
        }
        toggle("500003")
        toggle("500015")
        val list = home.supportFragmentManager.fragments.filterIsInstance<FavoritesFragment>().single().view as RecyclerView
        assertEquals(listOf(recipes[3].title, recipes[15].title), titles(list))
        clickItem(list, 1)
        assertEquals(recipes[15].title, recipeTitle(startedRecipe(home)))
        // A second toggle of 500003 removes it. The same list view is read again, so the fragment
        // is expected to update in place.
        toggle("500003")
        assertEquals(listOf(recipes[15].title), titles(list))
    }
}
