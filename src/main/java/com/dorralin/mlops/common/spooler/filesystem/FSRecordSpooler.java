package com.dorralin.mlops.common.spooler.filesystem;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DREmptyBufferException;
import com.dorralin.mlops.common.exceptions.DRQueueException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.RecordSpooler;
import com.dorralin.mlops.common.spooler.SpoolerOffsetManager;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.zip.CRC32;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A spooler that store records into files in a file system.
 *
 * MLOPS_SPOOLER_DATA_FORMAT:
 *      BINARY:
 *          The structure of a record.
 *          | 4 Bytes |  4Bytes  | 4 Bytes |  8 Bytes  |   n Bytes |
 *          | magic # | Version  | Length  | CheckSum  | data      |
 *
 *      Checksum = 0 means checksum value is not calculated.
 *      Last record =  0xfe 0xed 0xca 0xfe
 */
public class FSRecordSpooler extends RecordSpooler {
    private static final Logger logger = LoggerFactory.getLogger(FSRecordSpooler.class);

    // Constants
    private static final int DEFAULT_BATCH_NUM = 10;
    private Path spoolDirectoryPath;
    private long spoolFileMaxSize;
    private long spoolMaxFiles;
    private boolean computeChecksum;
    private Action action;
    private Path enqueueSpoolMetaFilePath;
    private Path dequeueSpoolMetaFilePath;

    public static final int LAST_RECORD_DELIMITER = 0xfeedcafe;
    public static final int LAST_RECORD_BYTES = 4;
    public static final int MAGIC_NUMBER_RECORD = 0xdeadbeef;
    public static final int MAGIC_NUMBER_BYTES = 4;
    public static final int FS_SPOOLER_VERSION = 1;
    public static final String FS_SPOOLER_BASENAME = "fs_spool";
    /**
     * 10 MiB, that is 10,485,760 bytes, read per refill.
     */
    public static final int BUFFER_SIZE = 10 * 1024 * 1024;

    public static final int RECORD_VERSION_BYTES = 4;
    public static final int RECORD_LENGTH_BYTES = 4;
    public static final int RECORD_CHECKSUM_BYTES = 8;
    /**
     * 4 + 4 + 4 + 8 = 20 header bytes before the payload. Example: a 100-byte payload takes 120
     * bytes on disk.
     */
    public static final int RECORD_VERSION_AND_LENGTH_BYTES =
            MAGIC_NUMBER_BYTES + RECORD_VERSION_BYTES + RECORD_LENGTH_BYTES + RECORD_CHECKSUM_BYTES;

    // Configuration key and value
    private static final int DEFAULT_FILE_SIZE_LIMIT = 1024 * 1024 * 1024; // 1GB
    private static final String DEFAULT_SPOOLER_DATA_FORMAT = DataFormat.JSON.toString();
    private static final int DEFAULT_MAX_FILES = 10;
    private static final String DEFAULT_DEQUEUE_SPOOL_META_FILENAME = "spool_meta.consumer";
    private static final String DEFAULT_ENQUEUE_SPOOL_META_FILENAME = "spool_meta.producer";
    public static final ByteOrder DEFAULT_BYTE_ORDER = ByteOrder.BIG_ENDIAN;
    private static final int DEFAULT_FILESYSTEM_ACK_DEADLINE_MS = 600000; // 10 min
    private static final int DEFAULT_FILESYSTEM_ACK_RETRY = 3; // Max retry of count is 3

    private static final int DEFAULT_MESSAGE_SIZE_BYTE_LIMIT = 1024 * 1024 * 1024; // 1GB

    // Enqueue objects
    private boolean enqueueInitialized = false;
    private File enqueueCurrentFile;
    private FileOutputStream enqueueFileOutputStream;
    private BufferedWriter enqueueBufferedWriter;
    private long enqueueCurrentSize;
    private long enqueueSpoolCapacity;

    // Dequeue objects
    private boolean dequeueInitialized = false;
    private Queue<File> dequeueFiles;
    private File dequeueCurrentFile;
    private long dequeueBytesRead;
    private long lastOffsetAcknowledge;
    private RandomAccessFile dequeueJSONFile;

    private DataFormat dequeueCurrentDataFormat;
    private MetaFile dequeueMetaFile;
    private ByteBuffer dequeueBuffer;
    private int dequeueBufferOffset;
    private long ackDeadline;
    private long lastExpiredTimestamp;
    private long lastOffsetCommitTime;
    private SpoolerOffsetManager spoolerOffsetManager;
    private boolean isEmpty;
    private File dequeueLockFile;
    private boolean skipLockFile;

    // Global objects
    private DataFormat dataFormat;


    /**
     * When this spooler acks a record, it knows which offset it is record is located.
     * Offset is the byte location of the record in the file.
     */
    private class FSRecord {
        long offset;
        Record record;

        public FSRecord(long offset, Record record) {
            this.offset = offset;
            this.record = record;
        }

        public long getOffset() {
            return offset;
        }

        public Record getRecord() {
            return record;
        }
    }

    public FSRecordSpooler(MappedConfig config) { super(config); }

    /**
     * The following configuration keys must be supplied to this spooler.
     */
    @Override
    public List<String> getRequiredConfigKeys() {
        ArrayList<String> requiredKeys = new ArrayList<>();
        requiredKeys.add("MLOPS_FILESYSTEM_DIRECTORY");
        requiredKeys.add("MLOPS_SPOOLER_ACTION");

        return requiredKeys;
    }

    @Override
    public List<String> getOptionalConfigKeys() {
        ArrayList<String> optionalKeys = new ArrayList<>();
        optionalKeys.add("MLOPS_FILESYSTEM_MAX_FILE_SIZE");
        optionalKeys.add("MLOPS_FILESYSTEM_MAX_NUM_FILES");
        optionalKeys.add("MLOPS_SPOOLER_CHECKSUM");
        optionalKeys.add("MLOPS_FILESYSTEM_METADATA_FILE");
        optionalKeys.add("MLOPS_FILESYSTEM_ACKNOWLEDGEMENT_DEADLINE");
        optionalKeys.add("MLOPS_FILESYSTEM_SKIP_LOCKFILE_CHECK");

        return optionalKeys;
    }

    /**
     * Return the spooler type of the spooler.
     *
     * @return the type
     */
    @Override
    public SpoolerType getType() {
        return SpoolerType.FILESYSTEM;
    }

