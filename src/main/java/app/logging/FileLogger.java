/*
 * Appends log lines to text files under a configurable directory on one shared background thread,
 * and mirrors info and error messages to logcat when the level allows. Settings are static, so
 * every instance shares the level, the enabled switch, the directory and the executor. Each call
 * captures the caller's process and thread IDs into a LogWriteTask, and the single-thread executor
 * runs these tasks in submission order. Each task rotates the file if needed, formats the line,
 * drops it if it matches a filter key, then opens, appends and closes the file.
 */
package app.logging;

import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.cylara.utils.ILog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FileLogger implements ILog {

	/**
	 * Read by the calling threads in info and error, and at submission time in write to choose the
	 * file pair.
	 */
	private static volatile int level = Log.DEBUG;

	/**
	 * When false, tasks skip building and applying the keyword filters, so every line is written.
	 */
	private static boolean enabled = true;

	private static final ExecutorService executor = Executors
			.newSingleThreadExecutor();

	private static String logDir;

	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"MM-dd HH:mm:ss.SSS");

	public static final synchronized void setLevel(int level) {
		FileLogger.level = level;
	}

	public static final synchronized void setLogDir(String dir) {

		// Null or empty input is ignored and the previous directory is kept; until a directory is
		// set, tasks write nothing.
		if (TextUtils.isEmpty(dir)) {
			return;
		}

		FileLogger.logDir = dir;
	}

	public static void setEnabled(boolean enabled) {
		FileLogger.enabled = enabled;
	}

	public static String getLogDir() {
		return logDir;
	}

	private static void write(String level, String tag, String text) {

		int threadId = Process.myTid();
		int processId = Process.myPid();
		// Only a level above ERROR, such as Log.ASSERT, selects app_log.txt; the default DEBUG
		// gives false and the _d files.
		boolean primary = FileLogger.level > Log.ERROR;
		LogWriteTask task = new LogWriteTask(level, tag, text, threadId,
				processId, primary);
		task.setPriority(Thread.MIN_PRIORITY);
		executor.execute(task);
	}

	@Override
	public void debug(String tag, String message) {
		write("D", tag, message);
	}

	@Override
	public void info(String tag, String message) {
		if (level <= Log.INFO) {
			Log.i(tag, message);
		}
		write("I", tag, message);
	}

	@Override
	public void warn(String tag, String message) {
		write("W", tag, message);
	}

	@Override
	public void error(String tag, String message) {
		if (level <= Log.ERROR) {
			Log.e(tag, message);
		}
		write("E", tag, message);
	}

	private static class LogWriteTask extends Thread {

		private String tag;
		private int processId, threadId;
		private boolean primary;
		private String level;
		private String message;
		private LinkedList<String> filterKeys = new LinkedList<String>();

		public LogWriteTask(String level, String tag, String message,
				int threadId, int processId, boolean primary) {
			this.level = level;
			this.tag = tag;
			this.message = message;
			this.threadId = threadId;
			this.processId = processId;
			this.primary = primary;
			// The filter list is filled only if logging was enabled when the task was built, and
			// run checks enabled again before applying it.
			if (FileLogger.enabled) {
				initFilters();
			}
		}

		// 含有以下关键字的日志行不写入文件
		public void initFilters() {
			filterKeys.clear();
			// Keys are matched against the lowercased whole line, including timestamp and tag, so
			// a key inside a longer word, such as state in statement, also drops the line.
			filterKeys
					.add("token");
			filterKeys
					.add("signature");
			filterKeys.add("appid");
			filterKeys
					.add("state");
			filterKeys.add("authcode");
			filterKeys.add("phoneid");// 手机ID
			filterKeys.add("workphone");// 真实手机号
			filterKeys.add("phonenumber");// 虚手机号/phoneNumber
			filterKeys.add("callednumber");// 被叫A号码
		}

		@Override
		public void run() {

			Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
			super.run();

			if (TextUtils.isEmpty(logDir)) {
				return;
			}

			File file = new File(logDir);
			if (!file.exists()) {
				file.mkdirs();
			}

			// 每一个日志文件大小为15M,如果日志文件超过15M,则新建一个日志文件
			String path = logDir + "app_log.txt";
			// File names are appended straight to logDir, so the directory string needs a trailing
			// separator for the files to land inside it.
			String path2 = logDir + "app_log2.txt";
			if (!primary) {
				path = logDir + "app_log_d.txt";
				path2 = logDir + "app_log2_d.txt";
			}

			File logFile = new File(path);
			// Above 15 MiB (15,728,640 bytes) the current file replaces the backup, and the append
			// below recreates the file at the original path.
			if (logFile.length() > 15 * 1024 * 1024) {
				File logFile2 = new File(path2);
				if (logFile2.exists()) {
					logFile2.delete();
				}
				logFile.renameTo(logFile2);
			}

			FileWriter fw = null;
			BufferedWriter bw = null;
			try {
				Date now = new Date();
				StringBuilder builder = new StringBuilder();
				builder.append("").append(dateFormat.format(now));
				builder.append(" ").append(processId);
				builder.append(" ").append(threadId);
				builder.append(" ").append(level);
				builder.append(" ").append(tag);
				builder.append(" ").append(message);

				String text = builder.toString();
				if (FileLogger.enabled && filterKeys != null) {
					String lowerCase = text.toLowerCase();
					for (String key : filterKeys) {
						boolean isFilter = lowerCase.contains(key);
						if (isFilter) {
							return;
						}
					}
				}
				fw = new FileWriter(logFile, true);
				bw = new BufferedWriter(fw);
				bw.write(text);
				bw.newLine();
			} catch (Throwable e) {
				Log.e("CPLog", "encrypt：ERROR" + e.getMessage());
			} finally {
				try {
					if (bw != null) {
						bw.close();
					}
					if (fw != null) {
						fw.close();
					}
				} catch (Throwable e) {
					Log.e("CPLog", "close：ERROR" + e.getMessage());
				}
			}
		}
	}
}
