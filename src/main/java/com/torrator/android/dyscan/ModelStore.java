/*
 * Reads the model and detection settings saved in encrypted form to app-private files, and holds
 * the SharedPreferences where ModelLoader finds its ETag. Both loaders decrypt with a CipherHelper
 * that is created only on API 18 and later. On older devices nothing saved can be read, and each
 * loader returns null.
 */
package com.torrator.android.dyscan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Abstracts data storage (model and configuration payloads) and key-value collection for model fetches.
 */
final class ModelStore {
    ModelStore(Context context) {
        this.context = context;
        // MODE_PRIVATE keeps this preferences file readable only by this app.
        prefs = context.getSharedPreferences("com.torrator.android.dyscan.config", Context.MODE_PRIVATE);
        // Below API 18 cipher stays null, and both load methods then return null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            cipher = CipherHelper.getInstance(context);
        }
    }

    /**
     * Returns the model saved in local storage, or null if it cannot be read.
     */
    ByteBuffer loadModel() {
        if (cipher == null) {
            return null;
        }
        try {
            // A missing file raises FileNotFoundException, which is an IOException, so a first run
            // with nothing saved returns null.
            return Buffers.toByteBuffer(cipher.decrypt(context.openFileInput("dyscan_model.jet")));
        } catch (IOException exception) {
            Logger.logError();
            return null;
        }
    }

    /**
     * Returns the configuration block saved in local storage, or null if it cannot be read.
     */
    DetectionConfig loadConfig() {
        if (cipher == null) {
            return null;
        }
        try {
            // The decrypted bytes follow a fixed layout read in this exact order: an int length
            // and that many bytes of helper text, then a float vertical offset. Next come a
            // length-prefixed animation name, four floats, and finally a length-prefixed anchoring
            // name.
            byte[] bytes = cipher.decrypt(context.openFileInput("dyscan_config"));
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));

            byte[] helperBytes = new byte[data.readInt()];
            data.read(helperBytes);
            String helperText = new String(helperBytes);

            float verticalOffset = data.readFloat();

            byte[] cardNumberBytes = new byte[data.readInt()];
            data.read(cardNumberBytes);
            // The stored name must match a CardAnimation constant exactly; otherwise valueOf
            // throws IllegalArgumentException, which the IOException handler does not catch.
            DetectionConfig.CardAnimation cardNumberAnimation = DetectionConfig.CardAnimation.valueOf(new String(cardNumberBytes));

            // The four floats come in the same order the TorchThreshold constructor takes them:
            // ambient on, ambient off, brightness on, brightness off.
            float onAmbient = data.readFloat();
            float offAmbient = data.readFloat();
            float onBrightness = data.readFloat();
            float offBrightness = data.readFloat();
            DetectionConfig.TorchThreshold torchThreshold = new DetectionConfig.TorchThreshold(onAmbient, offAmbient, onBrightness, offBrightness);

            byte[] anchoringFeatureBytes = new byte[data.readInt()];
            data.read(anchoringFeatureBytes);
            DetectionConfig.TorchAnchoring torchAnchoringFeature = DetectionConfig.TorchAnchoring.valueOf(new String(anchoringFeatureBytes));
            data.close();

            return new DetectionConfig(helperText, verticalOffset, cardNumberAnimation, torchThreshold, torchAnchoringFeature);
        } catch (IOException exception) {
            Logger.logError();
            return null;
        }
    }

    Context context;

    SharedPreferences prefs;

    CipherHelper cipher;
}
