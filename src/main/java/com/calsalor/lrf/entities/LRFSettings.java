/*
 * Holds the device's range unit, holdover unit and sight-in distance, defaulting to yards, inches
 * and 100, with the targeting mode left null.
 */
package com.calsalor.lrf.entities;

import android.os.Parcel;

import com.calsalor.lrf.utility.Constants;

/**
 * Represents the settings for the LRF device.
 *
 */

public class LRFSettings {

    public Constants.RangeUnit RangeUnit = Constants.RangeUnit.DistanceUnitYards;
    public Constants.HoldoverUnit HoldUnit = Constants.HoldoverUnit.HoldoverUnitInch;
    public Constants.SightInDist SightInDistance = Constants.SightInDist.SightIn_100;
    public TargetingMode TargetingMode;

    public LRFSettings() {}
    /**
     * Reads nothing from the Parcel, so every field keeps its default.
     */
    protected LRFSettings(Parcel in) { }
}
