/*
 * Formats Brazilian CPF input as the user types by stripping separators, then rebuilding the
 * dotted and hyphenated form from the digits. onTextChanged computes the new text into
 * updatedText, and afterTextChanged writes it back into the field. The editing flag keeps that
 * write-back from being formatted again.
 */
package br.gov.tordetra.smartcert.ui.utils;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Locale;

public class CPFFormatterTextWatcher implements TextWatcher {

    /**
     * Every limit counts digits after dots and hyphens are removed; below four digits there is
     * nothing to separate, because the first group is three digits long.
     */
    public static final int MIN_FORMAT_LENGTH = 4;
    public static final int FIRST_FORMATTER_CARACTER_LIMIT = 6;
    public static final int SECOND_FORMATTER_CARACTER_LIMIT = 9;
    public static final int MAX_FORMAT_LENGTH = 11;
    /**
     * True only while afterTextChanged rewrites the Editable, whose clear and insert fire this
     * watcher's callbacks again.
     */
    private boolean editing;
    /**
     * Last text produced here; when the field already shows it, onTextChanged keeps it as it is.
     */
    private String updatedText;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        Locale locale = new Locale("pt", "BR");

        if (!s.toString().equals(updatedText) && !editing) {
            // Reformatting always starts from plain digits, so separators typed by the user or
            // left from the last pass never pile up.
            String userInput = s.toString().replaceAll("[\\.\\-]", "");

            int inputLength = userInput.length();
            // Short or overlong input is stored without separators; for example, "12" stays "12",
            // and twelve digits stay unformatted.
            if(inputLength < MIN_FORMAT_LENGTH || inputLength > MAX_FORMAT_LENGTH){
                updatedText = userInput;
                return;
            }

            if (inputLength <= FIRST_FORMATTER_CARACTER_LIMIT) {
                // For example, "12345" (5 digits) becomes "123.45".
                updatedText = String.format(locale, "%s.%s", userInput.substring(0, 3),
                        userInput.substring(3));
            } else if (inputLength <= SECOND_FORMATTER_CARACTER_LIMIT) {
                // For example, "1234567" becomes "123.456.7".
                updatedText = String.format(locale, "%s.%s.%s", userInput.substring(0, 3),
                        userInput.substring(3, 6), userInput.substring(6));
            } else {
                // For example, "12345678901" becomes "123.456.789-01".
                updatedText = String.format(locale, "%s.%s.%s-%s", userInput.substring(0, 3),
                        userInput.substring(3, 6), userInput.substring(6, 9),
                        userInput.substring(9));
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Without the flag, clear and insert would trigger this method again while it is running.
        if (!editing) {
            editing = true;
            s.clear();
            s.insert(0, updatedText);
            editing = false;
        }
    }

}
