/*
 * Hosts a camera preview and, once init supplies a session and lens id, routes touches on the view
 * to a touch handler. init checks and casts the session, runs field injection, builds a
 * LabsManager, initializes the preview with a local detector built from the options, then builds
 * and starts the touch handler and installs the touch listener, in that order. The preview reports
 * detection changes back through a listener that keeps the detectionSuspended flag. Taps that
 * finish the tap-to-search flow come back to the preview's handleTap. Detaching from the window
 * removes the touch listener and stops the handler.
 */
package it.dralefen.sdk;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import it.dralefen.sdk.exception.lens.DralefenInvalidLensException;
import it.dralefen.sdk.internal.LabsManager;
import it.dralefen.sdk.internal.OnDetectionStateChangeListener;
import it.dralefen.sdk.internal.SearchAnimationCompletionListener;
import it.dralefen.sdk.internal.DralefenCameraPreview;
import it.dralefen.sdk.internal.DralefenLensViewTouchHandler;
import it.dralefen.sdk.internal.DralefenLensViewTouchHandlerFactory;
import it.dralefen.sdk.internal.DralefenSessionInternal;
import it.dralefen.sdk.internal.DralefenTapToSearchCoordinationListener;
import it.dralefen.sdk.internal.DralefenTapToSearchCoordinatorFactory;
import it.dralefen.sdk.internal.di.DralefenInject;
import it.dralefen.sdk.internal.lens.LocalDetectorNotificationController;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Hosts the camera preview inflated from dralefen_lens_view. Touches are only handled after init has
 * supplied a session and a lens id.
 */
public class DralefenLensView extends RelativeLayout {

    /**
     * Filled by the session's injector during init, so it is null until init runs.
     */
    @DralefenInject
    public DralefenTheme theme;

    /**
     * Looked up in onFinishInflate; init, getCameraControls and the detection methods all rely on
     * that having happened.
     */
    protected DralefenCameraPreview cameraPreview;
    /**
     * Read each time a touch handler is built; when the reference is null or cleared, the handler
     * gets a null listener.
     */
    protected WeakReference<SearchAnimationCompletionListener> searchAnimCompletionListenerRef;

    /**
     * Starts true in initView and changes only when the preview calls back through
     * DetectionStateListener.
     */
    boolean detectionSuspended;
    LabsManager labsManager;
    String lensId;
    /**
     * Replaced by resetTouchHandler, which stops the old handler before building a new one.
     */
    protected DralefenLensViewTouchHandler touchHandler;

    private final OnDetectionStateChangeListener onDetectionStateChangeListener = new DetectionStateListener();
    private final OnTouchListener onTouchListener = new TouchListener();
    private final OnAttachStateChangeListener onAttachStateChangeListener = new AttachStateListener();

    /**
     * Passed to each new touch handler; when a tap finishes, its coordinates go back to the
     * preview.
     */
    private final DralefenTapToSearchCoordinationListener tapToSearchCoordinationListener = new DralefenTapToSearchCoordinationListener() {
        @Override
        public void onTouchCompleted(float x, float y) {
            cameraPreview.handleTap(x, y);
        }
    };
    /**
     * May be null; read by createLocalDetector and handed unchanged to the preview and the touch
     * handler factory.
     */
    private HashMap<String, Object> options;
    private DralefenSessionInternal session;

    public DralefenLensView(Context context) {
        super(context);

        initView();
    }

    /**
     * If the "DralefenKeyDetectionThreshold" option is present, it must be a non-null Integer. Any
     * other value fails the cast or the unboxing.
     */
    private LocalDetectorNotificationController createLocalDetector() {
        DralefenLensSettings settings = new DralefenLensSettings();
        if (options != null && options.containsKey("DralefenKeyDetectionThreshold")) {
            settings.setDetectionThreshold2d((Integer) options.get("DralefenKeyDetectionThreshold"));
        }
        // With no options, or no threshold key, the detector gets default DralefenLensSettings.
        return new LocalDetectorNotificationController(getContext(),
                R.raw.sound_local_detect,
                settings);
    }

    private DralefenLensViewTouchHandler createTouchHandler() {
        // Uses labsManager, which is only set in init, so a handler can only be built after init.
        DralefenTapToSearchCoordinatorFactory coordinatorFactory = new DralefenTapToSearchCoordinatorFactory(labsManager);
        DralefenLensViewTouchHandlerFactory factory = new DralefenLensViewTouchHandlerFactory(coordinatorFactory);

        SearchAnimationCompletionListener listener = searchAnimCompletionListenerRef != null ? searchAnimCompletionListenerRef.get() : null;

        // Whether the lens accepts taps is read from the preview now, so a handler reflects the
        // preview's state at the moment it was built.
        return factory.create(session, cameraPreview, lensId,
                tapToSearchCoordinationListener,
                cameraPreview.doesLensAcceptTapEvents(),
                options,
                listener);
    }

