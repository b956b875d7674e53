/*
 * Shows the step lines from the fragment arguments in a plain list, one step per row.
 */
package com.seltaria.multicookerrecipes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import dil.multicooker_recipe.R

/**
 * Directions page of RecipeActivity. Argument "dirlist" holds one step a line.
 */
class DirectionsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_directions, container, false)
        // Both !! throw if the fragment was created without arguments or without a dirlist entry,
        // so whoever creates it must set them.
        val directions = arguments!!.getStringArrayList("dirlist")!!
        rootView.findViewById<ListView>(R.id.listDirections).adapter =
            ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, directions)
        return rootView
    }
}
