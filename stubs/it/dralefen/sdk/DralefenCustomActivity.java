/*
 * Stand-in for the visual-search SDK's public API (not served by a registry): only the members the
 * app calls. See Dralefen for what the stand-in does.
 */
package it.dralefen.sdk;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

/** The app's screen for search results; the SDK asks it which of its default layers to show. */
public abstract class DralefenCustomActivity extends AppCompatActivity {

    public void didOpenSession(DralefenSession session) {
    }

    public boolean shouldDisplayDefaultListLayerForItems(List<DralefenItemDescriptor> itemDescriptors) {
        return true;
    }

    public boolean shouldDisplayDefaultItemDetailLayerForItem(DralefenItemDescriptor itemDescriptor) {
        return true;
    }
}
