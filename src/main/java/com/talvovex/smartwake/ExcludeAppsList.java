/*
 * Lets the user pick launcher apps from a list and stores the picks as a pipe-separated string of
 * flattened component names in the default shared preferences, under the key passed in the
 * intent's EXTRA_TITLE extra. onCreate builds the adapter and calls refreshApps, which fills the
 * adapter and then calls restore to re-check the stored picks. Row clicks, the "All" menu item and
 * restore all change the ListView's checked positions and the mSaved flag. save writes those
 * positions back when the activity pauses, and the activity then finishes.
 */
package com.talvovex.smartwake;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExcludeAppsList extends ListActivity implements OnMenuItemClickListener {
    public static final String EXCLUDE_LIST = "exclude_list";
    Context mContext;
    String appsExcl, appsFav2, exType;
    private PackageManager mPackageManager;
    private AppsAdapter mAppsAdapter;
    SharedPreferences myPreference;
    SharedPreferences.Editor editor;
    private ArrayList<ComponentName> appsExclude = null;
    /**
     * packageName, appLabel and iconItems are parallel lists in the same order as the adapter's
     * rows, so getView reads all three by row position.
     */
    private ArrayList<String> packageName = null;
    private ArrayList<String> appLabel = null;
    private ArrayList<Drawable> iconItems = null;
    /**
     * True while the checked rows match what is stored; save writes nothing while this is true.
     */
    private boolean mSaved;
    Boolean checkAll = true;
    int limit, listitem;

    private static final int MENU_ALL = 0;

    /**
     * Checks every row only when the boolean preference keyed "100" is true; otherwise nothing
     * changes and mSaved keeps its value.
     */
    private void all() {
        if (myPreference.getBoolean(String.valueOf(100), false)){
            for (int i = 0; i < getListView().getCount(); i++) {
                getListView().setItemChecked(i, true);
            }
            mSaved = false;
        }
    }

    private void delete() {
        for (int i = 0; i < getListView().getCount(); i++) {
            getListView().setItemChecked(i, false);
        }
        mSaved = false;
    }

    /**
     * Every launcher activity becomes one row, so a package with two launcher activities gets two
     * rows with the same package name.
     */
    private void refreshApps() {
        appLabel = new ArrayList<String>();
        packageName = new ArrayList<String>();
        iconItems = new ArrayList<Drawable>();
        try {
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            final List<ResolveInfo> apps = mPackageManager.queryIntentActivities(mainIntent, 0);
            // Sorting before filling the lists keeps the three parallel lists and the adapter in
            // the same display-name order.
            Collections.sort(apps, new ResolveInfo.DisplayNameComparator(mPackageManager));
            runOnUiThread(new Runnable() {
                public void run() {
                    for (final ResolveInfo info : apps) {
                        appLabel.add(info.loadLabel(mPackageManager).toString());
                        packageName.add(info.activityInfo.packageName);
                        iconItems.add(info.loadIcon(mPackageManager));
                    }
                    // The adapter is refilled only after the parallel lists are complete, since
                    // getView indexes them by the adapter's positions.
                    mAppsAdapter.clear();
                    mAppsAdapter.addAll(apps);
                    // restore must follow addAll because it reads the rows back from the adapter
                    // to match them against the stored components.
                    restore();
                }
            });
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Android crashed, too many apps installed?",
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    private void restore() {
        final List<ComponentName> components = new ArrayList<ComponentName>();
        // A missing key gives "none", which leaves every row unchecked and mSaved unchanged.
        String mAppsSet = myPreference.getString(exType, "none");
        if (!mAppsSet.equals("none")) {
            // For example, "p/p.A|q/q.B" splits into "p/p.A" and "q/q.B", and unflattenFromString
            // turns each into a package/class pair.
            String[] appsArray = mAppsSet.split("\\|");
            for (String cn : appsArray) {
                ComponentName component = ComponentName.unflattenFromString(cn);
                components.add(component);
            }
            // A stored component that no longer matches any row is ignored, and only matching rows
            // are checked.
            for (int i = 0; i < getListAdapter().getCount(); i++) {
                ResolveInfo info = (ResolveInfo) getListAdapter().getItem(i);
                ComponentName component = new ComponentName(info.activityInfo.packageName,
                        info.activityInfo.name);
                if (components.contains(component)) {
                    getListView().setItemChecked(i, true);
                }
            }
            mSaved = true;
        }
    }

    private void save() {
        if (!mSaved) {
            StringBuilder builder = new StringBuilder();
            // The array can hold positions mapped to false after a row is unchecked, so each
            // entry's value is tested, not just its key.
            final SparseBooleanArray array = getListView().getCheckedItemPositions();
            ResolveInfo info;
            for (int i = 0; i < array.size(); i++) {
                int position = array.keyAt(i);
                if (array.valueAt(i)) {
                    info = (ResolveInfo) getListView().getItemAtPosition(position);
                    // The separator goes only between entries, so a single pick is stored with no
                    // "|". With no rows checked, an empty string is stored.
                    if (builder.length() > 0) builder.append("|");
                    builder.append(new ComponentName(info.activityInfo.packageName,
                            info.activityInfo.name).flattenToString());
                }
            }
            editor.putString(exType, builder.toString());
            editor.commit();
            mSaved = true;
        }
    }

    private void showDlg() {
    }
    
    final class CancelOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

        }
    }
    
    final class OkOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        // The window feature has to be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(icicle);
        setTitle(getString(R.string.pref_select));
        setContentView(R.layout.exclude_list);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        myPreference = PreferenceManager.getDefaultSharedPreferences(this);
        editor = myPreference.edit();
        // exType is the preference key under which restore reads and save writes the picks, so
        // different callers keep separate lists.
        exType = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        limit = 2;
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mPackageManager = getPackageManager();
        mAppsAdapter = new AppsAdapter(this, R.layout.exclude_list_item);
        mAppsAdapter.setNotifyOnChange(true);
        // The adapter is attached while it is still empty, and refreshApps fills it afterwards.
        setListAdapter(mAppsAdapter);
        refreshApps();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ALL, 0, "All")
                .setOnMenuItemClickListener(this)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM
                        | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean retval = true;

        switch (item.getItemId()) {
            case MENU_ALL:
                // The "All" item toggles. With no row checked it checks every row; otherwise it
                // unchecks every row.
                checkAll = this.getListView().getCheckedItemCount() == 0;
                if (checkAll) {
                    all();
                } else {
                    delete();
                }
                break;
            default:
                retval = false;
                break;

        }

        return retval;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean retVal = super.onMenuItemSelected(featureId, item);
        // The action bar's up arrow closes the screen, and onPause then saves the picks.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return retVal;
    }


    /**
     * Picks are saved whenever the screen leaves the foreground, with result code 1, and the
     * activity finishes rather than staying in the back stack.
     */
    @Override
    public void onPause() {
        super.onPause();
        save();
        setResult(1, new Intent());
        finish();
    }

    private class AppsAdapter extends ArrayAdapter<ResolveInfo> {
        private final LayoutInflater mInflater;

        /**
         * Item ids are row positions, so the ids only mean anything while the adapter's order
         * stays the same.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public AppsAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mInflater = LayoutInflater.from(context);
            // Sets the outer activity's mContext, which the long-click toast uses.
            mContext = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ResolveInfo info = getItem(position);
            // A recycled row view is reused, and every field is reset below, so stale data from
            // another row does not show.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.exclude_list_item, parent, false);
            }
            final View item = convertView;
            ImageView imgView = (ImageView) item.findViewById(R.id.icon);
            TextView txtView = (TextView) item.findViewById(R.id.title);
            imgView.setImageDrawable(iconItems.get(position));
            txtView.setText(appLabel.get(position));
            // The row view is tagged with its package name.
            item.setTag(packageName.get(position));

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the row view's own checked state, which the toggle at the end of this
                    // listener inverts.
                    boolean checked = ((Checkable) item).isChecked();
                    int count;

                    // When checked is false, this branch only computes count and does no
                    // unchecking of its own.
                    if (!checked) {
                        count = getListView().getCheckedItemPositions().size() + 1;
                    } else {
                        // For example, if rows 3 and 4 are two launcher activities of one package
                        // and both are checked, clicking row 3 unchecks rows 3 and 4.
                        count = getListView().getCheckedItemPositions().size() - 1;
                        // Uncheck every entry that belongs to the same package
                        int rows = packageName.size();
                        String found = (packageName.get(position));
                        for (int a = 0; a < rows; a++) {
                            if (found.equals(packageName.get(a))) {
                                getListView().setItemChecked(a, false);
                            }
                        }
                    }
                    // The clicked row is set to the opposite of what its view reports at this
                    // point, after any same-package rows were unchecked.
                    getListView().setItemChecked(position, !((Checkable) item).isChecked());
                    mSaved = false;
                }
            });

            // Returning true consumes the long press, so it shows the package name without also
            // toggling the row through the click listener.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Toast.makeText(mContext, packageName.get(position), Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
            return convertView;

        }
    }
}
