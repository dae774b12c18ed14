/*
 * Tests sendFile under the player type 2 and type 0 engines, using startInAppFragment and the
 * engine log from the shared base class. With type 2, sent files are logged as reaching the cloud.
 * Each job's state comes back through onExtMessageReceived, and a successful job with extra JSON
 * produces one onActionMessage. With type 0, the call is only logged and no callback mentions the
 * job. file() writes a small file into the app's files folder to send.
 */
package com.telribex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telribex.client.api.TelriBexClient;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileTransferTest extends AppFragmentTestBase {

    /**
     * Extra JSON for sendFile; after a successful upload it comes back as onActionMessage with the
     * target filename added and funcName reported as "action".
     */
    private static final String SHORTCUT = "{\"funcName\":\"createShortcut\",\"paramsJson\":{\"label\":\"Game\"}}";

    @Test
    public void inHmtpFilesReachTheCloudAndTheTransferIsReported() throws Exception {
        startInAppFragment(2, bundle(9000));
        File upload = file("upload.txt");
        File copy = file("copy.txt");
        long mark = logMark();
        TelriBexClient.sendFile(true, upload.getPath(), "/sdcard/Download/upload.txt", "job-1", SHORTCUT);
        // No extra JSON, so this job yields no action message.
        TelriBexClient.sendFile(false, copy.getPath(), "/sdcard/copy.txt", "job-2", null);
        // The source path does not exist, so job-3 is reported with status -1 and gives no action.
        TelriBexClient.sendFile(true, upload.getPath() + ".missing", "/sdcard/none.txt", "job-3", SHORTCUT);

        awaitLog(mark, "file " + upload.getPath() + " -> cloud: done");
        awaitLog(mark, "file " + copy.getPath() + " -> cloud: done");
        // The pattern matches the job's JSON as escaped inside the callback argument; job-1 ends
        // with status 2.
        assertTrue(waitForCall("onExtMessageReceived", "onSendFileTransferAsyncState\\\",\\\"jobId\\\":\\\"job-1")
                .endsWith("\\\"status\\\":2}\"}]"));
        assertTrue(waitForCall("onExtMessageReceived", "onSendFileTransferAsyncState\\\",\\\"jobId\\\":\\\"job-3")
                .endsWith("\\\"status\\\":-1}\"}]"));
        waitFor("onActionMessage[{\"label\":\"Game\",\"filename\":\"\\/sdcard\\/Download\\/upload.txt\",\"action\":\"createShortcut\"}]");
        settle();
        // Only job-1 both succeeded and carried extra JSON, so exactly one action message is
        // expected.
        assertEquals(1, reporter.calls.stream().filter(c -> c.startsWith("onActionMessage")).count());
    }

    @Test
    public void withTheAcsPlayerAFileIsLoggedAndDropped() throws Exception {
        startInAppFragment(0, bundle(9000));
        File upload = file("upload.txt");
        long mark = logMark();
        TelriBexClient.sendFile(true, upload.getPath(), "/sdcard/upload.txt", "job-4", SHORTCUT);
        // Under player type 0, sendFile logs isHMTP=false and sends nothing to the cloud.
        awaitLog(mark, "[sendFile]= isHMTP=false");
        settle();
        assertEquals(-1, logSince(mark).indexOf("-> cloud"));
        assertNull(reporter.find("onActionMessage"));
        assertEquals(0, reporter.calls.stream().filter(c -> c.contains("job-4")).count());
    }

    private File file(String name) throws Exception {
        File f = new File(app.getFilesDir(), name);
        // Writes the file's own name as its content, so every test file is non-empty.
        Files.write(f.toPath(), name.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
