package com.allalin.articlelibrary.kits;

import android.content.res.ColorStateList;

public class TWXColorKit {
    /**
     * A tint with one colour for the normal, pressed and disabled states.
     */
    public static ColorStateList setButtonColorTint(int normal, int pressed, int disabled) {
        // The first matching state set wins, so pressed beats disabled and the empty set is the
        // fallback.
        return new ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {-android.R.attr.state_enabled}, {}},
                new int[]{pressed, disabled, normal});
    }
}
