/*
 * Shows the rangefinder's current targeting mode as up to three label/value/unit rows, plus a
 * sight-in header and a custom-curve header. The fragment registers with the LRFStateManager
 * singleton in onCreateView and unregisters in onDestroyView. Each settings callback re-runs
 * setupUI, which picks the visible rows and headers by TargetingMode.Type and reports the screen
 * to MainActivity. Measurement callbacks refill the values through showRangeMeasurementValues, and
 * error strings switch a value into error styling. The sight-in dialog and the custom-name request
 * go back through the manager, with this fragment as the LRFCallback that receives the name.
 */
package com.calsalor.lrf.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calsalor.lrf.R;
import com.calsalor.lrf.activity.MainActivity;
import com.calsalor.lrf.ble.BLEDevice;
import com.calsalor.lrf.ble.LRFOperation;
import com.calsalor.lrf.entities.CustomBallisticInfo;
import com.calsalor.lrf.entities.LRFMeasurement;
import com.calsalor.lrf.entities.LRFSettings;
import com.calsalor.lrf.entities.LRFTunnelData;
import com.calsalor.lrf.utility.Constants;
import com.calsalor.lrf.utility.Constants.ConnectionState;
import com.calsalor.lrf.utility.Constants.HoldoverUnit;
import com.calsalor.lrf.utility.Constants.SightInDist;
import com.calsalor.lrf.utility.Constants.TargetMode;
import com.calsalor.lrf.utility.Fonts;
import com.calsalor.lrf.utility.LRFStateManager;
import com.calsalor.lrf.utility.MathUtility;
import com.calsalor.lrf.utility.Utils;

import java.util.List;

import static com.calsalor.lrf.utility.Constants.RangeUnit.DistanceUnitMeters;
import static com.calsalor.lrf.utility.Constants.RangeUnit.DistanceUnitYards;
import static com.calsalor.lrf.utility.Constants.TargetingModeType.TargetingModeCustom;
import static com.calsalor.lrf.utility.Constants.TargetingModeType.TargetingModeRifleHD;
import static com.calsalor.lrf.utility.Constants.TargetingModeType.TargetingModeRifleX;

/**
 * Acts as a state-manager listener for settings, measurements and errors, and as the callback for
 * the requests it issues itself.
 */
public class ModeDisplayFragment extends Fragment implements LRFStateManager.LRFListener, LRFOperation.LRFCallback {
    /**
     * Uses INVISIBLE rather than GONE, so hidden rows keep their layout space and the visible rows
     * do not shift.
     */
    static final ButterKnife.Action<View> HIDE = new ButterKnife.Action<View>() {
        @Override public void apply(View view, int index) {
            view.setVisibility(View.INVISIBLE);
        }
    };