    /**
     * Verify the configuration for the spooler.  Check what is provided versus what is required.
     */
    @Override
    public void verifyConfig() throws DRCommonException {
        // Check all config and set defaults when appropriate
        List<String> missingKeys = FindMissingConfigKeys();
        if (missingKeys.size() > 0){
            throw new DRCommonException("Missing required configuration for: " + missingKeys.toString());
        }
        spoolDirectoryPath = Paths.get(config.getStringValue("MLOPS_FILESYSTEM_DIRECTORY"));
        File directoryPath =  spoolDirectoryPath.toFile();
        if (!directoryPath.exists()) {
            throw new DRCommonException(
                    String.format("Folder provided '%s' for FSRecordSpooler does not exist", directoryPath));
        }

        if (!directoryPath.isDirectory()) {
            throw new DRCommonException(
                    String.format("Folder provided '%s' for FSRecordSpooler is not a directory", directoryPath));
        }

        if (!(directoryPath.canRead())) {
            throw new DRCommonException(
                    String.format("Permission denied to read folder '%s'", directoryPath));
        }

        if (!directoryPath.canWrite()) {
            throw new DRCommonException(
                    String.format("Permission denied to write folder:'%s'", directoryPath));
        }


        dataFormat = DataFormat.fromString(
                config.getValueWithDefault("MLOPS_SPOOLER_DATA_FORMAT", DEFAULT_SPOOLER_DATA_FORMAT));

        spoolFileMaxSize = config.getValueWithDefault("MLOPS_FILESYSTEM_MAX_FILE_SIZE",
                DEFAULT_FILE_SIZE_LIMIT);
        spoolMaxFiles = config.getValueWithDefault("MLOPS_FILESYSTEM_MAX_NUM_FILES",
                DEFAULT_MAX_FILES);

        computeChecksum = config.getValueWithDefault("MLOPS_SPOOLER_CHECKSUM", true);

        skipLockFile = config.getValueWithDefault("MLOPS_FILESYSTEM_SKIP_LOCKFILE_CHECK", false);

        try {
            // valueOf needs the exact constant name; ENQUEUE_DEQUEUE is accepted too.
            action = Action.valueOf(config.getStringValue("MLOPS_SPOOLER_ACTION"));
        } catch (IllegalArgumentException e) {
                throw new DRCommonException("MLOPS_SPOOLER_ACTION must have value ENQUEUE or DEQUEUE.");
        }


        // One MLOPS_FILESYSTEM_METADATA_FILE value is used for both the enqueue and the dequeue
        // metafile path.
        String metaFile = config.getValueWithDefault("MLOPS_FILESYSTEM_METADATA_FILE", null);
        if (action == Action.DEQUEUE || action == Action.ENQUEUE_DEQUEUE) {
            if (metaFile == null) {
                dequeueSpoolMetaFilePath = Paths.get(spoolDirectoryPath.toString(), DEFAULT_DEQUEUE_SPOOL_META_FILENAME);
            } else {
                dequeueSpoolMetaFilePath = Paths.get(metaFile);
            }
            logger.info("Dequeue metafile: " + dequeueSpoolMetaFilePath);
        }
        if (action == Action.ENQUEUE || action == Action.ENQUEUE_DEQUEUE) {
            if (metaFile == null) {
                enqueueSpoolMetaFilePath = Paths.get(spoolDirectoryPath.toString(), DEFAULT_ENQUEUE_SPOOL_META_FILENAME);
            } else {
                enqueueSpoolMetaFilePath = Paths.get(metaFile);
            }

            // storage related config
            if (spoolFileMaxSize <= 0) {
                // Size and count checks apply to enqueue modes only. Together they bound the
                // capacity computed in initEnqueue.
                throw new DRCommonException(String.format("Invalid value for spoolFileMaxSize '%d'", spoolFileMaxSize));
            }
            if (spoolMaxFiles <= 0) {
                throw new DRCommonException(String.format("Invalid value for spoolMaxFiles '%d'", spoolMaxFiles));
            }
            logger.info("Enqueue metafile: " + enqueueSpoolMetaFilePath);
        }
    }

    /**
     * Open the spooler using the configuration.
     */
    @Override
    public synchronized void open() throws DRCommonException {
        verifyConfig();
        switch (action) {
            case ENQUEUE:
                initEnqueue();
                break;
            case DEQUEUE:
                initDequeue();
                break;
            case ENQUEUE_DEQUEUE:
                // Enqueue is set up first, so its spool file already exists on disk when dequeue
                // lists the files.
                initEnqueue();
                initDequeue();
                break;
            default:
                break;
        }
    }

    @Override
    public int getMessageByteSizeLimit() {
        return DEFAULT_MESSAGE_SIZE_BYTE_LIMIT;
    }

    @Override
    public synchronized void close() {
        // Commit the last dequeued offset to file
        if (this.enableDequeueAckRecord && action == Action.DEQUEUE) {
            // The final commit runs in DEQUEUE mode only, not in ENQUEUE_DEQUEUE.
            commitNextValidOffset();
        }

        if (dequeueLockFile != null && dequeueLockFile.exists()) {
            try {
                FileUtils.forceDelete(dequeueLockFile);
            } catch (IOException e) {
                logger.warn(String.format("Fail to delete [%s] lock file, delete manually",
                        dequeueLockFile.getAbsolutePath()));
            }
        }

        if (dequeueJSONFile != null) {
            try {
                dequeueJSONFile.close();
            } catch (IOException e) {
                logger.warn("Failed to close the dequeue file: " + e.getMessage());
            }
        }

        try {
            if (enqueueFileOutputStream != null) {
                enqueueFileOutputStream.close();
            }
            if (enqueueBufferedWriter != null) {
                enqueueBufferedWriter.close();
            }
        } catch (IOException e) {
            logger.warn("Failed to close the enqueue file: " + e.getMessage());
        }
    }

    @Override
    public boolean needsRetry() {
        return true;
    }

    private boolean fileExists(Path file) {
        return file != null && file.toFile().exists();
    }

    private boolean metaFileExists() {
        if (action == Action.ENQUEUE) {
            return fileExists(enqueueSpoolMetaFilePath);
        }
        if (action == Action.DEQUEUE) {
            return fileExists(dequeueSpoolMetaFilePath);
        }
        // ENQUEUE_DEQUEUE needs both metafiles.
        return fileExists(enqueueSpoolMetaFilePath) &&
                fileExists(dequeueSpoolMetaFilePath);
    }

    /**
     * Whether the string is a number, used to match spool file extensions.
     */
    private static boolean isNumeric(String strNum) {
        // Accepts an optional minus sign and decimals, though an extension taken after the last
        // dot never contains a dot.
        return strNum.matches("-?\\d+(\\.\\d+)?");
    }

    public boolean isEmpty() {
        return this.isEmpty;
    }

    private void setNonEmpty() {
        this.isEmpty = false;
    }

    private void setEmpty() {
        this.isEmpty = true;
    }
    /**
     * List the spool files named fs_spool.<int>, sorted by their extension.
     */
    private List<File> loadSpoolFiles() {
        File directoryPath = spoolDirectoryPath.toFile();
        File[] files = null;
        if (directoryPath.exists()) {
            files = directoryPath.listFiles(
                    (dir, name) -> name.startsWith(FS_SPOOLER_BASENAME) &&
                            isNumeric(FilenameUtils.getExtension(name)));
        }

        // listFiles returns null on an I/O error, and that case and a missing directory both yield
        // an empty list. The sorted list is fixed-size.
        if (files == null) {
            return Collections.emptyList();
        } else {
            Arrays.sort(files, SpoolFileComparator.FS_SPOOLER_COMPARATOR);
            return Arrays.asList(files);
        }
    }

    /**
     * initialization of enqueue
     */
    private void initEnqueue() throws DRCommonException {
        // Total capacity in bytes across all files. Both operands are long, so the default 1 GiB x
        // 10 = 10,737,418,240 does not overflow.
        enqueueSpoolCapacity = spoolFileMaxSize * spoolMaxFiles;
        try {
            List<File> spoolFileList = loadSpoolFiles();
            if (spoolFileList.isEmpty()) {
                enqueueCurrentFile = getNextEnqueueFile();
            } else {
                File lastFile = spoolFileList.get(spoolFileList.size() - 1);
                DataFormat currentSpoolFormat = getSpoolerDataFormatFromFile(lastFile);
                if (currentSpoolFormat != dataFormat) {
                    System.out.println("Current enqueue spool format is: '" + currentSpoolFormat.toString() +
                            "', configured format: '" + dataFormat.toString() +
                            "', closing current enqueue file: " + lastFile.getAbsolutePath() +
                            " and getting new one");
                    logger.info("Current enqueue spool format is: '" + currentSpoolFormat.toString() +
                            "', configured format: '" + dataFormat.toString() +
                            "', closing current enqueue file: " + lastFile.getAbsolutePath() +
                            " and getting new one");
                    // A binary file left without its delimiter is sealed before the format switch,
                    // so the dequeuer can finish it and delete it. A JSON file needs no marker.
                    if (currentSpoolFormat == DataFormat.BYTE_ARRAY && !containsLastRecord(lastFile)) {
                        writeLastRecordDelimiter(lastFile);
                    }
                    enqueueCurrentFile = getNextEnqueueFile();
                } else {
                    // Writing resumes in the last file when it is unsealed (binary) or under the
                    // size limit (JSON).
                    if (dataFormat == DataFormat.BYTE_ARRAY) {
                        initEnqueueBinary(lastFile);
                    } else {
                        initEnqueueJSON(lastFile);
                    }
                }
            }
            initEnqueueWriters();
            // Counts bytes already spooled, so capacity also covers data left from earlier runs.
            calculateCurrentSize();
        } catch (IOException e) {
            throw new DRCommonException(String.format("Failed to initialize filesystem spooler: %s", e.getMessage()));
        }

        enqueueInitialized = true;
    }

