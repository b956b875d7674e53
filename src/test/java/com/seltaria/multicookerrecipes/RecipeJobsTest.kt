/*
 * Robolectric tests for the jobs RecipeActivity does for one recipe opened from a web link:
 * favourites, the made mark, rating, calendar planning, sharing, the kcal screen, ads and app
 * indexing. Each test opens the recipe through open(), whose num=7 link is expected to show
 * recipes[7] under code 500007. It then clicks a view or menu item and checks what changed:
 * preference files, the database read back by stored, the next started Intent, views or the log.
 * Process-wide service state is emptied before each test by resetServices. pref and setPref read
 * and write the key numbers in the named preference file.
 */
package com.seltaria.multicookerrecipes

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdView
import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import dil.multicooker_recipe.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RecipeJobsTest {
    /**
     * The application context, used for preference files, colors and system services.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetServices()

    /**
     * A VIEW link with num=7, started straight into RecipeActivity without going through the home
     * screen.
     */
    private fun open() = startRecipe(Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/recipes/recipe.html?num=7")))
    private fun title() = HomeActivity.recipes[7].title
    private fun pref(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE).getString("numbers", null)
    private fun setPref(name: String, value: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString("numbers", value).commit()
    /**
     * Idles after the click so posted work, such as database callbacks and snackbars, has run
     * before the checks.
     */
    private fun click(a: RecipeActivity, id: Int) { a.findViewById<View>(id).performClick(); idle() }
    /**
     * Runs the toolbar menu action with this id as if its item were chosen, then idles.
     */
    private fun menu(a: RecipeActivity, id: Int) { a.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0); idle() }
    /**
     * Takes the next Intent the activity started off the queue. It is null when none is left,
     * which the offline rate check relies on.
     */
    private fun next(a: RecipeActivity) = shadowOf(a).nextStartedActivity

    /**
     * Reads the value at path once. The listener is added, the looper is idled so it fires, and
     * then the listener is removed so later writes leave value alone. The result is null when
     * nothing is stored there.
     */
    private fun stored(path: String): Any? {
        var value: Any? = null
        val ref = FirebaseDatabase.getInstance().reference.child(path)
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        }
        ref.addValueEventListener(listener); idle(); ref.removeEventListener(listener)
        return value
    }

    @Test
    fun linkShowsItsRecipe() {
        val recipe = open()
        assertEquals(title(), recipe.findViewById<TextView>(R.id.recipeTitle).text.toString())
    }

    @Test
    fun favouriteToggleUpdatesHeartPrefsDatabaseAndSnackbar() {
        // Signing in u1 first is what makes favourites also go to Favorites/u1 in the database.
        FirebaseAuth.getInstance().updateCurrentUser(FirebaseUser("u1", "Ann", null))
        val recipe = open()
        val heart = { a: RecipeActivity -> shadowOf(a.findViewById<ImageButton>(R.id.imageFavor).drawable).createdFromResId }
        click(recipe, R.id.imageFavor)
        assertEquals(R.drawable.ic_heart_white_36dp, heart(recipe))
        // Favourites are kept as a string of codes: one favourite gives 500007, and removing it
        // leaves an empty string, not null.
        assertEquals("500007", pref("myfavoritesnew"))
        assertEquals("500007", stored("Favorites/u1"))
        assertTrue(texts(recipe).contains("Added to favorites"))
        click(recipe, R.id.imageFavor)
        assertEquals(R.drawable.ic_heart_outline_white_36dp, heart(recipe))
        assertEquals("", pref("myfavoritesnew"))
        assertEquals("", stored("Favorites/u1"))
        assertTrue(texts(recipe).contains("Removed from favorites"))
        // A stopped screen stops following Favorites/u1 and catches up when it starts again.
        val screen = Robolectric.buildActivity(RecipeActivity::class.java, recipe.intent).setup().pause().stop()
        FirebaseDatabase.getInstance().reference.child("Favorites/u1").setValue("500007"); idle()
        assertEquals(R.drawable.ic_heart_outline_white_36dp, heart(screen.get()))
        screen.restart().resume(); idle()
        assertEquals(R.drawable.ic_heart_white_36dp, heart(screen.get()))
    }

    @Test
    fun madeToggleRecolorsButtonAndUpdatesPrefs() {
        val recipe = open()
        val made = recipe.findViewById<TextView>(R.id.buttonMade)
        click(recipe, R.id.buttonMade)
        // Once marked as made, the button text turns colorAccent and mymade holds 500007. Once
        // unmarked, the text is white again and mymade is an empty string.
        assertEquals(ContextCompat.getColor(app, R.color.colorAccent), made.currentTextColor)
        assertEquals("500007", pref("mymade"))
        click(recipe, R.id.buttonMade)
        assertEquals(Color.WHITE, made.currentTextColor)
        assertEquals("", pref("mymade"))
    }

    @Test
    fun rateButtonAndRatingOpenFeedbacksOnlyOnline() {
        val recipe = open()
        // Both the rate button and the rating view must start FeedbacksActivity with the recipe's
        // code and title as extras.
        for (id in listOf(R.id.buttonRate, R.id.rateView)) {
            click(recipe, id)
            val intent = next(recipe)
            assertEquals(FeedbacksActivity::class.java.name, intent.component!!.className)
            assertEquals("500007", intent.getStringExtra("numRecipe"))
            assertEquals(title(), intent.getStringExtra("titleRecipe"))
        }
        // With no active network, the rate button starts nothing and shows the no-connection
        // message instead.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        click(recipe, R.id.buttonRate)
        assertNull(next(recipe))
        assertTrue(texts(recipe).contains("No internet connection"))
    }

    @Test
    fun planAsksForCalendarThenOpensInsertScreen() {
        val recipe = open()
        click(recipe, R.id.buttonPlan)
        // The permission request goes out as a started Intent with this action, so it is taken off
        // the queue here, before the calendar Intent.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next(recipe).action)
        val asked = shadowOf(recipe).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_CALENDAR), asked.requestedPermissions.toList())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR)
        // The grant is set on the application and then reported to the activity by hand, since
        // Robolectric shows no permission dialog to answer.
        recipe.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val intent = next(recipe)
        assertEquals(Intent.ACTION_INSERT, intent.action)
        // Only containment of the title is checked, so the event text may carry more around it.
        assertTrue(intent.getStringExtra(CalendarContract.Events.TITLE)!!.contains(title()))
        assertTrue(intent.getStringExtra(CalendarContract.Events.DESCRIPTION)!!.contains(title()))
    }

    @Test
    fun shareSendsTheRecipesDynamicLink() {
        val recipe = open()
        menu(recipe, R.id.share)
        val chooser = next(recipe)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text is a dynamic link whose link query parameter holds the page address of
        // recipe 500007.
        assertTrue(text.startsWith("http://localhost/link/"))
        assertEquals("http://localhost/recipes/recipe500007.html", Uri.parse(text).getQueryParameter("link"))
    }

    @Test
    fun kcalItemOpensKcalScreen() {
        val recipe = open()
        menu(recipe, R.id.itemKcal)
        assertEquals(KcalActivity::class.java.name, next(recipe).component!!.className)
    }

    @Test
    fun adsUnlessPremiumOrRecentRewardAndBackShowsInterstitial() {
        val hour = 3_600_000L
        // There are three cases. No premium with a 48-hour-old reward shows ads. Premium 1 shows
        // none. No premium with a 1-hour-old reward also shows none, because a reward counts for
        // 24 hours.
        for ((premium, rewardAge) in listOf("" to 48 * hour, "1" to 0L, "" to hour)) {
            setPref("premium", premium)
            // The reward time is stored as epoch milliseconds in a string, now minus rewardAge.
            setPref("reward", (System.currentTimeMillis() - rewardAge).toString())
            // The log is cleared per case so the shown check sees only this case's interstitial.
            ShadowLog.clear()
            val recipe = open()
            val ads = premium == "" && rewardAge > 24 * hour
            val main = recipe.findViewById<ViewGroup>(R.id.mainLayout)
            val banners = (0 until main.childCount).map { main.getChildAt(it) }.filterIsInstance<AdView>()
            assertEquals(if (ads) listOf("local-banner-recipe") else listOf(), banners.map { it.adUnitId })
            recipe.onBackPressed()
            // Back must show the interstitial only when ads are on, seen through the stub's shown
            // log line, and must finish the screen either way.
            assertEquals(ads, ShadowLog.getLogsForTag("InterstitialAd").any { it.msg == "shown" })
            assertTrue(recipe.isFinishing)
        }
    }

    @Test
    fun recipeReachesTheAppIndex() {
        // Cleared first so single() below sees only this recipe's entry.
        FirebaseAppIndex.getIndexed().clear()
        open()
        val indexed = FirebaseAppIndex.getIndexed().single()
        assertEquals(title(), indexed.name)
        // The indexed address is the recipe page without the .html suffix that the shared link
        // carries.
        assertEquals("http://localhost/recipes/recipe500007", indexed.url)
    }
}
