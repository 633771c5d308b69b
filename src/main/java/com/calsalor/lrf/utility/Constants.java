/*
 * Gathers the app's shared enums and constants: connection and device states, targeting modes and
 * screens, tunnel message types, units for range, holdover and sight-in distance, and integer
 * error codes. Each enum with explicit values pairs a constant with an int code through getValue,
 * and its fromOrdinal looks up by position in a cached values() array. In all of these enums the
 * codes equal the ordinals, so fromOrdinal(x.getValue()) returns x.
 */
package com.calsalor.lrf.utility;

import java.util.ArrayList;
import java.util.List;

public class Constants {

    public enum ConnectionState {
        Disconnected,
        Connecting,
        Connected,
        Authenticating,
        Authenticated
    }

    public enum BLEDeviceStatus {
        Connected,
        Connecting,
        PreviouslyConnectedInRange,
        NeverConnectedInRange,
        PreviouslyConnectedOutOfRange,
        Unknown
    }

    /**
     * A mutable, non-final list built with an anonymous ArrayList subclass; its entries follow
     * SightInDist order, so SightIn_200 with value 2 maps to "200". Any caller's change to it is
     * seen throughout the app.
     */
    public static List<String> SightInDistances = new ArrayList<String>() {{
        add("100");
        add("150");
        add("200");
        add("300");
    }};

    /**
     * Int codes that match RangeUnit values: yards 0, meters 1.
     */
    public static final int DEV_MODE_RANGE_UNIT_Y = 0;
    public static final int DEV_MODE_RANGE_UNIT_M = 1;

    public enum TargetingModeType {
        TargetingModeCustom,
        TargetingModeRegular,
        TargetingModeRifleHD,
        TargetingModeRifleX,
        TargetingModeAB
    }

    public enum TargetMode {
        ARC_MODE_REG(0),
        ARC_MODE_HD(1),
        ARC_MODE_GUN_A(2),
        ARC_MODE_GUN_B(3),
        ARC_MODE_GUN_C(4),
        ARC_MODE_GUN_D(5),
        ARC_MODE_GUN_E(6),
        ARC_MODE_GUN_F(7),
        ARC_MODE_GUN_G(8),
        ARC_MODE_GUN_H(9),
        ARC_MODE_GUN_I(10),
        ARC_MODE_GUN_J(11),
        ARC_MODE_CUSTOM1(12),
        ARC_MODE_CUSTOM2(13),
        ARC_MODE_CUSTOM3(14),
        ARC_MODE_ADV_BALLISTICS(15),
        UNKNOWN(16);

        /**
         * Cached once, because values() returns a new array on every call.
         */
        private static TargetMode[] allValues = values();
        private final int value;

        TargetMode(int value) {
            this.value = value;
        }

        /**
         * Looks up by position, not by code; n outside 0 to 16 throws
         * ArrayIndexOutOfBoundsException. Example: fromOrdinal(15) gives ARC_MODE_ADV_BALLISTICS.
         */
        public static TargetMode fromOrdinal(int n) {
            return allValues[n];
        }

        public int getValue() {
            return value;
        }
    }

    public enum Screen {
        MODE_AB(0),
        MODE_REGULAR(1),
        MODE_CUSTOM(2),
        MODE_GUNX(3),
        EDIT_CURVE(4),
        DEVICE_LIST(5),
        MODE_HD(6);

        private static Screen[] allValues = values();
        private final int value;

        Screen(int value) {
            this.value = value;
        }

        /**
         * n must be 0 to 6; e.g. fromOrdinal(3) gives MODE_GUNX.
         */
        public static Screen fromOrdinal(int n) {
            return allValues[n];
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Plain int error codes numbered 0 to 5.
     */
    public static final int ER_INCOMPLETE_MESSAGE = 0;
    public static final int ER_INVALID_COMMAND = 1;
    public static final int ER_INVALID_PARAMETER = 2;
    public static final int ER_ANGLE_OUT_OF_RANGE = 3;
    public static final int ER_OVER_RANGE_LIMIT = 4;
    public static final int ER_CANNOT_UPDATE_SETTINGS = 5;

    /**
     * No explicit codes here; only ordinal() gives a number, so reordering these constants changes
     * it.
     */
    public enum TunnelDataType {
        UnknownType,
        IDType,
        NameType,
        SettingsType,
        CBCoefficientsType,
        CBParametersType,
        VoltageType,
        MeasurementType,
        CustomModeNameType,
        OkType,
        PowerDownType,
        ErrorType
    }

    public enum RangeUnit {
        DistanceUnitYards(0),
        DistanceUnitMeters(1);

        private static RangeUnit[] allValues = values();
        private final int value;

        RangeUnit(int value) {
            this.value = value;
        }

        /**
         * Only 0 (yards) and 1 (meters) are accepted; other values throw.
         */
        public static RangeUnit fromOrdinal(int n) {
            return allValues[n];
        }

        public int getValue() {
            return value;
        }
    }

    public enum SightInDist {
        SightIn_100(0),
        SightIn_150(1),
        SightIn_200(2),
        SightIn_300(3);

        private static SightInDist[] allValues = values();
        private final int value;

        SightInDist(int value) {
            this.value = value;
        }

        /**
         * n from 0 to 3 maps to 100, 150, 200 and 300 in the same order as SightInDistances.
         */
        public static SightInDist fromOrdinal(int n) {
            return allValues[n];
        }

        public int getValue() {
            return value;
        }
    }

    public enum HoldoverUnit {
        HoldoverUnitMoa(0),
        HoldoverUnitCm(1),
        HoldoverUnitInch(2),
        HoldoverUnitMil(3);

        private static HoldoverUnit[] allValues = values();
        private final int value;

        HoldoverUnit(int value) {
            this.value = value;
        }

        /**
         * n must be 0 to 3; e.g. 3 gives HoldoverUnitMil.
         */
        public static HoldoverUnit fromOrdinal(int n) {
            return allValues[n];
        }

        public int getValue() {
            return value;
        }
    }
}
