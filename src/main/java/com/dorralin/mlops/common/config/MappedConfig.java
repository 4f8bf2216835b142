package com.dorralin.mlops.common.config;

import com.dorralin.mlops.common.constants.ConfigConstants;
import com.dorralin.mlops.common.constants.ConfigConstants.ConfigKey;
import com.dorralin.mlops.common.constants.ConfigConstants.KeyType;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRInvalidValue;
import com.dorralin.mlops.common.exceptions.DRVarNotFound;
import com.dorralin.mlops.common.util.StringUtil;
import com.google.common.base.Splitter;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Config whose keys are checked against ConfigConstants and typed as string, int or boolean, with
 * values always stored as strings.
 */
public class MappedConfig extends Config {
  private static final Logger logger = LoggerFactory.getLogger(MappedConfig.class);

  private ConfigConstants configConstants = new ConfigConstants();

  public static void validateUrl(String urlStr) throws DRCommonException {
    if (urlStr == null || urlStr.isEmpty()) {
      throw new DRCommonException("URL is empty");
    }
    try {
      URL url = new URL(urlStr);
      // url.toURI() validates spaces
      url.toURI();
    } catch (MalformedURLException | URISyntaxException e) {
      throw new DRCommonException("Invalid URL " + urlStr);
    }
  }

  private int parseInt(ConfigKey configKey, String intString) throws DRInvalidValue {
    try {
      return Integer.parseInt(intString);
    } catch (NumberFormatException e) {
      throw new DRInvalidValue("Configuration key '" + configKey.keyName + "' should have Integer value.");
    }
  }

  /**
   * @param key: May be a previous key name
   * @return configKey
   * @throws DRVarNotFound
   */
  private ConfigKey getConfigKey(String key) throws DRVarNotFound {
    try {
      return configConstants.getConfigKey(key);
    } catch (DRVarNotFound e) {
      String msg = "Unrecognized configuration key '" + key + "'.";
      logger.error(msg);
      throw new DRVarNotFound(msg);
    }
  }

  /**
   * Falls back to the deprecated key name only when the current name is unset in both environment
   * and map; the error keeps the message for the current name.
   */
  private String getStringValue(ConfigKey configKey) throws DRVarNotFound {
    try {
      return super.getStringValue(configKey.keyName);
    } catch (DRVarNotFound e) {
      String errorMsg = e.getMessage();
      String previousKeyname = configConstants.getPreviousName(configKey.keyName);
      if (previousKeyname != null) {
        try {
          String returnVal = super.getStringValue(previousKeyname);
          logger.warn("Note that configuration key '" + previousKeyname + "' has been deprecated." +
                  "Please use '" + configKey.keyName + "' instead.");
          return returnVal;
        } catch (Exception e1) {
          throw new DRVarNotFound(errorMsg);
        }
      }
      throw new DRVarNotFound(errorMsg);
    }
  }

  /**
   *
   * @param configKey
   * @return return Integer value
   * @throws DRVarNotFound: If value is not set
   * @throws DRInvalidValue: If key is not Integer type, or if value is invalid Integer
   */
  private int getIntValue(ConfigKey configKey) throws DRVarNotFound, DRInvalidValue {
    if (configKey.keyType != KeyType.INT_KEY) {
      String msg = "Attempt to read '"+configKey.keyName+"' as Integer when keyType is '" + configKey.keyType + "'.";
      logger.error(msg);
      throw new DRInvalidValue(msg);
    }
    String valueStr = getStringValue(configKey);
    return parseInt(configKey, valueStr);
  }

  /**
   *
   * @param configKey
   * @return return Boolean value
   * @throws DRVarNotFound: If value is not set
   * @throws DRInvalidValue: If key is not Boolean type, or if value is invalid Boolean
   */
  private boolean getBooleanValue(ConfigKey configKey) throws DRVarNotFound, DRInvalidValue {
    if (configKey.keyType != KeyType.BOOLEAN_KEY) {
      String msg = "Attempt to read '"+configKey.keyName+"' as Boolean when keyType is '" + configKey.keyType + "'.";
      logger.error(msg);
      throw new DRInvalidValue(msg);
    }
    String valueStr = getStringValue(configKey);
    // Parsing is left to StringUtil.toBoolean; this method adds no check of its own on the text.
    return StringUtil.toBoolean(valueStr);
  }

  /**
   * Set key-value pair for STRING_KEY type
   * @param configKey
   * @param value
   */
  private void setStringValue(ConfigKey configKey, String value) {
    String keyName = configKey.keyName;
    super.setStringValue(keyName, value);
  }

  /**
   * Set key-value pair for INT_KEY type
   * @param configKey
   * @param value
   * @throws DRInvalidValue
   */
  private void setIntValue(ConfigKey configKey, int value) throws DRInvalidValue {
    if (configKey.keyType != KeyType.INT_KEY) {
      String msg = "Attempt to set '"+configKey.keyName+"' as Integer when keyType is '" + configKey.keyType + "'.";
      logger.error(msg);
      throw new DRInvalidValue(msg);
    }
    // Stored as decimal text, so a later read parses it back with Integer.parseInt.
    setStringValue(configKey, String.valueOf(value));
  }

