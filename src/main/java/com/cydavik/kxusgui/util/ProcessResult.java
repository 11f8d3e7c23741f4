package com.cydavik.kxusgui.util;

/**
 * Exit code and standard output of a finished process.
 */
public final class ProcessResult {
    public int exitCode;
    public String output;
}
