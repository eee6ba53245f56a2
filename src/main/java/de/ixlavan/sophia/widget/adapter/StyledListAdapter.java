/*
 * Extends ArrayAdapter with rows built in code. Each row is a horizontal layout of one fixed
 * height holding a weighted text from the subclass's getText and, if the template enables it, a
 * square decoration image. The decoration carries a tag from getDecorationTag, so one shared click
 * listener can tell the rows apart. ListView uses getRowHeight to reserve room for its minimum
 * rows, so the two heights must stay in step.
 */
package de.ixlavan.sophia.widget.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ixlavan.sophia.widget.ListItemStyle;

import java.util.List;

/**
 * Rows of one fixed height, each a text and, when the template enables it, a decoration image.
 */
public abstract class StyledListAdapter<T> extends ArrayAdapter<T> {

    /**
     * Height in density-independent pixels; getRowHeight converts it to real pixels.
     */
    private static final int ROW_HEIGHT_DP = 56;

    public static class ListItemTemplate {
        public ListItemStyle style = ListItemStyle.CLASSIC;
        public boolean enableDecoration;
        public int decorationResourceID;
    }

    private ListItemTemplate listItemTemplate = new ListItemTemplate();

    private View.OnClickListener decorationClickListener;

    public StyledListAdapter(Context context, List<T> items) {
        // Resource id 0 because getView is overridden and never inflates a layout.
        super(context, 0, items);
    }

    public static int getRowHeight(Context context) {
        // Example: 56dp at density 2.75 is 154px after rounding.
        return Math.round(ROW_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
    }

    public void setListItemTemplate(ListItemTemplate listItemTemplate) {
        // Read on each getView, so rows built afterwards follow the new template.
        this.listItemTemplate = listItemTemplate;
    }

    public void setDecorationClickListener(View.OnClickListener listener) {
        this.decorationClickListener = listener;
    }

    protected abstract String getText(T item);

    /**
     * The tag of the item's decoration view, which its click listener reads.
     */
    protected Object getDecorationTag(T item) {
        return item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        int rowHeight = getRowHeight(context);
        T item = getItem(position);

        // convertView is not used, so a fresh row is built on every call.
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));

        TextView text = new TextView(context);
        text.setText(getText(item));
        text.setTextSize(18);
        // Horizontal padding is a quarter of the row height, so a 112px row gets 28px on each
        // side.
        text.setPadding(rowHeight / 4, 0, rowHeight / 4, 0);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        if (listItemTemplate.enableDecoration) {
            ImageView decoration = new ImageView(context);
            decoration.setImageResource(listItemTemplate.decorationResourceID);
            decoration.setScaleType(ImageView.ScaleType.CENTER);
            decoration.setTag(getDecorationTag(item));
            // One listener is shared by all rows and tells them apart by the view's tag.
            decoration.setOnClickListener(decorationClickListener);
            // Square, one row height on each side.
            row.addView(decoration, new LinearLayout.LayoutParams(rowHeight, rowHeight));
        }
        return row;
    }
}
