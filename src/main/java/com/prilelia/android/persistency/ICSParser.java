/*
 * Decodes quoted-printable text by collecting raw bytes, from =XX escapes and from the UTF-8
 * encoding of every other character, and decoding them all as UTF-8 at the end, so a character
 * spread over several escapes comes out whole.
 */
package com.prilelia.android.persistency;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Values of iCalendar properties. */
public class ICSParser {

    /** Decodes a quoted-printable value (=XX bytes, "=" soft line breaks) whose bytes are UTF-8. */
    public static String decodeValue(String value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '=' && i + 2 < value.length() && Character.digit(value.charAt(i + 1), 16) >= 0 && Character.digit(value.charAt(i + 2), 16) >= 0) {
                bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '=' && (i + 1 == value.length() || value.charAt(i + 1) == '\r' || value.charAt(i + 1) == '\n')) {
                while (i + 1 < value.length() && (value.charAt(i + 1) == '\r' || value.charAt(i + 1) == '\n')) {
                    i++;
                }
            } else {
                // Copies a whole code point, so a surrogate pair is encoded as one character
                // rather than two halves.
                int n = Character.charCount(value.codePointAt(i));
                byte[] b = value.substring(i, i + n).getBytes(StandardCharsets.UTF_8);
                bytes.write(b, 0, b.length);
                i += n - 1;
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
