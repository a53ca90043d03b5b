/*
 * Stand-in for the visual-search SDK's public API (not served by a registry): only the members the
 * app calls. See Dralefen for what the stand-in does.
 */
package it.dralefen.sdk;

import android.graphics.Bitmap;

import it.dralefen.sdk.exception.searchtask.DralefenSearchTaskBuilderException;

public class DralefenSearchRequest {
    private final Bitmap bitmap;

    private DralefenSearchRequest(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static class Builder {
        private Bitmap bitmap;

        public Builder bitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        /** A request needs an image. */
        public DralefenSearchRequest build() throws DralefenSearchTaskBuilderException {
            if (bitmap == null) {
                throw new DralefenSearchTaskBuilderException("A search request needs an image");
            }
            return new DralefenSearchRequest(bitmap);
        }
    }
}
