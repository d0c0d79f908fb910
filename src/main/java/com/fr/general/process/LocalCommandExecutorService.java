package com.fr.general.process;

/**
 * Runs commands on the local machine.
 */
public interface LocalCommandExecutorService {

    /**
     * Runs the command and waits for it to end.
     *
     * @param params  the program and its arguments
     * @param timeOut the longest wait in milliseconds
     * @return the exit code and standard output; -1 and empty output when the command can not run
     * or does not end in time
     */
    ExecuteResult executeCommand(String[] params, long timeOut);
}
