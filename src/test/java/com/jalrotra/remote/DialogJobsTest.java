/*
 * Drives the phone UI through scripted steps to check the keyboard, voice input, the more-controls
 * grid, and the volume and control-help dialogs, plus the rules under them. Each test feeds lines
 * to phone.perform through steps, checks the screen with seen and the TV's received commands with
 * expect, and calls pair first when it needs a connection. Two tests call TextEntry.onEditorAction
 * directly with no TV connected, and take the field's error as the sign that a submit happened.
 */
package com.jalrotra.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

/** Keyboard, voice and the dialogs, and the rules they rest on. */
public class DialogJobsTest extends PhoneBase {
    /**
     * Runs the script lines in order; an exception from any line stops the rest.
     */
    void steps(String... lines) throws Exception {
        for (String line : lines) phone.perform(line);
    }

    @Test public void keyboardSendsTheTextOnlyWhenConnected() throws Exception {
        // Before pairing, Send reports that the text was not sent.
        steps("tap keyboard", "type hello", "tap Send");
        seen("error: Not sent. Check the connection");
        steps("tap Cancel");
        pair();
        steps("tap keyboard", "type hello world");
        // A second Send action while the first send waits for its result sends nothing.
        TextEntry entry = ((MainActivity) phone.top()).textEntry;
        entry.onEditorAction(null, EditorInfo.IME_ACTION_SEND, null);
        entry.onEditorAction(null, EditorInfo.IME_ACTION_SEND, null);
        expect("text \"hello world\"");
        // phone.tv.next returning null within 1500 ms is the check that only one text went out.
        assertNull(phone.tv.next(1500));
        steps("wait 600");
        seen("Text transmitted. Check your TV.");
    }

    @Test public void voiceAsksForTheMicrophoneThenSendsTheWords() throws Exception {
        pair();
        // Denying the microphone shows a prompt instead of listening; after access is granted, the
        // recognized words go out as text.
        steps("tap voice", "deny");
        seen("Microphone access needed");
        steps("tap OK", "tap voice", "grant", "voice turn on lights");
        expect("text \"turn on lights\"");
        seen("Send text to TV\n  Text transmitted");
        // Error 7 after a fresh start shows the no-words message.
        steps("tap Close", "tap voice", "voice-error 7");
        seen("Voice wasn't sent\n  No words were recognized. Speak after");
    }

    @Test public void moreControlsCellsDoWhatTheySay() throws Exception {
        pair();
        // The array holds pairs of a cell label and its expected outcome: either a key code sent
        // as a short press, or text that the opened dialog shows.
        String[] cells = {"Rewind", "key 89", "Play/pause", "key 85", "Forward", "key 90", "Menu", "key 82",
                "Info", "key 165", "TV + box power", "key 26", "Keys", "Send text to TV",
                "Volume setup", "Volume & mute test", "Control help", "TV control setup"};
        for (int i = 0; i < cells.length; i += 2) {
            steps("tap moreControls");
            seen("[Rewind] [Play/pause] [Forward] [Menu] [Info] [TV + box power] [Keys] [Volume setup] [Control help]");
            steps("tap " + cells[i]);
            if (cells[i + 1].startsWith("key ")) {
                expect(cells[i + 1] + " SHORT");
            } else {
                seen(cells[i + 1]);
                // Index 12 is Keys, whose text dialog closes with Cancel; the others close with
                // Close.
                steps(i == 12 ? "tap Cancel" : "tap Close");
            }
        }
    }

    @Test public void volumeTestReachesTheTvInTheSavedModeAndCopiesTheReport() throws Exception {
        pair();
        // Long-pressing mute opens volume setup; in standard mode the test sends a short press,
        // and the box then reports 11/100.
        steps("longpress mute", "tap Standard buttons (recommended)", "tap Test volume up");
        expect("key 24 SHORT", "volume 11/100 muted false");
        steps("wait 700");
        seen("The box report changed after test volume up. Confirm the TV sound yourself.\n"
                + "  Box-reported volume: 11/100. Muted: false.");
        // Switching mode only saves it; the next test press then goes out as a long press, with
        // the box report arriving between start and end.
        steps("tap Compatibility buttons");
        seen("Button mode saved. No command sent.");
        steps("tap Test volume up");
        expect("key 24 START_LONG", "volume 12/100 muted false", "key 24 END_LONG");
        steps("tap Copy report");
        String clip = ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        // The copied report names the mode and the last request, and shows the box report before
        // and after.
        assertTrue(clip, clip.contains("Mode: Compatibility\nLast request: Test volume up\n"
                + "Before: Box-reported volume: 11/100. Muted: false.")
                && clip.contains("Now: Box-reported volume: 12/100."));
    }

