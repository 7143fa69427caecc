/*
 * Receives each page of a paged Firestore read; returning false stops further pages.
 */
package com.neo.service.firebase;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;

public interface IFirebaseProcessData {
    boolean processData(ArrayList<? extends DocumentSnapshot> data, boolean lastItem);
}