  /**
   * Set key-value pair for BOOLEAN_KEY type
   * @param configKey
   * @param value
   * @throws DRInvalidValue
   */
  private void setBooleanValue(ConfigKey configKey, boolean value) throws DRInvalidValue {
    if (configKey.keyType != KeyType.BOOLEAN_KEY) {
      String msg = "Attempt to set '"+configKey.keyName+"' as Boolean when keyType is '" + configKey.keyType + "'.";
      logger.error(msg);
      throw new DRInvalidValue(msg);
    }
    setStringValue(configKey, String.valueOf(value));
  }

  /**
   * Set key-value pair when value is not any of above types
   * @param configKey: The entry that is defined for MLOPS KeyType
   * @param value
   */
  private void setObjectValue(ConfigKey configKey, Object value) {
    setStringValue(configKey, String.valueOf(value));
  }

  /**
   * Unknown keys are read as plain strings instead of failing, unlike getIntValue and
   * getBooleanValue, which throw for them.
   */
  @Override
  public String getStringValue(String key) throws DRVarNotFound {
    ConfigKey configKey;
    try {
      // getConfigKey logs an error for an unknown key before this fallback applies.
      configKey = getConfigKey(key);
    } catch (DRVarNotFound e) {
      configKey = new ConfigKey(key, KeyType.STRING_KEY);
    }
    return getStringValue(configKey);
  }

  public String getValueWithDefault(String key, String defaultValue) {
    ConfigKey configKey;
    try {
      configKey = getConfigKey(key);
    } catch (DRVarNotFound e) {
      return defaultValue;
    }
    // Returns the default for a key typed int or boolean rather than reading its text.
    if (configKey.keyType != KeyType.STRING_KEY) {
      logger.error("Configuration key '"+key+"' expected type '"+configKey.keyType + "' has type String.");
      return defaultValue;
    }
    try {
      return getStringValue(configKey);
    } catch (DRVarNotFound ex) {
      // Environment variable not found, using default value
    }
    return defaultValue;
  }

  public int getIntValue(String key) throws DRVarNotFound, DRInvalidValue {
    ConfigKey configKey = configConstants.getConfigKey(key);
    return getIntValue(configKey);
  }

  /**
   * Returns the default both when the value is unset and when it does not parse as an integer, for
   * example "12a".
   */
  public int getValueWithDefault(String key, int defaultValue) {
    try {
      ConfigKey configKey = getConfigKey(key);
      return getIntValue(configKey);
    } catch (DRVarNotFound | DRInvalidValue e) {
      return defaultValue;
    }
  }

  public Boolean getBooleanValue(String key) throws DRVarNotFound, DRInvalidValue {
    ConfigKey configKey = configConstants.getConfigKey(key);
    return getBooleanValue(configKey);
  }

  public boolean getValueWithDefault(String key, boolean defaultValue) {
    try {
      ConfigKey configKey = getConfigKey(key);
      return getBooleanValue(configKey);
    } catch (DRVarNotFound | DRInvalidValue e) {
      return defaultValue;
    }
  }

  public SpoolerType getSpoolerType() throws DRVarNotFound, DRInvalidValue {
    ConfigKey configKey = configConstants.getConfigKey("MLOPS_SPOOLER_TYPE");
    String spoolerValue= getStringValue(configKey);
    try {
      // Matching is case insensitive, so "filesystem" and "FILESYSTEM" give the same type.
      return SpoolerType.valueOfCI(spoolerValue);
    } catch(IllegalArgumentException e) {
      String msg = "MLOPS_SPOOLER_TYPE must have a value in " + SpoolerType.listValidValues();
      throw new DRInvalidValue(msg);
    }
  }

  /**
   * Redirects the untyped base setter through setValue so type checks apply; failures are only
   * logged and the value is not stored.
   */
  @Override
  public MappedConfig setStringValue(String keyName, String keyValue) {
    logger.error("Access to MappedConfig should be via setValue");
    try {
      setValue(keyName, keyValue);
    } catch (DRInvalidValue | DRVarNotFound | DRApiException e) {
      logger.error(e.getMessage());
    }
    return this;
  }

