/*
 * Shows the recipes whose category equals the numCategory extra and opens a tapped one in
 * RecipeActivity as a one-element list.
 */
package com.seltaria.multicookerrecipes

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dil.multicooker_recipe.R

/**
 * Lists the recipes of the category given in the "numCategory" extra.
 */
class RecipesListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recipes_list)
        setTitle(R.string.textRecipesList)
        // Fills the shared list from assets when this screen is reached while it is still empty.
        if (HomeActivity.recipes.isEmpty()) {
            HomeActivity.recipes = DatabaseHelper(this).loadRecipes()
        }
        // A missing extra defaults to 0, which lists category 0.
        val category = intent.getIntExtra("numCategory", 0)
        val adapter = RecipeListAdapter { recipe ->
            startActivity(Intent(this, RecipeActivity::class.java).putExtra("numRecipe", arrayListOf(recipe)))
        }
        // Filters once at creation, so the list does not follow later changes to the shared
        // recipes.
        adapter.recipes = HomeActivity.recipes.filter { it.category == category }
        val recyclerView = findViewById<RecyclerView>(R.id.recycleView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }
}
