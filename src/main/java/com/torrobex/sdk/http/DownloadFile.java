/*
 * Carries the settings and progress of one download: source URL, target path and name, priority,
 * retry count, optional prefetch size, expected MD5, known and downloaded sizes, a listener and a
 * cancel flag. The nested comparator orders queued files by priority, then by age.
 */
package com.torrobex.sdk.http;

import java.util.Comparator;

public class DownloadFile {
    private static final int DEFAULT_RETRY_COUNT = 3;
    /**
     * -1 means no prefetch; any other value, including 0, makes isPrefetchMode return true.
     */
    private static final int DEFAULT_PREFETCH_SIZE = -1;
    private static final int UNKNOWN_CONTENT_LENGTH = -1;

    private Downloader.DownloadPriority mPriority = null;
    private int mRetryCount = DEFAULT_RETRY_COUNT;
    private int mPrefetchSize = DEFAULT_PREFETCH_SIZE;
    private String mAbsPath = null;
    private String mName = null;
    private String mUrlPath = null;
    /**
     * Stays -1 until setToalSize stores a length; isTotalSizeKnown tests against this value.
     */
    private long mTotalSize = UNKNOWN_CONTENT_LENGTH;
    private long mDownloadedSize = 0L;
    private Downloader.DownloadListener mDownloadListener = null;
    private boolean mCanceled = false;
    private long mCreateTime = 0;
    private int mTag = 0;
    private String mMD5 = null;

    /**
     * mPriority starts null, so setPriority must be called before this and before sorting with
     * _Comparator.
     */
    public int getPriority() {
        return mPriority.getPriority();
    }

    public void setPriority(Downloader.DownloadPriority downloadPriority) {
        mPriority = downloadPriority;
    }

    public int getTag() {
        return mTag;
    }

    public void setTag(int tag) {
        mTag = tag;
    }

    public void setMD5(String md5) {
        mMD5 = md5;
    }

    public String getMD5() {
        return mMD5;
    }

    public int getRetryCount() {
        return mRetryCount;
    }

    public void setRetryCount(int retryCount) {
        mRetryCount = retryCount;
    }

    public boolean isPrefetchMode() {
        return mPrefetchSize != DEFAULT_PREFETCH_SIZE;
    }

    public int getPrefetchSize() {
        return mPrefetchSize;
    }

    public void setPreFetchSize(int preFetchSize) {
        mPrefetchSize = preFetchSize;
    }

    public String getAbsPath() {
        return mAbsPath;
    }

    public void setAbsPath(String dirPath) {
        mAbsPath = dirPath;
    }

    public String getName() {
        if (mUrlPath != null && mName == null) {
            String[] strs = mUrlPath.split("/");
            mName = strs[strs.length - 1];
        }
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getUrlPath() {
        return mUrlPath;
    }

    public void setUrlPath(String urlPath) {
        mUrlPath = urlPath;
    }

    public long getTotalSize() {
        return mTotalSize;
    }

    public boolean isTotalSizeKnown() {
        return (mTotalSize != UNKNOWN_CONTENT_LENGTH);
    }

    public void setToalSize(long size) {
        mTotalSize = size;
    }

    public long getDownloadedSize() {
        return mDownloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        mDownloadedSize = downloadedSize;
    }

    public Downloader.DownloadListener getDownloadListener() {
        return mDownloadListener;
    }

    public void setListener(Downloader.DownloadListener listener) {
        mDownloadListener = listener;
    }

    /**
     * Only sets a flag; any stop depends on code that reads isCanceled.
     */
    public void cancel() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    public void setCreateTime(long time) {
        mCreateTime = time;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    /**
     * Orders higher priority first, then earlier createTime first. For example, priorities 5 and 2
     * give 2 - 5 = -3, so the 5 goes first. With equal priority, times 1000 and 1500 compare as
     * less, so the older file goes first.
     */
    public static class _Comparator implements Comparator<DownloadFile> {
        @Override
        public int compare(DownloadFile lhs, DownloadFile rhs) {
            if (lhs.getPriority() != rhs.getPriority()) {
                return (rhs.getPriority() - lhs.getPriority());
            } else {
                return Long.compare(lhs.getCreateTime(), rhs.getCreateTime());
            }
        }
    }
}
