/*
 * Serves as the base for wizard models that each edit one kind of AppPolicy through their own
 * view. It keeps the parent fragment, policy and context passed at construction, and getInstance
 * maps a model id to the matching subclass. Subclasses call updateAppPolicy after changing the
 * policy; the base version runs the listener set by the host, so the host hears of each edit.
 */
package com.evdevel.apctools.policywizardpager.wizardpager.specializedPolicyView;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.util.AppPolicy;

import org.json.JSONException;

public abstract class SpecializedPolicyModel {
    /**
     * These ids are what getModelId returns and what getInstance switches on.
     */
    public static final int MODEL_SCHOOL_TIME = 1;
    public static final int MODEL_SCREEN_TIME = 2;
    public static final int MODEL_TIME_USAGE = 3;
    public static final int MODEL_SCHOOL_TIME_V2 = 4;
    public static final int MODEL_GEOZONE = 5;
    public static final int MODEL_TIME_USAGE_WITH_BONUS = 6;
    public static final int MODEL_BATTERY = 7;


    /**
     * The parent fragment is taken from the context once, at construction. getContext and
     * getActivity pass through to it, so they return null while the fragment is not attached.
     */
    protected Fragment parent;
    protected AppPolicy policy;
    protected ISpecializedPolicyModelContext context;
    /**
     * The listener is optional; while it is null, updateAppPolicy notifies no one.
     */
    private Runnable policyUpdateListener;

    public SpecializedPolicyModel(ISpecializedPolicyModelContext context, AppPolicy policy) {
        this.parent = context.getParentFragment();
        this.policy = policy;
        this.context = context;
    }

    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public Context getContext() {
        return parent.getContext();
    }

    public FragmentActivity getActivity() {
        return parent.getActivity();
    }

    public void setPolicy(AppPolicy policy) {
        this.policy = policy;
    }

    public abstract int getModelId();//返回模式id

    public abstract int getMinVersion();//返回最小版本

    public abstract boolean supportsConversionToAdvanced();//看是否支持升级到高级模式

    public boolean isAssignToScreen() {
        return false;
    }//默认情况下面是false

    public abstract String getModelTitle(Context context);

    public abstract AppPolicy getAppPolicy();

    public void setPolicyUpdateListener(Runnable r) {
        policyUpdateListener = r;
    }

    public Runnable getPolicyUpdateListener() {
        return policyUpdateListener;
    }

    /**
     * For example, 3 builds a TimeAndUsagePolicySpecializedModel. Ids outside 1 to 7 return null,
     * so callers must check the result.
     */
    public static SpecializedPolicyModel getInstance(ISpecializedPolicyModelContext context,
                                                     AppPolicy policy,
                                                     int modelId) {
        switch (modelId) {
            case MODEL_SCHOOL_TIME:
                return new SchoolTimePolicySpecializedModel(context, policy);
            case MODEL_TIME_USAGE:
                return new TimeAndUsagePolicySpecializedModel(context, policy);
            case MODEL_SCREEN_TIME:
                return new ScreenTimePolicySpecializedModel(context, policy);
            case MODEL_SCHOOL_TIME_V2:
                return new SchoolTimePolicySpecializedModelV2(context, policy);
            case MODEL_GEOZONE:
                return new GeozoneSpecializedModel(context, policy);
            case MODEL_TIME_USAGE_WITH_BONUS:
                return new TimeAndUsageWithBonusPolicySpecializedModel(context, policy);
            case MODEL_BATTERY:
                return new BatterySpecializedModel(context, policy);
        }
        return null;
    }

    /**
     * Models assigned to the screen show a fixed message. All others get the pin count formatted
     * into the message as a string.
     */
    public String getInfoMessageText(int pinCount) {
        if (isAssignToScreen()) {
            return getContext().getString(R.string.specialized_policy_info_screen);
        } else {
            return getContext().getString(R.string.specialized_policy_info, "" + pinCount);
        }
    }

    /**
     * Subclasses override this to rebuild their conditions and then call super. Here it only runs
     * the listener, if one is set.
     */
    public void updateAppPolicy() throws JSONException {
        if (getPolicyUpdateListener() != null) {
            getPolicyUpdateListener().run();
        }
    }
}
