package org.mule.modules.salesforce.streaming.generic;

/**
 * Where a replaying subscription starts: only events published after it, every event the server
 * still keeps, or the events after a given replay id.
 */
public enum ReplayOption {
    ONLY_NEW(-1L),
    ALL(-2L),
    FROM_REPLAY_ID(null);

    private final Long replayFrom;

    ReplayOption(Long replayFrom) {
        this.replayFrom = replayFrom;
    }

    /**
     * The replay id sent with the subscription; FROM_REPLAY_ID takes the given one.
     */
    public long replayFrom(String replayId) {
        return replayFrom != null ? replayFrom : Long.parseLong(replayId.trim());
    }
}
