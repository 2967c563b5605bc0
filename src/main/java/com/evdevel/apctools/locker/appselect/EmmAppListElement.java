/*
 * List row element that adds selection and deletion marks to AppListElement and draws them into an
 * app row. The flags are plain fields. They reach the screen only when updateExtraInformation is
 * called with a row view, which the adapters do after a toggle and while binding a row.
 */
package com.evdevel.apctools.locker.appselect;

import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.util.PrefUtils;

public class EmmAppListElement extends AppListElement {

    private boolean mSelected;
    private boolean mDelete;

    public EmmAppListElement(String title, int type) {
        super(title, type, null);
    }

    public EmmAppListElement(String title, PackageItemInfo itemInfo, int type, Context context) {
        super(title, itemInfo, type, context);
    }

    public EmmAppListElement(String title, ApplicationItemInfo itemInfo, long policyId, Context context) {
        super(title, itemInfo, policyId, context);
    }

    public EmmAppListElement(String title, ApplicationItemInfo itemInfo, int type, Context context) {
        super(title, itemInfo, type, context);
    }

    @Override
    public void updateExtraInformation(PrefUtils prefUtils, View view) {
        if(view == null) {
            return;
        }

        ImageView lockIcon = (ImageView)view.findViewById(R.id.applist_item_lock_image);
        lockIcon.setVisibility(View.GONE);

        view.findViewById(R.id.listCheckIcon).setVisibility(mSelected ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.listDeleteIcon).setVisibility(mDelete ? View.VISIBLE : View.GONE);

        TextView nameWithPolicyView = (TextView) view.findViewById(R.id.app_list_NameWithPolicy);
        TextView nameView = (TextView) view.findViewById(R.id.app_list_Name);
        TextView policyView = (TextView) view.findViewById(R.id.app_list_policyNames);

        nameView.setMaxLines(1);
        nameWithPolicyView.setMaxLines(1);
        policyView.setMaxLines(1);

        nameView.setText(title);
        nameView.setVisibility(View.VISIBLE);
        nameWithPolicyView.setVisibility(View.GONE);
        policyView.setVisibility(View.GONE);

        lockIcon = (ImageView)view.findViewById(R.id.applist_item_lock_image);
        lockIcon.setVisibility(View.GONE);
    }

    /**
     * Stores the flag only; the row changes on the next updateExtraInformation call or list
     * refresh.
     */
    public void setSelected(boolean mSelected) {
        this.mSelected = mSelected;
    }

    public void setDelete(boolean delete) {
        this.mDelete = delete;
    }
}
