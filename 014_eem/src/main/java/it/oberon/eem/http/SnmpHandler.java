/*
 * Uses SNMP4J to check whether devices answer and to dump their subtrees into walk files.
 * startScan launches a ScanThread, guarded by the static running flag, and that thread calls
 * singleDiscovery or rangeDiscovery, then snmpWalk, for each address. Each of those three methods
 * creates a new UDP transport and Snmp session in the shared fields transport and snmp and closes
 * them before returning. Because of this, stopScan can close whichever session is open and flag
 * the thread to stop. Because the fields are shared, calls on one instance must not overlap.
 * Community, port and version come from AppConfig.
 */
package it.oberon.eem.http;

import it.oberon.eem.Activator;
import it.oberon.eem.AppConfig;
import it.oberon.eem.exception.WalkException;
import it.oberon.eem.logUtils.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.snmp4j.CommunityTarget;
import org.snmp4j.SNMP4JSettings;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;
import org.snmp4j.util.VariableTextFormat;

public final class SnmpHandler {
	
	 /**
	  * ScanThread sets this to true when it starts and to false in its finally block; startScan
	  * reads it so a second thread is not started while one runs.
	  */
	 public static boolean running; /** true while thread is running */
	 /**
	  * Used only by singleDiscovery, which resets it on each call; attempts continue while it is
	  * at most 3.
	  */
	 private int retryCount = 1; //retry count
	 /**
	  * Static and assigned in the constructor, so an SnmpHandler must have been constructed before
	  * snmpWalk formats any binding.
	  */
	 private static VariableTextFormat textFormat;
	 private TransportMapping transport = null;
	 private Snmp snmp = null;
	 private ScanThread scanThread;
	 /**
	  * Holds the address of the walk in progress; it is set at the start of snmpWalk and reset to
	  * null in its finally block.
	  */
	 public String address=null;
	 private static final String TAG="SNMPHandler";
	 
	 public SnmpHandler(){
		 running=false;
		 textFormat = SNMP4JSettings.getVariableTextFormat();
	 }
	 
	 public final void startScan(){
		 try{
			 // A new ScanThread is created each time because a Thread cannot be started twice;
			 // while running is true, the call does nothing.
			 if(!running){
				 this.scanThread = new ScanThread();
				 this.scanThread.start();
			 }
		 }
		 catch (IllegalThreadStateException e) {
			 Logger.error("SNMPHandler", "executeAction IllegalThreadStateException :: ",e);				 			
			 Activator.getServiceRegistry().getAgent().onJobFinished();
		 }
		 
		 
	 }
	 
