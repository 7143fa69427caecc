/*
 * Callbacks a sync service uses to report progress and completion, and to reach its Activity and
 * SharedPreferences.
 */
package com.neo.service;

import android.app.Activity;
import android.content.SharedPreferences;

public interface ISincServiceActivity {
    void progressUpdate(String... values);
    void finishActions(boolean sendSuccess);
    void finishActions();
    Activity getActivity();
    SharedPreferences getPreferences();
}
