/*
 * Sets only its title from textRegistration and no content view, so it displays no layout of its
 * own.
 */
package com.seltaria.multicookerrecipes

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import dil.multicooker_recipe.R

class RegistrationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.textRegistration)
    }
}