    /**
     * init accepts a null lensId; the view then stays not ready and no touch handler is created.
     */
    private boolean isReady() {
        return session != null && lensId != null;
    }

    private void initView() {
        // Detection counts as suspended until the preview reports that it has resumed.
        detectionSuspended = true;

        inflate(getContext(), R.layout.dralefen_lens_view, this);

        addOnAttachStateChangeListener(onAttachStateChangeListener);

        // Forces left-to-right layout, even under a right-to-left locale.
        setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    }

    /**
     * Returns the {@link DralefenCameraControls} contract that can be used to affect
     * the DralefenLensView directly
     *
     * @return the {@link DralefenCameraControls}
     */
    public DralefenCameraControls getCameraControls() {
        // The preview itself serves as the controls object; this is null before onFinishInflate.
        return cameraPreview;
    }

    /**
     * Get the instance of {@link DralefenSession} that was passed to the
     * the initialize function
     *
     * @return returns the {@link DralefenSession} instance
     */
    public DralefenSession getSession() {
        // Null before init; otherwise the same session, held under its internal type.
        return this.session;
    }

    public void init(DralefenSession session, String lensId) throws DralefenInvalidLensException {
        init(session, lensId, null);
    }

    public boolean isDetectionSuspended(){
        return detectionSuspended;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        cameraPreview = this.findViewById(R.id.dralefenLensView_dralefenCameraPreview);
        cameraPreview.setDetectionStateChangeListener(onDetectionStateChangeListener);
    }

    protected void resetTouchHandler() {
        // The old handler is stopped before readiness is checked, so a call made when not ready
        // leaves the previous handler stopped but still referenced.
        if (touchHandler != null) {
            touchHandler.stop();
        }
        if (!isReady()) {
            return;
        }
        touchHandler = createTouchHandler();
        touchHandler.start(this);
    }

    public void resumeDetection() {
        // The flag does not change here; it flips only when the preview calls onDetectionResumed.
        cameraPreview.resumeDetection();
    }

    public void suspendDetection() {
        cameraPreview.suspendDetection();
    }

    /**
     * Performs initialization of the lensView with the given {@link DralefenSession}
     * and lensId
     *
     * @param dralefenSession the instance of a session created with the {@code Dralefen.open}
     *                      method.
     * @param lensId the lensId being used to initialize
     * @param options an optional map of options to pass
     * @throws DralefenInvalidLensException
     */
    public void init(DralefenSession dralefenSession, String lensId, HashMap<String, Object> options) throws DralefenInvalidLensException {
        if (dralefenSession == null) {
            throw new NullPointerException("session is null");
        }
        // Only sessions that implement DralefenSessionInternal are accepted, because the injector
        // and the touch handler need that type.
        if (!(dralefenSession instanceof DralefenSessionInternal)) {
            throw new RuntimeException("unexpected session type");
        }

        this.lensId = lensId;
        this.options = options;
        this.session = (DralefenSessionInternal) dralefenSession;

        // Fills the @DralefenInject fields, such as theme, from the session's injector, so
        // this.session must be assigned first.
        session.getDralefenContext().getInjector().inject(this);

        labsManager = new LabsManager(PreferenceManager.getDefaultSharedPreferences(getContext()));
        labsManager.getPrefs().getBoolean("DralefenLabsProactiveSearchEnabled", false);

        // Must come after injection and after the labs manager exists, since the touch handler
        // built next reads both the preview and labsManager.
        cameraPreview.init(session, lensId, createLocalDetector(), options);

        resetTouchHandler();

        // Set last, so touches only reach the handler once it has been built.
        setOnTouchListener(onTouchListener);
    }

    public DralefenLensView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public DralefenLensView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    public DralefenLensView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initView();
    }

    private class TouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            touchHandler.handleTouchEvent(event);
            // Returning true consumes every event, so the view receives the whole gesture after
            // the down event.
            return true;
        }
    }

    private class DetectionStateListener implements OnDetectionStateChangeListener {
        @Override
        public boolean isDetectionSuspended() {
            return detectionSuspended;
        }

        @Override
        public void onDetectionResumed() {
            detectionSuspended = false;
        }

        @Override
        public void onDetectionSuspended() {
            detectionSuspended = true;
        }
    }

    private class AttachStateListener implements OnAttachStateChangeListener {
        @Override
        public void onViewDetachedFromWindow(View v) {
            // Reattaching restores neither the listener nor the handler; calling init again
            // reinstalls both.
            setOnTouchListener(null);
            if (touchHandler != null) {
                touchHandler.stop();
            }
        }

        @Override
        public void onViewAttachedToWindow(View v) {
        }
    }
}
