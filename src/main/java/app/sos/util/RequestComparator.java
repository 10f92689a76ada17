/*
 * Comparator whose ordering is picked by sortKey: 0 sorts PendingRequest objects newest first by
 * timestamp, 1 and 2 sort TimedMessage objects newest first by time, and any other key orders byte
 * arrays by length, then byte by byte.
 */
package app.sos.util;

import java.util.Comparator;

public final class RequestComparator implements Comparator {
    public final int sortKey;

    public RequestComparator(int key) {
        this.sortKey = key;
    }

    @Override
    public final int compare(final Object o1, final Object o2) {
        int sortedBy = this.sortKey;
        if (sortedBy == 0) {
            PendingRequest a = (PendingRequest) o1;
            // The arguments are swapped for descending order: o1 at 5 and o2 at 9 gives compare(9,
            // 5) > 0, so o2 sorts first.
            return Long.compare(((PendingRequest) o2).timestamp, a.timestamp);
        }
        if (sortedBy == 1) {
            TimedMessage msg1 = (TimedMessage) o1;
            return Long.compare(((TimedMessage) o2).time, msg1.time);
        }
        if (sortedBy == 2) {
            TimedMessage msg1 = (TimedMessage) o1;
            return Long.compare(((TimedMessage) o2).time, msg1.time);
        }
        byte[] a = (byte[]) o1;
        byte[] b = (byte[]) o2;
        if (a.length == b.length) {
            int i = 0;
            while (i < a.length) {
                byte byte_a = a[i];
                byte byte_b = b[i];
                if (byte_a != byte_b) {
                    // Bytes compare as signed values, so 0x80 (-128) sorts before 0x7F.
                    return byte_a - byte_b;
                }
                i++;
            }
            return 0;
        }
        return a.length - b.length;
    }
}
