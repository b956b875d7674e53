/*
 * Builds the favorites list from a prefs string of concatenated six-character codes. It splits the
 * string into codes and keeps the shared recipes whose zero-padded id matches one. Reloads happen
 * on resume while the fragment is marked visible, or when it becomes visible after its view
 * exists. A tapped row's number, formatted by HomeActivity, goes to HomeActivity.openRecipe.
 */
package com.seltaria.multicookerrecipes

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dil.multicooker_recipe.R

/**
 * Favorites tab of HomeActivity: the recipes whose six-character id is in the wishlist that
 * RecipeActivity writes. Reloaded each time the tab is shown.
 */
class FavoritesFragment : Fragment() {

    private val wishlistPrefsName = "myfavoritesnew"
    private val wishlistKey = "numbers"

    /**
     * The adapter is created once per fragment instance, so a recreated view keeps the last list
     * until the next reload. The cast means clicks only work inside HomeActivity.
     */
    private val adapter = RecipeListAdapter { recipe ->
        (activity as HomeActivity).openRecipe((activity as HomeActivity).formatRecipeNumber(recipe.number.toString()))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_favorites, container, false)
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.recycleView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        return rootView
    }

    override fun onResume() {
        super.onResume()
        if (userVisibleHint) {
            loadFavorites()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && view != null) {
            loadFavorites()
        }
    }

    private fun loadFavorites() {
        val prefs = requireContext().getSharedPreferences(wishlistPrefsName, Context.MODE_PRIVATE)
        var wishlist = ""
        if (prefs.contains(wishlistKey)) {
            wishlist = prefs.getString(wishlistKey, "")!!
        }
        // Example: "000042500007" becomes ["000042", "500007"]. A trailing piece shorter than six
        // characters matches no id.
        val codes = wishlist.chunked(6)
        // padStart only pads, so an id longer than six digits never matches a code.
        adapter.recipes = HomeActivity.recipes.filter { codes.contains(it.id.toString().padStart(6, '0')) }
    }
}
