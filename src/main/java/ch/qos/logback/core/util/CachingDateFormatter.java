/*
 * Formats epoch-millisecond timestamps with a DateTimeFormatter, caching the last timestamp and
 * its text in one atomically swapped tuple so repeated calls for the same millisecond skip
 * formatting.
 */
package ch.qos.logback.core.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public class CachingDateFormatter {

    final DateTimeFormatter dtf;
    final ZoneId zoneId;
    /**
     * Holds a single immutable CacheTuple; timestamp and text are replaced together so readers
     * never see a mismatched pair.
     */
    final AtomicReference<CacheTuple> atomicReference;

    static class CacheTuple {
        final long lastTimestamp;
        final String cachedStr;

        public CacheTuple(long lastTimestamp, String cachedStr) {
            this.lastTimestamp = lastTimestamp;
            this.cachedStr = cachedStr;
        }
    }

    public CachingDateFormatter(String pattern) {
        this(pattern, null);
    }

    public CachingDateFormatter(String pattern, ZoneId zoneId) {
        this(pattern, zoneId, null);
    }

    public CachingDateFormatter(String pattern, ZoneId zoneId, Locale locale) {
        // A null zone or locale falls back to the JVM defaults captured at construction time.
        if (zoneId == null)
            this.zoneId = ZoneId.systemDefault();
        else
            this.zoneId = zoneId;

        Locale resolvedLocale = locale;
        if (resolvedLocale == null)
            resolvedLocale = Locale.getDefault();

        this.dtf = DateTimeFormatter.ofPattern(pattern).withZone(this.zoneId).withLocale(resolvedLocale);
        // The -1 sentinel makes the first call for any other timestamp format afresh.
        CacheTuple tuple = new CacheTuple(-1, null);
        this.atomicReference = new AtomicReference<>(tuple);
    }

    final public String format(long timestamp) {
        CacheTuple tuple = atomicReference.get();
        CacheTuple previousTuple = tuple;
        if (timestamp != tuple.lastTimestamp) {
            Instant instant = Instant.ofEpochMilli(timestamp);
            String formatted = dtf.format(instant);
            tuple = new CacheTuple(timestamp, formatted);
            // If another thread swapped the tuple first, the CAS fails and this call still returns
            // its own freshly formatted string; only one entry is kept, so alternating timestamps
            // reformat every time.
            atomicReference.compareAndSet(previousTuple, tuple);
        }
        return tuple.cachedStr;
    }
}
