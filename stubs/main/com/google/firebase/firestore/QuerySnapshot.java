// Stand-in for Cloud Firestore's query result (see FirebaseFirestore).
package com.google.firebase.firestore;

import java.util.Iterator;
import java.util.List;

/**
 * Iterates plain DocumentSnapshot here; Firestore's QuerySnapshot yields QueryDocumentSnapshot
 * elements.
 */
public class QuerySnapshot implements Iterable<DocumentSnapshot> {

    private final List<DocumentSnapshot> documents;

    QuerySnapshot(List<DocumentSnapshot> documents) {
        this.documents = documents;
    }

    public int size() {
        return documents.size();
    }

    @Override
    public Iterator<DocumentSnapshot> iterator() {
        return documents.iterator();
    }

    @Override
    public String toString() {
        return "QuerySnapshot{size=" + documents.size() + "}";
    }
}
