/*
 * Filters the shared recipe list on every text change and opens a tapped recipe in RecipeActivity.
 */
package com.seltaria.multicookerrecipes

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dil.multicooker_recipe.R

/**
 * Search by title: lists the recipes whose title contains the typed text, ignoring case. Empty
 * text lists nothing.
 */
class FindActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find)
        setTitle(R.string.textFind)
        // Loads the shared list from assets when it is still empty, so this screen does not depend
        // on HomeActivity having filled it.
        if (HomeActivity.recipes.isEmpty()) {
            HomeActivity.recipes = DatabaseHelper(this).loadRecipes()
        }
        val adapter = RecipeListAdapter { recipe ->
            startActivity(Intent(this, RecipeActivity::class.java).putExtra("numRecipe", arrayListOf(recipe)))
        }
        val recyclerView = findViewById<RecyclerView>(R.id.recycleView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        findViewById<EditText>(R.id.editFind).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val query = s.toString()
                // contains(query, true) ignores case, so "soup" matches "Chicken Soup". The filter
                // scans all recipes again on each keystroke.
                adapter.recipes = if (query.isEmpty()) ArrayList() else HomeActivity.recipes.filter { it.title.contains(query, true) }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }
}
