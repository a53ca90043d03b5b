/*
 * Resolves every themed value of the SDK from one key-value map: an override stored by a setter
 * wins, and otherwise a fixed fallback applies. Keys are the bare names in the constants below,
 * and each value's Java type is set by the setter that wrote it, so a getter's cast only succeeds
 * when the matching setter was used. Getters that read string resources, build drawables or decode
 * bitmaps go through the Resources handed to setResources, so that call must come before them.
 * Enum settings are stored as names and parsed back on every read, and lens picker visuals are put
 * together from the icon and color getters as pressed-first state lists.
 */
package it.dralefen.sdk.internal;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import it.dralefen.sdk.R;
import it.dralefen.sdk.DralefenHeaderStyleCenter;
import it.dralefen.sdk.DralefenHeaderStyleLeft;
import it.dralefen.sdk.DralefenHeaderStyleRight;
import it.dralefen.sdk.DralefenOptions;
import it.dralefen.sdk.DralefenTheme;
import it.dralefen.sdk.DralefenToolbarButtonVisibility;
import it.dralefen.sdk.internal.util.Logging;

import java.util.HashMap;
import java.util.Map;

/**
 * This is the theme store. The public setters record overrides by key. The package-private getters
 * return the override, or else a default from DralefenThemeDefault, the SDK's string resources or a
 * literal. Nothing here is synchronized, and reset swaps in a new map.
 */
public class DralefenThemeImpl implements DralefenTheme {

    /**
     * Tag passed to Logging when a stored enum name can't be parsed by one of the header style or
     * visibility getters.
     */
    private static final String TAG = "Dralefen";

    // Shared instance
    private static DralefenThemeImpl shared;

    /**
     * Used by every getter that reads a string resource, builds a vector drawable or decodes a
     * bitmap; those getters dereference it, so with no setResources call they throw
     * NullPointerException, while getters returning only ids, colors, enums or fonts never touch
     * it.
     */
    private Resources resources;

    /**
     * Values are Integer (from setResourceId or setARGBColor), Float (from setFloat) or String
     * (from setString or setAppearanceStyle); the getters cast to the type they expect, so a value
     * written under a key by the wrong setter makes that getter throw ClassCastException.
     */
    private Map<String, Object> valuesMap = new HashMap<>();

    /**
     * Package-private, so outside code cannot construct one and reaches the theme through
     * getInstance.
     */
    DralefenThemeImpl() {
    }

    /**
     * Creates the instance lazily on the first call and hands back the same object afterwards,
     * until setShared replaces it.
     */
    public static DralefenThemeImpl getInstance() {
        if(shared == null) {
            shared = new DralefenThemeImpl();
        }

        return shared;
    }

    /**
     * Swaps the object that later getInstance calls return; passing null makes the next
     * getInstance build a fresh instance with no overrides and no Resources.
     */
    public static void setShared(DralefenThemeImpl shared) {
        DralefenThemeImpl.shared = shared;
    }

    // App Title
    private static final String string_appTitle = "string_appTitle";

    // Navigation Button Icons
    private static final String ic_nav_lensPicker_closed_pressed_barcode = "ic_nav_lensPicker_closed_pressed_barcode";
    /**
     * The lens picker icon keys cover closed pressed and closed selected states, plus open
     * pressed, selected and unselected states, for each of three lenses; the closed state has no
     * unselected key, and keys must match these strings exactly, including case.
     */
    private static final String ic_nav_lensPicker_closed_pressed_imageMatch = "ic_nav_lensPicker_closed_pressed_imageMatch";
    private static final String ic_nav_lensPicker_closed_pressed_visualSearch = "ic_nav_lensPicker_closed_pressed_visualSearch";
    private static final String ic_nav_lensPicker_closed_selected_barcode = "ic_nav_lensPicker_closed_selected_barcode";
    private static final String ic_nav_lensPicker_closed_selected_imageMatch = "ic_nav_lensPicker_closed_selected_imageMatch";
    private static final String ic_nav_lensPicker_closed_selected_visualSearch = "ic_nav_lensPicker_closed_selected_visualSearch";
    private static final String ic_nav_lensPicker_open_pressed_barcode = "ic_nav_lensPicker_open_pressed_barcode";
    private static final String ic_nav_lensPicker_open_pressed_imageMatch = "ic_nav_lensPicker_open_pressed_imageMatch";
    private static final String ic_nav_lensPicker_open_pressed_visualSearch = "ic_nav_lensPicker_open_pressed_visualSearch";
    private static final String ic_nav_lensPicker_open_selected_barcode = "ic_nav_lensPicker_open_selected_barcode";
    private static final String ic_nav_lensPicker_open_selected_imageMatch = "ic_nav_lensPicker_open_selected_imageMatch";
    private static final String ic_nav_lensPicker_open_selected_visualSearch = "ic_nav_lensPicker_open_selected_visualSearch";
    private static final String ic_nav_lensPicker_open_unselected_barcode = "ic_nav_lensPicker_open_unselected_barcode";
    private static final String ic_nav_lensPicker_open_unselected_imageMatch = "ic_nav_lensPicker_open_unselected_imageMatch";
    private static final String ic_nav_lensPicker_open_unselected_visualSearch = "ic_nav_lensPicker_open_unselected_visualSearch";

    /**
     * The next three keys hold drawable resource ids that are returned as Integer ids, not turned
     * into drawables here.
     */
    private static final String ic_nav_settings = "ic_nav_settings";
    private static final String ic_help = "ic_help";

    private static final String ic_nav_back = "ic_nav_back";


    // Appearance
    private static final String appearance_headerStyle_left = "appearance_headerStyle_left";
    private static final String appearance_headerStyle_center = "appearance_headerStyle_center";
    private static final String appearance_headerStyle_right = "appearance_headerStyle_right";


