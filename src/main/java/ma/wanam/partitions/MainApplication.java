/*
 * Keeps app-wide static state that activities, services and ShellTasks read without a Context: the
 * default preferences, the storage choice, and the file and partition of a pending restore.
 * onCreate fills prefs and the storage choice when the application starts.
 */
package ma.wanam.partitions;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The application: its preferences, the chosen backup storage and the restore being prepared.
 */
public class MainApplication extends Application {

    public static SharedPreferences prefs;

    private static Context context;
    /**
     * Defaults to internal storage. onCreate replaces it from the store_on_internal_sd preference,
     * and the setter changes it only in memory.
     */
    private static boolean storeOnInternalSd = true;
    /**
     * Both restore fields are read by ShellTasks.startRestore and stay set after it finishes,
     * until they are overwritten.
     */
    private static String restoreFilePath;
    private static String restorePartition;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context outlives activities, so holding it in a static field does not
        // keep a screen alive.
        context = getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        storeOnInternalSd = prefs.getBoolean("store_on_internal_sd", true);
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isStoreOnInternalSd() {
        return storeOnInternalSd;
    }

    public static void setStoreOnInternalSd(boolean storeOnInternalSd) {
        MainApplication.storeOnInternalSd = storeOnInternalSd;
    }

    public static String getRestoreFilePath() {
        return restoreFilePath;
    }

    public static void setRestoreFilePath(String restoreFilePath) {
        MainApplication.restoreFilePath = restoreFilePath;
    }

    public static String getRestorePartition() {
        return restorePartition;
    }

    public static void setRestorePartition(String restorePartition) {
        MainApplication.restorePartition = restorePartition;
    }
}
