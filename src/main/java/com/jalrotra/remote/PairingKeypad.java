/*
 * Builds the pairing dialog body: a title, the device name, the caller's code EditText and a grid
 * of hex keys with Clear and Delete, all inside a scroll view. Keys change the field through its
 * Editable at the current selection, so filters set on the field elsewhere, such as the
 * upper-casing and six-character limit from PremiumUi.codeInput, still apply to each key press.
 * Every edit clears any error shown on the field. Showing the soft keyboard on focus is switched
 * off, so the keypad is the way to type.
 */
package com.jalrotra.remote;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** On-screen hexadecimal keypad for entering the TV pairing code. */
public final class PairingKeypad {
    private PairingKeypad() {}

    /**
     * The EditText passed in is resized and added to root, so it must not already have a parent,
     * or addView throws.
     */
    public static View panel(Context context, EditText code, String deviceName) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = PremiumUi.dp(context, 20);
        root.setPadding(p, p, p, PremiumUi.dp(context, 8));
        root.addView(PremiumUi.text(context, "Pair your TV", 23, PremiumUi.WHITE, true));
        TextView device = PremiumUi.text(context, deviceName, 16, PremiumUi.CYAN, true);
        device.setSingleLine(true);
        device.setEllipsize(TextUtils.TruncateAt.END);
        add(root, device, 8);
        add(root, PremiumUi.text(context, "Enter the 6 characters shown on your TV.",
                15, PremiumUi.MUTED, false), 8);
        code.setMinHeight(PremiumUi.dp(context, 64));
        // Horizontal padding is 8 raw pixels, while vertical padding is converted from dp.
        code.setPadding(8, PremiumUi.dp(context, 10), 8, PremiumUi.dp(context, 10));
        add(root, code, 12);
        // install appends the key grid to root straight after the code field, so the hint line
        // that follows sits below the keys.
        install(context, code, root);
        add(root, PremiumUi.text(context, "Numbers 0–9 and letters A–F", 13, PremiumUi.MUTED, false), 8);
        // The ScrollView keeps every key reachable when the dialog is shorter than its content.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(root);
        return scroll;
    }

    private static void add(LinearLayout root, View view, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = PremiumUi.dp(root.getContext(), topDp);
        root.addView(view, params);
    }

    /**
     * Only appends the pad to parent. The input keeps its current position, so the caller chooses
     * where the field sits.
     */
    public static void install(Context context, EditText input, LinearLayout parent) {
        input.setShowSoftInputOnFocus(false);
        input.setHint("123ABC");
        input.setContentDescription("TV pairing code, six numbers or letters A through F");
        LinearLayout pad = new LinearLayout(context);
        pad.setOrientation(LinearLayout.VERTICAL);
        // Four rows of four cover the sixteen hex symbols, each exactly once.
        String[] rows = {"123A", "456B", "789C", "D0EF"};
        for (String row : rows) {
            LinearLayout line = new LinearLayout(context);
            for (int i = 0; i < row.length(); i++) {
                // Each listener captures its own one-character string.
                final String value = row.substring(i, i + 1);
                Button key = key(context, value, "Enter " + value);
                key.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) { insert(input, value); }
                });
                addKey(line, key);
            }
            pad.addView(line);
        }
        LinearLayout controls = new LinearLayout(context);
        Button clear = key(context, "Clear", "Clear pairing code");
        clear.setTextSize(16);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { input.setText(""); input.setError(null); }
        });
        Button delete = key(context, "Delete", "Delete previous character");
        delete.setTextSize(16);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Editable text = input.getText();
                // Values are clamped to zero because getSelectionStart and getSelectionEnd return
                // -1 when the field has no cursor.
                int start = Math.max(0, input.getSelectionStart());
                int end = Math.max(0, input.getSelectionEnd());
                // A selection made in either direction is deleted whole. Otherwise the character
                // before the cursor is removed, and a cursor at 0 removes nothing. For example, a
                // selection from 4 back to 2 removes characters 2 and 3.
                if (Math.min(start, end) != Math.max(start, end)) {
                    text.delete(Math.min(start, end), Math.max(start, end));
                } else if (start > 0) {
                    text.delete(start - 1, start);
                }
                input.setError(null);
            }
        });
        addKey(controls, clear);
        addKey(controls, delete);
        pad.addView(controls);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = PremiumUi.dp(context, 10);
        parent.addView(pad, params);
    }

    private static void insert(EditText input, String value) {
        Editable text = input.getText();
        int start = input.getSelectionStart();
        int end = input.getSelectionEnd();
        // With no cursor, the character is appended at the end of the text.
        if (start < 0 || end < 0) start = end = text.length();
        // Replacing the min..max range overwrites a selection, or inserts when start equals end.
        // For example, text 12A with the cursor at 1 and key B gives 1B2A.
        text.replace(Math.min(start, end), Math.max(start, end), value);
        input.setError(null);
    }

    private static Button key(Context context, String label, String description) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(23);
        button.setTextColor(PremiumUi.WHITE);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setContentDescription(description);
        // Zero minimum width and padding let the weighted row shrink every key to an equal share.
        button.setMinimumWidth(0);
        button.setMinWidth(0);
        button.setPadding(0, 0, 0, 0);
        // Clearing the tint stops the theme from recolouring the custom ripple background.
        button.setBackgroundTintList(null);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x6653C9FF),
                PremiumUi.surface(context, 0xFF12283C, 0xFF315570, 12), null));
        return button;
    }

    private static void addKey(LinearLayout parent, Button key) {
        int m = PremiumUi.dp(parent.getContext(), 3);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, PremiumUi.dp(parent.getContext(), 50), 1);
        params.setMargins(m, m, m, m);
        parent.addView(key, params);
    }

    public static void hideKeyboard(EditText input) {
        // Turns off keyboard-on-focus again, then dismisses any keyboard already open for the
        // field's window. The hide call is skipped when the service is unavailable.
        input.setShowSoftInputOnFocus(false);
        InputMethodManager manager = (InputMethodManager)
                input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }
}
