// Stand-in for the sticky-header grid library's adapter: outside code that no package registry
// serves. Written from this app's callers (StickGravityAdapter, frag_thuvien) only.
package com.codewaves.stickyheadergrid;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

/**
 * Stand-in adapter that lays sections out as one flat list for RecyclerView: each section is its
 * header followed by its items. With sections of 2 and 0 items the positions are header 0, item
 * (0, 0), item (0, 1), header 1. Subclasses answer per section and never see flat positions.
 */
public abstract class StickyHeaderGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Flat position of each section's header, in section order. Null until first built; rebuilt
     * from the section counts each time RecyclerView asks for the item count.
     */
    private int[] headerPositions;
    private int itemCount;

    public abstract int getSectionCount();

    public abstract int getSectionItemCount(int section);

    public abstract HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType);

    public abstract ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType);

    public abstract void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int section);

    public abstract void onBindItemViewHolder(ItemViewHolder viewHolder, int section, int offset);

    /**
     * Recounts the sections and their items, then redraws everything. Use it after sections or
     * items were added or removed.
     */
    public void notifyAllSectionsDataSetChanged() {
        buildIndex();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // RecyclerView reads the count at the start of every layout, so the index built here
        // matches the positions of that layout.
        buildIndex();
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        return getPositionOffset(position) < 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is one kind of header and one kind of item, so both are created with type 0.
        if (viewType == TYPE_HEADER) {
            return onCreateHeaderViewHolder(parent, 0);
        }
        return onCreateItemViewHolder(parent, 0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int section = getPositionSection(position);
        int offset = getPositionOffset(position);
        if (offset < 0) {
            onBindHeaderViewHolder((HeaderViewHolder) holder, section);
        } else {
            onBindItemViewHolder((ItemViewHolder) holder, section, offset);
        }
    }

    /**
     * Section that holds a flat position, header or item.
     */
    int getPositionSection(int position) {
        if (headerPositions == null) {
            buildIndex();
        }
        int found = Arrays.binarySearch(headerPositions, position);
        // A miss gives -(insertion point) - 1; the section is the one before the insertion point.
        return found >= 0 ? found : -found - 2;
    }

    /**
     * Item offset of a flat position inside its section, or -1 for the section's header.
     */
    int getPositionOffset(int position) {
        int section = getPositionSection(position);
        return position - headerPositions[section] - 1;
    }

    private void buildIndex() {
        int sections = getSectionCount();
        int[] positions = new int[sections];
        int next = 0;
        for (int section = 0; section < sections; section++) {
            positions[section] = next;
            next += 1 + getSectionItemCount(section);
        }
        headerPositions = positions;
        itemCount = next;
    }

    /**
     * Holder of a section header. A header always fills a whole grid row.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder of one item of a section.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }
}
