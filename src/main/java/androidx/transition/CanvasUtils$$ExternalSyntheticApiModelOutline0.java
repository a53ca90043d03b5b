/*
 * Static one-line helpers that either construct Android platform builders and objects (ad services
 * measurement and topics requests, job content triggers, WebView tracing config) or forward a call
 * to a ViewPager2; they keep no state, so they can be called in any order.
 */
package androidx.transition;

import android.adservices.measurement.WebSourceRegistrationRequest;
import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.adservices.topics.GetTopicsRequest;
import android.app.job.JobInfo;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.TracingConfig;

import androidx.viewpager2.widget.ViewPager2;

import java.util.List;

public final class CanvasUtils$$ExternalSyntheticApiModelOutline0 {
    /**
     * Hands the list and URI straight to the builder's constructor, so its argument checks apply
     * unchanged.
     */
    public static WebSourceRegistrationRequest.Builder m(List list, Uri uri) {
        return new WebSourceRegistrationRequest.Builder(list, uri);
    }

    /**
     * Same as the source variant above, but for trigger registration.
     */
    public static WebTriggerRegistrationRequest.Builder m_3(List list, Uri uri) {
        return new WebTriggerRegistrationRequest.Builder(list, uri);
    }

    public static GetTopicsRequest.Builder m() {
        return new GetTopicsRequest.Builder();
    }

    /**
     * The flags are the trigger's, such as notifying for descendant URIs too.
     */
    public static JobInfo.TriggerContentUri m(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    public static void m_5() {
    }

    public static TracingConfig.Builder m_4() {
        return new TracingConfig.Builder();
    }

    public static void m(ViewPager2 viewPager2, Context context, int[] styleable, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        // Forwards all six arguments in their original order to the View method that records
        // styled attribute data.
        viewPager2.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }

    public static void m$1() {
    }

    public static void m$2() {
    }

    public static void m$3() {
    }
}
