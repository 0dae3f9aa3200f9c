package com.gallalio.android.BlueSPP;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that, in hex mode, lets only hex digits and spaces be typed, e.g. "0A ff 7".
 */
public class HexEditText extends EditText {
    private static final InputFilter HEX_FILTER = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if ("0123456789abcdefABCDEF ".indexOf(c) >= 0) {
                    kept.append(c);
                }
            }
            // null keeps the input as it is when nothing was dropped.
            return kept.length() == end - start ? null : kept;
        }
    };

    public HexEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHexMode(boolean hexMode) {
        setFilters(hexMode ? new InputFilter[] { HEX_FILTER } : new InputFilter[0]);
    }
}
