/*
 * Holds user-entered data for one custom ballistic mode: units, sight-in distance, name, five
 * distance/hold point pairs and four term coefficients starting at zero.
 */
package com.calsalor.lrf.entities;

import com.calsalor.lrf.utility.Constants;

/**
 * Represents ballistic information for the user-input data used to calculate a custom mode.
 *
 */
public class CustomBallisticInfo {
    public Integer Index;
    public Integer SightInDist;
    public Constants.RangeUnit RangeUnits;
    /**
     * Only Point4 and Point5 get the 0.0f initializer; Points 1 to 3 start null, and the same
     * holds for the hold values below.
     */
    public Float Point1Dist, Point2Dist, Point3Dist, Point4Dist = 0.0f, Point5Dist = 0.0f;
    public Float Point1Hold, Point2Hold, Point3Hold, Point4Hold = 0.0f, Point5Hold = 0.0f;
    public Constants.HoldoverUnit HoldoverUnits;
    public String Name;
    public Float Term0Coeff = new Float(0);
    public Float Term1Coeff = new Float(0);
    public Float Term2Coeff = new Float(0);
    public Float Term3Coeff = new Float(0);

    public CustomBallisticInfo() { }
}
