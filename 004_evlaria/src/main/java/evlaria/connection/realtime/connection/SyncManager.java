package evlaria.connection.realtime.connection;

/**
 * Tracks the ids of received messages and reports acks to the callback at a fixed interval.
 */
public class SyncManager {
	public int lastSyncedId;
	public final RealTimeSyncCallback syncCallback;
	public boolean synced;
	public int ackInterval;

	public SyncManager(RealTimeSyncCallback pSyncCallback, int ack_report_counter){
		this.syncCallback = pSyncCallback;
		this.ackInterval = ack_report_counter;
	}
	public boolean isSynced(){
		return this.synced;
	}
	public void init(){
		this.lastSyncedId = 0;
	}


	/**
	 * We are catching up with the newest received message Id.
	 */
	public void onMessage(int newestMessageId){
		// A gap leaves lastSyncedId unchanged; duplicate or older ids change nothing.
		if(newestMessageId > (lastSyncedId + 1)){
			this.synced = false;
		}
		else if( newestMessageId == (lastSyncedId + 1)){
			this.synced = true;
			this.lastSyncedId++;
		}
		// report ack every ackInterval synced messages
		if(this.lastSyncedId % this.ackInterval == 0){
			this.syncCallback.ack(newestMessageId);
		}
	}
}