  /**
   * Set key-value pair through MLOPS specified configuration key
   * @param key: configuration key
   * @param value
   * @return
   * @throws DRApiException
   * @throws DRInvalidValue
   * @throws DRVarNotFound
   */
  public MappedConfig setValue(String key, String value) throws DRApiException, DRInvalidValue, DRVarNotFound {
    ConfigKey configKey = configConstants.getConfigKey(key);
    // Null and empty values are rejected, so a key can never be set to "" through this method.
    if (value == null || value.isEmpty()) {
      throw new DRApiException(key + " is empty.");
    }
    switch (configKey.keyType) {
      case STRING_KEY:
        setStringValue(configKey, value);
        break;
      case INT_KEY:
        // Parsed before storing, so "5" is stored as "5" but "five" throws DRInvalidValue and
        // nothing is written.
        int valueInt = parseInt(configKey, value);
        setIntValue(configKey, valueInt);
        break;
      case BOOLEAN_KEY:
        // A boolean key is normalised, so the stored text is always "true" or "false" regardless
        // of how the input was spelled.
        boolean valueBool = StringUtil.toBoolean(value);
        setBooleanValue(configKey, valueBool);
        break;
    }
    return this;
  }

  /**
   * Set any key-value pair. If the key belongs to MLOPS configuration keys, the value type has to match the
   * defined type. Otherwise, set the value to corresponding key. The boolean argument is used to indicate if
   * the key is being renamed.
   * @param key, user specified key
   * @param value
   * @param keyRenamed, true - renamed key, false - key that is user specified but not previous MLOPS key
   * @return
   * @throws DRApiException
   * @throws DRInvalidValue
   */
  public MappedConfig setValue(String key, Object value, boolean keyRenamed) throws DRApiException, DRInvalidValue {
    if (value == null) {
      throw new DRApiException(key + " is empty.");
    }
    ConfigKey configKey;
    // When keyRenamed is false the key is never looked up, so even a known int or boolean key is
    // treated as a string and must get a String value.
    if (!keyRenamed) {
      configKey = new ConfigKey(key, KeyType.STRING_KEY);
    } else {
      try {
        configKey = configConstants.getConfigKey(key);
      } catch (DRVarNotFound e) {
        configKey = new ConfigKey(key, KeyType.STRING_KEY);
      }
    }
    // The value type must match the key type exactly; an Integer for a string key, or "1" for an
    // int key, throws.
    switch (configKey.keyType) {
      case STRING_KEY:
        if (!(value instanceof String)) {
          throw new DRInvalidValue("Value for "+key+" is not a valid String: '"+value+"'");
        }
        setStringValue(configKey,(String)value);
        break;
      case INT_KEY:
        if (!(value instanceof Integer)) {
          throw new DRInvalidValue("Value for "+key+" is not a valid int: '"+value+"'");
        }
        setIntValue(configKey, (int)value);
        break;
      case BOOLEAN_KEY:
        if (!(value instanceof Boolean)) {
          throw new DRInvalidValue("Value for "+key+" is not a valid boolean: '"+value+"'");
        }
        setBooleanValue(configKey, (boolean)value);
        break;
      // Reached only if a further KeyType value exists; the value is then stored via
      // String.valueOf.
      default:
        setObjectValue(configKey, value);
        break;
    }
    return this;
  }

  /**
   * Set key-value pair through MLOPS specified configuration key
   * @param key: configuration key has INT value type
   * @param value
   * @return
   * @throws DRInvalidValue
   * @throws DRVarNotFound
   */
  public MappedConfig setValue(String key, int value) throws DRInvalidValue, DRVarNotFound {
    ConfigKey configKey = configConstants.getConfigKey(key);
    setIntValue(configKey, value);
    return this;
  }

  /**
   * Set key-value pair through MLOPS specified configuration key
   * @param key: configuration key has Boolean value type
   * @param value
   * @return
   * @throws DRInvalidValue
   * @throws DRVarNotFound
   */
  public MappedConfig setValue(String key, boolean value) throws DRInvalidValue, DRVarNotFound {
    ConfigKey configKey = configConstants.getConfigKey(key);
    setBooleanValue(configKey, value);
    return this;
  }

  /**
   * Parse configString by {@recordSplitter} and {@kvSplitter}, and sets string kv parirs
   * to corresponding Config entry
   * @param {@recordSplitter}: splitter to separate string kv pair (e.g. ',')
   * @param {@kvSplitter}: splitter to separate key and value in each kv pair (e.g. '=')
   */
  public void setConfigString(String configString, char recordSplitter, char kvSplitter)
          throws DRApiException, DRInvalidValue, DRVarNotFound {
    if (configString == null || configString.isEmpty()) {
      throw new DRApiException("Error: setConfigString should contain configurations");
    }
    // For "a=1, b=x=y" with ',' and '=' this yields a to "1" and b to "x=y"; empty records between
    // separators are skipped.
    Map<String, String> result = Splitter.on(recordSplitter)
            .trimResults()
            .omitEmptyStrings()
            // Split only on 1st occurrence of '=' so we can have '=' in values
            .withKeyValueSeparator(
                    Splitter.on(kvSplitter)
                            .limit(2)
                            .trimResults())
            .split(configString);
    // Entries are applied one by one, so an invalid entry throws after earlier entries have
    // already been stored.
    for (Entry<String, String> entry: result.entrySet()) {
      setValue(entry.getKey(), entry.getValue());
    }
  }
}
