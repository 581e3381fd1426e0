/*
 * Adds a long-press test dialog to the mute control. It lets the user choose between standard and
 * compatibility button modes and try volume down, volume up and mute. The mode is saved in private
 * preferences and pushed into WireCompat at install, when the dialog opens and on every change.
 * When nothing is stored it defaults to compatibility. The tests click the activity's own
 * controls. A main-thread loop every 600 ms compares the activity's controlReport before and after
 * a test and disables the tests while disconnected. Dismissing the dialog stops the loop.
 */
package com.jalrotra.remote;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

public final class AudioSetup {
    private static final String PREFS = "remote_audio_controls";
    private static final String COMPAT = "paired_volume_taps";

    /**
     * Views are looked up here, so this must run after the activity's layout is set. A layout
     * without a "mute" view gets no long-press dialog.
     */
    public static void install(final MainActivity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        WireCompat.setCompatibilityMode(preferences.getBoolean(COMPAT, true));
        View mute = view(activity, "mute");
        if (mute != null) mute.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View ignored) { show(activity); return true; }
        });
    }

    /**
     * Looks views up by resource name, so callers get null for names the layout lacks and skip
     * that control.
     */
    private static View view(MainActivity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    /**
     * Builds a full-width styled button with a 52 dp minimum height and a 10 dp top margin.
     */
    private static Button button(MainActivity activity, String text) {
        Button out = new Button(activity);
        out.setText(text);
        out.setAllCaps(false);
        out.setTextSize(16);
        out.setTextColor(PremiumUi.WHITE);
        out.setMinHeight(PremiumUi.dp(activity, 52));
        out.setBackgroundTintList(null);
        out.setBackground(PremiumUi.surface(activity, 0xff142f49, 0xff366282, 12));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = PremiumUi.dp(activity, 10);
        out.setLayoutParams(params);
        return out;
    }

    public static void show(final MainActivity activity) {
        final SharedPreferences preferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        LinearLayout content = PremiumUi.column(activity);
        content.setPadding(PremiumUi.dp(activity, 20), PremiumUi.dp(activity, 12), PremiumUi.dp(activity, 20), PremiumUi.dp(activity, 12));
        content.addView(PremiumUi.text(activity, "Play something quietly on the TV, then test each button once.", 17, PremiumUi.WHITE, false));

        RadioGroup mode = new RadioGroup(activity);
        final RadioButton standard = new RadioButton(activity);
        standard.setId(RadioButton.generateViewId());
        standard.setText("Standard buttons (recommended)");
        standard.setTextColor(PremiumUi.WHITE);
        standard.setTextSize(16);
        standard.setMinHeight(PremiumUi.dp(activity, 52));
        final RadioButton compatibility = new RadioButton(activity);
        compatibility.setId(RadioButton.generateViewId());
        compatibility.setText("Compatibility buttons");
        compatibility.setTextColor(PremiumUi.WHITE);
        compatibility.setTextSize(16);
        compatibility.setMinHeight(PremiumUi.dp(activity, 52));
        mode.addView(standard);
        mode.addView(compatibility);
        content.addView(mode);
        // The stored mode is checked before the listener is attached, so opening the dialog
        // neither re-saves the mode nor shows the "saved" message.
        mode.check(preferences.getBoolean(COMPAT, true) ? compatibility.getId() : standard.getId());
        WireCompat.setCompatibilityMode(preferences.getBoolean(COMPAT, true));

        final TextView result = PremiumUi.text(activity, "No test requested yet.", 16, PremiumUi.CYAN, false);
        final TextView report = PremiumUi.text(activity, activity.controlReport(), 16, PremiumUi.WHITE, false);
        // One-element arrays let the anonymous listeners update these values. before holds the
        // report taken at the last test, with null meaning there is nothing to compare. last holds
        // that test's label.
        final String[] before = new String[1];
        final String[] last = new String[] { "None" };
        mode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checked) {
                boolean compatible = checked == compatibility.getId();
                preferences.edit().putBoolean(COMPAT, compatible).apply();
                WireCompat.setCompatibilityMode(compatible);
                // A mode change drops any pending comparison, so a report taken under the old mode
                // is not compared against the new one.
                before[0] = null;
                last[0] = "None";
                result.setText("Button mode saved. No command sent. Test below.");
            }
        });

        String[] labels = { "Test volume down", "Test volume up", "Test mute / unmute" };
        final String[] ids = { "volumeDown", "volumeUp", "mute" };
        final Button[] tests = new Button[3];
        // labels and ids are parallel: index i pairs a button label with the resource name of the
        // control it clicks.
        for (int i = 0; i < 3; i += 1) {
            final String label = labels[i];
            final String id = ids[i];
            Button test = button(activity, label);
            tests[i] = test;
            content.addView(test);
            test.setOnClickListener(new View.OnClickListener() {
                public void onClick(View ignored) {
                    if (!activity.connected()) {
                        result.setText("Connect to your onn box first.");
                        return;
                    }
                    // The snapshot is taken before the click so that the refresh loop can detect a
                    // later change in the report.
                    before[0] = activity.controlReport();
                    last[0] = label;
                    View target = view(activity, id);
                    // performClick returns false when the view has no click listener, so a control
                    // that is missing or unwired is reported as unavailable and the comparison is
                    // cleared.
                    if (target == null || !target.performClick()) {
                        before[0] = null;
                        result.setText("This control is unavailable.");
                    } else {
                        result.setText(label + " requested. Check the TV sound; the box report may not change.");
                    }
                }
            });
        }

        content.addView(result);
        content.addView(report);
        content.addView(PremiumUi.text(activity, "If nothing happens:\n"
            + "1. Open TV settings below. Look under Remotes & accessories → Set up remote buttons → Volume control. Names vary by onn model.\n"
            + "2. If available, select the box's own volume. Keep the TV unmuted at a comfortable level.\n"
            + "3. HDMI-CEC can work only when supported and enabled by both devices.\n\n"
            + "An infrared TV setting uses the physical remote. This Wi-Fi app cannot emit infrared through that remote. "
            + "Box volume and TV volume are separate; a changing box report does not prove the TV sound changed.", 16, PremiumUi.MUTED, false));

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.addView(content);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("Volume & mute test")
            .setView(scroll)
            .setPositiveButton("Open TV settings", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface ignored, int i) {
                    View launch = view(activity, "launchSettings");
                    if (launch != null) launch.performClick();
                }
            })
            .setNeutralButton("Copy report", null)
            .setNegativeButton("Close", null)
            .create();
        // The loop stops on its own once the dialog is hidden or the activity is finishing or
        // destroyed, which covers a run already queued at dismissal. Otherwise it reposts every
        // 600 ms. The result text changes only on disconnect or when the report differs from the
        // snapshot, so earlier messages stay visible in between.
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable refresh = new Runnable() {
            public void run() {
                if (!dialog.isShowing() || activity.isFinishing() || activity.isDestroyed()) return;
                boolean connected = activity.connected();
                for (Button test : tests) test.setEnabled(connected);
                String current = activity.controlReport();
                report.setText(current);
                if (!connected) {
                    before[0] = null;
                    result.setText("Disconnected. Close this screen and reconnect before testing.");
                } else if (before[0] != null && !before[0].equals(current)) {
                    result.setText("The box report changed after " + last[0].toLowerCase() + ". Confirm the TV sound yourself.");
                }
                handler.postDelayed(this, 600);
            }
        };
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface ignored) { handler.removeCallbacks(refresh); }
        });
        // show() has to come first, because AlertDialog creates its buttons then and getButton
        // would return null before it.
        dialog.show();
        PremiumUi.decorate(dialog);
        // A listener set directly on the button replaces the builder's handler, so copying does
        // not dismiss the dialog. The text records the mode, the last request, the before snapshot
        // or a placeholder, the current report, and a line for the user to fill in.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            public void onClick(View ignored) {
                String copied = "1SubTV Remote 1.0.28 audio test\nMode: "
                    + (WireCompat.isCompatibilityMode() ? "Compatibility" : "Standard")
                    + "\nLast request: " + last[0]
                    + "\nBefore: " + (before[0] == null ? "No test / disconnected" : before[0])
                    + "\nNow: " + activity.controlReport()
                    + "\nTV sound changed: please add yes/no.";
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("1SubTV audio test", copied));
                Toast.makeText(activity, "Report copied. Add whether the TV sound changed.", Toast.LENGTH_LONG).show();
            }
        });
        // The first refresh runs right away, and later runs repost themselves.
        handler.post(refresh);
    }
}
