/*
 * Runs real commands through the local executor and checks the exit code and the captured output,
 * so sh, echo, head, tr and sleep must be on the path. An empty command, a negative timeout, an
 * unknown program and a timeout each give -1 and empty output.
 */
package com.fr.general.process;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LocalCommandExecutorServiceImplTest {

    private final LocalCommandExecutorService service = new LocalCommandExecutorServiceImpl();

    private static void assertResult(int code, String output, ExecuteResult result) {
        assertEquals(code, result.getExitCode());
        assertEquals(output, result.getOutput());
    }

    @Test
    public void runsCommand() {
        assertResult(0, "hello\n", service.executeCommand(new String[]{"echo", "hello"}, 5000));
        // The text written to stderr is absent from the output, and exit code 3 is passed through.
        assertResult(3, "", service.executeCommand(new String[]{"sh", "-c", "echo oops >&2; exit 3"}, 5000));
    }

    @Test
    public void drainsLongOutput() {
        // 300000 characters of output must all arrive, so the executor has to read output while
        // the process runs.
        String output = service.executeCommand(new String[]{"sh", "-c", "head -c 300000 /dev/zero | tr '\\0' x"}, 10000).getOutput();
        assertEquals(300000, output.length());
    }

    @Test
    public void timeoutGivesMinusOne() {
        long start = System.currentTimeMillis();
        assertResult(-1, "", service.executeCommand(new String[]{"sleep", "5"}, 300));
        // Finishing in under 4000 ms shows the executor stopped waiting at the 300 ms timeout
        // instead of waiting out the 5-second sleep.
        assertTrue(System.currentTimeMillis() - start < 4000);
    }

    @Test
    public void emptyCommandOrNegativeTimeoutGivesMinusOne() {
        assertResult(-1, "", service.executeCommand(new String[0], 1000));
        assertResult(-1, "", service.executeCommand(new String[]{"echo", "hello"}, -1));
    }

    @Test
    public void unknownProgramGivesMinusOne() {
        assertResult(-1, "", service.executeCommand(new String[]{"no-such-program-here"}, 1000));
    }
}
