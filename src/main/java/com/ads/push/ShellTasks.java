/*
 * Builds root shell commands for backup and restore from static state. The backup folder comes
 * from setBackupPath or from the storage choice in MainApplication, the ticked partitions from
 * MainActivity.activity, and the restore source and target from MainApplication. Each task runs
 * its runAsRoot commands in sequence, so the first failing command aborts the rest and its
 * exception becomes the MESSAGE_ERROR text.
 */
package com.ads.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import ma.wanam.partitions.MainActivity;
import ma.wanam.partitions.MainApplication;
import ma.wanam.partitions.services.BLBackupService;
import ma.wanam.partitions.services.PartitionBackupService;
import ma.wanam.partitions.services.PartitionRestoreService;

/**
 * The jobs the services run on their worker threads. Each one ends by sending its service's handler
 * MESSAGE_STOP, or MESSAGE_ERROR with the error text; an interrupt (the service's stop) ends it
 * silently.
 */
public class ShellTasks {

    private static final int MESSAGE_STOP = 1;
    private static final int MESSAGE_ERROR = 2;

    private static final String BACKUP_FOLDER = "PartitionsBackups";

    /**
     * Set from settings. When it is null, backupFolder falls back to the folder derived from the
     * storage choice.
     */
    private static String backupPath = null;

    public static String getBackupPath() {
        return backupPath;
    }

    public static void setBackupPath(String path) {
        backupPath = path;
    }

    public static Handler getHandler() {
        // Each call makes a new Handler bound to the main thread's looper.
        return new Handler(Looper.getMainLooper());
    }

    /**
     * The backup folder on internal storage (EXTERNAL_STORAGE) or on the external SD card
     * (SECONDARY_STORAGE), made when create is TRUE. Null when the storage is unset or the folder
     * can't be made.
     */
    public static String resolveBackupDir(Context context, boolean internal, Boolean create) {
        // The storage root is read from the process environment. For example,
        // EXTERNAL_STORAGE=/sdcard gives /sdcard/PartitionsBackups.
        String storage = System.getenv(internal ? "EXTERNAL_STORAGE" : "SECONDARY_STORAGE");
        if (storage == null) {
            return null;
        }
        File folder = new File(storage, BACKUP_FOLDER);
        // mkdirs returns false both on failure and when the folder already exists, so isDirectory
        // decides; a plain file at that path makes this return null. A null or FALSE create skips
        // making the folder, so the path is returned even if it does not exist.
        if (Boolean.TRUE.equals(create) && !folder.mkdirs() && !folder.isDirectory()) {
            return null;
        }
        return folder.getPath();
    }

    /**
     * Backs up every partition ticked on the main screen in each format switched on in settings.
     */
    public static void startBackup(PartitionBackupService service) {
        Handler handler = PartitionBackupService.handler;
        try {
            // Resolved before any command runs, so a missing folder throws IOException and reports
            // MESSAGE_ERROR before any partition is read.
            String folder = usableBackupFolder(service);
            // The defaults leave only gz on, so with untouched settings each partition gives just
            // NAME.img.gz.
            boolean img = MainApplication.prefs.getBoolean("backup_format_img", false);
            boolean gz = MainApplication.prefs.getBoolean("backup_format_gz", true);
            boolean tar = MainApplication.prefs.getBoolean("backup_format_tar", false);

            for (PartitionInfo partition : MainActivity.activity.partitions) {
                if (!partition.isSelected()) {
                    continue;
                }
                String device = quote(partition.getDevicePath());
                String image = partition.getName() + ".img";
                String base = folder + File.separator + partition.getName();
                // gzip reads the device directly through the shell redirect, so this format needs
                // no intermediate .img file.
                if (gz) {
                    ShellUtils.runAsRoot("gzip -c < " + device + " > " + quote(base + ".img.gz"));
                }
                // The raw image is also written when only tar is on, because tar packs that file.
                // bs=1048576 copies in 1 MiB blocks.
                if (img || tar) {
                    ShellUtils.runAsRoot("dd if=" + device + " of=" + quote(base + ".img") + " bs=1048576");
                }
                if (tar) {
                    // -C folder makes the archive hold the bare NAME.img rather than its full
                    // path. Example: boot with only tar on writes boot.img, packs it into
                    // boot.tar, then deletes boot.img.
                    ShellUtils.runAsRoot("tar -cf " + quote(base + ".tar") + " -C " + quote(folder) + " " + quote(image));
                    if (!img) {
                        ShellUtils.runAsRoot("rm -f " + quote(base + ".img"));
                    }
                }
            }
            // Reached only after every selected partition is done. The first failing command jumps
            // to the catch and leaves the later partitions undone.
            finish(handler, null);
        } catch (Exception e) {
            finish(handler, e);
        }
    }

