package it.dralefen.sdk.helpers;

import it.dralefen.sdk.DralefenEnvironment;

import javax.annotation.Nullable;

/** Helper class for selecting the environment.
 * */
final public class DralefenEnvironmentHelper {

    /* Live environment */
    private static DralefenEnvironment environment = DralefenEnvironment.PRODUCTION;

    private DralefenEnvironmentHelper() {}

    public static DralefenEnvironment getEnvironment() {
        return environment;
    }

    /** Sets Dralefen env to live or test
     * @param environment desired Dralefen environment
     * */
    public static void setEnvironment(@Nullable DralefenEnvironment environment) {
        DralefenEnvironmentHelper.environment = environment == null ? DralefenEnvironment.PRODUCTION : environment;
    }
}
