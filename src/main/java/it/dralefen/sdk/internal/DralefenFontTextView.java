/*
 * A text view that, when inflated from XML, reads two integer attributes and uses them to pick one
 * of four theme colors and one of four theme typefaces from the shared DralefenThemeImpl instance.
 * applyAttributes runs from every constructor, and each setter is a switch over the attribute
 * value. A value that matches no case, including the default 0 when the attribute is absent,
 * leaves the color or typeface the TextView already had.
 */
package it.dralefen.sdk.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import it.dralefen.sdk.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * TextView that takes its color and typeface from DralefenThemeImpl, chosen by the dralefenColorTheme
 * and dralefenFontTheme XML attributes.
 */
public class DralefenFontTextView extends AppCompatTextView {

    /**
     * A lint-only annotation that limits the color setter's argument to these constants. SOURCE
     * retention means nothing is checked at runtime.
     */
    @IntDef({
            COLOR_THEME_GLOBAL_PRIMARY,
            COLOR_THEME_GLOBAL_SECONDARY,
            COLOR_THEME_GLOBAL_ACCENT,
            COLOR_THEME_GLOBAL_ERROR
    })
    @Retention(RetentionPolicy.SOURCE)
    @interface ColorTheme {}

    /***
     * MUST MATCH THE VALUES IN attrs.xml
     */

    private static final int COLOR_THEME_GLOBAL_PRIMARY     = 1;
    private static final int COLOR_THEME_GLOBAL_SECONDARY   = 2;
    private static final int COLOR_THEME_GLOBAL_ACCENT      = 3;
    private static final int COLOR_THEME_GLOBAL_ERROR       = 4;

    @IntDef({
            FONT_THEME_GLOBAL_PRIMARY,
            FONT_THEME_GLOBAL_SECONDARY,
            FONT_THEME_GLOBAL_HEADLINE,
            FONT_THEME_GLOBAL_TITLE
    })
    @Retention(RetentionPolicy.SOURCE)
    @interface FontTheme {}

    /***
     * MUST MATCH THE VALUES IN attrs.xml
     */

    private static final int FONT_THEME_GLOBAL_PRIMARY     = 1;
    private static final int FONT_THEME_GLOBAL_SECONDARY   = 2;
    private static final int FONT_THEME_GLOBAL_HEADLINE    = 3;
    private static final int FONT_THEME_GLOBAL_TITLE       = 4;

    /**
     * Assigned only when XML attributes are present, so it stays null for views built in code.
     */
    private DralefenThemeImpl theme;

    public DralefenFontTextView(Context context){
        super(context);
        // There is no attribute set here, so applyAttributes does nothing and the view keeps its
        // default color and font.
        this.applyAttributes(context, null, 0);
    }

    public DralefenFontTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        this.applyAttributes(context, attrs, 0);
    }

    public DralefenFontTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        this.applyAttributes(context, attrs, defStyle);
    }

    private void applyAttributes(@NonNull Context context, @Nullable AttributeSet attributeSet, int defStyle) {
        if(attributeSet != null) {
            // defStyle is passed as the default style attribute so that theme-level styles can
            // supply the two attributes, and 0 means no default style resource.
            TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.DralefenFontTextView, defStyle, 0);
            try {
                this.theme = DralefenThemeImpl.getInstance();

                this.setTextColorWithColorTheme(typedArray.getInteger(R.styleable.DralefenFontTextView_dralefenColorTheme, 0));

                this.setTypefaceWithFontTheme(typedArray.getInteger(R.styleable.DralefenFontTextView_dralefenFontTheme, 0));
            } finally {
                // recycle returns the shared TypedArray, and it runs in finally so an exception
                // from the theme getters cannot leave the array unreturned.
                typedArray.recycle();
            }
        }
    }

    private void setTextColorWithColorTheme(@ColorTheme int colorTheme) {
        // Example: dralefenColorTheme 3 selects the accent color, while 0 or 5 matches no case and
        // changes nothing.
        switch (colorTheme) {
            case COLOR_THEME_GLOBAL_PRIMARY:
                this.setTextColor(this.theme.getGlobalPrimaryForegroundColor());
                break;
            case COLOR_THEME_GLOBAL_SECONDARY:
                this.setTextColor(this.theme.getGlobalSecondaryForegroundColor());
                break;
            case COLOR_THEME_GLOBAL_ACCENT:
                this.setTextColor(this.theme.getGlobalAccentColor());
                break;
            case COLOR_THEME_GLOBAL_ERROR:
                this.setTextColor(this.theme.getGlobalErrorColor());
                break;
        }
    }

    private void setTypefaceWithFontTheme(@FontTheme int fontTheme) {
        switch (fontTheme) {
            case FONT_THEME_GLOBAL_PRIMARY:
                // A font resource id of 0 means the theme has no custom font, so a system family
                // is used instead. For example, secondary with id 0 gives sans-serif-medium.
                if(this.theme.getGlobalPrimaryFont() != 0) {
                    this.setTypeface(ResourcesCompat.getFont(this.getContext(), this.theme.getGlobalPrimaryFont()));
                } else {
                    this.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                }
                break;
            case FONT_THEME_GLOBAL_SECONDARY:
                if(this.theme.getGlobalSecondaryFont() != 0) {
                    this.setTypeface(ResourcesCompat.getFont(this.getContext(), this.theme.getGlobalSecondaryFont()));
                } else {
                    this.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                }
                break;
            case FONT_THEME_GLOBAL_HEADLINE:
                if(this.theme.getGlobalHeadlineFont() != 0) {
                    this.setTypeface(ResourcesCompat.getFont(this.getContext(), this.theme.getGlobalHeadlineFont()));
                } else {
                    // Headline and title share the light fallback, so they look different only
                    // when the theme sets its own fonts.
                    this.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                }
                break;
            case FONT_THEME_GLOBAL_TITLE:
                if(this.theme.getGlobalTitleFont() != 0) {
                    this.setTypeface(ResourcesCompat.getFont(this.getContext(), this.theme.getGlobalTitleFont()));
                } else {
                    this.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                }
                break;
        }
    }
}
