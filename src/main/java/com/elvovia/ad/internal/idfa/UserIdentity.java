/*
 * Gives each install a lasting random user id: loadOrCreate reads it from the app's default shared
 * preferences and, when it is absent or not a string, makes a UUID, saves it, and wraps it with
 * the context.
 */
package com.elvovia.ad.internal.idfa;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import java.util.UUID;

public class UserIdentity {
    @NonNull
    public final Context context;
    @NonNull
    public final String userId;

    @NonNull
    public static UserIdentity loadOrCreate(@NonNull Context context) {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String userId;
        try {
            // This key must match the one written below, or every call would make a new id.
            userId = sharedPrefs.getString("com.elvovia.ad.user.id", null);
        } catch (ClassCastException e) {
            // The stored value is not a string; a new id is generated instead.
            userId = null;
        }
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("com.elvovia.ad.user.id", userId);
            // apply() writes in the background; the returned identity already carries the new id
            // whether or not the write has finished.
            editor.apply();
        }
        return new UserIdentity(context, userId);
    }

    public UserIdentity(@NonNull Context context, @NonNull String userId) {
        this.context = context;
        this.userId = userId;
    }
}
