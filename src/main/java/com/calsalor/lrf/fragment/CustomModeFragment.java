/*
 * Edits one of three custom slots on the connected LRF: a mode name, a sight-in distance and three
 * to five distance/hold points. Loading runs requestCBSettings, then a manager read whose reply
 * reaches operationDidComplete as CBParametersType with expectOk false, then
 * didReceiveCBParameters, which fills the form. Saving runs onSaveButtonClicked through
 * validateForm, unit conversion and a polynomial fit through the sight-in point and the entered
 * points, then setCBCoefficientsWithIndex; its confirmation triggers setCBParametersWithIndex, and
 * that confirmation caches the slot and leaves the screen. mCurrentIndex chooses the slot for
 * every read and write, mIsActive gates several replies, and mProgress is shared by the load and
 * save dialogs.
 */
package com.calsalor.lrf.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calsalor.lrf.R;
import com.calsalor.lrf.activity.MainActivity;
import com.calsalor.lrf.ble.BLEDevice;
import com.calsalor.lrf.ble.BLEDeviceService;
import com.calsalor.lrf.ble.LRFOperation;
import com.calsalor.lrf.entities.CustomBallisticInfo;
import com.calsalor.lrf.entities.LRFMeasurement;
import com.calsalor.lrf.entities.LRFSettings;
import com.calsalor.lrf.entities.LRFTunnelData;
import com.calsalor.lrf.utility.Constants;
import com.calsalor.lrf.utility.Fonts;
import com.calsalor.lrf.utility.LRFStateManager;
import com.calsalor.lrf.utility.MathUtility;
import com.calsalor.lrf.utility.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math3.fitting.WeightedObservedPoint;
import org.apache.commons.math3.fitting.WeightedObservedPoints;

/**
 * A {@link Fragment} subclass.
 */
public class CustomModeFragment extends Fragment implements LRFStateManager.LRFListener, LRFOperation.LRFCallback {

    public static final String TAG = CustomModeFragment.class.getSimpleName();

    /**
     * Slot 0 to 2 passed to every manager read and write; onCreateView and didReceiveSettings set
     * it, and it stays at its last value when the current mode is not a custom one.
     */
    private Integer mCurrentIndex = 0;
    /**
     * Last targeting mode seen; didReceiveSettings compares incoming settings against it to decide
     * whether to reload.
     */
    private Constants.TargetMode mCurrentTargetMode = Constants.TargetMode.UNKNOWN;

    @Bind(R.id.etModeName) EditText mModeNameText;
    @Bind(R.id.etSightInDistance) EditText mSightInDistanceText;

    @Bind(R.id.etPoint1Distance) EditText mPoint1DistanceText;
    @Bind(R.id.etPoint1Hold) EditText mPoint1HoldText;
    @Bind(R.id.etPoint2Distance) EditText mPoint2DistanceText;
    @Bind(R.id.etPoint2Hold) EditText mPoint2HoldText;
    @Bind(R.id.etPoint3Distance) EditText mPoint3DistanceText;
    @Bind(R.id.etPoint3Hold) EditText mPoint3HoldText;
    @Bind(R.id.etPoint4Distance) EditText mPoint4DistanceText;
    @Bind(R.id.etPoint4Hold) EditText mPoint4HoldText;
    @Bind(R.id.etPoint5Distance) EditText mPoint5DistanceText;
    @Bind(R.id.etPoint5Hold) EditText mPoint5HoldText;
    /**
     * The same views as the single fields above, listed so one Action can clear or wire all twelve
     * at once.
     */
    @Bind({R.id.etModeName, R.id.etSightInDistance, R.id.etPoint1Distance, R.id.etPoint1Hold, R.id.etPoint2Distance, R.id.etPoint2Hold,
            R.id.etPoint3Distance, R.id.etPoint3Hold, R.id.etPoint4Distance, R.id.etPoint4Hold, R.id.etPoint5Distance, R.id.etPoint5Hold})
    List<EditText> mTextFields;

