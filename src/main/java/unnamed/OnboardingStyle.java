/*
 * Holds the app's overrides for onboarding colours, drawables and texts in three enum-keyed maps
 * and applies them to views. Each lookup uses the app's value when one was set and otherwise the
 * key's own default resource. Setters chain, and a second call for the same key replaces the
 * first.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.EnumMap;
import java.util.Map;

/** Colours, images and texts of the onboarding screen that the app sets; the rest keep their defaults. */
public final class OnboardingStyle {
    private final Map<ColorKey, Integer> colors = new EnumMap<>(ColorKey.class);
    private final Map<DrawableKey, Integer> drawables = new EnumMap<>(DrawableKey.class);
    private final Map<StringKey, String> texts = new EnumMap<>(StringKey.class);

    /**
     * Takes a colour value, not a resource id, whereas the defaults are colour resources resolved
     * without a theme.
     */
    public OnboardingStyle setColor(ColorKey key, int color) {
        colors.put(key, color);
        return this;
    }

    public OnboardingStyle setDrawable(DrawableKey key, int drawableRes) {
        drawables.put(key, drawableRes);
        return this;
    }

    public OnboardingStyle setText(StringKey key, String text) {
        texts.put(key, text);
        return this;
    }

    public int getColor(ColorKey key, Resources resources) {
        Integer color = colors.get(key);
        return color != null ? color : resources.getColor(key.defaultColor, null);
    }

    public void applyBackgroundColor(View view, Resources resources, ColorKey key) {
        view.setBackgroundTintList(android.content.res.ColorStateList.valueOf(getColor(key, resources)));
    }

    /**
     * An ImageButton is an ImageView, so it shares applyImage's lookup.
     */
    public void applyButtonImage(ImageButton button, Resources resources, DrawableKey key) {
        applyImage(button, resources, key);
    }

    public void applyImage(ImageView view, Resources resources, DrawableKey key) {
        Integer drawable = drawables.get(key);
        view.setImageDrawable(resources.getDrawable(drawable != null ? drawable : key.defaultDrawable, null));
    }

    public void applyButtonText(StringKey key, Context context, Button button) {
        applyLabelText(key, context, button);
    }

    public void applyLabelText(StringKey key, Context context, TextView label) {
        String text = texts.get(key);
        // The app's text wins; a key whose default is 0 has no default, so the label keeps
        // whatever text it already shows.
        if (text != null) {
            label.setText(text);
        } else if (key.defaultText != 0) {
            label.setText(context.getString(key.defaultText));
        }
    }
}
