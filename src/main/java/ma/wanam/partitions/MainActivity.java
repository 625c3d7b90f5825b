/*
 * Shows the partitions found by ShellUtils in a multi-choice list and copies each tick into the
 * matching PartitionInfo, which the backup task later reads through the static activity field. The
 * buttons only send start or stop intents to the three services. Results come back as broadcasts,
 * which the receiver turns into the status line. Restore first picks a file from the backup folder
 * here and stores it in MainApplication, then hands over to RestorePartitionDialog to choose the
 * target partition.
 */
package ma.wanam.partitions;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ads.push.BaseActivity;
import com.ads.push.PartitionInfo;
import com.ads.push.RestorePartitionDialog;
import com.ads.push.ShellTasks;
import com.ads.push.ShellUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import ma.wanam.partitions.services.BLBackupService;
import ma.wanam.partitions.services.PartitionBackupService;
import ma.wanam.partitions.services.PartitionRestoreService;

/**
 * The main screen: the phone's partitions to tick, the buttons that start and stop the services,
 * and a status line fed by the services' broadcasts.
 */
public class MainActivity extends BaseActivity {

    /**
     * The shown screen, used by the restore dialog and by ShellTasks.startBackup.
     */
    public static MainActivity activity;

    /**
     * The partitions of the list; a tick selects one for the backup.
     */
    public ArrayList<PartitionInfo> partitions;

    /**
     * The efs partition holds the IMEI.
     */
    private static final int EFS_HIGHLIGHT = 0xFFFFCC80;

    private TextView statusText;

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Backup and restore broadcasts carry their status under different extra names. A
            // broadcast without backupingStatus is read as a restore one, and a missing status
            // defaults to 0, which shows as ready.
            String key = intent.hasExtra("backupingStatus") ? "backupingStatus" : "restoringStatus";
            showStatus(intent.getIntExtra(key, 0), intent.getStringExtra("statusMessage"));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the partitions are loaded, so ShellTasks and the restore dialog can reach
        // this screen.
        activity = this;
        setContentView(R.layout.activity_main);
        statusText = findViewById(R.id.txtStatus);

        // Runs the root shell commands on the main thread, so the screen waits until they finish.
        // An empty list comes back when nothing is found.
        partitions = loadPartitions();
        ArrayList<String> labels = new ArrayList<>();
        // Labels are built in the same order as partitions, so a list position is also an index
        // into partitions.
        for (PartitionInfo partition : partitions) {
            labels.add(partition.getName() + " (" + partition.getDevicePath() + ")");
        }
        // Read once here, so a changed setting takes effect only when the screen is created again.
        final boolean highlight = MainApplication.prefs.getBoolean("highlight_efs_imei", true);
        final ListView list = findViewById(R.id.lstPartitions);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // Every row's colour is set, not only the efs row, because rows are recycled and a
                // reused efs row would otherwise keep its highlight.
                row.setBackgroundColor(highlight && "efs".equalsIgnoreCase(partitions.get(position).getName())
                        ? EFS_HIGHLIGHT : Color.TRANSPARENT);
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiple-choice mode the list has already toggled the row's check when this
                // runs, so the check state is copied rather than flipped.
                partitions.get(position).setSelected(list.isItemChecked(position));
            }
        });

        IntentFilter filter = new IntentFilter("wanam.intent.action._BACKUPING_STATUS_CHANGED");
        filter.addAction("wanam.intent.action._RESTORING_STATUS_CHANGED");
        // The exported flag exists from Android 13 (TIRAMISU). RECEIVER_NOT_EXPORTED limits the
        // receiver to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. Leaving it registered would leak the activity.
        unregisterReceiver(statusReceiver);
        super.onDestroy();
    }

    private static ArrayList<PartitionInfo> loadPartitions() {
        ArrayList<PartitionInfo> found = null;
        try {
            // Any failure, including a missing su, is only logged, and the bootdevice folder is
            // tried next.
            found = ShellUtils.readPartitions();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (found == null) {
            try {
                found = ShellUtils.readPartitionsFallback();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Never returns null, so onCreate can iterate without a check.
        return found != null ? found : new ArrayList<PartitionInfo>();
    }

    private void showStatus(int status, String message) {
        // Status codes from the services' broadcasts: -1 is an error with its message, 1 is
        // running, 2 is stopping, and anything else is ready.
        switch (status) {
            case -1:
                statusText.setText(getString(R.string.status_error, message));
                break;
            case 1:
                statusText.setText(R.string.status_running);
                break;
            case 2:
                statusText.setText(R.string.status_stopping);
                break;
            default:
                statusText.setText(R.string.status_ready);
        }
    }

    private void sendToService(Class<?> service, String action) {
        // The action tells the service whether to start or stop. startService delivers it to the
        // existing instance if the service is already running.
        startService(new Intent(this, service).setAction(action));
    }

    public void backup(View view) {
        sendToService(PartitionBackupService.class, "wanam.intent.action.BACKUPING_START");
    }

    public void backupFirst100Mb(View view) {
        // The same start action as backup, sent to the other service.
        sendToService(BLBackupService.class, "wanam.intent.action.BACKUPING_START");
    }

    /**
     * Stops whichever service is alive (its handler is set).
     */
    public void stop(View view) {
        // Each service is checked on its own, so one press can stop more than one.
        if (PartitionBackupService.handler != null) {
            sendToService(PartitionBackupService.class, "wanam.intent.action.BACKUPING_STOP");
        }
        if (BLBackupService.handler != null) {
            sendToService(BLBackupService.class, "wanam.intent.action.BACKUPING_STOP");
        }
        if (PartitionRestoreService.handler != null) {
            sendToService(PartitionRestoreService.class, "wanam.intent.action.RESTORING_STOP");
        }
    }

    /**
     * Lists the backup folder's files; the chosen one goes to the restore dialog.
     */
    public void restore(View view) {
        String folder = ShellTasks.backupFolder(this);
        // A missing or unreadable folder gives an empty array, so the dialog then shows no items.
        File[] found = folder != null ? new File(folder).listFiles() : null;
        final File[] files = found != null ? found : new File[0];
        // Sorted before the names are taken, so a row index in the dialog is also an index into
        // files.
        Arrays.sort(files);
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.restore)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored before the dialog opens, because ShellTasks.startRestore later
                        // reads it from MainApplication.
                        MainApplication.setRestoreFilePath(files[which].getPath());
                        new RestorePartitionDialog().show(getFragmentManager(), "restore");
                    }
                })
                .show();
    }

    public void settings(View view) {
        startActivity(new Intent(this, MainSettingsActivity.class));
    }
}
