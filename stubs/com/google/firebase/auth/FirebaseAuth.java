// Stand-in for Firebase Auth's FirebaseAuth: holds the current user; only tests sign in (updateCurrentUser).
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final List<AuthStateListener> LISTENERS = new ArrayList<>();
    /**
     * The user is kept only in memory, so each process starts signed out, unlike Firebase Auth,
     * which restores a persisted session.
     */
    private static FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        LISTENERS.add(listener);
        tell(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        LISTENERS.remove(listener);
    }

    public void signOut() {
        currentUser = null;
        tellAll();
    }

    public Task<Void> updateCurrentUser(FirebaseUser user) {
        currentUser = user;
        tellAll();
        return Tasks.forResult(null);
    }

    private void tellAll() {
        for (AuthStateListener l : new ArrayList<>(LISTENERS)) tell(l);
    }

    private void tell(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (LISTENERS.contains(listener)) listener.onAuthStateChanged(this);
        });
    }
}
