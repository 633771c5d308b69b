/*
 * Checks LRFMeasurement's holdover conversions, the MathUtility length and angle conversions, and
 * how mgr parses "$IS" settings and the "$CP", "$CC" and "$CN" curve replies. For curve replies,
 * replyTo marks the connection authenticated and issues the matching request for index 1 with a
 * recording callback. It then feeds the reply to mgr, so the parsed CustomBallisticInfo handed
 * back can be inspected.
 */
package com.calsalor.lrf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calsalor.lrf.entities.CustomBallisticInfo;
import com.calsalor.lrf.entities.LRFMeasurement;
import com.calsalor.lrf.entities.LRFTunnelData;
import com.calsalor.lrf.utility.Constants.ConnectionState;
import com.calsalor.lrf.utility.Constants.HoldoverUnit;
import com.calsalor.lrf.utility.Constants.RangeUnit;
import com.calsalor.lrf.utility.Constants.SightInDist;
import com.calsalor.lrf.utility.Constants.TargetMode;
import com.calsalor.lrf.utility.Constants.TunnelDataType;
import com.calsalor.lrf.utility.MathUtility;

import org.junit.Test;

/** Unit conversions and the parsing of the device's settings and curve replies. */
public class RulesTest extends AppHarness {

    /**
     * Sets only the range, the drop and their units, which are the inputs the drop conversions
     * use.
     */
    private static LRFMeasurement measurement(float range, RangeUnit rangeUnit, float drop, HoldoverUnit holdUnit) {
        LRFMeasurement m = new LRFMeasurement();
        m.RangeReading = range;
        m.MeasuredRangeUnit = rangeUnit;
        m.DropReading = drop;
        m.MeasuredHoldoverUnit = holdUnit;
        return m;
    }

    @Test
    public void holdoverConvertsBetweenUnitsAtTheMeasuredRange() {
        LRFMeasurement mil = measurement(100f, RangeUnit.DistanceUnitYards, 1f, HoldoverUnit.HoldoverUnitMil);
        // 1 mil is 3.438 MOA at any range. At 100 yd (3600 in) it spans 3.6 in, which × 2.54 gives
        // about 9.14 cm.
        assertEquals(3.438f, mil.dropInMoa(), 1e-4);
        assertEquals(3.5996f, mil.dropInInches(), 1e-3);
        assertEquals(9.143f, mil.dropInCm(), 1e-2);

        LRFMeasurement inch = measurement(100f, RangeUnit.DistanceUnitYards, 10f, HoldoverUnit.HoldoverUnitInch);
        // 10 in over 3600 in is 2.778 mil, and 10 / 1.047 ≈ 9.55 MOA.
        assertEquals(2.778f, inch.dropInMils(), 1e-3);
        assertEquals(9.551f, inch.dropInMoa(), 1e-3);
        assertEquals(25.4f, inch.dropInCm(), 1e-4);

        // 91.44 m is 100 yd, so 25.4 cm at that range matches 10 in at 100 yd.
        LRFMeasurement cmInMeters = measurement(91.44f, RangeUnit.DistanceUnitMeters, 25.4f, HoldoverUnit.HoldoverUnitCm);
        assertEquals(9.551f, cmInMeters.dropInMoa(), 1e-3);
        assertEquals(10f, cmInMeters.dropInInches(), 1e-4);
        LRFMeasurement moaInMeters = measurement(91.44f, RangeUnit.DistanceUnitMeters, 1f, HoldoverUnit.HoldoverUnitMoa);
        assertEquals(1.047f, moaInMeters.dropInInches(), 1e-4);
        assertEquals(0.2909f, moaInMeters.dropInMils(), 1e-4);

        // With no holdover unit, the conversion gives 0.
        assertEquals(0f, measurement(100f, RangeUnit.DistanceUnitYards, 1f, null).dropInInches(), 0f);
    }

    @Test
    public void lengthsAndAnglesConvert() {
        assertEquals(100f, MathUtility.metersToYards(91.44f), 1e-4);
        assertEquals(91.44f, MathUtility.yardsToMeters(100f), 1e-4);
        assertEquals(1f, MathUtility.cmToInch(2.54f), 1e-6);
        assertEquals(2.54f, MathUtility.inchToCm(1f), 1e-6);
        // 1 in at 100 yd is 0.955 MOA and 1 MOA at 200 yd is 2.094 in, so MOA scales with range.
        assertEquals(0.955f, MathUtility.inchToMoa(1f, 100f), 1e-3);
        assertEquals(2.094f, MathUtility.moaToInch(1f, 200f), 1e-4);
        assertEquals(1f, MathUtility.moaToMil(MathUtility.milToMoa(1f)), 1e-6);
    }

