package it.oberon.eem.http;

import it.oberon.eem.Activator;
import it.oberon.eem.AppConfig;
import it.oberon.eem.a.SnmpPrinter;
import it.oberon.eem.exception.WalkException;
import it.oberon.eem.file.FileUtils;
import it.oberon.eem.logUtils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 
* @ClassName: ScanThread 
* @Description: this thread runs the start scan procedure on the printers list
 */
 public final class ScanThread extends Thread{
	 /** flag to stop the scan operation */
	 public boolean stopRequested=false;
	 private static final String TAG = "SNMPThread";
	 /** the class constructor */
	 ScanThread(){
		 //constructor
	 }
	 
	 /**
	  *  its the override for run() thread
	  */
	@Override 
	public final void run() {
		SnmpHandler.running=true;
		this.stopRequested=false;
		try{		
			ArrayList printers;
			if((printers = Activator.getServiceRegistry().getPrinterRegistry().getPrinters())!=null && printers.size()>0){
				// The stop flag is checked before each printer, so a stop ends the loop after the
				// current printer.
				for (int i=0;i<printers.size() && !this.stopRequested;i++){
					
					// An address containing "-" is treated as a range of the last two octets.
					if(((SnmpPrinter)printers.get(i)).getAddress().contains("-")){
						ScanThread.ipRangeExecuteAction((SnmpPrinter)printers.get(i),this);
					}
					else{
						executeAction((SnmpPrinter)printers.get(i));	
					}
					
				}
					// The zip and upload are skipped when the scan was stopped. Files from a
					// stopped scan stay in place until the next operation run clears them.
					if(!this.stopRequested){
						if(FileUtils.listFiles(AppConfig.serviceDescription, ".WLK").length>0){
							SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
							Date date = new Date();
							ZipArchiver.zipFolder(AppConfig.serviceDescription,AppConfig.serviceHost+AppConfig.userCode+"_WALK_"+sf.format(date)+".zip");
						}
						// Walk files are deleted only after zipping, so the next scan starts with
						// an empty folder.
						FileUtils.deleteMatching(AppConfig.serviceDescription, "*");
						new FileSenderThread().start();
					}
			}
			else{
				Logger.info(TAG, "there are no printer to scan");
			}
		}
		catch (Exception e) {
			Logger.error(TAG, " Exception in thread execution :: ",e);
			Activator.getServiceRegistry().getAgent().onJobFinished();
		}
		finally{
			SnmpHandler.running=false;
		}			
		
	}
	/**
	 * this method runs discovery and walk for a single printer address
	 * @param printer the printer to scan
	 */
	private static void executeAction(final SnmpPrinter printer){
		Logger.info(TAG, " starting for address :: "+ printer.getAddress());
		Logger.info(TAG, "----------------SNMP DISCOVERY/WALK--------------");
		if(Activator.statusLogging)
	    	SocketServer.sendCommand("MESSAGE=In esecuzione...");
		if(Activator.getServiceRegistry().getSnmpHandler().singleDiscovery(printer.getAddress(),printer.getDiscoveryOid())){
			Logger.info(TAG, "discovery result : TRUE");
			final String fileName = buildFileName(printer.getAddress());			
			try {
				Activator.getServiceRegistry().getSnmpHandler().snmpWalk(printer.getAddress(),
						printer.getRootOids(),fileName+".WLK");
			
			} 
			catch (WalkException walkException) {
				Logger.error("SNMPWalkException", " walk Exception", walkException);
				if (FileUtils.exists(AppConfig.serviceDescription+fileName+".WLK")) {
					FileUtils.deleteFile(AppConfig.serviceDescription+fileName+".WLK");
					Logger.warn(TAG, "deleted corrupted file " + fileName + ".WLK");					
				}
			}//catch
		}//is discovered
		else{
			Logger.info(TAG, "discovery result : FALSE");
		}		
		Logger.info(TAG, "----------------SNMP DISCOVERY/WALK--------------");
	}
	
	/**
	 * in this method there are ranges to parse
	 * @param printer
	 */
	private static void ipRangeExecuteAction(final SnmpPrinter printer,
			final ScanThread scanThread){
		//we have a range then we need to parse it
		try{
			//parse for range
			String[] octets = printer.getAddress().split("\\.");
			
			int[] thirdOctetRange = parseRange(octets[2]);
			int[] fourthOctetRange = parseRange(octets[3]);
			for(int j=thirdOctetRange[0];j<=thirdOctetRange[1];j++){
				for(int k=fourthOctetRange[0];k<=fourthOctetRange[1];k++){
					// The stop check is made before every address. Throwing ends both loops, and
					// the catch below only logs it.
					if(scanThread.stopRequested){
						throw new Exception("Application Shutting Down");
					}
					String ipAddress = octets[0]+"."+octets[1]+"."+j+"."+k;
					Logger.info(TAG, "----------------SNMP DISCOVERY/WALK--------------");
					Logger.info(TAG, " starting for address :: "+ ipAddress);
					if(Activator.statusLogging)
				    	SocketServer.sendCommand("MESSAGE=In esecuzione...");
					if(Activator.getServiceRegistry().getSnmpHandler().rangeDiscovery(ipAddress,printer.getDiscoveryOid()) ){
							final String fileName = buildFileName(ipAddress);							
							try {
								Activator.getServiceRegistry().getSnmpHandler().snmpWalk(ipAddress,
										printer.getRootOids(),fileName+".WLK");
							
							} 
							catch (WalkException walkException) {
								Logger.error("SNMPWalkException", " walk Exception", walkException);
								if (FileUtils.exists(AppConfig.serviceDescription+fileName+".WLK")) {
									FileUtils.deleteFile(AppConfig.serviceDescription+fileName+".WLK");
									Logger.warn(TAG, "deleted corrupted file " + fileName + ".WLK");					
								}
							}
					}//is discovered
					else{
						Logger.info(TAG, "discovery result :: FALSE");
					}
					Logger.info(TAG, "----------------SNMP DISCOVERY/WALK--------------");
				}//for
			}//for
			
		
		}
		catch(Exception e) {
			Logger.error(TAG, "ipRange Exception", e);
		}
	}
	/**
	 * this method builds the walk file name
	 * @param ipAddress the device ip address
	 * @return the file name without extension
	 */
	private static String buildFileName(String ipAddress){
		// The name has one-second resolution, so two walks of the same address in the same second
		// append to one file.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
		Date date = new Date();
		return  AppConfig.userCode+"_"+ ipAddress +"_" +  sf.format(date);
	}
	/**
	 * this method parses an octet like "10-20" or "15" into its start and end values
	 * @param param
	 * @return the start and end values
	 */
	private static int[] parseRange(String param){
		// For example, "7" gives {7,7} and "10-20" gives {10,20}. A reversed range such as "20-10"
		// gives an empty loop, and non-numeric text throws NumberFormatException.
		int[] toReturn = new int[2];
		//if I don't find the -
		if(!param.contains("-")){
			toReturn[0] = Integer.parseInt(param);
			toReturn[1] = Integer.parseInt(param);			
		}
		else{
			toReturn[0] = Integer.parseInt(param.split("-")[0]);
			toReturn[1] = Integer.parseInt(param.split("-")[1]);	
		}
		return toReturn;
	}
	
} //class