    /**
     * These keys and the three header style keys hold enum constant names, written by
     * setAppearanceStyle or as plain text by setString.
     */
    private static final String appearance_gallery_visibility = "appearance_gallery_visibility";
    private static final String appearance_history_visibility = "appearance_history_visibility";

    private static final String appearance_searchResultsType = "appearance_searchResultsType";

    // Global
    private static final String global_title_font = "global_title_font";

    private static final String global_headline_font = "global_headline_font";

    private static final String global_primary_font = "global_primary_font";

    private static final String global_secondary_font = "global_secondary_font";

    private static final String global_accent_color = "global_accent_color";

    private static final String global_error_color = "global_error_color";

    private static final String global_primaryBackground_color = "global_primaryBackground_color";

    private static final String global_secondaryBackground_color = "global_secondaryBackground_color";

    private static final String global_primaryForeground_color = "global_primaryForeground_color";

    private static final String global_secondaryForeground_color = "global_secondaryForeground_color";

    /**
     * Read back as a Float, so it has to be written with setFloat; a value from setResourceId
     * would be an Integer and fail the cast.
     */
    private static final String userImage_global_cornerRadius = "userImage_global_cornerRadius";

    private static final String dotDetection_primary = "dotDetection_primary";
    private static final String dotDetection_secondary = "dotDetection_secondary";

    // Layer
    private static final String layer_error_title  = "layer_error_title";


    // Error
    private static final String error_string_type_system_headline = "error_string_type_system_headline";
    private static final String error_string_type_system_subtitle = "error_string_type_system_subtitle";

    private static final String error_string_type_image_headline = "error_string_type_image_headline";
    private static final String error_string_type_image_subtitle = "error_string_type_image_subtitle";

    /**
     * Holds a resource id that getErrorImageSystemBitmap decodes into a Bitmap rather than
     * returning the id.
     */
    private static final String error_image_type_system = "error_image_type_system";

    private static final String errorLayer_error_code_color = "errorLayer_error_code_color";

    // Coaching Tip
    private static final String string_coachingTip_headline_visualSearch = "string_coachingTip_headline_visualSearch";
    private static final String string_coachingTip_body_visualSearch = "string_coachingTip_body_visualSearch";
    private static final String bg_coachingTip_visualSearch = "bg_coachingTip_visualSearch";
    private static final String string_coachingTip_headline_imageMatch = "string_coachingTip_headline_imageMatch";
    private static final String string_coachingTip_body_imageMatch = "string_coachingTip_body_imageMatch";
    private static final String bg_coachingTip_imageMatch = "bg_coachingTip_imageMatch";
    private static final String string_coachingTip_headline_barcode = "string_coachingTip_headline_barcode";
    private static final String string_coachingTip_body_barcode = "string_coachingTip_body_barcode";
    private static final String bg_coachingTip_barcode = "bg_coachingTip_barcode";
    private static final String string_coachingTip_headline_universal = "string_coachingTip_headline_universal";
    private static final String string_coachingTip_body_universal = "string_coachingTip_body_universal";
    private static final String bg_coachingTip_universalLens = "bg_coachingTip_universalLens";

    // Lens
    private static final String string_lens_visualSearch = "string_lens_visualSearch";
    private static final String string_lens_imageMatch = "string_lens_imageMatch";
    private static final String string_lens_barcode = "string_lens_barcode";

    // Lens Picker Close Colors
    private static final String lens_btn_picker_close_background_color = "lens_btn_picker_close_background_color";
    /**
     * These four colors are read only by the two ColorStateList builders, the background pair by
     * one and the tint pair by the other.
     */
    private static final String lens_btn_picker_close_background_selection_color = "lens_btn_picker_close_background_selection_color";
    private static final String lens_btn_picker_close_tint_color = "lens_btn_picker_close_tint_color";
    private static final String lens_btn_picker_close_selection_tint_color = "lens_btn_picker_close_selection_tint_color";


    // Nav Strip
    private static final String bg_nav_stripImage = "bg_nav_stripImage";

    // Empty Content
    private static final String bg_emptyContentImage = "bg_emptyContentImage";
    private static final String string_emptyContent_headline = "string_emptyContent_headline";
    private static final String string_emptyContent_body = "string_emptyContent_body";

    private static final String string_emptyBatchContent_headline = "string_emptyBatchContent_headline";
    private static final String string_emptyBatchContent_body = "string_emptyBatchContent_body";

    // History
    private static final String string_searchHistoryTitle = "string_searchHistoryTitle";

    // Search Results List
    private static final String string_searchResultsTitle = "string_searchResultsTitle";

    @Override
    public void resetToDefaults() {
        // Swapping in a new map drops every override at once; the getters read the field on each
        // call, so later reads return defaults, and the Resources reference is left as it was.
        valuesMap = new HashMap<>();
    }

    public void setResources(Resources resources) {
        // Must be called before any getter that falls back to a string resource or creates a
        // drawable or bitmap.
        this.resources = resources;
    }

    private Bitmap getErrorImageBitmap(Integer id) {
        // A null id yields a null Bitmap without touching Resources; BitmapFactory.decodeResource
        // also returns null when the resource can't be decoded as a bitmap.
        return id != null ? BitmapFactory.decodeResource(this.resources, id) : null;
    }

