/*
 * Stand-in for the visual-search SDK's public API (not served by a registry): only the members the
 * app calls. See Dralefen for what the stand-in does.
 */
package it.dralefen.sdk.exception;

public class DralefenError {
    private final String message;

    public DralefenError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DralefenError: " + message;
    }
}
