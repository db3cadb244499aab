/*
 * Small working replacement of Cloud Firestore, which is not served here: documents are kept on this
 * machine, one JSON file each, under <dir>/<collection>/<id>.json, where <dir> is the system property
 * "firestore.dir" (default: <java.io.tmpdir>/firestore).
 */
package com.google.firebase.firestore;

import java.io.File;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private final File root;

    private FirebaseFirestore(File root) {
        this.root = root;
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore(new File(System.getProperty("firestore.dir",
                    new File(System.getProperty("java.io.tmpdir"), "firestore").getPath())));
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(new File(root, collectionPath));
    }
}
