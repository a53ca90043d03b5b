/*
 * Drives a camera search screen from view, toolbar and session events, deciding what the view
 * shows and which layer coordinator handles search results. start reads the UI params from the
 * saved bundle, fixes lensIds and selectedLensId, and paints the header and bottom toolbar. resume
 * then checks consent, opens a session, builds a coordinator and opens the camera;
 * handlePrivacyPolicyConsented does the same once consent is given. The lens fields, uiParams,
 * session and layerCoordinator are shared state read by later handlers, so start must run first.
 * stop detaches the session listener and nulls the view, toolbar, controller and delegate, so
 * handlers that use them must not run afterwards.
 */
package it.dralefen.sdk.internal;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import it.dralefen.sdk.Dralefen;
import it.dralefen.sdk.DralefenActivityMode;
import it.dralefen.sdk.DralefenDetectionDescriptor;
import it.dralefen.sdk.DralefenHeaderStyleCenter;
import it.dralefen.sdk.DralefenHeaderStyleLeft;
import it.dralefen.sdk.DralefenHeaderStyleRight;
import it.dralefen.sdk.DralefenOptions;
import it.dralefen.sdk.DralefenPrivacyPolicy;
import it.dralefen.sdk.DralefenSearchRequest;
import it.dralefen.sdk.DralefenSearchTask;
import it.dralefen.sdk.DralefenSession;
import it.dralefen.sdk.DralefenSessionListener;
import it.dralefen.sdk.DralefenToolbarButtonVisibility;
import it.dralefen.sdk.DralefenUIDelegate;
import it.dralefen.sdk.exception.initialization.DralefenInitializationException;
import it.dralefen.sdk.exception.initialization.DralefenNotOpenedException;
import it.dralefen.sdk.exception.lens.DralefenInvalidLensException;
import it.dralefen.sdk.helpers.DralefenSearch;
import it.dralefen.sdk.internal.analytics.EventReporter;
import it.dralefen.sdk.internal.util.Logging;
import it.dralefen.sdk.internal.widget.bottomtoolbar.DralefenBottomToolbar;
import it.dralefen.sdk.internal.widget.bottomtoolbar.DralefenBottomToolbarDelegate;
import it.dralefen.sdk.internal.widget.bottomtoolbar.DralefenBottomToolbarState;
import it.dralefen.sdk.internal.widget.bottomtoolbar.DralefenBottomToolbarViewInterface;
import it.dralefen.sdk.ui.DralefenUIParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Coordinates the view and the model
 * in response to events from UI delegates.
 */
public class DralefenPresenter {

	private static final String TAG = "Dralefen.Camera";
	/**
	 * Passed to requestPermission with request code 101, the same code handlePermissionResults
	 * checks before treating a result as granted.
	 */
	static final String[] CAMERA_PERMISSIONS = new String[] {Manifest.permission.CAMERA};

	private Dralefen dralefen;
	final EventReporter eventReporter;
	DralefenSessionInternal session;

	private DralefenViewInterface view;
	private DralefenLayerPresentationController layerPresentationController;
	private DralefenLayerCoordinatorBase layerCoordinator;

	private final DralefenThemeImpl theme;

	private DralefenBottomToolbarViewInterface bottomToolbarViewInterface;

	private DralefenUIDelegate uiDelegate;
	private DralefenSessionListener sessionListener;

	private final DralefenCoachingTipsManager coachingTipsManager;
	private final DralefenLayerCoordinatorFactory layerCoordinatorFactory;
	private final DralefenGDPRComplianceManagerInternal gdprComplianceManager;

	/**
	 * Set from outside; when true, the first permission request in openCamera also shows the
	 * denied messaging.
	 */
	private boolean launchedCameraOnce;
	/**
	 * Set after the first request, so openCamera asks at most once per presenter and later calls
	 * without permission only show the denied messaging.
	 */
	private boolean permissionRequested;

