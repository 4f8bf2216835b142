package com.dorralin.mlops.common.constants;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Constants of the MLOps library.
 */
public class Constants {
    private static final String VERSION_RESOURCE = "mlops-version.properties";
    private static final String version = loadVersion();

    private static String loadVersion() {
        Properties properties = new Properties();
        try (InputStream in = Constants.class.getClassLoader().getResourceAsStream(VERSION_RESOURCE)) {
            properties.load(in);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("Library version resource '" + VERSION_RESOURCE + "' is missing", e);
        }
        return properties.getProperty("version");
    }

    /**
     * @return the version of this library, written into every record header
     */
    public static String getVersion() {
        return version;
    }
}
