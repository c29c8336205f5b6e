// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): a collection path; see
// FirebaseFirestore for where documents are kept.
package com.google.firebase.firestore;

import java.security.SecureRandom;

public final class CollectionReference {
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String path;

    CollectionReference(String path) {
        this.path = path;
    }

    /** A reference to a new document with a random 20-character id. */
    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        return document(id.toString());
    }

    public DocumentReference document(String documentPath) {
        // Real Firestore rejects paths not naming a document; this doesn't.
        return new DocumentReference(path + "/" + documentPath);
    }
}
