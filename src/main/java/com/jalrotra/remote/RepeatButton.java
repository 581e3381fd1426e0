/*
 * Makes a held remote button repeat. Touch-down clicks once and, if the TV is connected, a
 * main-thread handler clicks again after 450 ms and then every 150 ms. Release, cancel or sliding
 * off the button stops it. So does losing window focus, the connection, or the view's attachment.
 */
package com.jalrotra.remote;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public final class RepeatButton implements View.OnTouchListener, Runnable {
    private MainActivity activity;
    private View view;
    private Handler handler;
    private boolean held;

    public RepeatButton(MainActivity activity, View view) {
        this.activity = activity;
        this.view = view;
        handler = new Handler(Looper.getMainLooper());
    }

    public static void attach(MainActivity activity, View button, RemoteKeyCode key) {
        int wire = key.getWire();
        // Repeat is attached only when the wire value is at least DPAD_UP and is either in the
        // D-pad range or one of the volume or channel up/down keys.
        if (wire >= RemoteKeys.DPAD_UP && (wire <= RemoteKeys.DPAD_RIGHT || wire == RemoteKeys.VOLUME_UP
                || wire == RemoteKeys.VOLUME_DOWN || wire == KeyEvent.KEYCODE_CHANNEL_UP || wire == KeyEvent.KEYCODE_CHANNEL_DOWN)) {
            button.setOnTouchListener(new RepeatButton(activity, button));
        }
    }

    private void stop() {
        held = false;
        view.setPressed(false);
        handler.removeCallbacks(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent e) {
        // Every event is consumed, so the view's own click handling never runs and the click fires
        // on touch-down.
        int motion = e.getActionMasked();
        if (motion == MotionEvent.ACTION_DOWN) {
            // Clears any repeat still scheduled from an earlier press.
            stop();
            view.performClick();
            view.setPressed(true);
            if (activity.connected()) {
                held = true;
                handler.postDelayed(this, 450);
            }
            return true;
        }
        if (motion == MotionEvent.ACTION_MOVE) {
            float x = e.getX(), y = e.getY();
            if (x >= 0 && x < view.getWidth() && y >= 0 && y < view.getHeight()) return true;
        }
        stop();
        return true;
    }

    @Override
    public void run() {
        if (!held || !activity.hasWindowFocus() || !activity.connected() || !view.isAttachedToWindow()) {
            stop();
            return;
        }
        view.performClick();
        handler.postDelayed(this, 150);
    }
}