    /**
     * True between onResume and onPause; didReceiveSettings, didReceiveCBParameters and the
     * coefficient read path drop replies that arrive while it is false.
     */
    private boolean mIsActive;
    private boolean mIsAwaitingCCResponse;
    private boolean mIsAwaitingCPResponse;
    /**
     * Supplies the range and holdover units used to convert entries before the fit; onCreateView
     * creates it empty and the unit-change callbacks keep its units current.
     */
    private CustomBallisticInfo mCurrentSettings;
    /**
     * Built by a save and read again when the coefficient write is confirmed, first to send the
     * parameters and then to cache them, so a new save started between those two replies would
     * replace what gets sent.
     */
    private CustomBallisticInfo mSettingsToSave;
    private LRFStateManager mMgr;
    /**
     * Shared by loading and saving; whichever comes first of a reply, a failure, a timeout or the
     * load timer dismisses it.
     */
    private ProgressDialog mProgress;


    /**
     * Kept apart from the text field, because didReceiveCBParameters fills the form from a reply
     * that carries no name and restores the name from here.
     */
    private String mModeName;

    /**
     * Registers with the manager at construction rather than in onCreateView, so callbacks arrive
     * whenever the fragment exists; onDestroy removes the registration.
     */
    public CustomModeFragment() {
        super();
        mMgr = LRFStateManager.getInstance();
        mMgr.addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_custom_mode, container, false);
        ButterKnife.bind(this, view);
        Fonts.setViewGroupFont(view, Fonts.ANTONIO_REGULAR);

        mCurrentSettings = new CustomBallisticInfo();
        mIsAwaitingCCResponse = false;

        //get current mode index from the state manager
        if (mMgr.UICurrentSettings.TargetingMode.ModeNumber == Constants.TargetMode.ARC_MODE_CUSTOM1) {
            mCurrentIndex = 0;
        } else if ( mMgr.UICurrentSettings.TargetingMode.ModeNumber == Constants.TargetMode.ARC_MODE_CUSTOM2) {
            mCurrentIndex = 1;
        } else if ( mMgr.UICurrentSettings.TargetingMode.ModeNumber == Constants.TargetMode.ARC_MODE_CUSTOM3) {
            mCurrentIndex = 2;
        }

        //clear text fields
        clearTextFields();

        ButterKnife.apply(mTextFields, SET_FOCUS_LISTENER);
        ButterKnife.apply(mTextFields, SET_TEXTWATCHER);

        // The cached copy supplies only the name here; the numbers come from the device reply so
        // the form shows what the LRF holds.
        CustomBallisticInfo currentSettings = mMgr.getCustomModeSettings(mCurrentIndex);
        if (currentSettings != null) {
            mModeName = currentSettings.Name;
            mModeNameText.setText(currentSettings.Name);
        }

        // The heartbeat is enabled only with an authenticated connection, while onDestroyView
        // disables it in every case.
        if (mMgr.connectionState == Constants.ConnectionState.Authenticated) {
            requestCBSettings();
            LRFStateManager.getInstance().enableHeartbeat();
        } else {
            Toast.makeText(getActivity(), "No LRF is connected. Please connect a device then try again", Toast.LENGTH_SHORT).show();
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing this first means replies arriving after the fragment leaves the foreground no
        // longer write into the form.
        mIsActive = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsActive = true;
        // Recorded so that didReceiveSettings reloads only when the targeting mode really changes.
        // The form keeps what it holds, edits included.
        mCurrentTargetMode = LRFStateManager.getInstance().UICurrentSettings.TargetingMode.ModeNumber;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMgr.removeListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after onPause, so mIsActive is already false and didReceiveCBParameters will not
        // write into the fields that unbind nulls here.
        LRFStateManager.getInstance().disableHeartBeat();
        ButterKnife.unbind(this);
    }

