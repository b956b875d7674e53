/*
 * Runs the app's main screen: four tab pages in a ViewPager, a side drawer with an account header,
 * a bottom banner ad, and an in-app purchase and a rewarded video that both turn ads off. onCreate
 * wires these in a fixed order: SDKs and prefs, billing, banner, toolbar, tabs, drawer, then auth.
 * Ad-free state lives in two SharedPreferences files. "premium" gets "1" once a no-ads purchase is
 * found, and "reward" holds the time of the last reward. isAdFree reads both before setupBanner
 * loads an ad. The tab listener shows or hides the banner and moves the tab bar by adsVisible and
 * adHeight, which the banner's listener and setupBanner set.
 */
package com.seltaria.multicookerrecipes

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.applovin.sdk.AppLovinSdk
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth

import dil.multicooker_recipe.R

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The activity is its own rewarded-video listener. onCreate hands it to rewardedAd, so the
 * onRewarded* callbacks at the bottom receive that ad's events.
 */
class HomeActivity : AppCompatActivity(), com.google.android.gms.ads.reward.RewardedVideoAdListener {

    /**
     * Built by setupBanner, which can run more than once: once in onCreate, and again when a
     * billing result finds no purchase. Each run adds a new AdView to mainLayout and replaces this
     * reference. showHomeTab, showBanner, disableAds and onRewarded use it with !!.
     */
    private var adView: AdView? = null
    private lateinit var tabLayout: TabLayout
    private lateinit var toolbar: Toolbar
    private lateinit var nameText: TextView
    private lateinit var avatarImage: CircleImageView
    private lateinit var accountLayout: RelativeLayout
    /**
     * Gets its instance in onCreate. loadRewardAd loads it, and onRewardedVideoAdLoaded shows it
     * as soon as it arrives.
     */
    private lateinit var rewardedAd: com.google.android.gms.ads.reward.RewardedVideoAd
    private lateinit var deleteButton: Button
    private lateinit var editIcon: ImageView
    /**
     * Set to this in onCreate. Glide, dialogs and inflation use it.
     */
    private lateinit var context: Context
    /**
     * Stays null until the first setupDrawer call. That null check is what separates building the
     * drawer from rebinding the toolbar click.
     */
    private var drawer: com.mikepenz.materialdrawer.Drawer? = null
    private var analytics: FirebaseAnalytics? = null
    private var authListener: FirebaseAuth.AuthStateListener? = null
    private var auth: FirebaseAuth? = null
    private var menu: Menu? = null
    private var googleClient: com.google.android.gms.common.api.GoogleApiClient? = null
    /**
     * Refreshed after billing setup, on every purchase update and on each onResume.
     */
    private var purchases: List<com.android.billingclient.api.Purchase>? = null
    /**
     * Holds the delete button's visibility between the Favorites tab (2) and the Shopping tab (3).
     * Selecting tab 0 or 1 resets it to INVISIBLE.
     */
    private var buttonVisibility = View.INVISIBLE
    /**
     * Set when onCreate selects a tab from the intent action. The banner has not loaded when that
     * selection runs, so showBanner does nothing then. onAdLoaded uses this flag to show the
     * banner once and clears it.
     */
    private var launchedFromIntent = false
    /**
     * Becomes true only in onAdLoaded. Only then do showBanner and showHomeTab change the banner
     * and the tab margin.
     */
    private var adsVisible = false
    private var signedIn = false
    /**
     * Pixel height of the adaptive banner, used as the tab bar's bottom margin while the banner
     * shows. It stays 0 if setupBanner skipped the load.
     */
    private var adHeight = 0
    private var lastBackPressTime: Long = 0
    private var prefs: SharedPreferences? = null
    private var rewardPrefs: SharedPreferences? = null
    /**
     * Both preference files use the key "numbers". They are separate files, so the purchase flag
     * and the reward time never overwrite each other.
     */
    private val prefsName = "premium"
    private val numbersKey = "numbers"
    private val noAdsKey = "no_ads_app"
    private val rewardPrefsName = "reward"
    private val rewardKey = "numbers"
    /**
     * Filled asynchronously by querySkuDetails and keyed by SKU. purchase reads it.
     */
    private val skuDetailsMap = HashMap<String, com.android.billingclient.api.SkuDetails>()
    private var billingClient: com.android.billingclient.api.BillingClient? = null
    /**
     * Intent actions that open the app on the Favorites tab (this one) or the Shopping tab (the
     * next one).
     */
    private val favoritesAction = "favorites"
    private val shoppingCartAction = "shoppingCart"

    /**
     * Shared recipe list, replaced from DatabaseHelper on every onCreate. openRecipe indexes
     * into it.
     */
    companion object {
        var recipes: ArrayList<Recipe> = ArrayList()
    }