    @Override
    public void setString(String key, String value) {
        // remove theme prefix if it exists
        if (key.startsWith("dralefen_theme_")) {
            // The prefix "dralefen_theme_" is 15 characters long, so a key like
            // "dralefen_theme_string_appTitle" is stored as "string_appTitle", which is the name the
            // getters look up. Only setString strips the prefix. The other setters store the key
            // exactly as passed, so their callers must use the bare name.
            key = key.substring(15);
        }

        // Because the string resources used as fallbacks are named "dralefen_theme_" plus the key,
        // a caller can pass either the resource name or the bare key here; a second put under the
        // same key replaces the first, and a null value is stored as it is.
        valuesMap.put(key, value);
    }

    @Override
    public void setResourceId(String key, int value) {
        // The int is boxed to Integer, the same type setARGBColor stores, so either setter
        // satisfies any getter that casts to Integer.
        valuesMap.put(key, value);
    }

    @Override
    public void setFloat(String key, float value) {
        // The only getter that casts to Float is getUserImageGlobalCornerRadius, so this is the
        // setter that matches it.
        valuesMap.put(key, value);
    }

    @Override
    public void setAppearanceStyle(String key, Enum value) {
        // Stores the enum's toString text, which by default is its constant name, so valueOf in
        // the getters can parse it back; a null enum becomes the text "null", which valueOf
        // rejects, and the getter keeps its default.
        valuesMap.put(key, String.valueOf(value));
    }

    @Override
    public void setARGBColor(String key, int argbArray) {
        // The int is a packed ARGB color, for example 0xFF3366CC for opaque alpha FF, and it is
        // stored as an Integer just like a resource id.
        valuesMap.put(key, argbArray);
    }

    // App Title
    String getAppTitle() {
        // Unlike the other text getters, this one falls back to an empty string instead of a
        // string resource.
        String appTitle = "";

        if (valuesMap.containsKey(string_appTitle)) {
            // A key written through setString with a null value is present in the map, so this
            // returns null rather than the empty string.
            appTitle = (String)valuesMap.get(string_appTitle);

        }

        return appTitle;
    }

    // Navigation Button Icons
    private Drawable getLensPickerClosedPressedBarcodeIcon() {
        // Every lens picker icon getter follows this pattern: start from the default resource id,
        // replace it with an Integer override if the key exists, then build a new vector drawable
        // with no theme on each call, so no two state lists share a drawable object.
        int id = DralefenThemeDefault.cameraButtonLensBarcodeClosedPressed;

        if (valuesMap.containsKey(ic_nav_lensPicker_closed_pressed_barcode)) {
            id = (Integer)valuesMap.get(ic_nav_lensPicker_closed_pressed_barcode);

        }

        return VectorDrawableCompat.create(this.resources, id, null);
    }

    private Drawable getLensPickerClosedPressedImageMatchIcon() {
        int id = DralefenThemeDefault.cameraButtonLensImageMatchClosedPressed;

        if (valuesMap.containsKey(ic_nav_lensPicker_closed_pressed_imageMatch)) {
            id = (Integer)valuesMap.get(ic_nav_lensPicker_closed_pressed_imageMatch);

        }

        return VectorDrawableCompat.create(this.resources, id, null);
    }

    private Drawable getLensPickerClosedPressedVisualSearchIcon() {
        int id = DralefenThemeDefault.cameraButtonLensVisualSearchClosedPressed;

        if (valuesMap.containsKey(ic_nav_lensPicker_closed_pressed_visualSearch)) {
            id = (Integer)valuesMap.get(ic_nav_lensPicker_closed_pressed_visualSearch);

        }

        return VectorDrawableCompat.create(this.resources, id, null);
    }

    private Drawable getLensPickerClosedSelectedBarcodeIcon() {
        int id = DralefenThemeDefault.cameraButtonLensBarcodeClosed;

        if (valuesMap.containsKey(ic_nav_lensPicker_closed_selected_barcode)) {
            id = (Integer)valuesMap.get(ic_nav_lensPicker_closed_selected_barcode);

        }

        return VectorDrawableCompat.create(this.resources, id, null);
    }

    private Drawable getLensPickerClosedSelectedImageMatchIcon() {
        int id = DralefenThemeDefault.cameraButtonLensImageMatchClosed;

        if (valuesMap.containsKey(ic_nav_lensPicker_closed_selected_imageMatch)) {
            id = (Integer)valuesMap.get(ic_nav_lensPicker_closed_selected_imageMatch);

        }

        return VectorDrawableCompat.create(this.resources, id, null);
    }

    private Drawable getLensPickerClosedSelectedVisualSearchIcon() {
        int id = DralefenThemeDefault.cameraButtonLensVisualSearchClosed;

        if (valuesMap.containsKey(ic_nav_lensPicker_closed_selected_visualSearch)) {
            id = (Integer)valuesMap.get(ic_nav_lensPicker_closed_selected_visualSearch);

        }

        return VectorDrawableCompat.create(this.resources, id, null);
    }

    private Drawable getLensPickerOpenPressedBarcodeIcon() {
        // The open-pressed icons are reused by both the selected and the unselected open state
        // lists of the same lens.
        int id = DralefenThemeDefault.cameraButtonLensBarcodeOpenPressed;

        if (valuesMap.containsKey(ic_nav_lensPicker_open_pressed_barcode)) {
            id = (Integer)valuesMap.get(ic_nav_lensPicker_open_pressed_barcode);

        }

        return VectorDrawableCompat.create(this.resources, id, null);
    }

    private Drawable getLensPickerOpenPressedImageMatchIcon() {
        int id = DralefenThemeDefault.cameraButtonLensImageMatchOpenPressed;

        if (valuesMap.containsKey(ic_nav_lensPicker_open_pressed_imageMatch)) {
            id = (Integer)valuesMap.get(ic_nav_lensPicker_open_pressed_imageMatch);

        }

        return VectorDrawableCompat.create(this.resources, id, null);
    }