    /**
     * Shows a cancelable dialog, arms a 3-second check on the main thread, and asks the manager
     * for this slot's parameters; the reply arrives in operationDidComplete.
     */
    private void requestCBSettings() {
        // Show loading
        mProgress = new ProgressDialog(getActivity());
        mProgress.setTitle("Loading...");
        mProgress.setMessage("Please wait.");
        mProgress.setCancelable(true);
        mProgress.setIndeterminate(true);
        mProgress.show();

        // After 3000 ms it disconnects if the service no longer reports Authenticated, and reports
        // failure if the dialog is still showing, meaning no reply, failure or timeout dismissed
        // it. When a reply came in time the dialog is already gone and only the connection check
        // has an effect.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                if (BLEDeviceService.getInstance(getActivity()).getConnectionState() != Constants.ConnectionState.Authenticated) {
                    BLEDeviceService.getInstance(getActivity()).disconnectFromDevice(false, false);
                }
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.dismiss();
                    Toast.makeText(getActivity(), "Error - could not retrieve custom settings", Toast.LENGTH_SHORT).show();
                }
            }
        };
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(run, 3000);

        // Request CB parameters for current mode
        mMgr.requestCBParametersForIndex(this.mCurrentIndex, this);
    }

    private void clearTextFields() {
        ButterKnife.apply(mTextFields, CLEAR);
    }

    @OnClick(R.id.btnReload)
    public void onReloadButtonClicked() {
        // Checks the manager's connection state; with no connection nothing is requested and the
        // form keeps its current contents.
        if( LRFStateManager.getInstance().connectionState == Constants.ConnectionState.Authenticated) {
            requestCBSettings();
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle("Warning");
            alert.setMessage("LRF is out of range or not connected. Please connect to an LRF and try again.");
            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            alert.create().show();
            return;
        }
    }

    @OnClick(R.id.btnCancel)
    public void onCancelButtonClicked() {
        ((MainActivity) getActivity()).showModeDisplay();
    }


    @OnClick(R.id.btnSave)
    public void onSaveButtonClicked() {
        // Save runs in stages and any failing stage shows a dialog and returns with nothing sent:
        // form errors, no connection, or a fit that misses an entered point.
        List<String> messages = validateForm();
        if(messages.size() == 0) {

            if( LRFStateManager.getInstance().connectionState != Constants.ConnectionState.Authenticated ) {

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("Warning");
                alert.setMessage("LRF is out of range or not connected. Please connect to an LRF and try again.");
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alert.create().show();
                return;
            }
            WeightedObservedPoints observedPoints = new WeightedObservedPoints();

            float distance[] = new float[5];
            float hold[] = new float[5];

            // Assume at least 3 points
            distance[0] = Float.parseFloat(mPoint1DistanceText.getText().toString());
            hold[0] = Float.parseFloat(mPoint1HoldText.getText().toString());
            distance[1] = Float.parseFloat(mPoint2DistanceText.getText().toString());
            hold[1] = Float.parseFloat(mPoint2HoldText.getText().toString());
            distance[2] = Float.parseFloat(mPoint3DistanceText.getText().toString());
            hold[2] = Float.parseFloat(mPoint3HoldText.getText().toString());

            distance[3] = distance[4] = 0.0f;
            hold[3] = hold[4] = 0.0f;

            if (hasValue(mPoint4DistanceText)) {
                distance[3] = Float.parseFloat(mPoint4DistanceText.getText().toString());
                hold[3] = Float.parseFloat(mPoint4HoldText.getText().toString());
            }

            if (hasValue(mPoint5DistanceText)) {
                distance[4] = Float.parseFloat(mPoint5DistanceText.getText().toString());
                hold[4] = Float.parseFloat(mPoint5HoldText.getText().toString());
            }

            // Convert distances to yards
            if (mCurrentSettings.RangeUnits == Constants.RangeUnit.DistanceUnitMeters) {
                // The fit is done in yards and inches. The sight-in distance is converted where it
                // joins the fit below.
                for (int i = 0; i < 5; i++) {
                    distance[i] = MathUtility.metersToYards(distance[i]);
                }
            }

            // Convert holds to inches
            if (mCurrentSettings.HoldoverUnits == Constants.HoldoverUnit.HoldoverUnitMil) {
                // Mil holds go through MOA to inches at the converted distance; centimetre holds
                // need no distance; any other holdover unit leaves the holds as entered.
                for (int i = 0; i < 5; i++) {
                    hold[i] = MathUtility.moaToInch(MathUtility.milToMoa(hold[i]), distance[i]);
                }
            } else if (mCurrentSettings.HoldoverUnits == Constants.HoldoverUnit.HoldoverUnitMoa) {
                for (int i = 0; i < 5; i++) {
                    hold[i] = MathUtility.moaToInch(hold[i], distance[i]);
                }
            } else if (mCurrentSettings.HoldoverUnits == Constants.HoldoverUnit.HoldoverUnitCm) {
                for (int i = 0; i < 5; i++) {
                    hold[i] = MathUtility.cmToInch(hold[i]);
                }
            }

            // First point: sight in distance with no hold over
            Integer sightInDistance = Integer.parseInt(mSightInDistanceText.getText().toString());
            observedPoints.add(mCurrentSettings.RangeUnits == Constants.RangeUnit.DistanceUnitMeters
                    ? MathUtility.metersToYards((float) sightInDistance) : sightInDistance, 0.0);

            observedPoints.add(distance[0], hold[0]);
            observedPoints.add(distance[1], hold[1]);
            observedPoints.add(distance[2], hold[2]);

            // The same hasValue test that set distance[3] decides whether the point joins the fit,
            // so a zeroed unused point never enters it.
            if (hasValue(mPoint4DistanceText)) {
                observedPoints.add(distance[3], hold[3]);
            }

            if (hasValue(mPoint5DistanceText)) {
                observedPoints.add(distance[4], hold[4]);
            }

            // The entered points are checked against the fitted curve, and the data is refused
            // when any point misses, before anything is sent to the device.
            PolynomialFunction function = MathUtility.solvePolynomial(observedPoints);
            if(!validateCoefficientsForPoints(function, observedPoints)) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("Error - Invalid Data");
                alert.setMessage("One or more point values is invalid. Please check your data and try again.");
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alert.create().show();
                return;
            }

            // The saved points are the raw entries in the user's units, not the yards and inches
            // used for the fit; only the coefficients carry the conversion.
            mSettingsToSave = new CustomBallisticInfo();
            mSettingsToSave.SightInDist = Integer.parseInt(mSightInDistanceText.getText().toString());
            double coeff[] = function.getCoefficients();
            mSettingsToSave.Term3Coeff = (float) coeff[0];
            mSettingsToSave.Term2Coeff = (float) coeff[1];
            mSettingsToSave.Term1Coeff = (float) coeff[2];
            mSettingsToSave.Term0Coeff = (float) coeff[3];

            mSettingsToSave.Point1Dist = Float.parseFloat(mPoint1DistanceText.getText().toString());
            mSettingsToSave.Point1Hold = Float.parseFloat(mPoint1HoldText.getText().toString());

            mSettingsToSave.Point2Dist = Float.parseFloat(mPoint2DistanceText.getText().toString());
            mSettingsToSave.Point2Hold = Float.parseFloat(mPoint2HoldText.getText().toString());

            mSettingsToSave.Point3Dist = Float.parseFloat(mPoint3DistanceText.getText().toString());
            mSettingsToSave.Point3Hold = Float.parseFloat(mPoint3HoldText.getText().toString());

            if (hasValue(mPoint4DistanceText)) {
                mSettingsToSave.Point4Dist = Float.parseFloat(mPoint4DistanceText.getText().toString());
                mSettingsToSave.Point4Hold = Float.parseFloat(mPoint4HoldText.getText().toString());
            }

            if (hasValue(mPoint5DistanceText)) {
                mSettingsToSave.Point5Dist = Float.parseFloat(mPoint5DistanceText.getText().toString());
                mSettingsToSave.Point5Hold = Float.parseFloat(mPoint5HoldText.getText().toString());
            }

            // Units come from mCurrentSettings, the same ones used for the conversion above, so
            // the stored points and the units behind the coefficients agree.
            mSettingsToSave.RangeUnits = mCurrentSettings.RangeUnits;
            mSettingsToSave.HoldoverUnits = mCurrentSettings.HoldoverUnits;

            mProgress = new ProgressDialog(getActivity());
            mProgress.setTitle("Saving...");
            mProgress.setMessage("Please wait.");
            mProgress.setCancelable(true);
            mProgress.setIndeterminate(true);
            mProgress.show();

            mIsAwaitingCCResponse = true;
            // The name travels with the coefficient write; the save continues in
            // operationDidComplete when the device confirms this write.
            mMgr.setCBCoefficientsWithIndex(mCurrentIndex, mSettingsToSave, mModeNameText.getText().toString(), this);

        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle("Invalid Data");
            // Each validateForm message goes on its own line under the heading.
            StringBuilder message = new StringBuilder();
            message.append("Please correct the following: \n");
            for(String m : messages) {
                message.append(m).append("\n");
            }

            alert.setMessage(message.toString());
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            alert.create().show();
        }
    }

    /**
     * For each entered point, compares the fitted hold with the entered hold, divides the
     * difference by the distance and scales it into diffMOA, failing when that exceeds 0.5 either
     * way. Example: a fitted 10.9 against an entered 10.0 at distance 200 gives 0.9/200 × 95.51 ≈
     * 0.43, accepted; the same 0.9 at distance 100 gives about 0.86, rejected. Every point is
     * checked and logged even after one fails.
     */
    private boolean validateCoefficientsForPoints(PolynomialFunction function, WeightedObservedPoints points) {
        boolean result = true;
        // Index 0 is the sight in point, so only the entered points are checked
        for( int i = 1; i < points.toList().size(); i++ ) {
            WeightedObservedPoint point = points.toList().get(i);

            double calc = function.value(point.getX());
            double hold = point.getY();
            double diff = calc - hold;
            double diffMOA = ((diff/point.getX()) * 95.51098376313277);
            Log.d("LRF", "Point Errors " + i + " - Pt Hold: " + hold + "Error: " + diff + " moa: " + diffMOA);

            if(diffMOA > 0.5 || diffMOA < -0.5) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Returns every message found, and an empty list means the form parses for saving. The
     * ordering checks run only after every format check has passed, because they parse without
     * try/catch.
     */
    private List<String> validateForm() {
        List<String> results = new ArrayList<String>();

        // An empty name passes; only a length over 16 fails, so a 17-character name is refused.
        if(hasValue(mModeNameText) && mModeNameText.getText().toString().length() > 16) {
            results.add("Name must be 16 characters or less");
        }

        String sightIn = mSightInDistanceText.getText().toString();
        if(!hasValue(mSightInDistanceText)) {
            results.add("Sight in Distance is required");
        } else {
            try {
                Integer value = Integer.parseInt(sightIn);
                // Bounds are inclusive: 1 and 1999 pass, 0 and 2000 fail.
                if(value < 1 || value > 1999) {
                    results.add("Sight in Distance must be between 1 and 1999");
                }
            }catch(NumberFormatException nfe) {
                results.add("Sight in Distance must be an integer value");
            }
        }

        String d1 = mPoint1DistanceText.getText().toString();
        String d2 = mPoint2DistanceText.getText().toString();
        String d3 = mPoint3DistanceText.getText().toString();
        // Distances for points 1 to 3 must be whole numbers, so "312.5" gets the same
        // minimum-points message as an empty field.
        if(Utils.isNullOrEmpty(d1) || Utils.isNullOrEmpty(d2) || Utils.isNullOrEmpty(d3)) {
            results.add("A minimum of 3 points are required");
        } else {
            try {
                Integer.parseInt(d1);
                Integer.parseInt(d2);
                Integer.parseInt(d3);
            } catch(NumberFormatException nfe) {
                results.add("A minimum of 3 points are required");
            }

            // Each pair check fires only when the other field of the pair is well formed, so the
            // message names the field that is missing or unreadable. The point 4 and 5
            // distance-side checks look only for text; a non-integer distance there is caught by
            // the hold-side check further down.
            if(hasValue(mPoint1DistanceText) && isInteger(mPoint1DistanceText) && (!hasValue(mPoint1HoldText) || !isFloat(mPoint1HoldText))) {
                results.add("Point 1 Hold Over is required");
            }

            if(hasValue(mPoint2DistanceText) && isInteger(mPoint2DistanceText) && (!hasValue(mPoint2HoldText) || !isFloat(mPoint2HoldText))) {
                results.add("Point 2 Hold Over is required");
            }

            if(hasValue(mPoint3DistanceText) && isInteger(mPoint3DistanceText) && (!hasValue(mPoint3HoldText) || !isFloat(mPoint3HoldText))) {
                results.add("Point 3 Hold Over is required");
            }

            if(hasValue(mPoint4DistanceText) && (!hasValue(mPoint4HoldText) || !isFloat(mPoint4HoldText))) {
                results.add("Point 4 Hold Over is required when Distance is entered");
            }

            if(hasValue(mPoint5DistanceText) && (!hasValue(mPoint5HoldText) || !isFloat(mPoint5HoldText))) {
                results.add("Point 5 Hold Over is required when Distance is entered");
            }

            if(hasValue(mPoint1HoldText) && isFloat(mPoint1HoldText) && (!hasValue(mPoint1DistanceText) || !isInteger(mPoint1DistanceText))) {
                results.add("Point 1 Distance is required");
            }

            if(hasValue(mPoint2HoldText) && isFloat(mPoint2HoldText) && (!hasValue(mPoint2DistanceText) || !isInteger(mPoint2DistanceText))) {
                results.add("Point 2 Distance is required");
            }

            if(hasValue(mPoint3HoldText) && isFloat(mPoint3HoldText) && (!hasValue(mPoint3DistanceText) || !isInteger(mPoint3DistanceText))) {
                results.add("Point 3 Distance is required");
            }

            if(hasValue(mPoint4HoldText) && isFloat(mPoint4HoldText) && (!hasValue(mPoint4DistanceText) || !isInteger(mPoint4DistanceText))) {
                results.add("Point 4 Distance is required when Hold Over is entered");
            }

            if(hasValue(mPoint5HoldText) && isFloat(mPoint5HoldText) && (!hasValue(mPoint5DistanceText) || !isInteger(mPoint5DistanceText))) {
                results.add("Point 5 Distance is required when Hold Over is entered");
            }

            //validate points are increasing
            if(results.size() > 0) {
                return results;
            }

            Integer sight = Integer.parseInt(mSightInDistanceText.getText().toString());
            Integer p1Dist = Integer.parseInt(mPoint1DistanceText.getText().toString());
            // Distances must rise strictly from the sight-in distance, compared in the entered
            // units: sight-in 100 with points 100, 200 and 300 fails at point 1. Point 5 is
            // compared only when point 4 is filled.
            if(p1Dist <= sight) {
                results.add("Point 1 distance must be greater than Sight In Distance");
            }

            Integer p2Dist = Integer.parseInt(mPoint2DistanceText.getText().toString());
            if(p2Dist <= p1Dist) {
                results.add("Point 2 distance must be greater than Point 1");
            }

            Integer p3Dist = Integer.parseInt(mPoint3DistanceText.getText().toString());
            if(p3Dist <= p2Dist) {
                results.add("Point 3 distance must be greater than Point 2");
            }

            if(hasValue(mPoint4DistanceText)) {
                Integer p4Dist = Integer.parseInt(mPoint4DistanceText.getText().toString());
                if(p4Dist <= p3Dist) {
                    results.add("Point 4 distance must be greater than Point 3");
                }

                if(hasValue(mPoint5DistanceText)) {
                    Integer p5Dist = Integer.parseInt(mPoint5DistanceText.getText().toString());
                    if(p5Dist <= p4Dist) {
                        results.add("Point 5 distance must be greater than Point 4");
                    }
                }
            }
        }

        return results;
    }

    /**
     * Any text counts, whitespace included, so " " passes here and then fails the number checks.
     */
    private boolean hasValue(EditText et) {
        return (et.getText().toString() != null && !et.getText().toString().isEmpty());
    }

    private boolean isInteger(EditText et) {
        boolean result = false;
        try {
            Integer.parseInt(et.getText().toString());
            result = true;
        } catch(NumberFormatException nfe) {

        }
        return result;
    }

    /**
     * Float.parseFloat trims surrounding whitespace and reads decimals, so it accepts entries such
     * as "12.5" or " 3 " that isInteger rejects.
     */
    private boolean isFloat(EditText et) {
        boolean result = false;
        try {
            Float.parseFloat(et.getText().toString());
            result = true;
        } catch(NumberFormatException nfe) {

        }
        return result;
    }

    /**
     * Applied in onCreateView before the device reply arrives, so the form is blank while loading.
     */
    static final ButterKnife.Action<EditText> CLEAR = new ButterKnife.Action<EditText>() {
        @Override public void apply(EditText et, int index) {
            et.setText("");
        }
    };

    // OnFocusChange
    private static View.OnFocusChangeListener mFocusListener =  new View.OnFocusChangeListener() {
        private Map<Integer, String> values = new HashMap<Integer, String>();

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (v instanceof EditText) {
                if (hasFocus) {
                    // Focus has been set to the EditText, clear the text on it
                    values.put(v.getId(), ((EditText) v).getText().toString());
                    ((EditText) v).setText("", TextView.BufferType.EDITABLE);
                } else {
                    // Otherwise, we need to put the original value back
                    EditText et = (EditText) v;
                    if (et.getText().toString().contentEquals("") && values.get(v.getId()) != null) {
                        et.setText(values.get(v.getId()));
                    }

                }
            }
        }
    };

    static final ButterKnife.Action<EditText> SET_FOCUS_LISTENER = new ButterKnife.Action<EditText>() {
        @Override public void apply(EditText et, int index) {
            et.setOnFocusChangeListener(mFocusListener);
        }
    };

    /**
     * Not static because it reads this instance's textWatcher; that field is read when apply runs
     * in onCreateView, after construction has set it.
     */
    final ButterKnife.Action<EditText> SET_TEXTWATCHER = new ButterKnife.Action<EditText>() {
        @Override public void apply(EditText et, int index) {
            et.addTextChangedListener(textWatcher);
        }
    };

    /**
     * Only logs each edit; it changes no state.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            Log.d(TAG, "AfterTextChanged:  " + s);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.d(TAG, "BeforeTextChanged:  " + s);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d(TAG, "OnTextChanged:  " + s);
        }
    };

    /**
     * Called for every settings update, but only a change of targeting mode triggers a reload,
     * with its dialog and 3-second timer.
     */
    @Override
    public void didReceiveSettings(LRFSettings settings) {
        if(!mIsActive) return;
        // Reload the custom settings when the targeting mode changes
        if(settings.TargetingMode.ModeNumber != mCurrentTargetMode) {
            mCurrentTargetMode = settings.TargetingMode.ModeNumber;
            // Another custom mode means another slot; any other mode keeps the slot, as in
            // onCreateView.
            int index = mCurrentTargetMode.getValue() - Constants.TargetMode.ARC_MODE_CUSTOM1.getValue();
            if (index >= 0 && index <= 2) mCurrentIndex = index;
            requestCBSettings();
        }
    }

    /**
     * The form takes the device's values, while the name comes from mModeName because this reply's
     * name is not used. Finally the reply's units go to the manager so other listeners learn them.
     */
    public void didReceiveCBParameters(CustomBallisticInfo cbparams) {
        if(!mIsActive) return;
        if(mModeName != null && mModeName.length() > 0)
        {
            mModeNameText.setText(mModeName);
        }

        // The sight-in distance is shown as an integer, distances are rounded to whole numbers
        // (312.6 shows as "313") and holds keep one decimal, with the point that parseFloat reads
        // back whatever the locale.
        mSightInDistanceText.setText(String.format("%d", cbparams.SightInDist));

        mPoint1DistanceText.setText(String.format("%.0f", cbparams.Point1Dist));
        mPoint1HoldText.setText(String.format(Locale.US, "%.1f", cbparams.Point1Hold));

        mPoint2DistanceText.setText(String.format("%.0f", cbparams.Point2Dist));
        mPoint2HoldText.setText(String.format(Locale.US, "%.1f", cbparams.Point2Hold));

        mPoint3DistanceText.setText(String.format("%.0f", cbparams.Point3Dist));
        mPoint3HoldText.setText(String.format(Locale.US, "%.1f", cbparams.Point3Hold));

        // A zero distance marks an unused point, so both of its fields are blanked and a later
        // save leaves that point out.
        if(cbparams.Point4Dist != 0) {
            mPoint4DistanceText.setText(String.format("%.0f", cbparams.Point4Dist));
            mPoint4HoldText.setText(String.format(Locale.US, "%.1f", cbparams.Point4Hold));
        }
        else {
            mPoint4DistanceText.setText("");
            mPoint4HoldText.setText("");
        }

        if(cbparams.Point5Dist != 0) {
            mPoint5DistanceText.setText(String.format("%.0f", cbparams.Point5Dist));
            mPoint5HoldText.setText(String.format(Locale.US, "%.1f", cbparams.Point5Hold));
        }
        else {
            mPoint5DistanceText.setText("");
            mPoint5HoldText.setText("");
        }

        if(mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }

        // Range and holdover units reported by the device are announced through the manager after
        // the form is filled.
        LRFStateManager.getInstance().notifyHoldOverUnitChanged(cbparams.HoldoverUnits);
        LRFStateManager.getInstance().notifyRangeUnitChanged(cbparams.RangeUnits);
    }

    public void didReceiveCBCoefficients(CustomBallisticInfo cbparams) {
    }

    @Override
    public void didReceiveOk() {

    }

    @Override
    public void logDebugMessage(String message) {
    }

    @Override
    public void connectionStateUpdated(Constants.ConnectionState newState) {
    }

    @Override
    public void deviceListUpdated(List<BLEDevice> devices) {
    }

    @Override
    public void rangeUnitDidChange(Constants.RangeUnit unit) {
        // Keeps the pending save and the conversion settings in step with unit changes, so a save
        // converts and stores with the units current at that moment.
        if (mSettingsToSave != null) {
            mSettingsToSave.RangeUnits = unit;
        }

        if (mCurrentSettings != null) {
            mCurrentSettings.RangeUnits = unit;
        }
    }

    @Override
    public void holdoverUnitDidChange(Constants.HoldoverUnit unit) {
        if (mSettingsToSave != null) {
            mSettingsToSave.HoldoverUnits = unit;
        }

        if (mCurrentSettings != null) {
            mCurrentSettings.HoldoverUnits = unit;
        }
    }

    @Override
    public void didReceiveError(String message) {
    }

    @Override
    public void currentScreenDidChange(int screen) {
    }

    @Override
    public void didReceiveDeviceInfo() {
    }

    @Override
    public void didReceiveDeviceName() {
    }

    @Override
    public void didReceiveMeasurement(LRFMeasurement measurement) {
    }

    /**
     * In this flow, expectOk being true marks the reply to a write this fragment sent, and false
     * marks the reply to a read.
     */
    @Override
    public void operationDidComplete(Object result, Constants.TunnelDataType type, boolean expectOk) {
        // The cast runs before the switch, so every result delivered here must be a
        // CustomBallisticInfo or null, whatever its type.
        CustomBallisticInfo settings = (CustomBallisticInfo)result;
        switch(type)
        {
            case CustomModeNameType:
                mModeName = settings.Name;
                if (mModeNameText != null) mModeNameText.setText(mModeName);
                break;

            case CBCoefficientsType:
                if(expectOk) {
                    // Coefficients were saved, now send the CB parameters
                    mMgr.setCBParametersWithIndex(mCurrentIndex, mSettingsToSave, this);
                } else {
                    // A read reply without data ends here and leaves the form and dialog as they
                    // are.
                    if (settings == null) {
                        return;
                    }

                    // Keep the mode name and request the parameters
                    mModeName = settings.Name;

                    if (!mIsActive) return;
                    mMgr.requestCBParametersForIndex(mCurrentIndex, this);
                }
                break;

            case CBParametersType:
                if(expectOk) {
                    if(mProgress != null && mProgress.isShowing()) {
                        mProgress.dismiss();
                    }

                    // The settings are cached locally only after the device confirms the
                    // parameters, even when the user has left the screen meanwhile. Leaving the
                    // screen comes last, since after that getActivity() may no longer be usable.
                    if (isAdded()) Toast.makeText(getActivity(), "Settings saved successfully", Toast.LENGTH_SHORT).show();

                    // Now save to the local cache
                    LRFStateManager.getInstance().setCustomModeSettings(mCurrentIndex, mSettingsToSave);
                    if (isAdded()) ((MainActivity)getActivity()).showModeDisplay();
                } else {
                    // Read reply: fills the form, then records the device's units on the manager
                    // without a callback. The units are recorded even when didReceiveCBParameters
                    // returned early because the fragment was inactive.
                    if (settings != null) {
                        didReceiveCBParameters(settings);
                        mMgr.setCurrentRangeUnit(settings.RangeUnits, null);
                        mMgr.setCurrentHoldoverUnit(settings.HoldoverUnits, null);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void operationDidFail(LRFTunnelData result) {
        // Failure and timeout end whichever load or save is pending by dismissing the shared
        // dialog; the toast needs isAdded() because getActivity() is null once the fragment is
        // detached.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }

        if (isAdded()) Toast.makeText(getActivity(), "Sorry, an error occurred", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void operationDidTimeout() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }

        if (isAdded()) Toast.makeText(getActivity(), "Sorry, the LRF did not respond", Toast.LENGTH_SHORT).show();
    }
}
