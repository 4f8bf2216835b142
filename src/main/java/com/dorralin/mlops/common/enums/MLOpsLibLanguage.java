package com.dorralin.mlops.common.enums;

/**
 * Language of the library that made a record.
 */
public enum MLOpsLibLanguage {
    JAVA
}