	/**
	 * Chosen in start and changed by the lens picker; the camera, toolbar, tooltip and coordinator
	 * code all read it.
	 */
	String selectedLensId;
	List<String> lensIds;

	DralefenUIParams uiParams;

	/**
	 * When true, handleDrawerStateChanged skips re-rendering the bottom toolbar.
	 */
	private boolean isBatchCaptureModeEnabled;
	private boolean isTapAndHoldEnabled;

	public DralefenPresenter(
			Dralefen dralefen,
			DralefenViewInterface view,
			DralefenBottomToolbarViewInterface bottomToolbarViewInterface,
			DralefenLayerPresentationController layerPresentationController,
			DralefenCoachingTipsManager coachingTipsManager,
			DralefenLayerCoordinatorFactory layerCoordinatorFactory,
			DralefenGDPRComplianceManagerInternal gdprComplianceManager,
			EventReporter eventReporter,
			DralefenThemeImpl theme) {
		this.dralefen = dralefen;
		this.view = view;
		this.bottomToolbarViewInterface = bottomToolbarViewInterface;
		this.layerPresentationController = layerPresentationController;
		this.coachingTipsManager = coachingTipsManager;
		this.layerCoordinatorFactory = layerCoordinatorFactory;
		this.gdprComplianceManager = gdprComplianceManager;
		this.eventReporter = eventReporter;
		this.theme = theme;
	}

	/**
	 * Stays false when start returns at a UI mode error before picking a lens, so resume,
	 * handleImageSelection and handleLayoutComplete then do nothing.
	 */
	private boolean isLensConfigured() {
		return (
				lensIds != null
				&& !lensIds.isEmpty()
				&& selectedLensId != null);
	}

	private void updateCenterHeader() {
		DralefenHeaderStyleCenter headerStyle = theme.getHeaderStyleCenter();
		switch (headerStyle) {

			case HIDDEN: {
				view.hideTitleImageAndText();
			} break;

			case IMAGE: {
				view.displayTitleImage(theme.getNavStripImageBackground());
			} break;

			case TITLE: {
				view.displayTitle(theme.getAppTitle());
			} break;

			// Any other center style leaves the title area as it is.
			default: break;

		}
	}

	private void updateLeftHeader() {
		DralefenHeaderStyleLeft headerStyle = theme.getHeaderStyleLeft();
		switch (headerStyle) {
			case HIDDEN:
				view.hideBackButton();
				break;
			case BACK_BUTTON:
				view.displayBackButton(theme.getNavBackIcon());
				break;
		}
	}

	private void updateRightHeader() {
		DralefenHeaderStyleRight headerStyle = theme.getHeaderStyleRight();
		switch (headerStyle) {
			case HIDDEN:
				view.hideSettingsButton();
				break;
			case SETTINGS:
				view.displaySettingsButton(theme.getNavSettingsIcon());
				break;
			case HELP:
				view.displayHelpButton(theme.getHelpIcon());
				break;
		}
	}

	private void updateBottomToolbarButtons() {
		// Any visibility other than VISIBLE maps to GONE rather than INVISIBLE, so a hidden button
		// gives up its space.
		bottomToolbarViewInterface.setGalleryButtonVisibility(theme.getGalleryVisibility() == DralefenToolbarButtonVisibility.VISIBLE ? View.VISIBLE : View.GONE);
		bottomToolbarViewInterface.setHistoryButtonVisibility(theme.getHistoryVisibility() == DralefenToolbarButtonVisibility.VISIBLE ? View.VISIBLE : View.GONE);
	}

	/**
	 * LensPickerViewModel.fromLensId can return null, and such ids are skipped, so the result can
	 * be shorter than lensIds. Needs lensIds set by start.
	 */
	List<LensPickerViewModel> buildLensPickerModels() {
		List<LensPickerViewModel> lensPickerViewModels = new ArrayList<>();
		for(String lensId : lensIds) {
			LensPickerViewModel vm = LensPickerViewModel.fromLensId(theme, lensId);
			if(vm != null) {
				lensPickerViewModels.add(vm);
			}
		}
		return lensPickerViewModels;
	}

