/*
 * Launcher screen that checks for a saved crash report. With none, it shows the boot layout and,
 * 800 ms later, opens MainActivity and finishes. With a report, it builds a screen in code with
 * Copy report, Try remote again and the selectable report text. Retry deletes the report, so the
 * next launch takes the boot path.
 */
package com.jalrotra.remote;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public final class DiagnosticLauncher extends Activity implements View.OnClickListener, Runnable {
    private String report;
    private View bootView;

    private void openRemote() {
        Intent intent = new Intent();
        // The target is named by class string, not by a class reference.
        intent.setClassName(this, "com.jalrotra.remote.MainActivity");
        startActivity(intent);
        finish();
    }

    private void showBoot() {
        setContentView(getResources().getIdentifier("remote_boot", "layout", "com.jalrotra.remote"));
        bootView = getWindow().getDecorView();
        // The delayed start is posted on the decor view so onDestroy can cancel it. run also
        // checks finishing or destroyed, so MainActivity is not started after this screen has
        // gone.
        bootView.postDelayed(this, 800);
    }

    public void run() {
        if (!isFinishing() && !isDestroyed()) openRemote();
    }

    protected void onDestroy() {
        if (bootView != null) bootView.removeCallbacks(this);
        super.onDestroy();
    }

    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        SharedPreferences preferences = getSharedPreferences("crash_diagnostics", MODE_PRIVATE);
        report = preferences.getString("last_crash_17", "");
        if (report.isEmpty()) {
            showBoot();
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // These padding values are raw pixels, not dp.
        layout.setPadding(24, 24, 24, 24);

        TextView title = new TextView(this);
        title.setText("Crash report saved\nTap Copy report, then paste it into our chat.");
        title.setTextSize(18);
        layout.addView(title);

        Button copy = new Button(this);
        copy.setText("Copy report");
        // The hand-set ids 1 and 2 are how onClick tells the buttons apart. Any id other than 1 is
        // treated as retry.
        copy.setId(1);
        copy.setOnClickListener(this);
        layout.addView(copy);

        Button retry = new Button(this);
        retry.setText("Try remote again");
        retry.setId(2);
        retry.setOnClickListener(this);
        layout.addView(retry);

        ScrollView scroll = new ScrollView(this);
        TextView body = new TextView(this);
        body.setText(report);
        body.setTextIsSelectable(true);
        body.setTextSize(12);
        scroll.addView(body);
        // A zero height with weight 1 makes the scroll view take all the space left below the
        // buttons.
        layout.addView(scroll, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }

    public void onClick(View view) {
        if (view.getId() == 1) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(
                Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("1SubTV crash report", report));
            Toast.makeText(this, "Copied. Paste the report into our chat.", Toast.LENGTH_LONG)
                .show();
            return;
        }

        SharedPreferences.Editor editor = getSharedPreferences("crash_diagnostics",
            MODE_PRIVATE).edit();
        editor.remove("last_crash_17");
        // commit removes the report synchronously before MainActivity opens, so a later launch
        // skips the crash screen unless a new crash is recorded.
        editor.commit();
        openRemote();
    }
}
