/*
 * Turns a pattern string into PatternView cells, one per UTF-8 byte in order, splitting each byte
 * into its quotient and remainder by 3.
 */
package com.jalriza.applocker.locker.lock;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

class PatternParser {
    public static List<PatternView.Cell> parse(String pw) {
        List<PatternView.Cell> res = new ArrayList<PatternView.Cell>();

        try {
            byte[] bytes = pw.getBytes("UTF-8");
            // Each byte is a cell index on a 3-column grid.
            for (byte b : bytes) {
                // Byte 5 gives Cell.of(1, 2).
                res.add(PatternView.Cell.of(b / 3, b % 3));
            }
        } catch (UnsupportedEncodingException e) {

        }
        return res;
    }
}
