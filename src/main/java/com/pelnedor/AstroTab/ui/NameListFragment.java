/*
 * Shows the stored names, or a list handed in through arguments, as an expandable list grouped by
 * category, with a filter box, a popup menu and per-name context menus. The fragment owns the full
 * NameList, and its inner adapter rebuilds a filtered copy plus category groups from it whenever
 * its update runs. Ticking a name's primary or secondary box flags the entry, passes that group to
 * the matching ZodiaCompute.Builder, then sets the ModeManager mode or starts ZodiaComputeService,
 * and records the choice through NamesDbManager. Adding and editing go through EditNameActivity
 * with request code 0, and onActivityResult feeds the returned name back into the same builder
 * update.
 */
package com.pelnedor.AstroTab.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Services.AbstractNameEntry;
import com.pelnedor.AstroTab.Services.NameCategory;
import com.pelnedor.AstroTab.Services.NameList;
import com.pelnedor.AstroTab.Services.NamesDbManager;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.Services.cFileManager;
import com.pelnedor.AstroTab.Services.cPrefsManager;
import com.pelnedor.AstroTab.util.ModeManager;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Context menu item ids; they must equal the ids passed to menu.add in onCreateContextMenu, 0 for
 * modify and 1 for delete, for onContextItemSelected to recognise them.
 */
public class NameListFragment extends Fragment implements PopupMenu.OnMenuItemClickListener {
    private static final int ITEM_MODIFY = 0;
    private static final int ITEM_DELETE = 1;

    // managers:
    private ModeManager mMode;
    /**
     * Singletons fetched in onActivityCreated: FM supplies and deletes stored names and handles
     * import and export, while pref persists the composite flag.
     */
    private cFileManager FM;
    private cPrefsManager pref;
    /**
     * Created in onActivityCreated, so anything that calls mAdapter.update depends on that
     * callback having run.
     */
    private ExpandableNameListAdapter mAdapter;
    /**
     * The full, unfiltered list; the adapter and the checkbox listeners read and change the
     * entries in it, so flags set there are what updateZodiacompute sees.
     */
    private NameList mNameList;
    /**
     * Current text of the restrictName box; the adapter keeps only names that contain it, ignoring
     * letter case.
     */
    private String searchString = "";
    /**
     * Both intents are built once and reused; editNameIntent gets its "name" extra overwritten
     * before each launch.
     */
    private Intent intentZodiaComputeService;
    private Intent editNameIntent;
    /**
     * When false, ticking a box first clears the other selections of that group so a single name
     * stays picked; loaded from and saved to the "composite" preference.
     */
    private boolean isCompositeAllowed = true;

    //GUI:
    private ExpandableListView mNameListView;

