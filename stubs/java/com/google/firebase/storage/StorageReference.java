/*
 * Stand-in for a Firebase Storage reference (not served here): a path in the local store kept by
 * the FirebaseStorage stand-in. The download URL is the stored file's URI.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(path, uri);
    }

    public Task<Uri> getDownloadUrl() {
        File file = FirebaseStorage.fileFor(path);
        if (!file.isFile()) {
            return Tasks.forException(new FileNotFoundException(path));
        }
        return Tasks.forResult(Uri.fromFile(file));
    }
}
