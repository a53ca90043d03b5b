/*
 * Builds analytics event descriptors in the "Camera Interaction" category, one static factory per
 * action label.
 */
package it.dralefen.sdk.internal;

import it.dralefen.sdk.internal.analytics.BaseEventDescriptor;

/**
 * Every factory returns a new instance whose action text ends in "- tap" for user taps or "-
 * detected" for zoom changes.
 */
class CameraInteractionDescriptor extends BaseEventDescriptor {
    
    protected CameraInteractionDescriptor(String action) {
        super(action);
    }

    @Override
    public String getCategory() {
        return "Camera Interaction";
    }

    static CameraInteractionDescriptor captureImage() {
        return new CameraInteractionDescriptor("Capture Image - tap");
    }

    static CameraInteractionDescriptor flashOff() {
        return new CameraInteractionDescriptor("Flash Off - tap");
    }

    static CameraInteractionDescriptor flashOn() {
        return new CameraInteractionDescriptor("Flash On - tap");
    }

    static CameraInteractionDescriptor focus() {
        return new CameraInteractionDescriptor("Focus - tap");
    }

    static CameraInteractionDescriptor zoomIn() {
        return new CameraInteractionDescriptor("Zoom In - detected");
    }

    static CameraInteractionDescriptor zoomOut() {
        return new CameraInteractionDescriptor("Zoom Out - detected");
    }
}
