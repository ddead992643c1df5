/*
 * Loads images by URL through a soft-reference memory cache, a file cache on external or app
 * storage, and a network download. loadDrawable returns a drawable at once when memory still holds
 * it. Otherwise it returns null, queues a pool task that runs loadImageFromUrl and fills the
 * memory cache, and hands the result to ImageCallback on the thread that made the call. The memory
 * cache is keyed by the URL exactly as passed in, while the file cache is keyed by the file name
 * from its last path segment.
 */
package com.ny33333.sdprice.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ny33333.sdprice.common.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncImageLoader {
    private ConcurrentHashMap<String, SoftReference<Drawable>> imageCache;
    private BlockingQueue blockingQueue;
    private ThreadPoolExecutor threadPool;

    public AsyncImageLoader() {
        imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();
        blockingQueue = new LinkedBlockingQueue<Runnable>();
        // With an unbounded LinkedBlockingQueue, extra tasks wait in the queue once the 10 core
        // threads are busy instead of raising the pool toward 20.
        threadPool = new ThreadPoolExecutor(10, 20, 1, TimeUnit.SECONDS, blockingQueue);
    }
    //构造函数，选择采用的线程池类型
    public AsyncImageLoader(int cSize, int mSize, long keep) {
        imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();
        blockingQueue = new LinkedBlockingQueue<Runnable>();
        //默认使用ThreadPoolExecutor来实现线程池
        threadPool = new ThreadPoolExecutor(cSize, mSize, keep, TimeUnit.SECONDS, blockingQueue);
    }

    public AsyncImageLoader(int cSize, int mSize, long keep, TimeUnit unit) {
        imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();
        blockingQueue = new LinkedBlockingQueue<Runnable>();
        threadPool = new ThreadPoolExecutor(cSize, mSize, keep, unit, blockingQueue);
    }

    public Drawable loadDrawable(final Context context, final String imageUrl, final ImageCallback imageCallback) {
        // A hit whose soft reference has been cleared by the garbage collector, or that holds the
        // null stored after a failed load, falls through and loads again.
        if (imageCache.containsKey(imageUrl)) {
            SoftReference<Drawable> softReference = imageCache.get(imageUrl);
            Drawable drawable = softReference.get();
            if (drawable != null) {
                return drawable;
            }
        }
        // The handler binds to the calling thread's Looper, so loadDrawable must be called from a
        // thread that has one, and the callback runs there; a null drawable skips the callback.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                Log.d("business","msg:"+message.obj+",imageUrl:"+imageUrl);
                if (message.obj != null) imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
            }
        };
        Log.d("business","runnable");
        // Two calls for the same URL before the first finishes each queue their own task, and both
        // fetch the image.
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = loadImageFromUrl(context, imageUrl);
                imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
                Message message = handler.obtainMessage(0, drawable);
                handler.sendMessage(message);
            }
        });
        // Null here means the image will arrive later through the callback, not that it is
        // missing.
        return null;
    }

    /**
     * Runs synchronously, doing disk and network work on the caller's thread; returns null for a
     * null URL or when reading, downloading or decoding fails.
     */
    public static Drawable loadImageFromUrl(Context context, String imageUrl) {
        Drawable drawable = null;
        if (imageUrl == null) return null;
        String imageName = "",imagePath,imageType="",fileCacheKey;

        Log.d("business","imageUrl:"+imageUrl);

        // 文件名中 "!" 之后的部分为尺寸后缀，用作缓存子目录
        if (imageUrl != null && imageUrl.length() != 0) {
            // Example: "upload/pic.jpg!small" gives imageName "pic.jpg!small", then imageType
            // "!small" with the "!" kept, and imageName "pic.jpg"; a name with no "!" or one
            // starting with it leaves imageType empty.
            imageName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
            imageType = imageName.lastIndexOf("!") > 0 ? imageName.substring(imageName.lastIndexOf("!")) : "";
            imageName = imageName.lastIndexOf("!") > 0 ? imageName.substring(0, imageName.lastIndexOf("!")) : imageName;
        }

        File sdCardPath = Common.getsdCardPath("/sdprice/image/"+imageType+"/");

        if (sdCardPath == null) {
            sdCardPath = new File(context.getCacheDir().getParentFile().toString() + "/image/"+imageType);
            try {
                if (!sdCardPath.exists()) sdCardPath.mkdirs();
            } catch (Exception e) {
                Log.d("business", sdCardPath.toString() + "目录创建失败");
                sdCardPath = context.getCacheDir();
                // In the flat cache directory the suffix goes back onto the file name, so
                // different sizes of one picture do not overwrite each other.
                imageName = imageName + imageType;
            }
        }
        imagePath = sdCardPath + "/" + imageName;
        fileCacheKey = imageName;

        Log.d("business","imagePath = "+imagePath);

        File file = new File(sdCardPath, fileCacheKey);
        // Any URL containing "http" anywhere is taken as absolute, and any other URL is treated as
        // a relative path joined to Common.getImagePath(); only the download uses this prefixed
        // form.
        if (imageUrl.indexOf("http")<0) imageUrl = Common.getImagePath() + imageUrl;
        // An empty file or a directory with that name counts as a miss, and the image is
        // downloaded again.
        if (file.exists() && !file.isDirectory() && file.length()>0) {
            Log.d("business", "图片存在,本地读取,URL: "+file.toString());
            drawable = Drawable.createFromPath(file.toString());
        } else {
            Log.d("business", "图片不存在,远程读取,URL: " + imageUrl);
            try (InputStream is = new URL(imageUrl).openStream();
                    FileOutputStream fos = new FileOutputStream(file)) {
                // Copies the stream one byte at a time into the cache file, then decodes from that
                // file rather than from the stream.
                int data = is.read();
                while (data != -1) {
                    fos.write(data);
                    data = is.read();
                }
                drawable = Drawable.createFromPath(file.toString());
            } catch (IOException e) {
                Log.d("business", e.toString() + "图片下载及保存时出现异常~~~!!!");
                file.delete(); // a partial file is not kept as the cached picture
            }
        }
        return drawable;
    }

    public interface ImageCallback {
        public void imageLoaded(Drawable imageDrawable, String imageUrl);
    }

}
