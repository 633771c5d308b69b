/*
 * Builds a display record for one device targeting mode: a localized name from string resources, a
 * broader mode category, and two drawable resource ids, all chosen by a switch on the mode
 * constant. The ten lettered rifle modes share one category and the rifle icons. The three custom
 * modes and advanced ballistics share the laser icons but differ in category, while the regular
 * and HD modes each get their own.
 */
package com.calsalor.lrf.entities;

import android.content.Context;

import com.calsalor.lrf.R;
import com.calsalor.lrf.utility.Constants;

/**
 * Provides a struct to contain string-based name and internal {@link com.calsalor.lrf.utility.Constants.TargetMode}
 * value for a given targeting mode.
 *
 */
public class TargetingMode  {
    /**
     * Localized label; stays null when the mode falls to the default branch.
     */
    public String Name;
    /**
     * Category that may group several modes, e.g. every ARC_MODE_GUN_A to ARC_MODE_GUN_J maps to
     * TargetingModeRifleX.
     */
    public Constants.TargetingModeType Type;
    /**
     * The constant passed in, kept so the exact mode is still known where Type groups several
     * together.
     */
    public Constants.TargetMode ModeNumber;
    /**
     * Drawable resource ids held as Integer, so they stay null for unmatched modes; IconDark takes
     * the _grey drawable where Icon takes the _silver one.
     */
    public Integer Icon;
    public Integer IconDark;

    /**
     * A null mode makes the switch throw NullPointerException; every listed case calls
     * context.getString, so context must be non-null for those.
     */
    public TargetingMode(Constants.TargetMode mode, Context context) {
        switch (mode) {
            case ARC_MODE_REG:
                Name = context.getString(R.string.mode_regular);
                Type = Constants.TargetingModeType.TargetingModeRegular;
                Icon = R.drawable.icon_gun_silver;
                IconDark = R.drawable.icon_gun_grey;
                break;
            case ARC_MODE_GUN_A:
                Name = context.getString(R.string.mode_rifle_a);
                Type = Constants.TargetingModeType.TargetingModeRifleX;
                Icon = R.drawable.icon_rifle_silver;
                IconDark = R.drawable.icon_rifle_grey;
                break;
            case ARC_MODE_GUN_B:
                Name = context.getString(R.string.mode_rifle_b);
                Type = Constants.TargetingModeType.TargetingModeRifleX;
                Icon = R.drawable.icon_rifle_silver;
                IconDark = R.drawable.icon_rifle_grey;
                break;
            case ARC_MODE_GUN_C:
                Name = context.getString(R.string.mode_rifle_c);
                Type = Constants.TargetingModeType.TargetingModeRifleX;
                Icon = R.drawable.icon_rifle_silver;
                IconDark = R.drawable.icon_rifle_grey;
                break;
            case ARC_MODE_GUN_D:
                Name = context.getString(R.string.mode_rifle_d);
                Type = Constants.TargetingModeType.TargetingModeRifleX;
                Icon = R.drawable.icon_rifle_silver;
                IconDark = R.drawable.icon_rifle_grey;
                break;
            case ARC_MODE_GUN_E:
                Name = context.getString(R.string.mode_rifle_e);
                Type = Constants.TargetingModeType.TargetingModeRifleX;
                Icon = R.drawable.icon_rifle_silver;
                IconDark = R.drawable.icon_rifle_grey;
                break;
            case ARC_MODE_GUN_F:
                Name = context.getString(R.string.mode_rifle_f);
                Type = Constants.TargetingModeType.TargetingModeRifleX;
                Icon = R.drawable.icon_rifle_silver;
                IconDark = R.drawable.icon_rifle_grey;
                break;
            case ARC_MODE_GUN_G:
                Name = context.getString(R.string.mode_rifle_g);
                Type = Constants.TargetingModeType.TargetingModeRifleX;
                Icon = R.drawable.icon_rifle_silver;
                IconDark = R.drawable.icon_rifle_grey;
                break;
            case ARC_MODE_GUN_H:
                Name = context.getString(R.string.mode_rifle_h);
                Type = Constants.TargetingModeType.TargetingModeRifleX;
                Icon = R.drawable.icon_rifle_silver;
                IconDark = R.drawable.icon_rifle_grey;
                break;
            case ARC_MODE_GUN_I:
                Name = context.getString(R.string.mode_rifle_i);
                Type = Constants.TargetingModeType.TargetingModeRifleX;
                Icon = R.drawable.icon_rifle_silver;
                IconDark = R.drawable.icon_rifle_grey;
                break;
            case ARC_MODE_GUN_J:
                Name = context.getString(R.string.mode_rifle_j);
                Type = Constants.TargetingModeType.TargetingModeRifleX;
                Icon = R.drawable.icon_rifle_silver;
                IconDark = R.drawable.icon_rifle_grey;
                break;
            case ARC_MODE_CUSTOM1:
                Name = context.getString(R.string.mode_custom_1);
                Type = Constants.TargetingModeType.TargetingModeCustom;
                Icon = R.drawable.icon_laser_silver;
                IconDark = R.drawable.icon_laser_grey;
                break;
            case ARC_MODE_CUSTOM2:
                Name = context.getString(R.string.mode_custom_2);
                Type = Constants.TargetingModeType.TargetingModeCustom;
                Icon = R.drawable.icon_laser_silver;
                IconDark = R.drawable.icon_laser_grey;
                break;
            case ARC_MODE_CUSTOM3:
                Name = context.getString(R.string.mode_custom_3);
                Type = Constants.TargetingModeType.TargetingModeCustom;
                Icon = R.drawable.icon_laser_silver;
                IconDark = R.drawable.icon_laser_grey;
                break;
            // Reuses the custom modes' laser icons but gets its own category, TargetingModeAB.
            case ARC_MODE_ADV_BALLISTICS:
                Name = context.getString(R.string.mode_ab);
                Type = Constants.TargetingModeType.TargetingModeAB;
                Icon = R.drawable.icon_laser_silver;
                IconDark = R.drawable.icon_laser_grey;
                break;
            case ARC_MODE_HD:
                Name = context.getString(R.string.mode_rifle_hd);
                Type = Constants.TargetingModeType.TargetingModeRifleHD;
                Icon = R.drawable.icon_riflehd_silver;
                IconDark = R.drawable.icon_riflehd_grey;
                break;
            // Unlisted modes leave Name, Type, Icon and IconDark null.
            default:
                break;
        }
        // Placed after the switch so it is assigned for every mode, including ones the switch does
        // not list.
        ModeNumber = mode;
    }

    /**
     * Returns the localized name, or null for a mode that hit the default branch.
     */
    @Override
    public String toString() {
        return Name;
    }
}
