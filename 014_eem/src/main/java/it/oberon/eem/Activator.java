/*
 * Runs the service as an Apache Commons Daemon: start builds and wires the whole application
 * through initialize, and stop tears it down. initialize resolves the directory layout, starts
 * logging, configures SNMP4J text formats, loads or creates the properties configuration, and
 * detects the local IPv4 address. It then creates the socket status notifier, the SNMP and HTTP
 * handlers and the agent, and stores them in a static ServiceRegistry. The STARTED key of the
 * config file and the INITIALIZED and TERMINATED messages sent through SocketServer.sendCommand
 * mark the lifecycle, and stop reaches the agent and notifier through the registry that initialize
 * filled.
 */
package it.oberon.eem;

import it.oberon.eem.c.SettingsReset;
import it.oberon.eem.network.NetworkInfo;
import it.oberon.eem.file.FileManager;
import it.oberon.eem.http.Agent;
import it.oberon.eem.http.HttpHandler;
import it.oberon.eem.http.SnmpHandler;
import it.oberon.eem.http.SocketServer;
import it.oberon.eem.logUtils.Logger;
import it.oberon.eem.snmpFormat.OidTextFormat;
import it.oberon.eem.snmpFormat.VariableTextFormat2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.snmp4j.SNMP4JSettings;

/**
 * All state is static, so every Activator instance shares one registry and one set of services.
 */
public class Activator implements Daemon {

	/** The Constant GUI_TERMINATE_MSG. */
	protected static final String GUI_TERMINATE_MSG = "TERMINATED";

	/** The service registry. */
	private static ServiceRegistry serviceRegistry;

	/** The config defaults. */
	private static SettingsReset configDefaults;

	/** The status notifier. */
	private static SocketServer statusNotifier;

	/** The Agent. */
	private static Agent agent;

	/** The monitor. */
	private static HttpHandler monitor;

	/** The component. */
	private static SnmpHandler component;

	/**
	 * Read only by stop in this class, where it gates an extra STATUS message after termination.
	 */
	public static boolean statusLogging = false;

	/** The Constant GUI_INIT_MSG. */
	protected static final String GUI_INIT_MSG = "INITIALIZED";

	public static boolean running = false;

	/**
	 * Only logs; the teardown work is done in stop.
	 */
	@Override
	public void destroy() {
		try {
			System.out.println("Activator :: ...  ExplorerE destroy called ... ");
		} catch (Exception e) {
			System.err.println("Activator :: ...  exception in Destroy");
			e.printStackTrace();
		}
	}

	@Override
	public void init(DaemonContext context) {
		try {
			System.out.println("Activator :: ...  ExplorerE init called ... ");
		} catch (Exception e) {
			System.err.println("Activator :: ...  exception in init");
			e.printStackTrace();
		}
	}

	@Override
	public void start() {
		try {
			System.out.println("Activator :: ...  ExplorerE start called ... ");
			// initialize catches every Exception itself, so start returns normally even when
			// initialization fails partway.
			initialize();
		} catch (Exception e) {
			System.err.println("Activator :: ...  exception in start");
			e.printStackTrace();
		}
	}

	@Override
	public void stop() {
		try {
			System.out.println("Activator :: ... ExplorerE stop called ... ");
			Logger.info("Activator",
					"---------------------- Activator SHUTDOWN ----------------------");
	
			try {
				// The agent is shut down first; if that throws, the error is logged and the
				// finally block still records the stopped state.
				serviceRegistry.getAgent().shutdown();
				Logger.info("Activator", "shutdown operations cycle");
			} catch (Exception e) {
				Logger.error("Activator",
						"exception in shutDownBean", e);
			} finally {
	
				try {
					Properties props = FileManager.loadProperties(AppConfig.configFile);
					// The whole file is reloaded and rewritten, so only STARTED changes and every
					// other key keeps its stored value.
					props.setProperty("STARTED", "FALSE");
					FileManager.saveProperties(props, AppConfig.configFile);
	
					running = false;
					SocketServer.sendCommand(GUI_TERMINATE_MSG);
					if (statusLogging) {
						// running was cleared just above, so this always sends STATUS=false.
						SocketServer.sendCommand("STATUS="+running);
					}
					Logger.info("Activator", "---------------------- Activator SHUTDOWN ----------------------");
				} catch (IOException eIO) {
					Logger.error("ACTIVATOR", "terminate IOException", eIO);
				} 
				// Runs after the property write whether it succeeded or threw IOException; any
				// other exception from that block skips it and goes to the outer catch.
				serviceRegistry.getStatusNotifier().shutdown();
			}
		}
		catch (Exception e) {
			System.err.println("Activator :: ...  exception in stop");
			e.printStackTrace();
		}

	}

