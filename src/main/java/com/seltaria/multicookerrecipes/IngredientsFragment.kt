/*
 * Lists the ingredient lines from the arguments. It binds RecipeActivity's add-all button to
 * append them, under the title, to the stored shopping list, then confirms with a snackbar.
 */
package com.seltaria.multicookerrecipes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import dil.multicooker_recipe.R

/**
 * Ingredients page of RecipeActivity. Arguments: "inglist" (one ingredient a line) and "title".
 * It shows the activity's add-all button, which copies the title and the ingredients to the
 * shopping list.
 */
class IngredientsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_ingredients, container, false)
        // Throws when the arguments or inglist are absent; a missing title falls back to empty
        // text.
        val ingredients = arguments!!.getStringArrayList("inglist")!!
        val title = arguments!!.getString("title") ?: ""
        rootView.findViewById<ListView>(R.id.listIngredients).adapter =
            ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, ingredients)

        // The button belongs to the activity, so each view creation here replaces its click
        // listener with one bound to this fragment's list. The cast requires RecipeActivity as
        // host.
        val recipeActivity = activity as RecipeActivity
        recipeActivity.addAllButton.visibility = View.VISIBLE
        recipeActivity.findViewById<View>(R.id.viewAddShadow).visibility = View.VISIBLE
        recipeActivity.addAllButton.setOnClickListener {
            ShoppingCartFragment.addToList(requireContext(), title, ingredients)
            // The !! on getMainView() throws if the activity has no main view when the button is
            // pressed.
            Snackbar.make(RecipeActivity.getMainView()!!, getString(R.string.addedToShoppingList), Snackbar.LENGTH_SHORT)
                .show()
        }
        return rootView
    }
}
