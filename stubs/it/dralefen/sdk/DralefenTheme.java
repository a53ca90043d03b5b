/*
 * Stand-in for the visual-search SDK's public API (not served by a registry): only the members the
 * app calls. See Dralefen for what the stand-in does.
 */
package it.dralefen.sdk;

import java.util.HashMap;
import java.util.Map;

public class DralefenTheme {
    private final Map<String, Object> appearance = new HashMap<>();

    public void setAppearanceStyle(String key, Object style) {
        appearance.put(key, style);
    }

    public Object getAppearanceStyle(String key) {
        return appearance.get(key);
    }
}
