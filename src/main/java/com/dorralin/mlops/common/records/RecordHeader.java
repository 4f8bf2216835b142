/*
 * Holds a record's metadata and writes it as a compact binary block: each string is a 4-byte
 * length followed by its bytes, each enum is its ordinal as a 4-byte int, and data length and
 * version are plain ints. The Builder supplies defaults, and the constructor rejects a null
 * deployment id or an INVALID format or type. Every constructed header gets a new random id, which
 * is not part of the binary form. `deserialize` reads the fields in the exact order `serialize`
 * writes them and checks each ordinal against the enum's size before mapping it back.
 */
package com.dorralin.mlops.common.records;

import com.dorralin.mlops.common.constants.Constants;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.enums.MLOpsLibLanguage;
import com.dorralin.mlops.common.exceptions.DRCommonException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordHeader {

    private static final Logger logger = LoggerFactory.getLogger(RecordHeader.class);

    /**
     * Kept only in memory and in JSON; `serialize` never writes it.
     */
    private String id;
    private String deploymentId;
    private DataType dataType;
    private DataFormat dataFormat;
    /**
     * Set by Record from the payload and used by `Record.deserialize` to know how many payload
     * bytes follow the header.
     */
    private int dataLen;
    private int version;
    private String language;
    private String libVersion;
    /**
     * Written as a length-prefixed string like the others; `deserialize` reads it and discards it.
     */
    private String reserved;

    /**
     * Eight 4-byte ints plus the string bytes, so a deployment id of "abc" and empty other strings
     * would give 32 + 3 = 35 bytes; `writeBytes` keeps only the low 8 bits of each char, so each
     * length prefix, a char count, equals the number of bytes written.
     */
    byte[] serialize() throws DRCommonException {

        try {
            ByteArrayOutputStream bsHeader = new ByteArrayOutputStream();
            DataOutputStream dsHeader = new DataOutputStream(bsHeader);

            dsHeader.writeInt(this.deploymentId.length());
            dsHeader.writeBytes(this.deploymentId);

            // Ordinals go on the wire, so reordering the DataType or DataFormat constants changes
            // how stored headers decode.
            dsHeader.writeInt(this.dataType.ordinal());

            dsHeader.writeInt(this.dataFormat.ordinal());

            dsHeader.writeInt(this.dataLen);
            dsHeader.writeInt(this.version);
            dsHeader.writeInt(this.language.length());
            dsHeader.writeBytes(this.language);

            dsHeader.writeInt(this.libVersion.length());
            dsHeader.writeBytes(this.libVersion);

            dsHeader.writeInt(this.reserved.length());
            dsHeader.writeBytes(this.reserved);

            dsHeader.flush();
            return bsHeader.toByteArray();
        } catch (IOException e) {

            throw new DRCommonException("Failed to serialize record - " + e.getMessage());
        }
    }

    /**
     * Reads one length-prefixed string; a size of 0 returns "" without reading, and a negative
     * size or one above the remaining bytes is rejected before allocation.
     */
    private static String getString(DataInputStream ds, String fieldName) throws DRCommonException {

        try {
            /* get size of the string */
            int stringSize = ds.readInt();
            logger.debug("String: " + fieldName + " size: " + stringSize);
            if (stringSize == 0) {
                return "";
            }
            if (stringSize < 0 || stringSize > ds.available()) {
                throw new DRCommonException("Failed to deserialize " + fieldName +
                        " from record header, invalid size: " + stringSize);
            }

            byte[] stringBytes = new byte[stringSize];
            /* read the string bytes */
            int numRead = ds.read(stringBytes, 0, stringSize);
            logger.debug("Read bytes: " + numRead);
            if (numRead != stringSize) {
                throw new DRCommonException("Failed to deserialize " + fieldName +
                        " from record header, expected size: " + stringSize + " read size: " + numRead);
            }
            // Decodes with the platform default charset.
            return new String(stringBytes);
        } catch (IOException e) {
            throw new DRCommonException(
                    "Failed to read data from byte stream for record header field: " +
                            fieldName);
        }
    }

    /**
     * Must read fields in the same order `serialize` writes them; the data length is not
     * bounds-checked here but by `Record.deserialize`.
     */
    static RecordHeader deserialize(byte[] headerByteArr) throws DRCommonException {

        try {
            ByteArrayInputStream bs = new ByteArrayInputStream(headerByteArr);
            DataInputStream ds = new DataInputStream(bs);

            String deploymentId = RecordHeader.getString(ds, "deployment id");
            /* Read data type */
            int dataType = ds.readInt();
            /* Read format */
            int dataFormat = ds.readInt();
            /* Read data size */
            int dataSize = ds.readInt();

            /* Read version */
            int version = ds.readInt();

            /* Read language, library version and the (unused) reserved field */
            String languageStr = RecordHeader.getString(ds, "language info");
            String libVersion = RecordHeader.getString(ds, "library version");
            RecordHeader.getString(ds, "reserved field");

            // Ordinals are validated only after every field is read, and an out-of-range value is
            // rejected before it can index `values()`.
            if (dataFormat < 0 || dataFormat >= DataFormat.values().length) {
                throw new DRCommonException("Invalid record header data format: " + dataFormat);
            }
            if (dataType < 0 || dataType >= DataType.values().length) {
                throw new DRCommonException("Invalid record header data type: " + dataType);
            }

            // The constructor assigns a new random id, so the decoded header never matches the id
            // of the one that was written.
            return new RecordHeader.Builder()
                    .setDeploymentId(deploymentId)
                    .setDataLen(dataSize)
                    .setDataFormat(DataFormat.values()[dataFormat])
                    .setDataType(DataType.values()[dataType])
                    .setVersion(version)
                    .setLanguage(languageStr)
                    .setLibVersion(libVersion)
                    .build();
        } catch (IOException e) {
            throw new DRCommonException(
                "Failed to read data from byte stream for record header");
        }
    }

    /**
     * Public so Record's constructor can set the length after the header is built from its
     * Builder.
     */
    public void setDataLen(int len) {
        this.dataLen = len;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Deployment: ")
                .append(deploymentId)
                .append(", Type: ")
                .append(dataType)
                .append(", Format: ")
                .append(dataFormat)
                .append(", Len: ")
                .append(this.dataLen);
        return sb.toString();
    }

    public String getId() {
        return id;
    }

    public void generateId() {
        this.id = UUID.randomUUID().toString();
    }

    /**
     * A null or empty id both count as missing, which is what `Record.fromJson` checks before
     * generating one.
     */
    public boolean hasId() {
        return (this.id != null && !this.id.isEmpty());
    }

    public String getDeploymentId() {
        return deploymentId;
    }

    public int getDataLen() {
        return dataLen;
    }

    public DataFormat getDataFormat() {
        return dataFormat;
    }

    public DataType getDataType() {
        return dataType;
    }

    /**
     * Validation runs before any field is assigned, so a header is never created with a null
     * deployment id or an INVALID format or type.
     */
    private RecordHeader(RecordHeader.Builder builder) {
        if (builder.deploymentId == null) {
            throw new IllegalArgumentException("Deployment ID cannot be 'null");
        }
        if (builder.dataFormat == DataFormat.INVALID) {
            throw new IllegalArgumentException("Record DataFormat cannot be: " + DataFormat.INVALID);
        }
        if (builder.dataType == DataType.INVALID) {
            throw new IllegalArgumentException("Record DataType cannot be: " + DataFormat.INVALID);
        }
        this.generateId();
        this.deploymentId = builder.deploymentId;
        this.dataLen = builder.dataLen;
        this.dataFormat = builder.dataFormat;
        this.dataType = builder.dataType;
        this.version = builder.version;
        this.language = builder.language;
        this.libVersion = builder.libVersion;
        this.reserved = builder.reserved;
    }

    /**
     * Its setters are package-private, so only code in this package can set fields other than
     * through `build()`.
     */
    public static class Builder {

        private String deploymentId = null;
        private int dataLen = 0;
        private DataFormat dataFormat = DataFormat.INVALID;
        private DataType dataType = DataType.INVALID;
        private int version = Record.getCurrentRecordVersion();
        private String language = MLOpsLibLanguage.JAVA.toString();
        private String libVersion = Constants.getVersion();
        private String reserved = "";

        public RecordHeader build() {
            return new RecordHeader(this);
        }

        Builder setDeploymentId(String deploymentId) {
            this.deploymentId = deploymentId;
            return this;
        }

        Builder setDataLen(int dataLen) {
            this.dataLen = dataLen;
            return this;
        }

        Builder setDataFormat(DataFormat dataFormat) {
            this.dataFormat = dataFormat;
            return this;
        }

        Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        Builder setVersion(int version) {
            this.version = version;
            return this;
        }

        Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        Builder setLibVersion(String libVersion) {
            this.libVersion = libVersion;
            return this;
        }
    }
}