    private Drawable getLensPickerOpenPressedVisualSearchIcon() {
        int id = DralefenThemeDefault.cameraButtonLensVisualSearchOpenPressed;

        if(valuesMap.containsKey(ic_nav_lensPicker_open_pressed_visualSearch)) {
            id = (Integer)valuesMap.get(ic_nav_lensPicker_open_pressed_visualSearch);
        }

        return VectorDrawableCompat.create(this.resources, id, null);
    }

    private Drawable getLensPickerOpenSelectedBarcodeIcon() {
        int id = DralefenThemeDefault.cameraButtonLensBarcodeOpenSelected;

        if (valuesMap.containsKey(ic_nav_lensPicker_open_selected_barcode)) {
            id = (Integer)valuesMap.get(ic_nav_lensPicker_open_selected_barcode);

        }

        return VectorDrawableCompat.create(this.resources, id, null);
    }

    private Drawable getLensPickerOpenSelectedImageMatchIcon() {
        int id = DralefenThemeDefault.cameraButtonLensImageMatchOpenSelected;

        if (valuesMap.containsKey(ic_nav_lensPicker_open_selected_imageMatch)) {
            id = (Integer)valuesMap.get(ic_nav_lensPicker_open_selected_imageMatch);

        }

        return VectorDrawableCompat.create(this.resources, id, null);
    }

    private Drawable getLensPickerOpenSelectedVisualSearchIcon() {
        int id = DralefenThemeDefault.cameraButtonLensVisualSearchOpenSelected;

        if(valuesMap.containsKey(ic_nav_lensPicker_open_selected_visualSearch)) {
            id = (Integer)valuesMap.get(ic_nav_lensPicker_open_selected_visualSearch);
        }

        return VectorDrawableCompat.create(this.resources, id, null);
    }

    private Drawable getLensPickerOpenUnselectedBarcodeIcon() {
        int id = DralefenThemeDefault.cameraButtonLensBarcodeOpen;

        if (valuesMap.containsKey(ic_nav_lensPicker_open_unselected_barcode)) {
            id = (Integer)valuesMap.get(ic_nav_lensPicker_open_unselected_barcode);

        }

        return VectorDrawableCompat.create(this.resources, id, null);
    }

    private Drawable getLensPickerOpenUnselectedImageMatchIcon() {
        int id = DralefenThemeDefault.cameraButtonLensImageMatchOpen;

        if (valuesMap.containsKey(ic_nav_lensPicker_open_unselected_imageMatch)) {
            id = (Integer)valuesMap.get(ic_nav_lensPicker_open_unselected_imageMatch);

        }

        return VectorDrawableCompat.create(this.resources, id, null);
    }

    private Drawable getLensPickerOpenUnselectedVisualSearchIcon() {
        int id = DralefenThemeDefault.cameraButtonLensVisualSearchOpen;

        if(valuesMap.containsKey(ic_nav_lensPicker_open_unselected_visualSearch)) {
            id = (Integer)valuesMap.get(ic_nav_lensPicker_open_unselected_visualSearch);
        }

        return VectorDrawableCompat.create(this.resources, id, null);
    }

    Integer getNavSettingsIcon() {
        // Returns a resource id instead of a Drawable, leaving the inflating to the caller, so
        // this getter does not need Resources.
        Integer val = DralefenThemeDefault.navigationButtonIconSettings;

        if (valuesMap.containsKey(ic_nav_settings)) {
            val = (Integer)valuesMap.get(ic_nav_settings);
        }

        return val;
    }

    Integer getHelpIcon() {
        Integer val = DralefenThemeDefault.helpButtonIcon;

        if (valuesMap.containsKey(ic_help)) {
            val = (Integer)valuesMap.get(ic_help);
        }

        return val;
    }

    Integer getNavBackIcon() {
        Integer val = DralefenThemeDefault.navigationButtonIconBack;

        if (valuesMap.containsKey(ic_nav_back)) {
            val = (Integer)valuesMap.get(ic_nav_back);
        }

        return val;
    }

    // Appearance
    DralefenHeaderStyleLeft getHeaderStyleLeft() {
        // Starts from the default, so both a missing key and an unparseable name end in the
        // default value.
        DralefenHeaderStyleLeft val = DralefenThemeDefault.headerStyleLeft;

        if (valuesMap.containsKey(appearance_headerStyle_left)) {
            String rawValue = (String)valuesMap.get(appearance_headerStyle_left);

            try {
                // valueOf needs the exact constant name, so "center" does not match a constant
                // named CENTER and throws IllegalArgumentException.
                val = DralefenHeaderStyleLeft.valueOf(rawValue);
            } catch (IllegalArgumentException exception) {
                // The bad name is logged and the default set above is returned; the stored entry
                // stays in the map, so the same error is logged on every read.
                Logging.getInstance().e(TAG, "getHeaderStyleLeft", exception);
            }
        }

        return val;
    }

    DralefenHeaderStyleCenter getHeaderStyleCenter() {
        DralefenHeaderStyleCenter val = DralefenThemeDefault.headerStyleCenter;

        if (valuesMap.containsKey(appearance_headerStyle_center)) {
            String rawValue = (String)valuesMap.get(appearance_headerStyle_center);

            try {
                val = DralefenHeaderStyleCenter.valueOf(rawValue);
            } catch (IllegalArgumentException exception) {
                Logging.getInstance().e(TAG, "getHeaderStyleCenter", exception);
            }
        }

        return val;
    }

    DralefenHeaderStyleRight getHeaderStyleRight() {
        DralefenHeaderStyleRight val = DralefenThemeDefault.headerStyleRight;

        if (valuesMap.containsKey(appearance_headerStyle_right)) {
            String rawValue = (String)valuesMap.get(appearance_headerStyle_right);

            try {
                val = DralefenHeaderStyleRight.valueOf(rawValue);
            } catch (IllegalArgumentException exception) {
                Logging.getInstance().e(TAG, "getHeaderStyleRight", exception);
            }
        }

        return val;
    }