    @Test
    public void settingsReplyIsTakenOnlyWithFiveFields() {
        // A five-field reply sets mode 15 (advanced ballistics), range unit 1 (meters), sight-in 3
        // (300) and holdover 0 (MOA).
        mgr.onTunnelDataReceived(new LRFTunnelData("$IS,15,1,3,0\r"));
        assertEquals(TargetMode.ARC_MODE_ADV_BALLISTICS, mgr.UICurrentSettings.TargetingMode.ModeNumber);
        assertEquals(RangeUnit.DistanceUnitMeters, mgr.UICurrentSettings.RangeUnit);
        assertEquals(SightInDist.SightIn_300, mgr.LastLRFSettings.SightInDistance);
        assertEquals(HoldoverUnit.HoldoverUnitMoa, mgr.LastLRFSettings.HoldUnit);

        // A four-field reply is ignored, and the mode from the previous reply stays.
        mgr.onTunnelDataReceived(new LRFTunnelData("$IS,2,0,1\r"));
        assertEquals(TargetMode.ARC_MODE_ADV_BALLISTICS, mgr.UICurrentSettings.TargetingMode.ModeNumber);
    }

    /** The curve the manager hands to the pending request's callback for this reply. */
    private CustomBallisticInfo replyTo(String request, String reply) {
        // Setting the state directly skips the connection steps that the request methods would
        // otherwise need.
        mgr.connectionState = ConnectionState.Authenticated;
        CustomBallisticInfo[] result = new CustomBallisticInfo[1];
        // The one-element array lets the anonymous callback store its result in a local that must
        // stay effectively final.
        ConnectionTest.Recorder callback = new ConnectionTest.Recorder() {
            @Override
            public void operationDidComplete(Object data, TunnelDataType type, boolean expectOk) {
                result[0] = (CustomBallisticInfo) data;
            }
        };
        if (request.equals("$CP")) {
            mgr.requestCBParametersForIndex(1, callback);
        } else if (request.equals("$CC")) {
            mgr.requestCBCoefficientsForIndex(1, callback);
        } else {
            mgr.requestCustomModeNameForIndex(1, callback);
        }
        // result[0] is read straight after this call, so the test relies on the reply reaching the
        // callback before onTunnelDataReceived returns.
        mgr.onTunnelDataReceived(new LRFTunnelData(reply));
        return result[0];
    }

    @Test
    public void curveParametersTakeThreeToFivePoints() {
        // After index 1 and sight-in 150 come distance/hold pairs as hex floats, from 43480000 =
        // 200 for Point1Dist to 600/50 for Point5. The last two fields give range unit 1 (meters)
        // and holdover unit 3 (mil).
        CustomBallisticInfo five = replyTo("$CP", "$CP,1,150,43480000,40000000,43960000,41000000,43C80000,41900000,"
                + "43FA0000,42000000,44160000,42480000,1,3\r");
        assertEquals(150, (int) five.SightInDist);
        assertEquals(200f, five.Point1Dist, 0f);
        assertEquals(32f, five.Point4Hold, 0f);
        assertEquals(600f, five.Point5Dist, 0f);
        assertEquals(50f, five.Point5Hold, 0f);
        assertEquals(RangeUnit.DistanceUnitMeters, five.RangeUnits);
        assertEquals(HoldoverUnit.HoldoverUnitMil, five.HoldoverUnits);

        // With four pairs before the units, Point5 stays 0, and holdover unit 2 is inches.
        CustomBallisticInfo four = replyTo("$CP", "$CP,1,100,43480000,40000000,43960000,41000000,43C80000,41900000,"
                + "43FA0000,42000000,0,2\r");
        assertEquals(500f, four.Point4Dist, 0f);
        assertEquals(0f, four.Point5Dist, 0f);
        assertEquals(HoldoverUnit.HoldoverUnitInch, four.HoldoverUnits);
    }

    @Test
    public void coefficientsAndNamesAreRead() {
        CustomBallisticInfo cc = replyTo("$CC", "$CC,1,3F800000,40000000,40400000,40800000,Long Range\r");
        assertEquals(1f, cc.Term0Coeff, 0f);
        assertEquals(4f, cc.Term3Coeff, 0f);
        assertEquals("Long Range", cc.Name);
        // A reply with one coefficient and no name leaves Name null.
        assertNull(replyTo("$CC", "$CC,1,3F800000\r").Name);

        // The name is trimmed. A reply without a name falls back to "Custom 2" for index 1, and
        // the manager keeps that name for getCustomModeSettings.
        assertEquals("Scope 2", replyTo("$CN", "$CN,1, Scope 2 \r").Name);
        assertEquals("Custom 2", replyTo("$CN", "$CN,1\r").Name);
        assertEquals("Custom 2", mgr.getCustomModeSettings(1).Name);
    }
}
