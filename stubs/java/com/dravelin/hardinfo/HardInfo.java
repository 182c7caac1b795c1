package com.dravelin.hardinfo;

import android.content.Context;
import android.os.Build;

/*
 * STAND-IN for the vendor's HardInfo, which can't be had here: a text of this device's identity
 * from android.os.Build and the context's package.
 */
public class HardInfo {

    public static String generate(Object context) {
        String pkg = context instanceof Context ? ((Context) context).getPackageName() : String.valueOf(context);
        return "manufacturer=" + Build.MANUFACTURER + "\nmodel=" + Build.MODEL + "\ndevice=" + Build.DEVICE
                + "\nboard=" + Build.BOARD + "\nfingerprint=" + Build.FINGERPRINT + "\npackage=" + pkg + "\n";
    }
}
