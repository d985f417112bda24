/*
 * Checks that NumberToWords spells amounts in Spanish behind a "SON: " prefix, including the
 * shortened "un"/"veintiún" forms, "cien" against "ciento", "mil" without "un", and "un millón
 * de".
 */
package com.evnetra.drivin.app.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumberToWordsTest {

    @Test
    public void amountsReadAsTheReceiptWritesThemBeforePesos() {
        int[] amounts = {1, 15, 21, 31, 100, 101, 115, 1000, 1001, 21000, 100000, 403760, 1000000, 2500000, 21000001};
        String[] words = {"un", "quince", "veintiún", "treinta y un", "cien", "ciento un", "ciento quince", "mil",
                "mil un", "veintiún mil", "cien mil", "cuatrocientos tres mil setecientos sesenta", "un millón de",
                "dos millones quinientos mil", "veintiún millones un"};
        for (int i = 0; i < amounts.length; i++) {
            // Both the constructor and convertirLetras take the same amount.
            assertEquals("SON: " + words[i], new NumberToWords(amounts[i]).convertirLetras(amounts[i]));
        }
    }
}
