/*
 * Checks and builds spooler settings: each method creates a RecordSpooler of the requested type
 * only to learn its required and optional key names, then probes each name through MappedConfig
 * lookups, which try the environment, values set in code, then a deprecated previous key name.
 * checkEnvSpoolerSettings only logs and answers with a boolean, while createEnvSpoolerSettings
 * copies every resolved value into the config it returns. getCurrentEnvironmentVariables gathers
 * whichever known keys resolve.
 */
package com.dorralin.mlops.common.config;

import com.dorralin.mlops.common.constants.ConfigConstants;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRVarNotFound;
import com.dorralin.mlops.common.spooler.RecordSpooler;
import com.dorralin.mlops.common.spooler.RecordSpoolerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigHelper {
  private static final Logger logger = LoggerFactory.getLogger(ConfigHelper.class);

  public static boolean checkEnvSpoolerSettings(SpoolerType type, MappedConfig config, boolean required) {
    List<String> missingConfig = new ArrayList<>();

    // We must need to be able to build the spooler.
    RecordSpooler spooler;
    try {
      // A creation failure is logged and turned into false, so callers of this check never see the
      // exception.
      spooler = RecordSpoolerFactory.create(config, type);
    }
    catch (DRCommonException e) {
      logger.error("Unable to create spooler: " + e.getMessage());
      return false;
    }

    List<String> requiredKeys = spooler.getRequiredConfigKeys();
    for (String key : requiredKeys) {
      // MLOPS_SPOOLER_ACTION is never counted as missing, so its absence cannot fail the required
      // check.
      if (key.equals("MLOPS_SPOOLER_ACTION")) {
        continue;
      }
      try {
        config.getStringValue(key);
        logger.info("Environment variable set for '" + key + "'. Overriding with that value.");
      } catch (DRVarNotFound e) {
        missingConfig.add(key);
      }
    }

    // With required false, missing keys are ignored and the method goes on to return true.
    if (required && missingConfig.size() > 0) {
      logger.error("Unable to configure spooler type "+ type +
              ". Missing environment variable for: " + missingConfig );
      return false;
    }

    // Here we at least have the required keys, but possibly look for some optional keys as well.
    List<String> optionalKeys = spooler.getOptionalConfigKeys();
    // Optional keys only produce log lines; absent ones are skipped silently and do not change the
    // result.
    for (String key : optionalKeys) {
      try {
        String value = config.getStringValue(key);
        logger.info("Environment variable set for '" + key + "'. Overriding with value '" + value + "'.");
      }
      catch(DRVarNotFound e) {
      }
    }

    return true;
  }

  public static MappedConfig createEnvSpoolerSettings() throws DRCommonException {

    MappedConfig config = new MappedConfig();

    // Ensure that MLOPS_SPOOLER_TYPE is in config params
    SpoolerType spoolerType = config.getSpoolerType();
    // getSpoolerType throws when MLOPS_SPOOLER_TYPE is unset or not a valid SpoolerType, so
    // nothing below runs in that case.
    config.setValue("MLOPS_SPOOLER_TYPE", spoolerType.toString());

    List<String> missingConfig = new ArrayList<>();

    // We must need to be able to build the spooler.
    RecordSpooler spooler= RecordSpoolerFactory.create(config, spoolerType);

    List<String> requiredKeys = spooler.getRequiredConfigKeys();
    for (String key : requiredKeys) {
      try {
        String value = config.getStringValue(key);
        // Writing the value back stores it in the map; setValue also rejects empty values and
        // malformed int or boolean values by throwing, and a key name unknown to ConfigConstants
        // makes it throw DRVarNotFound, which lists that key as missing.
        config.setValue(key, value);
      }
      catch(DRVarNotFound e) {
        missingConfig.add(key);
      }
    }
    // Missing required keys are only logged, and the incomplete config is still returned.
    if (missingConfig.size() > 0) {
      String msg = "Missing environment variables for: " + missingConfig;
      logger.info(msg);
    }

    // Here we at least have the required keys, but possibly look for some optional keys as well.
    List<String> optionalKeys = spooler.getOptionalConfigKeys();
    for (String key : optionalKeys) {
      try {
        String value = config.getStringValue(key);
        config.setValue(key, value);
      }
      catch(DRVarNotFound e) {

      }
    }
    return config;
  }

  /**
   * @return A map of recognized key names to environmental varible values
   */
  public static LinkedHashMap<String, String> getCurrentEnvironmentVariables() {
    ConfigConstants cc = new ConfigConstants();
    List<String> configKeys = cc.getAllKeys();
    // A fresh config has nothing set in code, so only environment variables, including deprecated
    // names, are found.
    MappedConfig config = new MappedConfig();
    LinkedHashMap<String, String> currentEnv = new LinkedHashMap<>();
    // Unresolved keys are left out; the LinkedHashMap keeps the order returned by getAllKeys.
    for (String key: configKeys) {
      try {
        String value = config.getStringValue(key);
        currentEnv.put(key, value);
      }
      catch(DRVarNotFound e) {}
    }
    return currentEnv;
  }
}
