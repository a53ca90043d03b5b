/*
 * Supplies the scanning model and detection settings from three sources: a copy saved by
 * ModelStore, the model.jet asset bundled with the app, and the fraud API reached through
 * ApiClient. loadModel prefers the saved copy and falls back to memory-mapping the asset through
 * mapFile. fetchConfig reads the last ETag from the store's preferences, decrypts it with the
 * store's cipher and sends it with the config request. It then turns the JSON reply into a
 * ConfigPayload holding the new ETag, optional model bytes and a DetectionConfig. defaultConfig
 * builds a fixed set of settings without touching the network or storage.
 */
package com.torrator.android.dyscan;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides access to the model and configuration, allowing them to be fetched from the API, or
 * falls-back onto locally-available or previously-downloaded copies.
 */
final class ModelLoader {
    ModelLoader(ApiClient client, Context context) {
        api = client;
        // The store shares this context, and fetchConfig reads both its prefs and its cipher, so
        // it has to exist before any fetch.
        store = new ModelStore(context);
        this.context = context;
    }

    /**
     * Returns the most up-to-date model. Will load from local storage if available, else from the bundled asset.
     */
    ByteBuffer loadModel() {
        // A null here covers both a missing saved file and a device without a cipher, so either
        // case drops to the bundled asset.
        ByteBuffer saved = store.loadModel();
        if (saved != null) {
            return saved;
        }
        // This can still return null if the asset cannot be opened or mapped, so callers must
        // handle a null buffer.
        return loadBundledModel();
    }

    /**
     * Returns the built-in default configuration block.
     *
     * @param lang the language code for the user's configuration.
     */
    DetectionConfig defaultConfig(String lang) {
        // Only "es" and "pt" pick translated helper text; any other code, such as "fr", gets
        // English. lang must not be null, since equals is called on it.
        String helperText = lang.equals("es") ? context.getString(R.string.dyscan_scan_your_card_es) :
                lang.equals("pt") ? context.getString(R.string.dyscan_scan_your_card_pt) :
                        context.getString(R.string.dyscan_scan_your_card_en);

        DetectionConfig.CardAnimation cardNumberAnimation = DetectionConfig.CardAnimation.NONE;

        // The four thresholds are passed as ambientOn, ambientOff, brightnessOn, brightnessOff,
        // the same order fetchConfig and ModelStore.loadConfig use.
        float ambientOn = 150.0f;
        float ambientOff = 300.0f;
        float brightnessOn = 65.0f;
        float brightnessOff = 150.0f;
        DetectionConfig.TorchThreshold torchThreshold = new DetectionConfig.TorchThreshold(ambientOn, ambientOff, brightnessOn, brightnessOff);
        DetectionConfig.TorchAnchoring anchoringFeature = DetectionConfig.TorchAnchoring.LAST_AMBIENT_LIGHT;

        // 15.0f is the helper text vertical offset, the value fetchConfig otherwise reads from
        // helperTextVerticalOffset.
        return new DetectionConfig(helperText, 15.0f, cardNumberAnimation, torchThreshold, anchoringFeature);
    }

    /**
     * Maps the model bundled in the app's assets.
     */
    ByteBuffer loadBundledModel() {
        try {
            // openFd only works for assets stored uncompressed in the APK and throws an
            // IOException otherwise, which ends in a null return. The descriptor points into the
            // APK file, so its offset and length are needed to map just the asset.
            AssetFileDescriptor fd = context.getResources().getAssets().openFd("model.jet");
            return mapFile(new FileInputStream(fd.getFileDescriptor()), fd);
        } catch (IOException exception) {
            Logger.logError();
            return null;
        }
    }

    /**
     * Value holder for relevant values in a response to fetch model updates (usually from server).
     */
    static final class ConfigPayload {
        ConfigPayload(String etag, byte[] model, DetectionConfig config) {
            this.etag = etag;
            this.model = model;
            this.config = config;
        }

        String etag;

        byte[] model;

        DetectionConfig config;
    }

    ModelStore store;

    private Context context;

    /**
     * With a descriptor, only the range from its start offset for its declared length is mapped.
     * With null, the whole file is mapped from offset 0 to the channel's size.
     */
    private static ByteBuffer mapFile(FileInputStream stream, AssetFileDescriptor nullableFd) {
        try {
            FileChannel fc = stream.getChannel();
            long startOffset = 0;
            long declaredLength = fc.size();
            if (nullableFd != null) {
                startOffset = nullableFd.getStartOffset();
                declaredLength = nullableFd.getDeclaredLength();
            }
            MappedByteBuffer mappedByteBuffer = fc.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
            // A mapped buffer stays valid after its channel is closed, so closing the channel and
            // descriptor here does not invalidate the returned buffer.
            fc.close();
            if (nullableFd != null) {
                nullableFd.close();
            }
            return mappedByteBuffer;
        } catch (IOException exception) {
            Logger.logError();
            return null;
        }
    }

    private ApiClient api;

    /**
     * Fetches the configuration (and possibly a new model) from the API.
     * Returns null on network failure or parse error.
     */
    ConfigPayload fetchConfig(String lang) {
        // The ETag is kept in preferences as Base64 of encrypted bytes, so it is decoded and
        // decrypted back to text before being sent.
        String prevETag = store.prefs.getString("etag", null);
        if (prevETag != null) {
            byte[] decrypted = store.cipher.decrypt(new ByteArrayInputStream(Base64.decode(prevETag, Base64.DEFAULT)));
            prevETag = new String(decrypted);
        }

        // lang is appended to the query string as given, without escaping. A 204 reply yields a
        // response with a null body, and a failed request yields null; both end in the null return
        // below.
        ApiClient.ApiResponse response = api.request("/config?buildOS=android&lang=" + lang, "GET", null, prevETag);

        if (response != null && response.body != null) {
            try {
                // A JSON null model leaves newModelBytes null, meaning no new model. A missing
                // "model" key instead throws JSONException, as does any missing key below, and the
                // whole fetch returns null.
                byte[] newModelBytes = response.body.get("model") != JSONObject.NULL ? Base64.decode(response.body.getString("model"), Base64.DEFAULT) : null;
                String helperText = response.body.getString("helperText");
                float helperTextOffset = (float) response.body.getDouble("helperTextVerticalOffset");

                DetectionConfig.CardAnimation cardNumberAnimation = DetectionConfig.CardAnimation.parse(response.body.getString("cardNumberAnimation"));

                JSONObject thresholds = response.body.getJSONObject("torchThreshold");
                float ambientOn = (float) thresholds.getDouble("ambientOn");
                float ambientOff = (float) thresholds.getDouble("ambientOff");
                float brightnessOn = (float) thresholds.getDouble("brightnessOn");
                float brightnessOff = (float) thresholds.getDouble("brightnessOff");
                DetectionConfig.TorchThreshold torchThreshold = new DetectionConfig.TorchThreshold(ambientOn, ambientOff, brightnessOn, brightnessOff);
                DetectionConfig.TorchAnchoring torchAnchoring = DetectionConfig.TorchAnchoring.parse(response.body.getString("torchAnchoringFeature"));

                DetectionConfig config = new DetectionConfig(helperText, helperTextOffset, cardNumberAnimation, torchThreshold, torchAnchoring);

                // The ETag from this reply travels in the payload alongside the parsed config.
                return new ConfigPayload(response.etag, newModelBytes, config);
            } catch (JSONException exception) {
                Logger.logError();
            }
        }
        return null;
    }
}
