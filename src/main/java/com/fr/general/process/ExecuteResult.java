package com.fr.general.process;

/**
 * The exit code and standard output of a command.
 */
public class ExecuteResult {

    private final int exitCode;
    private final String output;

    public ExecuteResult(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    public int getExitCode() {
        return exitCode;
    }

    public String getOutput() {
        return output;
    }
}
