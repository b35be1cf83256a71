/*
 * Sets view backgrounds to two-color gradients or solid colors, with optionally rounded corners.
 * The direction-specific and shorter overloads all end in the six-argument setGradient, which
 * defaults to no rounding or to all four corners. Radii are scaled through Screen. They are
 * applied either as one radius for every corner or as per-corner values that createRoundings
 * builds from Rounding bit flags.
 */
package com.cynetor.vncore.utils;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.view.View;

public class Drawables {

    /**
     * Corner bit flags that combine with |; for example, TOP is 0x01|0x02 = 0x03.
     */
    public static class Rounding {

        public static int NONE = 0x00;
        public static int TOP_LEFT = 0x01;
        public static int TOP_RIGHT = 0x02;
        public static int BOTTOM_RIGHT = 0x04;
        public static int BOTTOM_LEFT = 0x08;
        public static int LEFT = TOP_LEFT | BOTTOM_LEFT;
        public static int RIGHT = TOP_RIGHT | BOTTOM_RIGHT;
        public static int TOP = TOP_LEFT | TOP_RIGHT;
        public static int BOTTOM = BOTTOM_LEFT | BOTTOM_RIGHT;
        public static int ALL = TOP_LEFT | TOP_RIGHT | BOTTOM_RIGHT | BOTTOM_LEFT;
    }

    public static void setHorizontalGradient(View view, int startColor, int endColor) {

        setGradient(view, startColor, endColor, GradientDrawable.Orientation.LEFT_RIGHT, 0);
    }

    public static void setHorizontalGradient(View view, int startColor, int endColor, int rounding) {

        setGradient(view, startColor, endColor, GradientDrawable.Orientation.LEFT_RIGHT, rounding);
    }

    public static void setHorizontalGradient(View view, int startColor, int endColor, int rounding, int roundingCorners) {

        setGradient(view, startColor, endColor, GradientDrawable.Orientation.LEFT_RIGHT, rounding, roundingCorners);
    }

    public static void setVerticalGradient(View view, int startColor, int endColor) {

        setGradient(view, startColor, endColor, GradientDrawable.Orientation.TOP_BOTTOM, 0);
    }

    public static void setVerticalGradient(View view, int startColor, int endColor, int rounding) {

        setGradient(view, startColor, endColor, GradientDrawable.Orientation.TOP_BOTTOM, rounding);
    }

    public static void setVerticalGradient(View view, int startColor, int endColor, int rounding, int roundingCorners) {

        setGradient(view, startColor, endColor, GradientDrawable.Orientation.TOP_BOTTOM, rounding, roundingCorners);
    }

    public static void setGradient(View view, int startColor, int endColor, GradientDrawable.Orientation orientation) {

        setGradient(view, startColor, endColor, orientation, 0);
    }

    public static void setGradient(View view, int startColor, int endColor, GradientDrawable.Orientation orientation, int rounding) {

        setGradient(view, startColor, endColor, orientation, rounding, Rounding.ALL);
    }

    public static void setGradient(View view, int startColor, int endColor, GradientDrawable.Orientation orientation, int rounding, int roundingCorners) {

        int colors[] = {startColor, endColor};

        GradientDrawable drawable = new GradientDrawable(orientation, colors);
        // Nothing is rounded when rounding is 0 or no corner is selected. With all four corners
        // selected, one radius scaled by Screen.ddpX is used; any other set of corners goes
        // through createRoundings.
        if (rounding != 0 && roundingCorners != Rounding.NONE) {

            if (roundingCorners != Rounding.ALL) {
                drawable.setCornerRadii(createRoundings(rounding, roundingCorners));
            }
            else {
                drawable.setCornerRadius(Screen.ddpX(rounding));
            }
        }

        view.setBackgroundDrawable(drawable);
    }

    public static void setRounded(View view, int backColor, int rounding) {

        setRounded(view, backColor, rounding, Rounding.ALL);
    }

    public static void setRounded(View view, int backColor, int rounding, int roundingCorners) {

        // Same corner rules as setGradient, applied to a solid-color drawable.
        PaintDrawable drawable = new PaintDrawable(backColor);
        if (rounding != 0 && roundingCorners != Rounding.NONE) {

            if (roundingCorners != Rounding.ALL) {
                drawable.setCornerRadii(createRoundings(rounding, roundingCorners));
            }
            else {
                drawable.setCornerRadius(Screen.ddpX(rounding));
            }
        }

        view.setBackgroundDrawable(drawable);
    }

    /**
     * Returns the 8-value array that setCornerRadii expects: an x,y radius pair for top-left,
     * top-right, bottom-right and bottom-left, in that order. Corners whose flag is absent keep
     * radius 0. For example, corners TOP (0x03) fills indices 0 to 3 and leaves 4 to 7 at 0.
     */
    public static float[] createRoundings(int rounding, int corners) {

        // The vertical radius is scaled with ddpY and the horizontal one with ddpX, so the two
        // values in each pair may differ, unlike the single-radius path.
        int radiusY = Screen.ddpY(rounding);
        int radiusX = Screen.ddpX(rounding);

        float cornersRadius[] = new float[8];
        if ((Rounding.TOP_LEFT & corners) != 0) {
            cornersRadius[0] = radiusX;
            cornersRadius[1] = radiusY;
        }

        if ((Rounding.TOP_RIGHT & corners) != 0) {
            cornersRadius[2] = radiusX;
            cornersRadius[3] = radiusY;
        }

        if ((Rounding.BOTTOM_RIGHT & corners) != 0) {
            cornersRadius[4] = radiusX;
            cornersRadius[5] = radiusY;
        }

        if ((Rounding.BOTTOM_LEFT & corners) != 0) {
            cornersRadius[6] = radiusX;
            cornersRadius[7] = radiusY;
        }

        return cornersRadius;
    }
}