    private void initEnqueueWriters() throws IOException {
        if (dataFormat == DataFormat.BYTE_ARRAY) {
            // Append mode, so reopening an existing spool file extends it instead of truncating
            // it.
            enqueueFileOutputStream = new FileOutputStream(enqueueCurrentFile, true);
        } else {
            enqueueBufferedWriter = new BufferedWriter(new FileWriter(enqueueCurrentFile, StandardCharsets.UTF_8, true));
        }
    }

    private void initEnqueueBinary(File lastFile) {
        if (containsLastRecord(lastFile)) {
            enqueueCurrentFile = getNextEnqueueFile();
        } else {
            enqueueCurrentFile = lastFile;
        }

    }

    private void initEnqueueJSON(File lastFile) {
        if (lastFile.length() < spoolFileMaxSize) {
            enqueueCurrentFile = lastFile;
        } else {
            enqueueCurrentFile = getNextEnqueueFile();
        }
    }

    private void calculateCurrentSize() {
        enqueueCurrentSize = 0;
        for (File spoolFile : loadSpoolFiles()) {
            enqueueCurrentSize += spoolFile.length();
            if (containsLastRecord(spoolFile)) {
                // The delimiter is not record data, so it does not count against capacity.
                // Example: a sealed file of 1,048,580 bytes counts as 1,048,576.
                enqueueCurrentSize -= LAST_RECORD_BYTES;
            }
        }
    }


    private void initOutputStream() throws FileNotFoundException {
        enqueueCurrentFile = getNextEnqueueFile();
        enqueueFileOutputStream = new FileOutputStream(enqueueCurrentFile, true);
    }

    private void initBufferedWriter() throws IOException {
        enqueueCurrentFile = getNextEnqueueFile();
        // No append flag is needed because the file from getNextEnqueueFile carries a new, highest
        // index.
        enqueueBufferedWriter = new BufferedWriter(new FileWriter(enqueueCurrentFile, StandardCharsets.UTF_8));
    }

    private void updateEnqueueFile() throws DRCommonException {
        try {
            // Rotation goes by the length on disk. A binary file is closed and then sealed with
            // the delimiter, which lets the reader treat it as complete and delete it. JSON files
            // get no marker.
            if (enqueueCurrentFile.length() >= spoolFileMaxSize){
                if (dataFormat == DataFormat.BYTE_ARRAY) {
                    enqueueFileOutputStream.close();
                    writeLastRecordDelimiter(enqueueCurrentFile);
                } else {
                    enqueueBufferedWriter.close();
                }
                // null makes the next enqueue open a new file through initOutputStream or
                // initBufferedWriter.
                enqueueCurrentFile = null;
            }
        } catch (IOException e) {
            throw new DRCommonException(
                    String.format("Failed to create a new filesystem spooler file - %s", e.getMessage())
            );
        }
    }


    /**
     * Appends the 4-byte delimiter in DEFAULT_BYTE_ORDER, so calling it twice appends it twice.
     */
    public static void writeLastRecordDelimiter(File enqueueFile) throws IOException {
        ByteBuffer endRecord = ByteBuffer.allocate(LAST_RECORD_BYTES);
        endRecord.order(DEFAULT_BYTE_ORDER);
        endRecord.putInt(LAST_RECORD_DELIMITER);
        endRecord.flip();
        try (FileChannel out = new FileOutputStream(enqueueFile, true).getChannel()) {
            out.write(endRecord);
        }
    }

    /**
     * True only when the final 4 bytes equal the delimiter. Shorter files and read errors give
     * false.
     */
    public static boolean containsLastRecord(File file) {
        if (file.length() < LAST_RECORD_BYTES) {
            return false;
        }
        return containsLastRecord(file, file.length() - LAST_RECORD_BYTES);
    }


    private static boolean containsLastRecord(File file, long offset) {
        if (offset >= 0 && file.length() >= offset + LAST_RECORD_BYTES) {
            ByteBuffer lastRecord = ByteBuffer.allocate(LAST_RECORD_BYTES);
            lastRecord.order(DEFAULT_BYTE_ORDER);
            try (FileChannel fileChannel = new FileInputStream(file).getChannel()) {
                fileChannel.read(lastRecord, offset);
                lastRecord.flip();
                return lastRecord.getInt() == LAST_RECORD_DELIMITER;
            } catch (IOException e) {
                logger.warn(String.format("Failed to read the last record marker of file %s", file.getName()));
                return false;
            }
        }
        return false;
    }

    /**
     * Get the next possible enqueue file path.
     * The filename is in the format: {@value FS_SPOOLER_BASENAME}.<fileNum>
     *
     * @return the next possible enqueue file name
     */
    private File getNextEnqueueFile() {
        // The new index is one above the highest existing one, and with no spool files the first
        // file is fs_spool.1. Lower numbers freed by deletion are never reused. Example:
        // fs_spool.3 and fs_spool.7 lead to fs_spool.8.
        int currentIndex = 0;
        for (File spoolFile : loadSpoolFiles()) {
            int fileIndex = Integer.parseInt(FilenameUtils.getExtension(spoolFile.getName()));
            currentIndex = Math.max(currentIndex, fileIndex);
        }
        String filename = FS_SPOOLER_BASENAME + '.' + (currentIndex + 1);
        return new File(spoolDirectoryPath.toFile(), filename);
    }

    /**
     * load metadata file for dequeue and verify the content.
     * Exception are not thrown.
     * Detail on the errors are logged for debugging purpose.
     */
    private boolean loadDequeueMetaFile() {
        // For enqueue, return directly
        try {
            if (action != Action.DEQUEUE && action != Action.ENQUEUE_DEQUEUE) {
                return true;
            }
            // load metafile if it exist.
            if (fileExists(dequeueSpoolMetaFilePath)) {
                dequeueMetaFile = MetaFile.fromJson(dequeueSpoolMetaFilePath);
                dequeueMetaFile.validate();
                return true;
            }
            // metafile does not exist
            return false;
        } catch (DRCommonException e) {
            // a corrupt metafile should not crash the spooler,
            // just print the error message and let fsspooler start from the first spool file
            logger.warn(String.format("Failed to load content of metafile: %s", e.getMessage()));
            return false;
        }
    }

