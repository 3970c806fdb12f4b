package it.garnotix.self_db.util;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {

    private static final String DATE_PATTERN = "dd/MM/yyyy HH:mm";

    /**
     * Builds the stored "dated message": the date of the millisecond timestamp, the title and, on
     * the next line, the message, e.g. "31/12/2020 23:59: Title\nMessage". A timestamp that is not
     * a number is shown as it is.
     */
    public static String composeDatedTitleWithMessage(String timestampMillis, String title, String message) {
        String date;
        try {
            // The device time zone is used, and the formatter is created on each call because
            // SimpleDateFormat is not thread-safe.
            date = new SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).format(new Date(Long.parseLong(timestampMillis)));
        } catch (NumberFormatException e) {
            // Long.parseLong(null) also throws NumberFormatException, so a null timestamp prints
            // as "null".
            date = timestampMillis;
        }
        return date + ": " + title + "\n" + message;
    }

    /**
     * The UTF-8 bytes of the string, e.g. the 16 bytes of a 16-character AES key.
     */
    public static byte[] stringToByteArray(String string) {
        // Any non-null string converts; a character outside ASCII takes more than one byte.
        return string.getBytes(StandardCharsets.UTF_8);
    }
}
