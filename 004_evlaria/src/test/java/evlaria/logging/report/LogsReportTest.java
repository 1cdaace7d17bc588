/*
 * Tests LogsReportSupervisor, which uploads the driver's log file only when the test server holds
 * a log request it has not answered yet. All executors, and the key-value storage, run tasks
 * inline, so each reportIfNeeded call finishes its upload before returning. The sequence is: no
 * request means no upload; a request dated a minute ago means one gzipped upload that starts with
 * "ON SHIFT: true" and holds the logged line; asking again uploads nothing; a newer request, dated
 * now, means a second upload.
 */
package evlaria.logging.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import evlaria.SDKExecutors;
import evlaria.location.ServerConnection;
import evlaria.logging.BringgLog;
import evlaria.logging.db.LogHybridStorage;
import evlaria.logging.logger.PersistentLogger;
import evlaria.storage.kvs.BringgKeyValueStorage;
import evlaria.util.TimeUtil;

/** The driver's log file goes up when the server asked for it, once for each request. */
@RunWith(RobolectricTestRunner.class)
public class LogsReportTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PersistentLogger logger;

    @After
    public void tearDown() throws Exception {
        // The logger is registered globally, so it is removed first, before the FileProvider cache
        // is cleared.
        if (logger != null) BringgLog.unregister(logger);
        // FileProvider keeps the roots it found for the log file's authority, in this test's data dir
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void theLogsTheServerRequestedAreUploadedOnce() throws Exception {
        // TimeUtil has to be initialised before getDateAsServerFormat formats the request dates
        // below.
        TimeUtil.init(context);
        LogHybridStorage logs = new LogHybridStorage();
        logger = new PersistentLogger(logs);
        BringgLog.register(logger);
        BringgKeyValueStorage kvs = new BringgKeyValueStorage(context, Runnable::run);
        try (ServerConnection connection = new ServerConnection()) {
            SDKExecutors executors = new SDKExecutors(Runnable::run, Runnable::run, Runnable::run, Runnable::run);
            LogsReportSupervisor supervisor = new LogsReportSupervisor(context, () -> true, () -> true, connection.api,
                    kvs, executors, () -> logs);
            BringgLog.info("Shift", "shift started by the driver");

            supervisor.reportIfNeeded(); // the server never asked
            assertTrue(connection.server.support.logUploads(connection.driver).isEmpty());

            // The request is dated 60 seconds in the past, and the line was logged before this
            // point, so it falls inside the uploaded log.
            connection.server.support.requestLogs(connection.driver, TimeUtil.getDateAsServerFormat(System.currentTimeMillis() - 60_000));
            supervisor.reportIfNeeded();
            assertEquals(1, connection.server.support.logUploads(connection.driver).size());
            String uploaded;
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(connection.server.support.logUploads(connection.driver).get(0)))) {
                uploaded = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            assertTrue(uploaded, uploaded.startsWith("ON SHIFT: true"));
            assertTrue(uploaded, uploaded.contains("I/Shift: shift started by the driver"));

            supervisor.reportIfNeeded(); // that request is answered
            assertEquals(1, connection.server.support.logUploads(connection.driver).size());

            // This request is dated now, which is later than the one already answered, so the
            // supervisor treats it as new and uploads again.
            connection.server.support.requestLogs(connection.driver, TimeUtil.getDateAsServerFormat(System.currentTimeMillis()));
            supervisor.reportIfNeeded();
            assertEquals(2, connection.server.support.logUploads(connection.driver).size());
        }
    }
}
