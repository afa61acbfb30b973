// Stand-in for Firebase Storage (a server, not served here): files kept in a local folder,
// <java.io.tmpdir>/firebase-storage-standin/<path>.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("java.io.tmpdir"), "firebase-storage-standin"), "");
    }
}
