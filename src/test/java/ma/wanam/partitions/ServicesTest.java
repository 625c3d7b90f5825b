/*
 * Drives the backup, bootloader-backup and restore services end to end through the activity's
 * buttons and list against the stub phone, then checks the written files and the last status
 * broadcast. Each test resets the phone and builds a new MainActivity. A click queues an intent,
 * SamplePhone.startService delivers it to a new service, and SamplePhone.finish waits on the
 * service's worker thread and runs the main looper. A status extra of 0 is treated as success and
 * -1 as failure; the stop tests check that a stopped job also ends at 0.
 */
package ma.wanam.partitions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;

import ma.wanam.partitions.services.BLBackupService;
import ma.wanam.partitions.services.PartitionBackupService;
import ma.wanam.partitions.services.PartitionRestoreService;

/**
 * The three services, each started by the intent the app sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        SamplePhone.reset();
        // The activity is built after reset, so it only sees the fresh stub tree and cleared
        // static state.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Ticks the efs row (the third of the sample phone's list) and presses Backup.
     */
    private PartitionBackupService backUpEfs() {
        ListView list = activity.findViewById(R.id.lstPartitions);
        // Position and id 2 select the third row; if the stub's partition list changes order, this
        // no longer picks efs.
        list.performItemClick(null, 2, 2);
        activity.findViewById(R.id.btnBackup).performClick();
        return SamplePhone.startService(PartitionBackupService.class).get();
    }

    @Test
    public void backupWritesEachFormatThenReportsReady() throws Exception {
        // commit rather than apply makes the preferences visible before the click reads them, so
        // one run writes the .img, .img.gz and .tar files.
        MainApplication.prefs.edit().putBoolean("backup_format_img", true).putBoolean("backup_format_tar", true).commit();
        SamplePhone.finish(backUpEfs().backupThread);

        byte[] efs = SamplePhone.device("mmcblk0p1");
        assertArrayEquals(efs, Files.readAllBytes(new File(SamplePhone.BACKUPS, "efs.img").toPath()));
        // The compressed copies are unpacked with the system gzip and tar, so the check does not
        // depend on the app's own reader; tar -O expects the member to be named efs.img.
        assertArrayEquals(efs, SamplePhone.shell("gzip -dc \"$EXTERNAL_STORAGE/PartitionsBackups/efs.img.gz\""));
        assertArrayEquals(efs, SamplePhone.shell("tar -xOf \"$EXTERNAL_STORAGE/PartitionsBackups/efs.tar\" efs.img"));
        assertEquals(0, SamplePhone.lastStatus("backupingStatus").getIntExtra("backupingStatus", -1));
    }

    @Test
    public void missingDeviceReportsErrorWithItsText() throws Exception {
        // Removing the block file makes the copy fail; the assertions then expect its device name
        // to show up in the status message.
        new File(SamplePhone.ROOT, "dev/block/mmcblk0p1").delete();
        SamplePhone.finish(backUpEfs().backupThread);

        Intent status = SamplePhone.lastStatus("backupingStatus");
        assertEquals(-1, status.getIntExtra("backupingStatus", 0));
        assertTrue(status.getStringExtra("statusMessage").contains("mmcblk0p1"));
        assertEquals(activity.getString(R.string.error_occured_while_running_the_backup), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopWhileRunningEndsInReady() throws Exception {
        // a device that never delivers a byte keeps the backup running
        SamplePhone.shell("cd \"$DEVICE_ROOT/dev/block\" && rm mmcblk0p1 && mkfifo mmcblk0p1");
        PartitionBackupService service = backUpEfs();
        // The pause gives the worker time to open the FIFO and block on it, so Stop arrives while
        // a backup is really running.
        Thread.sleep(500);

        activity.findViewById(R.id.btnStop).performClick();
        // The Stop intent goes to the running instance with startId 2, the way Android sends a
        // second start command to a live service.
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);

        assertEquals(0, SamplePhone.lastStatus("backupingStatus").getIntExtra("backupingStatus", -1));
    }

    @Test
    public void stopWaitsForASlowWorkerWithoutSpinning() throws Exception {
        PartitionRestoreService service = Robolectric.buildService(PartitionRestoreService.class).create().get();
        // a worker that ends half a second after the interrupt
        service.restoreThread = service.new PartitionRestoreThread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException stopped) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        };
        service.restoreThread.start();
        service.setStatus(1);

        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long cpuTime = threads.getCurrentThreadCpuTime();
        service.stopRestore();

        // CPU time is in nanoseconds, so the limit is 250 ms for a wait of at least 500 ms; a busy
        // poll would go over it, a blocking join would not.
        assertTrue(threads.getCurrentThreadCpuTime() - cpuTime < 250_000_000L);
        assertEquals(0, SamplePhone.lastStatus("restoringStatus").getIntExtra("restoringStatus", -1));
    }

    @Test
    public void first100MbBackupCopiesTheStartOfTheDisk() throws Exception {
        activity.findViewById(R.id.btnBackup100Mb).performClick();
        SamplePhone.finish(SamplePhone.startService(BLBackupService.class).get().backupThread);

        // The whole stub disk has to equal the file, so this check needs a stub disk smaller than
        // what the button copies.
        assertArrayEquals(SamplePhone.device("mmcblk0"),
                Files.readAllBytes(new File(SamplePhone.BACKUPS, "mmcblk0_first_100MB.img").toPath()));
        assertEquals(0, SamplePhone.lastStatus("backupingStatus").getIntExtra("backupingStatus", -1));
    }

    private void restore(String file, String partition) throws Exception {
        MainApplication.setRestoreFilePath(new File(SamplePhone.ROOT, file).getPath());
        MainApplication.setRestorePartition(partition);
        // The restore source and target are passed through MainApplication's static setters, so
        // they must be set before the start intent is handled.
        activity.startService(new Intent(activity, PartitionRestoreService.class).setAction("wanam.intent.action.RESTORING_START"));
        ServiceController<PartitionRestoreService> service = SamplePhone.startService(PartitionRestoreService.class);
        SamplePhone.finish(service.get().restoreThread);
        assertEquals(0, SamplePhone.lastStatus("restoringStatus").getIntExtra("restoringStatus", -1));
        // Destroying the service lets the next restore call build a new instance instead of
        // reusing this one.
        service.destroy();
    }

    @Test
    public void restoreUnpacksGzipAndTarIntoThePartition() throws Exception {
        // printf writes no trailing newline, so the partitions must hold exactly these bytes; the
        // tar member is named boot.img.
        SamplePhone.shell("cd \"$DEVICE_ROOT\" && printf 'new system' | gzip > system.img.gz"
                + " && printf 'new boot' > boot.img && tar -cf boot.tar boot.img");
        restore("system.img.gz", "/dev/block/mmcblk0p2");
        assertArrayEquals("new system".getBytes(), SamplePhone.device("mmcblk0p2"));
        restore("boot.tar", "/dev/block/mmcblk0p3");
        assertArrayEquals("new boot".getBytes(), SamplePhone.device("mmcblk0p3"));
    }
}
