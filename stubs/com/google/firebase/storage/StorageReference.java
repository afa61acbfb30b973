// Stand-in for Firebase Storage (a server, not served here): a path in the local storage folder.
// Tasks answer on the main thread, as Play services Tasks do.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private static final Object LOCK = new Object();
    private final File base;
    private final String path;

    StorageReference(File base, String path) {
        this.base = base;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder b = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) continue;
            if (b.length() > 0) b.append('/');
            b.append(segment);
        }
        return new StorageReference(base, b.toString());
    }

    /** Stores a copy of the file behind a file:// Uri or a plain path. */
    public Task<Void> putFile(Uri uri) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        try {
            if (path.isEmpty()) throw new IOException("Cannot upload to the root reference.");
            String scheme = uri.getScheme();
            File from;
            if (scheme == null) from = new File(uri.toString());
            else if (scheme.equals("file") && uri.getPath() != null) from = new File(uri.getPath());
            else throw new IOException("Only file:// Uris can be read by this stand-in: " + uri);
            if (!from.isFile()) throw new FileNotFoundException("Cannot read " + from);
            File to = target();
            synchronized (LOCK) {
                File parent = to.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                    throw new IOException("Cannot create " + parent);
                Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            source.setResult(null);
        } catch (IOException | RuntimeException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    /** The stored copy's file Uri; fails when nothing is stored here. */
    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        File file = target();
        synchronized (LOCK) {
            if (!path.isEmpty() && file.isFile()) source.setResult(Uri.fromFile(file));
            else source.setException(new FileNotFoundException("Object does not exist at location: " + path));
        }
        return source.getTask();
    }

    private File target() {
        return path.isEmpty() ? base : new File(base, path);
    }
}
