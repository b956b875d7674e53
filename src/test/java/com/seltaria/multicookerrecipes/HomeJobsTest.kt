/*
 * Robolectric tests of the jobs around HomeActivity's tabs: launch actions picking tabs, the
 * toolbar share item, double-press back, the navigation drawer, the no-ads dialog, network checks,
 * the account header and tab titles. Each test starts from resetServices. Started intents are read
 * from the shadow activity, prefs from the test application, and the banner as the last AdView
 * child of mainLayout.
 */
package com.seltaria.multicookerrecipes

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.billingclient.api.BillingClient
import com.google.android.gms.ads.AdView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import dil.multicooker_recipe.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class HomeJobsTest {
    @Before
    fun setUp() = resetServices()

    private fun tabs(home: HomeActivity) = home.findViewById<TabLayout>(R.id.tabs)
    private fun title(home: HomeActivity) = home.findViewById<Toolbar>(R.id.toolbar).title.toString()
    private fun shows(home: HomeActivity, text: Int) = texts(home).contains(home.getString(text))
    private fun next(home: HomeActivity) = shadowOf(home).nextStartedActivity
    /**
     * Runs main-looper work due within the next three seconds, where a test waits for a shown
     * message to go away or a delayed step to finish.
     */
    private fun later() = ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
    private fun prefs(name: String) = RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)
    /**
     * Picks the last AdView among mainLayout's direct children, so reordering that layout changes
     * which banner the tests check.
     */
    private fun banner(home: HomeActivity) =
        home.findViewById<ConstraintLayout>(R.id.mainLayout).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }.filterIsInstance<AdView>().last()

    /**
     * Clicks a drawer row by adapter position, then runs pending main-thread work. Row 1 is send
     * recipe, 2 no ads, 3 and 4 the store links, and 5 mail.
     */
    private fun drawerItem(home: HomeActivity, position: Int) {
        clickItem(home.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view), position)
        idle()
    }

    @Test
    fun launchActionsSelectTheirTabs() {
        assertEquals(2, tabs(startHome(Intent("favorites"))).selectedTabPosition)
        assertEquals(3, tabs(startHome(Intent("shoppingCart"))).selectedTabPosition)
    }

    @Test
    fun shareItemOpensAChooserWithInvitationAndStoreLink() {
        val home = startHome()
        val menu = home.findViewById<Toolbar>(R.id.toolbar).menu
        // Menu item 0 is the share item. The chooser wraps a text intent that begins with the
        // invitation and ends with this package's store details link.
        menu.performIdentifierAction(menu.getItem(0).itemId, 0)
        val chooser = next(home)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith(home.getString(R.string.invitation_message)))
        assertTrue(text.endsWith("details?id=" + home.packageName))
    }

    @Test
    fun backLeavesOnlyOnASecondPressWithinTwoSeconds() {
        val home = startHome()
        // The first press only shows the tap-again message. After more than two seconds the next
        // press counts as a first press again, so only the third press, right after it, finishes
        // the activity.
        home.onBackPressed()
        idle()
        assertTrue(shows(home, R.string.tap_agan))
        Thread.sleep(2100)
        home.onBackPressed()
        assertFalse(home.isFinishing)
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun drawerOpensSendRecipeMailAndMarketScreens() {
        val home = startHome()
        drawerItem(home, 1)
        assertEquals(SendRecipeActivity::class.java.name, next(home).component!!.className)
        drawerItem(home, 5)
        val mail = next(home).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO to "mailto:", mail.action to mail.dataString)
        // checkActivities(true) makes startActivity fail for intents that no registered activity
        // resolves.
        shadowOf(home.application).checkActivities(true)
        val pm = shadowOf(home.packageManager)
        val web = "http://play.google.com/store/"
        // In the first pass only http resolves, so the screen must fall back to web links. Once
        // market also resolves, market links are expected.
        for ((scheme, urls) in listOf("http" to listOf("${web}apps/details?id=", "${web}search?q=pub:"),
                "market" to listOf("market://details?id=", "market://search?q=pub:"))) {
            val app = ComponentName(scheme, "App")
            pm.addActivityIfNotPresent(app)
            pm.addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme(scheme); addCategory(Intent.CATEGORY_DEFAULT) })
            drawerItem(home, 4)
            drawerItem(home, 3)
            assertEquals(urls[0] + home.packageName, next(home).dataString)
            assertEquals(urls[1] + "ExamplePublisher", next(home).dataString)
        }
    }

    @Test
    fun noAdsDialogBuysOrRewards() {
        val home = startHome()
        tabs(home).getTabAt(1)!!.select()
        idle()
        fun choose(radio: Int) {
            drawerItem(home, 2)
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<RadioButton>(radio).isChecked = true
            dialog.findViewById<Button>(R.id.buttonOk).performClick()
            idle()
        }
        // The purchase option leaves premium empty and the banner shown. The reward option stores
        // a reward entry, hides the banner and shows adsOff. Asking for the reward again later
        // only reports that ads are already off.
        choose(R.id.radioChoosed)
        assertEquals("", prefs("premium").getString("numbers", null))
        assertTrue(banner(home).isShown)
        choose(R.id.radioAll)
        assertNotNull(prefs("reward").getString("numbers", null))
        assertFalse(banner(home).isShown)
        assertTrue(shows(home, R.string.adsOff))
        later()
        choose(R.id.radioAll)
        assertTrue(shows(home, R.string.alreadyHaveNoAds))
    }

    @Test
    fun drawerItemsTwoToFiveNeedANetwork() {
        val home = startHome()
        // With no active network, each of drawer rows 2 to 5 only shows the no-internet message,
        // which is gone three seconds later. No activity or dialog starts.
        shadowOf(home.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        for (item in 2..5) {
            drawerItem(home, item)
            assertTrue(shows(home, R.string.noInternetConnection))
            later()
            assertFalse(shows(home, R.string.noInternetConnection))
        }
        assertNull(next(home))
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun accountHeaderFollowsTheSignedInUser() {
        val home = startHome()
        val name = home.findViewById<TextView>(R.id.textName)
        val header = home.findViewById<View>(R.id.layout)
        assertEquals(home.getString(R.string.textCreatAccount), name.text.toString())
        header.performClick()
        assertEquals(RegistrationActivity::class.java.name, next(home).component!!.className)
        // Signing a user in must replace the create-account text with the user's name, show the
        // edit icon, and send header clicks to AccountActivity instead of RegistrationActivity.
        FirebaseAuth.getInstance().updateCurrentUser(FirebaseUser("u1", "Ann", null))
        idle()
        assertEquals("Ann", name.text.toString())
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.iconEdit).visibility)
        header.performClick()
        assertEquals(AccountActivity::class.java.name, next(home).component!!.className)
    }

    @Test
    fun billingAtStartFollowsTheRecordedPurchase() {
        // A stale premium flag is cleared at start when billing reports no purchase, and the
        // banner gets an ad listener. Once a no_ads_app purchase is recorded, a fresh start sets
        // the flag to 1 and the banner stays hidden.
        prefs("premium").edit().putString("numbers", "1").commit()
        val free = startHome()
        assertEquals("", prefs("premium").getString("numbers", null))
        assertNotNull(banner(free).adListener)
        BillingClient.recordPurchaseForTest("no_ads_app")
        val paid = startHome()
        assertEquals("1", prefs("premium").getString("numbers", null))
        tabs(paid).getTabAt(1)!!.select()
        idle()
        assertFalse(banner(paid).isShown)
    }

    @Test
    fun tabsSetTitlesAndShareItemVisibility() {
        val home = startHome()
        val share = home.findViewById<Toolbar>(R.id.toolbar).menu.getItem(0)
        // Tabs 1 to 3 set their own titles and hide the share item; tab 0 clears the title and
        // shows the share item again.
        for ((tab, text) in listOf(1 to R.string.textNewRecipes, 2 to R.string.textFavorites, 3 to R.string.shoppingList)) {
            tabs(home).getTabAt(tab)!!.select()
            assertEquals(home.getString(text), title(home))
            assertFalse(share.isVisible)
        }
        tabs(home).getTabAt(0)!!.select()
        assertEquals("", title(home))
        assertTrue(share.isVisible)
    }
}
