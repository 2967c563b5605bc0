package com.evdevel.apctools.locker.appselect;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.ui.PlayStoreImageLoader;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Listadapter for a list of AppListElement items.
 */
public class BaseAppAdapter extends BaseAdapter {
    /**
     * The activity is kept so that list notifications can be posted to its UI thread.
     */
    private Activity mContext;

    private LayoutInflater mInflater;
    private PackageManager mPm;
    private List<AppListElement> mItems;

    private final PrefUtils prefUtils;

    private PlayStoreImageLoader playStoreImageLoader;

    private AppAdapterOnEventListener mListener;

    // get the view associated to an icon
    WeakHashMap<ImageView, AppListElement> iconViewMap = new WeakHashMap<ImageView, AppListElement>();

    /**
     * Creates an empty adapter and the icon loader used for its rows.
     *
     * @param context    The context to which the list will belong
     * @param prefUtils  Preferences used to fill in the rows
     */
    public BaseAppAdapter(Activity context, PrefUtils prefUtils) {
        super();

        mContext = context;
        this.prefUtils = prefUtils;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPm = mContext.getPackageManager();
        mItems = new ArrayList<AppListElement>();

        // The platform's generic app icon is handed to the icon loader along with the preferences.
        Drawable defaultIcon = ResourcesCompat.getDrawable(
                mContext.getResources(), android.R.drawable.sym_def_app_icon, null);
        playStoreImageLoader = new PlayStoreImageLoader(mContext, prefUtils, defaultIcon);
    }

    public void onDestroy() {
        playStoreImageLoader.destroy();
    }

    /**
     * The base notification is posted to the UI thread, so callers such as sort() may call this
     * from any thread. The notification runs later, not before this method returns.
     */
    public void notifyDataSetChanged() {
        mContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                BaseAppAdapter.super.notifyDataSetChanged();
            }
        });
    }

    public void setOnEventListener(AppAdapterOnEventListener listener) {
        mListener = listener;
    }

    // replace the item list shown by this adapter.
    public void setItems(List<AppListElement> mItems) {
        // The list is kept by reference and is not copied, so sort() reorders the caller's list.
        // Nothing is refreshed here; callers must call notifyDataSetChanged().
        this.mItems = mItems;
    }

    public void sort() {
        Collections.sort(mItems);
        notifyDataSetChanged();
    }

    /**
     * The count of items in this list.
     */
    @Override
    public int getCount() {
        return this.mItems.size();
    }

    /**
     * Get the item at the desired position.
     */
    @Override
    public Object getItem(int position) {
        return this.mItems.get(position);
    }

    /**
     * Get all items.
     */
    public List<AppListElement> getAllItems() {
        // This returns the live backing list, not a copy.
        return mItems;
    }

    /**
     * Get the id of the element associated to the element at the argument position. We don't use
     * ids so just return 0;
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return this.mItems.get(position).isApp() ? 0 : 1;
    }

    /**
     * Get the view associated to the given row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only app entries can be shown. Any other entry throws, so every item in the list must
        // report isApp() as true.
        AppListElement entry = this.mItems.get(position);

        if (entry.isApp())
            return createAppViewFromResource(position, convertView, parent);

        throw new IllegalArgumentException();
    }

    /**
     * Helper for getView(). Inflate a new application view from the application layout XML.
     */
    private View createAppViewFromResource(int position, View convertView, ViewGroup parent) {
        AppListElement entry = this.mItems.get(position);
        View view;

        // A recycled row still shows whatever was last bound to it, so every field the row
        // displays is set again below.
        if (convertView == null) {
            view = mInflater.inflate(R.layout.applist_item_app, parent, false);
        } else {
            view = convertView;
        }

        entry.getLabel(mPm);
        entry.updateExtraInformation(prefUtils, view);

        ImageView icon = (ImageView) view.findViewById(R.id.listIcon);
        // A recycled ImageView may still be attached to the entry it showed before. Detaching it
        // keeps that entry's pending icon load from drawing into a row that now shows another
        // entry. The map has weak keys, so views the list drops are not kept reachable by it.
        AppListElement previousEntry = iconViewMap.get(icon);
        if (previousEntry != null && previousEntry != entry) {
            previousEntry.deatchIconView();
        }

        entry.attachIconView(mPm, icon, playStoreImageLoader);
        iconViewMap.put(icon, entry);
        return view;
    }


    /**
     * @hide Exclude from javadoc
     */
    public static void setBackgroundCompat(ImageView view, Drawable icon) {
        view.setImageDrawable(icon);
    }
}
