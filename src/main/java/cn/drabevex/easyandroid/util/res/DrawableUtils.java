package cn.drabevex.easyandroid.util.res;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Rounded GradientDrawable builders.
 */
public final class DrawableUtils {

    private DrawableUtils() {
    }

    /**
     * A shape with the given corner radius: filled with the colour when solid, else a 1 px outline
     * of it.
     */
    public static Drawable getRadiusGradientDrawable(Context context, int color, boolean solid, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);
        if (solid) {
            drawable.setColor(color);
        } else {
            drawable.setStroke(1, color);
        }
        return drawable;
    }

    /**
     * A state list of rounded shapes: fill and stroke colours for the normal, pressed, selected and
     * disabled states, one stroke width, and the top-left, top-right, bottom-right, bottom-left radii.
     */
    public static Drawable getRadiusGradientDrawable(Context context, int normalColor, int pressedColor, int selectedColor, int disabledColor,
                                                     int strokeWidth, int normalStrokeColor, int pressedStrokeColor, int selectedStrokeColor, int disabledStrokeColor,
                                                     int topLeftRadius, int topRightRadius, int bottomRightRadius, int bottomLeftRadius) {
        float[] radii = {topLeftRadius, topLeftRadius, topRightRadius, topRightRadius,
                bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius};
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled}, shape(disabledColor, strokeWidth, disabledStrokeColor, radii));
        states.addState(new int[]{android.R.attr.state_pressed}, shape(pressedColor, strokeWidth, pressedStrokeColor, radii));
        states.addState(new int[]{android.R.attr.state_selected}, shape(selectedColor, strokeWidth, selectedStrokeColor, radii));
        states.addState(new int[]{}, shape(normalColor, strokeWidth, normalStrokeColor, radii));
        return states;
    }

    private static GradientDrawable shape(int color, int strokeWidth, int strokeColor, float[] radii) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setStroke(strokeWidth, strokeColor);
        drawable.setCornerRadii(radii);
        return drawable;
    }
}
