/*
 * A timer job that, unless configStatus is "FALSE", marks the agent busy, empties the printer list
 * and both working folders, then asks the server for run info. From that reply it may start an
 * SNMP scan, and it may separately start a log upload. The scan starts only when printers parsed
 * from the reply are non-empty and the license request succeeds. The log upload starts when
 * parseLog gives "True" and the handler is not already running. The finally block resets
 * Activator.running to false, reports that status and clears busy.
 */
package it.oberon.eem.http;

import it.oberon.eem.Activator;
import it.oberon.eem.AppConfig;
import it.oberon.eem.b.InstallKey;
import it.oberon.eem.file.FileUtils;
import it.oberon.eem.logUtils.Logger;
import it.oberon.eem.response.ResponseParser;

import java.util.ArrayList;
import java.util.TimerTask;

final class OperationTimerTask extends TimerTask{
     private Agent handler;

     OperationTimerTask(Agent agent) {
          super();
         //this is the parent
          this.handler = agent;
     }

     public final void run() {
    	  
          // Cleared first so that a flag left from an earlier cycle does not carry into this one.
          Activator.running =false;
          // Taken before any work, so the last operation time is when this attempt began; it is
          // stored even when the configuration is disabled.
          final long timeLastOpt = System.currentTimeMillis(); 
          if(!AppConfig.configStatus.equals("FALSE")){
        	  
	          try{
	        	  this.handler.status.setBusy(true);
	        	  String runInfo;
	        	  if(Activator.statusLogging)
		        	  SocketServer.sendCommand("MESSAGE=Comunicazione con il server in corso...");
	        	  this.handler.prepareRequest();
	          	  // The list is emptied before the request, so an empty or failed run-info reply
	          	  // leaves no printers from a previous cycle for the scan.
	          	  Activator.getServiceRegistry().getPrinterRegistry().setPrinters(new ArrayList());
	          	  // Both working folders are emptied, so walk files and archives from an earlier
	          	  // cycle are neither zipped nor uploaded again.
	          	  FileUtils.deleteMatching(AppConfig.serviceDescription, "*");
	          	  FileUtils.deleteMatching(AppConfig.serviceHost, "*");
		          // An empty reply means the server has no work; the reply is kept in runInfo for
		          // both the printer check and the log check.
		          if(!(runInfo = Activator.getServiceRegistry().getMonitor().sendRunInfoRequest()).equals("")){
		        	  Activator.getServiceRegistry().getPrinterRegistry().setPrinters(ResponseParser.parsePrinters(runInfo));
		        	  if(Activator.getServiceRegistry().getPrinterRegistry().getPrinters()!=null && Activator.getServiceRegistry().getPrinterRegistry().getPrinters().size()!=0){  
			        	  InstallKey ik = new InstallKey();
			        	  // The license answer decides whether the agent info is posted and the
			        	  // scan is started; when it is refused, only warnings are logged.
			        	  if(Activator.getServiceRegistry().getMonitor().sendCryptedLicenseRequest(ik)){
			        		  //license is valid: start the scan
			        		  Activator.running =true;
					          if(Activator.statusLogging)
					        	  SocketServer.sendCommand("STATUS="+Activator.running);
			        		  Activator.getServiceRegistry().getMonitor().sendPostAgentInfoRequest();
					          Activator.getServiceRegistry().getSnmpHandler().startScan();
					          this.handler.onJobStarted();
			        	  }
			        	  else {
			        		  Logger.warn("RequestHandler", "license control failed, license may be expired");
			        		  Logger.warn("RequestHandler", "it is not possible to continue operations");
			        	  }
			        	  
		        	  }
		        	  // This check does not depend on printers or the license, so a log upload can
		        	  // be requested even when no scan starts.
		        	  if(ResponseParser.parseLog(runInfo).equals("True")){
		        		  //the server asked for the log file, so send it
		        		  Logger.info("RequestHandler", "sending log file to portal");
		        		  try{
		        			  LogSender logSender = new LogSender();
		        			  // The log sender starts only when the handler's running flag is
		        			  // false.
		        			  if(!this.handler.running){
		        				  Activator.running =true;
		        				  if(Activator.statusLogging)
		        					  SocketServer.sendCommand("STATUS="+Activator.running);
		        				  logSender.start();
		        				  this.handler.onJobStarted();
		        			  }
		        		  }
				          catch (IllegalThreadStateException e) {
				        	  Logger.error("RequestHandler", "logHandler IllegalThreadStateException :: ",e);
				        	  // Reporting the job as finished here stops the agent from waiting on
				        	  // a thread that never started.
				        	  Activator.getServiceRegistry().getAgent().onJobFinished();
				          } 
		        	  }		        	  
		          }
		          else{
		        	  Logger.info("RequestHandler", "there are no operations to do");
		          }
	          	
	          }
	          catch (Exception e){
	        	  Logger.error("RequestHandler", "Exception in thread operations ", e);
	          }
	          finally{ 
	        	  Activator.running =false;
		          if(Activator.statusLogging)
		        	  SocketServer.sendCommand("STATUS="+Activator.running);
	        	  this.handler.status.setBusy(false);
	          }
          }	 
         this.handler.status.setLastOperationTime(timeLastOpt);
     }
}
