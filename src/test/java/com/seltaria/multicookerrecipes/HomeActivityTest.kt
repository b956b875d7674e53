/*
 * Robolectric tests of the home screen against the bundled recipe data, each starting from
 * resetServices. They cover the random card, the six category rows, the new-recipes tab, and how
 * the numOpenRecipe launch extra maps a code to a recipe in each locale. Rows are read through
 * their view holders, and results are checked on the recipe screen that HomeActivity starts.
 */
package com.seltaria.multicookerrecipes

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dil.multicooker_recipe.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The 2000dp-high screen lets all home rows be laid out at once. findViewHolderForAdapterPosition
 * returns null for rows that are not laid out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class HomeActivityTest {
    /**
     * Expected category row labels, indexed by category number 0 to 5.
     */
    private val categoryNames = intArrayOf(R.string.textCategory1, R.string.textCategory2, R.string.textCategory3,
        R.string.textCategory4, R.string.textCategory5, R.string.textCategory6)

    @Before
    fun setUp() = resetServices()

    /**
     * Expects exactly one attached HomeFragment whose root view is the RecyclerView itself;
     * single() throws otherwise.
     */
    private fun homeList(home: HomeActivity) =
        home.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single().view as RecyclerView

    /**
     * Position 0 is the random card, and positions 1 to 6 hold categories 0 to 5.
     */
    private fun row(home: HomeActivity, index: Int) =
        homeList(home).findViewHolderForAdapterPosition(index) as HomeFragment.CategoryAdapter.CategoryViewHolder

    @Test
    fun startShowsRandomCardAndCategoryRowsFromTheShippedData() {
        val home = startHome()
        val fragment = home.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        assertEquals(48, HomeActivity.recipes.size)
        assertTrue(HomeActivity.recipes.any { it.title == row(home, 0).titleText!!.text.toString() })
        // Seven rows means one random card plus six categories. This count and the 48 recipes
        // above change if recipes.json or the categories change.
        assertEquals(7, homeList(home).adapter!!.itemCount)
        for (category in 0..5) {
            val holder = row(home, category + 1)
            assertEquals(home.getString(categoryNames[category]), holder.categoryName!!.text.toString())
            // recipeIndices holds five distinct list positions per category, each pointing at a
            // recipe of that category. The first one is shown first in the row's inner list.
            val picks = fragment.recipeIndices[category]
            assertEquals(5, picks.distinct().size)
            assertTrue(picks.all { HomeActivity.recipes[it].category == category })
            val first = holder.recipeList!!.findViewHolderForAdapterPosition(0)!!.itemView
            assertEquals(HomeActivity.recipes[picks[0]].title, first.findViewById<TextView>(R.id.textRecipe).text.toString())
        }
    }

    @Test
    fun randomCardShowsItsRatingAndOpensItsRecipe() {
        val home = startHome()
        // Recovers the card's list position from its title, then adds one three-star post under
        // its formatted code, so the card's count must read 1.
        val number = HomeActivity.recipes.indexOfFirst { it.title == row(home, 0).titleText!!.text.toString() }
        posts(home.formatRecipeNumber(number.toString())).push().setValue(mapOf("starCount" to 3))
        idle()
        assertEquals("1", row(home, 0).randomCount!!.text.toString())
        row(home, 0).container!!.performClick()
        assertEquals(HomeActivity.recipes[number].title, recipeTitle(startedRecipe(home)))
    }

    @Test
    fun homeRowOpensTheRecipeItShows() {
        val home = startHome()
        val fragment = home.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        // Replaces the first pick of category 4, which is adapter position 5, with recipe 42 and
        // rebinds that row. The click must then open exactly that recipe rather than a random
        // pick.
        fragment.recipeIndices[4][0] = 42
        homeList(home).adapter!!.notifyItemChanged(5)
        clickItem(row(home, 5).recipeList!!, 0)
        assertEquals(HomeActivity.recipes[42].title, recipeTitle(startedRecipe(home)))
    }

    @Test
    fun newTabListsTypeOneRecipesAndOpensThem() {
        val home = startHome()
        home.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        idle()
        val list = home.supportFragmentManager.fragments.filterIsInstance<RecipeFragment>().single().view!!
            .findViewById<RecyclerView>(R.id.recycleView)
        val typeOne = HomeActivity.recipes.filter { it.type == 1 }
        assertEquals(typeOne.size, list.adapter!!.itemCount)
        // The tab lists only type-1 recipes; the click targets the row of the recipe at list
        // position 15, which must be among them.
        clickItem(list, typeOne.indexOfFirst { it.number == 15 })
        assertEquals(HomeActivity.recipes[15].title, recipeTitle(startedRecipe(home)))
    }

    @Test
    fun numOpenRecipeExtraOpensThatRecipeWhenInTheList() {
        // In the default test locale ids carry the 500000 offset, so 500042 is recipe 42. 500048
        // is one past the last of the 48 recipes, so it starts nothing.
        val home = startHome(Intent(Intent.ACTION_MAIN).putExtra("numOpenRecipe", "500042"))
        assertEquals(HomeActivity.recipes[42].title, recipeTitle(startedRecipe(home)))
        val outside = startHome(Intent(Intent.ACTION_MAIN).putExtra("numOpenRecipe", "500048"))
        assertNull(shadowOf(outside).nextStartedActivity)
    }

    @Test
    @Config(qualifiers = "ru-h2000dp")
    fun codesAreNotShiftedInRussian() {
        // In Russian the offset is 0, so 000042 opens recipe 42 and the recipe screen keeps that
        // code as its id. The home list then has nine rows: the card plus eight.
        val home = startHome(Intent(Intent.ACTION_MAIN).putExtra("numOpenRecipe", "000042"))
        val recipe = startedRecipe(home)
        assertEquals(HomeActivity.recipes[42].title, recipeTitle(recipe))
        assertEquals("000042", recipe.recipeId)
        assertEquals(8, homeList(home).adapter!!.itemCount - 1)
    }
}
