// Stand-in for Firebase Realtime Database (not served by any registry here): value listener.
package com.google.firebase.database;

import androidx.annotation.NonNull;

public interface ValueEventListener {
    void onDataChange(@NonNull DataSnapshot snapshot);

    void onCancelled(@NonNull DatabaseError error);
}
