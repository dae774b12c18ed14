/*
 * Checks two things about the SDK's file log. First, a log file already over its size limit is
 * moved aside to a second file on the next write, and a fresh file is started. Second, while the
 * log filter is on, a line carrying a keyword never reaches the file. waitForLine polls the file
 * instead of reading it once, so the test never depends on when a write lands. The @After turns
 * the filter back on for the tests that follow.
 */
package app.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cylara.utils.Log;
import com.telribex.client.SdkTestBase;
import com.telribex.client.api.TelriBexClient;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;

public class FileLoggerTest extends SdkTestBase {

    /**
     * 15 × 1024 × 1024 = 15,728,640 bytes; the test grows the log to one byte more than this.
     */
    private static final long LIMIT = 15 * 1024 * 1024;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void restoreFilter() {
        TelriBexClient.setLogFilter(true);
    }

    /**
     * Returns the whole file as UTF-8 once it contains text, rereading every 20 ms for up to 5 s,
     * then fails with an AssertionError. A missing file only means try again.
     */
    private static String waitForLine(File file, String text) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        String content = "";
        while (System.currentTimeMillis() < end) {
            try {
                content = new String(Files.readAllBytes(file.toPath()), "UTF-8");
                if (content.contains(text)) {
                    return content;
                }
            } catch (NoSuchFileException e) {
                // not written yet, or being moved aside by the rotation
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + text + " in " + file);
    }

    @Test
    public void logFilesRotateAtTheirLimitAndKeywordLinesAreDroppedWhileFiltering() throws Exception {
        File dir = folder.newFolder();
        TelriBexClient.setLogFolder(dir.getPath() + File.separator);
        File log = new File(dir, "app_log_d.txt");
        try (RandomAccessFile full = new RandomAccessFile(log, "rw")) {
            // Makes the file 15,728,641 bytes long without writing lines, so the very next log
            // line finds it past the limit.
            full.setLength(LIMIT + 1);
        }
        Log.info("FileLoggerTest", "first line after the limit");
        waitForLine(log, "first line after the limit");
        // The oversized content is expected to sit in app_log2_d.txt now, and the current file to
        // hold only the new line, hence under 4096 bytes.
        assertTrue(new File(dir, "app_log2_d.txt").length() > LIMIT);
        assertTrue(log.length() < 4096);

        Log.info("FileLoggerTest", "user token=abc");
        // Waiting for this later line means the token line before it has already been handled, so
        // its absence below is meaningful.
        Log.info("FileLoggerTest", "filtered");
        waitForLine(log, "filtered");
        TelriBexClient.setLogFilter(false);
        Log.info("FileLoggerTest", "phoneNumber=123");
        String content = waitForLine(log, "phoneNumber=123");
        assertFalse(content.contains("token=abc"));
    }
}