    DralefenToolbarButtonVisibility getGalleryVisibility() {
        DralefenToolbarButtonVisibility val = DralefenThemeDefault.galleryButtonVisibility;

        if (valuesMap.containsKey(appearance_gallery_visibility)) {
            String rawValue = (String)valuesMap.get(appearance_gallery_visibility);

            try {
                // Same parse-or-default scheme as the header styles, with the gallery's default
                // visibility kept when the name doesn't match a constant.
                val = DralefenToolbarButtonVisibility.valueOf(rawValue);

            } catch (IllegalArgumentException exception) {
                Logging.getInstance().e(TAG, "getGalleryVisibility", exception);
            }
        }

        return val;
    }

    DralefenToolbarButtonVisibility getHistoryVisibility() {
        DralefenToolbarButtonVisibility val = DralefenThemeDefault.historyButtonVisibility;

        if (valuesMap.containsKey(appearance_history_visibility)) {
            String rawValue = (String)valuesMap.get(appearance_history_visibility);

            try {
                // History visibility uses the same enum type as gallery visibility but its own key
                // and default.
                val = DralefenToolbarButtonVisibility.valueOf(rawValue);

            } catch (IllegalArgumentException exception) {

                Logging.getInstance().e(TAG, "getHistoryVisibility", exception);
            }
        }

        return val;
    }

    DralefenOptions.SearchResultsListType getSearchResultsType() {
        // The default is fixed at LIST here rather than taken from DralefenThemeDefault.
        DralefenOptions.SearchResultsListType searchResultsType = DralefenOptions.SearchResultsListType.LIST;

        if (valuesMap.containsKey(appearance_searchResultsType)) {
            String rawValue = (String)valuesMap.get(appearance_searchResultsType);

            // fromString returns null for text it does not recognise instead of throwing, which is
            // why no try block is needed here.
            DralefenOptions.SearchResultsListType val = DralefenOptions.SearchResultsListType.fromString(rawValue);

            // On null the LIST value set above stands, so an unknown type name acts as if no
            // override had been set.
            if(val != null) {
                searchResultsType = val;
            }
        }

        return searchResultsType;
    }

    // Global
    Integer getGlobalTitleFont() {
        // The four font getters return 0 when no font is set; 0 is not a valid Android resource
        // id. The ternary's result type is int, so the Integer override is unboxed and then boxed
        // again on return.
        return valuesMap.containsKey(global_title_font) ? (Integer)valuesMap.get(global_title_font) : 0;
    }

    Integer getGlobalHeadlineFont() {
        return valuesMap.containsKey(global_headline_font) ? (Integer)valuesMap.get(global_headline_font) : 0;
    }

    Integer getGlobalPrimaryFont() {
        return valuesMap.containsKey(global_primary_font) ? (Integer)valuesMap.get(global_primary_font) : 0;
    }

    Integer getGlobalSecondaryFont() {
        return valuesMap.containsKey(global_secondary_font) ? (Integer)valuesMap.get(global_secondary_font) : 0;
    }

    /**
     * Public, unlike the other color getters, so it can also be read from outside this package.
     */
    public Integer getGlobalAccentColor() {
        return valuesMap.containsKey(global_accent_color)
                ? (Integer)valuesMap.get(global_accent_color)
                : DralefenThemeDefault.globalAccentColor;
    }

    Integer getGlobalErrorColor() {
        return valuesMap.containsKey(global_error_color)
                ? (Integer)valuesMap.get(global_error_color)
                : DralefenThemeDefault.globalErrorColor;
    }

    Integer getGlobalPrimaryBackgroundColor() {
        return valuesMap.containsKey(global_primaryBackground_color)
                ? (Integer)valuesMap.get(global_primaryBackground_color)
                : DralefenThemeDefault.globalPrimaryBackgroundColor;
    }

    Integer getGlobalSecondaryBackgroundColor() {
        return valuesMap.containsKey(global_secondaryBackground_color)
                ? (Integer)valuesMap.get(global_secondaryBackground_color)
                : DralefenThemeDefault.globalSecondaryBackgroundColor;
    }

    Integer getGlobalPrimaryForegroundColor() {
        return valuesMap.containsKey(global_primaryForeground_color)
                ? (Integer)valuesMap.get(global_primaryForeground_color)
                : DralefenThemeDefault.globalPrimaryForegroundColor;
    }

    Integer getGlobalSecondaryForegroundColor() {
        return valuesMap.containsKey(global_secondaryForeground_color)
                ? (Integer)valuesMap.get(global_secondaryForeground_color)
                : DralefenThemeDefault.globalSecondaryForegroundColor;
    }

    Float getUserImageGlobalCornerRadius() {
        // Without an override the result is -1.0f; the Float override is unboxed by the ternary
        // and boxed again on return.
        return valuesMap.containsKey(userImage_global_cornerRadius)
                ? (Float)valuesMap.get(userImage_global_cornerRadius)
                : -1.0f;
    }

    Integer getDotDetectionPrimaryColor() {
        return valuesMap.containsKey(dotDetection_primary)
                ? (Integer)valuesMap.get(dotDetection_primary)
                : DralefenThemeDefault.dotDetectionPrimary;
    }

    Integer getDotDetectionSecondaryColor() {
        return valuesMap.containsKey(dotDetection_secondary)
                ? (Integer)valuesMap.get(dotDetection_secondary)
                : DralefenThemeDefault.dotDetectionSecondary;
    }

