// Stand-in for Firebase Realtime Database (not served by any registry here): an in-process tree,
// one per process, shared by every activity and service.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** Accepted for compatibility; the in-process tree has nothing to persist. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(LocalTree.ROOT);
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(LocalTree.parsePath(LocalTree.ROOT, path));
    }
}