    private void checkAndCreateFileLock() throws DRCommonException {
        String prefix = "agent";
        String suffix = ".lock";
        String vmName = ManagementFactory.getRuntimeMXBean().getName();
        // The RuntimeMXBean name is commonly "pid@host", so the part before "@" is used as this
        // process id.
        String pid = (vmName.split("@"))[0];
        // find lock files
        try {
            File[] lockFiles = spoolDirectoryPath.toFile().listFiles(
                    (dir, name) -> name.startsWith(prefix) && name.endsWith(suffix));
            // If a lock file is found, the spool is currently in use by another agent and we exit
            if (lockFiles != null && lockFiles.length > 0) {
                // Lock names have the form agent_<pid>_<random>.lock, where createTempFile adds
                // the random part, so the second "_" field is the owner's pid.
                pid = lockFiles[0].getName().split("_")[1];
                throw new DRCommonException(
                        String.format("The spool directory [%s] is currently in use by an Agent with process id " +
                                        "[pid=%s].\n " +
                                        "Make sure there is no other instance of Agent running and remove the file:'%s'. " +
                                        "This problem can also occur if a single Agent has more than 1 channel configured " +
                                        "with the same spooler directory. Verify that all filesystem spooler directories " +
                                        "are unique and not overridden by environment variables.",
                                spoolDirectoryPath, pid, Arrays.toString(lockFiles)));
            }
            // generate a lock file. it will be automatically delete when java virtual machine
            // exit happily (crash or kill -9 will left this behind).
            dequeueLockFile = File.createTempFile(String.format("%s_%s_", prefix, pid),
                    suffix, spoolDirectoryPath.toFile());
            // Covers a normal JVM exit; close() deletes the lock as well.
            dequeueLockFile.deleteOnExit();
        } catch (IOException e) {
            // A lock that cannot be created is only logged, and dequeue goes on without one.
            logger.warn(String.format("Failed while creating agent lock file, reason: %s", e.getMessage()));
        }
    }

