/*
 * Shows and edits the ordered list of pages for the current mode. Rows can be reordered by
 * dragging their handle or removed, a header row offers pages not yet in the list, and a popup
 * menu clears the list or shows help. The list is held in a static FragmentList shared by every
 * instance and by the nested adapter, and each adapter change pushes it into the host activity's
 * page view adapter. onActivityCreated must run before any edit, because it loads the list for the
 * current mode and fetches that page view adapter. Edits only set hasChanged, and update() later
 * writes the list and reloads it if the mode has changed.
 */
package com.pelnedor.AstroTab.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.util.FragmentList;
import com.pelnedor.AstroTab.util.ModeManager;

/**
 * 
 * This class handles the display and task of the page list
 * 
 * 
 */
public class PageListFragment extends Fragment implements PopupMenu.OnMenuItemClickListener {

    /**
     * Static, so the list outlives any one fragment view and can be reached from the static nested
     * adapter; it holds the pages of mCurrentMode only.
     */
    private static FragmentList  mFragmentList = new FragmentList();
    /**
     * Assigned in onActivityCreated; PageListAdapter.notifyDataSetChanged dereferences it, so any
     * adapter change made before that point throws a NullPointerException.
     */
    private static PageViewAdapter  mPageViewAdapter;
    /**
     * Stays -1 until onActivityCreated reads the mode from ModeManager.
     */
    private static int mCurrentMode = -1;
    private PageListAdapter      mPageListAdapter;

    private DragSortListView     mPageListView;

    /**
     * Set by every edit path (add from popup, drop, remove, clear); update() writes the list only
     * when it is true.
     */
    private boolean              hasChanged;
    
    private ModeManager mode;
    
    /**
     * This class handles the adapter of the page list view. It displays the
     * content of the fragment List.
     * 
     */
    public static class PageListAdapter extends BaseAdapter {

        /**
         * Caches the row's child views in the row's tag, so recycled rows skip findViewById.
         */
        static class ViewHolder {
            TextView pageName;
            ImageView dragHandle;
        };

        private LayoutInflater mInflater;

        public PageListAdapter(final Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        @Override
        public Fragment getItem(final int position) {
            return mFragmentList.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // Every row reports id 0, so ids cannot be used to tell rows apart.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.page_list_item, parent, false);
                holder = new ViewHolder();
                holder.pageName = (TextView) convertView.findViewById(R.id.pageName);
                holder.dragHandle = (ImageView) convertView.findViewById(R.id.dragHandle);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Fragment fragment = mFragmentList.get(position);
            // Each listed fragment must carry an arguments Bundle, or getArguments() returns null
            // and this line throws.
            holder.pageName.setText(fragment.getArguments().getString("title"));
            return convertView;
        }

        /**
         * Places the fragment at index to and shifts later pages down one; to must lie in 0..size.
         */
        public void insert(final Fragment fragment, final int to) {
            mFragmentList.add(to, fragment);
            notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Mirrors every data change into the page view adapter, so the pages shown elsewhere
            // follow this list's order and contents.
            mPageViewAdapter.setFragmentList(mFragmentList);
        }

        public void remove(final Fragment fragment) {
            mFragmentList.remove(fragment);
            notifyDataSetChanged();
        }
    }

    /**
     * Drags start only from the row's dragHandle view; enabling removal lets the list view call
     * onRemove.
     */
    private DragSortController buildController(final DragSortListView dslv) {

        final DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.dragHandle);
        controller.setRemoveEnabled(true);
        return controller;
    }

