/*
 * A title bar inflated from the navigation_bar layout, with a title that shows either text or an
 * icon, an optional detail line, and left, middle and right buttons. Which buttons should show is
 * kept as a bit mask in buttonFlags, seeded from the inflated views' visibility and turned into
 * actual visibilities by applyButtonFlags after every change. The left button finishes the hosting
 * Activity when the context is one, and each button view can be swapped or given a font icon.
 */
package de.ixlavan.sophia.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.ixlavan.sophia.R;

public class NavigationBar extends FrameLayout {
    private static final String LOG_TAG = "NavigationBar";

    /**
     * Bit flags that can be combined; ALL_BUTTONS is all three OR-ed together and masks stray bits
     * in the setters.
     */
    public final static int LEFT_BUTTON = 0x0001;
    public final static int MIDDLE_BUTTON = 0x0002;
    public final static int RIGHT_BUTTON = 0x0004;

    public final static int ALL_BUTTONS = 0x0007;

    private View leftButton;
    private View middleButton;
    private View rightButton;

    /**
     * Holds the requested buttons, not the final visibility: applyButtonFlags may still render an
     * unrequested button INVISIBLE to keep its space.
     */
    private int buttonFlags = 0;

    public NavigationBar(Context context) {
        super(context);
        init(context);
    }

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(final Context context) {
        inflate(context, R.layout.navigation_bar, this);

        leftButton = findViewById(R.id.navbar_left_button);
        // Only an Activity context can be finished, so with any other context the left button gets
        // no click action.
        if (context instanceof Activity) {
            leftButton.setClickable(true);
            leftButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) context).finish();
                }
            });
        }

        middleButton = findViewById(R.id.navbar_middle_button);
        rightButton = findViewById(R.id.navbar_right_button);

        // Starts from the layout's own visibility, which applyButtonFlags then normalizes.
        if (leftButton.getVisibility() == View.VISIBLE) {
            buttonFlags |= LEFT_BUTTON;
        }
        if (middleButton.getVisibility() == View.VISIBLE) {
            buttonFlags |= MIDDLE_BUTTON;
        }
        if (rightButton.getVisibility() == View.VISIBLE) {
            buttonFlags |= RIGHT_BUTTON;
        }

        applyButtonFlags();
    }

    public void setTitle(CharSequence text) {
        if (text == null) {
            text = "";
        }

        TextView title = findViewById(R.id.navbar_title);
        title.setText(text);

        // clear image icon on title
        title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    public void setTitle(int iconResId) {
        TextView title = findViewById(R.id.navbar_title);
        title.setText("");
        title.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);

    }

    /**
     * Any orientation other than portrait picks the landscape icon.
     */
    public void setTitle(int portraitResId, int landscapeResId) {
        setTitle(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                portraitResId :
                landscapeResId);
    }

    public void setDetailText(String text) {
        TextView details = findViewById(R.id.navbar_details);

        // Null hides the line entirely; an empty string still shows it.
        if (text == null) {
            details.setVisibility(GONE);
        } else {
            details.setText(text);
            details.setVisibility(VISIBLE);
        }
    }

    public View getLeftButton() {
        return leftButton;
    }

    public View getMiddleButton() {
        return middleButton;
    }

    public View getRightButton() {
        return rightButton;
    }

    public NavigationBar setVisibleButtons(int buttonFlags) {
        // Bits outside the three buttons are dropped, e.g. 0x000F becomes 0x0007.
        this.buttonFlags = buttonFlags & ALL_BUTTONS;
        applyButtonFlags();
        return this;
    }

    /**
     * Adds or removes bits without touching the others: flags 0x0007 with (MIDDLE_BUTTON, false)
     * gives 0x0005.
     */
    public NavigationBar setButtonVisibility(int buttonFlags, boolean visible) {
        if (visible) {
            this.buttonFlags = this.buttonFlags | (buttonFlags & ALL_BUTTONS);
        } else {
            this.buttonFlags = this.buttonFlags & ~(buttonFlags & ALL_BUTTONS);
        }
        applyButtonFlags();
        return this;
    }

    private void applyButtonFlags() {
        boolean leftVisible = (buttonFlags & LEFT_BUTTON) != 0;
        boolean middleVisible = (buttonFlags & MIDDLE_BUTTON) != 0;
        boolean rightVisible = (buttonFlags & RIGHT_BUTTON) != 0;
        // Examples: only LEFT gives left VISIBLE, middle INVISIBLE, right GONE; only RIGHT gives
        // left INVISIBLE, middle GONE, right VISIBLE; no flags leave all three GONE.
        int middle = (leftVisible && (!middleVisible && !rightVisible)) ? INVISIBLE : middleVisible ? VISIBLE : GONE;
        // a hidden left button keeps its space while other buttons are shown
        int left = middleVisible || rightVisible ? (leftVisible ? VISIBLE : INVISIBLE) : (leftVisible ? VISIBLE : GONE);

        leftButton.setVisibility(left);
        middleButton.setVisibility(middle);
        rightButton.setVisibility(rightVisible ? VISIBLE : GONE);
    }

    /**
     * Only single button ids are accepted; a combined mask such as ALL_BUTTONS returns unchanged.
     * The new view takes the old one's place in the container holding that button, reuses its
     * layout params and copies its visibility. The click listener init put on the left button
     * stays with the old view.
     */
    public NavigationBar setButton(int buttonId, View btn, boolean useBtnLayout) {
        if (buttonId != LEFT_BUTTON && buttonId != MIDDLE_BUTTON && buttonId != RIGHT_BUTTON) {
            return this;
        }

        View oldBtn;
        switch (buttonId) {
            case LEFT_BUTTON:
                oldBtn = leftButton;
                leftButton = btn;
                break;
            case MIDDLE_BUTTON:
                oldBtn = middleButton;
                middleButton = btn;
                break;
            case RIGHT_BUTTON:
                oldBtn = rightButton;
                rightButton = btn;
                break;
            default:
                return this;
        }

        ViewGroup parent = findViewById(buttonId == LEFT_BUTTON ?
                R.id.navbar_container :
                R.id.navbar_extra_buttons);
        parent.removeView(oldBtn);

        // These are the old button's own params object, so forcing WRAP_CONTENT also changes it.
        ViewGroup.LayoutParams params = oldBtn.getLayoutParams();
        if (!useBtnLayout) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        parent.addView(btn, params);
        btn.setVisibility(oldBtn.getVisibility());

        return this;
    }

    /**
     * Clickability is set on whichever button views are current, including ones swapped in by
     * setButton.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // propagate state to buttons
        leftButton.setClickable(enabled);
        middleButton.setClickable(enabled);
        rightButton.setClickable(enabled);
    }

    /**
     * The resource is the text of a FontIcon glyph; buttons of other types and unknown ids, which
     * are logged, are left unchanged.
     */
    public NavigationBar setButtonIcon(int buttonId, @StringRes int iconResId) {
        View button = null;

        switch (buttonId) {
            case LEFT_BUTTON:
                button = leftButton;
                break;
            case MIDDLE_BUTTON:
                button = middleButton;
                break;
            case RIGHT_BUTTON:
                button = rightButton;
                break;
            default:
                Log.w(LOG_TAG, "Invalid button id: " + buttonId);
        }

        if (button instanceof FontIcon) {
            // set text on font icon
            ((FontIcon) button).setText(iconResId);
        }

        return this;
    }
}
