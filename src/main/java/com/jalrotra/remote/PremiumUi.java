/*
 * Shared colours and view factories for the dark pairing dialogs. Sizes are given in dp and
 * converted by dp(), and surface() supplies the rounded, outlined backgrounds used by inputs,
 * dialog windows and buttons. The flow uses chooser to build a device list, then a code dialog
 * whose body comes from pairPanel around a codeInput field. decorate and ready act on the dialog's
 * window and buttons, so they take effect once the dialog has been shown.
 */
package com.jalrotra.remote;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/** Styling helpers for the dark pairing dialogs. */
public final class PremiumUi {
    /**
     * Colours are packed ARGB ints with full alpha.
     */
    public static final int WHITE = 0xFFF5F8FF;
    public static final int MUTED = 0xFFB6C6DC;
    public static final int CYAN = 0xFF71D4FF;

    /**
     * Scales by screen density and rounds. For example, 20 dp at density 2.75 gives 55 px, and 3
     * dp at 1.5 gives 4.5, which rounds to 5.
     */
    public static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * radius is in dp, and the stroke is always 1 dp wide. Each call returns a new drawable, so
     * views never share one background.
     */
    public static GradientDrawable surface(Context context, int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radius));
        drawable.setStroke(dp(context, 1), stroke);
        return drawable;
    }

    public static TextView text(Context context, String value, int sp, int color, boolean bold) {
        TextView text = new TextView(context);
        text.setText(value);
        // setTextSize without a unit uses scaled pixels, so the size follows the user's font-scale
        // setting.
        text.setTextSize(sp);
        text.setTextColor(color);
        text.setFontFeatureSettings("kern");
        text.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        text.setIncludeFontPadding(false);
        return text;
    }

    public static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Package-private twin of PairingKeypad.add: full width, wrapped height, with topDp converted
     * into a pixel top margin.
     */
    static void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(parent.getContext(), topDp);
        parent.addView(child, params);
    }

    public static View header(Context context, String eyebrow, String title, String caption) {
        LinearLayout layout = column(context);
        layout.setPadding(dp(context, 24), dp(context, 22), dp(context, 24), dp(context, 18));

        ImageView logo = new ImageView(context);
        // The logo is looked up by name at runtime. getIdentifier returns 0 when no such drawable
        // exists, and the image then stays empty but still takes its 86 by 58 dp box.
        int logoId = context.getResources().getIdentifier(
                "remote_logo_transparent", "drawable", context.getPackageName());
        if (logoId != 0) logo.setImageResource(logoId);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The logo is decorative, so screen readers skip it.
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
                dp(context, 86), dp(context, 58));
        logoParams.gravity = Gravity.CENTER_HORIZONTAL;
        layout.addView(logo, logoParams);

        TextView eyebrowView = text(context, eyebrow, 11, CYAN, true);
        eyebrowView.setLetterSpacing(0.13f);
        add(layout, eyebrowView, 12);
        add(layout, text(context, title, 24, WHITE, true), 9);
        add(layout, text(context, caption, 15, MUTED, false), 10);
        return layout;
    }

    public static EditText codeInput(Context context) {
        EditText input = new EditText(context);
        input.setSingleLine(true);
        // Capital letters, without keyboard suggestions.
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The key listener drops any character outside 0-9 and A-F, in either case.
        input.setKeyListener(DigitsKeyListener.getInstance("0123456789ABCDEFabcdef"));
        // AllCaps runs before LengthFilter, so a to f become A to F, and once six characters are
        // present any further input is discarded.
        input.setFilters(new InputFilter[] { new InputFilter.AllCaps(), new InputFilter.LengthFilter(6) });
        input.setHint("ABC123");
        input.setTextColor(WHITE);
        input.setHintTextColor(0xFF617B99);
        input.setTextSize(28);
        input.setTypeface(Typeface.MONOSPACE);
        input.setLetterSpacing(0.18f);
        input.setGravity(Gravity.CENTER);
        input.setPadding(dp(context, 12), dp(context, 16), dp(context, 12), dp(context, 16));
        input.setMinHeight(dp(context, 72));
        input.setBackground(surface(context, 0xFF091B31, 0xFF4994C0, 14));
        input.setBackgroundTintList(null);
        // DONE triggers the editor-action handler set in ready. The other flag asks the keyboard
        // not to learn what is typed.
        input.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        input.setContentDescription("Six-character pairing code shown on your TV");
        return input;
    }

    public static void decorate(final AlertDialog dialog) {
        Context context = dialog.getContext();
        Window window = dialog.getWindow();
        if (window != null) {
            // The window background becomes the dialog's rounded fill and outline, and the area
            // behind it is dimmed to 72 percent.
            window.setBackgroundDrawable(surface(context, 0xFF0C192B, 0xFF3F6484, 24));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.72f;
            window.setAttributes(params);
            // The width is 380 dp, or the screen width less 32 dp if that is smaller. For example,
            // a 360 dp-wide screen gives a 328 dp dialog.
            int width = Math.min(dp(context, 380),
                    context.getResources().getDisplayMetrics().widthPixels - dp(context, 32));
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            // ADJUST_RESIZE shrinks the dialog instead of covering it when a keyboard appears.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        for (int id : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
                AlertDialog.BUTTON_NEUTRAL }) {
            Button button = dialog.getButton(id);
            // getButton gives null for a button the builder never set, or before the dialog is
            // shown, and those are skipped.
            if (button == null) continue;
            button.setAllCaps(false);
            button.setTextSize(16);
            button.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            button.setMinHeight(dp(context, 52));
            button.setMinimumHeight(dp(context, 52));
            button.setPadding(dp(context, 18), dp(context, 10), dp(context, 18), dp(context, 10));
            // The positive button gets white text and a brighter fill. Negative and neutral share
            // the muted colours.
            button.setTextColor(id == AlertDialog.BUTTON_POSITIVE ? WHITE : MUTED);
            button.setBackgroundTintList(null);
            button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x4071D4FF),
                    surface(context, id == AlertDialog.BUTTON_POSITIVE ? 0xFF155789 : 0xFF102139,
                            id == AlertDialog.BUTTON_POSITIVE ? 0xFF78CFFF : 0xFF29445F, 12), null));
            ViewGroup.LayoutParams parameters = button.getLayoutParams();
            // Margins are changed only when the button's parent gives it margin-capable layout
            // params.
            if (parameters instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) parameters;
                margins.setMargins(dp(context, 5), dp(context, 5), dp(context, 5), dp(context, 8));
                button.setLayoutParams(margins);
            }
        }
    }

    public static void ready(final AlertDialog dialog, final EditText input) {
        // Expects a shown dialog that has a positive button: the DONE action clicks it, so
        // submitting from the keyboard and tapping the button run the same listener.
        decorate(dialog);
        PairingKeypad.hideKeyboard(input);
        // Taps outside the dialog do not dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Other editor actions return false and get default handling.
                if (actionId != EditorInfo.IME_ACTION_DONE) return false;
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                return true;
            }
        });
    }

    /**
     * Adds the step-one header, a list of names and a Cancel button to builder, then returns the
     * same builder for chaining. listener receives the index of the tapped row.
     */
    public static AlertDialog.Builder chooser(AlertDialog.Builder builder, final String[] names,
                                       final DialogInterface.OnClickListener listener) {
        final Context context = builder.getContext();
        View header = header(context, "STEP 1 OF 2  /  NEARBY DEVICES",
                "Choose your TV", "Select the screen you want to control.");
        builder.setCustomTitle(header);
        builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each row is built fresh from names and convertView is ignored, so the
                // simple_list_item_1 layout given to the adapter never appears.
                LinearLayout row = column(context);
                row.setPadding(dp(context, 24), dp(context, 16), dp(context, 24), dp(context, 16));
                row.setMinimumHeight(dp(context, 76));
                row.addView(text(context, names[position], 18, WHITE, true));
                PremiumUi.add(row, text(context, "Android TV / Google TV  ·  Tap to pair", 12, MUTED, false), 7);
                row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x4071D4FF),
                        new ColorDrawable(0xFF102139), null));
                return row;
            }
        }, listener);
        // Cancel has no listener, so it only closes the dialog.
        builder.setNegativeButton("Cancel", null);
        return builder;
    }

    public static View pairPanel(Context context, EditText input, String deviceName) {
        return PairingKeypad.panel(context, input, deviceName);
    }
}
