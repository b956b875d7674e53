package com.seltaria.multicookerrecipes

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import dil.multicooker_recipe.R

/**
 * Shopping-list tab of HomeActivity. The list is one text in prefs, one line each: every add-all
 * appends the recipe title followed by its ingredients. HomeActivity's delete button shows while
 * this tab is visible and the list has lines.
 */
class ShoppingCartFragment : Fragment() {

    private var listView: ListView? = null

    companion object {
        private const val prefsName = "myshoppinglist"
        private const val listKey = "numbers"

        fun loadLines(context: Context): List<String> {
            val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            var text = ""
            if (prefs.contains(listKey)) {
                text = prefs.getString(listKey, "")!!
            }
            return text.split("\n").filter { it.isNotEmpty() }
        }

        fun addToList(context: Context, title: String, lines: List<String>) {
            val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            var text = prefs.getString(listKey, "")!!
            if (text.isNotEmpty()) {
                text += "\n"
            }
            text += title + "\n" + lines.joinToString("\n")
            val editor = prefs.edit()
            editor.putString(listKey, text)
            editor.apply()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_shopping_cart, container, false)
        listView = rootView.findViewById(R.id.listShopping)
        activity!!.findViewById<View>(R.id.buttonDel).setOnClickListener {
            val editor = requireContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
            editor.putString(listKey, "")
            editor.apply()
            refresh()
        }
        return rootView
    }

    override fun onResume() {
        super.onResume()
        if (userVisibleHint) {
            refresh()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            if (view != null) {
                refresh()
                // After a swipe HomeActivity's tab listener runs after this call and restores the
                // button state it saved, so the state is set again once the listener has run.
                view!!.post { if (userVisibleHint) refresh() }
            }
        } else {
            activity?.findViewById<View>(R.id.buttonDel)?.visibility = View.INVISIBLE
        }
    }

    /**
     * Reloads the lines and, while the tab is visible, shows the delete button only for a
     * non-empty list.
     */
    private fun refresh() {
        val lines = loadLines(requireContext())
        listView?.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, lines)
        if (userVisibleHint) {
            activity?.findViewById<View>(R.id.buttonDel)?.visibility = if (lines.isEmpty()) View.INVISIBLE else View.VISIBLE
        }
    }
}