	void openSearchHistory() {
		// Detaches the UI delegate from the previous coordinator before it is replaced.
		if (layerCoordinator != null) {
			layerCoordinator.clearUiDelegate();
		}

		layerCoordinator = layerCoordinatorFactory.createSearchHistoryCoordinator(
				layerPresentationController,
				uiDelegate,
				session);

		// Routes the view's search animation completion to the new history coordinator, then calls
		// onHide on it straight away.
		view.setSearchAnimationCompletionListener(
				layerCoordinator.getSearchAnimCompletionListener());
		layerCoordinator.onHide();
		eventReporter.track(LensInteractionDescriptor.searchHistoryOpened());
	}

	/**
	 * Three outcomes: with permission the lens view is set up and the camera started; on the first
	 * call without it permission is requested; on later calls only the denied messaging is shown.
	 */
	void openCamera() throws DralefenInvalidLensException {
		if(view.hasPermission(Manifest.permission.CAMERA)) {
			// The third argument is true only for the "dralefen.1D" lens.
			view.initLensView(session, selectedLensId, "dralefen.1D".equals(selectedLensId), uiParams.getOptions());
			view.displayCamera();
			view.startCamera();
			bottomToolbarViewInterface.setTooltipVisibility(View.VISIBLE);

			showCoachingTipsIfNeeded();

			HashMap<String, Object> props = new HashMap<>();
			props.put("lens_id", selectedLensId);
			eventReporter.track(LensInteractionDescriptor.lensOpened(), props);
		} else if(!permissionRequested){
			if (launchedCameraOnce) {
				view.displayPermissionDeniedMessaging();
			}


			view.requestPermission(CAMERA_PERMISSIONS, 101);
			permissionRequested = true;
			// INVISIBLE hides the tooltip but keeps its place in the layout.
			bottomToolbarViewInterface.setTooltipVisibility(View.INVISIBLE);
		} else {
			view.displayPermissionDeniedMessaging();
			bottomToolbarViewInterface.setTooltipVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Same replace-and-rewire steps as openSearchHistory, but the coordinator is built for
	 * selectedLensId with the uiParams options, so uiParams must already be set.
	 */
	void createLayerCoordinator() throws DralefenInvalidLensException {
		if (layerCoordinator != null) {
			layerCoordinator.clearUiDelegate();
		}

		layerCoordinator = layerCoordinatorFactory.createCoordinator(
				layerPresentationController,
				uiDelegate,
				selectedLensId,
				session,
				uiParams.getOptions());

		view.setSearchAnimationCompletionListener(
				this.layerCoordinator.getSearchAnimCompletionListener());
		this.layerCoordinator.onHide();
	}

	/**
	 * @return the current dralefen session
	 */
	public DralefenSession getSession() {
		return session;
	}

	//region View Delegate
	public DralefenBottomToolbarDelegate getBottomToolbarDelegate() {
		return bottomToolbarDelegate;
	}

	/**
	 * Opens a dralefen session if none is open yet.
	 */
	void openSession() throws DralefenInitializationException {
		// Only the first call creates a session and listener; later calls reuse them, so the
		// listener is added once.
		if (session == null) {
			session = (DralefenSessionInternal) dralefen.createSession();

			if (uiDelegate != null) {
				uiDelegate.didOpenSession(session);
			}
			// Fades the barcode scrim out when a search starts and back in when it finishes. The
			// tooltip fades to 0 over 300 ms and, 1300 ms later, fades back to 1.
			sessionListener = new DralefenSessionListener() {
				@Override
				public void onSessionDidFinishSearchTask(DralefenSession s, DralefenSearchTask task) {
					view.fadeInBarcodeScrim();
				}
				@Override
				public void onSessionWillStartSearchTask(DralefenSession s, DralefenSearchTask task) {
					view.fadeOutBarcodeScrim();
					bottomToolbarViewInterface.setTooltipAlphaAnimated(0.0f, 300);
					// Posting to the main looper runs the restore on the UI thread whatever thread
					// started the search.
					Handler main = new Handler(Looper.getMainLooper());
					main.postDelayed(new Runnable() {
						@Override
						public void run() {
							// stop() may have run meanwhile and dropped the toolbar.
							if (bottomToolbarViewInterface != null) {
								bottomToolbarViewInterface.setTooltipAlphaAnimated(1.0f, 300);
							}
						}
					}, 1300);
				}
				@Override
				public void didPerformDetection(DralefenSession s,
												DralefenDetectionDescriptor.DralefenBarcodeDetectionDescriptor dd) {
				}
			};
			session.addListener(sessionListener);
		}
	}

	/**
	 * Handle view events from the header's 'back' button being pressed.
	 * @param useGallery whether the back navigation should exit the sdk, or launch the gallery
	 */
	public void handleBackPressed(boolean useGallery) {
		if(useGallery) {
			view.launchPhotoGallery();
		} else {
			view.closePage();
		}
	}

	/**
	 * State 3 hides the header and toolbar; every other state shows them, and state 5 also clears
	 * the layer stack and rebuilds the coordinator. Lens errors are logged, not thrown.
	 */
	public void handleDrawerStateChanged(int newState) {
		switch (newState) {

			case 3:
				view.hideHeader();
				view.hideBottomToolbar();
				break;

			default:
				view.displayHeader();
				view.displayBottomToolbar();
				if (5 == newState) {
					view.resetLayerStack();
					try {
						createLayerCoordinator();
					} catch (DralefenInvalidLensException exc) {
						Logging.getInstance().e("Dralefen.Lens", "handleDrawerStateChanged", exc);
					}
				}
				break;

		}

		if (!isBatchCaptureModeEnabled) {
			renderBottomToolbar();
		}
	}

	/**
	 * Handle help/coaching tips button being tapped.
	 */
	public void handleHelpClick() {
		view.displayCoachingTips(selectedLensId);
	}

	/**
	 * Handle notification that an image has been selected (or not) from the users photo gallery.
	 */
	public void handleImageSelection(Uri imageUri) {
		if(!isLensConfigured()) {
			return;
		}

		if(imageUri != null){
			view.displayPhotoGallerySelection(imageUri);
		} else {
			view.hidePhotoGallerySelection();
		}
	}

	/**
	 * Handle notification from view that layout has been performed
	 */
	public void handleLayoutComplete() {
		if (!isLensConfigured()) {
			return;
		}

		final float defaultAnchor = 185f;
		// 185 for a batch-capture lens, otherwise 0.
		final float anchor = isBatchCaptureLens(selectedLensId) ? defaultAnchor : 0f;
		view.adjustBottomAnchor(anchor);
	}

	/**
	 * Handle view event that the lens picker scrim has been clicked.
	 */
	public void handleLensPickerScrimClick() {
		view.hideLensPicker();
	}

	/**
	 * Handle view event that the lens has been changed by the user.
	 */
	public void handleLensPickerSelection(String lensId) throws DralefenInvalidLensException {
		// Checked only when assertions are enabled.
		assert lensId != null;

		// Set before renderBottomToolbar so the toolbar state reflects the new lens.
		selectedLensId = lensId;

		renderBottomToolbar();

		view.initLensView(
				session,
				lensId,
				"dralefen.1D".equals(selectedLensId),
				uiParams.getOptions()
		);
		view.hideLensPicker();

		// The layer stack is cleared before the new coordinator is built for the new lens.
		view.resetLayerStack();
		createLayerCoordinator();

		final float defaultAnchor = 185f;
		final float anchor = isBatchCaptureLens(selectedLensId) ? defaultAnchor : 0f;
		view.adjustBottomAnchor(anchor);

		HashMap<String, Object> props = new HashMap<>();
		props.put("lens_id", lensId);
		eventReporter.track(LensInteractionDescriptor.lensSelected(), props);

		showCoachingTipsIfNeeded();
	}

	/**
	 * Handle view event that the lens picker selection has been cancelled.
	 */
	public void handleLensPickerSelectionCancelled() {
		view.hideLensPicker();
	}

	/**
	 * Handle view event that an overlay has been displayed.
	 */
	public void handleOverlayDisplayed() {
		view.hideHeader();
		view.hideBottomToolbar();
	}

	/**
	 * Handle view event that an overlay has been removed from view.
	 */
	public void handleOverlayRemoved() {
		view.displayHeader();
		view.displayBottomToolbar();
	}

	/**
	 * Handles the user's response to the request permission dialog.
	 */
	public void handlePermissionResults(int requestCode, int[] grantResults) {
		// An empty grantResults array counts as denied, as does any other request code.
		if( requestCode == 101
				&& grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			view.displayCamera();
			bottomToolbarViewInterface.setTooltipVisibility(View.VISIBLE);
		} else {
			view.displayPermissionDeniedMessaging();
			bottomToolbarViewInterface.setTooltipVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Handle reception of an image selected by the user from their photo gallery
	 */
	public void handlePhotoGallerySelection(ContentResolver cr, Uri selectedImageUri, Float[] anchor) {
		// Loads the bitmap, builds a request with the anchor and the session's search parameters,
		// and starts a search with the selected lens's workflow id. Any exception is logged and
		// swallowed.
		try {
			Bitmap image = MediaStore.Images.Media.getBitmap(cr, selectedImageUri);
			DralefenSearchRequest request =
					new DralefenSearchRequest.Builder()
							.bitmap(MediaStore.Images.Media.getBitmap(cr, selectedImageUri))
							.anchor(anchor)
							.searchParameters(session.getSearchParametersForInternallyCreatedSearchRequest(image, anchor))
							.build();
			DralefenSearch search = session.startSearchTask(request, session.getConfigHelper().getWorkflowIdFromLensId(selectedLensId), null);
			// The search id is tracked when a search was returned, otherwise null.
			eventReporter.track(ImageUploadDescriptor.imageUploaded(), search != null ? search.getId() : null, null);
			// Fires the coordinator's completion listener directly instead of waiting for the
			// view's search animation.
			if (layerCoordinator.getSearchAnimCompletionListener() != null) {
				layerCoordinator.getSearchAnimCompletionListener().onSearchAnimationComplete();
			}
		} catch(Exception e) {
			Logging.getInstance().e(TAG, "handlePhotoGallerySelection" , e);
		}
	}

	/**
	 * Mirrors resume after consent: records it, removes the prompt, opens the session, builds a
	 * coordinator only if none exists, and opens the camera. Both exception types are logged, not
	 * rethrown.
	 */
	public void handlePrivacyPolicyConsented() {
		try {
			DralefenPrivacyPolicy p = gdprComplianceManager.getPrivacyPolicy();
			gdprComplianceManager.setUserDidConsent(p);
			view.removePrivacyPolicyPrompt();
			openSession();
			if(layerCoordinator == null) {
				createLayerCoordinator();
			}
			openCamera();
		} catch (DralefenInitializationException e) {
			Logging.getInstance().e("Dralefen.Initialization", "handlePrivacyPolicyConsented", e);
		} catch (DralefenInvalidLensException exc) {
			Logging.getInstance().e("Dralefen.Lens", "handlePrivacyPolicyConsented", exc);
		}
	}

	private final DralefenBottomToolbarDelegate bottomToolbarDelegate = new DralefenBottomToolbarDelegate() {
		@Override
		public void onBottomToolbarEvent(DralefenBottomToolbar.DralefenBottomToolbarEvent event) {
			// Toolbar events are ignored while a full-screen fragment is shown.
			if (layerPresentationController.getFullScreenFragment() != null) return;

			switch (event) {

				case PHOTO_GALLERY_BUTTON_CLICK: {
					view.launchPhotoGallery();
					eventReporter.track(ImageUploadDescriptor.galleryOpened());
				} break;

				case SEARCH_HISTORY_BUTTON_CLICK: {
					openSearchHistory();
				} break;

				case SELECTED_LENS_BUTTON_CLICK: {
					view.displayLensPicker(buildLensPickerModels(), selectedLensId);
					eventReporter.track(LensInteractionDescriptor.lensPickerOpened());
				} break;

			}
		}
	};

	//endregion

	void renderBottomToolbar() {
		// The first flag is true when the lens is not universal and there is more than one picker
		// model, the second false for 1D and 2D, the third false for batch lenses. For example,
		// selecting "dralefen.1D" with two models and no batch mode gives true, false, true.
		List<LensPickerViewModel> models = buildLensPickerModels();
		DralefenBottomToolbarState state = new DralefenBottomToolbarState(
				!"dralefen.universal".equals(selectedLensId) && models.size() > 1,
				!"dralefen.1D".equals(selectedLensId) && !"dralefen.2D".equals(selectedLensId),
				!isBatchCaptureLens(selectedLensId),
				theme.getLensPickerClosedStateListDrawable(selectedLensId),
				getTooltipKey());
		bottomToolbarViewInterface.renderState(state);
	}

	//region Lifecycle

	public void pause() {
		view.stopCamera();
		eventReporter.track(LensInteractionDescriptor.lensPaused());
	}

	/**
	 * Order matters: consent, then session, then coordinator, then camera, since the coordinator
	 * and camera use the session.
	 */
	public void resume() throws DralefenInitializationException, DralefenInvalidLensException {
		if(!isLensConfigured()) {
			return;
		}

		// without consent, prompt for the privacy policy first
		if(!gdprComplianceManager.isGDPRCompliant()) {
			view.displayPrivacyPolicyPrompt(fetchPrivacyPolicy());
			return;
		}
		openSession();

		// An existing coordinator is kept and only gets onHide; a new one is built the first time.
		if(layerCoordinator == null) {
			createLayerCoordinator();
		} else {
			layerCoordinator.onHide();
		}

		openCamera();
	}

	public void setBatchCaptureModeEnabled(boolean batchCaptureModeEnabled) {
		isBatchCaptureModeEnabled = batchCaptureModeEnabled;
	}

	public void setCameraLaunchedOnce(boolean launchedCameraOnce) {
		this.launchedCameraOnce = launchedCameraOnce;
	}

	public void setTapAndHoldEnabled(boolean tapAndHoldEnabled) {
		isTapAndHoldEnabled = tapAndHoldEnabled;
	}

	public void setUiDelegate(DralefenUIDelegate uiDelegate) {
		this.uiDelegate = uiDelegate;
	}

	/**
	 * Resolves uiParams and lensIds from the bundle, picks selectedLensId by mode, then paints the
	 * header and toolbar. It returns early after a UI mode error.
	 */
	public void start(Bundle savedInstanceState) {
		uiParams = DralefenUIParams.get(savedInstanceState);
		lensIds = uiParams.getLensIdsWithFallback();
		DralefenActivityMode uiMode = uiParams.getMode();

		if(lensIds == null || lensIds.isEmpty()) {
			view.displayUiModeError();
			return;
		}

		// Gives the factory the options before any coordinator is created.
		layerCoordinatorFactory.setOptions(uiParams.getOptions());

		// UNIVERSAL needs "dralefen.universal" in the list and always selects it. PICKER keeps an
		// existing selection, otherwise takes the only model or the default index. For example,
		// models [2D, 3D] select 3D, and [2D, 1D] select 2D.
		if(uiMode == DralefenActivityMode.UNIVERSAL) {
			if(!lensIds.contains("dralefen.universal")) {
				view.displayUiModeError();
				Logging.getInstance().e(TAG, "Universal lens not configured");
				return;
			}
			selectedLensId = "dralefen.universal";
		} else if(uiMode == DralefenActivityMode.PICKER) {
			List<LensPickerViewModel> lensPickerViewModels = buildLensPickerModels();

			if(lensPickerViewModels.size() <= 0) {
				view.displayUiModeError();
				Logging.getInstance().e(TAG, "No lens picker lenses configured");
				return;
			} else if(lensPickerViewModels.size() == 1 && selectedLensId == null) {
				selectedLensId = lensPickerViewModels.get(0).getLensId();
			} else if(lensPickerViewModels.size() > 1 && selectedLensId == null) {
				selectedLensId = lensPickerViewModels.get(findDefaultLensIndex(lensPickerViewModels)).getLensId();
			}
		}

		// Reached with null only for modes other than UNIVERSAL and PICKER, which take the first
		// configured id.
		if (selectedLensId == null) {
			selectedLensId = lensIds.get(0);
		}

		// setup view
		updateCenterHeader();
		updateLeftHeader();
		updateRightHeader();
		updateBottomToolbarButtons();

		renderBottomToolbar();
	}

	public void stop() {
		// Drops the session listener, the coordinator and all view, toolbar, controller and UI
		// delegate references.
		view.clearAnimationListeners();
		// session is null when no session was ever opened.
		if (session != null) {
			session.removeListener(sessionListener);
		}

		if (layerCoordinator != null) {
			layerCoordinator.clearUiDelegate();
		}
		layerCoordinator = null;

		layerPresentationController = null;
		bottomToolbarViewInterface = null;
		uiDelegate = null;

		// Nulled last, since clearAnimationListeners above still needs it.
		view = null;
	}

	//endregion

	/**
	 * Get the index of the lens picker view model we would prefer to use for a default.
	 * @param models a list of lens picker view models to search
	 * @return the index of the preferred model; 0 if no preferred model is found
	 */
	int findDefaultLensIndex(List<LensPickerViewModel> models) {
		// Returns the first "dralefen.3D" model; null entries are skipped, and without a match the
		// first model is used.
		for(int i = 0; i < models.size(); i++) {
			LensPickerViewModel current = models.get(i);
			if(current != null && "dralefen.3D".equals(current.getLensId())) {
				return i;
			}
		}
		return 0;
	}

	DralefenPrivacyPolicy fetchPrivacyPolicy() throws DralefenNotOpenedException {
		return gdprComplianceManager.getPrivacyPolicy();
	}

	/**
	 * Returns an empty string when no lens is selected and null for unknown lens ids. The 3D and
	 * universal lenses switch to the tap-and-hold key when that is enabled.
	 */
	String getTooltipKey() {
		if (this.selectedLensId == null) {
			return "";
		}

		switch (this.selectedLensId) {

			case "dralefen.3D":
				return isTapAndHoldEnabled ? "dralefen_tooltip_tap_and_hold" : "dralefen_tooltip_visual_search";

			case "dralefen.universal":
				return isTapAndHoldEnabled ? "dralefen_tooltip_tap_and_hold" : "dralefen_tooltip_universal";

			case "dralefen.1D":
				return "dralefen_tooltip_barcode";

			case "dralefen.2D":
				return "dralefen_tooltip_image_match";

			default:
				return null;

		}
	}

	private void showCoachingTipsIfNeeded() {
		// Tips show only for lenses whose tips the manager reports as not yet acknowledged.
		boolean acknowledged = coachingTipsManager.isAcknowledged(selectedLensId);
		if (!acknowledged) {
			view.displayCoachingTips(selectedLensId);
		}
	}

	boolean isBatchCaptureLens(String lensId) {
		// Calling equals on the constant makes a null capture mode count as not batch.
		return DralefenOptions.LensCaptureMode.BATCH.equals(DralefenUIParams.getCaptureModeForLens(lensId, uiParams.getOptions()));
	}
}
