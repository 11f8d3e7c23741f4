/*
 * Sets up the shared ErrorLog logger and adds a handler that forwards each log record over an RPC
 * client channel. Before the first getLogger call, the static setters only store their values, and
 * getLogger applies them while it builds the logger. After that, each setter pushes its value to
 * ErrorLog at once.
 */
package com.cydavik.kxusgui.logging;

import com.cydavik.kxusgui.KvmSessionClient;
import com.cydavik.kxusgui.api.ClientRegistry;
import com.cydavik.kxusgui.api.RpcException;
import com.cydavik.kxusgui.api.RpcFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import nn.pp.logging.ErrorLog;

public final class LogManager {

	static final class DBusLogHandler extends Handler {

		private final ClientRegistry channel;

		public DBusLogHandler() {
			channel = RpcFactory.getInstance().getClientRegistry();
		}

		public final void configure() throws RpcException {
			// Connects first; if that throws, no formatter is set and the caller gets the
			// RpcException.
			channel.connectChecked();

			Formatter formatter = new Formatter() {
				@Override
				public final String format(LogRecord record) {
					final StringBuilder sb = new StringBuilder();
					// Produces tag:threadId:sourceClass:sourceMethod - message, e.g.
					// TAG:12:Foo:bar - started, using the id of the thread that does the
					// formatting.
					sb.append(KvmSessionClient.getLogTag()).append(":").append(Thread.currentThread()
						.getId()).append(":").append(record.getSourceClassName()).append(":")
						.append(record.getSourceMethodName()).append(" - ")
						.append(record.getMessage());
					if (record.getThrown() != null) {
						try {
							final StringWriter sw = new StringWriter();
							final PrintWriter pw = new PrintWriter(sw);
							record.getThrown().printStackTrace(pw);
							// Closing the PrintWriter flushes the trace into sw; the catch exists
							// because StringWriter.close is declared to throw IOException.
							pw.close();
							sb.append("\n");
							sb.append(sw);
							sw.close();
						} catch (IOException ioe) {
							;
						}
					}
					return sb.toString();
				}
			};

			setFormatter(formatter);
		}

		/**
		 * Needs configure to have run first, since it formats with the formatter installed there;
		 * an RpcException is dropped here instead of reaching the code that logged.
		 */
		@Override
		public final void publish(LogRecord record) {
			try {
				channel.log(record.getLevel(), getFormatter().format(record));
			} catch (RpcException e) {
				;
			}
		}

		@Override
		public final void flush() {
		}

		@Override
		public final void close() {
		}
	}

	private static Logger logger = null;
	// build type check; evaluates to false
	private static boolean verbose = "devel".equals("final");
	private static String logFilePath = null;
	/**
	 * Null means no level was chosen, so getLogger takes the logger level from the system
	 * preferences and uses INFO for the handlers.
	 */
	private static Level level = null;

	public LogManager() {
	}

	public static void setVerbose(boolean verbose) {
		LogManager.verbose = verbose;
		if (logger != null) {
			ErrorLog.getInstance().setVerbose(verbose);
		}
	}

	public static boolean isVerbose() {
		return verbose;
	}

	public static void setLevel(Level level) {
		LogManager.level = level;
		if (logger != null) {
			ErrorLog errorLog = ErrorLog.getInstance();
			errorLog.setLoggerLevel(level);
			errorLog.setHandlerLevel(level);
		}
	}

	public static Level getLevel() {
		return level;
	}

	public static void setLogFilePath(String filename) {
		logFilePath = filename;
		if (logger != null) {
			ErrorLog errorLog = ErrorLog.getInstance();
			if (filename != null) {
				ErrorLog.setLogFile(filename, false);
				errorLog.setFileLoggingEnabled(true);
			} else {
				errorLog.setFileLoggingEnabled(false);
			}
		}
	}

	public static String getLogFilePath() {
		return logFilePath;
	}

	public static Logger getLogger() {
		if (logger == null) {
			ErrorLog errorLog = ErrorLog.getInstance();

			// Assigned before the setters run below, since they only reach ErrorLog when logger is
			// non-null.
			logger = ErrorLog.getLogger();

			errorLog.setConfiguring(true);

			setVerbose(verbose);

			setLogFilePath(logFilePath);

			try {
				DBusLogHandler dbusLogHandler = new DBusLogHandler();
				dbusLogHandler.configure();
				errorLog.addHandler(dbusLogHandler, true);
			} catch (RpcException e) {
				logger.log(Level.SEVERE, "Could not add DBus log handler.", e);
			}

			try {
				// An explicit level sets both the logger and the handlers; otherwise preferences
				// of e.g. FINE give the logger FINE and the handlers INFO. If the preferences
				// lookup throws, neither level is set.
				Level logServiceDefault = LogManager.level;
				Level applicationDefault = LogManager.level;
				if (logServiceDefault == null) {
					logServiceDefault =
						RpcFactory.getInstance().getConfig().getSystemPrefs().getLevel();
					applicationDefault = Level.INFO;
				}

				errorLog.setLoggerLevel(logServiceDefault);
				errorLog.setHandlerLevel(applicationDefault);
			} catch (RpcException e) {
				logger.log(Level.WARNING, "Unable to read log level from config", e);
			}

			errorLog.setConfiguring(false);

			errorLog.applyConfiguration();
		}
		return logger;
	}
}