	public static void initialize() {

		try {
			// installation directory
			AppConfig.installDir = new java.io.File(".").getCanonicalPath()+File.separator;
			
			// directories for resources and binaries
			AppConfig.resourcesDir = AppConfig.installDir + "Resources"+File.separator+"Explorer"+File.separator;
			AppConfig.binDir = AppConfig.installDir + "bin"+File.separator;
	
			Logger.enabled = true;
			Logger.level = "INFO";
	
			FileManager.initDirectories();
	
			Logger.init();
			Logger.start();
	
			// Turns the package name into a classpath resource path, here
			// "/it/oberon/eem/elex_smisyntaxes.properties".
			String fileChooser = "/" + Activator.class.getPackage().getName().replace('.', '/')
					+ "/elex_smisyntaxes.properties";
	
			// SNMP4J consults the org.snmp4j.smisyntaxes property only when extensibility is
			// enabled, so the flag and property are set before any SNMP classes are used.
			SNMP4JSettings.setExtensibilityEnabled(true);
			System.setProperty("org.snmp4j.smisyntaxes", fileChooser);
			// These custom formats replace SNMP4J's process-wide defaults for turning OIDs and
			// variables into text and back.
			SNMP4JSettings.setOIDTextFormat(new OidTextFormat());
			SNMP4JSettings.setVariableTextFormat(new VariableTextFormat2());
	
			serviceRegistry     = new ServiceRegistry();
			configDefaults      = new SettingsReset();
	
			serviceRegistry.setConfigDefaults(configDefaults);
	
			try {
				boolean bConfigExist;
	
				File kp = new File(AppConfig.configFile);
				bConfigExist = kp.exists();
	
				// With no config file, defaults are applied and written out; otherwise the file's
				// values are loaded into AppConfig.
				if (!(bConfigExist)) {
					Logger.info("FileManager", "config file not set ...");
					serviceRegistry.getConfigDefaults().resetDefaults();
					AppConfig.saveConfig();
					Logger.info("FileManager", "default config file set");
				} else {
					Logger.info("FileManager", "Loading settings from configuration file ...");
					AppConfig.loadConfig();
				}
			} catch (Exception e) {
				// Config failures are logged and initialization continues with whatever AppConfig
				// currently holds.
				Logger.error("FileManager", "initConfig : Exception ", e);
			}
	
			Logger.info("Activator", "---------------------- Activator INIT ----------------------");
			Logger.info("Activator", "Name    " + AppConfig.productName);
			Logger.info("Activator", "Version " + AppConfig.version);
			Logger.info("Activator", "Date    " + AppConfig.buildDate);
			
			// Fills NetworkInfo.ipAddr and AppConfig.localAddress before the host name is set and
			// NetworkInfo.resolve is called.
			detectLocalAddress();
			
			NetworkInfo.hostName = InetAddress.getLocalHost().getHostName();
			NetworkInfo.resolve();
	
			statusNotifier = new SocketServer();
	
			component = new SnmpHandler();
			monitor = new HttpHandler();
			agent = new Agent();
		
			serviceRegistry.setMonitor(monitor);
			serviceRegistry.setAgent(agent);
			
			serviceRegistry.setStatusNotifier(statusNotifier);
			// The notifier is started before the agent and before the INITIALIZED message is sent
			// below.
			serviceRegistry.getStatusNotifier().start();
	
			serviceRegistry.setComponent(component);
			
	
			// Defaults are synced before the agent starts.
			serviceRegistry.getConfigDefaults().sync();
			serviceRegistry.getAgent().start();
	
			Properties props = FileManager.loadProperties(AppConfig.configFile);
			// Reached only if every earlier step completed without an exception, since any throw
			// jumps to the catch and leaves STARTED as stored.
			props.setProperty("STARTED", "TRUE");
			FileManager.saveProperties(props, AppConfig.configFile);
			SocketServer.sendCommand(GUI_INIT_MSG);		
	
			Logger.info("Activator", "---------------------- Activator INIT ----------------------");
	
		} catch (Exception e) {
			Logger.error("Activator", "error in Application initialize()", e);
		}
		
	}

	public static ServiceRegistry getServiceRegistry() {
		return serviceRegistry;
	}

	public static void detectLocalAddress()	{
		try {
			// On Windows the address comes from the default route in the route table; elsewhere
			// from the network interfaces.
			if (System.getProperty("os.name").toUpperCase().contains("WINDOWS")) {      				
				Process p = Runtime.getRuntime().exec("cmd.exe /c route print");
	
				BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String         line = null;
				try {
				// take the local address from the default route entry
				while ((line = in.readLine()) != null) {
					// Splits on runs of whitespace, so only rows that yield exactly five tokens are
					// considered, with the local address at index 3.
					String[] result = line.trim().split("\\s+");
					if (result.length == 5) {
						if (result[0].equals("0.0.0.0")) {
							NetworkInfo.ipAddr = result[3];
							break;
						}
					}
				}
				} finally {
					in.close();
					p.getErrorStream().close();
					p.getOutputStream().close();
					p.destroy();
				}
			} else {
				// The break leaves only the inner loop, so each interface with a non-loopback IPv4
				// address overwrites ipAddr and the last such interface enumerated wins.
				for (Enumeration<NetworkInterface> enumNetworkIntf = NetworkInterface.getNetworkInterfaces(); enumNetworkIntf.hasMoreElements();) {
					NetworkInterface networkIntf = enumNetworkIntf.nextElement();
					for (Enumeration<InetAddress> enumInetAdd = networkIntf.getInetAddresses() ; enumInetAdd.hasMoreElements() ; ) {	
						InetAddress inetAddr = enumInetAdd.nextElement();
						if (!inetAddr.isLoopbackAddress() && (inetAddr instanceof Inet4Address)) {
							NetworkInfo.ipAddr = ((Inet4Address)inetAddr).getHostAddress().toString();
							break;
						}
					}
				}
			}
	
			// Falls back to the address of the local host name when neither branch set a value.
			if (NetworkInfo.ipAddr == null) {
				NetworkInfo.ipAddr = InetAddress.getLocalHost().getHostAddress();
			}
			AppConfig.localAddress = NetworkInfo.ipAddr;
	
		} catch (SocketException e) {
			// Any failure is logged and AppConfig.localAddress keeps its previous value.
			Logger.error("Activator", "getLocalNetSettings SocketException ", e);
		} catch (UnknownHostException e) {
			Logger.error("Activator", "getLocalNetSettings SocketException ", e);
		} catch (IOException e) {
			Logger.error("Activator", "getLocalNetSettings SocketException ", e);
		} catch (Exception e) {
			Logger.error("Activator", "getLocalNetSettings Generic Exception ", e);
		} 
	}

}
