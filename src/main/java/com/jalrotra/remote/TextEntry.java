/*
 * Shows a dialog with a one-line editor filled with the given text. Both a Send tap and a keyboard
 * send or Enter go through onClick, which hands the text to activity.sendText. Each instance
 * registers itself as activity.textEntry, so a later result() call updates the newest dialog. A
 * successful hand-off disables Send until result() re-enables it.
 */
package com.jalrotra.remote;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * Dialog that lets the user review phone text before it is sent to the TV.
 */
public final class TextEntry implements View.OnClickListener, TextView.OnEditorActionListener {
    private MainActivity activity;
    private EditText input;
    private AlertDialog dialog;

    public TextEntry(MainActivity activity, EditText editor, AlertDialog created) {
        this.activity = activity;
        input = editor;
        dialog = created;
        // A newer dialog replaces an older one in this field, so result() and submit() always
        // target the latest.
        activity.textEntry = this;
    }

    public static void show(MainActivity activity, String original) {
        EditText editor = new EditText(activity);
        editor.setText(original);
        editor.setHint("Type or edit your words");
        editor.setInputType(InputType.TYPE_CLASS_TEXT);
        editor.setSingleLine(true);
        editor.setImeOptions(EditorInfo.IME_ACTION_SEND);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Send text to TV");
        builder.setMessage("Open a search or text field on the TV first. Review your words, then tap Send.");
        builder.setView(editor);
        // A null listener here is replaced after show, so tapping Send runs onClick without the
        // builder's automatic dismiss and the dialog stays open.
        builder.setPositiveButton("Send", null);
        builder.setNegativeButton("Cancel", null);
        // The dialog is shown before getButton is called, since AlertDialog buttons exist only
        // once the dialog is created.
        AlertDialog created = builder.show();
        Button send = created.getButton(AlertDialog.BUTTON_POSITIVE);
        TextEntry entry = new TextEntry(activity, editor, created);
        editor.setOnEditorActionListener(entry);
        send.setOnClickListener(entry);
    }

    @Override
    public void onClick(View submit) {
        String value = input.getText().toString();
        // A false return keeps Send enabled and shows the error on the field for another try.
        if (activity.sendText(value)) {
            submit.setEnabled(false);
        } else {
            input.setError("Not sent. Check the connection and open a TV text field, then try again.");
        }
    }

    @Override
    public boolean onEditorAction(TextView editor, int action, KeyEvent event) {
        boolean sendAction = action == EditorInfo.IME_ACTION_SEND || action == EditorInfo.IME_ACTION_DONE;
        boolean sendKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
        if (sendAction || sendKey) {
            // For a hardware Enter key, only the first key-down with repeat count 0 sends. Key-up
            // and auto-repeat events are consumed without sending, so one press sends once.
            if (!sendAction && (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0)) {
                return true;
            }
            submit();
            return true;
        }
        // Any other action returns false and keeps its default handling.
        return false;
    }

    /**
     * On success the dialog stays open with a new message, Cancel relabeled Close and Send
     * re-enabled. On failure Send is re-enabled and the field shows an error.
     */
    public void result(boolean sent) {
        if (sent) {
            dialog.setMessage("Text transmitted. Check your TV. If nothing appears, open a TV text field and tap Send again.");
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText("Close");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        } else {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            input.setError("Not sent. Reconnect and try Send again.");
        }
    }

    public void submit() {
        // Goes through the Send button so typing Enter and tapping Send share onClick. performClick
        // would run even while Send is disabled, so a send still waiting for result() goes once.
        Button send = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (send.isEnabled()) send.performClick();
    }
}
