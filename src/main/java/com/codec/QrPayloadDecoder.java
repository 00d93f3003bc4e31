/*
 * Turns a scanned QR payload into text by Base64-decoding it as UTF-8, handing back anything that
 * is not valid Base64 unchanged.
 */
package com.codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Reads an accessory's QR payload: the Base64 of its UTF-8 text.
 */
public class QrPayloadDecoder {
    /** The payload's text; input that is not Base64 (or null) comes back as it is. */
    public static String decode(String payload) {
        if (payload == null) {
            return null;
        }
        try {
            // Any string that happens to be valid Base64, such as "abcd", is decoded as well, even
            // if it was meant as plain text.
            return new String(Base64.decode(payload, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return payload;
        }
    }
}
