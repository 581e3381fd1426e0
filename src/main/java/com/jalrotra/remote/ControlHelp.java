/*
 * Long-press listener that shows a setup help dialog covering volume, power, keyboard and voice.
 * The dialog is rebuilt on each press, so the appended controlReport is current.
 */
package com.jalrotra.remote;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class ControlHelp implements View.OnLongClickListener {
    private MainActivity activity;

    public ControlHelp(MainActivity activity) {
        this.activity = activity;
    }

    public static void install(MainActivity activity, View control) {
        control.setOnLongClickListener(new ControlHelp(activity));
    }

    public boolean onLongClick(View ignored) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle("TV control setup");
        dialog.setMessage("Volume and mute\n"
            + "The app sends commands to your connected box. If its physical remote uses infrared for the TV or soundbar, those infrared commands cannot be sent by this Wi-Fi app. "
            + "Check the box's volume-control setting and HDMI-CEC on both devices. Available options vary by model.\n\n"
            + "TV + box power\n"
            + "This sends one box power command. The TV follows only when HDMI-CEC power control is enabled and supported. "
            + "Both power buttons can affect the TV through CEC. A sleeping box with no network connection needs its physical remote to wake.\n\n"
            + "Keyboard and voice\n"
            + "Open a TV search field first. Voice listens on the phone and sends the recognized words to the selected TV field. "
            + "The text remains available for review or retry. Some TV apps do not accept remote text input.\n\n"
            + activity.controlReport());
        dialog.setPositiveButton("Close", null);
        dialog.show();
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