    /**
     * Copies the first 100 MB of the whole disk into the backup folder.
     */
    public static void startFirst100MbBackup(BLBackupService service) {
        Handler handler = BLBackupService.handler;
        try {
            // Reads the whole-disk device mmcblk0 directly. count=100 blocks of 1 MiB gives the
            // first 100 MB, whatever the partition layout.
            ShellUtils.runAsRoot("dd if=/dev/block/mmcblk0 of="
                    + quote(usableBackupFolder(service) + File.separator + "mmcblk0_first_100MB.img")
                    + " bs=1048576 count=100");
            finish(handler, null);
        } catch (Exception e) {
            finish(handler, e);
        }
    }

    /**
     * Writes the chosen backup file to the chosen partition, unpacking .gz and .tar files.
     */
    public static void startRestore(PartitionRestoreService service) {
        Handler handler = PartitionRestoreService.handler;
        // Both values are read before the try. quote turns a null into the text 'null', while a
        // null path fails at endsWith inside the try and is reported as MESSAGE_ERROR.
        String path = MainApplication.getRestoreFilePath();
        String file = quote(path);
        String device = quote(MainApplication.getRestorePartition());
        try {
            // The file ending alone picks the tool: .gz is unpacked, .tar is extracted to standard
            // output with -O (the archives made here hold one member), and anything else is copied
            // raw. In every case the shell redirect or of= writes straight onto the block device.
            if (path.endsWith(".gz")) {
                ShellUtils.runAsRoot("gzip -dc " + file + " > " + device);
            } else if (path.endsWith(".tar")) {
                ShellUtils.runAsRoot("tar -xOf " + file + " > " + device);
            } else {
                ShellUtils.runAsRoot("dd if=" + file + " of=" + device + " bs=1048576");
            }
            finish(handler, null);
        } catch (Exception e) {
            finish(handler, e);
        }
    }

    /**
     * The folder chosen in settings, else the one of the stored storage choice; null when unusable.
     */
    public static String backupFolder(Context context) {
        // A path from settings wins even if it no longer exists. Only the fallback folder is
        // created here.
        return getBackupPath() != null ? getBackupPath()
                : resolveBackupDir(context, MainApplication.isStoreOnInternalSd(), Boolean.TRUE);
    }

    private static String usableBackupFolder(Context context) throws IOException {
        String folder = backupFolder(context);
        if (folder == null) {
            // Turns the null from backupFolder into an exception, so the task ends through finish
            // with an error text.
            throw new IOException("No usable backup folder");
        }
        return folder;
    }

    /**
     * Sends MESSAGE_STOP when there is no error, MESSAGE_ERROR with its text otherwise, and nothing
     * after an interrupt: the service that interrupted reports the stop itself.
     */
    private static void finish(Handler handler, Exception error) {
        // A null handler means the service is not alive, so the result is dropped.
        if (handler == null || error instanceof InterruptedException) {
            return;
        }
        if (error == null) {
            handler.sendEmptyMessage(MESSAGE_STOP);
        } else {
            // String.valueOf turns a null message into the text "null" rather than failing.
            handler.obtainMessage(MESSAGE_ERROR, String.valueOf(error.getMessage())).sendToTarget();
        }
    }

    private static String quote(String path) {
        // Single quotes stop the shell from splitting the path on spaces or expanding it.
        return "'" + path + "'";
    }
}
