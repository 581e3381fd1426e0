/*
 * Connects the main screen's More controls and profile buttons, and builds a scrolling dialog of
 * nine extra buttons. Views are found by resource name at run time through view, so each id string
 * here has to match a layout id. A tap in the dialog first dismisses it. It then opens control
 * help, opens the volume setup dialog, or clicks the main-screen view named in the matching cell
 * of ids.
 */
package com.jalrotra.remote;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

/**
 * Wires the "More controls" and profile buttons and builds the extra controls dialog.
 */
public final class RemoteExtras {
    /**
     * getIdentifier turns the name into a numeric id and returns 0 when no id of that name exists.
     * The lookup goes through findViewById, so it needs the activity's layout to be in place.
     */
    static View view(MainActivity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    /**
     * Must run after the activity's content view is set, because each lookup here is dereferenced
     * at once.
     */
    public static void install(MainActivity activity) {
        view(activity, "moreControls").setOnClickListener(v -> show(activity));
        view(activity, "profile").setOnClickListener(new ProfileClick(activity));
        AudioSetup.install(activity);
    }

    public static void show(MainActivity activity) {
        LinearLayout root = PremiumUi.column(activity);
        root.addView(PremiumUi.header(activity, "1SUBTV REMOTE", "More controls",
                "Playback, TV controls and setup."));
        LinearLayout content = PremiumUi.column(activity);
        content.setPadding(PremiumUi.dp(activity, 8), 0, PremiumUi.dp(activity, 8), PremiumUi.dp(activity, 12));
        root.addView(content);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        ScrollView scroller = new ScrollView(activity);
        scroller.addView(root);
        // The dialog is created before the buttons so each click listener can capture it and
        // dismiss it.
        AlertDialog dialog = builder.setView(scroller).setNegativeButton("Close", null).create();
        // labels and ids are parallel 3 by 3 grids; for example, labels[1][2] "TV + box power"
        // drives the view named input.
        String[][] labels = {{"Rewind", "Play/pause", "Forward"},
                {"Menu", "Info", "TV + box power"}, {"Keys", "Volume setup", "Control help"}};
        String[][] ids = {{"rewind", "playPause", "fastForward"},
                {"options", "info", "input"}, {"keyboard", "launchSettings", "connect"}};
        for (int i = 0; i < 3; i++) {
            LinearLayout row = new LinearLayout(activity);
            // Turned off so buttons whose labels wrap to different line counts stay top-aligned
            // instead of shifting to share a text baseline.
            row.setBaselineAligned(false);
            content.addView(row);
            for (int j = 0; j < 3; j++) {
                String id = ids[i][j];
                Button button = new Button(activity);
                button.setText(labels[i][j]);
                button.setTextSize(13);
                button.setTextColor(0xfff5fcff);
                button.setAllCaps(false);
                button.setMinHeight(PremiumUi.dp(activity, 64));
                button.setPadding(PremiumUi.dp(activity, 5), 0, PremiumUi.dp(activity, 5), 0);
                // Clearing the tint keeps the theme from recoloring the surface drawable set on
                // the next line.
                button.setBackgroundTintList(null);
                button.setBackground(PremiumUi.surface(activity, 0xff15304b, 0xff376486, 12));
                // Width 0 with weight 1 gives each of the three buttons an equal share of the row.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                params.setMargins(PremiumUi.dp(activity, 3), PremiumUi.dp(activity, 3), PremiumUi.dp(activity, 3), PremiumUi.dp(activity, 3));
                row.addView(button, params);
                button.setOnClickListener(clicked -> {
                    dialog.dismiss();
                    if (id.equals("connect")) new ControlHelp(activity).onLongClick(clicked);
                    else if (id.equals("launchSettings")) volumeSetup(activity);
                    else view(activity, id).performClick();
                });
            }
        }
        dialog.show();
        PremiumUi.decorate(dialog);
    }

    static void volumeSetup(MainActivity activity) {
        AudioSetup.show(activity);
    }
}
