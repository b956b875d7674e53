/*
 * Shows one recipe and lets the user rate it, plan it, share it and mark it as wished or made.
 * onCreate takes the recipe from the "numRecipe" extra, or from a link's "num" index into the
 * locally loaded list. It then fixes the six-character recipeId before starting database
 * listeners, reading saved state, filling views and building the two tab pages, because each of
 * these reads recipeId or the parsed lists. Wishlist and made flags live in preferences as
 * concatenated six-character IDs, and the wishlist is also mirrored to the signed-in user's
 * Favorites node between onStart and onStop. Ads appear unless premium or a reward is active.
 */
package com.seltaria.multicookerrecipes

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.CalendarContract
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.appindexing.Indexable
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.hedgehog.ratingbar.RatingBar

import dil.multicooker_recipe.R

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import java.util.concurrent.TimeUnit

class RecipeActivity : AppCompatActivity() {

    /**
     * Database root set by setupDatabase; onStart builds the Favorites path from it.
     */
    private var databaseRef: DatabaseReference? = null
    private lateinit var analytics: FirebaseAnalytics
    lateinit var context: Context
    private var interstitialAd: InterstitialAd? = null
    private lateinit var premiumPrefs: SharedPreferences
    /**
     * Kept in step with the heart icon by loadSavedState, the Favorites listener and
     * toggleFavorite, which reads it to choose between adding and removing.
     */
    var favoriteState = 0 //1 - it's favorite
    /**
     * Set by loadSavedState and flipped only by toggleMade, which reads it to choose between
     * appending and removing the ID.
     */
    private var madeState = 0 //1 - it's made
    lateinit var favoriteButton: ImageButton
    private lateinit var madeButton: TextView
    /**
     * Rating listener attached to postsRef in setupDatabase and detached in onDestroy.
     */
    private var postsListener: ValueEventListener? = null
    private var postsRef: DatabaseReference? = null
    /**
     * Set in onStart only when a user is signed in; while it is null, wishlist changes stay in
     * preferences only.
     */
    private var favoritesRef: DatabaseReference? = null
    private var favoritesListener: ValueEventListener? = null
    /**
     * Only the first element is ever read.
     */
    private var recipes: ArrayList<Recipe>? = null
    private lateinit var tabLayout: TabLayout
    lateinit var viewPager: ViewPager
    private lateinit var auth: FirebaseAuth
    lateinit var addAllButton: Button
    private lateinit var wishlistPrefs: SharedPreferences
    private lateinit var madePrefs: SharedPreferences
    private val wishlistPrefsName = "myfavoritesnew"
    private val wishlistKey = "numbers"
    private val madePrefsName = "mymade"
    private val madeKey = "numbers"
    private val premiumPrefsName = "premium"
    private val premiumKey = "numbers"
    private val calendarRequestCode = 20
    /**
     * Concatenation of six-character recipe IDs with no separator, e.g. "000042000107" holds two
     * recipes; parsing reads whole six-character chunks and ignores a shorter tail.
     */
    var wishlist = ""
    /**
     * Same format as wishlist, for recipes marked as made.
     */
    private var made = ""
    private var language = ""
    private var recipeTitle = ""
    /**
     * Filled by loadRecipeData and then passed to the fragments in setupViewPager and to
     * indexRecipe, so loadRecipeData must run first.
     */
    private val ingredients = ArrayList<String>()
    private val directions = ArrayList<String>()
    /**
     * Recipe number padded to six characters; it keys the database paths, image names, links and
     * the stored lists.
     */
    var recipeId = ""
        private set
    /**
     * Visibility of the add-all button saved when leaving the ingredients tab and restored on
     * returning; starts INVISIBLE.
     */
    var buttonVisibility = View.INVISIBLE

