/*
 * Builds a vertical layout in code: a banner frame, with an image and title and detail texts laid
 * over its bottom, sits above a platform list that takes the remaining height. Callers set the
 * adapter, the item listener and the banner contents. onMeasure then caps the banner image's
 * height so that the configured minimum rows still fit below it, but no more rows than the adapter
 * holds.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ixlavan.sophia.widget.adapter.StyledListAdapter;

/**
 * A list of rows under an optional image banner with a title and a detail line. The banner gives
 * way so that at least the minimum number of rows stays in view.
 */
public class ListView<T> extends LinearLayout {

    public interface OnItemClickListener<T> {
        void onItemClick(T item);
    }

    private final FrameLayout banner;
    private final ImageView bannerImage;
    private final TextView bannerTitle;
    private final TextView bannerDetails;
    /**
     * Fully qualified because this class shadows the platform ListView name.
     */
    private final android.widget.ListView list;

    private StyledListAdapter<T> adapter;
    /**
     * Zero until set, so no room is reserved for rows and the banner image may take the full
     * height.
     */
    private int minimumVisibleRows;

    public ListView(Context context) {
        super(context);
        setOrientation(VERTICAL);

        bannerImage = new ImageView(context);
        bannerImage.setAdjustViewBounds(true);
        // adjustViewBounds keeps the image's aspect ratio, and the max height from onMeasure
        // bounds it.
        bannerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bannerTitle = new TextView(context);
        bannerTitle.setTextSize(24);
        bannerDetails = new TextView(context);

        LinearLayout bannerTexts = new LinearLayout(context);
        bannerTexts.setOrientation(VERTICAL);
        // These padding values are raw pixels, not dp.
        bannerTexts.setPadding(24, 0, 24, 16);
        bannerTexts.addView(bannerTitle);
        bannerTexts.addView(bannerDetails);

        banner = new FrameLayout(context);
        // Hidden until setImageBanner, so title and details set on their own do not show a banner.
        banner.setVisibility(GONE);
        banner.addView(bannerImage, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        banner.addView(bannerTexts, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        list = new android.widget.ListView(context);
        // Zero height with weight 1 makes the list fill whatever height the banner leaves.
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Shows the image file of the given file URI as the banner.
     */
    public void setImageBanner(Uri imageUri) {
        // Only the URI's path is used, so it must name a local file; decodeFile returns null when
        // it cannot decode, which leaves the image empty.
        bannerImage.setImageBitmap(BitmapFactory.decodeFile(imageUri.getPath()));
        banner.setVisibility(VISIBLE);
    }

    public void setBannerTitle(String title) {
        bannerTitle.setText(title);
    }

    public void setBannerDetails(String details) {
        bannerDetails.setText(details);
    }

    public void setBannerTitleColors(int titleColor, int detailColor) {
        bannerTitle.setTextColor(titleColor);
        bannerDetails.setTextColor(detailColor);
    }

    public void setBannerDoubleTapListener(DoubleTapListener listener) {
        // The DoubleTapListener consumes all touches on the banner.
        banner.setOnTouchListener(listener);
    }

    public void setMinimumVisibleRows(int rows) {
        minimumVisibleRows = rows;
        requestLayout();
    }

    public void setAdapter(StyledListAdapter<T> adapter) {
        this.adapter = adapter;
        list.setAdapter(adapter);
    }

    /**
     * The listener asks the adapter for the tapped item, so it may be set before the adapter.
     */
    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        list.setOnItemClickListener((parent, view, position, id) -> listener.onItemClick(adapter.getItem(position)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED height has no size to split, so the image keeps whatever max height it
        // had before.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int rows = adapter == null ? 0 : Math.min(minimumVisibleRows, adapter.getCount());
            // Example: minimum 3 rows and 5 items, a 56dp row at density 2 is 112px, and with a
            // 2px divider 3 × 114 = 342px is reserved, so in 1000px the image may be at most 658px
            // tall.
            int rowsHeight = rows * (StyledListAdapter.getRowHeight(getContext()) + list.getDividerHeight());
            // Clamped at zero when the rows need more than the whole available height.
            bannerImage.setMaxHeight(Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - rowsHeight));
        }
        // The cap must be set before the children are measured here, or it would only apply on the
        // next pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
