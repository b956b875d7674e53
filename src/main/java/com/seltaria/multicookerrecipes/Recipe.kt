package com.seltaria.multicookerrecipes

import java.io.Serializable

/**
 * One recipe from the data file. ingredients and directions hold one line per entry, separated
 * by "\n". number is the position in the list and id the number used in database keys.
 */
class Recipe(
    val id: Int,
    val number: Int,
    val title: String,
    val ingredients: String,
    val directions: String,
    val kcal: String,
    val author: String,
    val category: Int,
    val type: Int
) : Serializable
