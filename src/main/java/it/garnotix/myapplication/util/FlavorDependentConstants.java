package it.garnotix.myapplication.util;

/**
 * Constants that vary upon the chosen build flavor.
 */
public class FlavorDependentConstants {

    /**
     * The value is specific to the build flavor. Each flavor sets its own.
     */
    public static final String APP_NAMESPACE = "it.garnotix.selfblue2.tucafe";
}
