package com.evdevel.apctools.locker.ui;

import android.content.Context;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * The products offered for purchase, one row each; the first is selected at the start.
 */
public class BillingChoicesModeListAdapter extends AbstractModeListAdapterBase {

    private final List<SkuDetails> mSkuList;

    public BillingChoicesModeListAdapter(Context context, List<SkuDetails> skuList) {
        super(context, null);
        mSkuList = skuList;
        mList = createChoices();
    }

    @Override
    public int[][] createChoices() {
        int[][] list = new int[mSkuList == null ? 0 : mSkuList.size()][3];
        for (int i = 0; i < list.length; i++) {
            list[i][2] = i;
        }
        return list;
    }

    @Override
    protected CharSequence getTitle(int position) {
        return mSkuList.get(position).getSku();
    }

    public SkuDetails getSelected() {
        return mList.length == 0 ? null : mSkuList.get(mSelection);
    }
}