    /*
       Return the current spooler format from the first 4 bytes of the spool file
       compared to dataFormat.  If the file does not exist or is empty, the dataFormat is returned
       This must happen for ENQUEUE and DEQUEUE
     */
    private DataFormat getSpoolerDataFormatFromFile(File spoolFile) throws DRCommonException {

        if (spoolFile == null || spoolFile.length() == 0) {
            // The dataFormat for the channel dataformat is returned because we cannot determine
            // the format from an empty spool file.
            return dataFormat;
        }

        DataInputStream dataInputStream = null;
        String spoolPath = spoolFile.getAbsolutePath();

        try {
            dataInputStream = new DataInputStream(new FileInputStream(spoolFile));
            // A file of 1 to 3 bytes makes readInt throw EOFException, which is reported as
            // DRCommonException. Any first int other than MAGIC_NUMBER_RECORD is taken to mean
            // JSON.
            int magic = dataInputStream.readInt();
            if (magic == MAGIC_NUMBER_RECORD) {
                return DataFormat.BYTE_ARRAY;
            }
            return DataFormat.JSON;
        } catch (Exception e) {
            String error = "Failed to read magic number from spool file: '" +
                    spoolPath + "',  Exception: " + e.getMessage();
            logger.error(error);
            throw new DRCommonException(error);
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (Exception e) {
                    String error = "Failed to close last spool file: '" +
                            spoolPath + "',  Exception: " + e.getMessage();
                    logger.error(error);
                }
            }
        }
    }

    /**
     * initialization of dequeue process
     */
    private void initDequeue() throws DRCommonException {

        if (skipLockFile) {
            logger.info("Skipping dequeue lock file check");
        } else {
            // Only dequeuers take the lock.
            checkAndCreateFileLock();
        }

        dequeueFiles = new LinkedList<>();
        dequeueBytesRead = 0;

        // add all previous enqueue files
        for (File file : loadSpoolFiles()) {
            if (!dequeueFiles.contains(file)) {
                dequeueFiles.add(file);
            }
        }

        boolean validMetaFile = loadDequeueMetaFile();
        if (validMetaFile) {
            // Resumes in the file and at the offset named by the metafile. That file is taken off
            // the queue so it is not read a second time.
            File lastSpoolFile = new File(spoolDirectoryPath.toFile(), dequeueMetaFile.getFilename());
            DataFormat spoolFormat = getSpoolerDataFormatFromFile(lastSpoolFile);

            dequeueCurrentFile = lastSpoolFile;
            dequeueBytesRead = dequeueMetaFile.getOffset();
            lastOffsetAcknowledge = dequeueBytesRead;
            dequeueCurrentDataFormat = spoolFormat;
            dequeueFiles.remove(lastSpoolFile);
        } else {
            // Without a metafile, reading starts at offset 0 of the first spool file in sorted
            // order.
            updateDequeueFile();
        }

        logger.info("Agent starting from spool file '" + dequeueCurrentFile +
                "' format: '" + dequeueCurrentDataFormat.toString() + "'");

        // The buffer starts fully consumed, so the first refill loads data from dequeueBytesRead.
        // It is made for a JSON start too, as a later spool file may be binary.
        initDequeueReaderBuffer();
        if (dequeueCurrentDataFormat == DataFormat.BYTE_ARRAY) {
            updateDequeueBuffer();
        } else {
            initDequeueReaderJSON();
        }

        this.ackDeadline = config.getValueWithDefault("MLOPS_FILESYSTEM_ACKNOWLEDGEMENT_DEADLINE",
                DEFAULT_FILESYSTEM_ACK_DEADLINE_MS);
        // Offsets expire after ackDeadline * 3. The default of 600,000 ms gives 1,800,000 ms,
        // which is 30 minutes.
        this.spoolerOffsetManager = new SpoolerOffsetManager(ackDeadline * DEFAULT_FILESYSTEM_ACK_RETRY,
                DEFAULT_FILESYSTEM_ACK_RETRY);
        this.lastExpiredTimestamp = System.currentTimeMillis();
        this.lastOffsetCommitTime = System.currentTimeMillis();
        dequeueInitialized = true;
    }

    /**
     * Initializes the dequeue file reader for JSON.
     */
    private void initDequeueReaderJSON() throws DRCommonException {
        // Create a new random access file for the current dequeue spool file
        if (dequeueCurrentFile == null) {
            // when we don't have spool file ready, ignore the error
            return;
        }
        try {
            dequeueJSONFile = new RandomAccessFile(dequeueCurrentFile, "r");
            dequeueJSONFile.seek(dequeueBytesRead);
        } catch (IOException e) {
            String error = "Could not init dequeue reader: '" + dequeueCurrentFile.getAbsolutePath() +
                    "' Offset: " + dequeueBytesRead + " Error: " +e.getMessage();
            logger.error(error);
            throw new DRCommonException(error);
        }
    }

    /**
     * Initialize the dequeue buffer.
     */
    private void initDequeueReaderBuffer() {
        dequeueBuffer = ByteBuffer.allocate(BUFFER_SIZE);
        dequeueBuffer.order(DEFAULT_BYTE_ORDER);
        // Position and offset both at the limit mark the empty buffer as fully consumed, so the
        // first refill keeps nothing.
        dequeueBuffer.position(dequeueBuffer.limit());
        dequeueBufferOffset = dequeueBuffer.limit();
    }


    /**
     * Move to next dequeue file.
     */
    private boolean updateDequeueFile() {
        // Reset first, so any newly chosen file is read from its start. Returns false when there
        // is no spool file or its format cannot be read.
        dequeueBytesRead = 0;
        lastOffsetAcknowledge = 0;
        // A JSON reader belongs to the file it was opened on; the next JSON file gets its own.
        IOUtils.closeQuietly(dequeueJSONFile);
        dequeueJSONFile = null;

        if (!dequeueFiles.isEmpty()) {
            dequeueCurrentFile = dequeueFiles.remove();
        } else {
            // the queue is empty, reload the spool files from disk
            dequeueFiles.addAll(loadSpoolFiles());

            // poll returns null on an empty queue, where remove would throw.
            dequeueCurrentFile = dequeueFiles.poll();
        }

        // no more spool on disk
        if (dequeueCurrentFile == null) {
            dequeueCurrentDataFormat = dataFormat;
            return false;
        }

        try {
            DataFormat format = getSpoolerDataFormatFromFile(dequeueCurrentFile);
            if (format != dequeueCurrentDataFormat) {
                logger.info("New spool file '" + dequeueCurrentFile + "' with format: '" +  format +  "'");
            }
            dequeueCurrentDataFormat = format;
        } catch (Exception e) {
            logger.error("Failed to update to next dequefile: " + e.getMessage());
            return false;
        }
        return true;
    }

    private void deleteSpoolAndMetaFile() {
        try {
            logger.debug(String.format("Deleting spool file '%s'", dequeueCurrentFile));
            FileUtils.forceDelete(dequeueCurrentFile);

            // only delete meta file if we manage to delete the spool file
            // this will trigger spoolMeta to look for next file without
            // losing backlog on disk
            FileUtils.forceDelete(dequeueSpoolMetaFilePath.toFile());
        } catch (IOException e) {
            logger.warn(String.format("Failed to delete spool file: %s", dequeueCurrentFile));
        }
    }

    /**
     * Update the dequeue file buffer.
     */
    private void updateDequeueBuffer() throws DRCommonException {
        // With no current binary file, the next file is tried. If there is none, or it is JSON,
        // the buffer is marked consumed and the spooler empty, so the JSON path takes over on the
        // next call.
        if (dequeueCurrentFile == null || !dequeueCurrentFile.exists()) {
            if (!updateDequeueFile() || dequeueCurrentDataFormat != DataFormat.BYTE_ARRAY) {
                dequeueBuffer.position(dequeueBuffer.limit());
                dequeueBufferOffset = dequeueBuffer.position();
                setEmpty();
                return;
            }
        }
        // default to true if the exception is not FileNotFoundException
        boolean currentDequeueFileExist = true;
        try (FileInputStream fileInputStream = new FileInputStream(dequeueCurrentFile)) {
            // rewind buffer, remove all read data so far from the buffer and position to last
            // read offset, so more can be read
            int newPosition = 0;
            // Bytes from dequeueBufferOffset up to the limit are not consumed yet, usually the
            // start of a record still being read. They are moved to the front instead of being
            // dropped; everything before dequeueBufferOffset is discarded.
            if (dequeueBufferOffset < dequeueBuffer.limit()) {
                // set position so we do not read too many bytes when we flip the buffer
                newPosition = dequeueBuffer.position() >= dequeueBufferOffset ? dequeueBuffer.position() - dequeueBufferOffset : 0;
                byte[] remaining = new byte[dequeueBuffer.limit() - dequeueBufferOffset];
                dequeueBuffer.position(dequeueBufferOffset);
                dequeueBuffer.get(remaining);
                dequeueBuffer.clear();
                dequeueBuffer.put(remaining);
            } else {
                dequeueBuffer.clear();
            }
            dequeueBufferOffset = 0; // we start read into this buffer from index 0
            FileChannel fileChannel = fileInputStream.getChannel();
            // Takes a shared lock over the region about to be read, released when the channel
            // closes below. After clear() or put() the limit is the capacity, so the locked length
            // is BUFFER_SIZE.
            fileChannel.lock(dequeueBytesRead, dequeueBuffer.limit(), true);
            // Reads from the file offset just after everything buffered so far, appending behind
            // the retained bytes. At end of file the result is -1, dequeueBytesRead stays
            // unchanged and the spooler is marked empty.
            int bytesRead = fileChannel.read(dequeueBuffer, dequeueBytesRead);
            // flip sets the limit to retained plus new bytes and the position to 0. The next steps
            // move the position back to newPosition.
            dequeueBuffer.flip();
            fileChannel.close();
            dequeueBuffer.position(newPosition);

            if (bytesRead > 0) {
                setNonEmpty();
                dequeueBytesRead += bytesRead;
            } else {
                setEmpty();
            }
        } catch (IOException e) {
            if (e instanceof FileNotFoundException) {
                currentDequeueFileExist = false;
                logger.error(
                        String.format("File - %s got deleted while Acme Agent was reading it",
                                dequeueCurrentFile.getAbsolutePath())
                );
            }
            throw new DRCommonException(
                    String.format("Failed to read from file '%s': %s", dequeueCurrentFile, e.getMessage())
            );
        } finally {
            // The metafile is rewritten after every refill attempt, including failed reads. It is
            // skipped only when the spool file has vanished.
            if (currentDequeueFileExist) {
                updateDequeueMetaFile();
            }
        }
    }

    /**
     * Update meta file after dequeue records.
     */
    private void updateDequeueMetaFile() {
        // With acknowledgements on, the metafile stores the last committed offset rather than the
        // read position. A restart therefore re-reads records that were handed out but never
        // acknowledged.
        long offset = this.enableDequeueAckRecord ? this.lastOffsetAcknowledge : dequeueConsumedOffset();
        MetaFile metadataFile = new MetaFile.Builder().
                setFilename(dequeueCurrentFile.getName()).
                setOffset(offset).
                build();
        try {
            metadataFile.dumpToFile(dequeueSpoolMetaFilePath.toFile());
        } catch (IOException e) {
            logger.error(String.format("Failed to update metadata file for dequeue - %s", e.getMessage()));
        }
    }

    /**
     * Offset in the current file of the first byte not yet handed out. For a binary file it is
     * the start of the record being read, behind which the buffer may hold read-ahead data.
     */
    private long dequeueConsumedOffset() {
        if (dequeueCurrentDataFormat == DataFormat.BYTE_ARRAY && dequeueBuffer != null) {
            return dequeueBytesRead - dequeueBuffer.limit() + dequeueBufferOffset;
        }
        return dequeueBytesRead;
    }

    /**
     * With acknowledgements on, the current spool file is left, and deleted, only once every
     * record read from it is acknowledged; that is committed first, so records of two files are
     * never tracked at once.
     */
    private boolean canLeaveDequeueFile() {
        if (!this.enableDequeueAckRecord) {
            return true;
        }
        commitNextValidOffset();
        return this.recordsPendingAck.isEmpty();
    }

    /**
     * Track a dequeued record until it is acknowledged.
     *
     * @return false when the record was already processed and must be dropped
     */
    private boolean trackDequeuedRecord(Record record, long recordOffset, long recordSize) {
        if (this.enableDequeueAckRecord) {
            // Reject in case the record is already processed
            if (this.spoolerOffsetManager.isRecordProcessed(record.getId())) {
                return false;
            }
            // Acknowledge mode enabled, then we track the record id
            this.addPendingRecord(record.getId(), new FSRecord(recordOffset, record));
            // track the record offset in the offset manager
            this.spoolerOffsetManager.trackOffsetRecord(new SpoolerOffsetManager.OffsetMeta(
                    recordOffset,
                    recordSize,
                    record.getId()
            ));
        }
        return true;
    }

    private void checkAndProcessLastRecordForDequeue(int recordPrefix) throws DRCommonException {
        if (recordPrefix == LAST_RECORD_DELIMITER) {
            // The delimiter is only appended to a finished file, so the whole file has been read
            // by now.
            deleteSpoolAndMetaFile();
            updateDequeueFile();
            if (dequeueCurrentDataFormat != DataFormat.BYTE_ARRAY) {
                // Break out of this update method so the next updateDequeueBuffer call
                // using the other spooler format occurs.
                return;
            }
            updateDequeueBuffer();
        }
    }

    /**
     * Update dequeue file among the listed ones.
     *
     */
    private void updateDequeueBufferSafe() throws DRCommonException {
        updateDequeueBuffer();

        // Throw DREmptyBufferException when no new data is available.
        if (isEmpty()) {
            throw new DREmptyBufferException("No more data to read from file - " + spoolDirectoryPath);
        }
    }

    /**
     * Read Bytes from dequeue file.
     *
     * @return the object of the bytes.
     */
    private Object readFromDequeueBuffer(int readBytes, Class cls) throws DRCommonException {
        // Refills only when fewer bytes remain than requested. If the refill brings nothing new,
        // updateDequeueBufferSafe throws DREmptyBufferException.
        if (dequeueBuffer.remaining() < readBytes) {
            updateDequeueBufferSafe();
        }

        byte[] recordByteArr = new byte[readBytes];
        int readSizeRemaining = readBytes;
        int offset = 0;
        // A field can straddle the end of the buffer, for example an 8 MiB payload with 3 MiB
        // left. It is copied in pieces, with a refill between them.
        while (readSizeRemaining > 0) {
            int readSize = Math.min(dequeueBuffer.remaining(), readSizeRemaining);
            dequeueBuffer.get(recordByteArr, offset, readSize);
            readSizeRemaining -= readSize;
            offset += readSize;
            if (readSizeRemaining > 0) {
                // Seek to where we left off to free up the data we read in the buffer
                dequeueBufferOffset += readSize;
                // need to update the data in the buffer, since data is too small
                // the buffer is positioned at end, so when we update data, it does not overwrite
                // any unconsumed data
                updateDequeueBufferSafe();
            }
        }
        // ByteBuffer.wrap defaults to big-endian, matching DEFAULT_BYTE_ORDER on the writer side,
        // so the header ints and longs decode as written.
        ByteBuffer wrapped = ByteBuffer.wrap(recordByteArr);

        if (cls.equals(Integer.class)) {
            return wrapped.getInt();
        } else if (cls.equals(Long.class)) {
            return wrapped.getLong();
        } else if (cls.equals(ByteBuffer.class)) {
            return wrapped;
        } else {
            throw new DRCommonException(
                    String.format("Unsupported class in file %s - %s", spoolDirectoryPath, cls.getName())
            );
        }
    }

    /**
     * Ignore corrupt records and return null.
     */
    private Record handleDequeueException(String error)  {
        // Returns null, so the caller ends the batch, and the next call rescans from four bytes
        // past the failed record start.
        logger.error(error);
        // skip 4 bytes assuming this is not a corrupt record delimiter
        dequeueBufferOffset += MAGIC_NUMBER_BYTES;
        dequeueBuffer.position(dequeueBufferOffset);
        return null;
    }

    /**
     * Dequeue one complete record from the spooler.
     */
    private Record dequeueOneRecord() throws Exception {
        // At most once every ackDeadline ms, looks for a record that was handed out but not
        // acknowledged in time. That record is delivered again before any new line is read.
        if (this.enableDequeueAckRecord && this.lastExpiredTimestamp + this.ackDeadline < System.currentTimeMillis()) {
            // Scan for expired offsets
            SpoolerOffsetManager.OffsetMeta offsetMeta = this.spoolerOffsetManager.findNextExpiredOffset(this.ackDeadline);

            if (offsetMeta != null) {
                // Values go in as FSRecord through trackDequeuedRecord.
                FSRecord fsRecord = (FSRecord) this.recordsPendingAck.get(offsetMeta.getRecordId());
                Record record = fsRecord.getRecord();
                // It may happen that there was an issue with commit phase
                // so we need to validate that the record has been already processed
                if (!this.spoolerOffsetManager.isRecordProcessed(record.getId())) {
                    this.spoolerOffsetManager.trackOffsetRecord(offsetMeta);
                    return record;
                }
            } else {
                // The scan timer is reset only when nothing has expired, so expired records are
                // re-sent one per call until none remain.
                this.lastExpiredTimestamp = System.currentTimeMillis();
            }
        }

        // A file that was empty when opened is read as the format its first bytes show once
        // they are there.
        if (dequeueBytesRead == 0 && dequeueCurrentFile != null && dequeueCurrentFile.length() >= MAGIC_NUMBER_BYTES) {
            dequeueCurrentDataFormat = getSpoolerDataFormatFromFile(dequeueCurrentFile);
        }

        if (dequeueCurrentDataFormat == DataFormat.BYTE_ARRAY) {
            return dequeueOneRecordBinary();
        } else {
            return dequeueOneRecordJSON();
        }
    }

    private Record dequeueOneRecordJSON() throws Exception {
        if (dequeueCurrentFile == null || !dequeueCurrentFile.exists()) {
            if  (!updateDequeueFile() || dequeueCurrentDataFormat != DataFormat.JSON) {
                return null; // no more data to dequeue
            }
        }

        if (dequeueCurrentFile != null && this.dequeueJSONFile == null) {
            initDequeueReaderJSON();
        }

        logger.debug("Dequeueing JSON file: " + dequeueCurrentFile.getName());

        boolean moveToNextDequeueFile = false;

        // JSON files have no end marker and rotate by size alone, so a fully read file may still
        // be appended to. It is left only when the queue holds another file or more than one spool
        // file is on disk; the current file counts toward that number.
        if (dequeueCurrentFile.length() == this.dequeueBytesRead) {
            if (this.dequeueFiles.peek() == null) {
                // the current file is fully read; move on only if
                // there is another spool file on disk
                List<File> spoolFiles = loadSpoolFiles();
                if (spoolFiles.size() > 1) {
                    moveToNextDequeueFile = true;
                }
            } else {
                moveToNextDequeueFile = true;
            }
        }

        if (moveToNextDequeueFile && !canLeaveDequeueFile()) {
            return null;
        }

        if (moveToNextDequeueFile) {
            logger.debug("Done with dequeue file: " + dequeueCurrentFile.getName());
            // done with current file
            try {
                this.dequeueJSONFile.close();
                logger.debug(String.format("Deleting spool file '%s'", dequeueCurrentFile));
                FileUtils.forceDelete(dequeueCurrentFile);
            } catch (IOException e) {
                logger.warn(String.format("Failed to delete spool file %s", dequeueCurrentFile));
            }
            // The next file's format decides what happens. A binary file returns null here, and
            // the binary path reads it on the next call.
            updateDequeueFile();
            if (this.dequeueCurrentDataFormat != DataFormat.JSON) {
                return null;
            }
            initDequeueReaderJSON();
            logger.debug("Starting with new dequeue file: " + dequeueCurrentFile.getName());
        }

        // default to true if the exception is not FileNotFoundException
        boolean currentDequeueFileExist = true;
        try {
            // Start of the line, kept as the record's offset for acknowledgement.
            long recordOffset = this.dequeueJSONFile.getFilePointer();
            // RandomAccessFile.readLine turns each byte into one char, so multi-byte UTF-8 text
            // arrives as separate Latin-1 characters. The next step rebuilds the original bytes
            // and decodes them as UTF-8. At end of file the result is null.
            String rawText = this.dequeueJSONFile.readLine();
            if (rawText == null) {
                // no more data
                return null;
            }
            this.dequeueJSONFile.seek(this.dequeueJSONFile.getFilePointer() - 1);
            if (this.dequeueJSONFile.read() != '\n') {
                // The writer has not finished this line yet: leave it for the next call.
                this.dequeueJSONFile.seek(recordOffset);
                return null;
            }

            // rawText is always ISO-8859-1, force encode to UTF-8
            String strRecord = new String(rawText.getBytes("ISO-8859-1"), "UTF-8");
            logger.debug("Decoded line: (" + strRecord + ")");

            // An empty line returns null and ends the batch, and dequeueBytesRead is not advanced
            // for it.
            if (strRecord.isEmpty()) {
                return null;
            }

            logger.debug("Read the line successfully, line length: " + strRecord.length());

            // The file pointer now sits after the line terminator, so recordSize includes it.
            // Example: a 120-byte line plus '\n' gives 121, and offset + size is the start of the
            // next line, which is used on commit.
            this.dequeueBytesRead = this.dequeueJSONFile.getFilePointer();
            long recordSize = this.dequeueBytesRead - recordOffset;
            logger.debug("Setting the bytes now to: " + this.dequeueBytesRead);

            Record record = null;
            try {
                record = Record.fromJson(strRecord);
                if (!trackDequeuedRecord(record, recordOffset, recordSize)) {
                    return null;
                }
            } catch (Exception e) {
                // this Record is malformed or something happen, will just print the error
                logger.error("Failed to deserialize the record: " + e.getMessage());
                // The file pointer is already past the bad line, so that line is skipped for good.
                return null;
            }
            logger.debug("Record: " + record.toString());
            return record;
        } catch (IOException e) {
            if (e instanceof FileNotFoundException) {
                currentDequeueFileExist = false;
                logger.error(
                        String.format("File - %s got deleted while Acme Agent was reading it",
                                dequeueCurrentFile.getAbsolutePath())
                );
            }
            throw new DRCommonException(
                    String.format("Failed to read from file '%s': %s", dequeueCurrentFile, e.getMessage())
            );
        } finally {
            // The metafile is rewritten on every call, including calls that return null.
            if (currentDequeueFileExist) {
                updateDequeueMetaFile();
            }
        }
    }

    private Record dequeueOneRecordBinary() throws Exception {
        ByteBuffer recordByteBuffer;
        try {
            while (true) {
                // Remembers where this candidate record starts. A refill keeps everything from
                // here on, and error handling skips relative to this point.
                dequeueBufferOffset = dequeueBuffer.position();

                // Every record begins with MAGIC_NUMBER_RECORD, while a sealed file ends with
                // LAST_RECORD_DELIMITER instead.
                int recordPrefix = (Integer) readFromDequeueBuffer(MAGIC_NUMBER_BYTES, Integer.class);
                if (recordPrefix == LAST_RECORD_DELIMITER && !canLeaveDequeueFile()) {
                    dequeueBuffer.position(dequeueBufferOffset);
                    return null;
                }

                try {
                    // On the delimiter the finished file and its metafile are deleted here and the
                    // next spool file is opened.
                    checkAndProcessLastRecordForDequeue(recordPrefix);
                    if (dequeueCurrentDataFormat != DataFormat.BYTE_ARRAY) {
                        // Break out of this update method so the next updateDequeueBuffer call
                        // using the other spooler format occurs.
                        return null;
                    }
                } catch (DRCommonException e) {
                    return handleDequeueException("Failed to dequeue single record, Error: " + e.getMessage());
                }

                if (recordPrefix == MAGIC_NUMBER_RECORD) {
                    break;
                }
                // after the last record marker the next file is already loaded, otherwise advance one byte
                if (recordPrefix != LAST_RECORD_DELIMITER) {
                    // Any other value is not a record boundary. Scanning resumes one byte after
                    // the previous start, so a record that follows damaged bytes is still found at
                    // any alignment.
                    dequeueBuffer.position(dequeueBufferOffset + 1);
                }
            }

            // we have a beginning record
            int version = (Integer) readFromDequeueBuffer(RECORD_VERSION_BYTES, Integer.class);
            // A version mismatch skips only the four magic bytes and returns null, which ends the
            // current batch.
            if (version != FS_SPOOLER_VERSION) {
                return handleDequeueException(
                        String.format("version doest not match, record version: '%d'", version)
                );
            }

            // The length counts payload bytes only, not the 20 header bytes.
            int recordSize = (Integer) readFromDequeueBuffer(RECORD_LENGTH_BYTES, Integer.class);

            long checkSum = (Long) readFromDequeueBuffer(RECORD_CHECKSUM_BYTES, Long.class);

            recordByteBuffer = (ByteBuffer) readFromDequeueBuffer(recordSize, ByteBuffer.class);
            // check computed checksum matches actual record
            long expectedCheckSum;
            // A stored checksum of 0 means the writer had MLOPS_SPOOLER_CHECKSUM off, so the
            // payload is accepted unverified. Otherwise it must equal the CRC32 of the payload.
            // expectedCheckSum is assigned, and used, only when checkSum is non-zero.
            if (checkSum != 0 && checkSum != (expectedCheckSum = computeCheckSum(recordByteBuffer.array()))) {
                return handleDequeueException(
                        String.format("Checksum mismatched, this is not a valid record in file %s -" +
                                "  actual: %d expected:%d", spoolDirectoryPath, checkSum, expectedCheckSum)
                );
            }
        } catch (DREmptyBufferException e) {
            // There is no more data to read, so don't return an exception but just an empty Record
            return null;
        } catch (DRCommonException e) {
            // negative record size or other corrupt record error skip 4 bytes assuming this is
            // our corrupt MAGIC_NUMBER_RECORD if it is not then we move on to next 4 bytes
            dequeueBufferOffset += MAGIC_NUMBER_BYTES;
            // Skips the magic of the failed record so the next scan starts four bytes further on
            // instead of failing on the same bytes again. The exception still reaches dequeue(),
            // which passes on the batch read so far.
            dequeueBuffer.position(dequeueBufferOffset);
            throw new DRCommonException("Failed to dequeue single record, Error: " + e.getMessage());
        }
        // Construct a useful message when we fail to deserialize so we can track down bugs.
        try {
            // A payload that passes the checks but cannot be deserialized is dropped with null.
            // Its bytes are already consumed.
            Record record = Record.deserialize(recordByteBuffer.array());
            dequeueBufferOffset = dequeueBuffer.position();
            long recordSize = RECORD_VERSION_AND_LENGTH_BYTES + recordByteBuffer.capacity();
            return trackDequeuedRecord(record, dequeueConsumedOffset() - recordSize, recordSize) ? record : null;
        } catch (Exception e) {
            logger.error("Failed to deserialize the record: " + e.getMessage());
            return null;
        }
    }
    /**
     * Dequeue a batch of records from the spooler.
     *
     * @return dequeued records
     */
    @Override
    synchronized public Collection<Record> dequeue() throws DRQueueException {
        Collection<Record> records = new ArrayList<>();
        if (!dequeueInitialized) {
            String error = "Dequeue not initialized. Check setting for MLOPS_SPOOLER_ACTION";
            throw new DRQueueException(error, records);
        }

        // Commits run at most once per ackDeadline, the same interval as the expiry scan.
        if (this.enableDequeueAckRecord && this.lastOffsetCommitTime + this.ackDeadline < System.currentTimeMillis()) {
            this.commitNextValidOffset();
            this.lastOffsetCommitTime = System.currentTimeMillis();
        }

        // dequeue a batch of records
        for (int i = 0; i < DEFAULT_BATCH_NUM; i++) {
            try {
                Record record = dequeueOneRecord();
                if (record != null) {
                    records.add(record);
                } else {
                    // null means no data, a format switch or a dropped record. Any of these ends
                    // the batch early, so fewer than DEFAULT_BATCH_NUM records is normal.
                    break;
                }
            } catch (Exception e) {
                String error = "Record dequeue failed: " + e.toString();
                logger.error(error);
                // Records dequeued before the failure travel in the exception.
                throw new DRQueueException(error, records);
            }
        }

        if (dequeueCurrentDataFormat == DataFormat.BYTE_ARRAY && dequeueCurrentFile != null) {
            updateDequeueMetaFile();
        }

        // Set this spooler "empty", for the purpose of backoff strategy.
        // If any records have been dequeued successfully, then set empty = false.
        updateEmptyCount(records.size());
        return records;
    }

    /**
     * Acknowledge the given records by id. Acknowledged offsets are committed to the
     * metadata file later, once every record up to that offset has been acknowledged.
     * @param recordIdList ids of the records to acknowledge
     */
    @Override
    public void ackRecords(Collection<String> recordIdList) throws DRQueueException {
        if (!this.enableDequeueAckRecord) {
            return;
        }

        recordIdList.forEach(id -> {
            FSRecord record = (FSRecord) recordsPendingAck.get(id);
            // Unknown or already removed ids are ignored, so acknowledging twice has no further
            // effect.
            if (record != null) {
                // Persist the record acknowledge
                this.spoolerOffsetManager.ackRecord(record.getOffset());
                // Remove from pending
                this.recordsPendingAck.remove(id);
            }
        });
    }

    /**
     * Find the next uninterrupted sequence of offsets for commit behind the last committed.
     */
    private void commitNextValidOffset() {
        // Returns only a gap-free run of acknowledged offsets after the last commit. One
        // unacknowledged record in between holds back everything behind it.
        LinkedList<SpoolerOffsetManager.OffsetMeta> offsetMetaList = this.spoolerOffsetManager.findNextOffsetSinglePartition();
        if (offsetMetaList == null || offsetMetaList.isEmpty()) {
            return;
        }

        // The saved offset is the end of the run. Example: if the run ends with a record at offset
        // 500 of 121 bytes, 621 is saved, which is the start of the first record not yet
        // committed.
        SpoolerOffsetManager.OffsetMeta lastOffsetMeta = offsetMetaList.getLast();
        // We need to save next as we are processing a consumer, we need to start from where we left
        this.lastOffsetAcknowledge = lastOffsetMeta.getOffset() + lastOffsetMeta.getRecordSize();
        this.spoolerOffsetManager.setLastCommittedOffset(lastOffsetMeta);
        // Writes lastOffsetAcknowledge to the metafile, because enableDequeueAckRecord makes
        // updateDequeueMetaFile use it instead of dequeueBytesRead.
        this.updateDequeueMetaFile();
        offsetMetaList.forEach(o -> this.recordsPendingAck.remove(o.getRecordId()));
        this.spoolerOffsetManager.clearRecordsProcessed();
    }

    /**
     * Get the record dump size depending on JSON or binary format.
     */
    public static int getRecordDumpSize(Record record) throws DRCommonException {
        // These are the same sizes enqueueOneRecord charges against capacity.
        if (record.getHeader().getDataFormat() == DataFormat.BYTE_ARRAY) {
            return RECORD_VERSION_AND_LENGTH_BYTES + record.serialize().length;
        } else {
            return record.toJson().length();
        }
    }

    private boolean enqueueOneRecordBinary(byte[] recordByteArr, int recordDumpSize)
            throws DRCommonException, IOException {
        // calculate the checksum
        long checksum = computeChecksum ? computeCheckSum(recordByteArr) : 0;
        try {
            if (enqueueCurrentFile == null) {
                // After a rotation enqueueCurrentFile is null, so the first write afterwards opens
                // the next numbered file.
                initOutputStream();
            }

            ByteBuffer recordBuffer = ByteBuffer.allocate(recordDumpSize);
            recordBuffer.order(DEFAULT_BYTE_ORDER);
            recordBuffer.putInt(MAGIC_NUMBER_RECORD);
            recordBuffer.putInt(FS_SPOOLER_VERSION);
            recordBuffer.putInt(recordByteArr.length);
            recordBuffer.putLong(checksum);
            recordBuffer.put(recordByteArr);

            recordBuffer.flip();

            FileChannel out = enqueueFileOutputStream.getChannel();
            out.write(recordBuffer);
            enqueueFileOutputStream.flush();
            enqueueCurrentSize += recordDumpSize;

            // Rotation is checked after the write, so a file can exceed spoolFileMaxSize by up to
            // one record.
            updateEnqueueFile();

            setNonEmpty();
            return true;
        } catch (IOException e) {
            logger.error("Exception while writing a record, Error: " + e.getMessage());
            throw e;
        }
    }

    private boolean enqueueOneRecordJSON(String serializedRecord)
            throws DRCommonException, IOException {
        int recordDumpSize = serializedRecord.length();

        try {
            if (enqueueCurrentFile == null) {
                initBufferedWriter();
            }

            enqueueBufferedWriter.write(serializedRecord);
            enqueueBufferedWriter.newLine();
            enqueueBufferedWriter.flush();
            enqueueCurrentSize += recordDumpSize;

            updateEnqueueFile();

            return true;
        } catch (IOException e) {
            logger.error("Exception while writing a record, Error: " + e.getMessage());
            throw e;
        }
    }

    /**
     * ENQUEUE ONE RECORD AT A TIME
     * If unsuccessful return false, if successful return true, on exception re-throw
     * @param record the record to write
     * @throws DRCommonException when the spooler capacity is reached or the spool file can't be rotated
     * @throws IOException when writing the record fails
     */
    private boolean enqueueOneRecord(Record record) throws DRCommonException, IOException {
        Object serializedRecord;
        int recordDumpSize;

        // confirm the current dump size
        if (enqueueCurrentSize > 0.9 * enqueueSpoolCapacity) {
            // The running total only grows while enqueuing. Near 90% of capacity it is recounted
            // from disk, so files removed by a dequeuer free up room. Example: 10 files of 1 GiB
            // give a capacity of 10,737,418,240 bytes, and the recount starts above 9,663,676,416.
            calculateCurrentSize();
        }

        if (dataFormat == DataFormat.BYTE_ARRAY) {
            try {
                serializedRecord = record.serialize();
            } catch (DRCommonException e) {
                logger.error(String.format("Failed to serialize data record, Error: %s", e.getMessage()));
                // the record can't be serialized
                return false;
            }
            recordDumpSize = RECORD_VERSION_AND_LENGTH_BYTES + ((byte[])serializedRecord).length;
        } else {
            serializedRecord = record.toJson();
            // Counts the characters of the JSON text, without the line separator written after it.
            recordDumpSize = ((String)serializedRecord).length();
        }
        // The record that would cross capacity is refused with an exception. enqueue() logs it and
        // moves on without adding it to the failed list.
        if (enqueueCurrentSize + recordDumpSize > enqueueSpoolCapacity) {
            throw new DRCommonException("Filesystem spooler max capacity '" +
                    enqueueSpoolCapacity + "' reached.");
        }

        if (serializedRecord instanceof byte[])
        {
            return enqueueOneRecordBinary((byte[])serializedRecord, recordDumpSize);
        }
        else {
            return enqueueOneRecordJSON((String) serializedRecord);
        }
    }

    /**
     * Enqueue a list of records.
     * @param records the records to enqueue
     * @returns the number of successful enqueues
     */
    @Override
    synchronized public int enqueue(Collection<Record> records) throws DRQueueException {
        if (!enqueueInitialized) {
            String error = "Enqueue not initialized. Check setting for MLOPS_SPOOLER_ACTION";
            throw new DRQueueException(error, records);
        }

        List<Record> failedRecordList = new ArrayList<>();
        int enqueueSuccess = 0;

        Iterator<Record> iterator = records.iterator();
        while (iterator.hasNext()) {
            Record record = iterator.next();
            try {
                if (!enqueueOneRecord(record)) {
                    // the record can't be serialized
                    failedRecordList.add(record);
                } else {
                    ++enqueueSuccess;
                }
            } catch (DRCommonException e) {
                // Capacity and rotation errors only skip this record. It is neither counted as a
                // success nor returned as failed.
                logger.error("Failed to enqueue record " + record.toString() + " to file spooler, error is " + e.toString());
            } catch (IOException e) {
                String error = "Failed to enqueue record to file spooler, Error: " + e.getMessage();
                logger.error(error);
                failedRecordList.add(record);
                // An I/O failure stops the batch. This record and every record not yet tried are
                // returned as failed.
                iterator.forEachRemaining(failedRecordList::add);

                throw new DRQueueException("Failed to enqueue records", failedRecordList);
            }
        }

        if (!failedRecordList.isEmpty()) {
            // Serialization failures are reported together, after the whole batch has been tried.
            throw new DRQueueException("Failed to enqueue records", failedRecordList);
        }

        return enqueueSuccess;
    }

    public static long computeCheckSum(Record record) throws DRCommonException {
        return computeCheckSum(record.serialize());
    }
    /**
     * Compute the CRC32 checksum of a byte array.
     *
     * @param recordByteArr the bytes to compute the value of
     * @return the checksum in long format
     */
    private static long computeCheckSum(byte[] recordByteArr) {
        CRC32 crc = new CRC32();
        crc.reset();
        crc.update(recordByteArr);
        return crc.getValue();
    }
}