    // Layer
    String getLayerErrorTitle() {
        // Needs resources to be set whenever the key is absent, since only then is the string
        // resource read.
        return valuesMap.containsKey(layer_error_title)
                ? (String)valuesMap.get(layer_error_title)
                : resources.getString(R.string.dralefen_theme_layer_error_title);
    }

    // Error
    String getErrorStringTypeSystemHeadline() {
        // The error texts come in a headline and subtitle pair for each of the system and image
        // error types, each falling back to its own string resource.
        return valuesMap.containsKey(error_string_type_system_headline)
                ? (String)valuesMap.get(error_string_type_system_headline)
                : resources.getString(R.string.dralefen_theme_error_string_type_system_headline);
    }

    String getErrorStringTypeSystemSubtitle() {
        return valuesMap.containsKey(error_string_type_system_subtitle)
                ? (String)valuesMap.get(error_string_type_system_subtitle)
                : resources.getString(R.string.dralefen_theme_error_string_type_system_subtitle);
    }

    String getErrorStringTypeImageHeadline() {
        return valuesMap.containsKey(error_string_type_image_headline)
                ? (String)valuesMap.get(error_string_type_image_headline)
                : resources.getString(R.string.dralefen_theme_error_string_type_image_headline);
    }

    String getErrorStringTypeImageSubtitle() {
        return valuesMap.containsKey(error_string_type_image_subtitle)
                ? (String)valuesMap.get(error_string_type_image_subtitle)
                : resources.getString(R.string.dralefen_theme_error_string_type_image_subtitle);
    }

    Bitmap getErrorImageSystemBitmap() {
        // Kept as a nullable Integer so that getErrorImageBitmap's null check applies to the
        // default id as well as to an override.
        Integer id = DralefenThemeDefault.errorImageTypeSystem;

        if (valuesMap.containsKey(error_image_type_system)) {
            id = (Integer)valuesMap.get(error_image_type_system);
        }

        return getErrorImageBitmap(id);
    }

    Integer getErrorLayerErrorCodeColor() {
        // A color, not a resource id, returned to whoever draws the error code.
        return valuesMap.containsKey(errorLayer_error_code_color)
                ? (Integer)valuesMap.get(errorLayer_error_code_color)
                : DralefenThemeDefault.errorLayerErrorCodeColor;
    }

    // Lens Picker Close Colors
    private Integer getLensPickerCloseBackgroundColor() {
        // The four lens picker close colors share one pattern: an Integer override if present,
        // otherwise the DralefenThemeDefault color.
        return valuesMap.containsKey(lens_btn_picker_close_background_color)
                ? (Integer)valuesMap.get(lens_btn_picker_close_background_color)
                : DralefenThemeDefault.lensPickerCloseBackgroundColor;
    }

    private Integer getLensPickerCloseBackgroundSelectionColor() {
        return valuesMap.containsKey(lens_btn_picker_close_background_selection_color)
                ? (Integer)valuesMap.get(lens_btn_picker_close_background_selection_color)
                : DralefenThemeDefault.lensPickerCloseBackgroundSelectionColor;
    }

    private Integer getLensPickerCloseTintColor() {
        return valuesMap.containsKey(lens_btn_picker_close_tint_color)
                ? (Integer)valuesMap.get(lens_btn_picker_close_tint_color)
                : DralefenThemeDefault.lensPickerCloseTintColor;
    }

    private Integer getLensPickerCloseSelectionTintColor() {
        return valuesMap.containsKey(lens_btn_picker_close_selection_tint_color)
                ? (Integer)valuesMap.get(lens_btn_picker_close_selection_tint_color)
                : DralefenThemeDefault.lensPickerCloseSelectionTintColor;
    }

    Integer getNavStripImageBackground() {
        // Returns a drawable resource id for the nav strip background; no Resources access is
        // needed here.
        return valuesMap.containsKey(bg_nav_stripImage)
                ? (Integer)valuesMap.get(bg_nav_stripImage)
                : DralefenThemeDefault.navigationStripImageBackground;
    }

    Integer getEmptyContentImageBackground() {
        return valuesMap.containsKey(bg_emptyContentImage)
                ? (Integer)valuesMap.get(bg_emptyContentImage)
                : DralefenThemeDefault.emptyContentImageBackground;
    }

    String getEmptyContentHeadline() {
        // The empty content texts fall back to string resources whose names are "dralefen_theme_"
        // followed by the key constant.
        return valuesMap.containsKey(string_emptyContent_headline)
                ? (String)valuesMap.get(string_emptyContent_headline)
                : this.resources.getString(R.string.dralefen_theme_string_emptyContent_headline);
    }

    String getEmptyContentBody() {
        return valuesMap.containsKey(string_emptyContent_body)
                ? (String)valuesMap.get(string_emptyContent_body)
                : this.resources.getString(R.string.dralefen_theme_string_emptyContent_body);
    }

    String getEmptyBatchContentHeadline() {
        // A separate headline and body pair with its own keys, kept apart from the plain empty
        // content texts.
        return valuesMap.containsKey(string_emptyBatchContent_headline)
                ? (String)valuesMap.get(string_emptyBatchContent_headline)
                : this.resources.getString(R.string.dralefen_theme_string_emptyBatchContent_headline);
    }

    String getEmptyBatchContentBody() {
        return valuesMap.containsKey(string_emptyBatchContent_body)
                ? (String)valuesMap.get(string_emptyBatchContent_body)
                : this.resources.getString(R.string.dralefen_theme_string_emptyBatchContent_body);
    }

    String getSearchHistoryTitle() {
        return valuesMap.containsKey(string_searchHistoryTitle)
                ? (String)valuesMap.get(string_searchHistoryTitle)
                : this.resources.getString(R.string.dralefen_theme_string_searchHistoryTitle);
    }

