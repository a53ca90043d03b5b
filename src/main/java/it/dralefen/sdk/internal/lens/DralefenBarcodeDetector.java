/*
 * Runs Google Mobile Vision barcode detection on raw NV21 camera frames. Each frame is
 * JPEG-compressed, decoded into a Bitmap, wrapped in a vision Frame and handed to the
 * BarcodeDetector, and each barcode found becomes a BarcodeDetectorResult. The detector is built
 * once in the constructor and used by every call until release clears it.
 */
package it.dralefen.sdk.internal.lens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DralefenBarcodeDetector implements DralefenDetector {
    private BarcodeDetector detector;

    /**
     * The detector is built from the application context rather than the context passed in;
     * barcodeFormats goes straight to the builder.
     */
    DralefenBarcodeDetector(Context context, int barcodeFormats) {
        detector = new BarcodeDetector.Builder(context.getApplicationContext())
                .setBarcodeFormats(barcodeFormats)
                .build();
    }

    private Bitmap yuvToBitmap(byte[] frameData, int dataWidth, int dataHeight) {
        YuvImage yuv = new YuvImage(frameData, ImageFormat.NV21, dataWidth, dataHeight, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compression covers the whole frame, from (0,0) to (width,height), at JPEG quality 50;
        // the frame data must be NV21 and match the given dimensions.
        yuv.compressToJpeg(new Rect(0, 0, dataWidth, dataHeight), 50, out);
        byte[] imageBytes = out.toByteArray();
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }

    @Override
    public List<DetectorResult> getDetectorResultsFromFrameData(byte[] frameData, int width,
                                                                int height) {
        List<DetectorResult> results = new ArrayList<>();

        // Returns an empty list when the vision detector is not operational or no frame was given,
        // before any conversion work is done.
        if (!detector.isOperational()) return results;
        if (frameData == null) return results;

        Bitmap image = yuvToBitmap(frameData, width, height);
        Frame frame = new Frame.Builder().setBitmap(image).build();

        SparseArray<Barcode> barcodes;
        try {
            barcodes = detector.detect(frame);
        } catch (Exception ex) {
            barcodes = new SparseArray<>();
        }

        List<Barcode> bl = toBarcodeList(barcodes);

        if (bl != null) {
            for (Barcode b : bl) {
                results.add(new BarcodeDetectorResult(b));
            }
        }

        // Recycling frees the per-frame bitmap's pixel memory; the results hold only Barcode
        // objects, not the bitmap.
        image.recycle();

        return results;
    }

    @Override
    public void release() {
        detector.release();
        detector = null;
    }

    /**
     * Copies the SparseArray's values in index order; a null array gives null rather than an empty
     * list.
     */
    private List<Barcode> toBarcodeList(SparseArray<Barcode> array) {
        List<Barcode> bl = null;
        if (array != null) {
            bl = new ArrayList<>(array.size());
            for (int i = 0; i < array.size(); i++) {
                bl.add(array.valueAt(i));
            }
        }
        return bl;
    }
}