    /**
     * A loaded interstitial is shown on the way out; if it has not finished loading, the screen
     * closes without one.
     */
    override fun onBackPressed() {
        if (interstitialAd != null) {
            if (interstitialAd!!.isLoaded) {
                interstitialAd!!.show()
            }
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recipe_tabs)
        val incomingIntent = intent
        val data = incomingIntent.data
        // Stored in the companion so showSnackbar can reach it. A later instance overwrites it
        // until this one resumes.
        mainView = findViewById(R.id.mainLayout)

        // setupAds reads only preferences and the layout, so it can run before the recipe is
        // known.
        setupAds()

        context = this

        // Present when the screen is opened from inside the app; absent for a link, where the
        // recipe is looked up instead.
        recipes = intent.getSerializableExtra("numRecipe") as ArrayList<Recipe>?

        if (recipes == null) {
            // The shared HomeActivity.recipes list is reloaded from the local database before the
            // link's index is applied to it.
            val database = DatabaseHelper(context)
            HomeActivity.recipes = database.loadRecipes()
            // A link without a number of a listed recipe closes the screen.
            val num = data?.getQueryParameter("num")?.toIntOrNull()
            if (num == null || num !in HomeActivity.recipes.indices) { finish(); return }
            recipes = ArrayList()
            recipes!!.add(
                HomeActivity.recipes.get(num)
            )
        }
        addAllButton = findViewById<Button>(R.id.buttonAddAll)
        favoriteButton = findViewById<ImageButton>(R.id.imageFavor)
        favoriteButton.setOnClickListener(View.OnClickListener { toggleFavorite() })
        madeButton = findViewById<TextView>(R.id.buttonMade)
        madeButton.setOnClickListener(View.OnClickListener { toggleMade() })
        val rateView = findViewById<View>(R.id.rateView)
        rateView.setOnClickListener(View.OnClickListener { openFeedbacks() })

        // Example: an id of 42 becomes "000042"; every later step keys on this value, so it must
        // be set before setupDatabase and loadSavedState.
        recipeId = padRecipeId(recipes!![0].id.toString())

        val locale = Locale.getDefault()
        language = locale.language
        // Order matters: setupDatabase and loadSavedState need recipeId and the buttons found
        // above, loadRecipeData must fill the lists before indexRecipe and setupViewPager, and
        // setupTabs needs the tabs created by setupWithViewPager.
        setupDatabase()
        ingredients.clear()
        loadSavedState()
        loadRecipeData()
        indexRecipe()
        setupToolbar()
        viewPager = findViewById<ViewPager>(R.id.viewpager)
        setupViewPager(viewPager)
        tabLayout = findViewById<TabLayout>(R.id.tabs)
        tabLayout.setupWithViewPager(viewPager)
        setupTabs()
        val buttonPlan = findViewById<View>(R.id.buttonPlan)
        buttonPlan.setOnClickListener(View.OnClickListener { checkCalendarPermission() })

        val buttonRate = findViewById<View>(R.id.buttonRate)
        buttonRate.setOnClickListener(View.OnClickListener { openFeedbacks() })
    }

    /**
     * Only the rating listener is removed here; the Favorites listener is handled in onStop.
     */
    override fun onDestroy() {
        if (postsListener != null) {
            postsRef!!.removeEventListener(postsListener!!)
        }
        postsRef = null
        System.gc()
        // adView lives in the companion, so this destroys the banner most recently created by any
        // instance.
        if (adView != null) {
            adView!!.destroy()
        }
        super.onDestroy()
    }

