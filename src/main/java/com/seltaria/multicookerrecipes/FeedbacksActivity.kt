/*
 * Sends one star rating for a recipe. Zero stars is rejected with a toast; any other rating is
 * written as a whole number, confirmed, and the screen closes.
 */
package com.seltaria.multicookerrecipes

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.database.FirebaseDatabase
import com.hedgehog.ratingbar.RatingBar
import dil.multicooker_recipe.R

/**
 * Gives stars to the recipe in the "numRecipe" extra (six-character code). A rating is saved as a
 * new post under <name_database_posts>/short-user-posts/<code>.
 */
class FeedbacksActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedbacks)
        val numRecipe = intent.getStringExtra("numRecipe") ?: ""
        findViewById<TextView>(R.id.textTitle).text = intent.getStringExtra("titleRecipe")
        val ratingBar = findViewById<RatingBar>(R.id.ratingFeedback)

        findViewById<Button>(R.id.buttonSend).setOnClickListener {
            val rating = ratingBar.rating
            if (rating == 0f) {
                Toast.makeText(this, getString(R.string.textChooseStars), Toast.LENGTH_SHORT).show()
            } else {
                // push() makes a new key for every send, so each press adds a separate post rather
                // than replacing one. toLong() drops any fraction, so 3.5 stars is stored as 3.
                FirebaseDatabase.getInstance().reference.child(getString(R.string.name_database_posts))
                    .child("short-user-posts").child(numRecipe).push()
                    .setValue(hashMapOf("starCount" to rating.toLong()))
                Toast.makeText(this, getString(R.string.textFeedbackSaved), Toast.LENGTH_SHORT).show()
                // finish() runs right after setValue starts, without waiting for the write to
                // complete.
                finish()
            }
        }
    }
}
