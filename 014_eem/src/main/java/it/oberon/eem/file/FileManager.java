/*
 * Prepares the application's directory layout and reads and writes properties files.
 * initDirectories has to run before anything uses the path fields it fills on AppConfig. It
 * creates the resources root, derives the subdirectory and configuration file paths from it, and
 * then creates each subdirectory. loadProperties and saveProperties let any failure escape
 * unwrapped through sneakyThrow.
 */
package it.oberon.eem.file;

import it.oberon.eem.AppConfig;
import it.oberon.eem.logUtils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public final class FileManager {

	public static void initDirectories() {
		try {
		File basedir = new File(AppConfig.resourcesDir);
		// mkdirs also creates any missing parent directories.
		if (basedir.exists() == false) basedir.mkdirs();
		
		FileUtils.sortMatching(AppConfig.resourcesDir, "*");
		
		// Each path is resourcesDir, a subdirectory name and File.separator, so resourcesDir must
		// already end with a separator. For example, base/ gives base/log/, and file names can be
		// appended directly.
		AppConfig.serviceName = new String(AppConfig.resourcesDir + "log" + File.separator);        
		AppConfig.serviceUser =  new String(AppConfig.resourcesDir + "config" + File.separator);
		AppConfig.serviceDescription = new String(AppConfig.resourcesDir + "snmpWalk" + File.separator);        
		AppConfig.serviceHost = new String(AppConfig.resourcesDir + "zip" + File.separator);
		AppConfig.serviceLabel = new String(AppConfig.resourcesDir + "postInfo" + File.separator);
		// Depends on serviceUser being assigned just above; the result is the config subdirectory
		// plus configuration.ini.
		AppConfig.configFile =  new String(AppConfig.serviceUser + "configuration.ini");
		
		// mkdir creates only the last path element, which is enough here because the root was
		// created with mkdirs first.
		FileUtils.createDirectory(AppConfig.serviceName);
		FileUtils.createDirectory(AppConfig.serviceUser);
		FileUtils.createDirectory(AppConfig.serviceDescription);
		FileUtils.createDirectory(AppConfig.serviceHost);
		FileUtils.createDirectory(AppConfig.serviceLabel);

	}
        catch (Exception e) {
        	// Failures are only logged, so callers cannot tell whether the layout exists.
        	Logger.error("FileManager", "init : Exception ", e);
        }
	}

        /**
         * Any failure, including a missing file, is rethrown unchecked; the stream is closed even
         * if load throws.
         */
        public static Properties loadProperties(String path) throws IOException {
                try {
                    Properties prop = new Properties();
                    FileInputStream is = new FileInputStream(new File(path));
                    try {
                        prop.clear();
                        prop.load(is);
                    } finally {
                        is.close();
                    }
                    return prop;

                }
                catch (Throwable e) {
                   throw sneakyThrow(e);
                }
        }

        /**
         * The file is overwritten with an empty header comment; the stream is closed even if store
         * throws.
         */
        public static void saveProperties(Properties prop, String path) throws IOException {
                FileOutputStream fos;
                try {
                        fos = new FileOutputStream(new File(path));
                        try {
                                prop.store(fos, "");
                        } finally {
                                fos.close();
                        }
                }
                catch (Throwable e) {
                     throw sneakyThrow(e);
                }
        }

        // rethrows checked exceptions without declaring them
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // The cast is erased, so the original throwable is thrown unchanged. The
                // RuntimeException return type only lets callers write throw sneakyThrow(e), and
                // that return is never reached.
                throw (T) thrown;
        }
}
