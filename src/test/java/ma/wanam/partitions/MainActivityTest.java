/*
 * Drives MainActivity and MainSettingsActivity as a user would, on a sample phone that SamplePhone
 * resets before each test. Service work runs by starting the service under Robolectric and waiting
 * for its worker thread with SamplePhone.finish, and posted main-thread work runs by idling the
 * shadow looper. Results are checked on the sample phone's files, the device images and the stored
 * preferences.
 */
package ma.wanam.partitions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ads.push.RestorePartitionDialog;
import com.ads.push.ShellTasks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import ma.wanam.partitions.services.PartitionBackupService;
import ma.wanam.partitions.services.PartitionRestoreService;

/**
 * The app from its launcher activity: the list, Backup, Restore and Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The row index of efs in the main list, as the first test asserts.
     */
    private static final int EFS_ROW = 2;

    @Before
    public void setUp() throws Exception {
        SamplePhone.reset();
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static int background(ListView list, int row) {
        // Builds the row with no view to reuse, so the colour set by getView is read. Transparent
        // reads as 0.
        return ((ColorDrawable) list.getAdapter().getView(row, null, list).getBackground()).getColor();
    }

    @Test
    public void startListsPartitionsWithEfsHighlighted() {
        ListView list = start().findViewById(R.id.lstPartitions);
        ListAdapter rows = list.getAdapter();
        assertEquals(4, rows.getCount());
        assertEquals("efs (/dev/block/mmcblk0p1)", rows.getItem(EFS_ROW));
        assertTrue(background(list, EFS_ROW) != 0);
        assertEquals(0, background(list, 0));

        // commit writes synchronously, but the screen reads the preference only in onCreate, so a
        // second start is needed to see the change.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("highlight_efs_imei", false).commit();
        list = start().findViewById(R.id.lstPartitions);
        assertEquals(0, background(list, EFS_ROW));
    }

    @Test
    public void backupWritesTickedPartitionsOnlyAndShowsReady() throws Exception {
        MainActivity activity = start();
        ListView list = activity.findViewById(R.id.lstPartitions);
        // Clicks rows 0, 1, 3, then 1 again. The second click on row 1 unticks it, so only boot
        // (0) and system (3) stay selected.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 3, 3);
        list.performItemClick(null, 1, 1);
        activity.findViewById(R.id.btnBackup).performClick();
        // Starts the service the button's intent asked for and waits for its backup thread to end.
        SamplePhone.finish(SamplePhone.startService(PartitionBackupService.class).get().backupThread);

        String[] files = SamplePhone.BACKUPS.list();
        Arrays.sort(files);
        // Only .gz files exist because img and tar are off by default.
        assertArrayEquals(new String[]{"boot.img.gz", "system.img.gz"}, files);
        // The status line must read ready once the backup has ended.
        assertEquals(activity.getString(R.string.status_ready),
                ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString());
    }

    private static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the main-thread work that the click posted, such as showing the next dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses Restore and picks the backup folder's first file.
     */
    private static AlertDialog openRestoreDialog(MainActivity activity) {
        activity.findViewById(R.id.btnRestore).performClick();
        // Picks row 0 of the file list, the first name in sorted order. That stores the path and
        // shows RestorePartitionDialog.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        // Makes the dialog fragment show now, so its dialog field is set.
        activity.getFragmentManager().executePendingTransactions();
        return ((RestorePartitionDialog) activity.getFragmentManager().findFragmentByTag("restore")).dialog;
    }

    @Test
    public void restoreAsksForAPartitionThenWritesTheFile() throws Exception {
        SamplePhone.BACKUPS.mkdirs();
        File backup = new File(SamplePhone.BACKUPS, "cache.img");
        Files.write(backup.toPath(), "a cache image".getBytes());
        MainActivity activity = start();

        // Pressing OK with no partition ticked only shows a toast and restores nothing.
        press(openRestoreDialog(activity));
        assertEquals(activity.getString(R.string.you_must_select_at_least_one_partition), ShadowToast.getTextOfLatestToast());

        AlertDialog dialog = openRestoreDialog(activity);
        // Row 1 of the dialog is cache (mmcblk0p4), matching the backup file.
        dialog.getListView().performItemClick(null, 1, 1);
        press(dialog);
        // The next dialog must also be accepted before the restore service runs.
        press(ShadowAlertDialog.getLatestAlertDialog());
        SamplePhone.finish(SamplePhone.startService(PartitionRestoreService.class).get().restoreThread);

        // cache.img has neither a .gz nor a .tar ending, so it is copied raw with dd and the
        // device ends up holding the same bytes.
        assertArrayEquals("a cache image".getBytes(), SamplePhone.device("mmcblk0p4"));
    }

    @Test
    public void settingsStoreChoicesAndFallBackFromUnusableSdCard() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.btnSettings).performClick();
        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // Each box is paired by index with its preference key. One click must store the box's new
        // state.
        int[] boxes = {R.id.cbxGZ, R.id.cbxTar, R.id.cbxImg, R.id.cbxHighlight};
        String[] keys = {"backup_format_gz", "backup_format_tar", "backup_format_img", "highlight_efs_imei"};
        for (int i = 0; i < boxes.length; i++) {
            CheckBox box = settings.findViewById(boxes[i]);
            box.performClick();
            // Reading with the opposite of the box's state as the default makes the check fail if
            // the key was never written.
            assertEquals(box.isChecked(), MainApplication.prefs.getBoolean(keys[i], !box.isChecked()));
        }

        // a file where the SD card's folder should be makes it unusable
        File sdCard = new File(System.getenv("SECONDARY_STORAGE"));
        // The empty file at SECONDARY_STORAGE makes creating PartitionsBackups beneath it fail, so
        // resolveBackupDir returns null.
        Files.write(sdCard.toPath(), new byte[0]);
        settings.findViewById(R.id.rdbExtSdCard).performClick();
        // Lets the settings screen's posted work run through one second of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The choice falls back to internal storage, the SD card radio is disabled, and the
        // internal choice is stored.
        assertTrue(MainSettingsActivity.getSdCardRadio().isChecked());
        assertFalse(MainSettingsActivity.getExtSdCardRadio().isEnabled());
        assertTrue(MainApplication.prefs.getBoolean("store_on_internal_sd", false));

        sdCard.delete();
        // A fresh settings screen is needed because the first one disabled the SD card radio.
        settings = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        settings.findViewById(R.id.rdbExtSdCard).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The expected folder is SECONDARY_STORAGE plus PartitionsBackups, which can now be
        // created.
        String path = new File(sdCard, "PartitionsBackups").getPath();
        assertEquals(settings.getString(R.string.backup_path_) + path,
                MainSettingsActivity.getBackupPathText().getText().toString());
        // Choosing the SD card sets the static backup path, which ShellTasks.backupFolder prefers
        // over the storage choice.
        assertEquals(path, ShellTasks.getBackupPath());
        assertFalse(MainApplication.prefs.getBoolean("store_on_internal_sd", true));
    }
}