    @Test public void controlHelpEndsInTheBoxReport() throws Exception {
        steps("longpress connect");
        // Before pairing, control help only says that no volume was reported.
        seen("The box has not reported its volume. This does not confirm whether the TV received a command.\n  [Close]");
        steps("tap Close");
        pair();
        steps("longpress connect");
        seen("TV control setup");
        seen("\nBox-reported volume: 10/100. Muted: false. This may differ from the TV or soundbar volume.\n  [Close]");
    }

    /** The field's "Not sent" error (nothing is connected) shows whether a call submitted. */
    static void editorAction(TextEntry entry, EditText field, int action, KeyEvent key, boolean handled, boolean sent) {
        // Clearing the error first makes each call's check stand on its own.
        field.setError(null);
        assertEquals(handled, entry.onEditorAction(field, action, key));
        assertEquals(sent, field.getError() != null);
    }

    @Test public void textEntrySubmitsOnSendDoneAndTheFirstEnterDown() {
        MainActivity main = (MainActivity) phone.top();
        TextEntry.show(main, "hi");
        TextEntry entry = main.textEntry;
        EditText field = ReflectionHelpers.getField(entry, "input");
        int enter = KeyEvent.KEYCODE_ENTER;
        editorAction(entry, field, EditorInfo.IME_ACTION_SEND, null, true, true);
        editorAction(entry, field, EditorInfo.IME_ACTION_DONE, null, true, true);
        // Only the first Enter down submits: a key up, and a down with repeat count 1, are
        // consumed without sending.
        editorAction(entry, field, EditorInfo.IME_NULL, new KeyEvent(KeyEvent.ACTION_DOWN, enter), true, true);
        editorAction(entry, field, EditorInfo.IME_NULL, new KeyEvent(KeyEvent.ACTION_UP, enter), true, false);
        editorAction(entry, field, EditorInfo.IME_NULL, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, enter, 1), true, false);
        // IME_ACTION_GO is not handled, so the call returns false.
        editorAction(entry, field, EditorInfo.IME_ACTION_GO, null, false, false);
    }

    @Test public void voiceEndsInOneOutcomeAndNamesEachErrorsReason() throws Exception {
        pair();
        // An error after the words were sent must not show a failure, so one start ends in one
        // outcome.
        steps("tap voice", "grant", "voice lights", "voice-error 7");
        expect("text \"lights\"");
        seen("Text transmitted");
        assertFalse(phone.screen().contains("Voice wasn't sent"));
        MainActivity main = (MainActivity) phone.top();
        // These are recognizer error codes and the message each should show; 1, 2 and 4 share one
        // message, and 3 falls back to a message quoting its code.
        String[] errors = {"6", "No words were recognized. Speak after", "8", "Your phone's microphone or speech service is busy",
                "9", "Allow microphone access", "1", "Speech recognition could not connect", "2", "Speech recognition could not connect",
                "4", "Speech recognition could not connect", "3", "Speech recognition stopped (code 3)."};
        for (int i = 0; i < errors.length; i += 2) {
            VoiceInput.start(main);
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(Integer.parseInt(errors[i]));
            seen("Voice wasn't sent\n  " + errors[i + 1]);
        }
        // Words arriving after the error are not sent.
        steps("voice too late");
        assertNull(phone.tv.next(500));
    }

    @Test public void audioModeDefaultsToCompatibilityAndTheSavedChoiceAppliesAtStart() throws Exception {
        WireCompat.setCompatibilityMode(false);
        // With compatibility off in memory, a restart turns it on, so the default is
        // compatibility.
        steps("restart", "wait 1000");
        assertTrue(WireCompat.isCompatibilityMode());
        steps("longpress mute", "tap Standard buttons (recommended)", "tap Close");
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("remote_audio_controls", 0)
                .getBoolean("paired_volume_taps", true));
        WireCompat.setCompatibilityMode(true);
        steps("restart", "wait 1000");
        // The saved standard choice overrides the in-memory setting at start.
        assertFalse(WireCompat.isCompatibilityMode());
    }
}
