/*
 * Turns color code strings into text, each code giving a few characters from a 66-entry character
 * table that the constructor fills once. Callers fill colorCodes before calling decode, which
 * keeps its first non-empty result for later calls; toHexString is a separate byte-to-hex helper.
 */
package com.syrira.syriraSDK.utils;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ColorCodeDecoder {
    private       int                   nextCode   = 1;
    private final HashMap<Integer, Integer> charTable  = new HashMap<>();
    private       String                decoded;
    public        List<String>          colorCodes = new ArrayList<>();

    public ColorCodeDecoder() {
        buildCharTable();
    }

    public String decode() {
        if (decoded != null && !decoded.isEmpty()) {
            return decoded;
        }
        // An empty list gives null, while a list whose codes all fail leaves an empty string, so
        // the next call decodes again.
        if (colorCodes.size() == 0) {
            return null;
        }
        decoded = "";
        for (String code : colorCodes) {
            try {
                int colorValue = Color.parseColor(code);

                // The two digits after '#' are read as decimal; a hex letter there throws
                // NumberFormatException, which the IllegalArgumentException catch below also
                // skips.
                int messageLength = Integer.parseInt(code.substring(1, 3));

                int red = Color.red(colorValue);
                int green = Color.green(colorValue);
                int blue = Color.blue(colorValue);

                // Each color code yields up to four characters looked up in the char table.
                String textChunk = "";

                int mod = blue;

                if (messageLength > 0) {
                    textChunk += (char) charTable.get(messageLength).intValue();
                }
                    // Worked example: "#281E0A" gives red 40, green 30, blue 10 and length 28
                    // ('b'); the loop prepends 10 ('J'), red becomes 30 and mod 20, then prepends
                    // 20 ('T') with red 10, and the final red lookup prepends 'J' for "JTJb".
                    while (mod > 0) {
                        textChunk = String.valueOf((char) charTable.get(mod).intValue()).concat(textChunk);
                        red -= mod;
                        mod = green > mod ? green - mod : 0;
                        green = 0;
                    }

                textChunk = String.valueOf((char) charTable.get(red).intValue()).concat(textChunk);

                decoded += textChunk;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return decoded;

    }

    public static String toHexString(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();

        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            // Pads values under 16 so each byte yields exactly two lowercase digits, e.g. 0x0A
            // becomes "0a".
            if (v < 16) hexString.append("0");
            hexString.append(Integer.toHexString(v));
        }
        return hexString.toString();
    }

    /**
     * Codes are handed out from 1 upward in call order: A–Z get 1–26, a–z 27–52, 0–9 53–62, then
     * '!', '*', '$' and '@' get 63–66.
     */
    private void buildCharTable() {
        for (int i = 0; i < 'Z' - 'A' + 1; i++) {
            addChar(i + 'A');
        }
        for (int i = 0; i < 'z' - 'a' + 1; i++) {
            addChar(i + 'a');
        }
        for (int i = 0; i < '9' - '0' + 1; i++) {
            addChar(i + '0');
        }
        addChar('!');
        addChar('*');
        addChar('$');
        addChar('@');
    }

    private void addChar(int ascii) {
        try {
            charTable.put(nextCode, ascii);
            nextCode++;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
}
