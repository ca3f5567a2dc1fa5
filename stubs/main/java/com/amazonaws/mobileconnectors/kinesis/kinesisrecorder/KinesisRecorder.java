// Stand-in for aws-android-sdk-kinesis's KinesisRecorder, which no registry serves here. It keeps
// the members MessageTracker calls. Records are kept on disk in the given folder, one file per
// stream ("<stream>.pending", one record a line), and submitAllRecords delivers them to the
// stream's stand-in, "<stream>.stream" beside them, since Kinesis itself can't be had.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class KinesisRecorder {
    private static final String PENDING = ".pending";
    private static final String DELIVERED = ".stream";

    private final File mFolder;

    /**
     * This stub ignores region and credentialsProvider, while the AWS recorder uses them to sign
     * and send the records to Kinesis.
     */
    public KinesisRecorder(File folder, Regions region, AWSCredentialsProvider credentialsProvider) {
        mFolder = folder;
        mFolder.mkdirs();
    }

    public synchronized void saveRecord(byte[] data, String streamName) {
        append(new File(mFolder, streamName + PENDING), data);
    }

    public synchronized void submitAllRecords() {
        File[] pending = mFolder.listFiles();
        if (pending == null) {
            return;
        }
        for (File f : pending) {
            String name = f.getName();
            if (name.endsWith(PENDING)) {
                try {
                    byte[] data = Files.readAllBytes(f.toPath());
                    File stream = new File(mFolder, name.substring(0, name.length() - PENDING.length()) + DELIVERED);
                    try (FileOutputStream out = new FileOutputStream(stream, true)) {
                        out.write(data);
                    }
                    f.delete();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    private static void append(File file, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(data);
            out.write('\n');
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