    String getSearchResultsTitle() {
        return valuesMap.containsKey(string_searchResultsTitle)
                ? (String)valuesMap.get(string_searchResultsTitle)
                : this.resources.getString(R.string.dralefen_theme_string_searchResultsTitle);
    }

    // Coaching tip
    String getCoachingTipHeadlineVisualSearch() {
        // Each lens and the universal lens has a headline, a body text and a background id; the
        // texts fall back to string resources and the backgrounds to DralefenThemeDefault ids.
        return valuesMap.containsKey(string_coachingTip_headline_visualSearch)
                ? (String)valuesMap.get(string_coachingTip_headline_visualSearch)
                : this.resources.getString(R.string.dralefen_theme_string_coachingTip_headline_visualSearch);
    }

    String getCoachingTipBodyVisualSearch() {
        return valuesMap.containsKey(string_coachingTip_body_visualSearch)
                ? (String)valuesMap.get(string_coachingTip_body_visualSearch)
                : this.resources.getString(R.string.dralefen_theme_string_coachingTip_body_visualSearch);
    }

    Integer getCoachingTipVisualSearchBackground() {
        // Returned as a resource id, so setResourceId is the matching setter for this key.
        return valuesMap.containsKey(bg_coachingTip_visualSearch)
                ? (Integer)valuesMap.get(bg_coachingTip_visualSearch)
                : DralefenThemeDefault.coachingTipVisualSearchBackground;
    }

    String getCoachingTipHeadlineImageMatch() {
        return valuesMap.containsKey(string_coachingTip_headline_imageMatch)
                ? (String)valuesMap.get(string_coachingTip_headline_imageMatch)
                : this.resources.getString(R.string.dralefen_theme_string_coachingTip_headline_imageMatch);
    }

    String getCoachingTipBodyImageMatch() {
        return valuesMap.containsKey(string_coachingTip_body_imageMatch)
                ? (String)valuesMap.get(string_coachingTip_body_imageMatch)
                : this.resources.getString(R.string.dralefen_theme_string_coachingTip_body_imageMatch);
    }

    Integer getCoachingTipImageMatchBackground() {
        return valuesMap.containsKey(bg_coachingTip_imageMatch)
                ? (Integer)valuesMap.get(bg_coachingTip_imageMatch)
                : DralefenThemeDefault.coachingTipImageMatchBackground;
    }

    String getCoachingTipHeadlineBarcode() {
        return valuesMap.containsKey(string_coachingTip_headline_barcode)
                ? (String)valuesMap.get(string_coachingTip_headline_barcode)
                : this.resources.getString(R.string.dralefen_theme_string_coachingTip_headline_barcode);
    }

    String getCoachingTipBodyBarcode() {
        return valuesMap.containsKey(string_coachingTip_body_barcode)
                ? (String)valuesMap.get(string_coachingTip_body_barcode)
                : this.resources.getString(R.string.dralefen_theme_string_coachingTip_body_barcode);
    }

    Integer getCoachingTipBarcodeBackground() {
        return valuesMap.containsKey(bg_coachingTip_barcode)
                ? (Integer)valuesMap.get(bg_coachingTip_barcode)
                : DralefenThemeDefault.coachingTipBarcodeBackground;
    }

    String getCoachingTipHeadlineUniversal() {
        return valuesMap.containsKey(string_coachingTip_headline_universal)
                ? (String)valuesMap.get(string_coachingTip_headline_universal)
                : this.resources.getString(R.string.dralefen_theme_string_coachingTip_headline_universal);
    }

    String getCoachingTipBodyUniversal() {
        return valuesMap.containsKey(string_coachingTip_body_universal)
                ? (String)valuesMap.get(string_coachingTip_body_universal)
                : this.resources.getString(R.string.dralefen_theme_string_coachingTip_body_universal);
    }

    Integer getCoachingTipUniversalLensBackground() {
        return valuesMap.containsKey(bg_coachingTip_universalLens)
                ? (Integer)valuesMap.get(bg_coachingTip_universalLens)
                : DralefenThemeDefault.coachingTipUniversalLensBackground;
    }

    StateListDrawable getLensPickerClosedVisualSearchStateDrawable() {
        // A StateListDrawable picks the first entry whose states match, so the pressed entry must
        // be added before the empty catch-all; reversed, the empty set would match every state and
        // the pressed icon would never show.
        StateListDrawable drawable = new StateListDrawable();
        // Each call creates both icons anew through the private getters, so overrides set after a
        // state list was built only show up in later calls.
        drawable.addState(new int[] { android.R.attr.state_pressed }, this.getLensPickerClosedPressedVisualSearchIcon());
        // An empty state array matches any state, making this the icon shown when the button is
        // not pressed.
        drawable.addState(new int[] { }, this.getLensPickerClosedSelectedVisualSearchIcon());

        return drawable;
    }

