/*
 * Test fixture that gives each test a fresh copy of the stub phone tree, runs shell commands
 * against it, and drives the services the way Robolectric replays them. Tests call reset before
 * building any activity. They read back whatever intent the app queued with startService, wait on
 * the worker thread the service exposes, and then inspect the broadcasts. Paths come from the
 * DEVICE_ROOT and EXTERNAL_STORAGE environment variables, so these must be set for the test JVM.
 */
package ma.wanam.partitions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.ads.push.ShellTasks;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import ma.wanam.partitions.services.BLBackupService;
import ma.wanam.partitions.services.PartitionBackupService;
import ma.wanam.partitions.services.PartitionRestoreService;

/**
 * Test helper: a fresh copy of stubs/phone under DEVICE_ROOT and empty storage before each test, and
 * the services run as Android runs them.
 */
public class SamplePhone {

    public static final File ROOT = new File(System.getenv("DEVICE_ROOT"));
    public static final File BACKUPS = new File(System.getenv("EXTERNAL_STORAGE"), "PartitionsBackups");

    public static void reset() throws Exception {
        // The removal and copy run as one command, so a failed delete stops the copy and reset
        // throws instead of layering the stub over leftovers.
        shell("rm -rf \"$DEVICE_ROOT\" \"$EXTERNAL_STORAGE\" \"$SECONDARY_STORAGE\" && cp -a stubs/phone \"$DEVICE_ROOT\"");
        // Static state on ShellTasks and the services' static handler fields outlives a test, so
        // it is reset here with the files.
        ShellTasks.setBackupPath(null);
        PartitionBackupService.handler = null;
        BLBackupService.handler = null;
        PartitionRestoreService.handler = null;
    }

    public static byte[] shell(String command) throws Exception {
        Process process = new ProcessBuilder("sh", "-c", command).start();
        // Stdout is drained before waitFor so a child with a lot of output does not stall on a
        // full pipe; stderr is read only on a nonzero exit, to put its text in the failure.
        byte[] output = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new AssertionError(command + ": " + new String(process.getErrorStream().readAllBytes()));
        }
        return output;
    }

    public static byte[] device(String name) throws Exception {
        // Reads the block device file from the copied tree, so a test can compare its bytes with a
        // backup.
        return Files.readAllBytes(new File(ROOT, "dev/block/" + name).toPath());
    }

    /**
     * Starts the service with the intent the app sent it last.
     */
    public static <T extends Service> ServiceController<T> startService(Class<T> type) {
        // getNextStartedService removes the intent from the queue, so each call takes the next
        // one; it is null if the app queued nothing.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /**
     * Waits for the service's worker and lets the main thread handle what it sent.
     */
    public static void finish(Thread worker) throws InterruptedException {
        // The wait is capped at 20 seconds so a hung worker cannot block the suite; the test then
        // goes on and fails on its assertions instead.
        worker.join(20000);
        // Runs the messages the worker posted to the main looper, so the status broadcasts and
        // toasts exist before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The last status a service broadcast under the key, and its message.
     */
    public static Intent lastStatus(String key) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Walks from newest to oldest, so a later status overrides earlier progress; null means
        // nothing under the key was ever sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).hasExtra(key)) {
                return sent.get(i);
            }
        }
        return null;
    }
}
