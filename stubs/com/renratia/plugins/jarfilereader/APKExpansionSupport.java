/*
 * Stand-in for the APK expansion zip library's APKExpansionSupport: opens the app's main
 * expansion file, <external storage>/Android/obb/<package>/main.<version>.<package>.obb, when it
 * is there.
 */
package com.renratia.plugins.jarfilereader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
        String packageName = ctx.getPackageName();
        File main = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + packageName + "/main." + mainVersion + "." + packageName + ".obb");
        return main.isFile() ? new ZipResourceFile(main.getPath()) : null;
    }
}
