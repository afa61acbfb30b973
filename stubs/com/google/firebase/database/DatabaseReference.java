// Stand-in for Firebase Realtime Database (not served by any registry here): a path in the
// in-process tree. Listener answers arrive on the main thread after the call has returned.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    private final List<String> path;

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(List<String> path) {
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(LocalTree.parsePath(path, pathString));
    }

    /** A child with a new unique, time-ordered key; nothing is written. */
    public DatabaseReference push() {
        return child(LocalTree.pushKey());
    }

    /** The last path segment, or null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        LocalTree.write(Collections.singletonList(path),
                Collections.singletonList(LocalTree.toPlain(value)));
        return done();
    }

    /** Merges the given children; keys may be child paths, and null values delete. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        List<List<String>> paths = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            paths.add(LocalTree.parsePath(path, e.getKey()));
            values.add(LocalTree.toPlain(e.getValue()));
        }
        LocalTree.write(paths, values);
        return done();
    }

    public void removeValue(CompletionListener listener) {
        LocalTree.write(Collections.singletonList(path), Collections.singletonList(null));
        if (listener != null) LocalTree.post(() -> listener.onComplete(null, this));
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        LocalTree.addListener(path, listener, false);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        LocalTree.addListener(path, listener, true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        LocalTree.removeListener(path, listener);
    }

    private static Task<Void> done() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
