/*
 * Generates a log4j properties file from two static settings, loads it, and offers synchronized
 * helpers that write prefixed messages through one log4j logger. Callers set enabled and level,
 * then call init, which copies them into fileLogging and rootLogger and rewrites the file under
 * AppConfig.resourcesDir. They then call start to apply that file; start on its own reloads
 * whatever file is already there. With file logging on, each level gets its own rolling file that
 * receives only that level.
 */
package it.oberon.eem.logUtils;

import it.oberon.eem.AppConfig;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.PropertyConfigurator;

public class Logger {

    /**
     * Shared by every helper below; which events it actually emits depends on the root level and
     * the appenders that start loaded.
     */
    private static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(Logger.class);
  
    public static boolean fileLogging = false;
    public static String rootLogger = "";

    /** Whether the per-level log files are written, and the root level ("INFO"), for init. */
    public static boolean enabled = false;
    public static String level = "";

    /** Writes log4j.properties for the current enabled flag and level. */
    public static void init()
    {
        fileLogging = enabled;
        rootLogger = level;
        writeConfig();
    }

    /** Applies the file that init wrote. */
    public static void start()
    {
        loadConfig();
    }
    
    /**
     * Builds the properties block for one appender. For ("fileWarn", "WARN") it writes to
     * serviceName plus "WARN.log", rolls over at 5MB with no backups kept, and its
     * LevelRangeFilter, with min and max both WARN, passes only WARN events.
     */
    private static String appenderConfig(String nameExt, String levelExt)
    {
        String strOut = "";
        
        strOut += "\r\n\r\n#### only"+levelExt+"\r\n";
        strOut += "log4j.appender."+nameExt+"=org.apache.log4j.RollingFileAppender"+"\r\n";
        // escapeJava doubles backslashes in the path, so the properties loader, which treats
        // backslash as an escape, reads the original path back.
        strOut += "log4j.appender."+nameExt+".File="+StringEscapeUtils.escapeJava(AppConfig.serviceName+levelExt+".log")+"\r\n";
        strOut += "log4j.appender."+nameExt+".MaxFileSize="+"5MB"+"\r\n";
        strOut += "log4j.appender."+nameExt+".MaxBackupIndex="+"0"+"\r\n";
        strOut += "log4j.appender."+nameExt+".layout=org.apache.log4j.PatternLayout"+"\r\n";
        strOut += "log4j.appender."+nameExt+".layout.ConversionPattern=%d{yyyy-MM-dd HH:mm:ss} %-5p %m%n" + "\r\n";
        strOut += "log4j.appender."+nameExt+".filter.a=org.apache.log4j.varia.LevelRangeFilter"+"\r\n";
        strOut += "log4j.appender."+nameExt+".filter.a.LevelMin="+levelExt+"\r\n";
        strOut += "log4j.appender."+nameExt+".filter.a.LevelMax="+levelExt+"\r\n";
        
        return strOut;
    }
    
    public static void writeConfig()
    {
        try
        {
            // Append is false, so each call replaces the previous file completely.
            PrintWriter fOut = new PrintWriter(new BufferedWriter(
                            new FileWriter(AppConfig.resourcesDir+"log4j.properties", false)));
            
            String strOut = "";
            
            // An empty level yields "log4j.rootLogger=" followed only by the appender names, if
            // any.
            strOut = "log4j.rootLogger="+rootLogger;
            if(fileLogging)
                strOut += ",fileInf,fileWarn,fileError,fileFatal";
                    
            fOut.print(strOut+"\r\n");
        
            if(fileLogging)
            {    
                fOut.print(appenderConfig("fileDebug", "DEBUG"));
                fOut.print(appenderConfig("fileInf", "INFO"));
                fOut.print(appenderConfig("fileWarn", "WARN"));
                fOut.print(appenderConfig("fileError", "ERROR"));
                fOut.print(appenderConfig("fileFatal", "FATAL"));
            }
            
            fOut.close();
            
        }
       catch(Exception e)
        {
            // failures while writing the configuration are ignored
        } 
    }
    
    /**
     * Exceptions are printed to standard output rather than thrown.
     */
    public static void loadConfig()
    {
        try 
        {          
            PropertyConfigurator.configure(AppConfig.resourcesDir+"log4j.properties");            
        } 
        catch(Exception e) 
        {
            System.out.println("Log :: write: Exception "+e);
        }
    }

    /**
     * The four helpers are synchronized on the class and all build the message as " [it.oberon]
     * [source] - msg"; for example, source "Poller" and msg "up" give " [it.oberon] [Poller] -
     * up".
     */
    public static synchronized void debug(String source, String msg)
    {
        try 
        {          
            logger.debug(" [it.oberon] ["+source+"] - "+msg);
        } 
        catch(Exception e) 
        {
            System.out.println("Log :: write: Exception "+e);
        }
    }
    
    public static synchronized void info(String source, String msg)
    {
        try 
        {          
            logger.info(" [it.oberon] ["+source+"] - "+msg);            
        } 
        catch(Exception e) 
        {
            System.out.println("Log :: write: Exception "+e);
        }
    }
    
    public static synchronized void warn(String source, String msg)
    {
        try 
        {          
            logger.warn(" [it.oberon] ["+source+"] - "+msg);
        }
        catch(Exception e) 
        {
            System.out.println("Log :: write: Exception "+e);
        }
    }
    
    public static synchronized void error(String source, String msg, Exception e)
    {
        try 
        {          
            // Passing e lets log4j output its stack trace along with the message.
            logger.error(" [it.oberon] ["+source+"] - "+msg,e);                       
        }
        catch(Exception excThrown) 
        {
            System.out.println("Log :: write: Exception "+excThrown);
        }
    }
}
