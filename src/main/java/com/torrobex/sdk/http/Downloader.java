/*
 * Downloads files over HTTP to local paths, one at a time, in the order set by
 * DownloadFile._Comparator. Each enqueue submits one DownloadFileTask to a single-thread executor.
 * When a runnable runs, it polls whatever task is then at the head of the shared priority queue,
 * so a runnable and the task it was submitted for need not match. Pausing moves queued tasks into
 * a pending list so that runnables already submitted find nothing and return, and resuming puts
 * the tasks back with fresh runnables. A worker checks storage limits for creative-folder paths,
 * waits while another writer is touching the file, resumes partial files with a Range request,
 * follows redirects itself, verifies MD5 and reports each outcome through the task's
 * DownloadListener.
 */
package com.torrobex.sdk.http;

import com.torrobex.sdk.config.Config;
import com.torrobex.sdk.debug.DebugEngine;
import com.torrobex.sdk.utility.FileTool;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.StorageUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Downloader {

    /**
     * ERROR_UNKNOWN has no case of its own, so it and any value outside the listed codes both give
     * "UNKNOWN".
     */
    public static String downloadErrorToString(int errorCode) {
        String errorMsg = "UNKNOWN";

        switch (errorCode) {
            case Downloader.ERROR_FILENOTFOUND:
                errorMsg = "FILE NOT FOUND";
                break;
            case Downloader.ERROR_MALFORMED_URL:
                errorMsg = "MALFORMED URL";
                break;
            case Downloader.ERROR_SOCKET:
                errorMsg = "SOCKET ERROR";
                break;
            case Downloader.ERROR_CHECKSUM_MISMATCH:
                errorMsg = "CHECKSUM MISMATCH";
                break;
            case Downloader.ERROR_NOT_AVAILABLE_SPACE:
                errorMsg = "NOT AVAILABLE SPACE";
                break;
            case Downloader.ERROR_CANCELED:
                errorMsg = "CANCELED";
                break;
        }

        return errorMsg;
    }

    /*
     * Configuration
     */

    // 5 seconds
    private static final int CONNECTION_TIMEOUT = 5000;

    /**
     * The worker treats an incomplete file whose last modification is younger than this as still
     * being written by another download.
     */
    private static final long MINIMUN_LAST_MODIFY_TIME = 3000; // 3 seconds
    /**
     * Sleep between checks in that wait loop, so a file that is still changing is rechecked every
     * half second.
     */
    private static final long WAIT_OTHER_APP_DOWNLOAD_TIME = 500; // 500 ms

    /**
     * A creative-folder download fails with ERROR_NOT_AVAILABLE_SPACE, before any request, when
     * the volume's available bytes fall below this value.
     */
    private long mStoragePreservedSize = 0;
    /**
     * A creative-folder download also fails when mCurrentUsage plus the file's total size exceeds
     * this value.
     */
    private long mStorageMaxUsage = 0;

    /*
     * Error Code
     */
    public static final int ERROR_SOCKET = 0;
    /**
     * These codes are the second argument of DownloadListener.onFaild and the input of
     * downloadErrorToString.
     */
    public static final int ERROR_FILENOTFOUND = 1;
    public static final int ERROR_MALFORMED_URL = 2;
    public static final int ERROR_NOT_AVAILABLE_SPACE = 3;
    public static final int ERROR_UNKNOWN = 4;
    public static final int ERROR_CANCELED = 5;
    public static final int ERROR_CHECKSUM_MISMATCH = 6;

    private static final String REQUEST_METHOD = "GET";

    /*
     * Event Listener
     */
    public static interface DownloadListener {
        /**
         * The worker calls this first for each task it polls, before the storage checks, so a
         * failure callback can follow it with no network traffic. All callbacks run on the
         * executor thread.
         */
        public void onStart(DownloadFile task);

        /**
         * Called when the file already verifies on disk, or after a download whose MD5 matches or
         * has no MD5 to check. It is called before the streams are closed.
         */
        public void onCompleted(DownloadFile task);

        /**
         * Called once per failed task with one of the ERROR_ codes. After a checksum mismatch, the
         * file is deleted only after this returns.
         */
        public void onFaild(DownloadFile task, int errorCode);

        /**
         * Called after each chunk of up to 8192 bytes is written, with the task's downloaded size
         * already updated.
         */
        public void onProgress(DownloadFile task);
    }

    /**
     * Guarded by this object's monitor. Worker runnables poll it only through deque.
     */
    private PriorityQueue<DownloadFile> mTasks = null;
    /**
     * While paused, enqueue adds tasks here instead of to mTasks, and resume moves them back.
     */
    private List<DownloadFile> mPendingTasks = null;
    private boolean mIsPausing = false;

    /**
     * One thread, so at most one download runs at a time and runnables run in submission order.
     */
    private ExecutorService mExecutor = null;

    /**
     * Workers read this without the lock for the max-usage check. It is raised under the lock by
     * each finished creative-folder download.
     */
    private volatile long mCurrentUsage = 0;

    /**
     * Current usage is read from StorageUtility once here, and again only when updateCurrentUsage
     * is called. The queue's initial capacity of 10 is not a limit.
     */
    public Downloader(long preservedSize, long maxUsage) {
        mTasks = new PriorityQueue<DownloadFile>(10,
                new DownloadFile._Comparator());
        mPendingTasks = new ArrayList<DownloadFile>();
        mExecutor = Executors.newSingleThreadExecutor();
        mCurrentUsage = StorageUtility.getStorageUsage();

        mStoragePreservedSize = preservedSize;
        mStorageMaxUsage = maxUsage;
    }

    public void setPreservedSize(long storagePreservedSize) {
        this.mStoragePreservedSize = storagePreservedSize;
    }

    public void setMaxUsage(long storageMaxUsage) {
        this.mStorageMaxUsage = storageMaxUsage;
    }

    /**
     * Replaces the running tally with a fresh reading, which discards any additions that finished
     * downloads made since the last reading.
     */
    public synchronized void updateCurrentUsage() {
        mCurrentUsage = StorageUtility.getStorageUsage();
    }

    /**
     * Returns null when the queue is empty, and the worker treats that as nothing to do.
     */
    private synchronized DownloadFile deque() {
        return mTasks.poll();
    }

    /**
     * A non-paused enqueue submits exactly one runnable, so there are never fewer runnables than
     * queued tasks. The debugger is only used for trace lines.
     */
    public synchronized void enqueue(DownloadFile task, DebugEngine debugger) {
        if (mIsPausing) {
            mPendingTasks.add(task);
        } else {
            mTasks.add(task);
            mExecutor.execute(new DownloadFileTask(debugger));
        }
    }

    /**
     * Drains the given queue into a cleared mTasks and submits one runnable per task. Runnables
     * already submitted for the cleared tasks poll from the new queue or find it empty and return.
     * A null argument changes nothing.
     */
    public synchronized void reschedule(PriorityQueue<DownloadFile> tasks, DebugEngine debugger) {
        if (tasks != null) {
            mTasks.clear();

            while (!tasks.isEmpty()) {
                mTasks.add(tasks.poll());
                mExecutor.execute(new DownloadFileTask(debugger));
            }
        }
    }

    /**
     * Takes the distinct tags of tasks still in mTasks from an array snapshot. Tasks already
     * polled, or held in the pending list, are left out, so the set is empty while paused.
     */
    public synchronized Set<Integer> getTags() {
        Object[] tasks = mTasks.toArray();
        Set<Integer> tags = new HashSet<Integer>();

        for (Object task : tasks) {
            DownloadFile edf = (DownloadFile) task;

            tags.add(edf.getTag());
        }

        return tags;
    }

    /**
     * A download that is already running is not stopped. A second pause call has no further
     * effect.
     */
    public synchronized void pause() {
        if (!mIsPausing) {
            mIsPausing = true;

            while (!mTasks.isEmpty()) {
                mPendingTasks.add(mTasks.poll());
            }
        }
    }

    /**
     * Tasks go back in list order, but mTasks re-sorts them by priority.
     */
    public synchronized void resume(DebugEngine debugger) {
        if (mIsPausing) {
            mIsPausing = false;

            // One runnable per task, as enqueue submits, since those submitted before the pause
            // found nothing to run.
            for (DownloadFile df : mPendingTasks) {
                mTasks.add(df);
                mExecutor.execute(new DownloadFileTask(debugger));
            }

            // The list is cleared only after every task is back in mTasks.
            mPendingTasks.clear();
        }
    }

    /**
     * Non-static, so it reads the outer storage limits and usage and polls the shared queue. One
     * instance handles at most one task.
     */
    class DownloadFileTask implements Runnable {

        private DebugEngine mDebugger = null;

        public DownloadFileTask(DebugEngine debugger) {
            mDebugger = debugger;
        }

        /**
         * Any argument may be null. Close errors are only logged, when Config.IDBG is set, so
         * cleanup never throws.
         */
        private void close(InputStream is,
                           RandomAccessFile fs,
                           HttpURLConnection connection) {
            // close input stream
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    if (Config.IDBG) {
                        L.e(e);
                    }
                }
            }

            // close file stream
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    if (Config.IDBG) {
                        L.e(e);
                    }
                }
            }

            // close http connection
            if (connection != null) {
                connection.disconnect();
            }
        }

        @Override
        public void run() {
            // Polled at run time, so this may be a different task than the one whose enqueue
            // submitted this runnable.
            final DownloadFile targetFile = deque();

            if (targetFile == null) {
                return;
            }

            final DownloadListener downloadListener = targetFile
                    .getDownloadListener();

            if (downloadListener != null) {
                downloadListener.onStart(targetFile);
            }

            boolean needDeleteFile = false;

            // HTTP connection
            URL url = null;
            HttpURLConnection conn = null;
            InputStream is = null;
            int bytesRead = -1;
            // Each read fills at most 8192 bytes, which sets the upper size of a progress step.
            byte[] buffer = new byte[8192];

            // Local file manipulator
            RandomAccessFile fs = null;
            File file = null;

            // Bytes downloaded so far and the upper bound of the requested range
            long localSize = 0;
            // A value of -1 means no Range header is sent. Prefetch mode takes precedence over a
            // known total size, so a prefetch asks only up to getPrefetchSize.
            long targetSize = -1;

            if (targetFile.isTotalSizeKnown() || targetFile.isPrefetchMode()) {
                if (targetFile.isPrefetchMode()) {
                    targetSize = targetFile.getPrefetchSize();
                } else {
                    targetSize = targetFile.getTotalSize();
                }
            }

            try {
                // Both storage checks below apply only to paths containing the creative folder.
                boolean isCreative = targetFile.getAbsPath().contains(StorageUtility
                        .getCreativeFolder());
                /**
                 * If the available storage is less than the preserved size,
                 * the download fails.
                 */
                if (isCreative && (StorageUtility.getStorageAvailableByteSize(
                        targetFile.getAbsPath())) < mStoragePreservedSize) {

                    if (downloadListener != null) {
                        downloadListener.onFaild(targetFile,
                                ERROR_NOT_AVAILABLE_SPACE);
                    }

                    return;
                }

                // Example: usage 90 MB, total size 20 MB and max 100 MB give 110 MB > 100 MB, so
                // the task fails.
                if (isCreative && (mCurrentUsage + targetFile.getTotalSize()) > mStorageMaxUsage) {
                    // If the storage is not enough just return
                    if (downloadListener != null) {
                        downloadListener.onFaild(targetFile,
                                ERROR_NOT_AVAILABLE_SPACE);
                    }

                    return;
                }

                // If the file is not completed but was modified within the last 3 seconds,
                // another download may still be writing it, so we wait for it.
                while (!FileTool.isFileCompleted(targetFile.getAbsPath(), targetFile.getMD5())) {
                    file = new File(targetFile.getAbsPath());
                    if (file != null && file.exists() && (System.currentTimeMillis() -
                            file.lastModified()) < MINIMUN_LAST_MODIFY_TIME) {
                        if (Config.IDBG) {
                            String line = String.format("wait download %s", file.getName());
                            if (mDebugger != null) {
                                mDebugger.trace(line);
                            }
                            L.w(line);
                        }

                        // We have to wait, for others download.
                        Thread.sleep(WAIT_OTHER_APP_DOWNLOAD_TIME);
                    } else {
                        break;
                    }
                }

                // If the file existed, we do not need to download again.
                file = new File(targetFile.getAbsPath());
                // Completion is reported without contacting the server. is, fs and conn are all
                // still null here, so the close call releases nothing.
                if (FileTool.isFileCompleted(targetFile.getAbsPath(), targetFile.getMD5())) {
                    if (Config.IDBG) {
                        String line = String.format(
                                "download completed before %s", file.getName());
                        if (mDebugger != null) {
                            mDebugger.trace(line);
                        }
                        L.w(line);
                    }

                    if (downloadListener != null) {
                        downloadListener.onCompleted(targetFile);
                    }

                    close(is, fs, conn);

                    return;
                }

                // An existing file shorter than the total keeps its bytes, and the download
                // continues at its length; for example, 4000 of 10000 bytes continues at 4000.
                // Otherwise createNewFile makes an empty file if none exists, and the counter
                // restarts at 0.
                if (file.exists() && (file.length() < targetFile.getTotalSize())) { // Local file existed and targetFile is uncompleted.
                    localSize = file.length();
                    targetFile.setDownloadedSize(localSize);
                } else { // Local file does not exist or is not smaller than the total size.
                    file.createNewFile();
                    targetFile.setDownloadedSize(0);
                }

                if (Config.IDBG) {
                    String line = String.format(
                            "start download localSize[%d] targetSize[%d] last[%d] url[%s]",
                            localSize, targetFile.getTotalSize(), file.lastModified(),
                            targetFile.getUrlPath());
                    if (mDebugger != null) {
                        mDebugger.trace(line);
                    }
                    L.w(line);

                    // The local MD5 is computed only for this trace line, which reads the whole
                    // file.
                    line = String.format("[%s] targetMD5[%s] localMD5[%s]", file.getName(),
                            targetFile.getMD5(), StorageUtility.getMD5(targetFile.getAbsPath()));
                    if (mDebugger != null) {
                        mDebugger.trace(line);
                    }
                    L.w(line);
                }

                if (Config.IDBG) {
                    L.w(targetFile.getUrlPath());
                }

                // A malformed URL here is thrown outside the retry loop's handlers, so it ends in
                // the outer catch as ERROR_UNKNOWN, not ERROR_MALFORMED_URL.
                url = new URL(targetFile.getUrlPath());

                // Every attempt, including each followed redirect and each non-success response,
                // spends one retry. The count is stored on the task, so a task queued again keeps
                // only what is left. A count of zero or less sends no request and fails with
                // ERROR_UNKNOWN.
                retry: while (targetFile.getRetryCount() > 0) {
                    targetFile.setRetryCount(targetFile.getRetryCount() - 1);

                    try {
                        conn = (HttpURLConnection) url.openConnection();

                        // According to the document of HttpURLConnection:
                        // Each HttpURLConnection instance is used to make a single request but the
                        // underlying network connection to the HTTP server may be transparently
                        // shared by other instances.
                        // => We can't connect to server by using same connection instance.
                        conn.setConnectTimeout(CONNECTION_TIMEOUT);
                        conn.setReadTimeout(CONNECTION_TIMEOUT);
                        conn.setRequestMethod(REQUEST_METHOD);

                        // We should handle redirect by self.
                        conn.setInstanceFollowRedirects(false);

                        // Built from the current downloaded size. Example: a total of 10000 with
                        // 4000 bytes on disk sends bytes=4000-10000, and if a read fails at 6000
                        // bytes, the next attempt sends bytes=6000-10000.
                        if (targetSize != -1) {
                            String rangeValue = String.format("bytes=%d-%d",
                                    targetFile.getDownloadedSize(), targetSize);
                            conn.setRequestProperty("Range",
                                    rangeValue);
                        }

                        conn.connect();

                        // According to the document of HttpURLConnection:
                        // When this method is called, the HTTP response may have
                        // already been received.
                        final int responseCode = conn.getResponseCode();

                        // Handle redirect when received 30X redirect code.
                        if (responseCode / 100 == 3) {
                            // Location is resolved against the current URL, so relative redirects
                            // work. The next attempt opens the new URL.
                            url = new URL(url, conn.getHeaderField("Location"));

                            close(is, fs, conn);

                            continue retry;
                        } else if (responseCode == HttpURLConnection.HTTP_OK ||
                                responseCode == HttpURLConnection.HTTP_PARTIAL) {

                            try {
                                // A 206 answers the Range, so a resumed download appends after the
                                // bytes already on disk. A 200 carries the whole body from byte 0.
                                localSize = responseCode == HttpURLConnection.HTTP_PARTIAL
                                        ? targetFile.getDownloadedSize() : 0;
                                // "rwd" writes content to the device on every write. If the file
                                // cannot be opened, the FileNotFoundException is handled just
                                // below as ERROR_FILENOTFOUND.
                                fs = new RandomAccessFile(file, "rwd");

                                fs.seek(localSize);
                                is = conn.getInputStream();

                                // The size is updated after every chunk, so a transfer that breaks
                                // here resumes from this point on the next attempt.
                                while ((bytesRead = is.read(buffer)) != -1) {
                                    fs.write(buffer, 0, bytesRead);
                                    localSize += bytesRead;
                                    targetFile.setDownloadedSize(localSize);

                                    if (downloadListener != null) {
                                        downloadListener.onProgress(targetFile);
                                    }
                                }

                                // Checksum the file after download

                                boolean checksumMismatch = false;

                                // A null MD5 skips verification, and the download counts as
                                // complete.
                                if (targetFile.getMD5() != null) {
                                    if (!targetFile.getMD5().equals(
                                            StorageUtility.getMD5(targetFile.getAbsPath()))) {
                                        checksumMismatch = true;
                                    }
                                }

                                // Listeners are notified before close runs.
                                if (downloadListener != null) {
                                    if (checksumMismatch) {
                                        downloadListener.onFaild(targetFile,
                                                ERROR_CHECKSUM_MISMATCH);
                                    } else {
                                        downloadListener.onCompleted(targetFile);
                                    }
                                }

                                close(is, fs, conn);

                                // Delete file after all of the resources closed.
                                if (checksumMismatch) {
                                    file.delete();
                                } else {
                                    if (targetFile.getAbsPath().contains(StorageUtility
                                            .getCreativeFolder())) {
                                        // Uses the same monitor as the synchronized methods, so
                                        // this addition cannot interleave with updateCurrentUsage.
                                        // Volatile alone would not make += atomic.
                                        synchronized (Downloader.this) {
                                            mCurrentUsage += targetFile.getTotalSize();
                                        }
                                    }
                                }

                                return;
                            } catch (FileNotFoundException e) {
                                if (Config.IDBG) {
                                    L.e(e);
                                }

                                if (downloadListener != null) {
                                    downloadListener.onFaild(targetFile,
                                            ERROR_FILENOTFOUND);
                                }

                                close(is, fs, conn);

                                return;
                            }
                        } else {
                            // Any other status, such as 4xx or 5xx, is not final; it spends a
                            // retry and tries again.
                            close(is, fs, conn);

                            continue retry;
                        }
                    } catch (FileNotFoundException e) {
                        if (Config.IDBG) {
                            L.e(e);
                        }

                        if (downloadListener != null) {
                            downloadListener.onFaild(targetFile,
                                    ERROR_FILENOTFOUND);
                        }

                        close(is, fs, conn);

                        return;
                    } catch (MalformedURLException e) {
                        if (Config.IDBG) {
                            L.e(e);
                        }

                        if (downloadListener != null) {
                            downloadListener.onFaild(targetFile,
                                    ERROR_MALFORMED_URL);
                        }

                        close(is, fs, conn);

                        return;
                    } catch (Exception e) {
                        if (Config.IDBG) {
                            L.e(e);
                        }

                        close(is, fs, conn);

                        continue retry;
                    }
                }

                // All retries are used up without a successful download.
                if (downloadListener != null) {
                    downloadListener.onFaild(targetFile,
                            ERROR_UNKNOWN);
                }
            } catch (Exception e) {
                if (Config.IDBG) {
                    L.e(e);
                }

                if (downloadListener != null) {
                    downloadListener.onFaild(targetFile,
                            ERROR_UNKNOWN);
                }
            }
        }

    }

    /**
     * Higher fields outrank lower ones only while each value fits its slot. Whether a higher int
     * runs first is decided by DownloadFile._Comparator.
     */
    public static class DownloadPriority {

        private static int ACTIVE_PRIORITY_MASK = 0x00800000;
        private static int GROUP_PRIORITY_OFFSET = 17;
        private static int PROFILE_LEVEL_PRIORITY_OFFSET = 13;
        private static int ENV_PRIORITY_OFFSET = 9;
        private static int PROFILE_PRIORITY_OFFSET = 3;

        /**
         * Every field is at its slot maximum: 0x800000 + 0x7E0000 + 0x1E000 + 0x1E00 + 0x1F8 + 7 =
         * 0xFFFFFF, all low 24 bits set. This is declared after the offset fields, so they are
         * already set when update runs; declared above them, the shifts would use 0.
         */
        public static final DownloadPriority MAX_PRIORITY = new DownloadPriority(true, 0x3F,
                0xF, 0xF, 0x3F, 0x7);

        /*
         * The priority is the sum of the activeness mask and the group, profile level,
         * environment, profile and asset priorities, each shifted by its offset.
         */

        private boolean mIsActive = false;
        private int mGroupPriority = 0;
        private int mProfileLevelProprity = 0;
        private int mEnvPriority = 0;
        private int mProfilePriority = 0;
        private int mAssetPriority = 0;

        private int mPriority = 0;

        public DownloadPriority(boolean isActive,
                                int groupPriority,
                                int profileLevelProprity,
                                int envPriority,
                                int profilePriority,
                                int assertPriority) {
            mIsActive = isActive;
            mGroupPriority = groupPriority;
            mProfileLevelProprity = profileLevelProprity;
            mEnvPriority = envPriority;
            mProfilePriority = profilePriority;
            mAssetPriority = assertPriority;
            // Computing the value here makes getPriority valid straight after construction.
            update();
        }

        /**
         * The fields are added, not OR-ed, so a value wider than its slot carries into the next
         * field up. The active flag is bit 23, groups take 6 bits from bit 17, profile level takes
         * bits 13 to 16, environment takes bits 9 to 12, profile takes bits 3 to 8 and asset takes
         * bits 0 to 2. For example, active with group 1 and all else 0 gives 0x800000 + 0x20000 =
         * 0x820000.
         */
        private void update() {
            mPriority = ((mIsActive == true) ? ACTIVE_PRIORITY_MASK : 0) +
                    (mGroupPriority << GROUP_PRIORITY_OFFSET) +
                    (mProfileLevelProprity << PROFILE_LEVEL_PRIORITY_OFFSET) +
                    (mEnvPriority << ENV_PRIORITY_OFFSET) +
                    (mProfilePriority << PROFILE_PRIORITY_OFFSET) +
                    (mAssetPriority);
        }

        /**
         * Every setter recomputes this cached value, so it always matches the fields.
         */
        public int getPriority() {
            return mPriority;
        }

        /**
         * Each setter stores one field and repacks the value at once, so all other fields keep
         * their place.
         */
        public void setActive(boolean isActive) {
            mIsActive = isActive;
            update();
        }

        public void setGroupPriority(int groupPriority) {
            mGroupPriority = groupPriority;
            update();
        }

        public void setProfileLevelPriority(int profileLevelProprity) {
            mProfileLevelProprity = profileLevelProprity;
            update();
        }

        public void setEnvPriority(int envPriority) {
            mEnvPriority = envPriority;
            update();
        }

        public void setProfilePriority(int profilePriority) {
            mProfilePriority = profilePriority;
            update();
        }

        public void setAssetPriority(int assetPriority) {
            mAssetPriority = assetPriority;
            update();
        }
    }

}
