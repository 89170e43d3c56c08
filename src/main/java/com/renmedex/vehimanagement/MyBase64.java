/*
 * Base64 helpers for image transfer, shaped like java.util.Base64's getEncoder and getDecoder.
 */
package com.renmedex.vehimanagement;

import android.util.Base64;

/**
 * Base64 for the image transfer, on the platform's android.util.Base64.
 */
public class MyBase64 {
    public static Encoder getEncoder() {
        return new Encoder();
    }

    public static Decoder getDecoder() {
        return new Decoder();
    }

    public static class Encoder {
        public byte[] encode(byte[] src) {
            // NO_WRAP keeps the output on one line, with no line breaks.
            return Base64.encode(src, Base64.NO_WRAP);
        }
    }

    public static class Decoder {
        public byte[] decode(String src) {
            return Base64.decode(src, Base64.DEFAULT);
        }
    }
}
