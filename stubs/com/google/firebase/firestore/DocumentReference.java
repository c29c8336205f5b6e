// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): a document path; set()
// logs the data and keeps it in FirebaseFirestore's in-memory store under the path.
package com.google.firebase.firestore;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DocumentReference {
    private static final String TAG = "FirestoreStandIn";

    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(path + "/" + collectionPath);
    }

    /** Keeps {@code data} (a Map, as the app passes) as this document's contents. */
    public Task<Void> set(Object data) {
        // Real Firestore also accepts plain objects; this stub throws on anything but a Map.
        if (!(data instanceof Map)) {
            throw new IllegalArgumentException("stand-in Firestore keeps Map data only, got " + data);
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
            copy.put(String.valueOf(e.getKey()), e.getValue());
        }
        Log.i(TAG, "set " + path + " = " + copy);
        synchronized (FirebaseFirestore.DOCUMENTS) {
            FirebaseFirestore.DOCUMENTS.put(path, copy);
        }
        return Tasks.forResult(null);
    }
}
