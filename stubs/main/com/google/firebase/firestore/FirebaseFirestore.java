// Stand-in for Cloud Firestore, which no registry serves: an in-memory document store that
// answers the app's queries from the documents set in it. Only the members the app calls.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public synchronized CollectionReference collection(String collectionPath) {
        return new CollectionReference(collections.computeIfAbsent(collectionPath, path -> new LinkedHashMap<>()));
    }
}
