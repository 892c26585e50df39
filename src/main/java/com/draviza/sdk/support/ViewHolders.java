package com.draviza.sdk.support;

import android.util.SparseArray;
import android.view.View;

/**
 * Finds a list row's child views once and caches them in a SparseArray kept as the row's tag.
 */
public class ViewHolders {

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View row, int id) {
        SparseArray<View> holder = (SparseArray<View>) row.getTag();
        if (holder == null) {
            holder = new SparseArray<>();
            row.setTag(holder);
        }
        View child = holder.get(id);
        if (child == null) {
            child = row.findViewById(id);
            holder.put(id, child);
        }
        return (T) child;
    }
}
