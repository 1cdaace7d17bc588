package app.signaling;

import com.milatro.messaging.Message;

import java.util.Comparator;

/**
 * Orders messages by creation time, oldest first.
 */
public final class MessageCreatedAtComparator implements Comparator<Message> {
    @Override
    public final int compare(Message msg1, Message msg2) {
        // fall back to the field value when getCreatedAt() reports 0
        long time1 = msg1.getCreatedAt();
        // A creation time of 0 is read as unset, and the createAt field stands in for it.
        if (time1 == 0) {
            time1 = msg1.createAt;
        }
        long time2 = msg2.getCreatedAt();
        if (time2 == 0) {
            time2 = msg2.createAt;
        }
        // Equal times return 0, so a stable sort keeps ties in their original order.
        return Long.compare(time1, time2);
    }
}
