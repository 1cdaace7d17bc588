/*
 * Checks that in logger mode DapLogService writes records into esp_<HOSTNAME>.log under a
 * temporary folder, keeping only the record that has a callback log URL. initLogger has to run
 * after the properties are set, and again after they are cleared in finally, so later tests get
 * the logger in its usual mode back.
 */
package com.drarenor.app.log;

import static org.junit.Assert.assertEquals;

import com.drarenor.app.eai.EaiExample;
import com.drarenor.app.log.dto.DapLogDto;
import com.drarenor.app.log.service.DapLogService;
import com.drarenor.app.service.DWEAIResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DapLogFileModeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loggerModeWritesRecordsWithALogUrlToHostFile() throws Exception {
        System.setProperty("espDapLogIsLoggerMode", "true");
        System.setProperty("espDapLogFilePath", folder.getRoot().getPath() + "/");
        System.setProperty("HOSTNAME", "testhost");
        try {
            DapLogService.initLogger(DWLoggerContext.getContext());
            Map<String, Object> header = EaiExample.receiveRequest("http://127.0.0.1:1");
            // Built before the next lines edit the header, because the header map is the context's
            // live one.
            DapLogDto record = DapLogUtils.getDapCallbackLog(null, new DWEAIResult(), header);
            header.put("digi-reqid", "req-blank");
            header.remove("digi-callback-logurl");
            DapLogService.saveLog(DapLogUtils.getDapCallbackLog(null, new DWEAIResult(), header));
            DapLogService.saveLog(record);

            List<String> lines = Files.readAllLines(new File(folder.getRoot(), "esp_testhost.log").toPath(), StandardCharsets.UTF_8);
            // One line only: the record without digi-callback-logurl is not written, and the line
            // holds a JSON array whose first entry is req-1.
            assertEquals(1, lines.size());
            assertEquals("req-1", new JSONArray(lines.get(0)).getJSONObject(0).getString("req_id"));
        } finally {
            System.clearProperty("espDapLogIsLoggerMode");
            System.clearProperty("espDapLogFilePath");
            System.clearProperty("HOSTNAME");
            DapLogService.initLogger(DWLoggerContext.getContext());
        }
    }
}
