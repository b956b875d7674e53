/*
 * Builds the home screen: a vertical list whose first row features one randomly picked recipe, and
 * whose other rows each show five randomly picked recipes from one category. There are six
 * categories, or eight when the default locale language is uk, ru, kk, az or be. On the first
 * onCreateView, recipes are grouped by category index and sampled into recipeIndices, and the
 * category list and CategoryAdapter are built; later calls reuse the cached view. Each shown
 * recipe gets a Firebase Realtime Database listener under short-user-posts whose starCount values
 * are averaged into ratings and postCounts (or averageRating and postCount for the featured one),
 * and the matching item is then redrawn. A recipe's index in HomeActivity.recipes, passed through
 * formatRecipeNum, is the key used for the database path, the image file name and openRecipe.
 */
package com.seltaria.multicookerrecipes

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.hedgehog.ratingbar.RatingBar
import com.joooonho.SelectableRoundedImageView
import dil.multicooker_recipe.R
import java.util.Locale
import java.util.Random

@Suppress("RECEIVER_NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
class HomeFragment : Fragment() {

    /**
     * Set from the fragment's context on first view creation; DatabaseHelper, the adapters and the
     * image loaders use it, so none of them may run before onCreateView.
     */
    var appContext: Context? = null

    private var categoryAdapter: CategoryAdapter? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Root of the default Firebase Realtime Database, assigned in onCreateView; category rows read
     * it with !! when they are bound during layout, after onCreateView returns.
     */
    var databaseRef: DatabaseReference? = null

    /**
     * Map key under which each category entry stores its title; CategoryAdapter reads the title
     * back with the same key.
     */
    private var titleKey: String = "TITLE"
    /**
     * One entry per category row, six or eight depending on language; its size must equal the
     * number of rows in recipeIndices, because list row p reads recipeIndices[p - 1].
     */
    private var categoryItems = ArrayList<HashMap<String, Any>>()

    /**
     * Indices into HomeActivity.recipes whose category is 0, and likewise 1 to 5 for the next
     * lists; shuffleRecipeIndices removes each picked index, so after sampling they no longer hold
     * the whole category.
     */
    private var categoryIds0 = ArrayList<Int>()
    private var categoryIds1 = ArrayList<Int>()
    private var categoryIds2 = ArrayList<Int>()
    private var categoryIds3 = ArrayList<Int>()
    private var categoryIds4 = ArrayList<Int>()
    private var categoryIds5 = ArrayList<Int>()

    /**
     * Language of the default locale, read once in onCreateView; it decides the category count and
     * the key format in formatRecipeNum.
     */
    private var language = ""
    /**
     * Index of the featured recipe in HomeActivity.recipes, in 0 until recipes.size; the same
     * number, formatted, is its database key and image name.
     */
    private var randomDay = 0

    /**
     * Rebuilds categoryItems from scratch, so a repeated call yields no duplicate rows, and
     * attaches a fresh CategoryAdapter to the outer RecyclerView. It needs rootView inflated and
     * language set, so it runs in onCreateView after both.
     */
    private fun loadCategories() {

        categoryItems.clear()
        // Формируем список категорий
        val hashMap = HashMap<String, Any>()
        hashMap[titleKey] = getText(R.string.textCategory1)
        categoryItems.add(hashMap)

        val hashMap1 = HashMap<String, Any>()
        hashMap1[titleKey] = getText(R.string.textCategory2)
        categoryItems.add(hashMap1)

        val hashMap2 = HashMap<String, Any>()
        hashMap2[titleKey] = getText(R.string.textCategory3)
        categoryItems.add(hashMap2)

        val hashMap3 = HashMap<String, Any>()
        hashMap3[titleKey] = getText(R.string.textCategory4)
        categoryItems.add(hashMap3)

        val hashMap4 = HashMap<String, Any>()
        hashMap4[titleKey] = getText(R.string.textCategory5)
        categoryItems.add(hashMap4)

        val hashMap5 = HashMap<String, Any>()
        hashMap5[titleKey] = getText(R.string.textCategory6)
        categoryItems.add(hashMap5)

        // Only these five languages get categories 7 and 8, matching the eight-row arrays
        // allocated in onCreateView; other languages get six rows.
        if(language == "uk" || language == "ru" || language == "kk" || language == "az" || language == "be") {
            val hashMap6 = HashMap<String, Any>()
            hashMap6[titleKey] = getText(R.string.textCategory7)
            categoryItems.add(hashMap6)

            val hashMap7 = HashMap<String, Any>()
            hashMap7[titleKey] = getText(R.string.textCategory8)
            categoryItems.add(hashMap7)
        }

        // Используем RecyclerView для отображения категорий
        recyclerView = rootView!!.findViewById<RecyclerView>(R.id.recycleView)
        recyclerView?.setHasFixedSize(true)

        // Используем LayoutManager по умолчанию
        val layoutManager = LinearLayoutManager(appContext)
        recyclerView?.layoutManager = layoutManager

        // Создаем адаптер и передаем ему список категорий
        categoryAdapter = CategoryAdapter(categoryItems)

        recyclerView?.adapter = categoryAdapter
        recyclerView?.scrollToPosition(0)
    }

    /**
     * Left-pads the number with zeros to six characters and, outside the five listed languages,
     * turns the first zero into a five. This string is used as the database key, the image file name and
     * the value passed to openRecipe, so all three must agree.
     */
    fun formatRecipeNum(value: String): String {
        // Each step adds one leading zero while the value is shorter than six, so five steps bring
        // a one-character value up to six, e.g. "7" becomes "000007"; values of six or more
        // characters are not padded.
        var value = value
        if (value.length < 6) value = "0$value"
        if (value.length < 6) value = "0$value"
        if (value.length < 6) value = "0$value"
        if (value.length < 6) value = "0$value"
        if (value.length < 6) value = "0$value"
        // For the five languages the zero-padded value is the final key, e.g. "42" gives "000042".
        if (language == "uk" || language == "ru" || language == "kk" || language == "az" || language == "be") return value
        if (value.startsWith("5")) return value
        // Only the first zero becomes a five: "42" gives "500042" and "100" gives "500100". A
        // value that already starts with 5 is returned as it is.
        return value.replaceFirst("0", "5")
    }

    /**
     * Fills the five slots of each category's recipeIndices row with distinct recipe indices,
     * removing each pick from its category list so it cannot repeat. Every sampled category must
     * hold at least five recipes, since Random.nextInt(0) on an emptied list throws
     * IllegalArgumentException. Must run after groupRecipesByType and after recipeIndices is
     * sized.
     */
    private fun shuffleRecipeIndices() {
        for(index in recipeIndices[0].indices) { //Заполнение массива recipeIndices случайными значениями
            // Example: with categoryIds0 = [3, 8, 11] and rand1 = 1, the slot gets 8 and the list
            // becomes [3, 11].
            val rand1 = Random().nextInt(categoryIds0.size)
            recipeIndices[0][index] = categoryIds0[rand1]
            categoryIds0.removeAt(rand1)
        }

        for(index in recipeIndices[1].indices) { //Заполнение массива recipeIndices случайными значениями
            val rand1 = Random().nextInt(categoryIds1.size)
            recipeIndices[1][index] = categoryIds1[rand1]
            categoryIds1.removeAt(rand1)
        }

        for(index in recipeIndices[2].indices) { //Заполнение массива recipeIndices случайными значениями
            val rand1 = Random().nextInt(categoryIds2.size)
            recipeIndices[2][index] = categoryIds2[rand1]
            categoryIds2.removeAt(rand1)
        }

        for(index in recipeIndices[3].indices) { //Заполнение массива recipeIndices случайными значениями
            val rand1 = Random().nextInt(categoryIds3.size)
            recipeIndices[3][index] = categoryIds3[rand1]
            categoryIds3.removeAt(rand1)
        }

        for(index in recipeIndices[4].indices) { //Заполнение массива recipeIndices случайными значениями
            val rand1 = Random().nextInt(categoryIds4.size)
            recipeIndices[4][index] = categoryIds4[rand1]
            categoryIds4.removeAt(rand1)
        }

        for(index in recipeIndices[5].indices) { //Заполнение массива recipeIndices случайными значениями
            val rand1 = Random().nextInt(categoryIds5.size)
            recipeIndices[5][index] = categoryIds5[rand1]
            categoryIds5.removeAt(rand1)
        }

        // Rows 6 and 7 exist only when recipeIndices has eight rows, which onCreateView allocates
        // under this same language test.
        if(language == "uk" || language == "ru" || language == "kk" || language == "az" || language == "be") {
            for(index in recipeIndices[6].indices) { //Заполнение массива recipeIndices случайными значениями
                val rand1 = Random().nextInt(categoryIds6.size)
                recipeIndices[6][index] = categoryIds6[rand1]
                categoryIds6.removeAt(rand1)
            }

            for(index in recipeIndices[7].indices) { //Заполнение массива recipeIndices случайными значениями
                val rand1 = Random().nextInt(categoryIds7.size)
                recipeIndices[7][index] = categoryIds7[rand1]
                categoryIds7.removeAt(rand1)
            }
        }
    }

    /**
     * Appends the index of every recipe to the list for its category 0 to 7; a recipe with any
     * other category appears in no row. A second call would append every index again, so it runs
     * only inside the rootView == null branch.
     */
    private fun groupRecipesByType() {
        if (HomeActivity.recipes == null) {
            val loader = DatabaseHelper(appContext!!)
            HomeActivity.recipes = loader.loadRecipes()
        }
        for (i in HomeActivity.recipes.indices) {
            when(HomeActivity.recipes[i].category){
                0 -> categoryIds0.add(i)
                1 -> categoryIds1.add(i)
                2 -> categoryIds2.add(i)
                3 -> categoryIds3.add(i)
                4 -> categoryIds4.add(i)
                5 -> categoryIds5.add(i)
                6 -> categoryIds6.add(i)
                7 -> categoryIds7.add(i)
            }
        }
    }

    /**
     * Lists for categories 6 and 7, filled for every language but sampled only for the five
     * languages with eight rows.
     */
    private var categoryIds6 = ArrayList<Int>()
    private var categoryIds7 = ArrayList<Int>()

    /**
     * Post count and average star count of the featured recipe, written by its database listener
     * and shown in row 0; both stay 0 until data with at least one post arrives.
     */
    var postCount = 0
    var averageRating = 0F

    /**
     * Indexed [category][slot] with five slots per category: recipeIndices holds indices into
     * HomeActivity.recipes, and postCounts and ratings hold the numbers the row listeners compute
     * for those recipes. All three are allocated together with six or eight rows.
     */
    var recipeIndices: Array<IntArray> = arrayOf()
    var postCounts: Array<IntArray> = arrayOf()
    var ratings: Array<FloatArray> = arrayOf()

    /**
     * Inflated once and kept; later onCreateView calls return it as is, so sampling, the featured
     * pick and the listeners are set up only on the first call.
     */
    private var rootView: View? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_home, container, false)
            appContext = context!!
            language = Locale.getDefault().language

            if (HomeActivity.recipes == null) {
                val loader = DatabaseHelper(appContext!!)
                HomeActivity.recipes = loader.loadRecipes()
            }

            groupRecipesByType()

            // Picks the featured recipe from all recipes, regardless of category.
            randomDay = Random().nextInt(HomeActivity.recipes.size)

            // Row counts must match loadCategories and shuffleRecipeIndices, which use the same
            // language test.
            if(language == "uk" || language == "ru" || language == "kk" || language == "az" || language == "be") {
                recipeIndices = Array(8) { IntArray(5) }
                postCounts = Array(8) { IntArray(5) }
                ratings = Array(8) { FloatArray(5) }
            }
            else {
                recipeIndices = Array(6) { IntArray(5) }
                postCounts = Array(6) { IntArray(5) }
                ratings = Array(6) { FloatArray(5) }
            }

            // Order matters: sampling needs the grouped lists and the sized arrays, and the
            // adapter built by loadCategories reads recipeIndices when it binds.
            shuffleRecipeIndices()

            loadCategories()

            // Получить ссылку на базу данных. Используется getInstance(), чтобы получить
            // экземпляр, прикрепленный к приложению FirebaseApp по умолчанию.
            databaseRef = FirebaseDatabase.getInstance().reference

            // Подключить к базе данных и получить уведомление при изменении данных
            val randomPostsRef =
                databaseRef!!.child(getText(R.string.name_database_posts).toString())
                    .child("short-user-posts")
                    .child(formatRecipeNum(randomDay.toString()))
            // keepSynced makes the Firebase client keep this path's data cached locally, so the
            // value is also available offline.
            randomPostsRef.keepSynced(true)
            // The listener stays registered and fires again on every change to the featured
            // recipe's posts.
            randomPostsRef.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    val postSize = dataSnapshot.childrenCount.toInt()
                    var totalCount = 0F

                    // Each child under the recipe key is one post; with no children nothing is
                    // updated, and the top card keeps showing 0.
                    if (postSize > 0) {
                        // The children come back as a map keyed by post id; iterating its values
                        // reads each post's fields.
                        val folderList = (dataSnapshot.value as Map<String, Any>?)!!
                        val folderArray = folderList.values.toTypedArray()

                        for (i in 0 until postSize) {
                            //============ БЕРЕМ БОЛЬШОЙ РЕЙТИНГ =================
                            val post = folderArray[i]
                            val singlePostList = post as HashMap<*, *>
                            if (singlePostList["starCount"] != null) {
                                val newPost = folderArray[i]
                                val newSinglePostList = newPost as HashMap<*, *>
                                val starCount = newSinglePostList["starCount"] as Long
                                totalCount += starCount
                            }
                        }

                        postCount = postSize
                        // Posts without starCount add nothing but still count in postSize, so
                        // stars 4 and 5 plus one post without starCount give 9 / 3 = 3.0.
                        val rating = totalCount / postSize
                        averageRating = rating
                        // Rebinds only row 0, so the featured card picks up the new count and
                        // rating.
                        categoryAdapter!!.notifyItemChanged(0)
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
        }

        // Logged on every onCreateView, including calls that reuse the cached view.
        val mFirebaseAnalytics: FirebaseAnalytics =
            FirebaseAnalytics.getInstance(appContext!!)
        val b = Bundle()
        b.putString("full_text", "home screen")
        mFirebaseAnalytics.logEvent("home_screen", b)

        return rootView
    }

    /**
     * Builds url_for_recipes + path_to_database + "images/img" + key + ".jpg" and loads it at 512
     * by 512, center-cropped, with a placeholder while loading; Glide.with(this) ties the request
     * to the fragment's lifecycle.
     */
    fun loadLargeImage(num: String, image: ImageView, context: Context) {
        val bitmapUrl =
            context.getText(R.string.url_for_recipes)
                .toString() + context.getText(R.string.path_to_database) + "images/img" + formatRecipeNum(
                num
            ) + ".jpg"
        Glide.with(this@HomeFragment).load(bitmapUrl)
            .apply(RequestOptions().placeholder(R.drawable.empty_image).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).override(512, 512))
            .into(image)
    }

    /**
     * Same URL scheme but from the imagesSmall folder, decoded at 256 by 256 for the recipe cards
     * in the horizontal rows.
     */
    fun loadSmallImage(num: String, image: ImageView, context: Context) {
        val bitmapUrl =
            context.getText(R.string.url_for_recipes)
                .toString() + context.getText(R.string.path_to_database) + "imagesSmall/img" + formatRecipeNum(
                num
            ) + ".jpg"
        Glide.with(this@HomeFragment).load(bitmapUrl)
            .apply(RequestOptions().placeholder(R.drawable.empty_image).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).override(256, 256))
            .into(image)
    }

    /**
     * Same file as loadSmallImage but decoded at only 18 by 18; row 0 puts it into bigImage.
     */
    fun loadThumbnail(num: String, image: ImageView, context: Context) {
        val bitmapUrl =
            context.getText(R.string.url_for_recipes)
                .toString() + context.getText(R.string.path_to_database) + "imagesSmall/img" + formatRecipeNum(
                num
            ) + ".jpg"
        Glide.with(this@HomeFragment).load(bitmapUrl)
            .apply(RequestOptions().placeholder(R.drawable.empty_image).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).override(18, 18))
            .into(image)
    }

    //=========== CategoryAdapter CLASS =============================
    inner class CategoryAdapter(private val items: ArrayList<HashMap<String,Any>>?) :
        RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

        /**
         * Pool handed to each row's inner RecyclerView at bind time. Every new category holder
         * replaces it with a fresh pool in its init, so later binds attach whichever pool was set
         * last.
         */
        private var sharedPool: RecyclerView.RecycledViewPool? = null

        /**
         * Type of row 0, the featured card; all other positions get the default type 0 from
         * super.getItemViewType.
         */
        val topViewType = 1

        fun setSharedPool(viewPool: RecyclerView.RecycledViewPool?) {
            sharedPool = viewPool
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
                CategoryViewHolder {

            // The type selects the layout, and the holder's init looks up only the views of that
            // layout.
            val view: View = if(viewType != topViewType) {
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_with_recycleview,
                    parent,
                    false
                )
            } else {
                LayoutInflater.from(parent.context).inflate(R.layout.top_home_layout, parent, false)
            }
            return CategoryViewHolder(view, viewType)
        }

        override fun getItemViewType(position: Int): Int {
            return if(position == 0) topViewType else super.getItemViewType(position)
        }

        /**
         * Row p > 0 shows category p - 1; row 0 shows the featured recipe.
         */
        override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
            if(position > 0){
                holder.moreButton!!.text = getText(R.string.textMore)

                // The lambda captures this bind's position, so the button opens category position
                // - 1 until the holder is bound again.
                holder.moreButton!!.setOnClickListener { (activity as HomeActivity).openCategory(position-1) }

                val item = items!![position-1]
                holder.categoryName!!.text = item[titleKey] as CharSequence?

                val recipeIds = ArrayList<Int>()

                // Five copies of the row's category index, one per card: RecipeAdapter uses
                // recipeIds[k] as the row and k as the slot, so card k in list row 3 reads
                // recipeIndices[2][k].
                recipeIds.add(position - 1)

                recipeIds.add(position - 1)

                recipeIds.add(position - 1)

                recipeIds.add(position - 1)

                recipeIds.add(position - 1)

                holder.recipeList!!.setHasFixedSize(true)
                holder.recipeList!!.setRecycledViewPool(sharedPool)

                val layoutManager = LinearLayoutManager(
                    appContext,
                    RecyclerView.HORIZONTAL,
                    false
                )
                // Prepares three cards ahead when the horizontal list scrolls into view.
                layoutManager.initialPrefetchItemCount = 3
                holder.recipeList!!.layoutManager = layoutManager
                val adapter = RecipeAdapter(recipeIds)
                holder.recipeList!!.adapter = adapter
                // One listener per recipe on every bind of this row, using the same six-character
                // key as the image and openRecipe. The previous bind's listeners are removed first.
                for ((ref, listener) in holder.ratingListeners) ref.removeEventListener(listener)
                holder.ratingListeners.clear()
                // For each slot, the key comes from recipeIndices[position - 1][index], and the
                // results land in postCounts and ratings at the same coordinates.
                for (index in 0..4) {
                    val num =
                        formatRecipeNum(recipeIndices[position - 1][index].toString())
                    val postsRef = databaseRef!!.child(getText(R.string.name_database_posts).toString())
                        .child("short-user-posts").child(num)
                    postsRef.keepSynced(true)
                    holder.ratingListeners.add(postsRef to postsRef.addValueEventListener(object : ValueEventListener {
                            override fun onDataChange(dataSnapshot: DataSnapshot) {
                                val postSize =
                                    dataSnapshot.childrenCount.toInt()
                                var totalCount = 0f

                                if (postSize > 0) {
                                    val folderList =
                                        (dataSnapshot.value as Map<String, Any>?)!!
                                    val folderArray = folderList.values.toTypedArray()

                                    for (i in 0 until postSize) {
                                        //============ БЕРЕМ БОЛЬШОЙ РЕЙТИНГ =================
                                        val post = folderArray[i]
                                        val singlePostList =
                                            post as HashMap<*, *>
                                        if (singlePostList["starCount"] != null) {
                                            val newPost = folderArray[i]
                                            val newSinglePostList =
                                                newPost as HashMap<*, *>
                                            val starCount =
                                                newSinglePostList["starCount"] as Long
                                            totalCount += starCount.toFloat()
                                        }
                                    }

                                    // Same average as the featured card: posts without starCount
                                    // count in the denominator with zero stars.
                                    postCounts[position - 1][index] = postSize
                                    val rating = totalCount / postSize
                                    ratings[position - 1][index] = rating
                                }
                                // Called even when there are no posts, so the card is redrawn with
                                // the count and rating it already holds.
                                adapter.notifyItemChanged(index)
                            }

                            override fun onCancelled(
                                databaseError: DatabaseError
                            ) {}
                        }))
                }
            } else if(position == 0){
                //================= Предлагаем случайный рецепт =================
                holder.titleText!!.text = HomeActivity.recipes[randomDay].title

                // Passing an already formatted key gives the same result: a six-character value is
                // not padded again, and outside the five languages a value such as "500042" starts
                // with 5 and is returned unchanged.
                val recipeBest = formatRecipeNum(randomDay.toString())
                loadLargeImage(recipeBest, holder.randomImage!!, appContext!!)

                val thumbnailBest = formatRecipeNum(randomDay.toString())
                loadThumbnail(thumbnailBest, holder.bigImage!!, appContext!!)

                holder.container!!.setOnClickListener { (activity as HomeActivity).openRecipe(formatRecipeNum(randomDay.toString())) }

                // These values are written by the featured listener; until it reports, they show
                // 0.
                holder.randomCount!!.text = postCount.toString()
                val avRating = averageRating
                holder.randomRating!!.setStar(avRating)

                holder.searchButton!!.setOnClickListener { (activity as HomeActivity).openFind() }

                // Newlines become spaces, so the ingredient list reads as one run of text in the
                // card.
                val ingredients = HomeActivity.recipes[randomDay].ingredients.replace(
                    "\n",
                    " "
                )
                holder.ingredientsText!!.text = ingredients
            }
        }

        /**
         * Counts the featured card plus one row per category: eight categories give nine rows, an
         * empty list gives only the card, and a null list gives none.
         */
        override fun getItemCount(): Int {
            if (items == null) return 0
            return if (items.size != 0) {
                1 + items.size
            } else {
                // if items list is empty
                1
            }
        }

        //======================== CategoryViewHolder CLASS ========================
        inner class CategoryViewHolder(view: View, viewType: Int) :
            RecyclerView.ViewHolder(view) {

            /**
             * Views of the featured card; they stay null in category holders.
             */
            var titleText: TextView? = null
            var randomImage: ImageView? = null
            var bigImage: ImageView? = null
            var randomRating: RatingBar? = null
            var randomCount: TextView? = null
            var container: ConstraintLayout? = null
            var moreButton: Button? = null
            var searchButton: Button? = null
            var ingredientsText: TextView? = null

            /**
             * Views of a category row; they stay null in the featured holder.
             */
            var categoryName: TextView? = null
            var recipeList: RecyclerView? = null
            /**
             * References and listeners attached by this holder's last bind, kept so the next bind
             * can detach them before adding its own five.
             */
            val ratingListeners = ArrayList<Pair<DatabaseReference, ValueEventListener>>()

            init {

                if(viewType != topViewType){
                    categoryName = itemView.findViewById<TextView>(R.id.nameCategory)
                    moreButton = itemView.findViewById<Button>(R.id.buttonMore)
                    recipeList = itemView.findViewById<RecyclerView>(R.id.recycleView)
                    setSharedPool(RecyclerView.RecycledViewPool())
                }else {
                    titleText = itemView.findViewById<TextView>(R.id.titleRandom)
                    randomImage = itemView.findViewById<ImageView>(R.id.imageRandom)
                    bigImage = itemView.findViewById<ImageView>(R.id.imageBig)
                    randomRating = itemView.findViewById<RatingBar>(R.id.barRandom)
                    randomCount = itemView.findViewById<TextView>(R.id.kolRandom)
                    container = itemView.findViewById<ConstraintLayout>(R.id.mainLayout)
                    searchButton = itemView.findViewById<Button>(R.id.buttonSearch)
                    ingredientsText = itemView.findViewById<TextView>(R.id.textIngredients)
                }
            }
        }
    }

    //======================== RecipeAdapter CLASS ========================
    inner class RecipeAdapter (private val recipeIds: ArrayList<Int>?) :
        RecyclerView.Adapter<RecipeAdapter.RecipeViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): RecipeViewHolder {

            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.item_for_category,
                parent,
                false
            )
            return RecipeViewHolder(view, viewType)

        }

        /**
         * Card k reads slot k of row recipeIds[k]; that recipe index gives the title in
         * HomeActivity.recipes and, formatted, the image name and the key passed to openRecipe.
         */
        override fun onBindViewHolder(holder: RecipeViewHolder, position: Int) {
            val num = formatRecipeNum(recipeIndices[recipeIds!![position]][position].toString())

            loadSmallImage(num, holder.imageView, appContext!!)
            holder.textView.text = HomeActivity.recipes[recipeIndices[recipeIds[position]][position]].title
            // Ratings and counts start at 0 and are overwritten by the row listeners, which call
            // notifyItemChanged to rebind this card.
            holder.ratingBar.setStar(ratings[recipeIds[position]][position])
            holder.countText.text = postCounts[recipeIds[position]][position].toString()


            holder.itemView.setOnClickListener {

                (activity as HomeActivity).openRecipe(
                    formatRecipeNum(recipeIndices[recipeIds[position]][position].toString())
                )

            }

        }

        //======================== RecipeViewHolder CLASS ========================
        inner class RecipeViewHolder(view: View, viewType: Int) :
            RecyclerView.ViewHolder(view) {

            var ratingBar: RatingBar
            var countText: TextView
            var textView: TextView
            var imageView: SelectableRoundedImageView

            init {
                imageView = view.findViewById(R.id.imageRecipe)
                ratingBar = view.findViewById(R.id.ratingBar)
                countText = view.findViewById(R.id.textKol)
                textView = view.findViewById(R.id.textRecipe)
            }
        }

        /**
         * Five cards per row, as built in CategoryAdapter; a null list shows none.
         */
        override fun getItemCount(): Int {
            return recipeIds?.size ?: 0
        }
    }
}
