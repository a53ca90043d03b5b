/*
 * Immutable holder that pairs a layer fragment with its drawer configuration and its expanded and
 * visible flags. All four values are fixed by the constructor and have no setters; changing a
 * layer means building a new DralefenLayer.
 */
package it.dralefen.sdk.internal;

final class DralefenLayer {
    private final DralefenDrawerConfiguration drawerConfiguration;
    private final DralefenLayerFragmentStub fragment;
    private final boolean expanded;
    private final boolean visible;

    DralefenLayer(DralefenLayerFragmentStub fragment, DralefenDrawerConfiguration drawerConfiguration, boolean expanded, boolean visible) {
        this.fragment = fragment;
        this.drawerConfiguration = drawerConfiguration;
        this.expanded = expanded;
        this.visible = visible;
    }

    DralefenDrawerConfiguration getDrawerConfiguration() {
        return drawerConfiguration;
    }

    DralefenLayerFragmentStub getFragment() {
        return fragment;
    }

    boolean isExpanded() {
        return expanded;
    }

    boolean isVisible() {
        return visible;
    }
}
