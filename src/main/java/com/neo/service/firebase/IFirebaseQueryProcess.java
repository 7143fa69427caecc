/*
 * Builds the Firestore query that FirebaseService.getAll runs on a collection.
 */
package com.neo.service.firebase;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.Query;

public interface IFirebaseQueryProcess {
    Query process(CollectionReference ref);
}
