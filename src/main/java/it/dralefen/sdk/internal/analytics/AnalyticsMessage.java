/*
 * Builds an analytics payload as a JSON object: the constructor stores the collaborators and
 * writes the given events under "eventQueue", and populateSessionData then gathers app, device,
 * SDK and user details into a separate object stored under "sessionData". Each detail comes from
 * its own getter, which reads the user preferences, labs preferences, package manager, resources,
 * Build constants, window manager, config manager or fingerprint manager. populateSessionData must
 * be called with a Context after construction for the payload to carry session details. Values
 * that are null or zero length are left out rather than written as blank keys.
 */
package it.dralefen.sdk.internal.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.WindowManager;

import it.dralefen.sdk.R;
import it.dralefen.sdk.internal.FingerprintManager;
import it.dralefen.sdk.internal.LabsManager;
import it.dralefen.sdk.internal.DralefenUserPreferences;
import it.dralefen.sdk.internal.config.ConfigManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsMessage extends JSONObject {

    /**
     * True when assertions are disabled for this class, so the constructor's null checks run only
     * when assertions are enabled; otherwise a null collaborator is stored as is and fails later
     * when a getter uses it.
     */
    private static final boolean assertionsDisabled = !AnalyticsMessage.class.desiredAssertionStatus();
    public static final String KEY_APP_LAUNCH_COUNT = "app_launch_count";
    public static final String KEY_CLIENT_APP_NAME = "client_app_name";
    public static final String KEY_CLIENT_APP_VERSION = "client_app_version";
    public static final String KEY_DEVICE_CATEGORY = "device_category";
    public static final String KEY_EVENT_QUEUE = "eventQueue";
    public static final String KEY_INSTALLER_ID = "installer_id";
    public static final String KEY_MOBILE_DEVICE_MODEL = "mobile_device_model";
    public static final String KEY_OPERATING_SYSTEM = "operating_system";
    public static final String KEY_OPERATING_SYSTEM_VERSION = "operating_system_version";
    public static final String KEY_SCREEN_RESOLUTION = "screen_resolution";
    public static final String KEY_DRALEFEN_ID = "dralefen_id";
    public static final String KEY_DRALEFEN_SDK_PLATFORM = "dralefen_sdk_platform";
    public static final String KEY_DRALEFEN_SDK_VERSION = "dralefen_sdk_version";
    public static final String KEY_USER_ID = "user_id";
    public static final int MAX_SIZE_EVENT_QUEUE = 1000;
    /**
     * Null until populateSessionData runs; each run replaces it with a new object from
     * createSessionData before filling it.
     */
    public JSONObject sessionData;
    DralefenUserPreferences preferences;
    private final ConfigManager configManager;
    private final FingerprintManager fingerprintManager;
    private final LabsManager labsManager;

    public AnalyticsMessage(DralefenUserPreferences preferences, ConfigManager configManager, FingerprintManager fingerprintManager, LabsManager labsManager, List<AnalyticsEvent> events) {
        if (!assertionsDisabled) {
            if (preferences == null) {
                throw new AssertionError();
            }
        }
        if (!assertionsDisabled) {
            if (configManager == null) {
                throw new AssertionError();
            }
        }
        if (!assertionsDisabled) {
            if (fingerprintManager == null) {
                throw new AssertionError();
            }
        }
        if (!assertionsDisabled) {
            if (labsManager == null) {
                throw new AssertionError();
            }
        }

        this.preferences = preferences;
        this.configManager = configManager;
        this.fingerprintManager = fingerprintManager;
        this.labsManager = labsManager;

        // The event list is wrapped in a JSONArray under "eventQueue"; a JSONException here is
        // swallowed, leaving the message without that key.
        try {
            put(KEY_EVENT_QUEUE, new JSONArray(events));
        } catch (JSONException ignored) {
        }
    }

    /**
     * Factory that populateSessionData calls for each fresh session object; package-private so a
     * subclass in this package can supply a different object.
     */
    JSONObject createSessionData() {
        return new JSONObject();
    }

    /**
     * The context is not used; the count comes straight from the stored user preferences.
     */
    public int getAppLaunchCount(Context context) throws JSONException {
        return preferences.getAppLaunchCount();
    }

    public String getClientAppName(Context context) {
        // A name set through the labs preferences takes precedence over the app label
        String appName = labsManager.getPrefs().getString("DralefenLabsAnalyticsAppName", null);
        if (appName != null) {
            return appName;
        }

        // Any failure in the lookup, including a missing package, is swallowed and leaves appName
        // null, which populateSessionData then omits.
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                ApplicationInfo app = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
                if (app != null) {
                    CharSequence applicationLabel = pm.getApplicationLabel(app);
                    if (applicationLabel != null) {
                        appName = (String) applicationLabel;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return appName;
    }

    /**
     * Unlike the other getters, a missing package surfaces as NameNotFoundException, which
     * populateSessionData catches as a general Exception, ending the fill at that point.
     */
    public String getClientAppVersion(Context context) throws JSONException, PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        if (pm != null) {

            PackageInfo pkgInfo = pm.getPackageInfo(context.getPackageName(), 0);
            if (pkgInfo != null) {
                return pkgInfo.versionName;
            }
        }
        return null;
    }

    public String getDeviceCategory(Context context) throws JSONException {
        // Reads the SDK's boolean resource; true maps to "tablet", false to "mobile".
        return context.getResources().getBoolean(R.bool.dralefen_is_tablet) ? "tablet" : "mobile";
    }

    public String getMobileDeviceModel() throws JSONException {
        // Manufacturer and device name joined by a single space.
        return Build.MANUFACTURER + " " + Build.DEVICE;
    }

    public String getOperatingSystem() throws JSONException {
        return "Android";
    }

    public String getOperatingSystemVersion() throws JSONException {
        // Reports the API level rather than a release name, so a device on API 33 yields "33".
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public String getScreenResolution(Context context) throws JSONException {
        String resolutionStr = null;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // If the service is unavailable the method returns null and populateSessionData skips the
        // resolution key.
        if (wm != null) {
            Point point = new Point();
            // getRealSize gives the full display size without subtracting system bars, in the
            // current orientation, so a 1080 by 2400 screen gives "1080x2400" in portrait and
            // "2400x1080" when rotated.
            wm.getDefaultDisplay().getRealSize(point);
            resolutionStr = point.x + "x" + point.y;
        }

        return resolutionStr;
    }

    public String getDralefenAccountId() throws JSONException {
        return configManager.getAccountId();
    }

    public String getDralefenSdkPlatform() throws JSONException {
        return "Dralefen Android SDK";
    }

    public String getDralefenSdkVersion() throws JSONException {
        return "5.13.6-dirty";
    }

    public String getUserId() throws JSONException {
        return fingerprintManager.getFingerprint();
    }

    /**
     * Fills sessionData in a fixed key order and attaches it only after every getter has run; the
     * first exception from any getter or put stops the fill, so the message then has no
     * "sessionData" key while the field keeps the partial object. Returns this so the call can be
     * chained after construction.
     */
    public AnalyticsMessage populateSessionData(Context context) {
        try {
            sessionData = createSessionData();
            // The launch count is put unconditionally since an int has no empty form; each string
            // value below is added only when it is neither null nor zero length.
            sessionData.put(KEY_APP_LAUNCH_COUNT, getAppLaunchCount(context));

            String appName = getClientAppName(context);
            if (!TextUtils.isEmpty(appName))
                sessionData.put(KEY_CLIENT_APP_NAME, appName);

            String clientAppVersion = getClientAppVersion(context);
            if (!TextUtils.isEmpty(clientAppVersion))
                sessionData.put(KEY_CLIENT_APP_VERSION, clientAppVersion);

            String deviceCategory = getDeviceCategory(context);
            if (!TextUtils.isEmpty(deviceCategory))
                sessionData.put(KEY_DEVICE_CATEGORY, deviceCategory);

            String mobileDeviceModel = getMobileDeviceModel();
            if (!TextUtils.isEmpty(mobileDeviceModel))
                sessionData.put(KEY_MOBILE_DEVICE_MODEL, mobileDeviceModel);

            String operatingSystem = getOperatingSystem();
            if (!TextUtils.isEmpty(operatingSystem))
                sessionData.put(KEY_OPERATING_SYSTEM, operatingSystem);

            String operatingSystemVersion = getOperatingSystemVersion();
            if (!TextUtils.isEmpty(operatingSystemVersion))
                sessionData.put(KEY_OPERATING_SYSTEM_VERSION, operatingSystemVersion);

            String screenResolution = getScreenResolution(context);
            if (!TextUtils.isEmpty(screenResolution))
                sessionData.put(KEY_SCREEN_RESOLUTION, screenResolution);

            String dralefenAccountId = getDralefenAccountId();
            if (!TextUtils.isEmpty(dralefenAccountId))
                sessionData.put(KEY_DRALEFEN_ID, dralefenAccountId);

            String dralefenSdkPlatform = getDralefenSdkPlatform();
            if (!TextUtils.isEmpty(dralefenSdkPlatform))
                sessionData.put(KEY_DRALEFEN_SDK_PLATFORM, dralefenSdkPlatform);

            String dralefenSdkVersion = getDralefenSdkVersion();
            if (!TextUtils.isEmpty(dralefenSdkVersion))
                sessionData.put(KEY_DRALEFEN_SDK_VERSION, dralefenSdkVersion);

            String userId = getUserId();
            if (!TextUtils.isEmpty(userId))
                sessionData.put(KEY_USER_ID, userId);

            // Put last so the nested object is attached only once all fields were gathered without
            // error.
            put("sessionData", sessionData);
        } catch (Exception ignored) {
        }

        return this;
    }
}
