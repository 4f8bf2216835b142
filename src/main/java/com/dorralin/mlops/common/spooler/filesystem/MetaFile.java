/*
 * Records which spool file a reader has reached and the record offset inside it, stored as a small
 * JSON document with the keys file_name and offset. Instances come either from the Builder or from
 * Gson parsing a string or a file, and toJson and dumpToFile write the same shape back, so a
 * dumped file reads back through fromJson(Path). Neither way of building an instance checks the
 * fields, so callers run validate() to enforce a non-empty name and a non-negative offset.
 */
package com.dorralin.mlops.common.spooler.filesystem;

import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

/**
 * The metadata file structure saved when spooling records to the filesystem.
 * It allows keeping track of the last file processed by a TA instance and the offset into this file where records
 * were not yet consumed.
 */
public class MetaFile {
    @SerializedName("file_name")
    private String filename;

    @SerializedName("offset")
    private long offset;

    /**
     * Gson fills the fields directly by their serialized names, so missing keys leave filename
     * null and offset 0, and empty input returns null rather than throwing.
     */
    public static MetaFile fromJson(String json) {
        return new Gson().fromJson(json, MetaFile.class);
    }

    /**
     * Reads the whole file as UTF-8; read failures, malformed JSON and empty content all come back
     * as DRCommonException naming the path.
     */
    public static MetaFile fromJson(Path spoolMetaFile) throws DRCommonException {
        try {
            String content = FileUtils.readFileToString(spoolMetaFile.toFile(), Charset.forName("UTF-8"));
            MetaFile metaFile = MetaFile.fromJson(content);
            // An empty file parses to null, and is as unreadable as a syntax error.
            if (metaFile == null) {
                throw new DRCommonException("Metadata file '" + spoolMetaFile + "' is empty");
            }
            return metaFile;
        } catch (IOException | JsonSyntaxException e) {
            throw new DRCommonException("Failed to read metadata file '" + spoolMetaFile + "'");
        }
    }

    public String getFilename() {
        return filename;
    }

    public long getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        return toJson();
    }

    public String toJson() {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(this);
    }

    /**
     * Overwrites the target with the pretty-printed JSON in UTF-8, the same charset fromJson(Path)
     * reads with.
     */
    public void dumpToFile(File filename) throws IOException {
        FileUtils.writeStringToFile(filename, this.toJson(), Charset.forName("UTF-8"));
    }

    public MetaFile(Builder builder) {
        this.filename = builder.filename;
        this.offset = builder.offset;
    }

    /**
     * Zero is a valid offset and only negatives fail; the name check runs first, so a bad name is
     * reported even when the offset is also bad.
     */
    void validate() throws DRCommonException {
        if (this.filename == null || this.filename.isEmpty()) {
            throw new DRCommonException("Filename not provided or empty");
        }
        if (this.offset < 0) {
            throw new DRCommonException(String.format("Invalid [%d] offset provided", this.offset));
        }
    }

    /**
     * Unset fields stay at their defaults, a null filename and offset 0, and build() does not
     * reject them.
     */
    public static class Builder {
        private String filename;
        private long offset;

        public MetaFile build() {
            return new MetaFile(this);
        }

        public MetaFile.Builder setFilename(String filename) {
            this.filename = filename;
            return this;
        }

        public MetaFile.Builder setOffset(long offset) {
            this.offset = offset;
            return this;
        }
    }
}
