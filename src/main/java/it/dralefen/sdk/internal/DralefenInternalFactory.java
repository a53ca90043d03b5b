/*
 * Builds a new DralefenInternalImpl on every call, caching nothing. The server config either comes
 * from ServerConfigBuilder, using an environment and a legacy flag, or is passed in ready-made by
 * the caller.
 */
package it.dralefen.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.dralefen.sdk.DralefenEnvironment;
import it.dralefen.sdk.DralefenServerConfig;

public class DralefenInternalFactory {
	/**
	 * Reads the "DralefenLabsUseLegacyConfig" flag from the default shared preferences to choose
	 * legacy or current server config. A missing flag means false.
	 */
	public DralefenInternal createDralefenInternal(Context context, DralefenEnvironment environment) {
		assert (null != context);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean shouldUseLegacyConfig = pref.getBoolean("DralefenLabsUseLegacyConfig", false);

		DralefenServerConfig dralefenServerConfig = new ServerConfigBuilder(environment, shouldUseLegacyConfig).build();

		return new DralefenInternalImpl(context, dralefenServerConfig);
	}

	/**
	 * Skips the shared-preferences lookup entirely and uses the given config as it is.
	 */
	public DralefenInternal createDralefenInternal(Context context, DralefenServerConfig dralefenServerConfig) {
		assert (null != context);
		assert (null != dralefenServerConfig);

		return new DralefenInternalImpl(context, dralefenServerConfig);
	}
}
