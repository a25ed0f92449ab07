/*
 * Copies the OBB bundled in assets to the path built by getObbFile, starting a new thread on each
 * call. Data is written to a .tmp file beside the target and renamed only when complete, so an
 * existing target counts as a finished copy. The callback hears exactly one ending: onIsExist, or
 * progress percentages followed by onComplete, or onError.
 */
package com.zallalio.utils.obb;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 把打包在assets里的obb资源复制到 <外部存储>/Android/obb/<包名>/main.<versionCode>.<包名>.obb。
 * 复制在后台线程进行，回调都在主线程。
 */
public class FileUtil {

    /**
     * The asset that isObbExist probes; CopyObbToSDCard opens whatever asset name its caller
     * passes.
     */
    private static final String OBB_ASSET = "save.obb";
    private static FileUtil instance;

    private Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface FileCopyCallback {
        void onUpdateProgress(int progress);

        void onComplete();

        void onIsExist();

        void onError(String error);
    }

    /**
     * Synchronized so concurrent first calls create one instance. Each call rebinds context to the
     * application context, so the static instance holds no Activity.
     */
    public static synchronized FileUtil getInstance(Context context) {
        if (instance == null) {
            instance = new FileUtil();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    // assets里是否带有obb资源
    public boolean isObbExist() {
        try {
            // Opening and closing at once only tests presence; a missing asset throws IOException
            // and gives false.
            context.getAssets().open(OBB_ASSET).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public File getObbFile() throws Exception {
        String packageName = context.getPackageName();
        PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
        // For package p.q at versionCode 7 this is Android/obb/p.q/main.7.p.q.obb under external
        // storage. A missing package info throws, and the copy reports that through onError.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + packageName + "/main." + pi.versionCode + "." + packageName + ".obb");
    }

    public void CopyObbToSDCard(final String name, final FileCopyCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File target = getObbFile();
                    // An existing target, whatever its size, ends the run with onIsExist alone and
                    // is left untouched.
                    if (target.exists()) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onIsExist();
                            }
                        });
                        return;
                    }
                    File temp = new File(target.getPath() + ".tmp");
                    if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
                        throw new IOException("无法创建目录 " + target.getParent());
                    }
                    try (InputStream in = context.getAssets().open(name); OutputStream out = new FileOutputStream(temp)) {
                        long total = in.available();
                        long copied = 0;
                        int lastProgress = -1;
                        byte[] buffer = new byte[64 * 1024];
                        int length;
                        while ((length = in.read(buffer)) != -1) {
                            out.write(buffer, 0, length);
                            copied += length;
                            // available() supplies the total. With 1,000,000 bytes, the first 64
                            // KiB chunk gives 65,536*100/1,000,000 = 6. A total of 0 reports 100
                            // from the first chunk, and min caps the value at 100.
                            final int progress = total > 0 ? (int) Math.min(100, copied * 100 / total) : 100;
                            // Posting only on a change sends at most one update per percent, not
                            // one per chunk.
                            if (progress != lastProgress) {
                                lastProgress = progress;
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onUpdateProgress(progress);
                                    }
                                });
                            }
                        }
                    }
                    // Both streams are closed by this point, so the rename publishes a fully
                    // written file under the final name.
                    if (!temp.renameTo(target)) {
                        throw new IOException("无法写入 " + target.getPath());
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete();
                        }
                    });
                } catch (final Exception e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Any failure lands here, including a missing package or asset;
                            // String.valueOf turns a null message into the text null.
                            callback.onError(String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        }).start();
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
