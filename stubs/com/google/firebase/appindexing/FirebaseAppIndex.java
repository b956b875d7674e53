// Stand-in for Firebase App Indexing's FirebaseAppIndex: keeps what it is given in a static list.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FirebaseAppIndex {
    private static final FirebaseAppIndex INSTANCE = new FirebaseAppIndex();
    private static final List<Indexable> INDEXED = new ArrayList<>();

    private FirebaseAppIndex() {
    }

    public static FirebaseAppIndex getInstance() {
        return INSTANCE;
    }

    public Task<Void> update(Indexable... indexables) {
        INDEXED.addAll(Arrays.asList(indexables));
        return Tasks.forResult(null);
    }

    /** Test access: everything indexed so far (live list; clear() empties it). */
    public static List<Indexable> getIndexed() {
        return INDEXED;
    }
}