    /**
     * Order matters here. The toolbar must exist before setupDrawer, the pager adapter must exist
     * before setupTabs looks up tabs, and the drawer must be built before its header views are
     * looked up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        com.google.android.gms.ads.MobileAds.initialize(this, getString(R.string.ads_app_id))
        com.google.android.gms.ads.MobileAds.setAppVolume(0.5f)
        AppLovinSdk.initializeSdk(this@HomeActivity)
        context = this
        analytics = FirebaseAnalytics.getInstance(this)
        recipes = DatabaseHelper(context).loadRecipes()
        prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // Billing callbacks arrive later, asynchronously. Their handlers call disableAds or
        // setupBanner, which use adView and tabLayout as set below.
        setupBilling()
        setupBanner()
        deleteButton = findViewById(R.id.buttonDel)
        rewardedAd = com.google.android.gms.ads.MobileAds.getRewardedVideoAdInstance(this)
        rewardedAd.setRewardedVideoAdListener(this)
        setupToolbar()
        val viewPager = findViewById<ViewPager>(R.id.viewpager)
        tabLayout = findViewById(R.id.tabs)
        setupViewPager(viewPager)
        tabLayout.setupWithViewPager(viewPager)
        setupTabs()
        setupDrawer()
        // The header view exists only because setupDrawer has just built the drawer.
        val headerView = drawer!!.header
        nameText = headerView.findViewById(R.id.textName)
        avatarImage = headerView.findViewById(R.id.imageUser)
        accountLayout = headerView.findViewById(R.id.layout)
        editIcon = headerView.findViewById(R.id.iconEdit)
        setupRatingDialog()
        // This only creates the listener. onStart, which runs after onCreate, registers it.
        setupAuth()
        // Tab indices follow the fragment order in setupViewPager: 2 is Favorites and 3 is the
        // Shopping cart.
        if (favoritesAction == intent.action) {
            launchedFromIntent = true
            tabLayout.getTabAt(2)!!.select()
        } else if (shoppingCartAction == intent.action) {
            launchedFromIntent = true
            tabLayout.getTabAt(3)!!.select()
        }
        // Example: "512" has its first character replaced by 0, giving "012", so toInt is 12. If
        // 12 < recipes.size, formatRecipeNumber gives "000012", or "500012" outside the listed
        // languages. openRecipe then turns either form back into index 12. Every character after
        // the first must be a digit for toInt.
        val numOpenRecipe = intent.getStringExtra("numOpenRecipe") ?: ""
        if (numOpenRecipe.isNotEmpty()) {
            val fullNum = numOpenRecipe.replaceRange(0, 1, "0").toString()
            if (fullNum.toInt() < recipes.size) {
                openRecipe(formatRecipeNumber(fullNum))
            }
        }
    }

    /**
     * Item 0 is the share action, and its listener returns false. The menu is kept so that
     * showBanner and showHomeTab can hide or show that item per tab.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.share_search, menu)
        menu.getItem(0).setOnMenuItemClickListener {
            shareApp()
            false
        }
        this.menu = menu
        return true
    }

    /**
     * Releases the billing connection, the current banner and the rewarded ad before the activity
     * goes away.
     */
    override fun onDestroy() {
        billingClient?.endConnection()
        adView?.destroy()
        rewardedAd.destroy(this)
        super.onDestroy()
    }

    override fun onPause() {
        adView?.pause()
        super.onPause()
    }

    /**
     * The banner resumes with the activity, and the purchase list is re-read once billingClient
     * has been built.
     */
    override fun onResume() {
        super.onResume()
        adView?.resume()
        billingClient?.let {
            purchases = queryPurchases()
        }
    }

    /**
     * Connects the sign-in client and registers the auth listener; onStop undoes both. Firebase
     * calls the listener with the current user on registration, so the drawer header is refreshed
     * on every start.
     */
    override fun onStart() {
        super.onStart()
        googleClient?.connect()
        auth?.addAuthStateListener(authListener!!)
    }

    override fun onStop() {
        super.onStop()
        authListener?.let { auth!!.removeAuthStateListener(it) }
        googleClient!!.disconnect()
    }

