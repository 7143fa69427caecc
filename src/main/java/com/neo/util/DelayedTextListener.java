/*
 * Debounces text edits: each afterTextChanged drops the pending task and schedules onStopTyping
 * 500 ms later. The callback therefore runs once, on the activity's UI thread, only after input
 * pauses for that long.
 */
package com.neo.util;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;

import java.util.Timer;
import java.util.TimerTask;

public class DelayedTextListener implements TextWatcher {

    boolean isTyping = false;
    private Timer timer = new Timer();
    private final long DELAY = 500; // milliseconds
    private Activity activity;

    public Runnable onStopTyping;

    public DelayedTextListener(Activity activity, Runnable onStopTyping ) {
        this.activity = activity;
        this.onStopTyping = onStopTyping;
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!isTyping) {

            isTyping = true;
        }


        // A cancelled Timer cannot schedule again, so a fresh one is created for every edit.
        timer.cancel();
        timer = new Timer();
        timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        isTyping = false;
                        // TimerTask runs on the timer's background thread, so the callback is
                        // posted to the UI thread.
                        activity.runOnUiThread(onStopTyping);
                    }
                },
                DELAY
        );
    }
}
