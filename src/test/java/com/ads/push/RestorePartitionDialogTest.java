/*
 * Each test reshapes the sample phone's /dev/block folder through SamplePhone, starts
 * MainActivity, shows RestorePartitionDialog and reads its item labels.
 */
package com.ads.push;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import ma.wanam.partitions.MainActivity;
import ma.wanam.partitions.SamplePhone;

/**
 * Where the restore dialog finds the partitions: by-name links, the bootdevice fallback, then
 * /proc/mounts.
 */
@RunWith(RobolectricTestRunner.class)
public class RestorePartitionDialogTest {

    /**
     * The labels expected from both by-name sources, in name order. On the sample phone efs is
     * mmcblk0p1.
     */
    private static final String[] BY_NAME = {"boot partition (mmcblk0p3)", "cache partition (mmcblk0p4)",
            "efs partition (mmcblk0p1)", "system partition (mmcblk0p2)"};

    @Before
    public void setUp() throws Exception {
        // Restores the sample phone before every test, since some tests delete or move its
        // folders.
        SamplePhone.reset();
    }

    private String[] dialogItems() {
        // The screen is created first because the dialog is shown through its fragment manager.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RestorePartitionDialog dialog = new RestorePartitionDialog();
        dialog.show(activity.getFragmentManager(), "restore");
        // Runs the show transaction now, so the dialog's items exist before they are read.
        activity.getFragmentManager().executePendingTransactions();
        String[] items = new String[dialog.items.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = dialog.items[i].toString();
        }
        return items;
    }

    @Test
    public void itemsComeFromPlatformByNameLinks() {
        assertArrayEquals(BY_NAME, dialogItems());
    }

    @Test
    public void withoutPlatformFolderItemsComeFromBootdevice() throws Exception {
        // Moves the controller folder to bootdevice, which keeps its by-name links, then removes
        // the empty platform folder.
        SamplePhone.shell("cd \"$DEVICE_ROOT/dev/block\" && mv platform/msm_sdcc.1 bootdevice && rmdir platform");
        assertArrayEquals(BY_NAME, dialogItems());
    }

    @Test
    public void withoutByNameLinksItemsComeFromMountedDevices() throws Exception {
        // With the platform folder gone, neither by-name source is expected to list anything, so
        // the dialog falls back to mounted devices.
        SamplePhone.shell("rm -r \"$DEVICE_ROOT/dev/block/platform\"");
        String[] items = dialogItems();
        // This order follows the mounts rather than the names, and boot is absent. The labels also
        // serve as the assertion message.
        assertArrayEquals(Arrays.toString(items), new String[]{"system partition (mmcblk0p2)",
                "cache partition (mmcblk0p4)", "efs partition (mmcblk0p1)"}, items);
    }
}
