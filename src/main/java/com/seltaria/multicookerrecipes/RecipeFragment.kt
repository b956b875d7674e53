/*
 * Shows recipes of type 1 as a two-column grid, each cell with an image, title, ingredients and a
 * live star rating. onCreateView drives the flow: it reads the locale, builds the row list from
 * the shared HomeActivity.recipes cache, attaches the adapter, then subscribes one Firebase
 * listener per row. The recipes, ratings and counts lists are parallel and share indexes, so a
 * listener writes into ratings and counts and asks the adapter to rebind just that row.
 * formatRecipeNumber turns each stored number into the six-digit code used for the rating path,
 * the image URL and opening a recipe, and onDestroyView detaches the listeners.
 */
package com.seltaria.multicookerrecipes

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.hedgehog.ratingbar.RatingBar
import com.joooonho.SelectableRoundedImageView
import dil.multicooker_recipe.R
import java.util.Locale

class RecipeFragment : Fragment() {
    private var rootView: View? = null
    private var context: Context? = null
    private var adapter: RecyclerView.Adapter<*>? = null
    /**
     * One map per shown recipe, keyed by titleKey, numberKey and ingredientsKey; its indexes are
     * the adapter positions.
     */
    private var recipes: ArrayList<HashMap<String, Any>>  = ArrayList()
    private var cache: HashMap<String, Any>? = null
    private var numberKey: String = "NUMBER"
    private var ingredientsKey: String = "INGREDIENTS"
    private val titleKey: String = "TITLE"
    /**
     * Average star rating per row, parallel to recipes; starts at 0 and is overwritten by that
     * row's rating listener.
     */
    private val ratings = ArrayList<Float>()
    /**
     * Number of ratings per row, kept index-aligned with recipes and ratings.
     */
    private val counts = ArrayList<Int>()
    /**
     * Each rating path paired with its listener, so onDestroyView can remove exactly the listeners
     * it added.
     */
    private val ratingListeners = ArrayList<Pair<DatabaseReference, ValueEventListener>>()
    /**
     * Language code of the default locale, set in onCreateView before any number is formatted.
     */
    private var language: String = ""


    /**
     * The size bits are masked out before comparing, so large and extra-large layouts count: size
     * bits 4 give true, size bits 2 give false.
     */
    private fun isLargeScreen(context: Context): Boolean = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE

    private fun loadRecipes() {
        counts.clear()
        ratings.clear()
        recipes = ArrayList()
        recipes!!.clear()

        // The local database is read only when the shared list in HomeActivity is still null;
        // later calls reuse it.
        if (HomeActivity.recipes == null) {
            val db = DatabaseHelper(context!!)
            HomeActivity.recipes = db.loadRecipes()
        }

        val all = HomeActivity.recipes

        for (i in all!!.indices) {
            // Only recipes of type 1 become rows.
            if (all[i].type == 1) {
                val map: HashMap<String, Any> = HashMap()
                map[titleKey] = all[i].title
                map[numberKey] = all[i].number.toString()
                map[ingredientsKey] = all[i].ingredients
                recipes!!.add(map)

                // A zero is added for each kept row so ratings and counts have the same indexes as
                // recipes before any listener fills them.
                counts.add(0)
                ratings.add(0f)
            }
        }
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        val recyclerView = rootView?.findViewById<RecyclerView>(R.id.recycleView)
        recyclerView?.setHasFixedSize(true)
        val mLayoutManager: RecyclerView.LayoutManager = GridLayoutManager(context, 2)
        recyclerView?.layoutManager = mLayoutManager
        // loadRatings relies on this adapter being set, because its listeners call
        // notifyItemChanged on it.
        adapter = RecipeAdapter(recipes!!)
        recyclerView?.adapter = adapter
    }

