package com.torrobex.sdk.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapLoader {
    // List of pending requests in queue.
    private ConcurrentLinkedQueue<BitmapCommand> mQueues = new ConcurrentLinkedQueue<BitmapCommand>();

    // Memory Bitmap Cache.
    private LruCache<String, Bitmap> mBitmapCache = new LruCache<String, Bitmap>((int) Runtime.getRuntime().maxMemory() / 8) {
        // Entries are weighed by their pixel bytes, so the budget of one eighth of the heap is in
        // bytes. With a 256 MB heap the cache holds about 32 MB of bitmaps before evicting the
        // least recently used.
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    };

    // Single thread executor
    private ExecutorService mExecutor = null;

    public BitmapLoader() {
        // One worker thread means decodes run one at a time in queue order. Each enqueue submits a
        // task that drains the whole queue, so later tasks often find it empty and end at once.
        mExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Loader tasks
     */
    class ImageLoaderTask implements Runnable {
        @Override
        public void run() {
            while (true) {
                try {
                    BitmapCommand command = null;
                    if ((command = mQueues.poll()) == null) {
                        break;
                    }

                    // Check if image already exists in the memory cache
                    // and it is not recycled.
                    String tag = command.getTag();
                    // A command whose tag was decoded by an earlier request reuses that bitmap
                    // instead of reading the file again.
                    Bitmap bitmap = getMemoryBitmap(tag);

                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeFile(command.getAbsPath());
                        if (bitmap != null) {
                            mBitmapCache.put(tag, bitmap);
                        }
                    }

                    if (bitmap != null) {
                        // This callback runs on the executor thread, not on the thread that
                        // enqueued. A failed decode never calls it, so the default bitmap stays.
                        command.onBitmapLoaded(bitmap);
                    }
                } catch (OutOfMemoryError | Exception e) {
                    // Skip this request and go on with the next one.
                }
            }
        }
    }

    /**
     * Request to ImageLoader to fetch bitmap from memory cache.
     *
     * @return A cached bitmap. NULL if the bitmap is recycled or doesn't exist in the memory.
     */
    public Bitmap getMemoryBitmap(String tag) {
        Bitmap bitmap = mBitmapCache.get(tag);
        if (bitmap != null) {
            // A recycled bitmap counts as a miss so the caller decodes it again rather than
            // drawing a dead bitmap.
            if (bitmap.isRecycled()) {
                bitmap = null;
            }
        }

        return bitmap;
    }

    /**
     * Enqueue bitmap request to the queue.
     */
    public void enqueue(BitmapCommand command) {
        synchronized (this) {
            String tag = command.getTag();
            Bitmap bitmap = getMemoryBitmap(tag);

            // On a hit the callback runs at once, on the caller's thread.
            if (bitmap != null) {
                command.onBitmapLoaded(bitmap);
            } else {
                // The placeholder is set before queueing so the target shows something until the
                // decode finishes, or for good if it fails.
                command.setDefaultBitmap();

                // En-queue the image first
                mQueues.add(command);

                // Start the executor
                mExecutor.execute(new ImageLoaderTask());
            }
        }
    }

    /**
     * BitmapCommand Interface
     *
     * Caller creates this interface for waiting bitmap to be fetched.
     */
    public interface BitmapCommand {
        public String getAbsPath();

        public String getTag();

        public void onBitmapLoaded(Bitmap bitmap);

        public void setDefaultBitmap();
    }
}
