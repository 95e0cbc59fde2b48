/*
 * Stand-in for a Firebase Storage upload (not served here): copies the file at the URI (file:// or
 * content://) into the local store on a background thread, then reports to the listeners on the
 * main looper.
 */
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Firebase, whose UploadTask is itself a Task through StorageTask, this is a plain class
 * that offers only success and failure listeners, with no progress listener, pause, cancel or
 * getResult.
 */
public class UploadTask {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super TaskSnapshot>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean done;
    private TaskSnapshot snapshot;
    private Exception error;

    UploadTask(final String path, final Uri source) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                TaskSnapshot result = null;
                Exception failure = null;
                try {
                    File target = FirebaseStorage.fileFor(path);
                    target.getParentFile().mkdirs();
                    copy(source, target);
                    result = new TaskSnapshot(Uri.fromFile(target));
                } catch (Exception e) {
                    // Firebase gives failure listeners a StorageException, but here they get
                    // whatever the copy threw, such as an IOException.
                    failure = e;
                }
                final TaskSnapshot finalResult = result;
                final Exception finalFailure = failure;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish(finalResult, finalFailure);
                    }
                });
            }
        }).start();
    }

    private static void copy(Uri source, File target) throws IOException {
        InputStream in = "file".equals(source.getScheme())
                ? new FileInputStream(source.getPath())
                : FirebaseStorage.context().getContentResolver().openInputStream(source);
        if (in == null) {
            throw new IOException("Cannot open " + source);
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    private void finish(TaskSnapshot result, Exception failure) {
        done = true;
        snapshot = result;
        error = failure;
        if (failure == null) {
            for (OnSuccessListener<? super TaskSnapshot> listener : successListeners) {
                listener.onSuccess(result);
            }
        } else {
            for (OnFailureListener listener : failureListeners) {
                listener.onFailure(failure);
            }
        }
    }

    public UploadTask addOnSuccessListener(final OnSuccessListener<? super TaskSnapshot> listener) {
        if (!done) {
            successListeners.add(listener);
        } else if (error == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(snapshot);
                }
            });
        }
        return this;
    }

    public UploadTask addOnFailureListener(final OnFailureListener listener) {
        if (!done) {
            failureListeners.add(listener);
        } else if (error != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(error);
                }
            });
        }
        return this;
    }

    public static class TaskSnapshot {
        private final Uri uploadSessionUri;

        TaskSnapshot(Uri uploadSessionUri) {
            this.uploadSessionUri = uploadSessionUri;
        }

        // The stand-in has no upload session; this is the stored file's URI.
        public Uri getUploadSessionUri() {
            return uploadSessionUri;
        }
    }
}
