package com.evdevel.apctools.locker.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.evdevel.apctools.R;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MapPointSelectionDialogFragmentTest {

    private View openPicker(FragmentActivity activity, final LatLng[] result) {
        MapPointSelectionDialogFragment.showEditDialog(activity.getSupportFragmentManager(), new LatLng(1, 2),
                latLong -> result[0] = latLong);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_map_point");
        return picker.getView().findViewById(R.id.map_point_msgtv);
    }

    @Test
    public void withoutLocationAccessThePickerOffersToAskForIt() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LatLng[] result = {new LatLng(0, 0)};
        View message = openPicker(activity, result);
        assertEquals(View.VISIBLE, message.getVisibility());

        message.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(result[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(View.GONE, openPicker(activity, result).getVisibility());
    }

    @Test
    public void aPickerRestoredAfterRotationClosesOnCancel() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        openPicker(controller.get(), new LatLng[1]);
        FragmentActivity rotated = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment restored = (DialogFragment) rotated.getSupportFragmentManager().findFragmentByTag("fragment_map_point");
        restored.getView().findViewById(R.id.cancel_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rotated.getSupportFragmentManager().getFragments().isEmpty());
    }
}
