package com.clj.qilitech1.operation.fragment;

import android.text.InputFilter;
import android.text.Spanned;

import java.io.UnsupportedEncodingException;

/**
 * Keeps a name within max bytes of GBK, the encoding it is sent to the meter in (8 bytes for a
 * group name, 10 for a sample name). ASCII takes one byte and a Chinese character two; typed or
 * pasted characters that would go past the limit are cut.
 */
public class CustomCoinNameFilter implements InputFilter {
    private final int max;

    public CustomCoinNameFilter(int max) {
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Bytes left once the text outside the replaced range is counted.
        int keep = max - gbkLength(dest.subSequence(0, dstart)) - gbkLength(dest.subSequence(dend, dest.length()));
        int i = start;
        while (i < end) {
            int next = i + Character.charCount(Character.codePointAt(source, i));
            int n = gbkLength(source.subSequence(i, next));
            if (n > keep) {
                break;
            }
            keep -= n;
            i = next;
        }
        // null keeps the input as it is.
        return i == end ? null : source.subSequence(start, i);
    }

    private static int gbkLength(CharSequence s) {
        try {
            return s.toString().getBytes("GBK").length;
        } catch (UnsupportedEncodingException e) {
            return s.length() * 2;
        }
    }
}
