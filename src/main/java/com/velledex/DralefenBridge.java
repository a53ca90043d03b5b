/*
 * Bridges a React Native app to the Dralefen visual-search SDK. JavaScript first calls initBridge,
 * which stores the workflow id in a static field and opens the SDK asynchronously, hiding header
 * parts once opening succeeds. Later, getImageCameraSearch decodes a Base64 image, creates a
 * session and starts a search task with that workflow id. Search outcomes come back only as a
 * DralefenResponseEvent whose payload is either parent SKUs joined by "%7C" or the literal
 * "Error". Events go through a static context that each newly constructed module overwrites, and
 * the static startActivity entry point uses the same context.
 */
package com.velledex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import it.dralefen.sdk.Dralefen;
import it.dralefen.sdk.DralefenCompletionHandler;
import it.dralefen.sdk.DralefenHeaderStyleCenter;
import it.dralefen.sdk.DralefenHeaderStyleRight;
import it.dralefen.sdk.DralefenItemDescriptor;
import it.dralefen.sdk.DralefenSearchRequest;
import it.dralefen.sdk.DralefenSearchResponse;
import it.dralefen.sdk.DralefenSearchResponseUpdate;
import it.dralefen.sdk.DralefenSearchTask;
import it.dralefen.sdk.DralefenSearchTaskListenerAdapter;
import it.dralefen.sdk.DralefenSession;
import it.dralefen.sdk.exception.DralefenError;
import it.dralefen.sdk.exception.initialization.DralefenMissingGDPRComplianceException;
import it.dralefen.sdk.exception.initialization.DralefenNotOpenedException;
import it.dralefen.sdk.exception.searchtask.DralefenSearchTaskBuilderException;
import it.dralefen.sdk.exception.session.DralefenInvalidSessionException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * React Native module that runs Dralefen image searches and sends results to JavaScript as the
 * "DralefenResponseEvent" device event. Every outcome, success or failure, is emitted under that one
 * event name.
 */
public class DralefenBridge extends ReactContextBaseJavaModule {

    public static MainActivity myContext ;

    private enum DralefenUIExampleType {
        DEFAULT, CUSTOM_SEARCH_DETAIL
    }

    private boolean applyCustomTheme = true;
    /**
     * Set only by initBridge, so applyDralefenTheme needs initBridge to have run first.
     */
    private Dralefen dralefen;
    List<DralefenItemDescriptor> itemDescriptors;
    private DralefenUIExampleType exampleType = DralefenUIExampleType.DEFAULT;
    private Context dralefenContext;
    /**
     * Context of this module instance, used to get the SDK instance and the base context for
     * sessions.
     */
    ReactApplicationContext thisReactContext;
    /**
     * Shared by all instances and overwritten by each constructor, so every emit through it
     * reaches whichever React context was wrapped last. The static entry points need it because
     * they have no instance.
     */
    static ReactApplicationContext tempContext;
    /**
     * Written by initBridge and passed to each search task started afterwards; until initBridge
     * runs, this static String is null.
     */
    private static String DRALEFEN_WORKFLOW_ID;
    private static final String KEY_ITEMS_JSON = "KEY_ITEMS_JSON";

    /**
     * Records the context both per instance and in the static slot that sendEvent and the search
     * callbacks emit through.
     */
    public DralefenBridge(ReactApplicationContext reactContext) {
        super(reactContext); //required by React Native
        thisReactContext = reactContext;
        tempContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.DralefenBridge, so this string must
        // match that lookup.
        return "DralefenBridge";
    }

    /**
     * Static entry point for native code that has no module instance. It relies on tempContext, so
     * a DralefenBridge must already have been constructed.
     */
    public static void startActivity (ArrayList<String> parentIdForListGlobal){

        Log.d("data coming>>>","ReactContext=>>"+tempContext);
        sendEvent(tempContext, "DralefenResponseEvent", parentIdForListGlobal);
    }

