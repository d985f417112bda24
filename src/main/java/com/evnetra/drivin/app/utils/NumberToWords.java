package com.evnetra.drivin.app.utils;

/**
 * Writes an amount in Spanish words for a receipt, in the form the caller completes with
 * " pesos.": 1250 gives "SON: mil doscientos cincuenta", 21 gives "SON: veintiún" and 2000000
 * gives "SON: dos millones de".
 */
public class NumberToWords {

    private static final String[] UNITS = {"", "uno", "dos", "tres", "cuatro", "cinco", "seis",
            "siete", "ocho", "nueve", "diez", "once", "doce", "trece", "catorce", "quince",
            "dieciséis", "diecisiete", "dieciocho", "diecinueve", "veinte", "veintiuno", "veintidós",
            "veintitrés", "veinticuatro", "veinticinco", "veintiséis", "veintisiete", "veintiocho",
            "veintinueve"};
    private static final String[] TENS = {"", "", "", "treinta", "cuarenta", "cincuenta",
            "sesenta", "setenta", "ochenta", "noventa"};
    private static final String[] HUNDREDS = {"", "ciento", "doscientos", "trescientos",
            "cuatrocientos", "quinientos", "seiscientos", "setecientos", "ochocientos",
            "novecientos"};

    /**
     * The callers build one per amount and pass the same amount to convertirLetras.
     */
    public NumberToWords(int number) {
    }

    public String convertirLetras(int number) {
        long n = Math.abs((long) number);
        String words = n == 0 ? "cero" : apocope(millions(n));
        if (n != 0 && n % 1000000 == 0) {
            // "un millón de pesos", "dos millones de pesos"
            words += " de";
        }
        return "SON: " + (number < 0 ? "menos " : "") + words;
    }

    private static String millions(long n) {
        long m = n / 1000000;
        long rest = n % 1000000;
        String words = "";
        if (m == 1) {
            words = "un millón";
        } else if (m > 1) {
            words = apocope(thousands(m)) + " millones";
        }
        return join(words, thousands(rest));
    }

    private static String thousands(long n) {
        long t = n / 1000;
        String words = t == 0 ? "" : t == 1 ? "mil" : apocope(hundreds((int) t)) + " mil";
        return join(words, hundreds((int) (n % 1000)));
    }

    private static String hundreds(int n) {
        if (n == 100) {
            return "cien";
        }
        int tens = n % 100;
        String words = tens < 30 ? UNITS[tens]
                : TENS[tens / 10] + (tens % 10 == 0 ? "" : " y " + UNITS[tens % 10]);
        return join(HUNDREDS[n / 100], words);
    }

    /**
     * "uno" before a noun ("mil", "millones", "pesos") becomes "un": veintiuno gives veintiún.
     */
    private static String apocope(String words) {
        if (words.endsWith("veintiuno")) {
            return words.substring(0, words.length() - 3) + "ún";
        }
        if (words.endsWith("uno")) {
            return words.substring(0, words.length() - 1);
        }
        return words;
    }

    private static String join(String a, String b) {
        return a.isEmpty() ? b : b.isEmpty() ? a : a + " " + b;
    }
}