	 /**
	  * Closes whichever session is stored in the shared fields, ignoring close errors, then sets
	  * stopRequested, which ScanThread checks between addresses.
	  */
	 public final void stopScan(){
		 if(transport!=null){			 
				try {
					if(snmp!=null)
					snmp.close();
				} catch (IOException e) {		
					
				}
				try {
					transport.close();
				} catch (IOException e) {		
					
				}
			 }
		 if(scanThread!=null)
		scanThread.stopRequested=true;	
	 }
	 private static Target createTarget(String ip,int retries,int timeOut){
			Address targetAddress = GenericAddress.parse("udp:"+ip+"/"+AppConfig.port);			
			CommunityTarget comtarget = new CommunityTarget();
			comtarget.setCommunity(new OctetString(AppConfig.community));
			comtarget.setAddress(targetAddress);
			 comtarget.setRetries(retries);
			 comtarget.setTimeout(timeOut);					 
				
			
			// Any value other than v1, v2 or v3 leaves the target with its default version.
			if(AppConfig.configVersion.equals("v1")){				
				comtarget.setVersion(SnmpConstants.version1);
			}			
			else if(AppConfig.configVersion.equals("v2")){
				comtarget.setVersion(SnmpConstants.version2c);
			}
			else if(AppConfig.configVersion.equals("v3")){
				comtarget.setVersion(SnmpConstants.version3);
			}
			return comtarget;
	}
	 
	 
	 /**
	  * Appends the bindings of every root OID's subtree for one address to fileName under
	  * serviceDescription. Any failure is logged and rethrown as a WalkException that carries only
	  * the message.
	  */
	 public final void snmpWalk(final String address,final ArrayList rootOids,final String fileName) throws WalkException {
		 this.address=address;
		 PrintWriter out = null;			
		 OID rootOid;
		 if(Activator.statusLogging)
			 SocketServer.sendCommand("MESSAGE=In esecuzione... ["+this.address+"]");
		    try{
		    	//create and transport
		    	transport = new DefaultUdpTransportMapping();
		    	//create the snmp object.
		    	snmp = new Snmp(transport);
		    	// 2 retries, each with a 10000 ms timeout, so a silent device costs up to about 30
		    	// s per request.
		    	Target target = createTarget(address,2,10000);	
		    	// FileWriter opens in append mode, so an existing file with the same name grows
		    	// rather than being replaced.
		    	out = new PrintWriter(new BufferedWriter(new FileWriter(AppConfig.serviceDescription+fileName, true)));
		    	transport.listen();
		    	for(int i = 0;i<rootOids.size();i++){
		    		Logger.info(TAG, "snmpWalk :: address : "+address+" root oid :"+(String)rootOids.get(i));
			    	rootOid = new OID((String)rootOids.get(i));
			    	TreeUtils treeUtils = new TreeUtils(snmp, new DefaultPDUFactory());
			    	// The walk is not stopped when the device returns OIDs out of increasing
			    	// order.
			    	treeUtils.setIgnoreLexicographicOrder(true);
			    	CopyOnWriteArrayList<TreeEvent> events = new CopyOnWriteArrayList<TreeEvent>( treeUtils.getSubtree(target, rootOid));
			    	if(!events.isEmpty()){
			    		//we found the tree for the specified root oid
			    		Logger.info(TAG, " snmpWalk :: found tree for  :: "+ address);
				    	Logger.info(TAG, " snmpWalk :: snmp tree_size  :: "+ events.size());
				    	Iterator<TreeEvent> 	iterator= events.iterator();				    	
						while(iterator.hasNext()){
							TreeEvent treeEvent = iterator.next();	
							VariableBinding[] varBindings = treeEvent.getVariableBindings();										
							if (varBindings != null && varBindings.length > 0) {
								for(VariableBinding vb: varBindings){						
								    // Each binding is written with its OID, because the third
								    // argument to format is true.
								    out.print(textFormat.format(vb.getOid(), vb.getVariable(),true));
								}
							}
							else{								
								Logger.info(TAG, " snmpWalk :: no variable bindings");
							}
						}						
			    	}
			    	else{
			    		Logger.info(TAG, " snmpWalk :: "+ "the list in empty or null for the specified root oid");	
			    	}
		    	}
		    }
		    catch(Exception e){
		    	Logger.error(TAG,"snmpWalk :: Exception",e);
		    	throw new WalkException(e.getMessage());
		    }
		    finally{
		    	if(out!=null)
		    		out.close();
		    	if(snmp!=null){
					try {
						snmp.close();
					} catch (IOException e) {		
						
					}
		    	}
		    	if(transport!=null){
					try {
						transport.close();
					} catch (IOException e) {		
						
					}
		    	}	    	
		    	// An empty walk file is removed, so an address that answered discovery but
		    	// returned no bindings leaves no .WLK file to be zipped.
		    	File walk = new File(AppConfig.serviceDescription+fileName);
		    	if(walk.exists() && walk.length()==0){
		    		walk.delete();
		    	}
		    	this.address=null;
		    	
	    		
		    }
	 }
 	 
