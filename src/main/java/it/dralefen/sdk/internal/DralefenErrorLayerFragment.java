/*
 * Shows an error screen whose error code, headline, subtitle, alert icon and two optional images
 * follow observable values on a DralefenErrorLayerViewModel. The layout is inflated in
 * onCreateView, and its views are looked up and tinted from the theme in onViewCreated. The six
 * observers are attached in onResume and detached in onPause, so updates reach the views only
 * while the fragment is resumed. The close button reports a layer event to the event delegate, and
 * attaching sends the themed error title to the layer listener.
 */
package it.dralefen.sdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.dynatrace.android.callback.Callback;

import it.dralefen.sdk.R;

/**
 * Error layer. It shows the code, headline, subtitle and images held by a
 * DralefenErrorLayerViewModel, and binds to them only while resumed.
 */
public class DralefenErrorLayerFragment extends DralefenBaseLayerFragment {


    //region Attributes

    // Properties

    protected final DralefenThemeImpl theme = DralefenThemeImpl.getInstance();

    // View elements

    AppCompatImageView alertImageView;
    AppCompatImageView searchErrorImageView;
    AppCompatImageView systemErrorImageView;
    FrameLayout closeButton;

    /**
     * Filled in onViewCreated, and the observers below write to these directly, so binding starts
     * only at resume, after the views exist.
     */
    TextView errorCodeView;
    TextView errorHeadlineView;
    TextView errorSubtitleView;

    // Listeners

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The click body is wrapped in enter and exit calls, and the exit sits in finally so
            // it still runs if the delegate throws.
            Callback.onClick_ENTER(view);
            try {
                // Listeners match on the id "dralefen.error.button.ok". Changing it breaks anyone
                // handling the close action.
                eventDelegate.onLayerEvent(new DralefenLayerEvent(DralefenErrorLayerFragment.this, "dralefen.error.button.ok", null));
            } finally {
                Callback.onClick_EXIT();
            }
        }
    };

    //endregion


    //region @Override

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // No listener may be set at attach time, and then the title is simply not pushed.
        if(layerListener != null) {
            layerListener.onTitleUpdate(theme.getLayerErrorTitle());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_dralefen_error_layer, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The instanceof check skips unbinding for any other view model type and for a null one,
        // which mirrors onResume so each add has a matching remove.
        if(this.viewModel instanceof DralefenErrorLayerViewModel) {
            ((DralefenErrorLayerViewModel)viewModel).getIsSystemError().removeObserver(isSystemErrorObserver);
            ((DralefenErrorLayerViewModel)viewModel).getSearchErrorImage().removeObserver(searchErrorImageObserver);
            ((DralefenErrorLayerViewModel)viewModel).getSystemErrorImage().removeObserver(systemErrorImageObserver);
            ((DralefenErrorLayerViewModel)viewModel).getErrorCode().removeObserver(errorCodeObserver);
            ((DralefenErrorLayerViewModel)viewModel).getErrorHeadline().removeObserver(errorHeadlineObserver);
            ((DralefenErrorLayerViewModel)viewModel).getErrorSubtitle().removeObserver(errorSubtitleObserver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Binding here rather than in onViewCreated keeps the observers active only between resume
        // and pause. Every add here needs its remove in onPause, or the observer stays registered
        // after the fragment pauses.
        if(this.viewModel instanceof DralefenErrorLayerViewModel) {
            ((DralefenErrorLayerViewModel)viewModel).getIsSystemError().addObserver(isSystemErrorObserver);
            ((DralefenErrorLayerViewModel)viewModel).getSearchErrorImage().addObserver(searchErrorImageObserver);
            ((DralefenErrorLayerViewModel)viewModel).getSystemErrorImage().addObserver(systemErrorImageObserver);
            ((DralefenErrorLayerViewModel)viewModel).getErrorCode().addObserver(errorCodeObserver);
            ((DralefenErrorLayerViewModel)viewModel).getErrorHeadline().addObserver(errorHeadlineObserver);
            ((DralefenErrorLayerViewModel)viewModel).getErrorSubtitle().addObserver(errorSubtitleObserver);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        alertImageView = view.findViewById((R.id.dralefenErrorLayer_imageView_alert));
        searchErrorImageView = view.findViewById((R.id.dralefenErrorLayer_imageView_searchError));
        systemErrorImageView = view.findViewById((R.id.dralefenErrorLayer_imageView_systemError));
        closeButton = view.findViewById(R.id.dralefenErrorLayer_viewGroup_closeButton);
        TextView closeTextView = view.findViewById((R.id.dralefenErrorLayer_textView_close));

        errorCodeView = view.findViewById((R.id.dralefenErrorLayer_textView_errorCode));
        errorHeadlineView = view.findViewById((R.id.dralefenErrorLayer_textView_errorHeadline));
        errorSubtitleView = view.findViewById((R.id.dralefenErrorLayer_textView_errorSubtitle));

        errorCodeView.setTextColor(theme.getErrorLayerErrorCodeColor());

        // SRC_IN replaces the background's colors with the theme error color while keeping its
        // shape and transparency.
        alertImageView.getBackground().setColorFilter(theme.getGlobalErrorColor(), PorterDuff.Mode.SRC_IN);

        // The same SRC_IN tint, with the accent color, applied to the close button background.
        closeButton.getBackground().setColorFilter(theme.getGlobalAccentColor(), PorterDuff.Mode.SRC_IN);

        closeButton.setOnClickListener(closeClickListener);
    }

    @Override
    public String getLayerId() {
        // A constant id, returned the same for every instance of this layer.
        return "dralefen.layer.default.error";
    }

    //endregion

    //region Observers

    private DralefenViewModelObserver<Boolean> isSystemErrorObserver = new DralefenViewModelObserver<Boolean>() {
        @Override
        public void onChanged(Boolean err) {
            // Null counts as not a system error: true hides the alert icon, while false or null
            // shows it.
            alertImageView.setVisibility((err!=null && err) ? View.GONE : View.VISIBLE);
        }
    };

    private DralefenViewModelObserver<Bitmap> searchErrorImageObserver = new DralefenViewModelObserver<Bitmap>() {
        @Override
        public void onChanged(Bitmap image) {
            searchErrorImageView.setImageBitmap(image);
            // A null bitmap clears the image and also collapses the view with GONE, so it takes no
            // space in the layout.
            searchErrorImageView.setVisibility(image != null ? View.VISIBLE : View.GONE);
        }
    };

    private DralefenViewModelObserver<Bitmap> systemErrorImageObserver = new DralefenViewModelObserver<Bitmap>() {
        @Override
        public void onChanged(Bitmap image) {
            systemErrorImageView.setImageBitmap(image);
            systemErrorImageView.setVisibility(image != null ? View.VISIBLE : View.GONE);
        }
    };

    private DralefenViewModelObserver<Integer> errorCodeObserver = new DralefenViewModelObserver<Integer>() {
        @Override
        public void onChanged(Integer s) {
            // A null code is shown as 0. For example, code 404 is passed as the single argument to
            // the format string from resources.
            errorCodeView.setText(String.format(getString(R.string.dralefen_debug_layer_error_errorCode), s!=null ? s : 0));
        }
    };

    private DralefenViewModelObserver<String> errorHeadlineObserver = new DralefenViewModelObserver<String>() {
        @Override
        public void onChanged(String s) {
            errorHeadlineView.setText(s);
        }
    };

    private DralefenViewModelObserver<String> errorSubtitleObserver = new DralefenViewModelObserver<String>() {
        @Override
        public void onChanged(String s) {
            errorSubtitleView.setText(s);
        }
    };

    //endregion

}
