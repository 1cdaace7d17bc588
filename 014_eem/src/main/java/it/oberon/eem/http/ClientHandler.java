package it.oberon.eem.http;

import it.oberon.eem.Activator;
import it.oberon.eem.AppConfig;
import it.oberon.eem.logUtils.Logger;
import it.oberon.eem.network.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * Serves one command of the settings window (port 30007): STATUS_UI=true|false tells whether a
 * window listens for status lines; SUBMIT registers the settings the window has just saved.
 */
final class ClientHandler extends Thread {

	private final Socket socket;

	ClientHandler(Socket socket) {
		this.socket = socket;
	}

	@Override
	public void run() {
		count(1);
		try {
			String command = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
			Logger.info("ClientHandler", "command :: " + command);
			if (command == null) {
				return;
			}
			if (command.startsWith("STATUS_UI=")) {
				Activator.statusLogging = command.equals("STATUS_UI=true");
			} else if (command.equals("SUBMIT")) {
				register();
			}
		} catch (IOException e) {
			Logger.error("ClientHandler", "IOException ", e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				//
			}
			count(-1);
		}
	}

	/** Reloads the settings, registers them on the portal and has the window show the outcome. */
	private static void register() {
		AppConfig.loadConfig();
		Logger.init();
		Logger.start();
		String response = Activator.getServiceRegistry().getMonitor().sendPostInfoRequest(AppConfig.serviceGuid, NetworkInfo.hostName);
		AppConfig.configStatus = "true".equals(FileSenderThread.parseResponse(response).get("Status")) ? "TRUE" : "FALSE";
		AppConfig.saveConfig();
		Logger.info("ClientHandler", "registration :: " + AppConfig.configStatus);
		// a line that is neither STATUS nor MESSAGE makes the window reload the file
		SocketServer.sendCommand("SUBMITTED");
	}

	private static synchronized void count(int change) {
		SocketServer.CONN += change;
	}
}
