package com.neo.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Masks where each '#' stands for one digit and every other character is written as it is.
 */
public class Mask {

    /**
     * Returns a watcher, for the caller to add to edt, that rewrites the typed digits into the
     * '#' places of mask. Digits beyond the mask are dropped.
     */
    public static TextWatcher insert(final String mask, final EditText edt) {
        return new TextWatcherAdapter() {
            private boolean updating = false;

            @Override
            public void afterTextChanged2(Editable editable) {
                if (updating) return;
                String masked = format(mask, editable.toString());
                if (!masked.equals(editable.toString())) {
                    updating = true;
                    edt.setText(masked);
                    edt.setSelection(masked.length());
                    updating = false;
                }
            }
        };
    }

    /**
     * 11 digits give "(11)98765-4321", 9 or 10 give "(11)3333-4444", fewer give "3333-4444".
     */
    public static String dynamicFoneMask(String fone) {
        int length = digits(fone).length();
        if (length > 10) return format("(##)#####-####", fone);
        if (length > 8) return format("(##)####-####", fone);
        return format("####-####", fone);
    }

    /**
     * More than 11 digits are a CNPJ, "12.345.678/0001-90"; otherwise a CPF, "123.456.789-09".
     */
    public static String cpfCnpjMask(String cpfCnpj) {
        if (digits(cpfCnpj).length() > 11) return format("##.###.###/####-##", cpfCnpj);
        return format("###.###.###-##", cpfCnpj);
    }

    private static String digits(String value) {
        return value == null ? "" : Utils.onlyNumber(value);
    }

    /**
     * Writes the digits of value into mask, stopping after the last digit; null gives "".
     */
    private static String format(String mask, String value) {
        String digits = digits(value);
        StringBuilder masked = new StringBuilder();
        int i = 0;
        for (char c : mask.toCharArray()) {
            if (i >= digits.length()) break;
            masked.append(c == '#' ? digits.charAt(i++) : c);
        }
        return masked.toString();
    }
}
