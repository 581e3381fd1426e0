package com.jalrotra.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The phone with the stand-in TV, opened for each test, and the steps tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneBase {
    final RemoteStart phone = new RemoteStart();

    @Before public void open() throws Exception {
        phone.open(null);
        phone.perform("wait 1000");
    }

    @After public void close() {
        phone.close();
    }

    void seen(String text) {
        assertTrue(phone.screen(), phone.screen().contains(text));
    }

    void expect(String... lines) throws Exception {
        for (String line : lines) {
            String got;
            do got = phone.tv.next(10000); while (got != null && !got.equals(line) && !got.startsWith("key"));
            assertEquals(line, got);
        }
    }

    void pair() throws Exception {
        phone.perform("tap connect");
        seen("- Living Room TV");
        phone.perform("tap Living Room TV");
        // The code dialog opens once the phone has made its certificate and the TV shows a code.
        for (int i = 0; i < 40 && !phone.screen().contains("Pair your TV"); i++) phone.perform("wait 250");
        String code = phone.tv.code();
        // Same last 4 characters, another first byte: the code's check byte refuses it.
        phone.perform("type " + String.format("%02X", Integer.parseInt(code.substring(0, 2), 16) ^ 1) + code.substring(2));
        phone.perform("tap Pair");
        seen("error: That code doesn't match your TV");
        phone.perform("type " + code);
        phone.perform("tap Pair");
        expect("paired", "connected");
        phone.perform("wait 600");
        seen("connect: Connected\n  deviceName: Living Room TV");
    }
}
