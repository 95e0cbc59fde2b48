/*
 * Stand-in for Firebase Storage (not served here): a small working store that keeps uploaded
 * files under the app's files folder, in storage-stand-in/<path>, and hands back their file URIs.
 */
package com.google.firebase.storage;

import android.content.Context;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    // Callers pass no Context, so the running application is taken from the framework.
    static Context context() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static File fileFor(String path) {
        return new File(new File(context().getFilesDir(), "storage-stand-in"), path);
    }
}
