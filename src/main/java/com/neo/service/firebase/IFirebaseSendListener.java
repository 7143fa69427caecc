/*
 * Notified by FirebaseService.insert with each map written successfully to Firestore.
 */
package com.neo.service.firebase;

import java.util.Map;

public interface IFirebaseSendListener {
    void onSend(Map<String, Object> entity);
}
