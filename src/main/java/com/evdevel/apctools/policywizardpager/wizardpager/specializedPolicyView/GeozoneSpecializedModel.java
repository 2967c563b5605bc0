/*
 * Builds and edits a geozone policy page: a map circle around a chosen point, an enter or exit
 * choice, a radius with its unit, a notification switch and method, and a daily time window with a
 * recurrence rule. updateAppPolicy0 finds or creates one time condition and one location
 * condition, rewrites the policy with just those two, then calls updateViews, which reads the
 * stored values back into the widgets and ends with updateMap to redraw the circle. Widget
 * listeners and dialog callbacks write into the shared condition objects or the policy, then call
 * updateAppPolicy, so edits go through the same rebuild-and-redraw path. The location is kept as a
 * "lat/lon/radius" string under "lpv", and nothing is drawn until getMapAsync delivers the map.
 */
package com.evdevel.apctools.policywizardpager.wizardpager.specializedPolicyView;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.codetroopers.betterpickers.OnDialogDismissListener;
import com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.codetroopers.betterpickers.recurrencepicker.EventRecurrence;
import com.codetroopers.betterpickers.recurrencepicker.EventRecurrenceFormatter;
import com.codetroopers.betterpickers.recurrencepicker.RecurrencePickerDialogFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.ui.Dialogs;
import com.evdevel.apctools.locker.ui.MapPointSelectionDialogFragment;
import com.evdevel.apctools.locker.ui.PolicyUiEditFragment;
import com.evdevel.apctools.locker.util.AppPolicy;
import com.evdevel.apctools.locker.util.PolicyCondition;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class GeozoneSpecializedModel extends SpecializedPolicyModel {

    /**
     * Default radius text, used as the third part of defaultLocationVal.
     */
    private static final String RADIUS = "400";
    /**
     * Fallback "lpv" value. It also serves as the marker for "no point chosen yet": updateMap and
     * openPointSelector compare latestGeozoneSelection against it.
     */
    private static final String defaultLocationVal = "0.0000/0.0000/"+RADIUS;
    /**
     * Adopted once from the policy or created once in updateAppPolicy0, then kept. Listeners and
     * dialogs write into these objects directly.
     */
    private PolicyCondition mTimePolicyCondition;
    private PolicyCondition mLocationPolicyCondition;

    /**
     * Null until onMapReady runs. updateMap returns early while it is null.
     */
    private GoogleMap map;
    /**
     * Last point taken from the selector or parsed from the stored "lpv" string.
     */
    private LatLng lastSelectedPoint;


    /**
     * Recurrence rule shown in the week label. It is replaced by the stored "tr" value when the
     * time condition is adopted, and by the recurrence picker's result.
     */
    private   String mrRule = "FREQ=WEEKLY;WKST=MO;BYDAY=SU,MO,TU,WE,TH,FR,SA";
    /**
     * Minutes as a decimal string; 1440 is 24 × 60, a whole day. Only onHMSPickerDialogFragment
     * reads and writes it.
     */
    private String mScreenTime = "1440";
    /**
     * Defaults written to "ts" and "te" when a new time condition has to be created.
     */
    private String mStartTime = "00:00";
    private String mEndTime = "23:59";


    /**
     * Null until onCreateView inflates it. updateViews does nothing before then.
     */
    private View mRootView;
    private static final String FRAG_TAG_RECUR_PICKER = "recurrencePickerDialogFragment";
    private LayoutInflater layoutInflater;
    /**
     * String copy of "lpv". updateViews0 and onLocationPlaceCallback keep it in step with the
     * condition.
     */
    private String latestGeozoneSelection = defaultLocationVal;

    /**
     * Must receive onCreate and the page's lifecycle events before it can draw.
     */
    private MapView mMapView;

    public GeozoneSpecializedModel(ISpecializedPolicyModelContext context, AppPolicy policy) {
        super(context,policy);
    }

    @Override
    public String getModelTitle(Context context) {
        return context.getString(R.string.policy_wizard_type_geozone);
    }

    @Override
    public int getMinVersion() {
        return 0;
    }

    @Override
    public int getModelId() {
        // Also written into the policy under "wux" by getAppPolicy and updateAppPolicy0.
        return 5;
    }

    @Override
    public boolean supportsConversionToAdvanced() {
        return true;
    }

    @Override
    public String getInfoMessageText(int id) {
        return null;
    }

    /**
     * Runs after every policy rebuild. Any exception thrown while binding widgets or drawing is
     * logged and reported to Crashlytics instead of reaching the caller.
     */
    protected void updateViews() {
        if (mRootView == null) {
            return;
        }
        try {
            updateViews0();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public AppPolicy getAppPolicy() {
        // Lazily builds a fresh policy with fixed default keys when the model was given none.
        // Later calls return that same object until updateAppPolicy0 reassigns it.
        if (policy == null){
            policy = new AppPolicy("nt");
            policy.put("wta","a");
            policy.put("knr", "120");
            policy.put("knw", "1");
            policy.put("wux", getModelId());
        }
        return policy;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle extras) {
        layoutInflater = LayoutInflater.from(getContext());
        // Inflated without a parent, using an inflater from getContext() rather than the one
        // passed in.
        mRootView = layoutInflater.inflate(R.layout.cpv_geozone, null);
        // mRootView must be set first, or updateViews would return at once. At this point map is
        // still null, so the updateMap call inside the rebuild returns early.
        updateAppPolicy();

        mMapView = mRootView.findViewById(R.id.mapview);
        // Forwards the saved state. MapView needs onCreate before getMapAsync.
        mMapView.onCreate(extras);
        // It needs the page's resume, pause and destroy as well, to draw and to release what it holds.
        parent.getViewLifecycleOwner().getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_RESUME) {
                    mMapView.onResume();
                } else if (event == Lifecycle.Event.ON_PAUSE) {
                    mMapView.onPause();
                } else if (event == Lifecycle.Event.ON_DESTROY) {
                    mMapView.onDestroy();
                }
            }
        });

        // The map arrives asynchronously. Until then only the widgets are bound.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                map.getUiSettings().setMyLocationButtonEnabled(false);

                // The map is already stored, so a later updateMap can still draw even if this
                // callback returns here.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }

                // setMyLocationEnabled requires location permission, so the location layer is only
                // touched when it is granted.
                if (Utils.hasLocationPermission(activity)) {
                    map.getUiSettings().setMyLocationButtonEnabled(false);
                    map.setMyLocationEnabled(false);
                    map.getUiSettings().setMapToolbarEnabled(false);
                }
                // Need to call MapsInitializer before doing any CameraUpdateFactory calls
                MapsInitializer.initialize(getActivity());

                // Falls back to the default point when no selection has been read yet.
                if (lastSelectedPoint==null) {
                    lastSelectedPoint = Utils.geoZoneStrToPoint(defaultLocationVal);
                }

                // First draw now that the map exists.
                updateMap();

                // A tap anywhere on the map opens the point selector rather than moving the point
                // directly.
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        openPointSelector();
                    }
                });
            }
        });

        mMapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPointSelector();
            }
        });
        return mRootView;
    }

    /**
     * Redraws from the stored "lpv" and "lmt" values. It clears the map, draws the circle in
     * meters, then either centers on the device's last known location (no point chosen yet) or
     * adds a marker and zooms to fit. Example: "lpv" "10.5/20.25/2" with "lmt" selecting km gives
     * a 2000 m circle at (10.5, 20.25).
     */
    private void updateMap(){
        if (map==null){
            return;
        }

        // Removes the previous circle and marker so repeated calls do not stack overlays.
        map.clear();



        // Needs mLocationPolicyCondition, which updateAppPolicy0 creates before any view or map
        // exists.
        final String mapData = mLocationPolicyCondition.getStringValue("lpv", defaultLocationVal);
        String[] geozoneStringArr = mapData.split("/");
        // Anything other than exactly three "/"-separated parts falls back to the default value.
        if (geozoneStringArr.length!=3){
            //invalid string, reset.
            geozoneStringArr = defaultLocationVal.split("/");
        }

        // A non-numeric latitude or longitude makes Double.valueOf throw here. Only the call from
        // updateViews0 runs inside a catch.
        double lat = Double.valueOf(geozoneStringArr[0]);
        double lon = Double.valueOf(geozoneStringArr[1]);
        LatLng lastSelectedPoint = new LatLng(lat, lon);
        String radiusStr = geozoneStringArr[2];

        String typeStr = mLocationPolicyCondition.getStringValue("lmt", "0");

        // Each entry of this array is a unit string resource; "lmt" holds the index of the chosen
        // one.
        TypedArray types = getContext().getResources().obtainTypedArray(R.array.location_radius_type_array);



        int i = 0;
        try {
            i = Integer.parseInt(typeStr);
            // An out-of-range index falls back to 0, and a parse failure leaves i at 0.
            if (i<0 || i>=types.length()){
                i=0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The index is mapped to a resource id, with meters as the default when the entry has
        // none.
        final int geozoneRadiusMeasureType = types.getResourceId(i, R.string.policy_fitness_condition_type_m);
        // The TypedArray is recycled right after its single lookup.
        types.recycle();
        final int colorFill = Color.argb(50, 255, 0, 0);
        final int colorStroke = Color.argb(50, 255, 0, 0);


        // Kept when the radius text does not parse as a float.
        float radius = 400.0F;

        try{
            radius = Float.valueOf(radiusStr);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Converts the radius to meters. Km multiplies by 1000; mi by 1609.34 and feet by 0.305,
        // both truncated through long. For example 2 mi gives 3218.68, stored as 3218, and 100
        // feet gives 30.5, stored as 30. Meters pass through unchanged.
        switch (geozoneRadiusMeasureType){
            case R.string.policy_fitness_condition_type_km:
                radius *= 1000.0F;
                break;
            case R.string.policy_fitness_condition_type_mi:
                radius = (long) (radius * 1609.34);
                break;
            case R.string.policy_fitness_condition_type_f:
                radius = (long) (radius * 0.305);
                break;
        }

        // CircleOptions.radius is in meters, hence the conversion above. Fill and stroke share one
        // translucent red.
        CircleOptions options = new CircleOptions()
                .center(lastSelectedPoint)
                .radius(radius)
                .strokeWidth(1)
                .strokeColor(colorStroke)
                .fillColor(colorFill);

        /** Adding the circle to the GoogleMap */
        map.addCircle(options);

        // While no point has been chosen, the camera moves to the last known GPS fix, then the
        // network fix, at zoom 13. If both lookups give null or the lookup throws, the empty catch
        // leaves the camera where it is.
        if (defaultLocationVal.equals(latestGeozoneSelection)){
            try {
                // Get LocationManager object
                LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location==null){
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 13));
            }catch (Exception e){
            }
        }else {
            // Returning false from the marker listener still lets the map run its default
            // marker-click handling after the selector opens.
            map.addMarker(new MarkerOptions().position(lastSelectedPoint));
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    openPointSelector();
                    return false;
                }
            });
            // Passes the shorter side of the map view in pixels and forty times the radius in
            // meters to Utils.calculateZoomLevel. Before layout, the view reports a size of 0.
            float zoom = Utils.calculateZoomLevel(Math.min(mMapView.getWidth(), mMapView.getHeight()), radius*40);
            CameraUpdate zoomUpdate = CameraUpdateFactory.newLatLngZoom(lastSelectedPoint, zoom);
            map.moveCamera(zoomUpdate);
        }
    }

    private void openPointSelector(){
        // While the stored value is still the default, the dialog gets null instead of a point.
        // The chosen point comes back through onLocationPlaceCallback.
        LatLng point = Utils.geoZoneStrToPoint(latestGeozoneSelection);

        if (defaultLocationVal.equals(latestGeozoneSelection)){
            point = null;
        }

        MapPointSelectionDialogFragment.showEditDialog(parent.getChildFragmentManager(), point, new MapPointSelectionDialogFragment.ResultCallback() {
            @Override
            public void onResult(LatLng location) {
                onLocationPlaceCallback(location);
            }
        });
    }

    /**
     * A null result is ignored. Otherwise the point is formatted to at most four decimals, its
     * existing radius is kept, the new "lat/lon/radius" string is stored, and the policy and map
     * are rebuilt.
     */
    private void onLocationPlaceCallback(LatLng result) {
        if (result == null){
            return;
        }

        // US symbols with a '.' decimal separator keep the "/"-joined string parseable by
        // Double.valueOf whatever the device locale is.
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US); // this is crucial
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator('.');
        final DecimalFormat df = new DecimalFormat("#.####", symbols);
        // CEILING rounds toward positive infinity. For example 48.85661 becomes "48.8567" and
        // -2.35222 becomes "-2.3522"; "#.####" also drops trailing zeros, so 48.85 stays "48.85".
        df.setRoundingMode(RoundingMode.CEILING);

        String latStr = df.format(result.latitude);
        String lonStr = df.format(result.longitude);

        PolicyCondition locationObj = mLocationPolicyCondition;
        final String mapData = locationObj.getStringValue("lpv", defaultLocationVal);

        final String[] arr = mapData.split("/");
        // "200" is used only when the stored string does not have three parts; otherwise the
        // current radius is carried over.
        String radius = "200";
        if (arr.length!=3){
            //invalid text.
        }else {
            radius = arr[2];
        }

        latestGeozoneSelection = latStr +"/"+ lonStr+"/"+radius;
        locationObj.setStringValue("lpv", latestGeozoneSelection);
        lastSelectedPoint = result;

        // The rebuild's updateViews0 rereads "lpv" into latestGeozoneSelection, then its updateMap
        // draws the new point.
        updateAppPolicy();
        updateMap();
    }

    /**
     * JSON errors from the rebuild are logged and reported to Crashlytics, not thrown to the
     * widget listeners that call this.
     */
    @Override
    public void updateAppPolicy() {
        try{
            updateAppPolicy0();
        }catch (JSONException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Adopts the first "t" and the first "l" condition only while the fields are null, so later
     * calls keep the same objects and ignore the stored copies. After deleteAllConditions the
     * policy holds exactly the location condition followed by the time condition; conditions of
     * any other type, or extra ones of these types, are dropped.
     */
    public void updateAppPolicy0() throws JSONException {
        AppPolicy appPolicy = getAppPolicy();

        for (PolicyCondition condition: appPolicy.getConditions()){
            if (condition.getType().equals("t") && mTimePolicyCondition==null){
                mTimePolicyCondition = condition;
                // The stored rule replaces the default so the week label and the picker start from
                // it.
                mrRule = condition.getStringValue("tr", mrRule);
                continue;
            }

            if (condition.getType().equals("l") && mLocationPolicyCondition==null){
                mLocationPolicyCondition= condition;
                continue;
            }
        }

        // A new time condition spans 00:00 to 23:59 with the every-day weekly rule.
        if (mTimePolicyCondition == null){
            mTimePolicyCondition = new PolicyCondition();
            mTimePolicyCondition.setType("t");
            mTimePolicyCondition.setStringValue("ts", mStartTime);
            mTimePolicyCondition.setStringValue("te", mEndTime);
            mTimePolicyCondition.setStringValue("tr", mrRule);
        }

        // A new location condition starts as "i" (shown as enter), unit index 0, and the default
        // point string.
        if (mLocationPolicyCondition== null){
            mLocationPolicyCondition= new PolicyCondition();
            mLocationPolicyCondition.setType("l");
            mLocationPolicyCondition.setStringValue("lt", "i");

            mLocationPolicyCondition.setStringValue("lmt", "0");

            mLocationPolicyCondition.setStringValue("lde", "p");
            mLocationPolicyCondition.setStringValue("lpv", defaultLocationVal);
        }

        appPolicy.deleteAllConditions();
        appPolicy.addCondition(mLocationPolicyCondition.getContent());
        appPolicy.addCondition(mTimePolicyCondition.getContent());
        appPolicy.put("wux", getModelId());

        // Reassigns the same object that getAppPolicy returned; it matters only for the lazily
        // created case.
        policy = appPolicy;
        // Widgets and map are refreshed before the superclass is notified.
        updateViews();
        super.updateAppPolicy();
    }

    /**
     * Null until onCreateView has run.
     */
    public LayoutInflater getLayoutInflater(){
        return layoutInflater;
    }

    /**
     * Splits a minute count into hours and the remainder. For example 90 gives "01:30" and 1440
     * gives "24:00".
     */
    private static String minutes2HHMM(int minutes) {
        long totalMinutes = minutes;
        long elapsedHours = TimeUnit.MINUTES.toHours(totalMinutes);
        long elapsedMinutes = totalMinutes - TimeUnit.HOURS.toMinutes(elapsedHours);
        return  String.format("%02d",elapsedHours)+":"+String.format("%02d",elapsedMinutes);
    }

    /**
     * "07:05" gives {7, 5}. On failure, parts not yet parsed stay 0: "7" gives {7, 0} after the
     * index error is reported to Crashlytics.
     */
    private static int[] parseHHMMTimeStr(String timeStr){
        String[] arr = timeStr.split(":");
        int[] vals = new int[2];
        try {
            vals[0] = Integer.valueOf(arr[0]);
            vals[1] = Integer.valueOf(arr[1]);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return vals;
    }

    /**
     * "01:30" parses to {1, 30} and gives 60 + 30 = 90.
     */
    private static int parseHHMM2Min(String timeStr){
        int[] arr = parseHHMMTimeStr(timeStr);
        return parseHHMM2Min(arr);
    }

    private static int parseHHMM2Min(int[] arr){
        int minutes=0;
        minutes+= (int)TimeUnit.HOURS.toMinutes(arr[0]);
        minutes+=arr[1];
        return minutes;
    }


    /**
     * Maps the stored value to a UI label through json2Ui, selects that label's position in the
     * array, and writes the value back only when a selection differs from what is stored. This
     * check stops the spinner's initial selection callback from starting a needless rebuild.
     */
    private void setupSpinnerValue(final PolicyCondition policyCondition, Spinner spinner, final int listId, final String policyKey, final String defVal, PolicyUiEditFragment.PolicyDataJson2Ui policyDataJson2Ui, final PolicyUiEditFragment.PolicyDataUi2Json policyDataUi2Json) {
        final String currentJson = policyCondition.getStringValue(policyKey, defVal);
        final String currentUi = getContext().getResources().getString(policyDataJson2Ui.json2Ui(currentJson));
        final String[] spinnerValues = getContext().getResources().getStringArray(listId);
        int selectionPos = Utils.arrayIndexOf(spinnerValues, currentUi);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), listId, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final String selUi = spinnerValues[position];
                final String selJson = policyDataUi2Json.ui2Json(selUi, getContext());
                if (selJson.equals(policyCondition.getStringValue(policyKey, defVal))==false) {
                    policyCondition.setStringValue(policyKey, selJson);
                    updateAppPolicy();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                return;
            }
        });
        spinner.setSelection(selectionPos);
    }

    /**
     * Informational dialog with the email-limit text; dismissing it does nothing further.
     */
    private void showEmailLimitText() {
        Dialogs.openGenericDialogDialog(
                getActivity(),
                R.string.warning,
                R.string.policy_notif_email_limit_text,
                android.R.drawable.ic_dialog_info,
                new Dialogs.AbstarctDialogDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    return;
                }
        });
    }

    /**
     * Linear search comparing the needle with each adapter item by equals. Returns -1 when no item
     * matches.
     */
    private int getSpinnerItemIndex(String needle, Spinner spinner){
        for (int i = 0; i < spinner.getCount(); i++) {
            Object it = spinner.getItemAtPosition(i);
            if(needle.equals(it)){
                return i;
            }
        }

        return -1;
    }
    /**
     * Rebinds every widget from the current conditions and policy, and re-attaches listeners on
     * each call. It ends by redrawing the map so the circle matches the stored radius and unit.
     */
    private void updateViews0() throws Exception {
        final AppPolicy appPolicy = getAppPolicy();

        final PolicyCondition timeCondition = mTimePolicyCondition;

        //
        //Handle time interval
        //
        final TextView startTimeTextView = mRootView.findViewById(R.id.policyTimeStartTextView);
        // "--:--" is shown when the key is missing.
        startTimeTextView.setText(timeCondition.getStringValue("ts", "--:--"));
        final TextView startTimeLabel = mRootView.findViewById(R.id.policyTimeStartLabel);

        final View.OnClickListener startTimeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker's result is written to "ts"; the end-time listener below does the
                // same for "te".
                onTimePickerDialogFragment("ts", getContext().getString(R.string.select_start_time));
            }
        };

        startTimeTextView.setOnClickListener(startTimeListener);
        startTimeLabel.setOnClickListener(startTimeListener);


        final TextView endTimeTextView = mRootView.findViewById(R.id.policyTimeEndTextView);
        endTimeTextView.setText(timeCondition.getStringValue("te", "--:--"));
        final TextView endTimeLabel = mRootView.findViewById(R.id.policyTimeEndLabel);

        final View.OnClickListener endTimeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTimePickerDialogFragment("te", getContext().getString(R.string.select_end_time));
            }
        };
        endTimeTextView.setOnClickListener(endTimeListener);
        endTimeLabel.setOnClickListener(endTimeListener);


        final TextView weekTextView = mRootView.findViewById(R.id.policyTimeWeekTextView);
        final TextView weekVTextView = mRootView.findViewById(R.id.policyTimeWeekValueTextView);
        EventRecurrence mEventRecurrence = new EventRecurrence();
        // The label comes from the mrRule field: the stored rule, then what the recurrence picker set.
        mEventRecurrence.parse(mrRule);
        // Rendered in words by the library's formatter from the parsed rule.
        weekVTextView.setText(EventRecurrenceFormatter.getRepeatString(getContext(), getContext().getResources(), mEventRecurrence, true));

        final View.OnClickListener weekListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the recurrence parsed during this binding to the picker as its starting
                // rule.
                onRecurrencePickerDialogFragment(mEventRecurrence);
            }
        };
        weekTextView.setOnClickListener(weekListener);
        weekVTextView.setOnClickListener(weekListener);
        //Handle location
        //
        PolicyCondition locationObj = mLocationPolicyCondition;
        final String mapData = locationObj.getStringValue("lpv", defaultLocationVal);
        // Resynchronises the selection string and point with what is stored, after any earlier
        // edits.
        latestGeozoneSelection = mapData;
        lastSelectedPoint = Utils.geoZoneStrToPoint(latestGeozoneSelection);

        // A missing "knts" counts as enabled. The value also enables or disables the two spinners
        // below.
        final boolean isConditionEnabled = appPolicy.get("knts", "y").equals("y");

        final CheckBox cpv_geozone_notif_switch = mRootView.findViewById(R.id.cpv_geozone_notif_switch);
        // The stored state is set before this binding attaches its listener, so it does not write
        // back here.
        cpv_geozone_notif_switch.setChecked(isConditionEnabled);
        cpv_geozone_notif_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                getAppPolicy().put("knts", b?"y":"n");
                updateAppPolicy();
            }
        });



        final Spinner cpv_geozone_conditionType = mRootView.findViewById(R.id.cpv_geozone_conditionType);

        // Only "i" is shown as enter; any other stored value is shown as exit.
        String selectedTypeValue = mLocationPolicyCondition.getStringValue("lt", "i").equals("i")?
                getContext().getString(R.string.location_geozone_enter):
                getContext().getString(R.string.location_geozone_exit);

        int selectedType = getSpinnerItemIndex(selectedTypeValue, cpv_geozone_conditionType);

        // When the label is not found, the spinner keeps its current position.
        if (selectedType>=0) {
            cpv_geozone_conditionType.setSelection(selectedType);
        }

        cpv_geozone_conditionType.setEnabled(isConditionEnabled);
        cpv_geozone_conditionType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
              // The exit label maps to "o" and every other item maps to "i". A rebuild follows on
              // each selection, changed or not.
              if (cpv_geozone_conditionType.getItemAtPosition(position).equals(getContext().getString(R.string.location_geozone_exit))) {
                  mLocationPolicyCondition.setStringValue("lt", "o");
              } else {
                  mLocationPolicyCondition.setStringValue("lt", "i");
              }

              updateAppPolicy();
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {
              return;
          }
        });



        //
        // Spinner to select how to send alert to the user.
        //
        final Spinner methodSpinner = mRootView.findViewById(R.id.cpv_geozone_notif_method_spinner);
        methodSpinner.setEnabled(isConditionEnabled);

        // Set methodSpinner adapter.
        String currentValueJson = appPolicy.get("knt", null);

        // A missing method counts as "p".
        if (currentValueJson ==null){
            currentValueJson = "p";
        }

        int currentValueUi;
        try{
            // An unknown stored method falls back to selecting the email entry.
            currentValueUi = AppPolicy.notificationTypeJson2Ui(currentValueJson, getContext());
        }catch (Exception e){
            //unknown notif dest.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            currentValueUi = R.string.policy_notif_type_email;
        }

        // Labels come from NOTIF_DESTINATION_LIST_ARRAY. The position whose resource id matches
        // the current one is remembered; -1 leaves the default selection.
        final String[] notifyArr = new String[PolicyUiEditFragment.NOTIF_DESTINATION_LIST_ARRAY.length];
        int currentItemPos = -1;
        for (int i=0; i<PolicyUiEditFragment.NOTIF_DESTINATION_LIST_ARRAY.length; i++){
            notifyArr[i] = getContext().getString(PolicyUiEditFragment.NOTIF_DESTINATION_LIST_ARRAY[i]);
            if (PolicyUiEditFragment.NOTIF_DESTINATION_LIST_ARRAY[i]==currentValueUi){
                currentItemPos = i;
            }
        }
        ArrayAdapter<String> notifyAdapter =new ArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, notifyArr);
        methodSpinner.setAdapter(notifyAdapter);
        if (currentItemPos!=-1) {
            methodSpinner.setSelection(currentItemPos);
        }

        methodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                final AppPolicy currentPolicy = getAppPolicy();
                final String currValJson = currentPolicy.get("knt", null);
                final int selectedStrId = PolicyUiEditFragment.NOTIF_DESTINATION_LIST_ARRAY[pos];
                final String selectedStr = getContext().getString(selectedStrId);
                final String selectedJSON = AppPolicy.policyNotifTypeUi2Json(selectedStr, getContext());
                // Writes only on a real change. Choosing any position other than 0 then shows the
                // email-limit notice.
                if (selectedJSON.equals(currValJson) == false) {
                    currentPolicy.put("knt", selectedJSON);
                    updateAppPolicy();

                    // Display a message about the limit of the newly selected method, except for the first one.
                    switch (pos) {
                        case 0:
                            break;
                        default:
                            showEmailLimitText();
                            break;
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        //
        //
        // SET RADIUS VALUE
        //
        final TextView mLocationRadiusValue = mRootView.findViewById(R.id.geofenceLocationRadiusValue);

        // Same clamping as in updateMap: an out-of-range or unparsable "lmt" selects index 0.
        String defRadiusZone = mLocationPolicyCondition.getStringValue("lmt", "0");

        TypedArray types = getContext().getResources().obtainTypedArray(R.array.location_radius_type_array);

        int i = 0;

        try {
            i = Integer.parseInt(defRadiusZone);
            if (i<0 || i>=types.length()){
                i=0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        types.recycle();

        //Spinner for geofence radius measure (m, km, mi, f)
        Spinner mRadiusValueTypeSpinner = mRootView.findViewById(R.id.radiusValueType);


        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.location_radius_type_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mRadiusValueTypeSpinner.setAdapter(adapter);
        mRadiusValueTypeSpinner.setSelection(i);

        mRadiusValueTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                // The unit is stored as its position number, for example position 2 gives "2". A
                // selection equal to the stored value is ignored.
                String currentVal = mLocationPolicyCondition.getStringValue("lmt", "0");
                String newVal = i+"";
                if (newVal.equals(currentVal)==false) {
                    mLocationPolicyCondition.setStringValue("lmt", newVal);
                    updateAppPolicy();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            //Do nothing
            }
        });

        // The radius label shows the third part of "lpv", or the default radius text when the
        // string does not have three parts.
        String gzValue = defaultLocationVal;

        final String mapData0 = locationObj.getStringValue("lpv", gzValue);
        String[] geozoneStringArr = mapData0.split("/");
        String radiusStr = "";
        if (geozoneStringArr.length!=3){
            //invalid string, reset.
            geozoneStringArr = gzValue.split("/");
            radiusStr = geozoneStringArr[2];
        }else {
            radiusStr = geozoneStringArr[2];
        }

        mLocationRadiusValue.setText(radiusStr);
        mLocationRadiusValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                //set radius value and measure type.
                String currentMapData = mLocationPolicyCondition.getStringValue("lpv", defaultLocationVal);
                String[] arr = currentMapData.split("/");

                if (arr.length!=3){
                    arr= defaultLocationVal.split("/");
                }

                // Latitude and longitude are kept as text; only the radius part is replaced.
                String location = arr[0]+"/"+arr[1];
                String currentRadiusStr = arr[2];

                int def=0;
                try {
                    // A radius that does not parse as an int, such as "2.5", leaves the picker
                    // starting at 0.
                    def = Integer.parseInt(currentRadiusStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Whole numbers from 0 to 9000, with no decimal point or sign.
                NumberPickerBuilder npb = new NumberPickerBuilder()
                        .setDecimalVisibility(View.INVISIBLE)
                        .setMinNumber(BigDecimal.ZERO)
                        .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                        .setMaxNumber(BigDecimal.valueOf(9000))
                        .setFragmentManager(parent.getFragmentManager())
                        .setPlusMinusVisibility(View.INVISIBLE)
                        .addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
                            @Override
                            public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber) {
                                // Stored as "lat/lon/number", for example "10.5/20.25/750". The
                                // label is updated directly and then the policy is rebuilt.
                                String newMapData = location+"/"+number.toString();
                                //set value.
                                mLocationPolicyCondition.setStringValue("lpv", newMapData);
                                mLocationRadiusValue.setText(number.toString());
                                updateAppPolicy();
                            }
                        })
                        .setCurrentNumber(def)
                        .setLabelText(getContext().getString(R.string.policy_condition_radius_value_tit))
                        .setOnDismissListener(new OnDialogDismissListener() {

                            @Override
                            public void onDialogDismiss(DialogInterface dialog) {
                                return;
                            }
                        });
                npb.show();
            }
        });



        // Drawn last, after every widget has been bound.
        updateMap();
    }
    private void onRecurrencePickerDialogFragment(EventRecurrence mEventRecurrence){
        // A null rule is ignored. Otherwise it goes to both mrRule and "tr", so the next rebuild
        // shows the new label.
        RecurrencePickerDialogFragment.OnRecurrenceSetListener listener = new RecurrencePickerDialogFragment.OnRecurrenceSetListener(){
            @Override
            public void onRecurrenceSet(String rrule) {
                if (rrule==null){
                    return;
                }
                mrRule = rrule;
                mTimePolicyCondition.setStringValue("tr", rrule);
                updateAppPolicy();
            }
        };
        FragmentManager fm = getActivity().getSupportFragmentManager();

        Bundle b = new Bundle();
        // The picker is seeded with the current time and time zone through its bundle keys.
        Time t = new Time();
        t.setToNow();
        b.putLong("bundle_event_start_time", t.toMillis(false /* use isDst */));
        b.putString("bundle_event_time_zone", t.timezone);

        // The existing rule is passed so the picker opens on it.
        if (mEventRecurrence!=null) {
            b.putString("bundle_event_rrule", mEventRecurrence.toString());
        }

        b.putBoolean("bundle_hide_switch_button", true);

        b.putInt("bundle_single_repeat_frq", 5);
        b.putInt("bundle_repeat_interval", 1);
        b.putInt("bundle_ends", 0);
        // An earlier picker with the same tag is dismissed first, so only one stays open.
        RecurrencePickerDialogFragment rpd = (RecurrencePickerDialogFragment) fm.findFragmentByTag(FRAG_TAG_RECUR_PICKER);
        if (rpd != null) {
            rpd.dismiss();
        }
        rpd = new RecurrencePickerDialogFragment();
        rpd.setArguments(b);
        rpd.setOnRecurrenceSetListener(listener);
        rpd.show(fm, FRAG_TAG_RECUR_PICKER);
    }

    private void onHMSPickerDialogFragment(String title){
        TimePickerDialog mTimePicker;
        // The 24-hour picker opens at 00:00. The chosen time is kept as a minute count in
        // mScreenTime, so 2:15 becomes "135". An unchanged value returns without a rebuild.
        mTimePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                String newTime = timeToMinutesString(selectedHour, selectedMinute);
                if (mScreenTime.equals(newTime)) {
                    return;
                }
                mScreenTime = newTime;
                updateAppPolicy();
            }
        }, 0, 0, true);
        mTimePicker.setTitle(title);
        mTimePicker.show();
        return;
    }

    /**
     * (2, 15) gives 120 + 15, returned as "135".
     */
    private String timeToMinutesString(int hour, int minute){
        int minutes=0;
        minutes+= (int)TimeUnit.HOURS.toMinutes(hour);
        minutes+=minute;
        return minutes+"";
    }
    /**
     * (9, 5) gives "09:05".
     */
    private String hhMM2string(int hour, int minute){
        return String.format("%02d",hour)+":"+String.format("%02d",minute);
    }
    private void onTimePickerDialogFragment(final String policyTimeKey, String title){
        TimePickerDialog mTimePicker;
        // Writes the time zero-padded, for example 7:30 as "07:30", under the given key. The
        // picker opens at 00:00, not at the stored time, and a rebuild follows even when the value
        // is unchanged.
        mTimePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                String val = String.format("%02d",selectedHour)+":"+String.format("%02d",selectedMinute);
                mTimePolicyCondition.setStringValue(policyTimeKey, val);
                updateAppPolicy();
            }
        }, 0, 0, true);
        mTimePicker.setTitle(title);
        mTimePicker.show();
        return;
    }

    private void updateCompleteStatus() {

    }
}
