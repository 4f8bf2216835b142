/*
 * Packs a header and a String or byte-array payload into one length-prefixed byte array, reads it
 * back, and also converts records to and from JSON with Gson. The nested Builder gathers
 * deployment id, type, format and version details, and the private constructor turns them into a
 * RecordHeader whose data length is computed from the payload. `serialize` writes the header
 * length, the bytes from `RecordHeader.serialize` and then the payload. `deserialize` reverses
 * this with bounds checks and rebuilds through the Builder, so a decoded payload is always a byte
 * array.
 */
package com.dorralin.mlops.common.records;

import com.dorralin.mlops.common.constants.Constants;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.enums.MLOpsLibLanguage;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Record is a high level abstraction of any type of entity that
 * gets transmitted to the backend.
 *
 * When Record is transmitted to the receiver, serialisation of the
 * Record is needed and later at the receiving side, it needs to be
 * de-serialized. Record class supports both functions.
 *
 */

public class Record {

    private static final Logger logger = LoggerFactory.getLogger(Record.class);

    /**
     * Default record version for both this Builder and RecordHeader.Builder, so a record built
     * without `setVersion` carries 2 in its header.
     */
    public static final int MLOPS_RECORD_VERSION = 2;
    public static int getCurrentRecordVersion() {
        return MLOPS_RECORD_VERSION;
    }

    /**
     * Always built by the constructor, which sets its data length from the payload; a new header
     * also gets a new random id.
     */
    private RecordHeader header;
    /**
     * The Builder only admits a String or a byte array; it stays null when `setData` is never
     * called.
     */
    private Object data;

    /**
     * Layout is a 4-byte big-endian header length, then the header bytes, then the payload bytes.
     * For example, a 40-byte header and a 10-byte payload give 4 + 40 + 10 = 54 bytes. A String
     * payload is written as its UTF-8 bytes, and a missing payload as no bytes.
     */
    public byte[] serialize() throws DRCommonException {
        try {
            /* Get the header as byte array */
            byte[] recordHeaderByteArray = this.header.serialize();
            /* Write header length, header and raw data */
            ByteArrayOutputStream bsRecord = new ByteArrayOutputStream();
            DataOutputStream dsRecord = new DataOutputStream(bsRecord);
            // The length prefix is what lets `deserialize` know where the header ends and the
            // payload begins.
            dsRecord.writeInt(recordHeaderByteArray.length);
            dsRecord.write(recordHeaderByteArray);
            if (this.data instanceof String) {
                // UTF-8 here matches the byte count the constructor stored as dataLen, so the
                // header length and the written bytes agree.
                dsRecord.write(((String) this.data).getBytes(StandardCharsets.UTF_8));
            } else if (this.data != null) {
                dsRecord.write((byte[]) this.data);
            }
            dsRecord.flush();
            return bsRecord.toByteArray();
        } catch (IOException e) {
            throw new DRCommonException("Failed to serialize record - " + e.getMessage());
        }
    }

    /**
     * Expects the layout `serialize` produces; every length read from the input is checked against
     * the bytes still left before any array is allocated.
     */
    public static Record deserialize(byte[] recordByteArr) throws DRCommonException {

        try {
            ByteArrayInputStream bs = new ByteArrayInputStream(recordByteArr);
            DataInputStream ds = new DataInputStream(bs);

            /* Read header size */
            int headerSize = ds.readInt();
            logger.debug("Header size: " + headerSize);
            // On a ByteArrayInputStream, `available()` is the number of unread bytes, so a
            // negative or oversized prefix fails here instead of allocating a huge array.
            if (headerSize < 0 || headerSize > ds.available()) {
                throw new DRCommonException(
                    "Failed to deserialize record header, invalid header size: " + headerSize +
                    ", available " + ds.available() + " bytes");
            }

            byte[] headerByteArray = new byte[headerSize];
            int numRead = ds.read(headerByteArray, 0 , headerSize);
            if (numRead != headerSize) {
                throw new DRCommonException(
                    "Failed to deserialize record header, could read " +
                    numRead + " bytes only, expected " + headerSize + " bytes");
            }

            RecordHeader recordHeader = RecordHeader.deserialize(headerByteArray);

            // The payload length comes from the header, not from what is left in the input; any
            // bytes after dataLen bytes are left unread.
            int dataLen = recordHeader.getDataLen();
            if (dataLen < 0 || dataLen > ds.available()) {
                throw new DRCommonException(
                    "Failed to deserialize record data, invalid data length: " + dataLen +
                    ", available " + ds.available() + " bytes");
            }
            byte[] data = new byte[dataLen];

            numRead = ds.read(data, 0 , dataLen);

            if (numRead != dataLen) {
                throw new DRCommonException(
                    "Failed to deserialize record data, could read " +
                    numRead + " bytes only, expected " + dataLen + " bytes");
            }

            // Only deployment id, type and format are copied from the read header; version,
            // language and library version take the Builder defaults, and the rebuilt header gets
            // a fresh id.
            return new Record.Builder()
                .setDeploymentId(recordHeader.getDeploymentId())
                .setData(data)
                .setDataType(recordHeader.getDataType())
                .setDataFormat(recordHeader.getDataFormat())
                .build();

        } catch (IOException e) {
            // Also reached when the input is shorter than the 4-byte length prefix, since
            // `readInt` then throws EOFException.
            throw new DRCommonException(
                "Failed to read data from byte stream for record");
        }
    }

