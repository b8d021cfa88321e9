/*
 * Immutable span of time held as whole seconds plus a nanosecond part. It offers factory methods,
 * ordering, equality, ISO-8601 text and a serialization form that goes through a delegate object.
 * Zero spans made by create all share the ZERO instance, and toString relies on that.
 */
package j$.time;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.math.BigInteger;

public final class Duration implements j$.time.temporal.r_2, Comparable, Serializable {

    public static final Duration ZERO = new Duration(0, 0);

    private static final BigInteger BI_NANOS_PER_SECOND = BigInteger.valueOf(1000_000_000L);

    private static final long serialVersionUID = 3078945930695997490L;

    private final long seconds;

    private final int nanos;

    public static Duration ofSeconds(long seconds) {
        return create(seconds, 0);
    }

    public static Duration ofSeconds(long seconds, long nanoAdjustment) {
        long secs = b_2.c(seconds, b_2.g(nanoAdjustment, 1000000000L));
        int nos = (int) b_2.f(nanoAdjustment, 1000000000L);
        return create(secs, nos);
    }

    /**
     * OR-ing the two values gives zero only when both are zero, so that case returns the shared
     * ZERO instead of a new object.
     */
    private static Duration create(long seconds, int nanoAdjustment) {
        if ((seconds | nanoAdjustment) == 0) {
            return ZERO;
        }
        return new Duration(seconds, nanoAdjustment);
    }

    private Duration(long seconds, int nanos) {
        super();
        this.seconds = seconds;
        this.nanos = nanos;
    }

    @Override
    public int compareTo(Object o) {
        Duration otherDuration = (Duration) o;
        // Orders by seconds first and uses nanos only to break ties.
        int cmp = Long.compare(this.seconds, otherDuration.seconds);
        if (cmp != 0) {
            return cmp;
        }
        return this.nanos - otherDuration.nanos;
    }

    public long getSeconds() {
        return seconds;
    }

    @Override
    public j$.time.temporal.m_2 m(j$.time.temporal.m_2 temporal) {
        // Zero parts are skipped, so for ZERO the temporal is returned without any call on it.
        if (seconds != 0) {
            temporal = temporal.e(seconds, j$.time.temporal.b_2.SECONDS);
        }
        if (nanos != 0) {
            temporal = temporal.e(nanos, j$.time.temporal.b_2.NANOS);
        }
        return temporal;
    }

    @Override
    public boolean equals(Object otherDuration) {
        if (this == otherDuration) {
            return true;
        }
        if (otherDuration instanceof Duration) {
            Duration other = (Duration) otherDuration;
            return this.seconds == other.seconds && this.nanos == other.nanos;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits of seconds together and adds 51 times nanos.
        return ((int) (seconds ^ (seconds >>> 32))) + (51 * nanos);
    }

    @Override
    public String toString() {
        if (this == ZERO) {
            return "PT0S";
        }
        long secs = seconds;
        // A negative span with a fraction is stored as a more negative second plus positive nanos,
        // so one second is added back before splitting into hours, minutes and seconds; e.g.
        // seconds -1 with nanos 500000000 gives 0 here and the text PT-0.5S.
        long effectiveSeconds = (secs < 0 && nanos > 0 ? secs + 1 : secs);
        long hours = effectiveSeconds / 3600;
        int minutes = (int) ((effectiveSeconds % 3600) / 60);
        int seconds = (int) (effectiveSeconds % 60);
        StringBuilder buffer = new StringBuilder(24);
        buffer.append("PT");
        if (hours != 0) {
            buffer.append(hours).append('H');
        }
        if (minutes != 0) {
            buffer.append(minutes).append('M');
        }
        // Values with hours or minutes but no seconds or fraction stop here, e.g. 3600 seconds
        // gives PT1H.
        if (seconds == 0 && nanos == 0 && buffer.length() > 2) {
            return buffer.toString();
        }
        if (secs < 0 && nanos > 0) {
            if (seconds == 0) {
                buffer.append("-0");
            } else {
                buffer.append(seconds);
            }
        } else {
            buffer.append(seconds);
        }
        if (nanos > 0) {
            int pos = buffer.length();
            if (secs < 0) {
                // The extra leading digit keeps all nine fraction digits padded; trailing zeros
                // are then cut and that digit becomes the point, e.g. nanos 5000000 gives
                // 1005000000, then 1005, then .005; for negative spans 2000000000 minus nanos
                // yields the complementary fraction.
                buffer.append(2000000000L - nanos);
            } else {
                buffer.append(nanos + 1000000000L);
            }
            while (buffer.charAt(buffer.length() - 1) == '0') {
                buffer.setLength(buffer.length() - 1);
            }
            buffer.setCharAt(pos, '.');
        }
        buffer.append('S');
        return buffer.toString();
    }

    private Object writeReplace() {
        return new s_2((byte) 1, this);
    }

    /**
     * Writes seconds as a long and then nanos as an int; any reader of this form must use the same
     * order.
     */
    void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(seconds);
        out.writeInt(nanos);
    }

    /**
     * Rejects direct deserialization, so a stream must carry the delegate written by writeReplace.
     */
    private void readObject(ObjectInputStream s) throws InvalidObjectException {
        throw new InvalidObjectException("Deserialization via serialization delegate");
    }

}
