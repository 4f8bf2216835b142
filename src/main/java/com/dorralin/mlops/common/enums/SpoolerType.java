package com.dorralin.mlops.common.enums;

import java.util.Arrays;

/**
 * Kind of spooler (channel) that reported records go to.
 */
public enum SpoolerType {
    INVALID,
    NONE,
    STDOUT,
    FILESYSTEM,
    SQS,
    RABBITMQ,
    PUBSUB,
    KAFKA,
    MEMORY,
    ASYNC_MEMORY;

    /**
     * Case insensitive valueOf.
     *
     * @throws IllegalArgumentException when the name matches no constant
     */
    public static SpoolerType valueOfCI(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Spooler type is null");
        }
        return valueOf(name.toUpperCase());
    }

    public static String listValidValues() {
        return Arrays.toString(values());
    }
}