    /**
     * Pause and resume are forwarded to the banner so it stops refreshing while the screen is
     * hidden.
     */
    override fun onPause() {
        if (adView != null) {
            adView!!.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Points the shared mainView back at this screen so snackbars appear here after another
        // instance replaced it.
        mainView = findViewById(R.id.mainLayout)
        if (adView != null) {
            adView!!.resume()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_recipe, menu)
        // Share is expected to be the first item of menu_recipe.
        val shareItem = menu.getItem(0)
        shareItem.setOnMenuItemClickListener { item ->
            shareRecipe()
            // Returning false leaves the click unconsumed, so onOptionsItemSelected still runs for
            // it.
            false
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Only the kcal item is handled here; every item, this one included, is still passed on to
        // the superclass.
        if (id == R.id.itemKcal) {
            openKcalActivity()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // Empty title because the recipe title has its own view; the navigation arrow goes through
        // onBackPressed so the interstitial can appear.
        toolbar.title = ""
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_black_24dp)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    //tabs
    private fun setupTabs() {
        // Tab 0 starts with the selected text colour and tab 1 with the faded one, matching the
        // pager's first page.
        var tabOne = View.inflate(this, R.layout.custom_tab_recipe, null) as TextView
        tabOne.setText(R.string.textIngred)
        tabOne.setTextColor(ContextCompat.getColor(context, R.color.text87))
        // getTabAt needs the tabs created by setupWithViewPager, so this method runs after it.
        tabLayout.getTabAt(0)!!.customView = tabOne

        var tabTwo = View.inflate(this, R.layout.custom_tab_recipe, null) as TextView
        tabTwo.setText(R.string.textDirection)
        tabTwo.setTextColor(ContextCompat.getColor(context, R.color.text30))
        tabLayout.getTabAt(1)!!.customView = tabTwo

        val viewShadow = findViewById<View>(R.id.viewAddShadow)

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val tabView = tab.customView
                val tabTextView = tabView!!.findViewById<TextView>(R.id.tab)
                tabTextView.setTextColor(ContextCompat.getColor(context, R.color.text87))
                // Leaving for directions: the add-all button's current visibility is remembered,
                // then the button and its shadow are hidden. Example: VISIBLE is saved and both
                // become INVISIBLE.
                if (tab.position == 1) {
                    buttonVisibility = addAllButton.visibility
                    addAllButton.visibility = View.INVISIBLE
                    viewShadow.visibility = View.INVISIBLE
                }
                // Back on ingredients both views take the saved value, so the button returns only
                // if it was showing before, and the shadow takes the same value.
                if (tab.position == 0) {
                    viewShadow.visibility = buttonVisibility
                    addAllButton.visibility = buttonVisibility
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                val tabView = tab.customView
                val tabTextView = tabView!!.findViewById<TextView>(R.id.tab)
                tabTextView.setTextColor(ContextCompat.getColor(context, R.color.text30))
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })
    }

    private fun setupViewPager(viewPager: ViewPager?) {
        // Page order fixes the tab indices used in setupTabs: ingredients at 0, directions at 1.
        val adapter = TabPagerAdapter(supportFragmentManager)
        val ingrFrag = IngredientsFragment()

        val bundle1 = Bundle()
        // The bundles carry the lists filled by loadRecipeData, which must already have run.
        bundle1.putStringArrayList("inglist", ingredients)
        bundle1.putString("title", recipeTitle)

        ingrFrag.arguments = bundle1
        // The titles "ONE" and "TWO" are replaced on screen by the custom tab views set in
        // setupTabs.
        adapter.addFragment(ingrFrag, "ONE")
        val dirFrag = DirectionsFragment()

        val bundle = Bundle()
        bundle.putStringArrayList("dirlist", directions)

        dirFrag.arguments = bundle
        adapter.addFragment(dirFrag, "TWO")
        viewPager!!.adapter = adapter
    }

    /**
     * Keeps fragments and titles in parallel lists; getItem returns the very instances added, so
     * the arguments set in setupViewPager reach the pages.
     */
    inner class TabPagerAdapter(manager: FragmentManager) :
        FragmentPagerAdapter(manager) {
        private val fragments = ArrayList<Fragment>()
        private val titles = ArrayList<String>()

        fun addFragment(fragment: Fragment, title: String) {
            fragments.add(fragment)
            titles.add(title)
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }
    }

    /**
     * Builds the full and small image URLs from the same padded ID; the small one loads as a
     * thumbnail while the full one arrives, over a placeholder, cropped to 512 by 512 pixels.
     * recipeId is already padded, so padding it again leaves it unchanged.
     */
    private fun loadImage(id: String, imageView: ImageView) {
        //change image id
        val modId = padRecipeId(id)
        val imageUrl =
            getText(R.string.url_for_recipes).toString() + getText(R.string.path_to_database) + "images/img" + modId + ".jpg"
        val thumbnailUrl =
            getText(R.string.url_for_recipes).toString() + getText(R.string.path_to_database) + "imagesSmall/img" + modId + ".jpg"
        Glide.with(this)
            .load(imageUrl)
            .thumbnail(Glide.with(this)
                    .load(thumbnailUrl))
            .apply(RequestOptions().placeholder(R.drawable.empty_image).centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .override(512, 512))
            .into(imageView)
    }

    /**
     * Left-pads with up to five zeros until the length reaches six. Example: "42" becomes
     * "000042", "123456" stays as is, and a longer string is returned unchanged.
     */
    fun padRecipeId(value: String): String {
        var zeroAdd = value
        if (zeroAdd.length < 6) {
            zeroAdd = "0$zeroAdd"
        }
        if (zeroAdd.length < 6) {
            zeroAdd = "0$zeroAdd"
        }
        if (zeroAdd.length < 6) {
            zeroAdd = "0$zeroAdd"
        }
        if (zeroAdd.length < 6) {
            zeroAdd = "0$zeroAdd"
        }
        if (zeroAdd.length < 6) {
            zeroAdd = "0$zeroAdd"
        }

        return zeroAdd
    }

    private fun loadRecipeData() {

        ingredients.clear()

        recipeTitle = recipes!![0].title
        var directionsString: String = recipes!![0].directions
        // Splits on newline and drops only trailing empty lines. Example: "Boil\n\nServe\n\n"
        // gives Boil, an empty step and Serve.
        val drow: Array<String> =
            directionsString.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
        for (i in drow.indices) {
            directions.add(drow[i])
        }
        val textKcal = findViewById<TextView>(R.id.textKcal)
        val ingrString: String = recipes!![0].ingredients
        val irow: Array<String> =
            ingrString.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        // Calories appear only for these language codes, and only when the kcal text has at least
        // five characters; otherwise the view is removed.
        if (language == "uk" || language == "ru" || language == "kk" || language == "az" || language == "be") {
            textKcal.text = recipes!![0].kcal
            if (recipes!![0].kcal.length < 5) {
                textKcal.visibility = View.GONE
            }
        } else {
            textKcal.visibility = View.GONE
        }

        for (i in irow.indices) {
            ingredients.add(irow[i])
        }
        val authorText = findViewById<TextView>(R.id.textAuthor)
        val authorName = findViewById<TextView>(R.id.textName)

        // An empty author string hides both the label and the name.
        val isAuthor = recipes!![0].author.length > 0
        if (isAuthor) {
            authorName.text = recipes!![0].author
        } else {
            authorName.visibility = View.GONE
            authorText.visibility = View.GONE
        }

        val titleText = findViewById<TextView>(R.id.recipeTitle)
        val imageView = findViewById<ImageView>(R.id.recipeImage)
        titleText.text = recipeTitle
        loadImage(recipeId, imageView)

        //set imageView size
        val res = resources
        val displayMetrics = res.displayMetrics
        val params = imageView!!.layoutParams
        val margin = res.getDimension(R.dimen.marginImageRecipe)
        // Square image as wide as the screen minus the margin. Example: a 1080 px width and a 48
        // px margin give 1032 by 1032.
        params.height = (displayMetrics.widthPixels - margin).toInt()
        params.width = params.height
        imageView!!.layoutParams = params
    }

    /**
     * Builds the BigDecimal from the float's string form, so 4.35f rounds half up to 4.4 instead
     * of going through its binary value just below 4.35.
     */
    fun roundRating(value: Float, places: Int): BigDecimal {
        var bd = BigDecimal("" + value)
        bd = bd.setScale(places, RoundingMode.HALF_UP)
        return bd
    }

    private fun setupDatabase() {
        //setup
        analytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
        bundle.putString("full_text", "recipe screen")
        analytics.logEvent("recipe_screen", bundle)

        databaseRef = FirebaseDatabase.getInstance().reference
        // Rating entries for this recipe live at the posts node, then short-user-posts, then
        // recipeId; keepSynced holds a local copy of that node.
        postsRef = databaseRef!!.child(getText(R.string.name_database_posts).toString()).child("short-user-posts")
            .child(recipeId)
        postsRef!!.keepSynced(true)
        auth = FirebaseAuth.getInstance()
        postsListener = object : ValueEventListener {

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Views are reset to zero first, so a node with no children shows a rating of 0
                // and a count of (0).
                val rating = findViewById<RatingBar>(R.id.ratingBar)
                val textKol = findViewById<TextView>(R.id.textKol)
                val textRating = findViewById<TextView>(R.id.textMark)
                textKol.text = "(0)"
                rating.setStar(0f)
                textRating.text = "0"

                var all = 0
                var sumAll = 0f

                // Every child counts toward the divisor, even one without starCount.
                all = dataSnapshot.childrenCount.toInt()

                if (all > 0) {
                    val mapObj = dataSnapshot.value as Map<String, HashMap<String, Long>>?
                    val array = mapObj!!.values.toTypedArray()
                    // Example: stars 5, 4 and 4 sum to 13; 13 / 3 = 4.333 fills the bar, and
                    // roundRating shows 4.3 with a count of (3). A child lacking starCount adds 0
                    // but still counts.
                    for (i in 0..all - 1) {
                        if (array[i].get("starCount") != null) {
                            sumAll += array[i].get("starCount")!!.toFloat()
                        }
                    }
                    textKol.text = "($all)"
                    val rate = sumAll / all
                    rating.setStar(rate)
                    val ratingText = roundRating(rate, 1)
                    textRating.text = ratingText.toString()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        postsRef!!.addValueEventListener(postsListener!!)
        // Keeps the full posts node for this recipe synced; the attached listener ignores the
        // data, so its only effect is an active listener there.
        val recipeData = databaseRef!!.child(getText(R.string.name_database_posts).toString())
            .child("user-posts").child(recipeId)
        recipeData.keepSynced(true)
        recipeData.addValueEventListener(EmptyValueListener())
    }

    private fun indexRecipe() {
        // The description is the ingredients, then a newline, then the directions, each item
        // followed by ", ". Example: ingredients rice and water and the step Boil give "rice,
        // water, \nBoil, ".
        var directionsText = ""
        directionsText += "\n"
        for (i in directions.indices) {
            directionsText += directions[i] + ", "
        }

        var ingredientsText = ""
        for (i in ingredients.indices) {
            ingredientsText += ingredients[i] + ", "
        }

        val imageUrl = getText(R.string.url_for_recipes).toString() + getText(
                R.string.path_to_database
            ) + "images/img" + recipeId + ".jpg"
        // recipeId is already six characters, so the extra padding does not change the link.
        val deeplinkUrl = getText(R.string.url_for_deeplink).toString() + "recipe" + padRecipeId(
            recipeId
        )

        val recipe = Indexable.Builder()
            .setName(recipeTitle)
            .setDescription(ingredientsText + directionsText)
            .setImage(imageUrl)
            .setUrl(deeplinkUrl)
            .build()

        // Registers or refreshes this recipe's entry in the app index each time the screen is
        // created.
        FirebaseAppIndex.getInstance().update(recipe)
    }

    private fun loadSavedState() {
        // Preferences hold the last local lists; onStart may later replace wishlist from the
        // database.
        wishlistPrefs = getSharedPreferences(wishlistPrefsName, Context.MODE_PRIVATE)

        if (wishlistPrefs.contains(wishlistKey)) {
            wishlist = wishlistPrefs.getString(wishlistKey, "")!!
        }

        madePrefs = getSharedPreferences(madePrefsName, Context.MODE_PRIVATE)

        if (madePrefs.contains(madeKey)) {
            made = madePrefs.getString(madeKey, "")!!
        }

        //show button Wishlist
        favoriteState = 0
        favoriteButton.setImageResource(R.drawable.ic_heart_outline_white_36dp)
        var result = ""
        var i = 0
        var w = wishlist
        // Scans whole six-character chunks; a duplicate entry only sets the same state again.
        while (i < w.length / 6) {
            result = wishlist.substring(i * 6, (i * 6) + 6)
            i++
            if (result == recipeId) {
                favoriteButton.setImageResource(R.drawable.ic_heart_white_36dp)
                favoriteState = 1
            }
        }
        // show button "MADE"
        madeButton.setTextColor(Color.WHITE)
        // The default made look is applied first and switched below if the ID is found.
        madeButton.setBackgroundResource(R.drawable.rectangle_rounded_accent_whitecorners)
        madeState = 0
        result = ""
        i = 0
        w = made
        while (i < w.length / 6) {
            result = made.substring(i * 6, (i * 6) + 6)
            i++
            if (result == recipeId) {
                madeButton.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
                madeButton.setBackgroundResource(R.drawable.rectangle_rounded_white_whitecorners)
                madeState = 1
            }
        }
    }

    private fun openKcalActivity() {
        val intentCalc = Intent(this, KcalActivity::class.java)
        startActivity(intentCalc)
    }

    private fun openFeedbacks() {

        // Only checks for an active connection before opening feedbacks; with none, a snackbar is
        // shown and nothing else happens.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.activeNetworkInfo
        if (netInfo == null || !netInfo!!.isConnected) {
            showSnackbar(getText(R.string.noInternetConnection) as String)
        } else {
            val intent = Intent(this, FeedbacksActivity::class.java)
            // The feedback screen receives the padded ID under the same "numRecipe" key that this
            // screen reads as a list.
            intent.putExtra("numRecipe", recipeId)
            intent.putExtra("titleRecipe", recipeTitle)
            startActivity(intent)
        }
    }

    private fun setupAds() {

        // Premium or an active reward skips both ad types, and interstitialAd then stays null,
        // which onBackPressed checks.
        if (!isPremium()) {
            interstitialAd = InterstitialAd(this)
            interstitialAd!!.adUnitId = getText(R.string.interstitial).toString()
            loadInterstitial()

            //add AdView onto main layout
            val mainLayout = findViewById<RelativeLayout>(R.id.mainLayout)

            adView = AdView(this)

            if (mainLayout != null) {
                mainLayout.addView(adView)
                // addView into the RelativeLayout gave the banner RelativeLayout parameters, which
                // are used here to pin it to the bottom.
                val params = adView!!.layoutParams as RelativeLayout.LayoutParams
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                adView!!.setLayoutParams(params)

                adView!!.setAdUnitId(getString(R.string.banner_recipe))
                // The adaptive size from getAdSize is set before loadAd, as the banner requires.
                adView!!.setAdSize(getAdSize())
                val adRequest = AdRequest.Builder().build()
                adView!!.loadAd(adRequest)

                adView!!.adListener = object : AdListener() {
                    override fun onAdLoaded() {

                        // In portrait the pager is lifted by the banner height plus 8 px and the
                        // add-all button by the banner height; in landscape the whole main layout
                        // gets the bottom margin instead. Example: a 150 px banner gives a 158 px
                        // pager margin and a 150 px button margin.
                        val orientation = resources.configuration.orientation
                        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            // Any exception while adjusting margins is caught and dropped, leaving
                            // the previous layout in place.
                            try {
                                val lp = viewPager.layoutParams as CoordinatorLayout.LayoutParams
                                if (adView != null) {
                                    lp.setMargins(0, 0, 0, adView!!.adSize!!.getHeightInPixels(context) + 8)
                                    viewPager.layoutParams = lp

                                    val params = addAllButton.layoutParams as RelativeLayout.LayoutParams
                                    if (adView != null) {
                                        params.setMargins(0, 0, 0, adView!!.getAdSize()!!.getHeightInPixels(context))
                                        addAllButton.layoutParams = params
                                    }
                                }
                            } catch (e: Exception) {
                            }

                        } else {

                            // Same height plus 8 px, here applied to the main layout itself.
                            var heightAd = (adView!!.adSize.getHeightInPixels(context)) + 8

                            val params = mainLayout.layoutParams as ViewGroup.MarginLayoutParams
                            params.setMargins(0, 0, 0, heightAd)
                            mainLayout.layoutParams = params
                        }
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Favorites sync runs only for a signed-in user; otherwise no listener is added, and
        // toggles write only to preferences while favoritesRef is null.
        val user = auth.currentUser
        if (user != null) {
            // Favorites under the user's uid holds the whole wishlist as one string in the same
            // six-character format.
            favoritesRef = databaseRef!!.child("Favorites").child(user!!.uid)
            favoritesRef!!.keepSynced(true)
            favoritesListener = favoritesRef!!.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {

                    // A null value leaves the preference wishlist in place; otherwise the remote
                    // string replaces the in-memory wishlist without being written to preferences.
                    if (dataSnapshot.value != null) {
                        wishlist = dataSnapshot.value.toString()

                        //show button Wishlist
                        favoriteState = 0
                        favoriteButton.setImageResource(R.drawable.ic_heart_outline_white_36dp)
                        var result = ""
                        var i = 0
                        // Same chunk scan as loadSavedState, run again on each remote change.
                        while (i < wishlist.length / 6) {
                            result = wishlist.substring(i * 6, (i * 6) + 6)
                            i++
                            if (result == recipeId) {
                                favoriteButton.setImageResource(R.drawable.ic_heart_white_36dp)
                                favoriteState = 1
                            }
                        }
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {

                }
            })
        }
    }

    override fun onStop() {
        // onStart adds the listener again, so each start has exactly one.
        favoritesListener?.let { favoritesRef!!.removeEventListener(it) }
        super.onStop()
    }

    /**
     * Title and description quote the recipe title; if no app handles the insert intent, the
     * exception is swallowed and nothing happens.
     */
    private fun addCalendarEvent() {
        try {
            val calendarIntent = Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event")
                .putExtra(CalendarContract.Events.TITLE, getText(R.string.prepareText).toString() + " " + '"' + recipeTitle + ' ' + '"')
                .putExtra(
                    CalendarContract.Events.DESCRIPTION,
                    getText(R.string.textDescriptionEvent).toString() + " " + '"' + recipeTitle + ' ' + '"'
                )
            startActivity(calendarIntent)
        } catch (ex: ActivityNotFoundException) {

        }

    }

    private fun checkCalendarPermission() {
        // Below Android 6 the permission is granted at install, so the event is added directly;
        // from 6 on, a missing grant triggers a request whose answer arrives in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf<String>(Manifest.permission.WRITE_CALENDAR), calendarRequestCode)
                return
            }
        }
        addCalendarEvent()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // On a grant this re-enters checkCalendarPermission, which now passes the check and
            // adds the event; a denial or an empty result does nothing.
            calendarRequestCode -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkCalendarPermission()
            }
        }
    }

    /**
     * Premium means any non-empty string under the premium key, or an active reward; the stored
     * content itself is not inspected.
     */
    private fun isPremium(): Boolean {
        premiumPrefs = getSharedPreferences(premiumPrefsName, Context.MODE_PRIVATE)

        var premium = ""
        if (premiumPrefs.contains(premiumKey)) {
            premium = premiumPrefs.getString(premiumKey, "")!!
        }
        if (premium.length == 0 && isRewardActive()) premium = "1"

        return premium.length > 0
    }

    private fun getAdSize(): AdSize {

        // Computes the width in density-independent pixels, as the adaptive banner needs. Example:
        // 1080 px at density 2.75 gives 392.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        val adWidthPixels = outMetrics.widthPixels

        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Starts loading at once so the ad may be ready by the time onBackPressed checks isLoaded.
     */
    private fun loadInterstitial() {
        val adRequestInterstitial = AdRequest.Builder().build()
        // Load ads into Interstitial Ads
        interstitialAd!!.loadAd(adRequestInterstitial)
    }

    /**
     * The reward is a millisecond timestamp stored as text and stays active for one day after it.
     * Example: stored 1,000,000 and now 4,600,000 is a one-hour gap, under 86,400,000, so the
     * reward is active.
     */
    private fun isRewardActive(): Boolean {
        val time = System.currentTimeMillis()
        var timeDif: Long = 100
        val rewardPrefs = getSharedPreferences("reward", Context.MODE_PRIVATE)
        var rewardTime = ""
        if (rewardPrefs.contains("numbers")) {
            rewardTime = rewardPrefs.getString("numbers", "")!!
        }
        var active = false
        // Stored values of zero or one character count as no reward.
        if (rewardTime.length > 1) {
            timeDif = time - java.lang.Long.valueOf(rewardTime)
            if (timeDif < TimeUnit.DAYS.toMillis(1)) active = true
        }
        return active
    }

    /**
     * Depends on the shared mainView, which onCreate and onResume set.
     */
    private fun showSnackbar(text: String) {
        val mainLayout = RecipeActivity.mainView

        Snackbar.make(mainLayout!!, text, Snackbar.LENGTH_SHORT)
            .show()
    }

    private fun shareRecipe() {
        // Link to this recipe's page; it is wrapped in a dynamic link naming this app's package
        // for Android and then shortened.
        val longLink = Uri.parse(
            getString(R.string.url_for_deeplink) + "recipe" + padRecipeId(
                recipeId
            ) + ".html"
        )
        val domain = getString(R.string.domen_deeplink)

        var firstIngredients = ""
        for (i in ingredients.indices) {
            firstIngredients += ingredients[i]
            if (i == 2) break
            firstIngredients += "\n"
        }

        val dynamicLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLink(longLink)
            .setDomainUriPrefix(domain)
            .setAndroidParameters(
                DynamicLink.AndroidParameters.Builder(packageName)
                    .setMinimumVersion(38).build()
            )
            .buildDynamicLink()

        // Shortening is asynchronous; only success opens the share chooser and logs the event, so
        // a failure shows nothing.
        FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLongLink(dynamicLink.uri)
            .buildShortDynamicLink()
            .addOnSuccessListener { result ->
                val shortLink = result.shortLink
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.putExtra(Intent.EXTRA_TEXT, shortLink.toString())
                sendIntent.type = "text/plain"
                startActivity(Intent.createChooser(sendIntent, getText(R.string.textShare)))
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "share_dynamic_link")
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Recipe")
                analytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle)
            }
    }

    /**
     * Shared by all instances. The latest onCreate or setupAds replaces them, and onResume sets
     * mainView back to the resumed screen.
     */
    companion object {
        private var adView: AdView? = null
        private var mainView: View? = null

        fun getAdView(): AdView? {
            return adView
        }

        fun getMainView(): View? {
            return mainView
        }
    }

    /**
     * Adding appends recipeId; removing rebuilds the string from every chunk except this ID, so
     * duplicates go too. Example: "000042000107" minus 000042 gives "000107".
     */
    private fun toggleFavorite() {
        var textInfo: CharSequence
        val editor = wishlistPrefs.edit()
        if (favoriteState == 0) {
            favoriteButton.setImageResource(R.drawable.ic_heart_white_36dp)
            favoriteState = 1
            wishlist += recipeId
            editor.putString(wishlistKey, wishlist)
            editor.apply()
            //log
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "WISHLIST")
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WISHLIST")
            analytics.logEvent(FirebaseAnalytics.Event.ADD_TO_WISHLIST, bundle)
            // Signed-in users also overwrite their Favorites node with the whole string, which the
            // onStart listener then reads back.
            if (favoritesRef != null) {
                favoritesRef!!.setValue(wishlist)
            }
            textInfo = getText(R.string.addedToFavorites)
        } else {
            favoriteButton.setImageResource(R.drawable.ic_heart_outline_white_36dp)
            favoriteState = 0
            var tempWishlist = ""
            var i = 0
            val w = wishlist
            while (i < w.length / 6) {
                val result = wishlist.substring(i * 6, (i * 6) + 6)
                i++
                if (result != recipeId) {
                    tempWishlist += result
                }
            }
            // Preferences are written only when something was actually removed.
            if (tempWishlist != wishlist) {
                wishlist = tempWishlist
                editor.putString(wishlistKey, wishlist)
                editor.apply()
            }
            //log
            val bundle1 = Bundle()
            bundle1.putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_wishlist")
            bundle1.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
            analytics.logEvent("dell_from_wishlist", bundle1)
            if (favoritesRef != null) {
                favoritesRef!!.setValue(wishlist)
            }
            textInfo = getText(R.string.dellFromFavorites)
        }

        showSnackbar(textInfo as String)
    }

    /**
     * Works like toggleFavorite for the made list, but made stays in preferences only and nothing
     * is sent to the database.
     */
    private fun toggleMade() {
        val editor = madePrefs.edit()
        val textInfo: CharSequence
        if (madeState == 0) {
            madeButton.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            madeButton.setBackgroundResource(R.drawable.rectangle_rounded_white_whitecorners)
            madeState = 1
            made += recipeId

            editor.putString(madeKey, made)
            editor.apply()
            //log
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "add_to_made")
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
            analytics.logEvent("add_to_made", bundle)

            textInfo = getText(R.string.addedToMade)

        } else {
            madeButton.setTextColor(Color.WHITE)
            madeButton.setBackgroundResource(R.drawable.rectangle_rounded_accent_whitecorners)
            madeState = 0

            var tempMade = ""
            var i = 0
            // Example: made "000042000107" while viewing 000107 becomes "000042".
            while (i < made.length / 6) {
                val result = made.substring(i * 6, i * 6 + 6)
                i++
                if (result != recipeId) {
                    tempMade += result
                }
            }
            if (tempMade != made) {
                made = tempMade
                editor.putString(madeKey, made)
                editor.apply()
            }
            textInfo = getText(R.string.dellFromMade)

            val bundle1 = Bundle()
            bundle1.putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_made")
            bundle1.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
            analytics.logEvent("dell_from_made", bundle1)
        }
        showSnackbar(textInfo as String)
    }
}
