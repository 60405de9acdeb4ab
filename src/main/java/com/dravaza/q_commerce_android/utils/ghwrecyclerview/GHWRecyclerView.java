/*
 * A vertical RecyclerView that shows an optional header view, then content supplied by a
 * DataSource, then an optional footer view, and reports taps on content through a Delegate.
 * Content is either a flat list, when the source reports zero sections, or a run of sections, each
 * led by a title slot whose index path has row -1. Each constructor's adapter turns an adapter
 * position into a content position by dropping the header slot, then into a section and row by
 * walking the sections' row counts. onCreateViewHolder and onBindViewHolder use that mapping to
 * ask the source for title or row holders. Until a DataSource is set the list has no items; the
 * setters for source, header and footer notify the adapter so the list refreshes.
 */
package com.dravaza.q_commerce_android.utils.ghwrecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Slot order is header (if set), content slots, footer (if set); the header and footer are
 * ready-made views that never pass through the DataSource.
 */
public class GHWRecyclerView extends RecyclerView  {

    /**
     * Both callbacks get the tapped item view and its index path; header and footer views get no
     * listeners, so they never reach these callbacks.
     */
    public interface Delegate {
        void didSelectRowAtIndexPath(View view, GHWIndexPath path);
        void didLongPressRowAtIndexPath(View view, GHWIndexPath path);
    }

    /**
     * Returning 0 sections gives a flat list whose length is numberOfRowsInSection(adapter, 0);
     * otherwise each section adds one title slot, built through the section methods, before its
     * rows.
     */
    public interface DataSource{
        int numberOfSectionsInListView(GHWRecyclerAdapter adapter);
        int numberOfRowsInSection(GHWRecyclerAdapter adapter, int section);

        /**
         * Asked whenever RecyclerView needs a new holder for a row slot; getItemView then fills
         * that holder on every bind.
         */
        ViewHolder getItemViewHolder(RecyclerView recyclerView, GHWIndexPath indexPath);
        void getItemView(ViewHolder holder, GHWIndexPath indexPath);

        ViewHolder getSectionViewHolder(RecyclerView recyclerView, int section);
        void getSectionView(ViewHolder holder, int section);
    }

    /**
     * Inner class so the adapters can read this view's header, footer, source and delegate; it
     * also listens for taps on the content item views it creates.
     */
    public abstract class GHWRecyclerAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {
        /**
         * Takes a content position, the adapter position less the header slot, not a raw adapter
         * position.
         */
        public abstract GHWIndexPath indexPathForPosition(int position);
    }

    /**
     * Passed to each holder on bind; false keeps bound holders out of the recycled pool.
     */
    private boolean isRecycler = true;

    private View mHeaderView;
    private View mFooterView;
    /**
     * Header and footer view types; content types are always at least 2 in absolute value, so they
     * never collide with these.
     */
    private static int sHEADER = 0;
    private static int sFOOTER = 1;

    /**
     * While null, taps on items are ignored.
     */
    public Delegate delegate = null;
    /**
     * While null the adapter reports no items; assign it through setDataSource so the list is told
     * to refresh.
     */
    public DataSource dataSource = null;
    public GHWRecyclerAdapter adapter;

