// Stand-in for the sticky-header grid library's layout manager: outside code that no package
// registry serves. Written from this app's callers (frag_thuvien) only.
package com.codewaves.stickyheadergrid;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Stand-in layout manager: a plain recyclerview-v7 grid in which every section header of a
 * StickyHeaderGridAdapter takes a whole row and each item takes the span its SpanSizeLookup
 * gives. Headers scroll with the items; they are not pinned to the top.
 */
public class StickyHeaderGridLayoutManager extends GridLayoutManager {

    private StickyHeaderGridAdapter adapter;
    private SpanSizeLookup sectionSpanSizeLookup;
    private int headerBottomOverlapMargin;

    /**
     * A grid of the given number of columns.
     */
    public StickyHeaderGridLayoutManager(int spanCount) {
        // GridLayoutManager hands the context on to LinearLayoutManager, which does not use it.
        super(null, spanCount);
        super.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter == null) {
                    return 1;
                }
                int section = adapter.getPositionSection(position);
                int offset = adapter.getPositionOffset(position);
                if (offset < 0) {
                    return getSpanCount();
                }
                if (sectionSpanSizeLookup == null) {
                    return 1;
                }
                return sectionSpanSizeLookup.getSpanSize(section, offset);
            }
        });
    }

    /**
     * Kept for the header's shadow height. The stand-in lays headers and items out without
     * overlap, so it has no effect on the layout.
     */
    public void setHeaderBottomOverlapMargin(int margin) {
        headerBottomOverlapMargin = margin;
    }

    /**
     * Span of each item, asked by section and item offset. Headers never reach it.
     */
    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
        sectionSpanSizeLookup = spanSizeLookup;
        requestLayout();
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        super.onAdapterChanged(oldAdapter, newAdapter);
        adapter = newAdapter instanceof StickyHeaderGridAdapter ? (StickyHeaderGridAdapter) newAdapter : null;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The adapter may have been set before this layout manager.
        RecyclerView.Adapter current = view.getAdapter();
        adapter = current instanceof StickyHeaderGridAdapter ? (StickyHeaderGridAdapter) current : null;
    }

    /**
     * Span of an item by its section and its offset inside the section.
     */
    public abstract static class SpanSizeLookup {
        public abstract int getSpanSize(int section, int position);
    }
}
