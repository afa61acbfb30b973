// Stand-in for Firebase Auth (a sign-in service, not served here): email/password accounts kept in
// this process. Tasks answer on the main thread, as Play services Tasks do.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final SecureRandom random = new SecureRandom();
    /**
     * Accounts and the signed-in user live only in this process's memory and vanish on restart,
     * unlike Firebase Auth, which keeps accounts on its server and the session on the device.
     */
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final Set<String> uids = new HashSet<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = normalize(email);
        // Any non-empty password and address is accepted here, whereas Firebase Auth rejects
        // passwords shorter than six characters and badly formatted addresses.
        if (key.isEmpty() || password == null || password.isEmpty())
            return failed("The email address and password must not be empty.");
        if (users.containsKey(key))
            return failed("The email address is already in use by another account.");
        String uid;
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 28; i++) b.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
            uid = b.toString();
        } while (!uids.add(uid));
        FirebaseUser user = new FirebaseUser(uid, email.trim());
        users.put(key, user);
        passwords.put(key, password);
        return signedIn(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String key = normalize(email);
        FirebaseUser user = users.get(key);
        if (user == null)
            return failed("There is no user record corresponding to this identifier.");
        if (!passwords.get(key).equals(password))
            return failed("The password is invalid or the user does not have a password.");
        return signedIn(user);
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(() -> user);
        return source.getTask();
    }

    private static Task<AuthResult> failed(String message) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        // Failures are plain Exceptions, not the FirebaseAuthException subclasses with error codes
        // that Firebase Auth gives.
        source.setException(new Exception(message));
        return source.getTask();
    }

    private static String normalize(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }
}
