/*
 * Implements a value listener whose data-change and cancel callbacks both do nothing, so attaching
 * it reacts to no event.
 */
package com.seltaria.multicookerrecipes

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class EmptyValueListener : ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot) {
    }

    override fun onCancelled(error: DatabaseError) {

    }
}
