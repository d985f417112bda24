/*
 * Hands out 20 fixed ARGB colours in shuffled rounds, so no colour repeats until all of them have
 * been used.
 */
package com.evnetra.drivin.app.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Stack;

public class RandomColors {
    /**
     * Each colour sits in exactly one stack: colors holds those not yet given out in the current
     * round, and recycle holds those already returned.
     */
    private Stack<Integer> colors, recycle;

    public RandomColors() {
        colors = new Stack<Integer>();
        recycle = new Stack<Integer>();
        Integer[] c = new Integer[20];
        c[0] = 0xFFF44336;
        c[1] = 0xFFE91E63;
        c[2] = 0xFF9C27B0;
        c[3] = 0xFF673AB7;
        c[4] = 0xFF3F51B5;
        c[5] = 0xFF2196F3;
        c[6] = 0xFF03A9F4;
        c[7] = 0xFF00BCD4;
        c[8] = 0xFF009688;
        c[9] = 0xFF4CAF50;
        c[10] = 0xFF8BC34A;
        c[11] = 0xFFCDDC39;
        c[12] = 0xFFFFEB3B; //Yellow
        c[13] = 0xFFFFC107;
        c[14] = 0xFFFF9800;
        c[15] = 0xFFFF5722;
        c[16] = 0xFF795548;
        c[17] = 0xFF9E9E9E;
        c[18] = 0xFF607D8B;
        c[19] = 0xFF333333;
        recycle.addAll(Arrays.asList(c));
    }

    public int getColor() {
        // When a round is used up, all returned colours move back and are shuffled, so every 20
        // calls return each colour once.
        if (colors.size() == 0) {
            while (!recycle.isEmpty()) colors.push(recycle.pop());
            Collections.shuffle(colors);
        }
        Integer res = colors.pop();
        recycle.push(res);
        return res;
    }
}
