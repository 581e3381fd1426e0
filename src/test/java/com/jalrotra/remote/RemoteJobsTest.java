package com.jalrotra.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Pairing, keys, connection state, profile and TV settings through MainActivity, against the stand-in TV. */
public class RemoteJobsTest extends PhoneBase {
    @Test public void findsAndPairsByTheCodeTheTvShows() throws Exception {
        pair();
        // The saved device keeps the name found by discovery and the remote port 6466, not the
        // pairing port.
        assertEquals(new TvDevice("Living Room TV", "127.0.0.1", 6466),
                PairingStore.load(RuntimeEnvironment.getApplication())[0]);
    }

    @Test public void staysPairedAcrossRestartsAndConnectOpensTheChooser() throws Exception {
        pair();
        phone.perform("restart");
        phone.perform("wait 1500");
        // No new code and no pairing: the saved certificate connects.
        assertEquals("connected", phone.tv.next(10000));
        phone.perform("wait 600");
        seen("connect: Connected");
        phone.perform("tap connect");
        seen("Choose your TV");
    }

    @Test public void eachKeySendsItsCodeAndHoldRepeats() throws Exception {
        phone.perform("tap up");
        seen("status: Not connected");
        // Before pairing a tap sends nothing, so the TV logs no line within 300 ms.
        assertNull(phone.tv.next(300));
        pair();
        phone.perform("longpress mute");
        phone.perform("tap Standard buttons (recommended)");
        phone.perform("tap Close");
        // Each button name is paired with the key code the TV must log for a short press; for
        // example, up gives 19 and power gives 177.
        String[] keys = {"up", "19", "down", "20", "left", "21", "right", "22", "ok", "23", "back", "4", "home", "3",
                "power", "177", "input", "26", "volumeUp", "24", "volumeDown", "25", "mute", "164", "playPause", "85",
                "channelUp", "166", "channelDown", "167", "rewind", "89", "fastForward", "90", "options", "82",
                "info", "165", "guide", "172", "launchSettings", "176", "profile", "288"};
        for (int i = 0; i < keys.length; i += 2) {
            phone.perform("tap " + keys[i]);
            expect("key " + keys[i + 1] + " SHORT");
        }
        // Holding up for 1000 ms must yield at least four short presses of 19. expect fails on any
        // other key line in between.
        phone.perform("hold up 1000");
        expect("key 19 SHORT", "key 19 SHORT", "key 19 SHORT", "key 19 SHORT");
    }

    @Test public void showsTheConnectionStateAndTheTvsErrors() throws Exception {
        pair();
        phone.perform("tv error");
        seen("The TV reported a problem");
        phone.perform("tap Open TV settings");
        // The error dialog's settings button sends key 176, the same code as launchSettings.
        expect("key 176 SHORT");
        phone.perform("tv drop");
        // After the drop, the connect button reads "Connect" again and a tapped key reports Not
        // connected.
        seen("connect: Connect\n");
        seen("ended the connection");
        phone.perform("tap down");
        seen("status: Not connected");
    }
}