    /**
     * Exiting needs two presses within 2000 ms. The time is updated on every press, so each quick
     * press after the first counts as a second press. super.onBackPressed runs only when AppRate
     * returns false.
     */
    override fun onBackPressed() {
        if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            if (!hotchemi.android.rate.AppRate.showRateDialogIfMeetsConditions(this)) {
                super.onBackPressed()
            }
        } else {
            showMessage(getText(R.string.tap_agan) as String)
        }
        lastBackPressTime = System.currentTimeMillis()
    }

    /**
     * Both handlers below do the same work. On response code 0 they request SKU details and
     * re-read the owned purchases; the update listener ignores its own list. Any purchase with the
     * noAdsKey SKU calls disableAds. Otherwise the premium flag is cleared and a new banner is
     * built.
     */
    private fun setupBilling() {
        val purchasesUpdatedListener = com.android.billingclient.api.PurchasesUpdatedListener { responseCode, purchasesList ->
            if (responseCode == 0 && purchasesList != null) {
                querySkuDetails()
                purchases = queryPurchases()
                var noAdsPurchased = false
                for (i in purchases!!.indices) {
                    val purchaseId = purchases!![i].sku
                    if (TextUtils.equals(noAdsKey, purchaseId)) {
                        disableAds()
                        noAdsPurchased = true
                    }
                }
                // With the flag cleared, isAdFree depends only on an active reward when this
                // setupBanner call decides whether to load an ad.
                if (!noAdsPurchased) {
                    val editor = prefs!!.edit()
                    editor.putString(numbersKey, "")
                    editor.apply()
                    setupBanner()
                }
            }
        }
        billingClient = com.android.billingclient.api.BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).build()
        // The connection starts asynchronously, and onBillingSetupFinished runs later with the
        // result code.
        billingClient!!.startConnection(object : com.android.billingclient.api.BillingClientStateListener {
            override fun onBillingServiceDisconnected() {}

            override fun onBillingSetupFinished(responseCode: Int) {
                if (responseCode == 0) {
                    querySkuDetails()
                    purchases = queryPurchases()
                    var noAdsPurchased = false
                    for (i in purchases!!.indices) {
                        val purchaseId = purchases!![i].sku
                        if (TextUtils.equals(noAdsKey, purchaseId)) {
                            disableAds()
                            noAdsPurchased = true
                        }
                    }
                    if (!noAdsPurchased) {
                        val editor = prefs!!.edit()
                        editor.putString(numbersKey, "")
                        editor.apply()
                        setupBanner()
                    }
                }
            }
        })
    }

    /**
     * Builds the Google sign-in client and the auth listener. The listener switches the drawer
     * header between a signed-in state (avatar, name, edit icon, click opens AccountActivity) and
     * a signed-out state (prompt text, click opens RegistrationActivity).
     */
    private fun setupAuth() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        googleClient = com.google.android.gms.common.api.GoogleApiClient.Builder(this)
            .addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, gso)
            .build()
        auth = FirebaseAuth.getInstance()
        authListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            val user = firebaseAuth.currentUser
            if (user != null) {
                signedIn = true
                avatarImage.visibility = View.VISIBLE
                // The click listener is replaced on every auth change, so the header always leads
                // to the screen for the current state. It opens that screen only when a network is
                // connected.
                accountLayout.setOnClickListener {
                    val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val networkInfo = connMgr.activeNetworkInfo
                    if (networkInfo != null && networkInfo.isConnected) {
                        val intent = Intent(this@HomeActivity, AccountActivity::class.java)
                        startActivity(intent)
                    } else {
                        showMessage(getText(R.string.noInternetConnection) as String)
                    }
                }
                val photoUrl = user.photoUrl?.toString() ?: ""
                // A URL of five characters or fewer, or a missing one, takes the else branch. Both
                // branches show the empty_avatar placeholder while Glide loads.
                if (photoUrl.length > 5) {
                    // Glide.with rejects a destroyed activity, and the listener can fire while the
                    // activity is finishing. The load is skipped then.
                    if (isActivityAlive(context)) com.bumptech.glide.Glide.with(context).load(photoUrl).apply(com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.empty_avatar).centerCrop().dontAnimate().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)).into(avatarImage)
                } else {
                    if (isActivityAlive(context)) com.bumptech.glide.Glide.with(context).load("ff").apply(com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.empty_avatar).centerCrop().dontAnimate().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)).into(avatarImage)
                }
                val userName = user.displayName
                nameText.text = userName
                nameText.setTextColor(androidx.core.content.ContextCompat.getColor(this@HomeActivity, R.color.text87))
                editIcon.visibility = View.VISIBLE
            } else {
                editIcon.visibility = View.GONE
                signedIn = false
                accountLayout.setOnClickListener {
                    val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val networkInfo = connMgr.activeNetworkInfo
                    if (networkInfo != null && networkInfo.isConnected) {
                        val intent = Intent(this@HomeActivity, RegistrationActivity::class.java)
                        startActivity(intent)
                    } else {
                        showMessage(getText(R.string.noInternetConnection) as String)
                    }
                }
                nameText.text = getText(R.string.textCreatAccount)
                nameText.setTextColor(androidx.core.content.ContextCompat.getColor(this@HomeActivity, R.color.textBlue))
                avatarImage.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * The order of addFragment calls fixes the tab positions 0–3 that setupTabs, the tab listener
     * and onCreate's intent handling depend on. setupTabs covers the titles passed here with
     * custom views.
     */
    private fun setupViewPager(viewPager: ViewPager) {
        val adapter = TabPagerAdapter(supportFragmentManager)
        adapter.addFragment(HomeFragment(), "ONE")
        adapter.addFragment(RecipeFragment(), "TWO")
        adapter.addFragment(FavoritesFragment(), "Three")
        adapter.addFragment(ShoppingCartFragment(), "Four")
        viewPager.adapter = adapter
    }

    /**
     * Gives each of the four tabs a custom view with a text and an icon. The listener below
     * switches a selected tab to its filled drawable and an unselected one back to its outline
     * drawable, and it sets the toolbar title and banner per tab.
     */
    private fun setupTabs() {
        val textId = R.id.text
        val iconId = R.id.icon
        var customTab = View.inflate(context, R.layout.custom_tab, null)
        customTab.findViewById<TextView>(textId).setText(R.string.textHome)
        com.bumptech.glide.Glide.with(context).load("1").apply(com.bumptech.glide.request.RequestOptions().dontAnimate().placeholder(R.drawable.ic_home_black_24dp).fitCenter().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)).into(customTab.findViewById<ImageView>(iconId))
        tabLayout.getTabAt(0)!!.setCustomView(customTab)
        customTab = View.inflate(context, R.layout.custom_tab, null)
        customTab.findViewById<TextView>(textId).setText(R.string.textNew)
        com.bumptech.glide.Glide.with(context).load("1").apply(com.bumptech.glide.request.RequestOptions().dontAnimate().placeholder(R.drawable.ic_new_black_outline_24dp).fitCenter().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)).into(customTab.findViewById<ImageView>(iconId))
        tabLayout.getTabAt(1)!!.setCustomView(customTab)
        customTab = View.inflate(context, R.layout.custom_tab, null)
        customTab.findViewById<TextView>(textId).setText(R.string.textFavMain)
        com.bumptech.glide.Glide.with(context).load("1").apply(com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.ic_heart_outline_black_24dp).fitCenter().dontAnimate().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)).into(customTab.findViewById<ImageView>(iconId))
        tabLayout.getTabAt(2)!!.setCustomView(customTab)
        customTab = View.inflate(context, R.layout.custom_tab, null)
        customTab.findViewById<TextView>(textId).setText(R.string.textCart)
        com.bumptech.glide.Glide.with(context).load("1").apply(com.bumptech.glide.request.RequestOptions().dontAnimate().placeholder(R.drawable.ic_cart_outline_black_24dp).fitCenter().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)).into(customTab.findViewById<ImageView>(iconId))
        tabLayout.getTabAt(3)!!.setCustomView(customTab)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {}

            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.position) {
                    0 -> {
                        showHomeTab(tab)
                        buttonVisibility = View.INVISIBLE
                    }
                    1 -> {
                        showBanner()
                        toolbar.title = getString(R.string.textNewRecipes)
                        val icon = tab.customView!!.findViewById<ImageView>(iconId)
                        if (icon != null) {
                            com.bumptech.glide.Glide.with(context).load("1").apply(com.bumptech.glide.request.RequestOptions().dontAnimate().placeholder(R.drawable.ic_new_box_black_24dp).fitCenter().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)).into(icon)
                        }
                        buttonVisibility = View.INVISIBLE
                    }
                    2 -> {
                        showBanner()
                        toolbar.title = getString(R.string.textFavorites)
                        val icon = tab.customView!!.findViewById<ImageView>(iconId)
                        if (icon != null) {
                            com.bumptech.glide.Glide.with(context).load("1").apply(com.bumptech.glide.request.RequestOptions().dontAnimate().placeholder(R.drawable.ic_heart_black_24dp).fitCenter().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)).into(icon)
                        }
                        // Example: the button is visible on tab 3 and the user goes 3→2→3.
                        // Entering 2 saves VISIBLE and hides the button, and entering 3 again
                        // shows it. Passing through tab 0 or 1 resets the saved value to
                        // INVISIBLE.
                        buttonVisibility = deleteButton.visibility
                        if (deleteButton.visibility == View.VISIBLE) {
                            deleteButton.visibility = View.INVISIBLE
                            // The drawer is already built at this point, so this call only rebinds
                            // the toolbar's navigation click.
                            setupDrawer()
                        }
                    }
                    3 -> {
                        showBanner()
                        val icon = tab.customView!!.findViewById<ImageView>(iconId)
                        if (icon != null) {
                            com.bumptech.glide.Glide.with(context).load("1").apply(com.bumptech.glide.request.RequestOptions().dontAnimate().placeholder(R.drawable.ic_cart_black_24dp).fitCenter().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)).into(icon)
                        }
                        toolbar.title = getString(R.string.shoppingList)
                        // With nothing saved as visible, the navigation click is rebound. The
                        // button then takes the saved visibility either way.
                        if (buttonVisibility == View.INVISIBLE) {
                            setupDrawer()
                        }
                        deleteButton.visibility = buttonVisibility
                    }
                }
            }

            // Maps the tab's position to its outline drawable. Any other position returns without
            // touching the icon.
            override fun onTabUnselected(tab: TabLayout.Tab) {
                var res = 0
                when (tab.position) {
                    0 -> res = R.drawable.ic_home_outline_black_24dp
                    1 -> res = R.drawable.ic_new_black_outline_24dp
                    2 -> res = R.drawable.ic_heart_outline_black_24dp
                    3 -> res = R.drawable.ic_cart_outline_black_24dp
                    else -> return
                }
                val icon = tab.customView!!.findViewById<ImageView>(iconId) ?: return
                com.bumptech.glide.Glide.with(context).load("1").apply(com.bumptech.glide.request.RequestOptions().dontAnimate().placeholder(res).fitCenter().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)).into(icon)
            }
        })
    }

    /**
     * The title starts empty, and the tab listener sets it per tab later.
     */
    private fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar)
        toolbar.setTitleTextAppearance(this, R.style.OpenSansTextAppearance)
        toolbar.title = ""
        toolbar.setTitleTextColor(Color.BLACK)
        setSupportActionBar(toolbar)
    }

    /**
     * The Home tab hides the banner and shows the share item. The tab margin is reset only when
     * adsVisible is true, because only showBanner under that flag sets it.
     */
    private fun showHomeTab(tab: TabLayout.Tab) {
        val icon = tab.customView!!.findViewById<ImageView>(R.id.icon)
        if (icon != null) {
            com.bumptech.glide.Glide.with(context).load("1").apply(com.bumptech.glide.request.RequestOptions().dontAnimate().placeholder(R.drawable.ic_home_black_24dp).fitCenter().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)).into(icon)
        }
        adView!!.visibility = View.INVISIBLE
        if (adsVisible) {
            val params = tabLayout.layoutParams as ConstraintLayout.LayoutParams
            params.setMargins(0, 0, 0, 0)
            tabLayout.layoutParams = params
        }
        menu?.getItem(0)?.isVisible = true
        toolbar.title = ""
    }

    /**
     * Null gives false. An Activity counts as alive on API 17+ only if it is neither destroyed nor
     * finishing, and always below that. Any other Context gives true.
     */
    private fun isActivityAlive(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        if (context is Activity) {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                !context.isDestroyed && !context.isFinishing
            } else true
        }
        return true
    }

    /**
     * The banner shows, and the tab bar lifts by adHeight, only once an ad has loaded. The share
     * item is hidden on these tabs in any case.
     */
    private fun showBanner() {
        if (adsVisible) {
            adView!!.visibility = View.VISIBLE
            val params = tabLayout.layoutParams as ConstraintLayout.LayoutParams
            params.setMargins(0, 0, 0, adHeight)
            tabLayout.layoutParams = params
        }
        menu?.getItem(0)?.isVisible = false
    }

    /**
     * Storing "1" under numbersKey makes isAdFree return true on later setupBanner calls. The
     * current banner is destroyed, the tab margin cleared and adsVisible reset, so no tab shows it
     * again.
     */
    private fun disableAds() {
        val editor = prefs!!.edit()
        editor.putString(numbersKey, "1")
        editor.apply()
        adView!!.visibility = View.INVISIBLE
        adView!!.destroy()
        val params = tabLayout.layoutParams as ConstraintLayout.LayoutParams
        params.setMargins(0, 0, 0, 0)
        tabLayout.layoutParams = params
        adsVisible = false
    }

    /**
     * Expects querySkuDetails to have stored the details for sku already. The result of the
     * purchase comes back through the update listener in setupBilling.
     */
    private fun purchase(sku: String) {
        val billingParams = com.android.billingclient.api.BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetailsMap[sku])
            .build()
        billingClient!!.launchBillingFlow(this, billingParams)
    }

    /**
     * AppRate counts launches through monitor. The dialog becomes eligible 2 days after install
     * and after 5 launches, and it reminds after 2 days. onBackPressed asks for it on a confirmed
     * exit.
     */
    private fun setupRatingDialog() {
        hotchemi.android.rate.AppRate.with(this).also {
            it.setInstallDays(2)
            it.setLaunchTimes(5)
            it.setRemindInterval(2)
            it.setShowLaterButton(true)
            it.setDebug(false)
            it.setCancelable(false)
            it.setTextRateNow(R.string.rateNow)
            it.setTextLater(R.string.rateLater)
            it.setTextNever(R.string.rateNever)
            it.setOnClickButtonListener { rating -> Log.d(HomeActivity::class.java.name, rating.toString()) }
            it.monitor()
        }
    }

    /**
     * Each call makes a fresh AdView pinned to the bottom, left and right of mainLayout. It starts
     * hidden, and an ad is requested only when isAdFree is false. adsVisible changes only through
     * the listener set here.
     */
    private fun setupBanner() {
        val mainLayout = findViewById<ConstraintLayout>(R.id.mainLayout)
        adView = AdView(this)
        adView!!.id = View.generateViewId()
        if (mainLayout != null) {
            mainLayout.addView(adView)
            val constraintSet = ConstraintSet()
            // The set is cloned after addView, so the new view is part of the layout the
            // constraints are added to before applyTo.
            constraintSet.clone(mainLayout)
            constraintSet.connect(adView!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
            constraintSet.connect(adView!!.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
            constraintSet.connect(adView!!.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
            constraintSet.applyTo(mainLayout)
            adView!!.adUnitId = getString(R.string.banner_home)
            adView!!.adSize = adSize
            adView!!.visibility = View.INVISIBLE
            if (!isAdFree()) {
                val adRequest = com.google.android.gms.ads.AdRequest.Builder().build()
                adView!!.loadAd(adRequest)
                // The height comes from the adaptive size set above, so it is known before any ad
                // loads.
                adHeight = adView!!.adSize.getHeightInPixels(context)
                adView!!.adListener = object : com.google.android.gms.ads.AdListener() {
                    override fun onAdFailedToLoad(errorCode: Int) {
                        // Only codes 3 and 0 clear adsVisible. Other failure codes leave it as it
                        // was.
                        if (errorCode == 3 || errorCode == 0) {
                            adsVisible = false
                        }
                    }

                    override fun onAdLoaded() {
                        adsVisible = true
                        if (adView!!.visibility == View.INVISIBLE && launchedFromIntent) {
                            launchedFromIntent = false
                            showBanner()
                        }
                    }
                }
            }
        }
    }

    private fun isAdFree(): Boolean {
        // Example: no key gives "", and with no active reward the result is false. A stored "1"
        // from disableAds gives true.
        var numbers = if (prefs!!.contains(numbersKey)) {
            prefs!!.getString(numbersKey, "")
        } else {
            ""
        }
        // An active reward also counts as ad-free
        if (numbers != null && numbers.isEmpty() && isRewardActive()) {
            numbers = "1"
        }
        return numbers!!.isNotEmpty()
    }

    /**
     * Reads the millisecond time string that onRewarded stores. The reward lasts one day: stored
     * at t, it is active at t + 23 h and inactive at t + 25 h. A value of one character or less
     * counts as no reward.
     */
    private fun isRewardActive(): Boolean {
        val currentTime = System.currentTimeMillis()
        rewardPrefs = getSharedPreferences(rewardPrefsName, Context.MODE_PRIVATE)
        val prefNum = if (rewardPrefs!!.contains(rewardKey)) rewardPrefs!!.getString(rewardKey, "") else ""
        return prefNum!!.length > 1 && currentTime - prefNum.toLong() < TimeUnit.DAYS.toMillis(1)
    }

    /**
     * Asks only for the noAdsKey product of type "inapp". The result arrives asynchronously and
     * fills skuDetailsMap only on response code 0.
     */
    private fun querySkuDetails() {
        val skuDetailsParams = com.android.billingclient.api.SkuDetailsParams.newBuilder()
        val skuList = ArrayList<String>()
        skuList.add(noAdsKey)
        skuDetailsParams.setSkusList(skuList).setType("inapp")
        billingClient!!.querySkuDetailsAsync(skuDetailsParams.build()) { responseCode, skuDetailsList ->
            if (responseCode == 0) {
                for (skuDetails in skuDetailsList!!) {
                    skuDetailsMap[skuDetails.sku] = skuDetails
                }
            }
        }
    }

    /**
     * Returns the owned "inapp" purchases known to the billing client. A null list becomes an
     * empty one, so callers can loop over it directly.
     */
    private fun queryPurchases(): List<com.android.billingclient.api.Purchase> {
        val purchasesResult = billingClient!!.queryPurchases("inapp")
        return purchasesResult.purchasesList ?: mutableListOf()
    }

    /**
     * The first radio button starts the no-ads purchase. The second loads a rewarded video, but
     * only when no reward is active; otherwise it shows a message. The dialog closes after OK in
     * every case.
     */
    private fun showNoAdsDialog() {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawableResource(R.drawable.transparent)
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_no_ads)
        dialog.setCancelable(true)
        val cancelButton = dialog.findViewById<Button>(R.id.buttonCancel)
        val okButton = dialog.findViewById<Button>(R.id.buttonOk)
        val title = dialog.findViewById<TextView>(R.id.textTitle)
        val radioChoosed = dialog.findViewById<RadioButton>(R.id.radioChoosed)
        val radioAll = dialog.findViewById<RadioButton>(R.id.radioAll)
        title.text = getText(R.string.dialogTitleAds)
        radioChoosed.text = getText(R.string.checkPremium)
        radioAll.text = getText(R.string.checkWatch)
        cancelButton.setOnClickListener { dialog.dismiss() }
        okButton.setOnClickListener {
            if (radioChoosed.isChecked) {
                purchase(noAdsKey)
            } else if (!isRewardActive()) {
                loadRewardAd()
            } else {
                showMessage(getText(R.string.alreadyHaveNoAds) as String)
            }
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Only starts loading; onRewardedVideoAdLoaded shows the video once it is ready.
     */
    private fun loadRewardAd() {
        rewardedAd.loadAd(getText(R.string.reward_ad).toString(), com.google.android.gms.ads.AdRequest.Builder().build())
    }

    /**
     * The banner width is the screen width in dp: 1080 px at density 3.0 gives 360. The anchored
     * adaptive size for the current orientation is built from that width.
     */
    private val adSize: AdSize
        get() {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (outMetrics.widthPixels / density).toInt())
        }

    /**
     * The first call builds the drawer. Later calls, made from the tab listener, only rebind the
     * navigation click to drawer!!.openDrawer().
     */
    fun setupDrawer() {
        // On first build, the five items are added in the order send recipe, no ads, rate, other
        // apps, write to us. The click listener's positions 1–5 follow that order.
        val typeface = androidx.core.content.res.ResourcesCompat.getFont(context, R.font.open_sans)
        if (drawer == null) {
            drawer = com.mikepenz.materialdrawer.DrawerBuilder().also {
                it.withActivity(this@HomeActivity)
                it.withToolbar(toolbar)
                it.withSliderBackgroundColor(Color.WHITE)
                it.withActionBarDrawerToggle(true)
                it.withTranslucentStatusBar(false)
                it.withHeader(R.layout.navbar_header)
                it.withSelectedItem(-1L)
                it.addDrawerItems(com.mikepenz.materialdrawer.model.PrimaryDrawerItem().also { catItem0 ->
                        catItem0.withName(R.string.textSendRecipe)
                        catItem0.withTypeface(typeface)
                        catItem0.withIcon(R.drawable.ic_write_recipe)
                        catItem0.withTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.text87))
                        catItem0.withSelectable(false)
                    },
                    com.mikepenz.materialdrawer.model.PrimaryDrawerItem().also { catItem1 ->
                        catItem1.withName(R.string.buyNoAds)
                        catItem1.withTypeface(typeface)
                        catItem1.withIcon(R.drawable.ic_off_ads)
                        catItem1.withTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.text87))
                        catItem1.withSelectable(false)
                    },
                    com.mikepenz.materialdrawer.model.PrimaryDrawerItem().also { catItem2 ->
                        catItem2.withName(R.string.rate_app)
                        catItem2.withTypeface(typeface)
                        catItem2.withIcon(R.drawable.ic_rate_app)
                        catItem2.withTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.text87))
                        catItem2.withSelectable(false)
                    },
                    com.mikepenz.materialdrawer.model.PrimaryDrawerItem().also { catItem3 ->
                        catItem3.withName(R.string.other_app)
                        catItem3.withTypeface(typeface)
                        catItem3.withIcon(R.drawable.ic_other_apps)
                        catItem3.withTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.text87))
                        catItem3.withSelectable(false)
                    },
                    com.mikepenz.materialdrawer.model.PrimaryDrawerItem().also { catItem4 ->
                        catItem4.withName(R.string.writeToUs)
                        catItem4.withTypeface(typeface)
                        catItem4.withIcon(R.drawable.ic_contact_us)
                        catItem4.withTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.text87))
                        catItem4.withSelectable(false)
                    }
                )
                it.withOnDrawerItemClickListener(object : com.mikepenz.materialdrawer.Drawer.OnDrawerItemClickListener {
                    override fun onItemClick(view: View?, position: Int, drawerItem: com.mikepenz.materialdrawer.model.interfaces.IDrawerItem<*, *>): Boolean {
                        when (position) {
                            1 -> {
                                val intent = Intent(this@HomeActivity, SendRecipeActivity::class.java)
                                startActivity(intent)
                            }
                            2 -> {
                                // Every item except the first checks for a connected network
                                // before acting, and shows a message otherwise.
                                val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                                val networkInfo = connMgr.activeNetworkInfo
                                if (networkInfo != null && networkInfo.isConnected) {
                                    showNoAdsDialog()
                                } else {
                                    showMessage(getText(R.string.noInternetConnection) as String)
                                }
                            }
                            3 -> {
                                val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                                val networkInfo = connMgr.activeNetworkInfo
                                if (networkInfo != null && networkInfo.isConnected) {
                                    val appPackageName = packageName
                                    try {
                                        // The market: URI is tried first. If no app handles it,
                                        // the web URL for the same package opens instead.
                                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                                    } catch (anfe: ActivityNotFoundException) {
                                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=$appPackageName")))
                                    }
                                } else {
                                    showMessage(getText(R.string.noInternetConnection) as String)
                                }
                            }
                            4 -> {
                                val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                                val networkInfo = connMgr.activeNetworkInfo
                                if (networkInfo != null && networkInfo.isConnected) {
                                    try {
                                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + "ExamplePublisher")))
                                    } catch (androidException: ActivityNotFoundException) {
                                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:" + "ExamplePublisher")))
                                    }
                                } else {
                                    showMessage(getText(R.string.noInternetConnection) as String)
                                }
                            }
                            5 -> {
                                val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                                val networkInfo = connMgr.activeNetworkInfo
                                if (networkInfo != null && networkInfo.isConnected) {
                                    sendEmail()
                                } else {
                                    showMessage(getText(R.string.noInternetConnection) as String)
                                }
                            }
                        }
                        // Returning false leaves the drawer to handle the click in its default
                        // way.
                        return false
                    }
                })
            }.build()
        } else {
            // Rebinds the toolbar's navigation click to open the existing drawer.
            toolbar.setNavigationOnClickListener { drawer!!.openDrawer() }
        }
        // Runs after both the build and the rebind, so the menu icon is set each time.
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * ACTION_SENDTO with a mailto: URI limits the chooser to mail apps. The address and subject go
     * in as extras, and a message is shown if no app can handle the intent.
     */
    private fun sendEmail() {
        val i = Intent(Intent.ACTION_SENDTO)
        i.type = "text/plain"
        i.data = Uri.parse("mailto:")
        i.putExtra(Intent.EXTRA_EMAIL, arrayOf<String>("contact@mail.example"))
        i.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name_second))
        try {
            startActivity(Intent.createChooser(i, getText(R.string.sendMail)))
        } catch (ex: android.content.ActivityNotFoundException) {
            showMessage("There are no email clients installed.")
        }
    }

    /**
     * Sends the invitation text with a store link as plain text, plus an HTML form on API 16+. The
     * analytics event is logged before the chooser opens, inside the same try block.
     */
    private fun shareApp() {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        val shareBody = getText(R.string.invitation_message).toString() + "\n\n"
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody + "http://play.google.com/store/apps/details?id=" + packageName)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            sharingIntent.putExtra(Intent.EXTRA_HTML_TEXT, Html.fromHtml("<p><b>" + shareBody + "</b></p><a> http://play.google.com/store/apps/details?id=" + packageName + "</a>"))
        }
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name_second))
        try {
            val bundle = Bundle()
            bundle.putString("item_id", "share_app")
            bundle.putString("content_type", "app")
            analytics!!.logEvent("share_app", bundle)
            startActivity(Intent.createChooser(sharingIntent, getText(R.string.invitation_title)))
        } catch (ex: android.content.ActivityNotFoundException) {
            showMessage(getText(R.string.textShareError) as String)
        }
    }

    /**
     * The Snackbar is anchored to mainLayout, which must be present in the current layout.
     */
    private fun showMessage(message: String) {
        val mainLayout = findViewById<ConstraintLayout>(R.id.mainLayout)
        Snackbar.make(mainLayout!!, message, Snackbar.LENGTH_SHORT).show()
    }

    fun openFind() {
        val intent = Intent(this, FindActivity::class.java)
        startActivity(intent)
    }

    /**
     * Wraps the one chosen recipe in a list under the "numRecipe" extra. Example: "500012" in a
     * language outside the list becomes index 12. The resulting index must fall inside recipes.
     */
    fun openRecipe(num: String) {
        val intent = Intent(this, RecipeActivity::class.java)
        val tempList = ArrayList<Recipe>()
        var index = num.toInt()
        val language = Locale.getDefault().language
        val languages = arrayOf("uk", "ru", "kk", "az", "be")
        // Recipe numbers outside these languages are offset by 500000
        if (!languages.contains(language)) {
            index -= 500000
        }
        tempList.add(recipes[index])
        intent.apply { putExtra("numRecipe", tempList) }.also {
            startActivity(it)
        }
    }

    /**
     * Passes the category index to the list screen under the "numCategory" extra.
     */
    fun openCategory(categoryIndex: Int) {
        val intent = Intent(context, RecipesListActivity::class.java)
        intent.putExtra("numCategory", categoryIndex)
        startActivity(intent)
    }

    /**
     * Builds the six-character recipe code from a plain number. Example: "42" is padded to
     * "000042". For languages other than uk, ru, kk, az and be, unless it already starts with 5,
     * the first 0 then becomes 5, giving "500042". Input of six or more characters is returned unpadded.
     */
    fun formatRecipeNumber(fullNum: String): String {
        var recNum = fullNum
        val currentLanguage = Locale.getDefault().language
        // Left-pad with zeros, at most five times
        if (recNum.length < 6) {
            recNum = "0$recNum"
        }
        if (recNum.length < 6) {
            recNum = "0$recNum"
        }
        if (recNum.length < 6) {
            recNum = "0$recNum"
        }
        if (recNum.length < 6) {
            recNum = "0$recNum"
        }
        if (recNum.length < 6) {
            recNum = "0$recNum"
        }
        // This language list must stay in step with the one in openRecipe, which applies the
        // 500000 offset for the same languages. A code that already starts with 5 is returned as
        // is, so "500512" stays.
        if (currentLanguage != "uk" && currentLanguage != "ru" && currentLanguage != "kk" && currentLanguage != "az" && currentLanguage != "be" && !recNum.startsWith("5"))
            recNum = recNum.replaceFirst("0", "5")
        return recNum
    }

    /**
     * Keeps fragments and titles in two parallel lists. addFragment appends to both, so the same
     * position finds a fragment and its title. getItem hands back the same instance each time it
     * is asked.
     */
    inner class TabPagerAdapter(fm: FragmentManager) : androidx.fragment.app.FragmentPagerAdapter(fm) {
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()
        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mFragmentTitleList[position]
        }
    }

    /**
     * Callbacks from rewardedAd that need no action here.
     */
    override fun onRewardedVideoAdClosed() {}

    override fun onRewardedVideoAdLeftApplication() {}

    override fun onRewardedVideoAdOpened() {}

    /**
     * Only reward types "coins" and "reward" count. The current time is stored for isRewardActive,
     * and the banner is torn down the same way disableAds does it. The premium flag is left
     * untouched, so ads return after a day.
     */
    override fun onRewarded(reward: com.google.android.gms.ads.reward.RewardItem) {
        if (reward.type == "coins" || reward.type == "reward") {
            val currentTime = System.currentTimeMillis()
            rewardPrefs = getSharedPreferences(rewardPrefsName, Context.MODE_PRIVATE)
            val editor = rewardPrefs!!.edit()
            editor.putString(rewardKey, currentTime.toString())
            editor.apply()
            adView!!.visibility = View.INVISIBLE
            adView!!.destroy()
            val params = tabLayout.layoutParams as ConstraintLayout.LayoutParams
            params.setMargins(0, 0, 0, 0)
            tabLayout.layoutParams = params
            adsVisible = false
            showMessage(getString(R.string.adsOff))
        }
    }

    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {}

    /**
     * The video is shown as soon as it loads, so a load started from the no-ads dialog plays
     * without a further tap.
     */
    override fun onRewardedVideoAdLoaded() {
        rewardedAd.show()
    }

    override fun onRewardedVideoCompleted() {}

    override fun onRewardedVideoStarted() {}
}
