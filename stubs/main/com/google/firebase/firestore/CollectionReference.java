// Stand-in for Cloud Firestore's collection (see FirebaseFirestore): a query over all of its
// documents that also gives a reference to one document.
package com.google.firebase.firestore;

import java.util.Map;

public class CollectionReference extends Query {

    CollectionReference(Map<String, Map<String, Object>> documents) {
        super(documents);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(documents, documentPath);
    }
}
