package com.evdevel.apctools.locker.ui;

import android.Manifest;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;

/**
 * This class can be used to pick up latlong pairs
 */
public class MapPointSelectionDialogFragment extends DialogFragment {

    private MapView mapView;
    private GoogleMap map;
    private LatLng lastSelectedPoint;
    // A dialog that the system restores (after a rotation) has lost its caller's callback; it just closes.
    private Runnable finishRunnable = this::dismiss;
    private View mRootView;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.map_point_picker, container, false);
        mRootView = rootView;

        TextView msgTV = rootView.findViewById(R.id.map_point_msgtv);
        if(Utils.hasLocationPermission(getContext())){
            msgTV.setVisibility(View.GONE);
        }else{
            msgTV.setVisibility(View.VISIBLE);
            msgTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Background location is not asked with these: from Android 11 on, the system ignores such a request.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, 0x01);
                    lastSelectedPoint = null;
                    finishRunnable.run();
                }
            });
        }


        mapView = rootView.findViewById(R.id.mapview);
        mapView.onCreate(savedInstanceState);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        mapView.getLayoutParams().height = 2 * height / 3;


        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {

                MapPointSelectionDialogFragment.this.map = map;

                // my location button is off unless location permission is granted
                MapPointSelectionDialogFragment.this.map.getUiSettings().setMyLocationButtonEnabled(false);

                if(Utils.hasLocationPermission(getActivity())) {
                    MapPointSelectionDialogFragment.this.map.getUiSettings().setMyLocationButtonEnabled(true);
                    MapPointSelectionDialogFragment.this.map.setMyLocationEnabled(true);


                    MapPointSelectionDialogFragment.this.map.getUiSettings().setMapToolbarEnabled(false);
                }

                MapsInitializer.initialize(getActivity());

                LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                Criteria criteria = new Criteria();

                // Getting the name of the best provider
                try {
                    // if first time try to get current location
                    if (lastSelectedPoint == null) {
                        String provider = locationManager.getBestProvider(criteria, false);

                        Location location = locationManager.getLastKnownLocation(provider);

                        if (location != null) {
                            lastSelectedPoint = new LatLng(location.getLatitude(), location.getLongitude());
                        }
                    }

                    if (lastSelectedPoint != null) {

                        //Setting the position of the marker
                        MapPointSelectionDialogFragment.this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(lastSelectedPoint , 13));
                        MapPointSelectionDialogFragment.this.map.addMarker(new MarkerOptions().position(lastSelectedPoint ));


                        CameraPosition cameraPosition = new CameraPosition.Builder().target(
                                new LatLng(lastSelectedPoint .latitude, lastSelectedPoint .longitude)).zoom(17).build();

                        MapPointSelectionDialogFragment.this.map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                } catch (Exception e) {

                }


                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {

                        //Clearing all the markers
                        MapPointSelectionDialogFragment.this.map.clear();

                        //Adding a new marker to the current pressed position
                        MapPointSelectionDialogFragment.this.map.addMarker(new MarkerOptions()
                                .position(latLng));
                        lastSelectedPoint = latLng;

                    }
                });

            }
        });


        ViewTreeObserver observer = rootView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            }
        });


        Button okBtn = rootView.findViewById(R.id.ok_button);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(finishRunnable != null){
                    finishRunnable.run();
                }
            }
        });

        Button cancelBtn = rootView.findViewById(R.id.cancel_button);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastSelectedPoint = null;
                finishRunnable.run();
            }
        });

        return rootView;
    }


    public LatLng getLastSelectedPoint() {
        return lastSelectedPoint;
    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }


    public static void showEditDialog(final FragmentManager fm, LatLng latLong, final ResultCallback resultCallback) {

        final MapPointSelectionDialogFragment editNameDialog = new MapPointSelectionDialogFragment();
        editNameDialog.lastSelectedPoint = latLong;

        editNameDialog.finishRunnable = new Runnable() {
            @Override
            public void run() {
                fm.beginTransaction().remove(editNameDialog).commit();
                resultCallback.onResult(editNameDialog.lastSelectedPoint);
            }
        };


        editNameDialog.show(fm, "fragment_map_point");
    }

    public interface ResultCallback {
        void onResult(LatLng latLong);
    }
}
