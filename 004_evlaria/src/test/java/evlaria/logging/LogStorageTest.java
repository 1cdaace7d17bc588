/*
 * Tests the log storage path: a PersistentLogger over a LogHybridStorage is registered with the
 * global BringgLog. Lines logged before any database exists must still end up in the LogRoomDB
 * once the storage switches to it. The same lines must also appear in a gzipped log file built
 * from the storage. A second test checks that the database drops lines by age and by total size.
 * tearDown unregisters the logger, because the registration outlives the test.
 */
package evlaria.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import evlaria.logging.db.LogBringg;
import evlaria.logging.db.LogFile;
import evlaria.logging.db.LogHybridStorage;
import evlaria.logging.db.LogRoomDB;
import evlaria.logging.logger.PersistentLogger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

/**
 * Log lines kept in the encrypted log database and made into a gzip log file.
 */
@RunWith(RobolectricTestRunner.class)
public class LogStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PersistentLogger logger;

    @After
    public void tearDown() {
        // BringgLog registration is static, so without this, loggers from earlier tests would keep
        // receiving lines in later ones.
        if (logger != null) BringgLog.unregister(logger);
    }

    @Test
    public void logsGoToTheDatabaseAndIntoTheLogFile() throws Exception {
        LogHybridStorage storage = new LogHybridStorage();
        logger = new PersistentLogger(storage);
        BringgLog.register(logger);
        // This line is logged while the storage has no database; it still shows up first after
        // switchTo, so switching carries earlier lines over.
        BringgLog.info(LogTag.LOGIN, "before the database opened");

        storage.switchTo(new LogRoomDB(context, "secret".getBytes(StandardCharsets.UTF_8)));
        BringgLog.error("Shift", "start refused");

        List<LogBringg> logs = storage.getAllLog();
        assertEquals(2, logs.size());
        assertTrue(logs.get(0).getLog().contains("I/LOGIN: before the database opened"));
        assertTrue(logs.get(1).getLog().contains("E/Shift: start refused"));
        // the lines are in the database itself, not only in memory
        assertEquals(2, new LogRoomDB(context, "secret".getBytes(StandardCharsets.UTF_8)).getAllLog().size());

        AtomicReference<LogFile> file = new AtomicReference<>();
        // The result comes through a callback, and the assertions read it right away, so
        // createLogFile is expected to call back before it returns here.
        storage.createLogFile(context, "status: online\n", file::set);
        assertNotNull(file.get());
        assertNotNull(file.get().getUri());
        String text = gunzip(file.get().getData());
        // The text the caller passes is the start of the file, and it is followed directly by the
        // ACTION TRACE section.
        assertTrue(text.startsWith("status: online\nACTION TRACE:"));
        assertTrue(text.contains("start refused"));
    }

    @Test
    public void oldAndOversizedLogsAreDropped() {
        LogRoomDB db = new LogRoomDB(context, "secret".getBytes(StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();
        db.add(new LogBringg(now - 100_000, "too old"));
        db.add(new LogBringg(now, "0123456789"));
        db.add(new LogBringg(now, "abcdefghij"));

        // The cutoff drops the line that is 100 seconds old. The two 10-character lines add up to
        // 20, which is over the limit of 15, so only "abcdefghij", the one added last, is kept.
        db.deleteByTimeMsAndSize(now - 1_000, 15);

        List<LogBringg> left = db.getAllLog();
        assertEquals(1, left.size());
        assertEquals("abcdefghij", left.get(0).getLog());
    }

    private static String gunzip(byte[] data) throws Exception {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            // readAllBytes reads the whole decompressed stream; the log text is taken as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
