/*
 * Lays out a RecyclerView list as three runs in order: header views, then data items of type M,
 * then footer views. getItemCount and getItemViewType split each adapter position using the sizes
 * of headerViews and items. onBindViewHolder uses the same split to choose a header, a footer, or
 * a data index that it passes to the subclass's onBindItemView. Header and footer views are placed
 * inside FrameLayout holders created in onCreateViewHolder, while data rows come from the
 * subclass's onCreateItemView. The add and remove methods change a list and send the matching
 * notify call so positions stay consistent.
 */
package com.draviza.sdk.customerservice;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply only the data-row holder and its binding; onCreateViewHolder calls
 * onCreateItemView for every view type other than TYPE_HEADER and TYPE_FOOTER.
 */
public abstract class HeaderFooterAdapter<M> extends RecyclerView.Adapter {
    private final String logTag;
    protected List<View> footerViews = new ArrayList<>();
    protected List<View> headerViews = new ArrayList<>();
    /**
     * Backing list for data rows; setData assigns the caller's list object here, and getData and
     * getDataItems return this same list, so outside edits change what the adapter shows without
     * any notify call.
     */
    protected List<M> items = new ArrayList<>();
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_FOOTER = 2;
    public static final int TYPE_ITEM = 3;

    /**
     * Holder for header and footer positions; the constructor casts its root to FrameLayout, so it
     * must be built around a FrameLayout, as onCreateViewHolder does.
     */
    public class ContainerViewHolder extends RecyclerView.ViewHolder {
        FrameLayout container;

        public ContainerViewHolder(View v) {
            super(v);
            container = (FrameLayout) v;
        }
    }

    public HeaderFooterAdapter() {
        logTag = getClass().getSimpleName();
    }

    public abstract RecyclerView.ViewHolder onCreateItemView(ViewGroup parent, int viewType);

    public abstract void onBindItemView(RecyclerView.ViewHolder viewHolder, int position);

    /**
     * Makes v the only child of the holder's frame. A View can have only one parent, so its
     * current parent is emptied first with removeAllViews, which drops every child of that parent
     * and not only v; the first branch also clears a view bound earlier when the holder is
     * recycled.
     */
    private void attachToContainer(ContainerViewHolder vh, View v) {
        if (vh.container.getChildCount() > 0) {
            vh.container.removeAllViews();
            if (v.getParent() != null) {
                ((ViewGroup) v.getParent()).removeAllViews();
            }
            vh.container.addView(v);
            return;
        }
        if (v.getParent() != null) {
            ((ViewGroup) v.getParent()).removeAllViews();
        }
        vh.container.addView(v);
    }

    /**
     * A header's adapter position equals its index, so the new header sits at headerViews.size() -
     * 1, for example 0 for the first header; a header already in the list is ignored.
     */
    public void addHeaderView(View header) {
        if (!headerViews.contains(header)) {
            headerViews.add(header);
            notifyItemInserted(headerViews.size() - 1);
        }
    }

    public List<M> getData() {
        return items;
    }

    /**
     * Footer positions start after all headers and items: with 1 header and 4 items, footer index
     * 0 is position 5. The position is computed before the removal because indexOf needs the
     * footer still in the list, and the view is then detached from its frame.
     */
    public void removeFooterView(View footer) {
        if (footerViews.contains(footer)) {
            notifyItemRemoved((headerViews.size() + items.size()) + footerViews.indexOf(footer));
            footerViews.remove(footer);
            if (footer.getParent() != null) {
                ((ViewGroup) footer.getParent()).removeView(footer);
            }
        }
    }

    /**
     * A header's position is its index, taken before removal for the same reason as in
     * removeFooterView.
     */
    public void removeHeaderView(View header) {
        if (this.headerViews.contains(header)) {
            notifyItemRemoved(headerViews.indexOf(header));
            headerViews.remove(header);
            if (header.getParent() != null) {
                ((ViewGroup) header.getParent()).removeView(header);
            }
        }
    }

    /**
     * Pairs with hideFooterView, which uses INVISIBLE, so the footer keeps its space while hidden;
     * a footer not yet added is added instead.
     */
    public void showFooterView(View footer) {
        if (footerViews.contains(footer)) {
            footer.setVisibility(View.VISIBLE);
        } else {
            addFooterView(footer);
        }
    }

    @Override
    public int getItemCount() {
        return (headerViews.size() + items.size()) + footerViews.size();
    }

    /**
     * With 2 headers and 3 items, positions 0-1 are headers, 2-4 are items, and 5 onward are
     * footers.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < headerViews.size()) {
            return TYPE_HEADER;
        }
        if (position >= headerViews.size() + items.size()) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View v;
        if (position < headerViews.size()) {
            v = headerViews.get(position);
            attachToContainer((ContainerViewHolder) holder, v);
        } else if (position >= headerViews.size() + items.size()) {
            // Subtracts both earlier runs: with 2 headers and 3 items, position 6 maps to
            // footerViews index 1.
            v = footerViews.get((position - items.size()) - headerViews.size());
            attachToContainer((ContainerViewHolder) holder, v);
        } else {
            // The subclass receives an index into items, not the adapter position.
            onBindItemView(holder, position - headerViews.size());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header and footer holders are empty frames that are filled at bind time, so any header
        // or footer view can be shown in any of them.
        if (viewType == TYPE_HEADER || viewType == TYPE_FOOTER) {
            FrameLayout frameLayout = new FrameLayout(parent.getContext());
            frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new ContainerViewHolder(frameLayout);
        }
        return onCreateItemView(parent, viewType);
    }

    public void hideFooterView(View footer) {
        if (footerViews.contains(footer)) {
            footer.setVisibility(View.INVISIBLE);
        }
    }

    public int getHeaderCount() {
        return headerViews.size();
    }

    public void removeDataItem(int position) {
        // Accepts only adapter positions inside the items run: with 1 header and 2 items,
        // positions 1 and 2 remove items 0 and 1, and any other position is ignored.
        if (position > headerViews.size() - 1 && position <= (headerViews.size() + items.size()) - 1) {
            items.remove(position - headerViews.size());
            notifyItemRemoved(position);
        }
    }

    public int getFooterCount() {
        return footerViews.size();
    }

    public int getDataCount() {
        return items.size();
    }

    public List<M> getDataItems() {
        return items;
    }

    public void insertHeaderView(View header, int index) {
        // An index equal to the header count appends the header; an out-of-range index or a header
        // already present is ignored.
        if (index >= 0 && index <= headerViews.size() && !headerViews.contains(header)) {
            headerViews.add(index, header);
            notifyItemInserted(index);
        }
    }

    public void addFooterView(View footer) {
        if (!footerViews.contains(footer)) {
            footerViews.add(footer);
            // The new footer is last, so its position is getItemCount() - 1.
            notifyItemInserted(((headerViews.size() + items.size()) + footerViews.size()) - 1);
        } else {
            footer.setVisibility(View.VISIBLE);
        }
    }

    public M getItem(int position) {
        return items.get(position);
    }

    /**
     * A null list keeps the current items but still triggers a full refresh.
     */
    public void setData(List<M> data) {
        if (data != null) {
            items = data;
        }
        notifyDataSetChanged();
    }

    /**
     * index refers to items, not to an adapter position; the whole list is refreshed.
     */
    public void addItem(int index, M item) {
        items.add(index, item);
        notifyDataSetChanged();
    }

    /**
     * Sends no notify call itself; resetForm relies on the following addItem call to refresh.
     */
    public void clearData() {
        items.clear();
    }
}
