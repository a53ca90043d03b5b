/*
 * Stand-in for Adobe Mobile Core / Campaign Classic (not served by a registry): only the members
 * the app calls. See CampaignClassic.
 */
package com.adobe.marketing.mobile;

public interface AdobeCallback<T> {
    void call(T value);
}
