package com.dorralin.mlops.common.enums;

/**
 * Kind of SQS queue: a FIFO queue's name ends in ".fifo".
 */
public enum SQSQueueType {
    STANDARD,
    FIFO
}
