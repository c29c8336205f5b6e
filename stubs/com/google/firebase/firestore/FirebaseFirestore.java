// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): the service can't be
// reached, so documents the app writes are logged (android.util.Log) and kept in memory, keyed by
// their path such as "Feedback/<id>"; documents() reads them back, clearDocumentsForTest() forgets
// them.
package com.google.firebase.firestore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    static final Map<String, Map<String, Object>> DOCUMENTS = new LinkedHashMap<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        // No path check here; Firestore rejects a path that names no collection.
        return new CollectionReference(collectionPath);
    }

    /** A copy of every document written so far, by path ("collection/id[/collection/id...]"). */
    public static Map<String, Map<String, Object>> documents() {
        synchronized (DOCUMENTS) {
            Map<String, Map<String, Object>> copy = new LinkedHashMap<>();
            for (Map.Entry<String, Map<String, Object>> e : DOCUMENTS.entrySet()) {
                copy.put(e.getKey(), Collections.unmodifiableMap(new LinkedHashMap<>(e.getValue())));
            }
            return copy;
        }
    }

    /** Test hook: forgets every document. */
    public static void clearDocumentsForTest() {
        synchronized (DOCUMENTS) {
            DOCUMENTS.clear();
        }
    }
}
