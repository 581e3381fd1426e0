package com.jalrotra.remote;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes remote messages to the TV. With compatibility mode on, a SHORT
 * press of volume up (24), volume down (25) or mute (164) is sent as a
 * START_LONG + END_LONG pair instead.
 */
public final class WireCompat {
    /**
     * Volatile so a toggle from one thread is seen by the thread writing frames.
     */
    private static volatile boolean compatibilityMode;

    public static void setCompatibilityMode(boolean enabled) {
        compatibilityMode = enabled;
    }

    public static boolean isCompatibilityMode() {
        return compatibilityMode;
    }

    public static void write(OutputStream output, RemoteMessage message, byte[] encoded)
            throws IOException {
        // Only KeyInject messages are ever rewritten. Everything else goes out as already encoded.
        if (compatibilityMode && message instanceof RemoteMessage.KeyInject) {
            RemoteMessage.KeyInject key = (RemoteMessage.KeyInject) message;
            int wire = key.getKeyCode().getWire();
            // A SHORT press of 24, 25 or 164 becomes two frames and the given encoded bytes are
            // not written. Other directions and keys pass through unchanged.
            if (key.getDirection() == RemoteDirection.SHORT
                    && (wire == RemoteKeys.VOLUME_UP || wire == RemoteKeys.VOLUME_DOWN || wire == RemoteKeys.VOLUME_MUTE)) {
                AndroidTvFraming.INSTANCE.writeFrame(output,
                        new RemoteMessage.KeyInject(key.getKeyCode(), RemoteDirection.START_LONG).encode());
                AndroidTvFraming.INSTANCE.writeFrame(output,
                        new RemoteMessage.KeyInject(key.getKeyCode(), RemoteDirection.END_LONG).encode());
                return;
            }
        }
        AndroidTvFraming.INSTANCE.writeFrame(output, encoded);
    }
}
