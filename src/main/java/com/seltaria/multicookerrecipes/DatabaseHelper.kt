/*
 * Parses the bundled JSON array into Recipe objects. Each recipe gets its array index as number,
 * and that index plus a locale-dependent offset as id.
 */
package com.seltaria.multicookerrecipes

import android.content.Context
import org.json.JSONArray
import java.util.Locale

/**
 * Reads the recipes shipped in assets/recipes.json, in file order.
 */
class DatabaseHelper(private val context: Context) {

    fun loadRecipes(): ArrayList<Recipe> {
        // Reads the whole file into memory. A missing asset or malformed JSON throws, and
        // getString or getInt throws if any item lacks a field.
        val text = context.assets.open("recipes.json").bufferedReader().use { it.readText() }
        val array = JSONArray(text)
        val language = Locale.getDefault().language
        // Outside these languages recipe ids are offset by 500000, as openRecipe expects.
        val offset = if (language == "uk" || language == "ru" || language == "kk" || language == "az" || language == "be") 0 else 500000
        val recipes = ArrayList<Recipe>()
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            // Example: in an English locale the item at index 42 becomes id 500042 and number 42,
            // while in Russian it becomes id 42.
            recipes.add(
                Recipe(
                    i + offset, i,
                    item.getString("title"),
                    item.getString("ingredients"),
                    item.getString("directions"),
                    item.getString("kcal"),
                    item.getString("author"),
                    item.getInt("category"),
                    item.getInt("type")
                )
            )
        }
        return recipes
    }
}
