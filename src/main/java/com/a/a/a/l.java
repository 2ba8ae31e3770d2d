package com.a.a.a;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.a.a.o;

import java.io.File;

public class l {

    public static o a(Context context) {
        return a(context, null);
    }

    public static o a(Context context, f stack) {
        return a(context, stack, -1);
    }

    public static o a(Context context, f stack, int maxDiskCacheBytes) {
        File cacheDir = new File(context.getCacheDir(), "volley");

        String userAgent = "volley/0";
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (stack == null) {
            if (Build.VERSION.SDK_INT >= 9) {
                stack = new g();
            } else {
                stack = new d(AndroidHttpClient.newInstance(userAgent));
            }
        }

        a network = new a(stack);
        o queue;
        if (maxDiskCacheBytes <= -1)
        {
            queue = new o(new c(cacheDir), network);
        }
        else
        {
            queue = new o(new c(cacheDir, maxDiskCacheBytes), network);
        }
        queue.a();

        return queue;
    }

}