    /**
     * Only builds and wires the views; the data and the adapter are attached in onActivityCreated
     * because they need the activity.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.list, container, false);
        mNameListView = (ExpandableListView) root.findViewById(R.id.NameListView);
        EditText NameRestrict = (EditText) root.findViewById(R.id.restrictName);
        if (NameRestrict != null) {
            NameRestrict.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(final Editable s) {
                    // Each edit re-runs the adapter filter, e.g. typing "ar" leaves only names
                    // containing "ar" in any letter case.
                    searchString = s.toString();
                    mAdapter.update();
                }
            });
        }
        // popup menu:
        ImageButton mPopupButton = (ImageButton) root.findViewById(R.id.popupButton);
        // Arguments are only set when showing a given list of found names, and that mode hides the
        // popup with the import, export and category actions.
        if (this.getArguments() != null) {
            mPopupButton.setVisibility(View.GONE);
        }
        mPopupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v);
            }
        });
        return root;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // services:
        intentZodiaComputeService = new Intent(getActivity(), ZodiaComputeService.class);
        // Extra read by ZodiaComputeService when updateZodiacompute starts it.
        intentZodiaComputeService.putExtra(ZodiaComputeService.WINDOW_EXTRA, true);
        // intents:
        editNameIntent = new Intent(getActivity(), EditNameActivity.class);
        mMode = ModeManager.getInstance(getActivity());
        FM = cFileManager.getInstance(getActivity());
        pref = cPrefsManager.getInstance(getActivity());
        // Restores the composite choice that onMenuItemClick saves under the same key.
        isCompositeAllowed = pref.GetBoolean("composite");
        // open the list of names from memory:
        if (this.getArguments() == null) {
            // Without arguments the stored names are shown; with them, the NameList serialized
            // under "foundNames".
            mNameList = FM.getNameEntries();
        } else { // open the given list
            mNameList = (NameList) this.getArguments().getSerializable("foundNames");
        }
        // This header row takes flat position 0, ahead of every group row, which is why the item
        // click listener treats position 0 as the add-a-name action.
        TextView header = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.list_add_item, null);
        mNameListView.addHeaderView(header, null, true);

        mNameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) { // add a name
                    // The empty name extra sets this launch apart from the modify action, which
                    // passes the selected name; both results come back to onActivityResult with
                    // request code 0.
                    editNameIntent.putExtra("name", "");
                    startActivityForResult(editNameIntent, 0);
                }
            }
        });
        // new adapter
        mAdapter = new ExpandableNameListAdapter(getActivity());
        mNameListView.setAdapter(mAdapter);
        // Long presses on rows now reach onCreateContextMenu.
        registerForContextMenu(mNameListView);
    }

    // update the ZodiaCompute builder and the mode, or start ZodiaComputeService:
    private void updateZodiacompute(final boolean isSecondary, final AbstractNameEntry entry) {
        // Here primaryNameList holds the flagged entries of the group being changed and
        // secondaryNameList those of the other group, whichever isSecondary selects; entry is the
        // name whose box was just toggled.
        mMode = ModeManager.getInstance(getActivity());
        NameList primaryNameList = mNameList.getGroupList(isSecondary);
        NameList secondaryNameList = mNameList.getGroupList(!isSecondary);
        ZodiaCompute.Builder builder = ZodiaCompute.Builder.getInstance(isSecondary);
        // The entry becomes the builder's last entry only while it is still flagged for this
        // group, that is after being ticked, not after being unticked.
        if ((entry.isPrimary() && !isSecondary) || (entry.isSecondary() && isSecondary)) {
            builder.setLastEntry(entry);
        }
        builder.setEntriesList(primaryNameList);
        // With P the primary count and S the secondary count after the toggle: both zero sets mode
        // 0; a primary change with P>0 and S=0 sets 1; a secondary change with S=0 and P>0 sets 1,
        // e.g. unticking the only secondary while two primaries remain; a secondary change with
        // both above zero sets 3. The other cases, a primary change while S>0 or a secondary
        // change with P=0, start ZodiaComputeService instead.
        if (primaryNameList.size() == 0 && secondaryNameList.size() == 0) {
            mMode.setMode(0);
        } else if (!isSecondary && primaryNameList.size() > 0 && secondaryNameList.size() == 0) {
            mMode.setMode(1);
        } else if (isSecondary && primaryNameList.size() == 0 && secondaryNameList.size() > 0) {
            mMode.setMode(1);
        } else if (isSecondary && primaryNameList.size() > 0 && secondaryNameList.size() > 0) {
            mMode.setMode(3);
        } else {
            getActivity().startService(intentZodiaComputeService);
        }
        // locks the GUI against fast clicks.
        mAdapter.lockSelection(true);
        // While locked, both checkbox listeners undo any toggle, so a second tap within 600 ms of
        // this one is reverted instead of starting another update; the Handler belongs to the
        // calling UI thread, so the unlock runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapter.lockSelection(false);
            }
        }, 600);
    }

    // update view
    public void update() {
        // Reloads the stored names and copies each builder's current selection onto them, so the
        // ticks shown match what ZodiaCompute holds; an entry counts as selected when that
        // builder's list contains it.
        mNameList = FM.getNameEntries();
        ZodiaCompute.Builder builder = ZodiaCompute.Builder.getInstance(false);
        NameList primaryList = builder.getEntriesList();
        NameList secondaryList = ZodiaCompute.Builder.getInstance(true).getEntriesList();
        for (AbstractNameEntry entry : mNameList) {
            entry.setPrimary(primaryList.contains(entry));
            entry.setSecondary(secondaryList.contains(entry));
        }
        mAdapter.update();
    }

    /**
     * Built anew on each tap, so item visibility and titles follow the current categories and
     * composite flag.
     */
    private void showPopupMenu(View view) {
        final PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.getMenuInflater().inflate(R.menu.name_list_popup_menu, popupMenu.getMenu());
        MenuItem modifyCategory = popupMenu.getMenu().findItem(R.id.popup_menu_modify_category);
        // Modify category is offered only when at least one category exists.
        if (mNameList.getCategoryList().length > 0) {
            modifyCategory.setVisible(true);
        } else {
            modifyCategory.setVisible(false);
        }
        MenuItem item = popupMenu.getMenu().findItem(R.id.popup_menu_composite);
        // The title names the action a tap would take, so it reads disable while composite names
        // are allowed.
        if (isCompositeAllowed) {
            item.setTitle(R.string.menu_disable_composite);
        } else {
            item.setTitle(R.string.menu_enable_composite);
        }
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean ret;
        if (item.getItemId() == R.id.popup_menu_composite) {
            // Toggled and saved at once; the popup picks up the new title the next time
            // showPopupMenu runs.
            isCompositeAllowed = !isCompositeAllowed;
            pref.SetPreference("composite", isCompositeAllowed);
            ret = true;
        } else if (item.getItemId() == R.id.popup_menu_add_category) {
            // NameCategoryDialogFragment gets 1 for adding here and 2 for modifying; the context
            // menu also passes 2, together with a category name.
            NameCategoryDialogFragment dialog =
                    NameCategoryDialogFragment.newInstance(1);
            dialog.show(getFragmentManager(), "categoryFragment");
            ret = true;
        } else if (item.getItemId() == R.id.popup_menu_modify_category) {
            NameCategoryDialogFragment dialog =
                    NameCategoryDialogFragment.newInstance(2);
            dialog.show(getFragmentManager(), "categoryFragment");
            ret = true;
        } else if (item.getItemId() == R.id.popup_menu_import) {
            try {
                // A false result shows the import error toast; on success only the adapter is
                // refreshed.
                if (FM.ReadExternalStorage()) {
                    mAdapter.update();
                } else {
                    Toast.makeText(getActivity(), this.getString(R.string.menu_import_error), Toast.LENGTH_LONG).show();
                }
            } catch (cFileManager.NotInitializedException e) {
                // should already be initialized FM.
            }
            ret = true;
        } else if (item.getItemId() == R.id.popup_menu_export) {
            try {
                // A false result shows the export error toast; the list itself is left unchanged
                // either way.
                if (!FM.WriteExternalStorage()) {
                    Toast.makeText(getActivity(), this.getString(R.string.menu_export_error), Toast.LENGTH_LONG).show();
                }
            } catch (cFileManager.NotInitializedException e) {
                e.printStackTrace();
            }
            ret = true;
        } else if (item.getItemId() == R.id.popup_menu_help) {
            HelpDialogFragment helpDialog = HelpDialogFragment.newInstance(1);
            helpDialog.show(getFragmentManager(), "name_list");
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The header row has no name or category behind it
        if (!(menuInfo instanceof ExpandableListView.ExpandableListContextMenuInfo)) {
            return;
        }
        ExpandableListView.ExpandableListContextMenuInfo info =
                (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        // Unpacks the flat position; a child index of -1 marks a group row.
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        int child = ExpandableListView.getPackedPositionChild(info.packedPosition);

        // no context menu for the unsorted category group
        if (child != -1) {
            // A name row's menu is titled with that name.
            menu.setHeaderTitle(mAdapter.getChild(group, child).getName());
        } else { // group:
            String categoryName = mAdapter.getGroup(group).getName();
            if (categoryName.equals("")) {
                return;
            } else {
                menu.setHeaderTitle(categoryName);
            }
        }
        // Ids 0 and 1 are the values of ITEM_MODIFY and ITEM_DELETE that onContextItemSelected
        // tests.
        menu.add(0, 0, 0, R.string.context_menu_modify);
        menu.add(0, 1, 0, R.string.context_menu_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items 0 and 1 are only added after onCreateContextMenu's instanceof check passed, so
        // this cast holds for them.
        ExpandableListView.ExpandableListContextMenuInfo info =
                (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
        if (child != -1) {
            // Group and child indexes refer to the adapter's filtered groups, so the entry is
            // fetched through the adapter rather than from mNameList.
            AbstractNameEntry entry = mAdapter.getChild(group, child);
            final String selectedName = entry.getName();
            if (item.getItemId() == ITEM_MODIFY) {
                // Hands the selected name to EditNameActivity; its result returns through
                // onActivityResult with request code 0.
                editNameIntent.putExtra("name", selectedName);
                startActivityForResult(editNameIntent, 0); // modify this name:
                return true;
            } else if (item.getItemId() == ITEM_DELETE) {
                CharSequence ConfirmText = getResources().getText(R.string.context_menu_delete_confirmation);
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(ConfirmText)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Deletion runs only on OK; the negative button does nothing
                                // beyond closing the dialog.
                                FM.DeleteName(selectedName);
                                mAdapter.update();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
                return true;
            }
        } else { // group:
            NameCategory category = mAdapter.getGroup(group);
            final String selectedCategory = category.getName();
            if (item.getItemId() == ITEM_MODIFY) {
                // Passes 2, as the popup's modify item does, plus the selected category's name.
                NameCategoryDialogFragment categoryDialog = NameCategoryDialogFragment.newInstance(
                        2,
                        selectedCategory
                );
                categoryDialog.show(getFragmentManager(), "categoryFragment");
                return true;
            } else if (item.getItemId() == ITEM_DELETE) {
                CharSequence ConfirmText = getResources().getText(R.string.context_menu_delete_confirmation);
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(ConfirmText)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Strips the category from each entry that lists it and saves the
                            // list; the entries themselves are kept.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // remove from the list:
                                for (AbstractNameEntry entry : mNameList) {
                                    if (entry.getCategoryList().contains(selectedCategory)) {
                                        entry.removeCategory(selectedCategory);
                                    }
                                }
                                mNameList.writeList(getActivity()); // save to local storage
                                mAdapter.update();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
                return true;
            }
        } // otherwise nothing selected, pass onto super choice:
        // Reached for ids other than ITEM_MODIFY and ITEM_DELETE.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the add and the modify launches use request code 0, so both results end here.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                // Runs before the returned name is looked up, so a lone entry flagged here then
                // takes the primary builder update below.
                if (mNameList.size() == 1) {
                    mNameList.get(0).setPrimary(true); // select automatically if only 1 name present.
                    Toast.makeText(getActivity(), this.getString(R.string.info_entry_selected), Toast.LENGTH_LONG).show();
                }
                // A null lookup skips the builder updates; a flagged entry updates each group it
                // belongs to, primary before secondary, before the list is redrawn.
                AbstractNameEntry entry = mNameList.get((String) data.getExtras().get("name"));
                if (entry != null) {
                    if (entry.isPrimary()) {
                        updateZodiacompute(false, entry);
                    }
                    if (entry.isSecondary()) {
                        updateZodiacompute(true, entry);
                    }
                }
                mAdapter.update();
            }
        }
    }

    /**
     * Groups are NameCategory objects built from the filtered names, and each group's children are
     * the entries that category holds.
     */
    private class ExpandableNameListAdapter extends BaseExpandableListAdapter {
        private LayoutInflater mInflater;
        private NameList mAdapterNameList;
        /**
         * Rebuilt on each update; getGroupCount and every position lookup read it, so it has to be
         * set before the list asks for data, which the update call in init ensures.
         */
        ArrayList<NameCategory> mCategoryList;
        /**
         * Year taken once at construction; getChildView subtracts the birth year from it to choose
         * the icon.
         */
        private int mYear;
        /**
         * Set by updateZodiacompute for 600 ms; while true, both checkbox listeners undo user
         * toggles.
         */
        private boolean isLocked = false;

        ExpandableNameListAdapter(Context context) {
            // The list has to exist before init, because update clears and refills it.
            mAdapterNameList = new NameList();
            init(context);
        }

        private void lockSelection(boolean locked) {
            this.isLocked = locked;
        }

        private void init(Context context) {
            mYear = Calendar.getInstance().get(Calendar.YEAR);
            mInflater = LayoutInflater.from(context);
            update();
        }

        private boolean isShortListed(String name) {
            // Case-insensitive substring match of the name against searchString.
            return (name.toLowerCase().contains(searchString.toLowerCase()));
        }

        private void update() {
            // Clears and refills the same NameList object rather than replacing it, then regroups
            // and tells the view to redraw.
            this.mAdapterNameList.clear();
            for (AbstractNameEntry entry : mNameList) {
                if (isShortListed(entry.getName())) {
                    mAdapterNameList.add(entry);
                }
            }
            this.mCategoryList = this.mAdapterNameList.getCategoryObjects();
            notifyDataSetChanged();
        }

        @Override
        public int getGroupCount() {
            return this.mCategoryList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The child count comes from the category object, and getChild reads the entries from
            // that same object by index.
            return this.getGroup(groupPosition).getEntryNumber();
        }

        @Override
        public NameCategory getGroup(int groupPos) {
            return this.mCategoryList.get(groupPos);
        }

        @Override
        public AbstractNameEntry getChild(int groupPos, int childPos) {
            return this.mCategoryList.get(groupPos).getNameEntry(childPos);
        }

        @Override
        public long getGroupId(int groupPos) {
            // Ids are hash codes of the category and of the entry's name, which hasStableIds
            // declares stable across updates.
            return this.getGroup(groupPos).hashCode();
        }

        @Override
        public long getChildId(int groupId, int childId) {
            return this.getChild(groupId, childId).getName().hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final NameCategory category = this.getGroup(groupPosition);
            GroupHolder holder;
            // The row's views are looked up once at inflation and cached in its tag for reuse.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.category_row, parent, false);
                holder = new GroupHolder();
                holder.name = (TextView) convertView.findViewById(R.id.row_name);
                holder.nb_primary = (TextView) convertView.findViewById(R.id.row_nb_primary);
                holder.nb_secondary = (TextView) convertView.findViewById(R.id.row_nb_secondary);
                convertView.setTag(holder);
                // The group with an empty name is expanded when its row is first inflated;
                // recycled rows skip this step.
                if (category.getName().equals("")) {
                    mNameListView.expandGroup(groupPosition);
                }
            } else {
                holder = (GroupHolder) convertView.getTag();
            }
            String categoryName = category.getName();
            // The empty category name is shown as the noCategory string.
            if (!categoryName.equals("")) {
                holder.name.setText(categoryName);
            } else {
                holder.name.setText(R.string.noCategory);
            }
            // Counts of primary and secondary entries in this category.
            holder.nb_primary.setText(String.valueOf(category.getPrimaryNumber()));
            holder.nb_secondary.setText(String.valueOf(category.getSecondaryNumber()));

            return convertView;
        }

        @Override
        public View getChildView(int groupPos, int childPos, boolean isLastChild, View convertView, ViewGroup parent) {
            final AbstractNameEntry nameEntry = this.getChild(groupPos, childPos);
            ChildHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.name_row, parent, false);
                holder = new ChildHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.name = (TextView) convertView.findViewById(R.id.row_name);
                holder.primary = (CheckBox) convertView.findViewById(R.id.row_primary);
                holder.secondary = (CheckBox) convertView.findViewById(R.id.row_secondary);
                convertView.setTag(holder);
            } else {
                holder = (ChildHolder) convertView.getTag();
            }
            // Listeners are set again on every bind because a recycled row would otherwise act on
            // the entry it showed before.
            holder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In a given list (a search result) the name goes back to the caller as the
                    // result's action.
                    if (getArguments() != null) {
                        getActivity().setResult(Activity.RESULT_OK, new Intent(nameEntry.getName()));
                        getActivity().finish();
                    } else
                        v.showContextMenu();
                }
            });
            holder.primary.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Acts only when the box disagrees with the entry; the setChecked calls at the
                    // end of getChildView and the reverts below match the entry's state, so they
                    // pass through without action.
                    if (nameEntry.isPrimary() != isChecked) {
                        // primary cannot be unselected if there are other secondaries
                        if (!isChecked && mNameList.getGroupSize(false) <= 1 && mNameList.getGroupSize(true) > 0) {
                            // For example, with one primary and one secondary ticked, unticking
                            // the primary is refused and the box is set back to checked.
                            Toast.makeText(getActivity(), getString(R.string.error_select_primary), Toast.LENGTH_LONG).show();
                            buttonView.setChecked(true);
                        } else if (isLocked) {
                            buttonView.setChecked(!isChecked);
                        } else { // set to the group being modified:
                            // if not allowed to have composite names select only this name and unselect all others:
                            if (!isCompositeAllowed) {
                                mNameList.removeAll(false);
                            }
                            // The flag is set before updateZodiacompute so the group lists it
                            // reads already include or exclude this entry; the row redraw and the
                            // database record follow.
                            nameEntry.setPrimary(isChecked);
                            updateZodiacompute(false, nameEntry);
                            ExpandableNameListAdapter.this.notifyDataSetChanged();
                            // The second argument labels the database record as a primary
                            // selection; the secondary listener uses "secondary_selected".
                            new NamesDbManager(getActivity()).writeToDB(nameEntry, "primary_selected");
                        }
                    }
                }
            });
            holder.secondary.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (nameEntry.isSecondary() != isChecked) {
                        // A secondary can only be ticked once at least one primary is selected;
                        // otherwise the box is set back to unchecked.
                        if (isChecked && mNameList.getGroupSize(false) == 0) { // nothing in Primary
                            Toast.makeText(getActivity(), getString(R.string.error_select_secondary), Toast.LENGTH_LONG).show();
                            buttonView.setChecked(false);
                        } else if (isLocked) {
                            buttonView.setChecked(!isChecked);
                        } else { // set to the group being modified:
                            // if not allowed to have composite names select only this name and unselect all others:
                            if (!isCompositeAllowed) {
                                mNameList.removeAll(true);
                            }
                            // Same order as the primary listener, applied to the secondary group.
                            nameEntry.setSecondary(isChecked);
                            updateZodiacompute(true, nameEntry);
                            ExpandableNameListAdapter.this.notifyDataSetChanged();
                            new NamesDbManager(getActivity()).writeToDB(nameEntry, "secondary_selected");
                        }
                    }
                }
            });
            // Age is a plain year difference: 0 or 1 gives the baby icon, 10 the girl or boy icon,
            // exactly 70 still the adult icon and 71 the grandparent icon.
            int age = mYear - nameEntry.getYear();
            if (!nameEntry.isMan()) {
                if (age > 70) {
                    holder.icon.setImageResource(R.drawable.icon_grandma);
                } else if (age < 2) {
                    holder.icon.setImageResource(R.drawable.icon_baby);
                } else if (age < 15) {
                    holder.icon.setImageResource(R.drawable.icon_girl);
                } else {
                    holder.icon.setImageResource(R.drawable.icon_woman);
                }
            } else { // male:
                if (age > 70) {
                    holder.icon.setImageResource(R.drawable.icon_grandpa);
                } else if (age < 2) {
                    holder.icon.setImageResource(R.drawable.icon_baby);
                } else if (age < 15) {
                    holder.icon.setImageResource(R.drawable.icon_boy);
                } else {
                    holder.icon.setImageResource(R.drawable.icon_man);
                }
            }
            // Text and ticks are set after the listeners are attached; the guard in
            // onCheckedChanged keeps these calls from triggering updates.
            holder.name.setText(nameEntry.getName());
            holder.primary.setChecked(nameEntry.isPrimary());
            holder.secondary.setChecked(nameEntry.isSecondary());
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children report as selectable so their rows can be clicked.
            return true;
        }

        /**
         * Cached views of one name row, stored as that row's tag.
         */
        class ChildHolder { // name + checkboxes
            ImageView icon;
            TextView name; // the name
            CheckBox primary, secondary;
        }
        class GroupHolder {
            TextView name; // the name
            TextView nb_primary, nb_secondary;
        }
    }
}
