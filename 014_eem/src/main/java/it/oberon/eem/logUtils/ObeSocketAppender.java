package it.oberon.eem.logUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
   Appender that never opens a connection: every non-null event is
   reported to the error handler as having no remote host set.
 */

public class ObeSocketAppender extends AppenderSkeleton {

	/**
	 * Port number of the remote logging server (5555).
	 */

	int port = 5555;

	/**
	 * Writer released on close, if set.
	 */

	OutputStreamWriter writer;

	/**
	 * Timeout value, 30000.
	 */

	int timeout = 30000;

  @Override
  public void activateOptions() {
  }
  
  /**
     Close this appender.

     <p>This will mark the appender as closed and close the writer,
     if any.
     */
  public synchronized void close() {
    
    // Repeated calls return at once, so the writer is closed at most once.
    if(closed)
      return;

    this.closed = true;
    if(writer != null)
    {
       try 
       {
         writer.close();
       }
       catch(IOException e) 
       {
          LogLog.error("Could not close oos.", e);    
       }
       // Cleared even when close failed, so a later close never retries the same writer.
       writer = null;
    }
  }

  /**
     Reports every non-null event to the error handler, since no
     remote host is ever set.  */
  @Override
  public void append(LoggingEvent event) 
  { 
    if(event == null)
      return;

    // Every non-null event ends here; no connection is attempted and the port and timeout fields
    // are never read.
    errorHandler.error("No remote host is set for SocketAppender named \"" +
                       this.name + "\".");
  }
  
  
  /**
   * Events are never formatted, so no layout is needed.
   */
  public boolean requiresLayout() {
    return false;
  }
  
}