    static final ButterKnife.Action<View> SHOW = new ButterKnife.Action<View>() {
        @Override public void apply(View view, int index) {
            view.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Filled by ButterKnife.bind in onCreateView and reset to null by unbind in onDestroyView.
     */
    @Bind(R.id.loSightInHeader) RelativeLayout mSightInView;
    @Bind(R.id.loEditCurveHeader) RelativeLayout mEditCurveView;
    @Bind(R.id.loSightInButton) RelativeLayout mSightInButton;
    @Bind(R.id.tvSightInDistance) TextView mSightInValue;
    @Bind(R.id.tvEditCurveName) TextView mEditCurveName;
    @Bind(R.id.tvABModeDescription) TextView mABModeText;

    @Bind(R.id.tvSightInUnits) TextView mSightInUnitsLabel;
    @Bind(R.id.tvInfo1Label) TextView mInfo1Label;
    @Bind(R.id.tvInfo1Value) TextView mInfo1Value;
    @Bind(R.id.tvInfo1Unit) TextView mInfo1Unit;
    @Bind(R.id.tvInfo2Label) TextView mInfo2Label;
    @Bind(R.id.tvInfo2Value) TextView mInfo2Value;
    @Bind(R.id.tvInfo2Unit) TextView mInfo2Unit;
    @Bind(R.id.tvInfo3Label) TextView mInfo3Label;
    @Bind(R.id.tvInfo3Value) TextView mInfo3Value;
    @Bind(R.id.tvInfo3Unit) TextView mInfo3Unit;

    /**
     * Each row is three views, so this list lets setupUI toggle all nine views at once.
     */
    @Bind({R.id.tvInfo1Label, R.id.tvInfo1Value, R.id.tvInfo1Unit,
            R.id.tvInfo2Label, R.id.tvInfo2Value, R.id.tvInfo2Unit,
            R.id.tvInfo3Label, R.id.tvInfo3Value, R.id.tvInfo3Unit})
    List<View> allInfoViews;


    @Bind({R.id.tvInfo1Label, R.id.tvInfo1Value, R.id.tvInfo1Unit})
    List<View> info1Views;

    /**
     * Resolved once in onCreate. The error colour marks limit messages, and the data colour is
     * restored when normal values return.
     */
    private int mErrorColor;
    private int mDataColor;

    /**
     * The shared singleton obtained in onCreateView. Its UICurrentSettings, LastMeasurement and
     * LastLRFSettings drive every display decision here.
     */
    LRFStateManager mMgr;

    /**
     * The sight-in entry preselected in the dialog, refreshed from the settings in each setupUI
     * call.
     */
    private SightInDist mCurrentSightIn = SightInDist.SightIn_100;
    /**
     * Holds the mode number last rendered by setupUI. It starts as UNKNOWN, so the first render
     * takes the reset branch unless the settings also report UNKNOWN.
     */
    private TargetMode mCurrentTargetMode = TargetMode.UNKNOWN;

    /**
     * Attaches an empty arguments bundle. The public no-argument constructor below is what the
     * platform uses to recreate the fragment.
     */
    public static ModeDisplayFragment newInstance() {
        ModeDisplayFragment fragment = new ModeDisplayFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    public ModeDisplayFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mErrorColor = getActivity().getResources().getColor(R.color.measurement_data_error_color);
        mDataColor = getActivity().getResources().getColor(R.color.measurement_data_text_color);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passes attachToRoot as false because the fragment manager adds the returned view to the
        // container itself.
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.fragment_mode_display, container, false);
        ButterKnife.bind(this, view);
        // Registers before setupUI, so any settings that arrive later re-run setupUI through
        // didReceiveSettings.
        mMgr = LRFStateManager.getInstance();
        mMgr.addListener(this);

        // hide the a/b mode text
        mABModeText.setVisibility(View.INVISIBLE);

        // set the font for the text labels
        Fonts.setViewGroupFont(view, Fonts.ANTONIO_REGULAR);

        // setupUI reads bound views and mMgr, so it must follow both bind and getInstance.
        setupUI();

        if( mMgr.getCurrentScreen() == Constants.Screen.MODE_CUSTOM ){
            getCustomModeName();
        }

        return view;
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.loEditCurveHeader)
    public void editCurveButtonClicked() {
        // Editing a curve needs an authenticated device link; without one, only a short toast
        // appears.
        if (mMgr.connectionState == ConnectionState.Authenticated) {
            ((MainActivity) getActivity()).showCustomModeEdit();
        } else {
            Toast.makeText(getActivity(), "No LRF is connected. Please connect a device then try again.", Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.loSightInButton)
    public void sightInButtonClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Sight In Distance");
        final String[] sightInDistances = mMgr.UICurrentSettings.TargetingMode.ModeNumber ==
                                          TargetMode.ARC_MODE_GUN_I ||
                                          mMgr.UICurrentSettings.TargetingMode.ModeNumber ==
                                          TargetMode.ARC_MODE_GUN_J ? new String[] {"100", "150"} :
            getResources().getStringArray(R.array.sight_in_distances);
        // The current sight-in value's getValue() is used as the list index of the preselected
        // row.
        builder.setSingleChoiceItems(sightInDistances,
                                     mCurrentSightIn.getValue(),
                                     new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if( item == 0 ){
                    mSightInValue.setText(R.string.sight_in_100);

                }else if( item == 1 ){
                    mSightInValue.setText(R.string.sight_in_150);

                }else if( item == 2 ){
                    mSightInValue.setText(R.string.sight_in_200);

                }else{
                    mSightInValue.setText(R.string.sight_in_300);
                }

                // Comparing against mCurrentSightIn skips the device write when the already-set
                // entry is picked again.
                SightInDist sid = SightInDist.fromOrdinal(item);

                // if the sight in distance is different from what it is currently set to then update the lrf
                if( mCurrentSightIn != sid ) {
                    // This is the manager's own settings object, edited in place and then sent,
                    // with this fragment as the operation callback.
                    LRFSettings settings = mMgr.UICurrentSettings;
                    settings.SightInDistance = sid;
                    LRFStateManager.getInstance().updateLRFSettings(settings, ModeDisplayFragment.this);
                }

                // The dialog closes after any pick, whether or not the value changed.
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the addListener call in onCreateView, so an unbound view gets no callbacks.
        mMgr.removeListener(this);
        ButterKnife.unbind(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Redraws the whole layout from the current settings: sight-in label, row visibility and texts
     * by mode type, then either a style reset or a redraw of the stored measurement.
     */
    private void setupUI(){
        // Views are null before bind and after unbind, and didReceiveSettings can arrive in either
        // state, so the method returns without touching anything.
        if( mSightInUnitsLabel == null )
            return;

        mSightInUnitsLabel.setText(mMgr.getCurrentDistanceUnitsString());
        // Caches the setting so the sight-in dialog preselects what the settings hold.
        mCurrentSightIn = mMgr.UICurrentSettings.SightInDistance;

        // Any SightInDist beyond the first three shows the 300 label.
        switch( mCurrentSightIn ){
            case SightIn_100:
                mSightInValue.setText(R.string.sight_in_100);
                break;
            case SightIn_150:
                mSightInValue.setText(R.string.sight_in_150);
                break;
            case SightIn_200:
                mSightInValue.setText(R.string.sight_in_200);
                break;
            default:
                mSightInValue.setText(R.string.sight_in_300);
                break;
        }

        // default to hiding the a/b mode text
        mABModeText.setVisibility(View.GONE);

        // set the right values in each field depending on the targeting mode
        switch( LRFStateManager.getInstance().UICurrentSettings.TargetingMode.Type ) {
            // Regular mode keeps only row 1 (distance) visible, leaves rows 2 and 3 invisible, and
            // hides both headers.
            case TargetingModeRegular:
                ((MainActivity)getActivity()).setCurrentScreen(Constants.Screen.MODE_REGULAR, false);
                ButterKnife.apply(allInfoViews, HIDE);
                ButterKnife.apply(info1Views, SHOW);
                mInfo1Label.setText(getString(R.string.distance));
                mInfo1Value.setText(getString(R.string.empty_data));
                mInfo1Unit.setText(LRFStateManager.getInstance().getCurrentDistanceUnitsString());
                mSightInView.setVisibility(View.INVISIBLE);
                mEditCurveView.setVisibility(View.GONE);
                break;
            // A/B mode shows no rows and writes no row text; only the A/B description becomes
            // visible.
            case TargetingModeAB:
                ((MainActivity) getActivity()).setCurrentScreen(Constants.Screen.MODE_AB, false);
                ButterKnife.apply(allInfoViews, HIDE);
                mSightInView.setVisibility(View.INVISIBLE);
                mEditCurveView.setVisibility(View.GONE);
                mABModeText.setVisibility(View.VISIBLE);
                break;
            // HD mode shows distance, angle and horizontal distance. Row 2's unit text is not set
            // here, so it keeps whatever text it already had.
            case TargetingModeRifleHD:
                ButterKnife.apply(allInfoViews, SHOW);
                ((MainActivity)getActivity()).setCurrentScreen(Constants.Screen.MODE_HD, false);
                mInfo1Label.setText(getString(R.string.distance));
                mInfo1Value.setText(getString(R.string.empty_data));
                mInfo1Unit.setText(LRFStateManager.getInstance().getCurrentDistanceUnitsString());
                mInfo2Label.setText(getString(R.string.angle));
                mInfo2Value.setText(getString(R.string.empty_data));
                mInfo3Label.setText(getString(R.string.horizontal_distance));
                mInfo3Value.setText(getString(R.string.empty_data));
                mInfo3Unit.setText(LRFStateManager.getInstance().getCurrentDistanceUnitsString());
                mSightInView.setVisibility(View.INVISIBLE);
                mEditCurveView.setVisibility(View.GONE);
                break;

            // Custom mode uses row 3 for holdover in the holdover unit, removes the sight-in
            // header and shows the curve-edit header.
            case TargetingModeCustom:
                ButterKnife.apply(allInfoViews, SHOW);
                ((MainActivity)getActivity()).setCurrentScreen(Constants.Screen.MODE_CUSTOM, false);
                mInfo1Label.setText(getString(R.string.distance));
                mInfo1Value.setText(getString(R.string.empty_data));
                mInfo1Unit.setText(LRFStateManager.getInstance().getCurrentDistanceUnitsString());
                mInfo2Label.setText(getString(R.string.angle));
                mInfo2Value.setText(getString(R.string.empty_data));
                mInfo3Label.setText(getString(R.string.holdover));
                mInfo3Value.setText(getString(R.string.empty_data));
                mInfo3Unit.setText(LRFStateManager.getInstance().getCurrentHoldoverUnitsString());
                mSightInView.setVisibility(View.GONE);
                mEditCurveView.setVisibility(View.VISIBLE);
                break;
            // RifleX fills the same rows as Custom but shows the sight-in header instead of the
            // curve header.
            case TargetingModeRifleX:
                ButterKnife.apply(allInfoViews, SHOW);
                ((MainActivity)getActivity()).setCurrentScreen(Constants.Screen.MODE_GUNX, false);
                mInfo1Label.setText(getString(R.string.distance));
                mInfo1Value.setText(getString(R.string.empty_data));
                mInfo1Unit.setText(LRFStateManager.getInstance().getCurrentDistanceUnitsString());
                mInfo2Label.setText(getString(R.string.angle));
                mInfo2Value.setText(getString(R.string.empty_data));
                mInfo3Label.setText(getString(R.string.holdover));
                mInfo3Value.setText(getString(R.string.empty_data));
                mInfo3Unit.setText(LRFStateManager.getInstance().getCurrentHoldoverUnitsString());
                mSightInView.setVisibility(View.VISIBLE);
                mEditCurveView.setVisibility(View.GONE);
                break;
        }

        // if the mode changed or there is no measurement then reset the value styles
        if( mCurrentTargetMode != mMgr.UICurrentSettings.TargetingMode.ModeNumber ||
            mMgr.LastMeasurement == null ) {
            // A new mode or a missing measurement means no limit message applies, so any error
            // colour and size left by didReceiveError are undone.
            mInfo2Value.setTextColor(mDataColor);
            mInfo3Value.setTextColor(mDataColor);
            mInfo2Value.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                getActivity().getResources().getDimension(R.dimen.display_value_text_size));
            mInfo3Value.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                getActivity().getResources().getDimension(R.dimen.display_value_text_size));

            // display the custom mode name if we're in a custom mode
            if( mMgr.UICurrentSettings.TargetingMode.Type == TargetingModeCustom )
                getCustomModeName();

        }else{
            // In the same mode with a stored measurement, the last reading is redrawn, so a unit
            // change in new settings shows converted values instead of the placeholders the switch
            // just wrote.
            showRangeMeasurementValues();
        }

        // update the current target mode
        mCurrentTargetMode = mMgr.UICurrentSettings.TargetingMode.ModeNumber;
    }

    /**
     * Shows a cached curve name at once, then asks the device for the current one. The reply
     * arrives through operationDidComplete and overwrites the text.
     */
    private void getCustomModeName(){
        int currentModeIndex = 0;

        // Modes other than the three custom numbers fall back to index 0.
        if(mMgr.UICurrentSettings.TargetingMode.ModeNumber == TargetMode.ARC_MODE_CUSTOM1 )
            currentModeIndex = 0;
        else if( mMgr.UICurrentSettings.TargetingMode.ModeNumber == TargetMode.ARC_MODE_CUSTOM2 )
            currentModeIndex = 1;
        else if( mMgr.UICurrentSettings.TargetingMode.ModeNumber == TargetMode.ARC_MODE_CUSTOM3 )
            currentModeIndex = 2;

        // first try to see if we have properties for this curve based on modeIndex
        CustomBallisticInfo props = mMgr.getCustomModeSettings(currentModeIndex);
        // A null entry, a null name or an empty name all show the placeholder until the device
        // answers.
        if (props != null && props.Name != null && props.Name.length() > 0) {
            mEditCurveName.setText(props.Name);
        } else {
            mEditCurveName.setText("Edit Ballistic Curve");
        }

        // then request the information just to make sure its up to date
        mMgr.requestCustomModeNameForIndex(currentModeIndex, this);
    }

    /**
     * Needs mMgr.LastMeasurement to be non-null; setupUI calls it only in that case. Only non-null
     * readings are written, so a field missing from a measurement keeps its previous text.
     */
    private void showRangeMeasurementValues(){
        // Restoring the style first clears any error colour and size left by an earlier limit
        // message.
        mInfo2Value.setTextColor(mDataColor);
        mInfo3Value.setTextColor(mDataColor);
        mInfo2Value.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            getActivity().getResources().getDimension(R.dimen.display_value_text_size));
        mInfo3Value.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            getActivity().getResources().getDimension(R.dimen.display_value_text_size));

        // show the range, angle or horizontal distance as necessary
        if( mMgr.LastMeasurement.RangeReading != null ) {
            Float range = mMgr.LastMeasurement.RangeReading;

            // check if the user set a different range unit and convert it as necessary
            if( mMgr.UICurrentSettings.RangeUnit != mMgr.LastMeasurement.MeasuredRangeUnit ) {
                // Converts only when the units differ, and only toward yards or meters; any other
                // target unit leaves the raw reading.
                if( mMgr.UICurrentSettings.RangeUnit == DistanceUnitYards )
                    range = MathUtility.metersToYards(range);
                else if( mMgr.UICurrentSettings.RangeUnit == DistanceUnitMeters )
                    range = MathUtility.yardsToMeters(range);
            }

            // Always shows one decimal; for example, 87.26 gives "87.3".
            String rangeStr = String.format("%.1f", range);
            mInfo1Value.setText(rangeStr);
        }

        if( mMgr.LastMeasurement.AngleReading != null ) {
            String angleStr = String.format("%.1f", mMgr.LastMeasurement.AngleReading);
            mInfo2Value.setText(angleStr);
        }

        // DropReading has two uses: horizontal distance in HD mode, and drop turned into holdover
        // in Custom and RifleX. Regular and A/B modes leave row 3 untouched.
        if( mMgr.LastMeasurement.DropReading != null ) {
            if( mMgr.UICurrentSettings.TargetingMode.Type == TargetingModeRifleHD ) {
                mInfo3Value.setText(getHorizontalDistanceForDisplay());

            }else if( mMgr.UICurrentSettings.TargetingMode.Type == TargetingModeCustom ||
                      mMgr.UICurrentSettings.TargetingMode.Type == TargetingModeRifleX) {
                mInfo3Value.setText(getHoldoverForDisplay());
            }
        }
    }

    /**
     * Returns the horizontal distance from DropReading in the UI's range unit, or "--" when the
     * reading is absent.
     */
    private String getHorizontalDistanceForDisplay() {
        Float hd = mMgr.LastMeasurement.DropReading;

        if( hd == null )
            return "--";

        // convert horizontal if distance units are different
        if( mMgr.UICurrentSettings.RangeUnit != mMgr.LastMeasurement.MeasuredRangeUnit ) {
            // convert to right units
            if( mMgr.UICurrentSettings.RangeUnit == DistanceUnitYards )
                hd = MathUtility.metersToYards(hd);
            else if( mMgr.UICurrentSettings.RangeUnit == DistanceUnitMeters )
                hd = MathUtility.yardsToMeters(hd);
        }

        // Values below 99 keep one decimal and larger ones are rounded to whole numbers: 45.26
        // gives "45.3", 150.7 gives "151".
        if( hd < 99 )
            return String.format("%.1f", hd);
        else
            return String.format("%.0f", hd);
    }

    /**
     * Returns "--" when the drop is absent or the holdover unit is none of the four handled cases.
     */
    private String getHoldoverForDisplay() {
        if( mMgr.LastMeasurement.DropReading == null )
            return "--";

        // convert holdover to chosen holdover unit and display as a string
        switch( mMgr.UICurrentSettings.HoldUnit ){
            // MOA and mils keep one decimal; centimetres and inches are rounded to whole numbers.
            case HoldoverUnitMoa:
                return(String.format("%.1f", mMgr.LastMeasurement.dropInMoa()));
            case HoldoverUnitCm:
                return(String.format("%.0f", mMgr.LastMeasurement.dropInCm()));
            case HoldoverUnitInch:
                return(String.format("%.0f", mMgr.LastMeasurement.dropInInches()));
            case HoldoverUnitMil:
                return(String.format("%.1f", mMgr.LastMeasurement.dropInMils()));
            default:
                return "--";
        }
    }

    /**
     * Values below 199 keep one decimal and larger ones are rounded to whole numbers: 123.44 gives
     * "123.4", 250.6 gives "251".
     */
    public String getFormattedRange(float value) {
        String rangeStr;

        if( value < 199 )
            rangeStr = String.format("%.1f", value);
        else
            rangeStr = String.format("%.0f", value);

        return rangeStr;
    }

    /**
     * Always rounds to a whole number; for example, 12.6 gives "13".
     */
    public String getFormattedAngle(float value) {
        return String.format("%.0f", value);
    }

    /**
     * Only mils keep a decimal, and every other unit falls through to a whole number: 2.34 mils
     * gives "2.3", while 2.34 cm gives "2".
     */
    public String getFormattedHoldover(float value, HoldoverUnit hu) {
        String holdoverStr;

        // Listing three units above default documents that they share the whole-number format with
        // any unlisted unit.
        switch( hu ){
            case HoldoverUnitMil:
                holdoverStr = String.format("%.1f", value);
                break;
            case HoldoverUnitCm:
            case HoldoverUnitInch:
            case HoldoverUnitMoa:
            default:
                holdoverStr = String.format("%.0f", value);
                break;
        }

        return holdoverStr;
    }

    @Override
    public void deviceListUpdated(List<BLEDevice> devices) {

    }

    @Override
    public void connectionStateUpdated(ConnectionState status) {

    }

    /**
     * Any settings update redraws the whole layout, which re-reads the mode, the units and the
     * sight-in distance.
     */
    @Override
    public void didReceiveSettings(LRFSettings settings) {
        setupUI();
    }

    @Override
    public void rangeUnitDidChange(Constants.RangeUnit unit) {

    }

    @Override
    public void holdoverUnitDidChange(Constants.HoldoverUnit unit) {

    }

    @Override
    public void didReceiveMeasurement(LRFMeasurement msr) {
        // The null check skips the redraw when the view is unbound.
        if (mInfo1Value != null) {
            // show the range, angle or horizontal distance as necessary
            showRangeMeasurementValues();
        }
    }

    /**
     * Error strings are comma separated after carriage returns are stripped. Field 1 is the code
     * ("03" marks the angle limit and "04" the over-limit case) and field 2 holds a hex-encoded
     * float. That value is always written to the distance slot, whichever row shows the error
     * text. An error with fewer than three fields changes nothing.
     */
    @Override
    public void didReceiveError(String errorStr) {
        // Stays null unless a recognised limit code is found, and null leaves the distance row
        // unchanged.
        Float errorVal = null;

        // Carriage returns are stripped before splitting, so the last field holds only the value.
        String[] errorComps = errorStr.replace("\r", "").split(",");
        // Codes are compared without regard to case. An error with three or more fields but
        // another code leaves the display unchanged.
        if( errorComps.length >= 3 && "03".equalsIgnoreCase(errorComps[1])) {
            // The error text and style stay until showRangeMeasurementValues or setupUI's reset
            // branch restores the data colour and size.
            mInfo2Value.setText("Angle Limit");
            mInfo2Value.setTextColor(mErrorColor);
            mInfo2Value.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                getActivity().getResources().getDimension(R.dimen.display_error_text_size));

            errorVal = Utils.hexStringToFloat(errorComps[2]);

        }else if( errorComps.length >= 3 && "04".equalsIgnoreCase(errorComps[1])) {
            mInfo3Value.setText("Over Limit");
            mInfo3Value.setTextColor(mErrorColor);
            mInfo3Value.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                getActivity().getResources().getDimension(R.dimen.display_error_text_size));

            errorVal = Utils.hexStringToFloat(errorComps[2]);
        }

