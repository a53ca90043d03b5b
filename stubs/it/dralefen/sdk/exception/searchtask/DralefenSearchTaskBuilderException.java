/*
 * Stand-in for the visual-search SDK's public API (not served by a registry): only the members the
 * app calls. See Dralefen for what the stand-in does.
 */
package it.dralefen.sdk.exception.searchtask;

public class DralefenSearchTaskBuilderException extends Exception {
    public DralefenSearchTaskBuilderException() {
    }

    public DralefenSearchTaskBuilderException(String message) {
        super(message);
    }
}