    /**
     * JSON records hold a String, or its UTF-8 bytes once read back by `deserialize`. BYTE_ARRAY
     * records hold bytes, decoded with the platform default charset.
     */
    public String getMetricString() throws DRCommonException {
        String metricJson;
        switch (this.getHeader().getDataFormat()) {
            case JSON:
                metricJson = getJsonText();
                break;

            case BYTE_ARRAY:
                metricJson = new String((byte[]) getData());
                break;

            // Reached for any format other than JSON or BYTE_ARRAY.
            default:
                throw new DRCommonException("Invalid record format");
        }

        return metricJson;
    }

    /**
     * Covers both payload forms a JSON record can have: a String from the Builder, or UTF-8 bytes
     * after `deserialize`.
     */
    private String getJsonText() {
        return data instanceof byte[] ? new String((byte[]) data, StandardCharsets.UTF_8) : (String) data;
    }

    /**
     * The id lives only in the header; it is not part of the binary form, so a deserialized record
     * has a different id from the one serialized.
     */
    public String getId() {
        return header.getId();
    }
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.header.toString());

        sb.append(", Data: ");
        switch (this.header.getDataFormat()) {
            case JSON:
                sb.append(getJsonText());
                break;

            case BYTE_ARRAY:
                // Bytes print as two lowercase hex digits each, for example {10, -1} becomes
                // "0aff".
                sb.append(byteArrayToHex((byte[]) this.getData()));
                break;

            default:
                sb.append("<invalid>");
                break;
        }
        return sb.toString();
    }

    /**
     * Gson writes the instance fields of this record and its header, including the header id; the
     * static logger and version constant are left out.
     */
    public String toJson() throws DRCommonException {
        try {
            final Gson gson = new Gson();
            return gson.toJson(this);
        } catch (Exception e) {
            throw new DRCommonException("Failed to convert record to json format - " + e.getMessage());
        }
    }

    /**
     * Gson fills the fields without calling the constructors, so the validation and dataLen
     * computation are skipped and dataLen is taken as given in the JSON.
     */
    public static Record fromJson(String json) throws DRCommonException {
        try {
            final Gson gson = new Gson();
            Record record = gson.fromJson(json, Record.class);
            // An empty input makes Gson return null, so this dereference fails and the catch
            // reports it as DRCommonException.
            if (!record.header.hasId()) {
                record.header.generateId();
            }
            return record;
        } catch (Exception e) {
            throw new DRCommonException("Failed to convert json to record format - " + e.getMessage());
        }
    }

    private static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for (byte b : a) {
            // `%02x` on a negative byte adds 256 first, so -1 prints as "ff" rather than a
            // sign-extended value.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public Object getData() {
        return data;
    }

    public RecordHeader getHeader() {
        return header;
    }

    /**
     * `dataLen` is always derived from the payload here: 0 for null, the array length for bytes,
     * the UTF-8 byte count for a String, as `serialize` writes it.
     */
    private Record(Record.Builder builder) {
        // RecordHeader's constructor throws IllegalArgumentException for a null deployment id or
        // an INVALID format or type, so `build()` fails unless all three were set.
        this.header = new RecordHeader.Builder()
                .setDeploymentId(builder.deploymentId)
                .setDataFormat(builder.dataFormat)
                .setDataType(builder.dataType)
                .setLibVersion(builder.libVersion)
                .setLanguage(builder.language)
                .setVersion(builder.version).build();
        this.data = builder.data;
        if (this.data == null) {
            this.header.setDataLen(0);
        } else if (this.data instanceof byte[]) {
            this.header.setDataLen(((byte[]) this.data).length);
        } else {
            /* String data length is counted in the UTF-8 bytes that serialize writes */
            this.header.setDataLen(((String) this.data).getBytes(StandardCharsets.UTF_8).length);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Record other = (Record) o;
        // Only the payload takes part in equality, byte arrays by content; headers, including ids,
        // are ignored.
        return Objects.deepEquals(data, other.data);
    }

    @Override
    public int hashCode() {
        // Hashes byte arrays by content to stay consistent with the deepEquals comparison in
        // `equals`.
        return data instanceof byte[] ? Arrays.hashCode((byte[]) data) : Objects.hashCode(data);
    }

    /**
     * Every field but data has a default; deployment id, type and format must be set for `build()`
     * to succeed.
     */
    public static class Builder {

        private String deploymentId = null;
        private Object data;
        private DataType dataType = DataType.INVALID;
        private DataFormat dataFormat = DataFormat.INVALID;
        private int version = Record.getCurrentRecordVersion();
        private String language = MLOpsLibLanguage.JAVA.toString();
        private String libVersion = Constants.getVersion();
        private String reserved = "";

        public Record build() {
            return new Record(this);
        }

        public Record.Builder setDeploymentId(String deploymentId) {
            this.deploymentId = deploymentId;
            return this;
        }

        /**
         * Rejects null as well, since null is neither a byte array nor a String.
         */
        public Record.Builder setData(Object data) throws DRCommonException {
            if ((data instanceof byte[]) || (data instanceof String)) {
                this.data = data;
            } else {
                throw new DRCommonException("Data is not byte array or string - ");
            }
            return this;
        }

        public Record.Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Record.Builder setDataFormat(DataFormat dataFormat) {
            this.dataFormat = dataFormat;
            return this;
        }

        public Record.Builder setVersion(int version) {
            this.version = version;
            return this;
        }

        public Record.Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public Record.Builder setLibVersion(String libVersion) {
            this.libVersion = libVersion;
            return this;
        }
    }
}
