package com.dorralin.mlops.common.spooler;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRUnsupportedType;
import com.dorralin.mlops.common.spooler.filesystem.FSRecordSpooler;
import com.dorralin.mlops.common.spooler.kafka.KafkaSpooler;
import com.dorralin.mlops.common.spooler.rabbitmq.RabbitMQSpooler;

/**
 * Creates instances of RecordSpooler objects based on a SpoolerType.
 */
public class RecordSpoolerFactory {
    /**
     * Create the appropriate RecordSpooler subclass instance
     * @param config Agent configuration
     * @param type spooler type to create
     * @return RecordSpooler
     */
    public static RecordSpooler create(MappedConfig config, SpoolerType type) throws DRCommonException {
        // A null type fails in the switch itself with NullPointerException.
        switch (type){
            case FILESYSTEM:return new FSRecordSpooler(config);
            case SQS:return new SQSSpooler(config);
            case RABBITMQ:return new RabbitMQSpooler(config);
            case PUBSUB: return new PubSubSpooler(config);
            case KAFKA: return new KafkaSpooler(config);
            case MEMORY: return new MemorySpooler(config);
            case ASYNC_MEMORY: return new AsyncMemorySpooler(config);
            // Reached by any SpoolerType constant without a case above, which is reported as
            // DRUnsupportedType.
            default: throw new DRUnsupportedType(String.format("Unsupported RecordSpooler type: %s", type.toString()));
        }
    }
}
