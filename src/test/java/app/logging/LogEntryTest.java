/*
 * LogEntry is expected to decode a message given in CustomSource's encoded form. toString ends
 * with the original text, including its line break and non-ASCII letters. A message longer than is
 * kept still shows its first 4000 characters decoded.
 */
package app.logging;

import static org.junit.Assert.assertTrue;

import app.codec.CustomSource;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogEntryTest {

    @Test
    public void messageEncodedLikeAppLogReadsBackDecoded() {
        String text = "login failed\nuser: müller";
        LogRecord record = new LogRecord(Level.WARNING, CustomSource.encode(text));

        LogEntry entry = new LogEntry(LogPriority.WARNING, "MSTR Android", null, record.getMessage(),
                0L, "C", "m", null);

        assertTrue(entry.toString().endsWith(text));
    }

    @Test
    public void truncatedLongMessageStillDecodesItsStart() {
        StringBuilder sb = new StringBuilder();
        // This builds 5000 letters cycling from a to z. Only the first 4000 must appear, so
        // anything after that may be cut.
        for (int i = 0; i < 5000; i++) sb.append((char) ('a' + i % 26));

        LogEntry entry = new LogEntry(LogPriority.ERROR, "MSTR Android", null, CustomSource.encode(sb.toString()),
                0L, "C", "m", null);

        assertTrue(entry.toString().contains(sb.substring(0, 4000)));
    }
}
