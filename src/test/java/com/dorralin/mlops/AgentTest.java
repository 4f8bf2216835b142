package com.dorralin.mlops;

import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.testutil.SpoolReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentTest {
    @TempDir
    File dir;

    @Test
    void agentProcessesEverythingBeforeShutdownReturns() throws Exception {
        assertTrue(MLOps.agentIsAvailable());
        MLOps mlops = SpoolReader.writer(dir).init();
        assertThrows(DRCommonException.class, () -> mlops.agent("", "token"));
        mlops.agent("MLOPS_AGENT_DRYRUN", "token");
        for (int i = 0; i < 7; i++) {
            mlops.reportDeploymentStats(i, 1.0);
        }
        assertTimeoutPreemptively(Duration.ofSeconds(60), mlops::shutdown);

        // The agent acked every record and let go of the spool: no lock is left, nothing is unread.
        assertEquals(0, dir.list((d, name) -> name.endsWith(".lock")).length);
        assertEquals(0, SpoolReader.readAll(dir).size());
    }
}
