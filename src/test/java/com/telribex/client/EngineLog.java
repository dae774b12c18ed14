package com.telribex.client;

import com.cylara.utils.BSLog;
import com.cylara.utils.ILog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.logging.FileLogger;

/**
 * Keeps the log lines of the SDK and of the stand-in engine (its debug lines included, which tell
 * what the cloud got) from start() until stop(); every line still goes to the log files.
 */
public final class EngineLog implements ILog {

    /**
     * A copy-on-write list, because SDK threads add lines while a test iterates them in count() or
     * elsewhere; each iteration sees a snapshot and never throws ConcurrentModificationException.
     */
    public final List<String> lines = new CopyOnWriteArrayList<>();
    private final FileLogger file = new FileLogger();

    public static EngineLog start() {
        EngineLog log = new EngineLog();
        BSLog.setup(log);
        // Level 3 stays in force until stop() puts back 4.
        BSLog.setLevel(3);
        return log;
    }

    public static void stop() {
        BSLog.setLevel(4);
        // From here on, lines go only to a fresh FileLogger, so an EngineLog taken earlier keeps
        // no more lines.
        BSLog.setup(new FileLogger());
    }

    /** The number of lines that contain the text. */
    public int count(String text) {
        int n = 0;
        for (String line : lines) {
            if (line.contains(text)) {
                n++;
            }
        }
        return n;
    }

    public void debug(String tag, String msg) {
        lines.add(tag + " " + msg);
        file.debug(tag, msg);
    }

    public void info(String tag, String msg) {
        lines.add(tag + " " + msg);
        file.info(tag, msg);
    }

    public void warn(String tag, String msg) {
        lines.add(tag + " " + msg);
        file.warn(tag, msg);
    }

    public void error(String tag, String msg) {
        lines.add(tag + " " + msg);
        file.error(tag, msg);
    }
}
