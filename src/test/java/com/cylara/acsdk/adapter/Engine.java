package com.cylara.acsdk.adapter;

import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.BSLog;
import com.cylara.utils.ILog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.logging.FileLogger;

/**
 * The engine's side for requests the stand-in cloud never makes: calls the Java callbacks of the
 * ACS player the way the native side does, and keeps the log lines of the SDK and the engine.
 */
public final class Engine {

    public static final List<String> lines = new CopyOnWriteArrayList<>();

    private Engine() {
    }

    public static AcsPlayer acs() throws Exception {
        Field f = AcsPlayerAdapter.class.getDeclaredField("player");
        f.setAccessible(true);
        return (AcsPlayer) f.get(IPlayer.player());
    }

    public static void status(int code, String msg) throws Exception {
        status(code, 0, msg);
    }

    public static void status(int code, int value, String msg) throws Exception {
        AcsPlayer.AcsArgs args = new AcsPlayer.AcsArgs();
        args.code = code;
        args.value = value;
        args.msg = msg;
        acs().statusCallback(0, 0, args);
    }

    public static void outmediaInit(int id, String json) throws Exception {
        acs().outmediaInit(id, json);
    }

    public static void outmediaStart(int id) throws Exception {
        acs().outmediaStart(id);
    }

    public static void inmediaInit(int id, MediaInfo info) throws Exception {
        acs().inmediaInit(id, info);
    }

    public static void inmediaProcess(int id, StreamSample sample) throws Exception {
        acs().inmediaProcess(id, sample);
    }

    /** Keeps every log line from now on, the engine's debug lines included. */
    public static void recordLog() {
        lines.clear();
        final FileLogger file = new FileLogger();
        BSLog.setup(new ILog() {
            public void debug(String tag, String msg) { lines.add(tag + " " + msg); file.debug(tag, msg); }
            public void info(String tag, String msg) { lines.add(tag + " " + msg); file.info(tag, msg); }
            public void warn(String tag, String msg) { lines.add(tag + " " + msg); file.warn(tag, msg); }
            public void error(String tag, String msg) { lines.add(tag + " " + msg); file.error(tag, msg); }
        });
        BSLog.setLevel(3);
    }

    public static void stopLog() {
        BSLog.setLevel(4);
        BSLog.setup(new FileLogger());
    }

    public static long count(String text) {
        return lines.stream().filter(l -> l.contains(text)).count();
    }

    /** Waits up to 5 s for a log line containing the text. */
    public static boolean logged(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        do {
            for (String line : lines) {
                if (line.contains(text)) {
                    return true;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
