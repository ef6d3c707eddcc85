package com.alnolia.dlmd;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import java.text.NumberFormat;
import java.util.Locale;

public class NumberFormatter {

    /**
     * The locale is shared process-wide, and until setLocale is called it is null.
     */
    private static Locale LOCALE;

    /**
     * Format the number according to the locale and show it
     *
     * @param number
     *            number to format
     * @return formatted number according to the locale
     */
    public static String formatNumber(long number) {

        if(LOCALE == null) {
            LOCALE = Locale.US;
        }
        NumberFormat format = NumberFormat.getCurrencyInstance(LOCALE);
        format.setMaximumFractionDigits(0);
        return format.format(number);

    }

    /**
     * Format the number with the locale's grouping and no currency symbol
     */
    public static String formatNumberWithoutCurrency(long number) {
        return numberFormat().format(number);
    }

    public static String formatNumberWithoutCurrencyInFloat(float number) {
        return numberFormat().format(number);
    }

    private static NumberFormat numberFormat() {
        if(LOCALE == null) {
            LOCALE = Locale.US;
        }
        return NumberFormat.getNumberInstance(LOCALE);
    }

    /**
     * Get current android locale and save it
     */
    public static void setLocale(Context context) {
        LOCALE = context.getResources().getConfiguration().locale ;
    }

    /**
     * Returns false for null or empty input. Otherwise the whole sequence must match
     * Patterns.EMAIL_ADDRESS.
     */
    public final static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

}
