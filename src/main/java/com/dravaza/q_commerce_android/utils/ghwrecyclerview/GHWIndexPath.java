package com.dravaza.q_commerce_android.utils.ghwrecyclerview;

/**
 * A row of a GHWRecyclerView section; row -1 is the section's title.
 */
public class GHWIndexPath {
    public int section;
    public int row;

    private GHWIndexPath(int section, int row) {
        this.section = section;
        this.row = row;
    }

    public static GHWIndexPath instance(int section, int row) {
        return new GHWIndexPath(section, row);
    }
}
