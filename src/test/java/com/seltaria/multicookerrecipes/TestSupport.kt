package com.seltaria.multicookerrecipes

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Empties what the stand-ins keep for the whole process, which outlives a test. */
fun resetServices() {
    FirebaseDatabase.getInstance().reference.setValue(null)
    FirebaseAuth.getInstance().signOut()
    BillingClient.recordPurchaseForTest(null)
    idle()
}

fun startHome(intent: Intent = Intent(Intent.ACTION_MAIN)): HomeActivity =
    Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get().also { idle() }

fun startRecipe(intent: Intent): RecipeActivity =
    Robolectric.buildActivity(RecipeActivity::class.java, intent).setup().get().also { idle() }

/** The recipe screen that [from] started last, started as the system would. */
fun startedRecipe(from: Activity): RecipeActivity = startRecipe(shadowOf(from).nextStartedActivity)

fun recipeTitle(recipe: RecipeActivity) = recipe.findViewById<TextView>(dil.multicooker_recipe.R.id.recipeTitle).text.toString()

fun posts(code: String): DatabaseReference =
    FirebaseDatabase.getInstance().reference.child("posts").child("short-user-posts").child(code)

/** Clicks item [index] of [list] after letting it lay out. */
fun clickItem(list: RecyclerView, index: Int) {
    ShadowLooper.idleMainLooper()
    list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
}

/** Every text shown under [view], snackbars included. */
fun texts(view: View): List<String> =
    if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else if (view is TextView && view.isShown) listOf(view.text.toString()) else emptyList()

fun texts(activity: Activity) = texts(activity.window.decorView)

fun tabs(activity: Activity): com.google.android.material.tabs.TabLayout = activity.findViewById(dil.multicooker_recipe.R.id.tabs)

/** The titles of the recipe rows [list] shows. */
fun titles(list: RecyclerView): List<String> {
    ShadowLooper.idleMainLooper()
    return (0 until list.adapter!!.itemCount).map {
        list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(dil.multicooker_recipe.R.id.textTitle).text.toString()
    }
}
