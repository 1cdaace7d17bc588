package it.oberon.eem.http;

import it.oberon.eem.Activator;
import it.oberon.eem.AppConfig;
import it.oberon.eem.logUtils.Logger;
import it.oberon.eem.network.NetworkInfo;

import java.util.Timer;

/**
 * Runs the operation cycle (OperationTimerTask) on a timer, and follows the job a run starts: a
 * scan with its upload, or the log upload.
 */
public final class Agent {

	/** The first run comes this long after the start, the next ones this long after each run. */
	private static final long FIRST_RUN = 10 * 1000L;
	private static final long PERIOD = 5 * 60 * 1000L;

	/** True from the start of a job until its last thread reports it finished. */
	public volatile boolean running = false;
	public final Status status = new Status();
	private Timer timer;

	public void start() {
		timer = new Timer("OperationTimer");
		timer.schedule(new OperationTimerTask(this), FIRST_RUN, PERIOD);
		Logger.info("Agent", "operations cycle started");
	}

	public void shutdown() {
		if (timer != null) {
			timer.cancel();
		}
		Activator.getServiceRegistry().getSnmpHandler().stopScan();
	}

	/** Tells the portal where this device is before asking it what to do. */
	void prepareRequest() {
		Activator.getServiceRegistry().getMonitor().sendPostNetworkDiscoveryRequest(AppConfig.serviceGuid, NetworkInfo.hostName);
	}

	void onJobStarted() {
		running = true;
	}

	public void onJobFinished() {
		running = false;
	}

	/** Whether a run is going on, and when the last one began. */
	public static final class Status {

		private volatile boolean busy;
		private volatile long lastOperationTime;

		public void setBusy(boolean busy) {
			this.busy = busy;
		}

		public void setLastOperationTime(long lastOperationTime) {
			this.lastOperationTime = lastOperationTime;
		}
	}
}
