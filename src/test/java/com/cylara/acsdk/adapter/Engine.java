package com.cylara.acsdk.adapter;

import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.telribex.client.EngineLog;

import java.lang.reflect.Field;

/**
 * The engine's side for requests the stand-in cloud never makes: calls the Java callbacks of the
 * ACS player the way the native side does, and keeps the log lines of the SDK and the engine.
 */
public final class Engine {

    private static EngineLog log = new EngineLog();

    private Engine() {
    }

    /**
     * Reads the adapter's private field "player" by reflection; every helper below goes through
     * it, so renaming that field breaks them all.
     */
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
        log = EngineLog.start();
    }

    public static void stopLog() {
        EngineLog.stop();
    }

    /**
     * Counts what is logged at the moment of the call without waiting; use logged for lines that
     * may still be on their way.
     */
    public static long count(String text) {
        return log.count(text);
    }

    /** Waits up to 5 s for a log line containing the text. */
    public static boolean logged(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // A do-while scans the lines at least once before the time check; after 5 s it returns
        // false rather than throwing.
        do {
            for (String line : log.lines) {
                if (line.contains(text)) {
                    return true;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
