package com.cylara.utils;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

/**
 * Sends Java and native log lines to a replaceable ILog. By default only info and error lines
 * reach logcat.
 */
public final class BSLog implements ILog{
	private static volatile int level = android.util.Log.DEBUG;
	private static CharsetDecoder utf8Decoder = Charset.forName("UTF-8").newDecoder();
	private static final ILog defaultLogger = new ILog() {
		@Override
		public void debug(String tag, String msg) {
		}
		@Override
		public void info(String tag, String msg) {
			android.util.Log.i(tag, msg);
		}
		@Override
		public void warn(String tag, String msg) {
		}
		@Override
		public void error(String tag, String msg) {
			android.util.Log.e(tag, msg);
		}
	};
	private static ILog logger = defaultLogger;	
	private static native void nativeSetLevel(int level);
	
	private BSLog() {
	}
	
	public static void setLevel(int value) {
		level = value;
		Log.setLevel(value);
		// Only a positive level is passed to native code.
		if (value > 0) {
			nativeSetLevel(value);
		}
	}
	
	public static void setup(ILog log) {
		logger = log;
		// Becomes Log's logger only if none has been set, so a logger set earlier stays.
		if (Log.getLogger() == null) {
			Log.setLogger(new BSLog()); 
		}
	}
	
	private static void logJava(int prio, String tag, String msg) {
		if (level > prio) {
			return;
		}
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		// Index 5 skips the stack frames of getStackTrace, logJava, the BSLog method, Log's
		// method, and Thread itself, which leaves the original caller. Calling through any other
		// path moves the frame; a shorter stack (a JVM without the extra VM frame, or a thread's
		// own run method) falls back to its last frame.
		StackTraceElement caller = stack[Math.min(5, stack.length - 1)];
		tag = "[bs-java][" + tag + "]";
		msg = String.format("[%s:%d:%s()] %s"
				, caller.getFileName()
				, caller.getLineNumber()
				, caller.getMethodName()
				, msg
			);
		switch (prio) {
		case android.util.Log.DEBUG: logger.debug(tag, msg); break;
		case android.util.Log.INFO: logger.info(tag, msg); break;
		case android.util.Log.WARN: logger.warn(tag, msg); break;
		case android.util.Log.ERROR: logger.error(tag, msg); break;
		default: break;
		}
	}
	
	/**
	 * Called for native log lines, one at a time, as the shared decoder is not thread-safe. Invalid
	 * UTF-8 drops the line.
	 */
	private static synchronized void jnilog(int prio, ByteBuffer tagBuf, ByteBuffer msgBuf) {
		if (level > prio) {
			return;
		}
		try {
			String tag = utf8Decoder.decode(tagBuf).toString();
			tag = "[bs-jni][" + tag + "]";
			String msg = utf8Decoder.decode(msgBuf).toString();
			switch(prio) {
			case android.util.Log.DEBUG: logger.debug(tag, msg); break;
			case android.util.Log.INFO: logger.info(tag, msg); break;
			case android.util.Log.WARN: logger.warn(tag, msg); break;
			case android.util.Log.ERROR: logger.error(tag, msg); break;
			default: break;
			}
		} catch (CharacterCodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void debug(String tag, String msg) {
		logJava(android.util.Log.DEBUG, tag, msg);
	}

	@Override
	public void info(String tag, String msg) {
		logJava(android.util.Log.INFO, tag, msg);		
	}

	@Override
	public void warn(String tag, String msg) {
		logJava(android.util.Log.WARN, tag, msg);		
	}

	@Override
	public void error(String tag, String msg) {
		logJava(android.util.Log.ERROR, tag, msg);		
	}
}
