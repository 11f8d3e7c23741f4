/*
 * Detects a frozen SWT UI thread and ends the process if it stays frozen. A ping runnable
 * reschedules itself every 1000 ms on the display, stamps lastTickTime and clears timeoutCount. A
 * daemon Timer task checks every 1000 ms how long ago the last stamp was. The single instance
 * comes from getInstance, and start then begins both loops. start and dispose call
 * display.timerExec, which SWT only allows on the UI thread.
 */
package com.cydavik.kxusgui.app.layout;

import com.cydavik.kxusgui.api.ClientRegistry;
import com.cydavik.kxusgui.api.RpcException;
import com.cydavik.kxusgui.api.RpcFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;

public final class Watchdog {
	private static Watchdog instance;
	
	/**
	 * Later calls return the existing instance and ignore both arguments.
	 */
	public static Watchdog getInstance(Logger logger, Display display) {
		if (instance == null)
			instance = new Watchdog(logger, display);
		return instance;
	}

	public static void dispose() {
		if (instance != null) {
			// A timerExec delay of -1 cancels the pending ping instead of scheduling it.
			if (!instance.display.isDisposed())
				instance.display.timerExec(-1, instance.pingTask);
			if (instance.timer != null) {
				instance.timer.cancel();
				instance.timer = null;
			}
			
			// Clearing the instance lets a later getInstance build a fresh watchdog.
			instance = null;
		}
	}

	/**
	 * Guards lastTickTime and timeoutCount, which are shared by the ping on the UI thread and the
	 * check on the timer thread.
	 */
	private final Object lock = new Object();
	private final Logger logger;
	private final Display display;
	private final Thread uiThread;
	private long lastTickTime;
	private Timer timer;
	private int timeoutCount;
	
	private Watchdog(Logger logger, Display display) {
		this.logger = logger;
		this.display = display;
		this.uiThread = display.getThread();
	}	

	private Runnable pingTask = new Runnable() {
		@Override
		public final void run() {
			synchronized (lock) {
				lastTickTime = new Date().getTime();
				timeoutCount = 0;
				
				if (!display.isDisposed())
					display.timerExec(1000, pingTask);
			}
		}
	};
	
	private TimerTask watchdogTask = new TimerTask() {
		@Override
		public final void run() {
			synchronized (lock) {
				long timestamp = new Date().getTime();
				long timeout = timestamp - lastTickTime;
				
				// Each strike moves the stamp to now, so the next strike needs another full 5000
				// ms without a ping. If pings stop entirely, the sixth consecutive strike comes
				// after about 30 s and halts the process; any ping in between resets the count to
				// zero.
				if (timeout > 5000) {
					lastTickTime = timestamp;
					
					if (++timeoutCount >= 6) {
						// exhausted
						logger.log(Level.SEVERE, "Watchdog timeout exceeded: " + timeoutCount + " times 5000 ms timeout: " + buildThreadDump());
						ClientRegistry registry = RpcFactory.getInstance().getClientRegistry();
						
						try {
							registry.reportClose();
						} catch (RpcException e) {
							logger.log(Level.SEVERE, "Could not send onerror/onclose to KVM Client Registry", e);
						}
						
						// halt ends the JVM at once with status 1 and does not run shutdown hooks.
						Runtime.getRuntime().halt(1);
					} else {
						logger.log(Level.WARNING, "Watchdog timeout: " + timeoutCount + " times 5000 ms timeout!");
					}					
				}
				
			}
		}
	};
	
	/**
	 * Lists the UI thread's stack first, then every other live thread ordered by id, leaving out
	 * the calling timer thread. A thread whose stack cannot be read gets an error line instead.
	 */
	private String buildThreadDump() {
		StringBuilder buffer = new StringBuilder("\nMain Thread:");
		
		try {
			for (StackTraceElement trace : uiThread.getStackTrace())
				buffer.append("\n\tat ").append(trace.toString());
		} catch (Exception e) {
			buffer.append("\nCannot determine stack trace: ").append(e.getMessage());
		}
		
		Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
		List<Thread> threads = new ArrayList<Thread>(map.keySet());
		
		threads.sort(new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				Thread t1 = (Thread)o1;
				Thread t2 = (Thread)o2;
				return (int)(t1.getId() - t2.getId());
			}		
		});
		
		for (Thread thread : threads) {
			// The UI thread was already written at the top, and the timer thread's own stack only
			// shows this dump.
			if (thread.equals(Thread.currentThread()) || thread.equals(uiThread))
				continue;
			
			buffer.append("\nThread \"").append(thread.getName()).append("\" (").append(thread.getId()).append("):");
			
			try {
				for (StackTraceElement trace : map.get(thread))
					buffer.append("\n\tat ").append(trace.toString());
			} catch (Exception e) {
				buffer.append("\nCannot determine stack trace: ").append(e.getMessage());
			}
		}
		
		return buffer.toString();
	}

	/**
	 * Setting DISABLE_WATCHDOG to exactly 1 turns the watchdog off. A second call returns once the
	 * timer exists.
	 */
	public final void start() {
		// DISABLE_WATCHDOG=1
		if ("1".equals(System.getenv("DISABLE_WATCHDOG")))
			return;
		
		if (timer != null)
			return;
		
		// Running the ping once stamps the current time before the first check and starts the 1000
		// ms ping loop.
		pingTask.run();
		
		// A daemon timer does not keep the JVM alive; the check first runs after 1000 ms and then
		// every 1000 ms.
		timer = new Timer(true);
		timer.schedule(watchdogTask, 1000, 1000);
	}
}