    /**
     * Each constructor builds its own copy of the same adapter plus a vertical, non-reversed
     * LinearLayoutManager.
     */
    public GHWRecyclerView(@NonNull Context context) {
        super(context);

        adapter = new GHWRecyclerAdapter() {
            private int _count = 0;

            @Override
            public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                if (mHeaderView != null && viewType == sHEADER) {
                    return new GHWViewHolder(mHeaderView);
                }
                if (mFooterView != null && viewType == sFOOTER) {
                    return new GHWViewHolder(mFooterView);
                }

                // view types are the adapter position plus 2, negated for a section title; also
                // skip the header if present
                int position = Math.abs(viewType) - (mHeaderView != null ? 3 : 2);
                // With a header, adapter position 4 has type 6, or -6 for a title, giving content
                // position 3; without a header, type 6 means content position 4.
                GHWIndexPath indexPath = indexPathForPosition(position);
                ViewHolder holder;

                // Row -1 marks a section title.
                if (indexPath.row < 0) {
                    // The parent handed to onCreateViewHolder is this RecyclerView, so the cast
                    // holds.
                    holder = dataSource.getSectionViewHolder((GHWRecyclerView)parent, indexPath.section);
                }
                else {
                    holder = dataSource.getItemViewHolder((GHWRecyclerView)parent, indexPath);
                }

                // Listeners are attached once per created content holder; the tap finds its index
                // path from the tag set in onBindViewHolder.
                holder.itemView.setOnClickListener(this);
                holder.itemView.setOnLongClickListener(this);

                return holder;
            }

            @Override
            public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
                // The header and footer are fixed views, so they get no binding and no tag.
                if (mHeaderView != null && position == 0) return;
                if (mFooterView != null && position == getItemCount() - 1) return;

                // Convert to a content position before mapping, so the stored tag matches what
                // indexPathForPosition expects when onClick reads it.
                if (mHeaderView != null) position--;

                GHWIndexPath indexPath = indexPathForPosition(position);

                if (indexPath.row < 0) {
                    dataSource.getSectionView(holder, indexPath.section);
                }
                else {
                    dataSource.getItemView(holder, indexPath);
                }

                // The tag is the content position at the last bind; onClick and onLongClick read
                // it back.
                holder.itemView.setTag(position);
                // Reads the flag at bind time, so setIsRecycler only affects holders bound
                // afterwards.
                holder.setIsRecyclable(isRecycler);
            }

            @Override
            public GHWIndexPath indexPathForPosition(int position) {
                int sectionNumber = dataSource.numberOfSectionsInListView(this);

                //  single list
                if (sectionNumber == 0) return GHWIndexPath.instance(0, position);

                // Each section spans one title slot plus its rows. With sections of 0 and 2 rows,
                // position 0 gives (0,-1), position 1 passes the empty section and gives (1,-1),
                // and position 2 gives (1,0).
                for (int i = 0; i < sectionNumber; i++) {

                    int rowNumber = dataSource.numberOfRowsInSection(this, i);

                    if (position == 0) {
                        return GHWIndexPath.instance(i, -1);
                    }
                    else if (position != 0 && rowNumber != 0 && position < rowNumber + 1){
                        // Step past the title slot so rows count from 0.
                        position--;
                        return GHWIndexPath.instance(i, position);
                    }

                    // Skip this whole section, title included, and test the remaining position
                    // against the next one.
                    position -= (rowNumber + 1);
                }

                // Past the last section; the callers here read row right away, so positions must
                // stay below the content count.
                return null;
            }

            public int getItemCount() {

                // No source means no slots at all, not even the header or footer.
                if (dataSource == null) return 0;

                int c = 0;
                // c counts the header and footer slots present: 0, 1 or 2.
                if (mHeaderView != null && mFooterView == null) {
                    c++;
                }
                else if (mHeaderView == null & mFooterView != null) {
                    c++;
                }
                else if (mHeaderView != null && mFooterView != null) {
                    c += 2;
                }

                int sectionNumber = dataSource.numberOfSectionsInListView(this);

                //  single list
                if (sectionNumber == 0) {
                    // Flat list: section 0's rows plus the header and footer slots, with no title
                    // slot.
                    _count = dataSource.numberOfRowsInSection(this, 0) + c;
                    return _count;
                }

                // One title slot per section plus its rows, then the header and footer slots.
                // Sections of 2 and 3 rows give 7.
                int count = 0;
                for (int i = 0; i < dataSource.numberOfSectionsInListView(this); i++) {
                    count += dataSource.numberOfRowsInSection(this, i) + 1;
                }
                _count = count + c;
                return _count;
            }

            // Each content position gets its own view type, negative for a section title. This lets
            // onCreateViewHolder recover the position from the type, and a holder is only reused
            // at the position, and for the kind of slot, it was created for.
            public int getItemViewType(int position) {
                // Position 0 is the header only when one is set; otherwise it is content.
                if (mHeaderView != null && position == 0) return sHEADER;

                if (mFooterView != null && position == getItemCount() - 1) return sFOOTER;

                // With a header, adapter position 1 is content position 0, a title in sectioned
                // mode, so its type is -3.
                int content = mHeaderView != null ? position - 1 : position;
                return indexPathForPosition(content).row < 0 ? -(position + 2) : position + 2;
            }

