package com.dorralin.mlops.channel;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.RecordSpooler;
import com.dorralin.mlops.common.spooler.RecordSpoolerFactory;

/**
 * A factory class to create output (report) channels
 *
 */
public class OutputChannelFactory
{
    /**
     * Factory function to create channels
     *
     * @param config user config containing channel info
     * @param channelType the type of channel to create
     * @return IOutputChannel instance of the created adapter
     * @throws DRCommonException DorraLin MLOps library exceptions
     */
    public static synchronized IOutputChannel<Record> create(MappedConfig config, SpoolerType channelType) throws DRCommonException
    {
        RecordSpooler spooler = null;
        // STDOUT and NONE return before any spooler is made; NONE gives null, so callers must
        // accept a null channel.
        switch (channelType)
        {
            case STDOUT:
                return new StdoutChannel();
            case NONE:
                return null;
            case FILESYSTEM:
            case PUBSUB:
                // for FS and pubsub the spooler enqueues records
                config.setValue("MLOPS_SPOOLER_ACTION", RecordSpooler.Action.ENQUEUE.toString());
                break;
        }

        spooler = RecordSpoolerFactory.create(config, channelType);
        // The spooler is opened before wrapping, so WrapperChannel always receives an open
        // spooler; other types reach here with the config unchanged.
        spooler.open();
        return new WrapperChannel(config, spooler);
    }
}
