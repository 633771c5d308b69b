/*
 * Loads three Antonio typefaces from the app's assets into static fields, and applies a typeface
 * or a text color across a view tree. Fonts.initialize must run with a Context before the fields
 * or getById are read, because each stays null until then. The two view helpers walk a ViewGroup
 * depth-first and do not depend on the loaded fonts.
 */
package com.calsalor.lrf.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class Fonts {

    /**
     * Null until initialize assigns them from the matching enum entries.
     */
    public static Typeface ANTONIO_BOLD;
    public static Typeface ANTONIO_LIGHT;
    public static Typeface ANTONIO_REGULAR;


    public static final int DROID_ID = 0;
    public static final int DROID_BOLD_ID = DROID_ID+1;

    private enum FontsEnum {

        ANTONIO_REGULAR(0, "fonts/Antonio-Regular.ttf"),
        ANTONIO_BOLD(0, "fonts/Antonio-Bold.ttf"),
        ANTONIO_LIGHT(0, "fonts/Antonio-Light.ttf"),
        ;

        public Integer Id;
        public Typeface Typeface;
        private String mAssetPath;
        /**
         * Each put is keyed by the entry's Id, and all three Ids are 0, so after initialize the
         * map holds only the last typeface stored, ANTONIO_REGULAR's.
         */
        private static Map<Integer, Typeface> mTypefaceMap = new HashMap<Integer, Typeface>();

        private FontsEnum(Integer id, String assetPath) {
            Id = id;
            mAssetPath = assetPath;
        }

        /**
         * Reads the font file through the Context's AssetManager and stores the result both on
         * this entry and in the shared map.
         */
        private void initialize(Context context) {
            Typeface = android.graphics.Typeface.createFromAsset(context.getAssets(), mAssetPath);
            mTypefaceMap.put(Id, Typeface);
        }
    }

    public static void initialize(Context context) {
        FontsEnum.ANTONIO_BOLD.initialize(context);
        ANTONIO_BOLD = FontsEnum.ANTONIO_BOLD.Typeface;
        
        FontsEnum.ANTONIO_LIGHT.initialize(context);
        ANTONIO_LIGHT = FontsEnum.ANTONIO_LIGHT.Typeface;

        FontsEnum.ANTONIO_REGULAR.initialize(context);
        ANTONIO_REGULAR = FontsEnum.ANTONIO_REGULAR.Typeface;

    }

    /**
     * Scans entries in declaration order, and every Id is 0. So an id of 0 returns
     * ANTONIO_REGULAR's typeface, which is null before initialize, and any other id returns null.
     */
    public static Typeface getById(int id) {
        for (FontsEnum f : FontsEnum.values()) {
            if (f.Id == id) {
                return f.Typeface;
            }
        }

        return null;
    }

    /**
     * Recurses into nested groups, a Spinner's shown item included; views that match the type
     * check are styled and not descended into. A null group is a no-op.
     */
    public static void setViewGroupFont(ViewGroup viewGroup, Typeface font) {
        if (viewGroup ==null)
            return;
        int childCount = viewGroup.getChildCount();

        for (int ii = 0; ii < childCount; ii++) {
            View v = viewGroup.getChildAt(ii);

            // EditText, Button and RadioButton all extend TextView, so the TextView test alone
            // decides a match and the cast cannot fail.
            if ((v instanceof TextView) || (v instanceof EditText)
                    || (v instanceof Button) || (v instanceof RadioButton) ) {
                ((TextView) v).setTypeface(font);
            } else if (v instanceof ViewGroup)
                setViewGroupFont((ViewGroup) v, font);
        }
    }

    /**
     * Same walk as setViewGroupFont; color is a packed ARGB int, so 0xFFFF0000 gives opaque red
     * text.
     */
    public static void setViewGroupTextColor(ViewGroup viewGroup, int color) {
        if (viewGroup ==null)
            return;
        int childCount = viewGroup.getChildCount();

        for (int ii = 0; ii < childCount; ii++) {
            View v = viewGroup.getChildAt(ii);

            if ((v instanceof TextView) || (v instanceof EditText)
                    || (v instanceof Button) || (v instanceof RadioButton) ) {
                ((TextView) v).setTextColor(color);
            } else if (v instanceof ViewGroup)
                setViewGroupTextColor((ViewGroup) v, color);
        }
    }

}
