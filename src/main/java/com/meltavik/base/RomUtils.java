/*
 * Chooses how to make the status bar's text and icons dark, and applies it.
 * getLightStatusBarAvailableRomType checks Build.MANUFACTURER, then Build.DISPLAY, then the API
 * level, and returns one of the ROM_ constants, and the caller picks the matching setter. The
 * ROM_MIUI and ROM_FLYME setters reach fields and methods not in the public SDK through reflection
 * and catch any failure; the ROM_MIUI setter then falls back to the platform flag.
 */
package com.meltavik.base;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Dark status-bar text on ROMs that each have their own switch for it.
 */
public class RomUtils {
    public static final int ROM_MIUI = 1;
    public static final int ROM_FLYME = 2;
    public static final int ROM_ANDROID_NATIVE = 3;
    public static final int ROM_OTHER = 4;

    /**
     * 1 MIUI, 2 Flyme, 3 Android 6.0 and later, 4 none of them.
     */
    public static int getLightStatusBarAvailableRomType() {
        if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) return ROM_MIUI;
        if (Build.DISPLAY != null && Build.DISPLAY.contains("Flyme")) return ROM_FLYME;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return ROM_ANDROID_NATIVE;
        return ROM_OTHER;
    }

    public static boolean MIUISetStatusBarLightMode(Activity activity, boolean dark) {
        Window window = activity.getWindow();
        try {
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            // For a static field the object passed to getInt is ignored.
            int flag = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams);
            Method setExtraFlags = window.getClass().getMethod("setExtraFlags", int.class, int.class);
            // The second argument is the mask, so only this flag changes: set when dark, cleared
            // otherwise.
            setExtraFlags.invoke(window, dark ? flag : 0, flag);
            return true;
        } catch (Exception e) {
            return setAndroidNativeLightStatusBar(activity, dark);
        }
    }

    public static boolean setFlymeLightStatusBar(Activity activity, boolean dark) {
        try {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(lp);
            // Sets or clears only the dark-icon bit and keeps the other bits in meizuFlags.
            meizuFlags.setInt(lp, dark ? value | bit : value & ~bit);
            activity.getWindow().setAttributes(lp);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean setAndroidNativeLightStatusBar(Activity activity, boolean dark) {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23, so older versions return false and
        // change nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(dark ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        return true;
    }
}
