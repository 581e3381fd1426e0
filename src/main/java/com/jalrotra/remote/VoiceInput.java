/*
 * Runs one phone speech recognition session behind a dialog and turns the final transcript into a
 * text send. start checks the connection and microphone permission, closes any earlier session
 * held in active, and checks that a speech service exists. listen then shows the dialog and starts
 * the recognizer with a 20-second deadline. Recognizer callbacks update a status line, and
 * onResults opens TextEntry with the first result and submits it. onError, the deadline and start
 * failures go through fail. close is the one teardown path, and the closed and finished flags let
 * only one of success, failure or cancel take effect.
 */
package com.jalrotra.remote;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Phone speech recognizer bridge for Android TV's text-input field.
 * Partial results are only shown in the dialog; the final result is
 * handed to the text entry dialog and sent.
 */
public final class VoiceInput implements RecognitionListener {
    /**
     * Request code passed to requestPermissions and matched in permission(). Voice resumes only if
     * the activity forwards its permission results there.
     */
    public static final int PERMISSION_REQUEST = 6201;
    /**
     * Static, so at most one session exists; start closes the old one before creating a new one.
     */
    private static VoiceInput active;
    private final MainActivity activity;
    /**
     * Posts to the main looper, so the deadline runs on the UI thread alongside the dialog.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SpeechRecognizer recognizer;
    private AlertDialog dialog;
    private TextView status;
    /**
     * Set once teardown has begun, so a second close does nothing.
     */
    private boolean closed;
    /**
     * Set once success or failure has been decided, so later callbacks cannot report a second
     * outcome.
     */
    private boolean finished;
    /**
     * Fires 20 seconds after listening starts unless a result, error or cancel comes first.
     */
    private final Runnable deadline = new Runnable() {
        @Override public void run() { fail("Listening timed out. Tap Voice and try again."); }
    };

    private VoiceInput(MainActivity host) { activity = host; }