	 /**
	  * Checks whether the device answers on the given oid, trying up to three times
	  * with a pause of ten seconds between attempts.
	  */
	 public final  boolean singleDiscovery(final String address,String oidToSearch) {
		 // Trace: attempt 1 fails, the count becomes 2 and the loop waits 10 s; attempt 2 fails,
		 // the count becomes 3 and it waits again; attempt 3 fails, the count becomes 4, there is
		 // no wait and the loop ends. That gives three attempts.
		 retryCount = 1;
		 boolean discoveryResult = false;	 
		 OID oid;
		 Target target;
		 boolean keep_going = true;
		  	 
		    try{
		    	//create and transport
		    	transport = new DefaultUdpTransportMapping();
		    	//create the snmp object.
		    	snmp = new Snmp(transport);
		    	// There are no SNMP retries and the timeout is 5000 ms; the do/while loop below
		    	// does the repeating.
		    	target = createTarget(address,0,5000);
		    	transport.listen();		    	
		    }
		    catch(IOException e){
		    	// If setup fails, everything opened so far is closed and the method returns false
		    	// without retrying.
		    	Logger.error(TAG,"snmpDiscoveryWalk :: IOException",e);
		    	try { if(snmp!=null) snmp.close(); } catch (IOException ee) { }
		    	try { if(transport!=null) transport.close(); } catch (IOException ee) { }
		    	return false;
		    }
		    oid = new OID(oidToSearch);
		    TreeUtils treeUtils = new TreeUtils(snmp, new DefaultPDUFactory());
		    do{
			    try{
				    	Logger.info(TAG, "snmpSingleDiscovery :: address :: "+ address);
				    	List events = treeUtils.getSubtree(target, oid);	
				    	if(events!=null && !events.isEmpty()){
				    		//we found the tree for the specified root oid
				    		Logger.info(TAG, " snmpSingleDiscovery :: found tree for  :: "+ address);
					    	Logger.info(TAG, " snmpSingleDiscovery :: snmp tree_size  :: "+ events.size());
					    	// Only the first event is inspected; an error event is logged, but
					    	// success still depends on whether it carries at least one binding.
					    	TreeEvent treeEvent = (TreeEvent) events.get(0);			    	
							if(treeEvent.isError()){
								Logger.info(TAG, " snmpSingleDiscovery :: default oid "+ treeEvent.getErrorMessage());
							}
							VariableBinding[] varBindings = treeEvent.getVariableBindings();										
											
							if (varBindings != null && varBindings.length != 0) {
								Logger.info(TAG,"default oid = " +varBindings[0].getVariable().getSyntaxString() + ": " +	varBindings[0].getVariable());
								keep_going = false;
								discoveryResult = true;
							}
							else
								Logger.info(TAG, "snmpDiscoveryWalk :: No result returned.");
							
				    	}//if
				    	else{
				    		Logger.info(TAG, " snmpDiscoveryWalk :: "+ "the list in empty or null for the specified oid");	
						}
				    	
				    	
				    	// If keep_going is still true, no binding came back, so this attempt is
				    	// counted toward the limit of three.
				    	if(keep_going){
				    		discoveryResult = false;
				    		retryCount++;
				    	}
			    }
			    catch(Exception e){
			    	Logger.error(TAG,"snmpDiscoveryWalk :: Exception",e);
			    	
			    }
			   
			    finally{
			    	// The pause happens only when another attempt will follow, so the last failed
			    	// attempt returns without waiting.
			    	if(!discoveryResult && retryCount <= 3){
						Logger.info(TAG, "Waiting "+10+" sec. before repeat connection...");
						try{
							
							// An interrupt is ignored; the wait is simply cut short and the loop
							// continues.
							Thread.sleep(10000);
						}
						catch (InterruptedException ee){
							//
							}	
					}
			    }
		    }while(!discoveryResult && retryCount <= 3);
		    
		    // The session is closed once, after all attempts, because every attempt reuses the
		    // same transport and target.
		    if(snmp!=null){
				try {
					snmp.close();
				} catch (IOException e) {		
					
				}
		    }
		    if(transport!=null){
				try {
					transport.close();
				} catch (IOException e) {		
					
				}
		    }
		    
		    return discoveryResult;  
	 }
	 /**
	  * Makes one attempt with no retries and a 500 ms timeout so that ranges can be swept quickly;
	  * for example, 254 silent addresses cost about 127 s in timeouts.
	  */
	 public final  boolean rangeDiscovery(final String address,String oidToSearch) {
		 boolean discoveryResult = false;	 
		 OID oid;
		 Target target;		  	 
		    try{
		    	//create and transport
		    	transport = new DefaultUdpTransportMapping();
		    	//create the snmp object.
		    	snmp = new Snmp(transport);
		    	target = createTarget(address,0,500);
		    	transport.listen();		    	
		    }
		    catch(IOException e){
		    	Logger.error(TAG,"snmpDiscoveryWalk :: IOException",e);
		    	try { if(snmp!=null) snmp.close(); } catch (IOException ee) { }
		    	try { if(transport!=null) transport.close(); } catch (IOException ee) { }
		    	return false;
		    }
		    try{
			    	Logger.info(TAG, "snmpRangeDiscovery :: address :: "+ address + " default oid");
		    		oid = new OID(oidToSearch);
			    	TreeUtils treeUtils = new TreeUtils(snmp, new DefaultPDUFactory());
			    	List events = treeUtils.getSubtree(target, oid);	
			    	if(events!=null && !events.isEmpty()){
			    		//we found the tree for the specified root oid
			    		Logger.info(TAG, "found tree for  :: "+ address);
				    	Logger.info(TAG, " snmp tree_size  :: "+ events.size());
				    	TreeEvent treeEvent = (TreeEvent) events.get(0);			    	
						if(treeEvent.isError()){
							Logger.info(TAG, " default oid "+ treeEvent.getErrorMessage());
						}
						VariableBinding[] varBindings = treeEvent.getVariableBindings();										
										
						// As in singleDiscovery, the address counts as found only when the first
						// event carries at least one binding.
						if (varBindings != null && varBindings.length != 0) {
							Logger.info(TAG," default oid  = " +varBindings[0].getVariable().getSyntaxString() + ": " +	varBindings[0].getVariable());
							discoveryResult = true;			
							
						}
						else
							Logger.info(TAG, " No result returned.");
						
			    	}//if
			    	else{
			    		Logger.info(TAG, " the list in empty or null for the specified root oid");	
					}
		    }
		    catch(Exception e){
		    	Logger.error(TAG,"snmpRangeDiscovery :: Exception",e);
		    	
		    }
		   
		    finally{
		    	// Runs on every path after setup, so the shared fields never keep an open session
		    	// once the method returns.
		    	if(snmp!=null){
					try {
						snmp.close();
					} catch (IOException e) {		
						
					}
		    	}
		    	if(transport!=null){
					try {
						transport.close();
					} catch (IOException e) {		
						
					}
		    	}
	    	
		    }
		    
		    return discoveryResult;  
	 }
	 
}
