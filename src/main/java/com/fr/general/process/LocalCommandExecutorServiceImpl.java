/*
 * Runs an external command as a child process and returns its exit code with its standard output,
 * or -1 with empty output on bad input, on failure or on timeout. Stdout and stderr each get their
 * own StreamWrapperThread. The wait for exit runs on a static pool shared by all instances, so it
 * can be bounded by a millisecond timeout. closeAll then tears everything down on every path.
 */
package com.fr.general.process;

import com.fr.concurrent.NamedThreadFactory;
import com.fr.locale.InterProviderFactory;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.ArrayUtils;
import com.fr.stable.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 本地命令执行服务
 *
 */
public class LocalCommandExecutorServiceImpl implements LocalCommandExecutorService {

    /**
     * Core size 0 with a SynchronousQueue means each submit is handed to an idle thread or gets a
     * new one, and threads that sit idle end after 3 seconds.
     */
    private static ExecutorService pool = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            3L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(),
            new NamedThreadFactory("LocalCommand"));


    @Override
    public ExecuteResult executeCommand(String[] params, long timeOut) {
        // Null or empty params, or a negative timeout, yield -1 with empty output and start
        // nothing. A timeout of 0 still runs the command, but the wait below times out at once
        // unless the task has already finished.
        if (ArrayUtils.getLength(params) == 0 || timeOut < 0) {
            return new ExecuteResult(-1, StringUtils.EMPTY);
        }

        Process p = null;
        InputStream is = null;
        InputStream es = null;
        StreamWrapperThread outReader = null;
        StreamWrapperThread errReader = null;
        Future<Integer> future = null;
        try {
            FineLoggerFactory.getLogger().info(InterProviderFactory.getProvider().getLocText("Fine-Core_Base_Get_Machine_Info_Prompt", StringUtils.join(" ", params)));
            p = Runtime.getRuntime().exec(params);
            final Process waitProcess = p;
            // close the process's stdin
            waitProcess.getOutputStream().close();
            is = p.getInputStream();
            outReader = new StreamWrapperThread(is);
            outReader.start();
            es = p.getErrorStream();
            errReader = new StreamWrapperThread(es);
            errReader.start();
            Callable<Integer> task = new Callable<Integer>() {
                public Integer call() throws Exception {
                    waitProcess.waitFor();
                    // waitFor blocks until the process ends, so exitValue here returns its exit
                    // code rather than throwing.
                    return waitProcess.exitValue();
                }
            };
            future = pool.submit(task);
            // If the process has not exited in time, get throws TimeoutException. For example, a
            // 10-second command with timeOut 5000 lands in the catch and returns -1.
            Integer val = future.get(timeOut, TimeUnit.MILLISECONDS);
            return new ExecuteResult(val, outReader.getContent());
        } catch (Exception e) {
            return new ExecuteResult(-1, StringUtils.EMPTY);
        } finally {
            // The return value is built before this runs, so the output read above is kept even
            // though the readers and the process are torn down afterwards.
            closeAll(future, errReader, outReader, is, es, p);
        }
    }

    /**
     * cancel(true) interrupts the pool thread if it is still blocked in waitFor, so a timed-out
     * command does not keep holding a pool thread.
     */
    private void closeAll(Future<Integer> future, StreamWrapperThread errReader, StreamWrapperThread outReader, InputStream is, InputStream es, Process p) {
        if (future != null) {
            try {
                future.cancel(true);
            } catch (Exception e) {
                //do nothing
            }
        }
        closeThread(is, outReader);
        closeThread(es, errReader);
        if (p != null) {
            p.destroy();
        }
    }

    private void closeThread(InputStream is, StreamWrapperThread reader) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                //do nothing
            }

            if (reader != null && !reader.isInterrupted()) {
                reader.interrupt();
            }
        }
    }
}
