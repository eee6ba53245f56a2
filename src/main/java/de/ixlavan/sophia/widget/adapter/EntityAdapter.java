/*
 * Fills StyledListAdapter rows with each entity's display name as the row text, keeping the item
 * itself as the decoration tag.
 */
package de.ixlavan.sophia.widget.adapter;

import android.content.Context;

import de.ixlavan.sophia.model.SACOEntity;

import java.util.List;

/**
 * Shows each entity's display name.
 */
public class EntityAdapter<T extends SACOEntity> extends StyledListAdapter<T> {

    public EntityAdapter(Context context, List<T> items) {
        super(context, items);
    }

    @Override
    protected String getText(T item) {
        return item.getDisplayName();
    }
}
