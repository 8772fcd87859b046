/*
 * Text watcher that formats digits as a US phone number, using the mask with a country digit when
 * the text starts with a plus. It notes whether a change removes characters and captures the text
 * with mask literals stripped. After the change it rebuilds the mask from plain digits when
 * deleting. When typing it inserts missing literals and falls back to the stripped text if the
 * result no longer fits. The isEditing flag keeps its own edits to the Editable from re-entering
 * this logic.
 */
package com.zalrotia.sdk2.views;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import com.zalrotia.sdk2.utils.LvgViewUtils;

/**
 * Mask watcher for US based phone numbers: (888) 888-8888
 */

public class LvgMaskWatcher implements TextWatcher {

    private static final char MASK_CHAR = '#';
    private static final String MASK = "(###) ###-####";
    private static final String MASK_WITH_PLUS = "+# (###) ###-####";

    private String userInput;

    private boolean isEditing;
    private boolean isDeleting;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // A replacement shorter than the text it replaces counts as deleting.
        isDeleting = count > after;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (isEditing) {
            return;
        }
        // Stored for afterTextChanged, which restores it when the typed text breaks the mask.
        userInput = userInputWithoutMask(s, getMask(s));
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (isEditing) {
            return;
        }
        isEditing = true;

        String newMask = getMask(s);
        if (isDeleting) {
            addMaskIfNeeded(s, newMask);
            isEditing = false;
            return;
        }

        approveMaskIfNeeded(s, newMask);
        // Typing a after (12 gives (12a) once the literals are added; that fails the mask, so the
        // text becomes the stored 12a.
        if (!isMaskedInput(s, getMask(s))) {
            int len = s.length();
            s.replace(0, len, userInput, 0, userInput.length());
        }

        isEditing = false;
    }

    /**
     * Picks the eleven-slot mask when the text begins with a plus, else the ten-slot one.
     */
    public static String getMask(CharSequence input) {
        return input.length() > 0 && input.charAt(0) == '+' ? MASK_WITH_PLUS : MASK;
    }

    private static boolean shouldUseMask(CharSequence input) {
        String mask = getMask(input);
        int maxValidCharacters = 0;
        // True when the input, with plus signs removed, is no longer than the slot count: 10
        // without a plus, 11 with one.
        input = input.toString().replace("+", "");

        for (char maskChar : mask.toCharArray()) {
            if (maskChar == MASK_CHAR) {
                maxValidCharacters++;
            }
        }
        return input.length() <= maxValidCharacters;
    }

    /**
     * If mask was missed by last symbol - return it
     */
    private static void approveMaskIfNeeded(Editable s, String mask) {
        int len = s.length();
        if (len >= mask.length() || len <= 0) {
            return;
        }

        if (mask.charAt(len - 1) == s.charAt(len - 1)) {
            return;
        }

        // The next position is a literal. If the previous one is too, the whole literal run is
        // inserted before the last typed character, so typing 4 after (123 gives (123) 4;
        // otherwise the run is appended, so (123 becomes (123) with a trailing space.
        if (mask.charAt(len) != MASK_CHAR) {
            // find where the run of mask symbols around the input end begins
            int i = len;
            int start = i;
            for (; i > 0 && mask.charAt(i) != MASK_CHAR; i--) {
                start = i;
            }

            if (start < len && start > 0) {
                StringBuilder addition = new StringBuilder();
                do {
                    addition = addition.append(mask.charAt(start));
                    start++;
                } while (start < mask.length() && mask.charAt(start) != MASK_CHAR);
                s.insert(len - 1, addition);
                return;
            }

            do {
                s.append(mask.charAt(start));
                start++;
            } while (start < mask.length() && mask.charAt(start) != MASK_CHAR);
            return;
        }

        // The next position takes a digit, but the last typed character landed on a literal, so
        // that literal is inserted before it: 1 becomes (1.
        if (mask.charAt(len - 1) != MASK_CHAR) {
            s.insert(len - 1, mask, len - 1, len);
        }
    }

    private static void addMaskIfNeeded(Editable s, String mask) {
        int maxLength = s.toString().length();
        int inputLength = maxLength;

        // Reformats only text that fits the mask and holds only digits, with an optional leading
        // plus; anything else is left unchanged.
        if (inputLength > mask.length() || inputLength == 0) return;

        for (int i = 0; i < inputLength; i++) {
            char nextChar = s.charAt(i);

            if (nextChar == '+' && i == 0) {
                continue;
            }

            if (!isValidInput(nextChar)) {
                return;
            }
        }

        int maskIndex = 0;
        StringBuilder newValue = new StringBuilder();
        int inputIndex = s.charAt(0) == '+' ? 1 : 0;
        // Walks the mask, copying literals and filling each slot with the next digit, and stops
        // after the last digit: 1234 becomes (123) 4 and +1234 becomes +1 (234.
        do {
            char maskChar = mask.charAt(maskIndex);
            if (maskChar == MASK_CHAR) {
                newValue.append(s.charAt(inputIndex));
                inputIndex++;
            } else {
                newValue.append(maskChar);
            }
            maskIndex++;
        } while (maskIndex < mask.length() && inputIndex < inputLength);

        s.replace(0, s.length(), newValue.toString(), 0, newValue.length());
    }

    private static boolean isMaskedInput(Editable input, String mask) {
        //parse input
        int len = 0;
        int inputLen = input.toString().length();
        if (inputLen > mask.length()) {
            return false;
        }

        while (len < inputLen) {
            char nextInputChar = input.charAt(len);
            char nextMaskChar = mask.charAt(len);

            // A position passes when it equals the mask literal there, or holds a digit in a slot;
            // a digit on a literal position fails.
            if (nextMaskChar != MASK_CHAR && nextInputChar == nextMaskChar) {
                len++;
                continue;
            }

            if (nextMaskChar != MASK_CHAR || !isValidInput(nextInputChar)) {
                return false;
            }
            len++;
        }
        return true;
    }

    public static String userInputWithoutMask(CharSequence input, String mask) {
        int maxLength = input.toString().length();

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < maxLength; i++) {
            char nextChar = input.charAt(i);
            // Drops only characters that equal the mask literal at their position, keeping a
            // leading plus and anything past the mask: (12 gives 12.
            if (nextChar == '+' && i == 0) {
                result.append(nextChar);
            } else if (i >= mask.length()) {
                result.append(nextChar);
            } else {
                if (mask.charAt(i) == MASK_CHAR) {
                    result.append(nextChar);
                } else if (mask.charAt(i) != MASK_CHAR && mask.charAt(i) != nextChar) {
                    result.append(nextChar);
                }
            }
        }
        return result.toString();
    }

    private static boolean isValidInput(char c) {
        return Character.isDigit(c);
    }

    /**
     * The method will apply a mask to the given EditText {@code editText}, if there is something already inserted that
     * belongs to the mask
     * @param editText field whose text gets the mask
     */
    public static void updateMaskIfNeeded(final EditText editText) {
        String input = editText.getText().toString();
        if (!TextUtils.isEmpty(input)) {
            final String mask = getMask(input);
            Editable maskUserInput = editText.getText();
            // Applies only when the length fits the slots; addMaskIfNeeded then skips text that
            // already holds literals. The cursor moves to the end either way.
            if (shouldUseMask(input)) {
                addMaskIfNeeded(maskUserInput, mask);
            }
            LvgViewUtils.cursorToEnd(editText);
        }
    }
}