    StateListDrawable getLensPickerClosedImageMatchStateDrawable() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_pressed }, this.getLensPickerClosedPressedImageMatchIcon());
        drawable.addState(new int[] { }, this.getLensPickerClosedSelectedImageMatchIcon());

        return drawable;
    }

    StateListDrawable getLensPickerClosedBarcodeStateDrawable() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_pressed }, this.getLensPickerClosedPressedBarcodeIcon());
        drawable.addState(new int[] { }, this.getLensPickerClosedSelectedBarcodeIcon());

        return drawable;
    }

    StateListDrawable getLensPickerOpenBarcodeSelectedStateDrawable() {
        // The open state lists pair the shared open-pressed icon with either the selected or the
        // unselected icon, and getLensPickerStateDrawable chooses between the two by isSelected.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_pressed }, this.getLensPickerOpenPressedBarcodeIcon());
        drawable.addState(new int[] { }, this.getLensPickerOpenSelectedBarcodeIcon());

        return drawable;
    }

    StateListDrawable getLensPickerOpenVisualSearchSelectedStateDrawable() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_pressed }, this.getLensPickerOpenPressedVisualSearchIcon());
        drawable.addState(new int[] { }, this.getLensPickerOpenSelectedVisualSearchIcon());

        return drawable;
    }

    StateListDrawable getLensPickerOpenBarcodeUnselectedStateDrawable() {
        // Same pressed icon as the selected barcode list; only the resting icon differs.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_pressed }, this.getLensPickerOpenPressedBarcodeIcon());
        drawable.addState(new int[] { }, this.getLensPickerOpenUnselectedBarcodeIcon());

        return drawable;
    }

    StateListDrawable getLensPickerOpenImageMatchUnselectedStateDrawable() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_pressed }, this.getLensPickerOpenPressedImageMatchIcon());
        drawable.addState(new int[] { }, this.getLensPickerOpenUnselectedImageMatchIcon());

        return drawable;
    }

    StateListDrawable getLensPickerOpenImageMatchSelectedStateDrawable() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_pressed }, this.getLensPickerOpenPressedImageMatchIcon());
        drawable.addState(new int[] { }, this.getLensPickerOpenSelectedImageMatchIcon());

        return drawable;
    }

    StateListDrawable getLensPickerOpenVisualSearchUnselectedStateDrawable() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_pressed }, this.getLensPickerOpenPressedVisualSearchIcon());
        drawable.addState(new int[] { }, this.getLensPickerOpenUnselectedVisualSearchIcon());

        return drawable;
    }

    ColorStateList getLensPickerCloseBackgroundColorStateList() {
        // Entries line up by index with the states array below: index 0 is the pressed color and
        // index 1 the default.
        int colors[] = new int[]{
                this.getLensPickerCloseBackgroundSelectionColor(),
                this.getLensPickerCloseBackgroundColor()
        };

        // Resolved first match wins, the same way as in a StateListDrawable, so the empty
        // catch-all spec must stay last.
        int states[][] = new int[][]{
                new int[]{ android.R.attr.state_pressed },
                new int[]{  }
        };

        // With no overrides, a pressed button resolves to the default selection color at index 0
        // and any other state to the default background color at index 1.
        return new ColorStateList(states, colors);
    }

    ColorStateList getLensPickerCloseTintColorStateList() {
        // Same layout as the background list: the selection tint applies while pressed and the
        // normal tint otherwise.
        int colors[] = new int[]{
                this.getLensPickerCloseSelectionTintColor(),
                this.getLensPickerCloseTintColor()
        };

        int states[][] = new int[][]{
                new int[]{ android.R.attr.state_pressed },
                new int[]{  }
        };

        return new ColorStateList(states, colors);
    }

    Drawable getLensPickerStateDrawable(String codeName, boolean isSelected) {
        // Switching on a String throws NullPointerException when codeName is null. The method
        // names map "dralefen.1D" to barcode, "dralefen.2D" to image match and "dralefen.3D" to visual
        // search. Any other code falls out of the switch and returns null.
        switch (codeName) {
            case "dralefen.1D": {
                // isSelected only chooses which resting icon is used; the pressed icon is the same
                // in both cases.
                return isSelected
                        ? this.getLensPickerOpenBarcodeSelectedStateDrawable()
                        : this.getLensPickerOpenBarcodeUnselectedStateDrawable();
            }
            case "dralefen.2D": {
                return isSelected
                        ? this.getLensPickerOpenImageMatchSelectedStateDrawable()
                        : this.getLensPickerOpenImageMatchUnselectedStateDrawable();
            }
            case "dralefen.3D": {
                return isSelected
                        ? this.getLensPickerOpenVisualSearchSelectedStateDrawable()
                        : this.getLensPickerOpenVisualSearchUnselectedStateDrawable();
            }
        }

        // Reached only when codeName matches none of the three cases; callers get null, not a
        // placeholder drawable.
        return null;
    }

    public Drawable getLensPickerClosedStateListDrawable(String serviceCode) {
        // Uses the same code-to-lens mapping as getLensPickerStateDrawable but has no selection
        // flag, because the closed lists have no unselected icon; a null serviceCode throws
        // NullPointerException in the switch, and an unknown code returns null.
        switch (serviceCode) {
            case "dralefen.1D": {
                return this.getLensPickerClosedBarcodeStateDrawable();
            }
            case "dralefen.2D": {
                return this.getLensPickerClosedImageMatchStateDrawable();
            }
            case "dralefen.3D": {
                return this.getLensPickerClosedVisualSearchStateDrawable();
            }
            default: {
                return null;
            }
        }
    }

    String getLensBarcodeText() {
        // The three lens label getters fall back to string resources and so need resources to be
        // set whenever no override is stored.
        return valuesMap.containsKey(string_lens_barcode)
                ? (String)valuesMap.get(string_lens_barcode)
                : this.resources.getString(R.string.dralefen_theme_string_lens_barcode);
    }

    String getLensImageMatchText() {
        return valuesMap.containsKey(string_lens_imageMatch)
                ? (String)valuesMap.get(string_lens_imageMatch)
                : this.resources.getString(R.string.dralefen_theme_string_lens_imageMatch);
    }

    String getLensVisualSearchText() {
        return valuesMap.containsKey(string_lens_visualSearch)
                ? (String)valuesMap.get(string_lens_visualSearch)
                : this.resources.getString(R.string.dralefen_theme_string_lens_visualSearch);
    }
}
