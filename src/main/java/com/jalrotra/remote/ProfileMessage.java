/*
 * A message with no payload whose encode returns the same seven fixed bytes on every call.
 */
package com.jalrotra.remote;

public final class ProfileMessage extends RemoteMessage {
    public ProfileMessage() {
        super(null);
    }

    @Override
    public byte[] encode() {
        return new byte[] {0x52,
                0x05, // length
                0x08,
                (byte) 0xa0,
                0x02,
                0x10,
                0x03,
        };
    }
}
