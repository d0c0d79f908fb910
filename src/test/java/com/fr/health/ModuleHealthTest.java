/*
 * Tests the module health recorder and clinic. The health module is started before each test and
 * stopped after it, and the blacklist is then reset so one test's blacklist does not reach the
 * next. The first test feeds health updates to the recorder and counts the reminders that appear
 * in the shared message pool. The second registers stub detectors with the clinic and checks which
 * ones start and that stopping the factory stops them.
 */
package com.fr.health;

import com.fr.cluster.core.FineHealthDetails;
import com.fr.cluster.engine.member.health.AbstractHealthDetectorClient;
import com.fr.health.activator.ModuleHealActivator;
import com.fr.health.assist.ModuleHealthDetectorConfig;
import com.fr.health.detector.DefaultHealthClientMan;
import com.fr.health.detector.FineHealthClinic;
import com.fr.health.detector.HealthClientMan;
import com.fr.health.factory.FineModuleHealthFactory;
import com.fr.health.recorder.FineHealthRecorder;
import com.fr.message.BaseMessage;
import com.fr.message.impl.BaseMessagePoolImpl;
import com.fr.module.Module;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ModuleHealthTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private Module module;

    @BeforeClass
    public static void settings() throws Exception {
        // A work directory already set for the run is kept; the temporary folder is used only when
        // none is set.
        if (System.getProperty("fr.work.dir") == null) {
            System.setProperty("fr.work.dir", folder.newFolder("work").getAbsolutePath());
        }
    }

    @Before
    public void startHealthModule() {
        module = new Module("ModuleHealth", new ModuleHealActivator());
        module.start();
    }

    @After
    public void stopHealthModule() {
        module.stop();
        // Called with no types, setBlacklist clears the blacklist set in the detector test.
        ModuleHealthDetectorConfig.getInstance().setBlacklist();
    }

    /**
     * A stub detector whose loop methods only flip running, so a test can see whether the clinic
     * started or stopped it; the active detect and fix methods do nothing.
     */
    private static class Detector extends AbstractHealthDetectorClient {
        private final FineHealthDetails.Type key;
        private boolean running;

        Detector(FineHealthDetails.Type key) {
            this.key = key;
        }

        public FineHealthDetails.Type key() {
            return key;
        }

        public void loopHealthDetect() {
            running = true;
        }

        public void stopLoopHealthDetect() {
            running = false;
        }

        public void activeHealthDetect() {
        }

        public void activeHealthFix() {
        }

        public HealthClientMan man() {
            return new DefaultHealthClientMan();
        }
    }

    @Test
    public void fatalDeathRemindsOnceUntilTheHealthChanges() {
        FineHealthRecorder recorder = FineModuleHealthFactory.getRecorder();
        // The pool may already hold messages, so the assertions compare growth from this count
        // rather than absolute sizes.
        List<BaseMessage> before = BaseMessagePoolImpl.getInstance().getMessages();
        FineHealthDetails.Type type = FineHealthDetails.Type.StateServiceModule;
        recorder.updateHealthInfo(type, FineHealthDetails.Level.DEATH, "down", FineHealthDetails.Priority.FATAL);
        // The same fatal death recorded twice in a row adds only one reminder.
        recorder.updateHealthInfo(type, FineHealthDetails.Level.DEATH, "down", FineHealthDetails.Priority.FATAL);
        List<BaseMessage> messages = BaseMessagePoolImpl.getInstance().getMessages();
        assertEquals(before.size() + 1, messages.size());
        // The reminder names the health type that died.
        assertTrue(messages.get(before.size()).getMessage().contains("StateServiceModule"));

        // a changed health lifts the limit; only a fatal death reminds
        recorder.updateHealthInfo(type, FineHealthDetails.Level.DEATH, "down", FineHealthDetails.Priority.DANGER);
        // The DANGER update adds no message, yet the following FATAL update reminds again because
        // the recorded health changed in between.
        assertEquals(before.size() + 1, BaseMessagePoolImpl.getInstance().getMessages().size());
        recorder.updateHealthInfo(type, FineHealthDetails.Level.DEATH, "down", FineHealthDetails.Priority.FATAL);
        assertEquals(before.size() + 2, BaseMessagePoolImpl.getInstance().getMessages().size());
        // All four updates concern one type, so the recorder holds one entry for it.
        assertEquals(1, recorder.getHealthDetails().length);
    }

    @Test
    public void detectorsStartUnlessBlacklistedAndStopWithTheFactory() {
        // The type is blacklisted by its enum name.
        ModuleHealthDetectorConfig.getInstance().setBlacklist(FineHealthDetails.Type.UNDEFINED.name());
        Detector listed = new Detector(FineHealthDetails.Type.UNDEFINED);
        Detector active = new Detector(FineHealthDetails.Type.StateServiceModule);
        FineHealthClinic clinic = FineModuleHealthFactory.getClinic();
        clinic.registerActiveDetector(listed);
        clinic.registerActiveDetector(active);
        assertFalse(listed.running);
        assertTrue(active.running);
        // Both detectors have recorder entries, so a blacklisted detector is still registered even
        // though it is never started.
        assertEquals(2, FineModuleHealthFactory.getRecorder().getHealthDetails().length);

        FineModuleHealthFactory.stop();
        // Stopping the factory stops the loop of the detector it had started.
        assertFalse(active.running);
    }
}
