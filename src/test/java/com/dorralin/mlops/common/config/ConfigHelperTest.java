/*
 * Runs its own main in a child JVM given a chosen set of MLOPS_ variables and compares the printed
 * lines. The child reports the spooler type, an integer setting, and whether filesystem and Kafka
 * settings are complete, with each spooler's settings required and with them optional. It also
 * lists the MLOPS_ variables it sees, and an unknown spooler type must fail with DRInvalidValue.
 */
package com.dorralin.mlops.common.config;

import com.dorralin.mlops.common.enums.SpoolerType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Environment variables win over values set in code for every MappedConfig, so the settings are
 * read in a JVM of their own, started with those variables.
 */
class ConfigHelperTest {
    /**
     * Entry point of the child JVM; each println becomes one expected line of output.
     */
    public static void main(String[] args) throws Exception {
        MappedConfig config = ConfigHelper.createEnvSpoolerSettings();
        System.out.println("type=" + config.getSpoolerType());
        System.out.println("files=" + config.getIntValue("MLOPS_FILESYSTEM_MAX_NUM_FILES"));
        System.out.println("fs=" + ConfigHelper.checkEnvSpoolerSettings(SpoolerType.FILESYSTEM, config, true));
        System.out.println("kafka=" + ConfigHelper.checkEnvSpoolerSettings(SpoolerType.KAFKA, config, true));
        System.out.println("kafkaOptional=" + ConfigHelper.checkEnvSpoolerSettings(SpoolerType.KAFKA, config, false));
        Map<String, String> env = ConfigHelper.getCurrentEnvironmentVariables();
        System.out.println("env=" + env.keySet());
    }

    private static String run(Map<String, String> env) throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Starts the same java binary with the same classpath. Logging is turned off so that only
        // the printed lines reach the output.
        ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Dorg.slf4j.simpleLogger.defaultLogLevel=off", ConfigHelperTest.class.getName());
        // Removes inherited MLOPS_ variables so the child sees only the given ones.
        builder.environment().keySet().removeIf(k -> k.startsWith("MLOPS_"));
        builder.environment().putAll(env);
        // Merges stderr into stdout, so a child that fails with an exception puts its message in
        // the returned text, as the invalid case checks.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        // Reads all output before waitFor, so the child cannot block on a full pipe.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return out;
    }

    @Test
    void spoolerSettingsFromTheEnvironment(@TempDir File dir) throws Exception {
        String out = run(Map.of(
                "MLOPS_SPOOLER_TYPE", "filesystem",
                "MLOPS_FILESYSTEM_DIRECTORY", dir.getAbsolutePath(),
                "MLOPS_SPOOLER_ACTION", "ENQUEUE",
                "MLOPS_FILESYSTEM_MAX_NUM_FILES", "3"));
        // The trailing empty string adds the final line separator after the last println.
        assertEquals(String.join(System.lineSeparator(),
                "type=FILESYSTEM",
                "files=3",
                "fs=true",
                "kafka=false",
                "kafkaOptional=true",
                "env=[MLOPS_FILESYSTEM_MAX_NUM_FILES, MLOPS_SPOOLER_TYPE, MLOPS_SPOOLER_ACTION, MLOPS_FILESYSTEM_DIRECTORY]",
                ""), out);

        String invalid = run(Map.of("MLOPS_SPOOLER_TYPE", "carrier-pigeon"));
        assertEquals(true, invalid.contains("DRInvalidValue: MLOPS_SPOOLER_TYPE must have a value in"), invalid);
    }
}
