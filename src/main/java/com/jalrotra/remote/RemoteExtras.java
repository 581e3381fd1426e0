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
     * Resolves the id by name at run time, so a renamed layout id is not caught at compile time.
     */
    static View view(MainActivity a, String name) {
        return a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
    }

    public static void install(MainActivity a) {
        view(a, "moreControls").setOnClickListener(v -> show(a));
        view(a, "profile").setOnClickListener(new ProfileClick(a));
        AudioSetup.install(a);
    }

    public static void show(MainActivity a) {
        LinearLayout root = PremiumUi.column(a);
        root.addView(PremiumUi.header(a, "1SUBTV REMOTE", "More controls",
                "Playback, TV controls and setup."));
        LinearLayout content = PremiumUi.column(a);
        content.setPadding(PremiumUi.dp(a, 8), 0, PremiumUi.dp(a, 8), PremiumUi.dp(a, 12));
        root.addView(content);
        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        ScrollView scroller = new ScrollView(a);
        scroller.addView(root);
        // The dialog is created before the buttons so each button's click handler can dismiss it.
        AlertDialog d = builder.setView(scroller).setNegativeButton("Close", null).create();
        // labels and ids are parallel 3x3 grids: labels[i][j] is the text for ids[i][j], and both
        // loops assume exactly three rows of three.
        String[][] labels = {{"Rewind", "Play/pause", "Forward"},
                {"Menu", "Info", "TV + box power"}, {"Keys", "Volume setup", "Control help"}};
        String[][] ids = {{"rewind", "playPause", "fastForward"},
                {"options", "info", "input"}, {"keyboard", "launchSettings", "connect"}};
        for (int i = 0; i < 3; i++) {
            LinearLayout row = new LinearLayout(a);
            row.setBaselineAligned(false);
            content.addView(row);
            for (int j = 0; j < 3; j++) {
                String id = ids[i][j];
                Button b = new Button(a);
                b.setText(labels[i][j]);
                b.setTextSize(13);
                b.setTextColor(0xfff5fcff);
                b.setAllCaps(false);
                b.setMinHeight(PremiumUi.dp(a, 64));
                b.setPadding(PremiumUi.dp(a, 5), 0, PremiumUi.dp(a, 5), 0);
                b.setBackgroundTintList(null);
                b.setBackground(PremiumUi.surface(a, 0xff15304b, 0xff376486, 12));
                // Width 0 with weight 1 gives each of the three buttons an equal share of the row.
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                p.setMargins(PremiumUi.dp(a, 3), PremiumUi.dp(a, 3), PremiumUi.dp(a, 3), PremiumUi.dp(a, 3));
                row.addView(b, p);
                // The dialog closes first. Most ids forward a click to the same-named view on the
                // main screen. "connect" opens control help through its long-click handler, and
                // "launchSettings" opens volume setup.
                b.setOnClickListener(l -> {
                    d.dismiss();
                    if (id.equals("connect")) new ControlHelp(a).onLongClick(l);
                    else if (id.equals("launchSettings")) volumeSetup(a);
                    else view(a, id).performClick();
                });
            }
        }
        d.show();
        PremiumUi.decorate(d);
    }

    static void volumeSetup(MainActivity a) {
        AudioSetup.show(a);
    }
}
