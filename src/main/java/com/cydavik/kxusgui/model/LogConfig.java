/*
 * Holds only a log level: the constructor stores level and ignores its other four arguments.
 */
package com.cydavik.kxusgui.model;

import java.util.logging.Level;

public final class LogConfig {

	private Level level;
	
	public LogConfig(boolean verbose, Level level, 
			boolean fileEnabled, boolean enableStdErr, boolean enableSysLog ) {
		
		this.level = level;
	}
	
	public final Level getLevel() {
		return level;
	}
}