    public static void start(MainActivity activity) {
        if (!activity.connected()) { activity.showStatus("Connect to your TV before using Voice"); return; }
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // On grant, permission() calls start again, so the user need not tap Voice twice.
            activity.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, PERMISSION_REQUEST);
            return;
        }
        // The earlier session is closed even when the availability check below then fails.
        if (active != null) active.close();
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            new AlertDialog.Builder(activity)
                    .setTitle("Voice needs a speech service")
                    .setMessage("Enable or update your phone's speech recognition service, then try Voice again. You can still use Keyboard.")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        active = new VoiceInput(activity);
        active.listen();
    }

    public static void permission(MainActivity activity, int requestCode, int[] grants) {
        if (requestCode != PERMISSION_REQUEST) return;
        // An empty grants array, as when the request is interrupted, is treated as a denial.
        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
            start(activity);
        } else {
            new AlertDialog.Builder(activity)
                    .setTitle("Microphone access needed")
                    .setMessage("Allow microphone access for 1SubTV Remote in your phone's app permissions, then tap Voice again.")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    public static void stop(MainActivity activity) {
        // Closes only a session owned by this activity, so a stop from another activity instance
        // leaves a newer session running.
        if (active != null && active.activity == activity) active.close();
    }

    private void listen() {
        LinearLayout root = PremiumUi.column(activity);
        root.addView(PremiumUi.header(activity, "VOICE TO TEXT", "Listening…",
                "Open a search field on the TV. Speak now; your words will be sent when you finish."));
        status = PremiumUi.text(activity, "Starting microphone…", 18, PremiumUi.CYAN, true);
        status.setPadding(PremiumUi.dp(activity, 24), 0, PremiumUi.dp(activity, 24), PremiumUi.dp(activity, 24));
        // Screen readers announce status changes politely without interrupting.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status);
        dialog = new AlertDialog.Builder(activity).setView(root).setNegativeButton("Cancel", null).create();
        // Cancel, back or an outside tap all end in close, so the recognizer is always stopped
        // when the dialog goes away.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface d) { close(); }
        });
        dialog.show();
        PremiumUi.decorate(dialog);
        try {
            recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
            recognizer.setRecognitionListener(this);
            Intent request = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            request.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            request.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
            // One result is requested, and only words.get(0) is used.
            request.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            // Partial results only update the status text in onPartialResults.
            request.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            recognizer.startListening(request);
            // The deadline is posted only after startListening succeeds. If creation throws, fail
            // tears down without one.
            handler.postDelayed(deadline, 20000);
        } catch (RuntimeException e) {
            fail("Microphone could not start. Check microphone permission and your phone's speech service.");
        }
    }

    private void close() {
        if (closed) return;
        // closed is set before dismissing, so the dialog's own dismiss listener calling close
        // again returns at once.
        closed = true;
        handler.removeCallbacks(deadline);
        if (recognizer != null) {
            // cancel stops listening before destroy releases the recognizer. Nulling it makes
            // repeat teardown skip this.
            recognizer.cancel();
            recognizer.destroy();
            recognizer = null;
        }
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        // Clears active only if it still points here, so closing an old session never clears a
        // newer one.
        if (active == this) active = null;
    }

    private void fail(String reason) {
        // After success or cancel, a late error or the deadline is ignored.
        if (closed || finished) return;
        finished = true;
        close();
        activity.showStatus(reason);
        new AlertDialog.Builder(activity)
                .setTitle("Voice wasn't sent")
                .setMessage(reason)
                .setPositiveButton("OK", null)
                .show();
    }

    @Override public void onReadyForSpeech(Bundle params) {
        // Status updates are skipped after close so late callbacks leave the dismissed dialog
        // alone.
        if (!closed) status.setText("Listening — speak naturally");
    }

    @Override public void onBeginningOfSpeech() {
        if (!closed) status.setText("Hearing you…");
    }

    @Override public void onRmsChanged(float rmsdB) {}

    @Override public void onBufferReceived(byte[] buffer) {}

    @Override public void onEndOfSpeech() {
        if (!closed) status.setText("Getting your words…");
    }

    @Override public void onPartialResults(Bundle bundle) {
        if (closed) return;
        ArrayList<String> words = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (words != null && !words.isEmpty()) status.setText(words.get(0));
    }

    @Override public void onResults(Bundle bundle) {
        if (closed || finished) return;
        ArrayList<String> words = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // A blank transcript counts as a failure; for example, "  " trims to empty and goes to
        // fail.
        if (words == null || words.isEmpty() || words.get(0).trim().isEmpty()) {
            fail("No words were recognized. Tap Voice and try speaking again.");
            return;
        }
        // The untrimmed first result is passed on as recognized.
        String choice = words.get(0);
        // Marked finished and closed before opening TextEntry, so the voice dialog is gone first
        // and a late error cannot add a failure alert.
        finished = true;
        close();
        TextEntry.show(activity, choice);
        // TextEntry's constructor sets activity.textEntry during show, so this submit clicks Send
        // on the new dialog at once without waiting for review.
        if (activity.textEntry != null) activity.textEntry.submit();
    }

    @Override public void onEvent(int eventType, Bundle params) {}

    @Override
    public void onError(int code) {
        String reason;
        // Maps recognizer codes to advice. Any code not listed falls through to the generic
        // message, which includes the number.
        if (code == SpeechRecognizer.ERROR_NO_MATCH || code == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
            reason = "No words were recognized. Speak after the listening message appears.";
        } else if (code == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
            reason = "Your phone's microphone or speech service is busy. Close other voice apps and try again.";
        } else if (code == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
            reason = "Allow microphone access in your phone's app permissions.";
        } else if (code == SpeechRecognizer.ERROR_NETWORK || code == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                || code == SpeechRecognizer.ERROR_SERVER) {
            reason = "Speech recognition could not connect. Check the phone's internet connection and try again.";
        } else {
            reason = "Speech recognition stopped (code " + code + "). Tap Voice to retry.";
        }
        fail(reason);
    }
}
