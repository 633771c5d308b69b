/*
 * Stores one rangefinder reading (range, angle, drop) with the units it was taken in, and converts
 * the drop into mils, MOA, inches or centimeters. Each conversion first turns the range into
 * yards, treating any range unit other than yards as meters. It then picks a path by holdover unit
 * through the MathUtility helpers. Converting between angular and linear units needs that range,
 * because a linear size covers a smaller angle as distance grows. reset clears only the readings,
 * not the units.
 */
package com.calsalor.lrf.entities;

import com.calsalor.lrf.utility.Constants;

import static com.calsalor.lrf.utility.MathUtility.cmToInch;
import static com.calsalor.lrf.utility.MathUtility.inchToCm;
import static com.calsalor.lrf.utility.MathUtility.inchToMoa;
import static com.calsalor.lrf.utility.MathUtility.metersToYards;
import static com.calsalor.lrf.utility.MathUtility.milToMoa;
import static com.calsalor.lrf.utility.MathUtility.moaToInch;
import static com.calsalor.lrf.utility.MathUtility.moaToMil;

/**
 * Encapsulation of LRF measurement data.
 *
 */
public class LRFMeasurement {
    public Integer SightIn;
    public Constants.RangeUnit MeasuredRangeUnit;
    /**
     * Must be set before converting: dropInMils, dropInMoa and dropInCm switch on it directly and
     * throw NullPointerException when it is null.
     */
    public Constants.HoldoverUnit MeasuredHoldoverUnit;

    public Float RangeReading;
    public Float AngleReading;
    public Float DropReading;

    /**
     * Clear out all values.
     */
    public void reset() {
        SightIn = null;
        RangeReading = null;
        AngleReading = null;
        DropReading = null;
    }

    /**
     * Returns drop reading as Mils, for use in the calculation for elevation.
     *
     * @return Drop reading as Mils.
     */
    public Float dropInMils() {
        Float drop = 0.0f;

        Float measuredRangeInYards = RangeReading;
        // measuredRangeInYards is used only by the cm and inch branches; the mil and MOA branches
        // ignore it.
        if (MeasuredRangeUnit != Constants.RangeUnit.DistanceUnitYards) {
            measuredRangeInYards = metersToYards(RangeReading);
        }

        switch (MeasuredHoldoverUnit) {
            case HoldoverUnitMil:
                drop = DropReading;
                break;
            case HoldoverUnitMoa:
                drop = moaToMil(DropReading);
                break;
            case HoldoverUnitCm:
                // Centimeters go to inches, then to MOA at the measured range, then to mils, so
                // the same linear drop gives fewer mils at longer range.
                drop = moaToMil(inchToMoa(cmToInch(DropReading), measuredRangeInYards));
                break;
            // Example: a 10 in drop at 100 yd gives 10 / 100 * 95.51098 / 3.438 ≈ 2.78 mil; a zero
            // range gives Infinity or NaN by float division.
            case HoldoverUnitInch:
                // one inch at one yard subtends 95.51098 MOA; 3.438 MOA per mil
                drop = DropReading / measuredRangeInYards * 95.51098F / 3.438F;
                break;
            // Reached only by enum constants not listed above, and makes the method return null.
            default:
                drop = null;
                break;
        }

        return drop;
    }

    /**
     * Returns drop reading as MOA, for use in the calculation for elevation.
     *
     * @return Drop reading as MOA
     */
    public Float dropInMoa() {
        Float drop = 0.0f;

        Float measuredRangeInYards = RangeReading;
        if (MeasuredRangeUnit != Constants.RangeUnit.DistanceUnitYards) {
            measuredRangeInYards = metersToYards(RangeReading);
        }

        switch (MeasuredHoldoverUnit) {
            case HoldoverUnitMil:
                drop = milToMoa(DropReading);
                break;
            case HoldoverUnitMoa:
                drop = DropReading;
                break;
            case HoldoverUnitCm:
                // Centimeters become inches, then MOA at the measured range.
                drop = inchToMoa(cmToInch(DropReading), measuredRangeInYards);
                break;
            // Same formula as dropInMils without the mil step: 10 in at 100 yd gives about 9.55
            // MOA.
            case HoldoverUnitInch:
                // one inch at one yard subtends 95.51098 MOA
                drop = DropReading / measuredRangeInYards * 95.51098F;
                break;
            default:
                drop = null;
                break;
        }

        return drop;
    }

    /**
     * Returns drop reading as inches, for use in the calculation for elevation.
     *
     * @return Drop reading as inches.
     */
    public Float dropInInches() {
        Float drop = 0.0f;

        Float measuredRangeInYards = RangeReading;
        if (MeasuredRangeUnit != Constants.RangeUnit.DistanceUnitYards) {
            measuredRangeInYards = metersToYards(RangeReading);
        }

        // Unlike the other three conversions, a null holdover unit skips the switch and returns
        // the initial 0.0f instead of throwing.
        if (MeasuredHoldoverUnit != null) {
            switch (MeasuredHoldoverUnit) {
                case HoldoverUnitMil:
                    // Mils go through MOA before the range-dependent step to inches, so the same
                    // angle gives more inches at longer range.
                    drop = moaToInch(milToMoa(DropReading), measuredRangeInYards);
                    break;
                case HoldoverUnitMoa:
                    drop = moaToInch(DropReading, measuredRangeInYards);
                    break;
                case HoldoverUnitCm:
                    // Linear-to-linear cases need no range.
                    drop = cmToInch(DropReading);
                    break;
                case HoldoverUnitInch:
                    drop = DropReading;
                    break;
                default:
                    drop = null;
                    break;
            }
        }

        return drop;
    }

    /**
     * Returns drop reading as centimeters, for use in the calculation for elevation.
     *
     * @return Drop reading as centimeters.
     */
    public Float dropInCm() {
        Float drop = 0.0f;

        Float measuredRangeInYards = RangeReading;
        if (MeasuredRangeUnit != Constants.RangeUnit.DistanceUnitYards) {
            measuredRangeInYards = metersToYards(RangeReading);
        }

        switch (MeasuredHoldoverUnit) {
            case HoldoverUnitMil:
                // Angular units become inches at the measured range and then centimeters; the cm
                // and inch cases below ignore range.
                drop = inchToCm(moaToInch(milToMoa(DropReading), measuredRangeInYards));
                break;
            case HoldoverUnitMoa:
                drop = inchToCm(moaToInch(DropReading, measuredRangeInYards));
                break;
            case HoldoverUnitCm:
                drop = DropReading;
                break;
            case HoldoverUnitInch:
                drop = inchToCm(DropReading);
                break;
            default:
                drop = null;
                break;
        }

        return drop;
    }
}