    private fun loadRatings() {
        val mDatabase = FirebaseDatabase.getInstance().reference
        for (i in recipes.indices){
            // The same six-digit code is used here as for the image URL and for opening the
            // recipe.
            val number = formatRecipeNumber(recipes[i][numberKey] as String)
            val counterRef = mDatabase.child(getString(R.string.name_database_posts)).child("short-user-posts").child(number)
            // Firebase keeps this location synced locally, so the data is kept up to date even
            // when no listener is attached.
            counterRef.keepSynced(true)

            // The row shows zero ratings until the first callback arrives.
            counts[i] = 0
            ratings[i] = 0.0f
            // Index of the row this listener writes to and refreshes.
            val position = i

            // This listener stays attached until the view is destroyed and fires again on every
            // change, refreshing just this row each time.
            ratingListeners.add(counterRef to counterRef.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // Each child under the path counts as one rating.
                    val count = snapshot.childrenCount.toInt()
                    var rating = 0f
                    if (count > 0) {
                        val rates: Array<Any?> = (snapshot.value as Map<*, *>).values.toTypedArray()
                        for (i in 0 until count) {
                            val st: HashMap<String?, Any?> = rates[i] as HashMap<String?, Any?>
                            // Children without starCount add nothing but still count toward the
                            // divisor: stars 5 and 4 plus one child without stars give 9 / 3 =
                            // 3.0.
                            if (st["starCount"] != null) rating += (st["starCount"] as Long).toFloat()
                        }
                        // When there are no children, the row keeps its current values.
                        counts[position] = count
                        ratings[position] = rating / count.toFloat()
                    }
                    adapter!!.notifyItemChanged(position)
                }

                override fun onCancelled(error: DatabaseError) {
                }
            }))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removing each listener stops callbacks that would otherwise notify an adapter whose view
        // is gone.
        for ((ref, listener) in ratingListeners) ref.removeEventListener(listener)
        ratingListeners.clear()
        clearCache()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_new_recipes, container, false)
        // Must be set before loadRecipes and loadRatings, since formatRecipeNumber reads it.
        language = Locale.getDefault().language
        FirebaseAuth.getInstance()
        context = requireContext()
        // Order matters: loadRecipes fills recipes and creates the adapter, which loadRatings then
        // indexes and notifies.
        loadRecipes()
        loadRatings()
        return rootView
    }

    fun loadImage(num: String, image: ImageView){
        val finalNum = formatRecipeNumber(num)

        val url = StringBuilder()
        if (isLargeScreen(context!!)) {
            url.append(getString(R.string.url_for_recipes)).append(getString(R.string.path_to_database)).append("images/img")
        } else {
            url.append(getString(R.string.url_for_recipes)).append(getString(R.string.path_to_database)).append("imagesSmall/img")
        }
        // For a large screen, number "42" in a "uk" locale, the path ends in images/img000042.jpg.
        url.append(finalNum).append(".jpg")

        Glide.with(this)
            .load(url.toString())
            .apply(
                RequestOptions()
                .placeholder(R.drawable.empty_image)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(256, 256)
        ).into(image)
    }

    // Pads the number to six digits; outside these locales the first zero becomes 5
    fun formatRecipeNumber(number: String): String {
        var num = number
        // Five checks pad strings of one to five characters to six, so "1234" becomes "001234"; an
        // empty string ends as five zeros and longer strings stay unchanged.
        if (num.length < 6) {
            num = "0$num"
        }
        if (num.length < 6) {
            num = "0$num"
        }
        if (num.length < 6) {
            num = "0$num"
        }
        if (num.length < 6) {
            num = "0$num"
        }
        if (num.length < 6) {
            num = "0$num"
        }
        // Outside the listed languages, "000042" becomes "500042". A code that already starts
        // with 5 is left as it is.
        if (language != "uk" && language != "ru" && language != "kk"
            && language != "az" && language != "be" && !num.startsWith("5")) {
            num = num.replaceFirst("0".toRegex(), "5")
        }
        return num
    }

    fun clearCache() {
        cache?.clear()
    }

    inner class RecipeAdapter(private val recipes: ArrayList<HashMap<String, Any>>) : RecyclerView.Adapter<RecipeAdapter.RecipeViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_for_new, parent, false)
            return RecipeViewHolder(v, viewType)
        }

        override fun onBindViewHolder(holder: RecipeViewHolder, position: Int) {

            // The raw number is passed; loadImage formats it itself.
            loadImage(recipes[position][numberKey].toString(), holder.imageView)

            // Line breaks in the ingredients are replaced by spaces so the text reads as one run
            // after the label.
            val ingredients = getString(R.string.textIngr) + " " + "${recipes[position][ingredientsKey]}".replace("\n", " ")
            holder.ingredientsText.text = ingredients
            holder.titleText.text = recipes[position][titleKey] as CharSequence?

            holder.ratingBar.setStar(ratings[position])
            // These values come from the latest listener callback; notifyItemChanged rebinds the
            // row so they show.
            holder.countText.text = counts[position].toString()

            // The click handler keeps the position from bind time; the size check skips the call
            // if that position no longer exists in the list.
            holder.itemLayout.setOnClickListener {
                if (position < recipes.size) {
                    var number = recipes[position][numberKey].toString()
                    number = formatRecipeNumber(number)

                    (activity as HomeActivity?)!!.openRecipe(number)
                }
            }
        }

        override fun getItemCount(): Int {
            return recipes.size
        }

        inner class RecipeViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {
            var ratingBar: RatingBar
            var countText: TextView
            var imageView: SelectableRoundedImageView
            var titleText: TextView
            var ingredientsText: TextView
            var itemLayout: ConstraintLayout

            /**
             * Views are looked up once per holder so each rebind reuses them.
             */
            init {
                ratingBar = itemView.findViewById(R.id.ratingBar)
                countText = itemView.findViewById(R.id.textKol)
                imageView = itemView.findViewById(R.id.imageRecipe)
                titleText = itemView.findViewById(R.id.textTitle)
                ingredientsText = itemView.findViewById(R.id.textIngredients)
                itemLayout = itemView.findViewById(R.id.relative)
            }
        }
    }
}
