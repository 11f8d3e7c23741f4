/*
 * Keeps one shared java.util.logging logger whose handlers follow stored flags. Each setter
 * records its value and calls apply(), which adds or removes the console and file handlers and
 * pushes the stored levels onto the logger and onto the handlers it manages. While configuring is
 * set, apply() returns at once, so a batch of setter calls takes effect in one
 * applyConfiguration() call.
 */
package nn.pp.logging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The application log: one java.util.logging logger with a console handler (verbose), a file
 * handler (file logging) and handlers added by the application. While configuring, the setters
 * only store their values, and applyConfiguration() applies them together.
 */
public final class ErrorLog
{
	private static ErrorLog instance;
	/**
	 * Static so the path can be set before getInstance(); apply() reads it only when it opens a
	 * new file handler.
	 */
	private static String logFile;
	private static boolean appendToLogFile;

	private final Logger logger = Logger.getLogger("nn.pp");
	private final List<Handler> levelHandlers = new ArrayList<>();
	private Handler consoleHandler;
	private Handler fileHandler;
	private boolean verbose;
	private boolean fileLoggingEnabled;
	private boolean configuring;
	private Level loggerLevel;
	private Level handlerLevel;

	private ErrorLog()
	{
		// Without this, records would also reach the parent loggers' handlers.
		logger.setUseParentHandlers(false);
	}

	public static synchronized ErrorLog getInstance()
	{
		if (instance == null)
		{
			instance = new ErrorLog();
		}
		return instance;
	}

	public static Logger getLogger()
	{
		return getInstance().logger;
	}

	/**
	 * Takes effect when file logging is (re)enabled.
	 */
	public static synchronized void setLogFile(String path, boolean append)
	{
		logFile = path;
		appendToLogFile = append;
	}

	public synchronized void setVerbose(boolean verbose)
	{
		this.verbose = verbose;
		apply();
	}

	public synchronized void setLoggerLevel(Level level)
	{
		loggerLevel = level;
		apply();
	}

	public synchronized void setHandlerLevel(Level level)
	{
		handlerLevel = level;
		apply();
	}

	public synchronized void setFileLoggingEnabled(boolean enabled)
	{
		fileLoggingEnabled = enabled;
		// The old handler is closed and dropped even while configuring, so the next apply() opens
		// a new one with the current path and append flag.
		removeHandler(fileHandler);
		fileHandler = null;
		apply();
	}

	public synchronized void setConfiguring(boolean configuring)
	{
		this.configuring = configuring;
	}

	/**
	 * With followLevel the handler takes the handler level set through setHandlerLevel.
	 */
	public synchronized void addHandler(Handler handler, boolean followLevel)
	{
		logger.addHandler(handler);
		if (followLevel)
		{
			levelHandlers.add(handler);
			apply();
		}
	}

	public synchronized void applyConfiguration()
	{
		// Restoring the flag means later setters still only store their values if configuring was
		// on.
		boolean wasConfiguring = configuring;
		configuring = false;
		apply();
		configuring = wasConfiguring;
	}

	private void apply()
	{
		if (configuring)
		{
			return;
		}
		if (verbose && consoleHandler == null)
		{
			consoleHandler = new ConsoleHandler();
			logger.addHandler(consoleHandler);
		}
		else if (!verbose && consoleHandler != null)
		{
			removeHandler(consoleHandler);
			consoleHandler = null;
		}
		// A null logFile leaves file logging off even when it is enabled.
		if (fileLoggingEnabled && fileHandler == null && logFile != null)
		{
			try
			{
				fileHandler = new FileHandler(logFile, appendToLogFile);
				fileHandler.setFormatter(new SimpleFormatter());
				logger.addHandler(fileHandler);
			}
			catch (IOException e)
			{
				logger.log(Level.SEVERE, "Cannot open log file " + logFile, e);
			}
		}
		// A null level leaves the current level untouched.
		if (loggerLevel != null)
		{
			logger.setLevel(loggerLevel);
		}
		if (handlerLevel != null)
		{
			for (Handler h : logger.getHandlers())
			{
				// Handlers added with followLevel false keep their own level.
				if (h == consoleHandler || h == fileHandler || levelHandlers.contains(h))
				{
					h.setLevel(handlerLevel);
				}
			}
		}
	}

	private void removeHandler(Handler handler)
	{
		if (handler != null)
		{
			logger.removeHandler(handler);
			handler.close();
		}
	}
}