    protected void displayPageListPopup() {
        // Builds the pages available for this mode but absent from the list; when that is empty a
        // toast is shown instead of a dialog.
        final FragmentList missingFragment = mFragmentList.getMissingFragment(getActivity(),
                mCurrentMode);

        if (missingFragment.size() == 0) {
            Toast.makeText(getActivity(), "nothing to add", Toast.LENGTH_SHORT).show();
        }
        else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            AlertDialog dialogList;
            dialogList = builder.setItems(missingFragment.getNameList(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // which is the tapped row of getNameList, used as an index into
                            // missingFragment, so both must keep the same order; the page is
                            // appended at the end.
                            mFragmentList.add(missingFragment.get(which));
                            hasChanged = true;
                            mPageListAdapter.notifyDataSetChanged();
                        }
                    }).create();
            dialogList.show();
        }

    }

    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(final int from, final int to) {
            // A move is done as remove then insert. Example: from 0 to 2 on [A,B,C] removes A to
            // give [B,C], then inserts at 2 to give [B,C,A]. Each step notifies, so the page view
            // adapter is updated twice.
            final Fragment fragment = mPageListAdapter.getItem(from);
            mPageListAdapter.remove(fragment);
            mPageListAdapter.insert(fragment, to);
            hasChanged = true;
        }
    };

    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(final int which) {
            final Fragment fragment = mPageListAdapter.getItem(which);
            mPageListAdapter.remove(fragment);
            hasChanged = true;
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.pagelist, container, false);

        mPageListView = (DragSortListView) root.findViewById(R.id.PageListView);

        final DragSortController mController = buildController(mPageListView);

        mPageListView.setFloatViewManager(mController);
        mPageListView.setOnTouchListener(mController);
        mPageListView.setDragEnabled(true);
        // A cache color hint of 0 (transparent) keeps the rows' background from being painted over
        // while scrolling.
        mPageListView.setCacheColorHint(0);

        final TextView addPage = (TextView) LayoutInflater.from(getActivity()).inflate(
                R.layout.page_list_add_item, null);
        // The header takes position 0, so the click listener below treats position 0 as the "add
        // page" row.
        mPageListView.addHeaderView(addPage, null, true);
        mPageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                    final int position, final long id) {
                if (position == 0) {
                    PageListFragment.this.displayPageListPopup();
                }

            }
        });

        // Created here but attached only in onActivityCreated, after the list for the mode has
        // been read.
        mPageListAdapter = new PageListAdapter(getActivity());
        mPageListView.setDropListener(onDrop);
        mPageListView.setRemoveListener(onRemove);

        final ImageButton mPopupButton = (ImageButton) root.findViewById(R.id.popupButton);
        mPopupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                showPopupMenu(v);
            }
        });

        return root;
    }
    
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mode = ModeManager.getInstance(getActivity());
        mCurrentMode = mode.getMode();
        // The host activity must be MainActivity, or this cast throws.
        mPageViewAdapter = ((MainActivity) getActivity()).getAdapter();
        mFragmentList.readList(getActivity(), mCurrentMode);
        mPageViewAdapter.setFragmentList(mFragmentList);
        mPageListView.setAdapter(mPageListAdapter);

    }

    private void showPopupMenu(final View view) {
        final PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.getMenuInflater().inflate(R.menu.page_list_popup_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.popup_menu_clear_list) {
            // hasChanged makes update() save the default list.
            mFragmentList.erase(getActivity(), mCurrentMode);
            hasChanged = true;
            mPageListAdapter.notifyDataSetChanged();
        }
        else if (item.getItemId() == R.id.popup_menu_help) {
            final HelpDialogFragment helpDialog = HelpDialogFragment.newInstance(5);
            helpDialog.show(getFragmentManager(), "page_list");

        }
        else {
            // Unhandled menu items return false so the menu can pass them on.
            handled = false;
        }
        return handled;
    }

    /**
     * This method will write the tab list to memory and also checks if the mode
     * has been modified so it can rebuild the tabs
     */
    public void update() {
        if (hasChanged) {
            // Written under the current mode before a mode switch below replaces the list, so
            // pending edits are saved to the mode they were made in.
            mFragmentList.writeList(getActivity(), mCurrentMode);
        }
        // When another screen changed the mode, the list for the new mode is loaded and pushed to
        // the page view adapter through notifyDataSetChanged.
        if (mode.getMode() != mCurrentMode) {
            mCurrentMode = mode.getMode();
            mFragmentList.readList(getActivity(), mCurrentMode);
            mPageListAdapter.notifyDataSetChanged();
        }

    }

}