            @Override
            public void onClick(View view) {
                Log.d("ALVINDEBUG", "recycerview click");
                if (delegate != null) {
                    // The tag is read as an Integer, so it must have been set by onBindViewHolder
                    // before the tap.
                    delegate.didSelectRowAtIndexPath(view, adapter.indexPathForPosition((Integer) view.getTag()));
                }
            }

            @Override
            public boolean onLongClick(View view) {
                Log.d("ALVINDEBUG", "recycerview long click");

                if (delegate != null) {
                    delegate.didLongPressRowAtIndexPath(view, adapter.indexPathForPosition((Integer) view.getTag()));
                }
                // Returns true even without a delegate, so the long press is consumed and no click
                // follows it.
                return true;
            }
        };

        // Both start empty, and with the source still null the adapter reports 0 items until
        // setDataSource.
        mHeaderView = null;
        mFooterView = null;
        setAdapter(adapter);
        setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));

        // init is empty, so this call adds nothing.
        init();
    }

    /**
     * Constructor used for layout inflation; it builds the same adapter and layout manager as the
     * context-only constructor.
     */
    public GHWRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        adapter = new GHWRecyclerAdapter() {
            private int _count = 0;

            @Override
            public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                if (mHeaderView != null && viewType == sHEADER) {
                    return new GHWViewHolder(mHeaderView);
                }
                if (mFooterView != null && viewType == sFOOTER) {
                    return new GHWViewHolder(mFooterView);
                }

                // view types are the adapter position plus 2, negated for a section title; also
                // skip the header if present
                int position = Math.abs(viewType) - (mHeaderView != null ? 3 : 2);
                GHWIndexPath indexPath = indexPathForPosition(position);
                ViewHolder holder;

                if (indexPath.row < 0) {
                    holder = dataSource.getSectionViewHolder((GHWRecyclerView)parent, indexPath.section);
                }
                else {
                    holder = dataSource.getItemViewHolder((GHWRecyclerView)parent, indexPath);
                }

                holder.itemView.setOnClickListener(this);
                holder.itemView.setOnLongClickListener(this);

                return holder;
            }

            @Override
            public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
                if (mHeaderView != null && position == 0) return;
                if (mFooterView != null && position == getItemCount() - 1) return;

                if (mHeaderView != null) position--;

                GHWIndexPath indexPath = indexPathForPosition(position);

                if (indexPath.row < 0) {
                    dataSource.getSectionView(holder, indexPath.section);
                }
                else {
                    dataSource.getItemView(holder, indexPath);
                }

                // As in the first adapter, the tag is the content position, not the adapter
                // position.
                holder.itemView.setTag(position);
                holder.setIsRecyclable(isRecycler);
            }

            @Override
            public GHWIndexPath indexPathForPosition(int position) {
                int sectionNumber = dataSource.numberOfSectionsInListView(this);

                //  single list
                if (sectionNumber == 0) return GHWIndexPath.instance(0, position);

                for (int i = 0; i < sectionNumber; i++) {

                    int rowNumber = dataSource.numberOfRowsInSection(this, i);

                    if (position == 0) {
                        return GHWIndexPath.instance(i, -1);
                    }
                    else if (position != 0 && rowNumber != 0 && position < rowNumber + 1){
                        position--;
                        return GHWIndexPath.instance(i, position);
                    }

                    position -= (rowNumber + 1);
                }

                return null;
            }

            public int getItemCount() {

                if (dataSource == null) return 0;

                int c = 0;
                if (mHeaderView != null && mFooterView == null) {
                    c++;
                }
                else if (mHeaderView == null & mFooterView != null) {
                    c++;
                }
                else if (mHeaderView != null && mFooterView != null) {
                    c += 2;
                }

                int sectionNumber = dataSource.numberOfSectionsInListView(this);

                //  single list
                if (sectionNumber == 0) {
                    _count = dataSource.numberOfRowsInSection(this, 0) + c;
                    return _count;
                }

                // Sectioned count: rows plus one title slot per section, plus the header and
                // footer slots.
                int count = 0;
                for (int i = 0; i < dataSource.numberOfSectionsInListView(this); i++) {
                    count += dataSource.numberOfRowsInSection(this, i) + 1;
                }
                _count = count + c;
                return _count;
            }

            public int getItemViewType(int position) {
                if (mHeaderView != null && position == 0) return sHEADER;

                if (mFooterView != null && position == getItemCount() - 1) return sFOOTER;

                int content = mHeaderView != null ? position - 1 : position;
                return indexPathForPosition(content).row < 0 ? -(position + 2) : position + 2;
            }

            @Override
            public void onClick(View view) {
                Log.d("ALVINDEBUG", "recycerview click");
                if (delegate != null) {
                    delegate.didSelectRowAtIndexPath(view, adapter.indexPathForPosition((Integer) view.getTag()));
                }
            }

            @Override
            public boolean onLongClick(View view) {
                Log.d("ALVINDEBUG", "recycerview long click");

                if (delegate != null) {
                    delegate.didLongPressRowAtIndexPath(view, adapter.indexPathForPosition((Integer) view.getTag()));
                }
                return true;
            }
        };

        mHeaderView = null;
        mFooterView = null;
        setAdapter(adapter);
        setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));

        init();
    }

    /**
     * Constructor with a style attribute; it sets up the same adapter and layout manager as the
     * others.
     */
    public GHWRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        adapter = new GHWRecyclerAdapter() {
            private int _count = 0;

            @Override
            public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                if (mHeaderView != null && viewType == sHEADER) {
                    return new GHWViewHolder(mHeaderView);
                }
                if (mFooterView != null && viewType == sFOOTER) {
                    return new GHWViewHolder(mFooterView);
                }

                // view types are the adapter position plus 2, negated for a section title; also
                // skip the header if present
                int position = Math.abs(viewType) - (mHeaderView != null ? 3 : 2);
                GHWIndexPath indexPath = indexPathForPosition(position);
                ViewHolder holder;

                if (indexPath.row < 0) {
                    holder = dataSource.getSectionViewHolder((GHWRecyclerView)parent, indexPath.section);
                }
                else {
                    holder = dataSource.getItemViewHolder((GHWRecyclerView)parent, indexPath);
                }

                holder.itemView.setOnClickListener(this);
                holder.itemView.setOnLongClickListener(this);

                return holder;
            }

            @Override
            public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
                if (mHeaderView != null && position == 0) return;
                if (mFooterView != null && position == getItemCount() - 1) return;

                if (mHeaderView != null) position--;

                GHWIndexPath indexPath = indexPathForPosition(position);

                if (indexPath.row < 0) {
                    dataSource.getSectionView(holder, indexPath.section);
                }
                else {
                    dataSource.getItemView(holder, indexPath);
                }

                // Same content-position tag that onClick and onLongClick read back.
                holder.itemView.setTag(position);
                holder.setIsRecyclable(isRecycler);
            }

            @Override
            public GHWIndexPath indexPathForPosition(int position) {
                int sectionNumber = dataSource.numberOfSectionsInListView(this);

                //  single list
                if (sectionNumber == 0) return GHWIndexPath.instance(0, position);

                for (int i = 0; i < sectionNumber; i++) {

                    int rowNumber = dataSource.numberOfRowsInSection(this, i);

                    if (position == 0) {
                        return GHWIndexPath.instance(i, -1);
                    }
                    else if (position != 0 && rowNumber != 0 && position < rowNumber + 1){
                        position--;
                        return GHWIndexPath.instance(i, position);
                    }

                    position -= (rowNumber + 1);
                }

                return null;
            }

            public int getItemCount() {

                if (dataSource == null) return 0;

                int c = 0;
                if (mHeaderView != null && mFooterView == null) {
                    c++;
                }
                else if (mHeaderView == null & mFooterView != null) {
                    c++;
                }
                else if (mHeaderView != null && mFooterView != null) {
                    c += 2;
                }

                int sectionNumber = dataSource.numberOfSectionsInListView(this);

                //  single list
                if (sectionNumber == 0) {
                    _count = dataSource.numberOfRowsInSection(this, 0) + c;
                    return _count;
                }

                int count = 0;
                for (int i = 0; i < dataSource.numberOfSectionsInListView(this); i++) {
                    count += dataSource.numberOfRowsInSection(this, i) + 1;
                }
                _count = count + c;
                return _count;
            }

            public int getItemViewType(int position) {
                if (mHeaderView != null && position == 0) return sHEADER;

                if (mFooterView != null && position == getItemCount() - 1) return sFOOTER;

                int content = mHeaderView != null ? position - 1 : position;
                // Negative types mark titles; onCreateViewHolder takes the absolute value, so the
                // sign only separates titles from rows.
                return indexPathForPosition(content).row < 0 ? -(position + 2) : position + 2;
            }

            @Override
            public void onClick(View view) {
                Log.d("ALVINDEBUG", "recycerview click");
                if (delegate != null) {
                    delegate.didSelectRowAtIndexPath(view, adapter.indexPathForPosition((Integer) view.getTag()));
                }
            }

            @Override
            public boolean onLongClick(View view) {
                Log.d("ALVINDEBUG", "recycerview long click");

                if (delegate != null) {
                    delegate.didLongPressRowAtIndexPath(view, adapter.indexPathForPosition((Integer) view.getTag()));
                }
                return true;
            }
        };

        mHeaderView = null;
        mFooterView = null;
        setAdapter(adapter);
        setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));

        init();
    }

    /**
     * Empty hook that every constructor calls last.
     */
    private void init() {}

    /**
     * Holders already bound keep their old setting; call reloadData to rebind visible rows with
     * the new one.
     */
    public void setIsRecycler(boolean recycler) {
        isRecycler = recycler;
    }

    public View getmHeaderView() {
        return mHeaderView;
    }

    /**
     * The header always sits at adapter position 0, so only that slot is inserted, removed or
     * refreshed.
     */
    public void setmHeaderView(View mHeaderView) {
        boolean had = this.mHeaderView != null;
        this.mHeaderView = mHeaderView;
        // When both the old and new header are null this also lands here and refreshes slot 0,
        // which is then the first content slot.
        if (had == (mHeaderView != null)) adapter.notifyItemChanged(0);
        else if (had) adapter.notifyItemRemoved(0);
        else adapter.notifyItemInserted(0);
    }

    public View getmFooterView() {
        return mFooterView;
    }

    /**
     * The count is read after the field is set, so it already includes a new footer and the
     * notified slot is the footer's (a removed footer's slot is the new count).
     */
    public void setmFooterView(View mFooterView) {
        boolean had = this.mFooterView != null;
        this.mFooterView = mFooterView;
        // When both the old and new footer are null this refreshes the last slot, which is then
        // content.
        if (had == (mFooterView != null)) adapter.notifyItemChanged(adapter.getItemCount() - 1);
        else if (had) adapter.notifyItemRemoved(adapter.getItemCount());
        else adapter.notifyItemInserted(adapter.getItemCount() - 1);
    }

    /**
     * Rebinds everything; use it after the source's counts change, since positions, view types and
     * index paths all derive from them.
     */
    public void reloadData() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Takes an adapter position, so with a header, content position p is adapter position p + 1; a
     * null argument throws when unboxed.
     */
    public void reloadDataByPosition(Integer position) {
        adapter.notifyItemChanged(position);
    }

    public void setDataSource(DataSource dataSource) {
        // Notifying makes the adapter recount from the new source, so assigning the public field
        // directly leaves the list stale.
        this.dataSource = dataSource;
        adapter.notifyDataSetChanged();
    }

    /**
     * Minimal holder that wraps the header and footer views; being public and static, a DataSource
     * may also return it for content slots.
     */
    public static class GHWViewHolder extends RecyclerView.ViewHolder {

        public GHWViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

}
