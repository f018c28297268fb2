package br.gov.tordetra.smartcert.utils;

import br.gov.tordetra.smartcert.Environment;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats dates for display with the patterns of Environment, in the device's default time zone.
 */
public class Dates {

    /**
     * Date and time, "dd/MM/yyyy HH:mm:ss": characters 0-10 are the date and 11-19 the time.
     */
    public static String formatUsingDefaultPattern(Date date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(Environment.DATE_PATTERN).format(date);
    }

    /**
     * Date only, "dd/MM/yyyy".
     */
    public static String formatUsingDefaultOnlyDatePattern(Date date) {
        return new SimpleDateFormat(Environment.DATE_ONLY_PATTERN).format(date);
    }
}
