/*
 * Holds application-wide settings in public static fields, set by defaults in code, by
 * Activator.initialize for the directories, and from the properties file named by configFile.
 * loadConfig copies eight keys from that file into fields, and saveConfig writes the same eight
 * back by merging them into the file's existing contents. Both go through FileManager and log an
 * IOException instead of throwing it.
 */
package it.oberon.eem;

import it.oberon.eem.file.FileManager;
import it.oberon.eem.logUtils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public final class AppConfig
{
    public static String productName = "ExplorerEmbedded";
    public static String version     = "2.0.2.0";
    public static String buildDate   = "05/10/2017";

    public static String installDir  = "";
    public static String resourcesDir  = "";
    public static String binDir      = "";

    public static String serviceName    = "";
    public static String serviceDescription = "";
    public static String serviceLabel   = "";
    public static String serviceHost    = "";
    public static String serviceUser    = "";

    public static String configFile     = "";
    public static String localAddress   = "";

    public static String serviceGuid    = "";

    public static String userCode       = "";

    public static String configVersion     = "";

    public static String port       = "";
    public static String community  = "";
    public static String snmpVersion= "5";

    public static String configStatus  = "";

    public static String logEnabled = "";
    public static String started = "";
    
    public static String javaHome = "/System/Library/Frameworks/JavaVM.framework/Home";
    
    public static void loadConfig() {

        try {

            // reading configuration file
            Properties props = FileManager.loadProperties(AppConfig.configFile);

            // getProperty returns null for a missing key, so any of these fields can become null
            // after a load.
            AppConfig.userCode            = props.getProperty("USER_CODE");
            AppConfig.serviceGuid         = props.getProperty("SERVICE_GUID");
            AppConfig.configVersion       = props.getProperty("VERSION");
            AppConfig.port                = props.getProperty("PORT");
            AppConfig.community           = props.getProperty("COMMUNITY");
            AppConfig.logEnabled          = props.getProperty("LOG_ENABLED");
            AppConfig.configStatus        = props.getProperty("CONFIG_STATUS");
            AppConfig.started        	  = props.getProperty("STARTED");

            // Only the exact lowercase values true or false change the logger; any other value,
            // including null, leaves Logger.enabled as it was.
            if ("true".equals(AppConfig.logEnabled)) {
                Logger.enabled = true;
            } else if ("false".equals(AppConfig.logEnabled))
                Logger.enabled = false;

        }
        catch (IOException e) {
            Logger.error("Config", " exception loading values from configuration file ", e);        	
        }
    }

    public static void saveConfig() {
        try {

            File kp = new File(configFile);
            // Creates an empty file when none exists, ignoring the boolean result, so the load
            // below has a file to read; an existing file is left untouched.
            kp.createNewFile();

            // Starting from the loaded contents keeps any other keys already in the file.
            Properties props = FileManager.loadProperties(AppConfig.configFile);

            // Properties.setProperty throws NullPointerException on a null value, so null fields
            // are skipped and their keys are left as they are.
            setIfPresent(props, "USER_CODE", userCode);
            setIfPresent(props, "SERVICE_GUID", serviceGuid);
            setIfPresent(props, "VERSION", configVersion);
            setIfPresent(props, "PORT", port);
            setIfPresent(props, "COMMUNITY", community);
            setIfPresent(props, "LOG_ENABLED", logEnabled);
            setIfPresent(props, "CONFIG_STATUS", configStatus);
            setIfPresent(props, "STARTED", started);
   
            FileManager.saveProperties(props, AppConfig.configFile);

        }
        catch (IOException e) {
            Logger.error("Config", "storeConfigurationFile :: ", e);
        }
    }

    /**
     * Because loadConfig can store null for a missing key, this keeps a load-then-save round trip
     * from throwing, and such keys stay absent.
     */
    private static void setIfPresent(Properties props, String key, String value) {
        if (value != null) {
            props.setProperty(key, value);
        }
    }

}