    /**
     * Joins the SKUs and emits the single string as the event payload. For example, ["A", "B",
     * "C"] becomes "A%7CB%7CC", one SKU gives just "A", and an empty list emits an empty string.
     * Empty SKUs keep their separators, so ["A", "", "B"] becomes "A%7C%7CB".
     */
    private static void sendEvent(ReactContext reactContext,
                           String eventName,
                           ArrayList<String> parentIdForListGlobal) {
        // Its constructor receives the SKU list; the created object is not stored here.
        new ParentSkuModel(parentIdForListGlobal);
        WritableMap params = new WritableNativeMap();
        StringBuilder joinedSkus = new StringBuilder();

        // join the parent SKUs with an URL-encoded "|"
        for (int i = 0; i < parentIdForListGlobal.size(); i++) {
            joinedSkus.append(parentIdForListGlobal.get(i));

            // The separator follows every element except the last, so no trailing %7C is added.
            if (parentIdForListGlobal.size() - 1 != i) {
                joinedSkus.append("%7C");
            }
        }

        String formattedString = joinedSkus.toString();
        System.out.println("dbcdbv>>>" + parentIdForListGlobal);
        System.out.println("formatted String="+joinedSkus);
        // Listeners subscribe by event name, and every caller in this class passes
        // "DralefenResponseEvent".
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, formattedString);

    }

    /**
     * Returns before opening finishes. The completion handler runs later, and a non-null error
     * there is only printed, so JavaScript gets no success or failure signal from this method.
     */
    @ReactMethod
    public void initBridge (String appKey, String appSecret, String workflowId, String sdkKey) {

        DRALEFEN_WORKFLOW_ID = workflowId;
        System.out.println("Dralefen initialize method"+ DRALEFEN_WORKFLOW_ID);
        

        try {

            dralefen = Dralefen.getInstance(thisReactContext);
            dralefen.open(sdkKey , appKey, appSecret, new DralefenCompletionHandler() {


                @Override
                public void onCompletion(DralefenError dralefenError) {
                    if (dralefenError != null) {
                       System.out.println("dralefenError"+dralefenError);
                        return;
                    }
                    System.out.println("dralefenSuccess");
                    // Theme changes run only after a successful open, because applyDralefenTheme
                    // needs an opened SDK.
                    if (applyCustomTheme) applyDralefenTheme();
                }
            });
        }
        catch (Exception e){
            // Exceptions thrown synchronously by getInstance or open are recorded in Crashlytics
            // and swallowed; the JavaScript caller sees nothing.
            FirebaseCrashlytics.getInstance().log("Dralefen initBridge error");
            FirebaseCrashlytics.getInstance().recordException(e);

        }


    }

    /**
     * Decodes a Base64 image and starts a search with it. The result arrives later as a
     * DralefenResponseEvent, not as a return value.
     */
    @ReactMethod
    public void getImageCameraSearch(final String encodedImage){
        try {
            System.out.println("Inside getImageSearch data "+ encodedImage);
            byte[] decodedBytes = Base64.decode(encodedImage, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            System.out.println("Inside bitmap  "+ bitmap);
            System.out.println("Inside getImageSearch"+thisReactContext);



            // Stays null if the SDK is not opened or GDPR compliance is missing. In that case no
            // search starts and JavaScript gets "Error".
            DralefenSession session = null;
            try {
                // A new session is created for each search, from the SDK instance for the base
                // context.
                session = Dralefen.getInstance(thisReactContext.getBaseContext()).createSession();
            } catch (DralefenMissingGDPRComplianceException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().log("Dralefen createSession error");
                FirebaseCrashlytics.getInstance().recordException(e);

            } catch (DralefenNotOpenedException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().log("Dralefen createSession error");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            if (session!=null){

                System.out.println("session  "+ session);
                // The request carries only the decoded bitmap.
                DralefenSearchRequest request = new DralefenSearchRequest.Builder().bitmap(bitmap).build();
                System.out.println("DralefenSearchRequest request  "+ request);
                // The listener's callbacks run later. Only onDralefenSearchTaskFinished and
                // onDralefenSearchTaskFailed emit events, while the update callbacks just log.
                session.startSearchTask(request, DRALEFEN_WORKFLOW_ID, new DralefenSearchTaskListenerAdapter() {
                    @Override
                    public void onDralefenSearchTaskReceivedUpdate(DralefenSearchTask task, DralefenSearchResponseUpdate.JobCreated update)
                    {
                        super.onDralefenSearchTaskReceivedUpdate(task, update);
                        System.out.println("onDralefenSearchTaskReceivedUpdate JobCreated task "+ task);
                        System.out.println("onDralefenSearchTaskReceivedUpdate JobCreated update"+ update);
                    }

                    @Override
                    public void onDralefenSearchTaskReceivedUpdate(DralefenSearchTask task, DralefenSearchResponseUpdate.TagFound update)
                    {
                        super.onDralefenSearchTaskReceivedUpdate(task, update);
                        System.out.println("onDralefenSearchTaskReceivedUpdate TagFound task  "+ task);
                        System.out.println("onDralefenSearchTaskReceivedUpdate TagFound update "+ update);
                    }

                    @Override
                    public void onDralefenSearchTaskReceivedUpdate(DralefenSearchTask task, DralefenSearchResponseUpdate.ResultsReceived update)
                    {
                        super.onDralefenSearchTaskReceivedUpdate(task, update);
                        System.out.println("onDralefenSearchTaskReceivedUpdate ResultsReceived task  "+ task);
                        System.out.println("onDralefenSearchTaskReceivedUpdate ResultsReceived update "+ update);
                    }

                    @Override
                    public void onDralefenSearchTaskFinished(DralefenSearchTask task, DralefenSearchResponse response) {
                        super.onDralefenSearchTaskFinished(task, response);
                        System.out.println("onDralefenSearchTaskFinished task  "+ task);
                        System.out.println("onDralefenSearchTaskFinished response  "+ response);
                        System.out.println("onDralefenSearchTaskFinished image "+ response.getImageId());
                        ArrayList<String> parentIdForList = new ArrayList<>();
                        JSONArray items = new JSONArray();
                        String parentSku = "";

                        // Only the first result is read. Its items are copied one by one into a
                        // JSONArray, and any index whose get throws JSONException is logged and
                        // left out.
                        System.out.println("dralefen response +++ "+ response.getResults().get(0).getItems());
                        for (int i=0; i < response.getResults().get(0).getItems().length(); i++)   {
                            try {
                                items.put(response.getResults().get(0).getItems().get(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().log("Dralefen onDralefenSearchTaskFinished error");
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                        // Elements that are not JSON objects make getJSONObject throw, leave
                        // jsonObject null and are skipped. Objects without a "parentsku" key still
                        // add an entry, because optString returns an empty string.
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = items.getJSONObject(i);
                            } catch (JSONException e) {
                                 e.printStackTrace();
                                FirebaseCrashlytics.getInstance().log("Dralefen onDralefenSearchTaskFinished error");
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            if (jsonObject != null) {
                                parentSku = jsonObject.optString("parentsku");
                                parentIdForList.add(parentSku);
                            }

                        }

                        // Emits through the static context rather than thisReactContext, so the
                        // event goes to the React context of the most recently constructed module.
                        sendEvent(tempContext, "DralefenResponseEvent", parentIdForList);

                        System.out.println("items dralefen  "+ items);
                        System.out.println("parentsku dralefen  "+ parentIdForList);
                        System.out.println("onDralefenSearchTaskFinished job "+ response.getJobId());
                        System.out.println("onDralefenSearchTaskFinished tags "+ response.getTags());
                    }

                    @Override
                    public void onDralefenSearchTaskFailed(DralefenSearchTask task, List<DralefenError> errors) {
                        super.onDralefenSearchTaskFailed(task, errors);
                        // Failures send the fixed string "Error" under the same event name, so
                        // JavaScript tells outcomes apart by payload, not by event.
                        tempContext
                                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("DralefenResponseEvent", "Error");

                        System.out.println("onDralefenSearchTaskFailed task errors "+ task);
                        System.out.println("onDralefenSearchTaskFailed errors "+ errors);

                    }

                    @Override
                    public void onDralefenSearchTaskReceivedUpdate(DralefenSearchTask task, DralefenSearchResponseUpdate.ImageUploaded update)
                    {
                        super.onDralefenSearchTaskReceivedUpdate(task, update);
                        System.out.println("onDralefenSearchTaskReceivedUpde ImageUploaded task "+ task);
                        System.out.println("onDralefenSearchTaskReceivedUpdate ImageUploaded update "+ update);

                    }

                });
            } else {
                // Reached when session creation failed. The caught exception was already logged,
                // and JavaScript gets the same "Error" payload as a failed search.
                tempContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("DralefenResponseEvent", "Error");
            }

        }catch (IllegalViewOperationException e){
            // These catches, covering errors from building the request or starting the task,
            // record the exception in Crashlytics and emit nothing, so JavaScript waiting for a
            // DralefenResponseEvent receives no event in these cases.
            System.out.println("IllegalViewOperationException ");
            FirebaseCrashlytics.getInstance().log("Dralefen getImageCameraSearch error");
            FirebaseCrashlytics.getInstance().recordException(e);

        } catch (DralefenSearchTaskBuilderException e) {
            e.printStackTrace();
            System.out.println("DralefenSearchTaskBuilderException ");
            FirebaseCrashlytics.getInstance().log("Dralefen getImageCameraSearch error");
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (DralefenInvalidSessionException e) {
            e.printStackTrace();
            System.out.println("DralefenInvalidSessionException ");
            FirebaseCrashlytics.getInstance().log("Dralefen getImageCameraSearch error");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Hides the center and right parts of the Dralefen header. This works only after open has
     * succeeded; otherwise DralefenNotOpenedException is caught and printed.
     */
    @ReactMethod
    private void applyDralefenTheme() {
        try {
            // hide the center and right parts of the Dralefen header
            dralefen.getTheme().setAppearanceStyle("appearance_headerStyle_center", DralefenHeaderStyleCenter.HIDDEN);
            // Both calls share one try, so if the first throws, the second is not attempted.
            dralefen.getTheme().setAppearanceStyle("appearance_headerStyle_right", DralefenHeaderStyleRight.HIDDEN);

        } catch (DralefenNotOpenedException e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void getData () {

        // Only prints a line; it returns nothing and emits no event.
        System.out.println("launchWithCustomSearchDetail");
    }


    /**
     * Stores the activity in the static myContext field, replacing any earlier one.
     */
    public static void setContext ( MainActivity myContext){
        DralefenBridge.myContext = myContext;
    }
}
