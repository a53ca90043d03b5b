/*
 * Stand-in for the visual-search SDK's public API (not served by a registry): only the members the
 * app calls. See Dralefen for what the stand-in does.
 */
package it.dralefen.sdk;

public abstract class DralefenSearchResponseUpdate {
    public static class JobCreated extends DralefenSearchResponseUpdate {
    }

    public static class ImageUploaded extends DralefenSearchResponseUpdate {
    }

    public static class TagFound extends DralefenSearchResponseUpdate {
    }

    public static class ResultsReceived extends DralefenSearchResponseUpdate {
    }
}
