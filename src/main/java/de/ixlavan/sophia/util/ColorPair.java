package de.ixlavan.sophia.util;

import android.util.Pair;

/**
 * Two colours, such as a banner's title and detail colours.
 */
public class ColorPair extends Pair<Integer, Integer> {

    /**
     * The ints are boxed into the Pair. In getTextColors, first is the title colour and second the
     * detail colour.
     */
    public ColorPair(int first, int second) {
        super(first, second);
    }
}
