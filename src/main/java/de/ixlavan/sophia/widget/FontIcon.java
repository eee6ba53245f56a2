package de.ixlavan.sophia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A button whose icon is its text.
 */
public class FontIcon extends TextView {

    public FontIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clickable so the view takes press states and clicks like a button.
        setClickable(true);
    }
}
