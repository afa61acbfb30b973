// Stand-in for Firebase Auth (a sign-in service, not served here): an account of this process.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }
}
