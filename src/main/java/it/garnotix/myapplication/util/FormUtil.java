/*
 * Supplies input filters for text fields plus helpers for form checks, showing the keyboard and a
 * minimum-age test. Each filter follows the InputFilter contract: return null to accept the typed
 * text as is, an empty string to drop it, or other text to insert instead. The character filters
 * keep only allowed characters and return the reduced text only when something was removed. The
 * keyboard helper shows the input method only after the view accepts focus.
 */
package it.garnotix.myapplication.util;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormUtil {

    /**
     * Drops every insertion. Deletions still go through, because a deletion's source is already
     * empty and returning an empty string leaves it unchanged.
     */
    public static class NoInputFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            return "";
        }
    }

    public static class AllInputFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Returning null accepts every edit unchanged.
            return null;
        }
    }

    public static class EmailInputFilter implements InputFilter {
        /**
         * Each typed char is tested on its own, so the pattern is a single character class matched
         * against one-character strings.
         */
        Pattern p = Pattern.compile("[a-zA-Z0-9@.!#$%&'*+/=?`{|}~^_-]");
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            StringBuilder sb = new StringBuilder();


            for (int i=start;i<end;i++){
                char inputCharAsChar = source.charAt(i);
                Matcher matcher = p.matcher(String.valueOf(inputCharAsChar));
                if (matcher.matches()) {
                    sb.append(inputCharAsChar);
                }
            }

            // Equal lengths mean nothing was removed, and returning null then keeps the source
            // with its spans. Typing "a b" returns "ab", dropping the space.
            boolean allWereOk = sb.length() == (end-start);
            return allWereOk ? null : sb.toString();
        }
    }

    public static class AlphanumericInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder sb = new StringBuilder();
            for (int i=start;i<end;i++){
                char inputChar = source.charAt(i);
                if (Character.isLetterOrDigit(inputChar)) {
                    sb.append(inputChar);
                }
            }
            boolean allWereOk = sb.length() == (end-start);
            return allWereOk ? null : sb.toString();
        }
    }

    public static class AlphanumericInputFilterWithSpace implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder sb = new StringBuilder();
            for (int i=start;i<end;i++){
                char inputChar = source.charAt(i);
                if (Character.isLetterOrDigit(inputChar) || inputChar == ' ') {
                    sb.append(inputChar);
                }
            }
            boolean allWereOk = sb.length() == (end-start);
            return allWereOk ? null : sb.toString();
        }
    }

    public static class DecimalDigitsInputFilter implements InputFilter {

        private final Pattern mPattern;

        public DecimalDigitsInputFilter(int decimalDigits) {
            // With decimalDigits 3 the fraction allows up to 2 digits ({0,2}). decimalDigits must
            // be at least 1, because 0 produces {0,-1}, which Pattern.compile rejects.
            mPattern = Pattern.compile( "([0-9]+)?(([\\.\\,][0-9]{0," + (decimalDigits - 1) + "})?)||([\\.\\,])?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // The match runs on dest, the field's text before this edit, rather than on the text
            // the edit would produce.
            final Matcher matcher = mPattern.matcher(dest);
             return matcher.matches() ? null : "";

        }
    }

    public static boolean isPasswordTooShort(String password) {
        // Fewer than five characters counts as too short; a null password throws.
        return password.length() < 5;
    }

    public static boolean isEmailInvalid(CharSequence email) {
        // TextUtils.isEmpty treats both null and "" as empty, so either one is invalid before the
        // pattern runs.
        return  TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void showSoftKeyboard(View viewAfterFocus, Context context) {
        if (viewAfterFocus.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Without an input method service, nothing is shown.
            if (imm == null)
                return;
            imm.showSoftInput(viewAfterFocus, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void showOrangeWarningAndGoToView(String message, View viewAfterFocus, Context context) {
        ToastManager.showCenteredCustomToast(message, context);
        showSoftKeyboard(viewAfterFocus, context);
    }

    public static boolean isUserTooYoung(Date date) {
        Calendar c = Calendar.getInstance();
        // Compares against now minus 14 years in the default time zone; a date exactly 14 years
        // back is not after that point, so that user is not too young.
        c.add(Calendar.YEAR, -14);
        return date.after(c.getTime());
    }

}