        // format the value as required (corrected for the config settings)
        if( errorVal != null ) {
            // check if user changed the range units and if so then display the correct units
            if( mMgr.UICurrentSettings.RangeUnit != mMgr.LastLRFSettings.RangeUnit ) {
                // Here the reference unit is LastLRFSettings.RangeUnit rather than a measurement's
                // unit, and conversion goes only toward yards or meters.
                if( mMgr.UICurrentSettings.RangeUnit == DistanceUnitYards )
                    errorVal = MathUtility.metersToYards(errorVal);
                else if( mMgr.UICurrentSettings.RangeUnit == DistanceUnitMeters )
                    errorVal = MathUtility.yardsToMeters(errorVal);
            }

            // Uses the 199 threshold, so 1200.4 is shown as "1200".
            String errValStr = getFormattedRange(errorVal);
            mInfo1Value.setText(errValStr);
        }
    }

    @Override
    public void didReceiveDeviceInfo() {

    }

    @Override
    public void didReceiveDeviceName() {

    }

    @Override
    public void didReceiveOk() {

    }

    @Override
    public void currentScreenDidChange(int screen) {

    }

    @Override
    public void logDebugMessage(String message) {

    }

    /**
     * Handles the reply to the request in getCustomModeName, ignoring a null curve or an unbound
     * view.
     */
    private void didReceiveCustomModeName( CustomBallisticInfo curve ){
        if( curve != null && mEditCurveName != null )
            mEditCurveName.setText(curve.Name);
    }

    //
    // LRFCallback methods
    //
    @Override
    public void operationDidTimeout() {

    }

    @Override
    public void operationDidFail(LRFTunnelData result) {

    }

    /**
     * Only custom-mode-name results are acted on, and the other types are ignored. That result is
     * cast, so it must be a CustomBallisticInfo.
     */
    @Override
    public void operationDidComplete(Object result, Constants.TunnelDataType type, boolean expectOk) {
        switch(type){
            case CustomModeNameType:
                didReceiveCustomModeName((CustomBallisticInfo) result);
        }
    }
}
