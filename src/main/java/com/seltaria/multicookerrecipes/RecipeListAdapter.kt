/*
 * RecyclerView adapter used by several list screens. A screen assigns recipes, and each bind fills
 * a row with the title, the ingredients flattened to one line, and a small image loaded by Glide.
 * A row tap passes the bound recipe to the callback given at construction.
 */
package com.seltaria.multicookerrecipes

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import dil.multicooker_recipe.R

/**
 * Rows of item_for_new (title, ingredients on one line, small image) for the favorites, category
 * and find screens. Setting recipes redraws the list.
 */
class RecipeListAdapter(private val onClick: (Recipe) -> Unit) :
    RecyclerView.Adapter<RecipeListAdapter.RecipeViewHolder>() {

    /**
     * Every assignment rebinds all rows, even when the same list object is set again. Changing the
     * list in place does not redraw.
     */
    var recipes: List<Recipe> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_for_new, parent, false)
        return RecipeViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecipeViewHolder, position: Int) {
        val recipe = recipes[position]
        val context = holder.itemView.context
        holder.titleText.text = recipe.title
        // Example: ingredients "rice\nwater" show as the textIngr string, a space, then "rice
        // water".
        holder.ingredientsText.text = context.getString(R.string.textIngr) + " " + recipe.ingredients.replace("\n", " ")
        // The image code is the id padded to six characters, as on the recipe screen.
        val url = context.getString(R.string.url_for_recipes) + context.getString(R.string.path_to_database) +
                "imagesSmall/img" + recipe.id.toString().padStart(6, '0') + ".jpg"
        // Glide ties the request to the row view, so a recycled row drops its old load. The
        // placeholder shows until the image arrives, the 256x256 override limits the decoded size,
        // and ALL caches both the source and the resized result.
        Glide.with(holder.itemView)
            .load(url)
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.empty_image)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(256, 256)
            ).into(holder.imageView)
        // The listener captures this bind's recipe, so it is set again on every bind to match what
        // the row now shows.
        holder.itemView.setOnClickListener { onClick(recipe) }
    }

    override fun getItemCount(): Int {
        return recipes.size
    }

    /**
     * Looks up the row views once per holder, so a bind only sets text, image and listener.
     */
    inner class RecipeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleText: TextView = itemView.findViewById(R.id.textTitle)
        val ingredientsText: TextView = itemView.findViewById(R.id.textIngredients)
        val imageView: ImageView = itemView.findViewById(R.id.imageRecipe)

        init {
            // These lists load no ratings, so the rating row stays hidden.
            itemView.findViewById<View>(R.id.ratingBar).visibility = View.INVISIBLE
            itemView.findViewById<View>(R.id.textKol).visibility = View.INVISIBLE
        }
    }
}
