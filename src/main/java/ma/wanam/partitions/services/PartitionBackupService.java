/*
 * Runs ShellTasks.startBackup on a worker thread inside a started service, controlled by start and
 * stop intent actions. status is READY after onCreate. It becomes RUNNING when a worker starts,
 * and passes through STOPPING to READY on stop. It becomes ERROR when an error message reaches the
 * static handler. Each change is broadcast and moves the service into or out of the foreground
 * using a notification built once in onCreate. The handler holds the service weakly and forwards
 * every message to dispatchMessage.
 */
package ma.wanam.partitions.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.ads.push.ShellTasks;

import java.lang.ref.WeakReference;

import ma.wanam.partitions.R;

public class PartitionBackupService extends Service {

    /**
     * These message codes are handled in dispatchMessage. An error message's obj is cast to
     * String, so it must be a String or null.
     */
    private static final int MESSAGE_STOP = 1;
    private static final int MESSAGE_ERROR = 2;

    /**
     * Broadcast as the backupingStatus extra, the same extra name the BL backup service uses. Only
     * RUNNING is a foreground state.
     */
    private static final int STATUS_ERROR = -1;
    private static final int STATUS_READY = 0;
    private static final int STATUS_RUNNING = 1;
    private static final int STATUS_STOPPING = 2;

    /**
     * Created in onCreate if absent and reset to null in onDestroy.
     */
    public static Handler handler = null;
    public PartitionBackupThread backupThread;

    public Notification notification;
    public int status;

    public final boolean isRunning() {
        return (status == STATUS_RUNNING);
    }

    public final boolean isStopping() {
        return (status == STATUS_STOPPING);
    }

    /**
     * An error clears the thread reference without interrupting the thread and reports ERROR.
     * Since the status is then neither RUNNING nor STOPPING, startBackup may begin again. Other
     * codes do nothing.
     */
    public void dispatchMessage(Message message) {

        switch (message.what) {
            case MESSAGE_STOP:
                stopBackup();
                break;
            case MESSAGE_ERROR:
                backupThread = null;
                setStatusAndBroadcast(STATUS_ERROR, (String) message.obj);

                Toast.makeText(this, R.string.error_occured_while_running_the_backup, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }

    }

    /**
     * Ignored while RUNNING and refused with a toast during STOPPING. From READY or ERROR it
     * starts a fresh thread and then sets RUNNING, which enters the foreground.
     */
    public final void startBackup() {

        if (isRunning())
            return;

        if (isStopping()) {

            Toast.makeText(this, R.string.running_backup_process_, Toast.LENGTH_SHORT).show();
            return;
        }

        backupThread = new PartitionBackupThread();
        backupThread.start();

        setStatus(STATUS_RUNNING);

    }

    /**
     * Interrupts the worker and waits until it is no longer alive. Only then does it report READY
     * and stop itself.
     */
    public final void stopBackup() {

        // Returns at once unless RUNNING. STOPPING is broadcast before the interrupt. The join
        // blocks the calling thread for as long as the worker runs, and an InterruptedException
        // only repeats the join.
        if (!isRunning())
            return;

        setStatus(STATUS_STOPPING);

        try {
            backupThread.interrupt();
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        while (backupThread.isAlive()) {
            try {
                backupThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        setStatus(STATUS_READY);

        stopSelf();
    }

    public final void setStatus(int status) {
        setStatusAndBroadcast(status, null);
    }

    /**
     * RUNNING calls startForeground with id 3, and every other status calls stopForeground(true),
     * which removes the notification. The error text is added only when non-null.
     */
    public final void setStatusAndBroadcast(int status, String errorMessage) {

        this.status = status;

        if (isRunning()) {

            startForeground(3, notification);
        } else {

            stopForeground(true);
        }

        Intent intent = new Intent("wanam.intent.action._BACKUPING_STATUS_CHANGED");
        intent.putExtra("backupingStatus", this.status);

        if (errorMessage != null)
            intent.putExtra("statusMessage", errorMessage);

        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        super.onCreate();

        if (handler == null)
            handler = new PartitionBackupHandler(this);

        status = STATUS_READY;

        //create notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder notificationBuilder;

        // Channels are required from API 26. The id notify_backup is shared with the other two
        // services shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel("notify_backup", getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(channel);

            notificationBuilder = new Notification.Builder(this, channel.getId());
        } else notificationBuilder = new Notification.Builder(this);

        // This notification is built once and reused. The indeterminate flag means the 100 and 1
        // passed to setProgress are not displayed.
        notification = notificationBuilder.setTicker(
                getString(R.string.starting_partitions_backup_process_))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.running_backup_process_))
                .setSmallIcon(
                        R.drawable.l_backup).setOngoing(true)
                .setProgress(100, 1, true).setWhen(System.currentTimeMillis()).build();
    }

    @Override
    public void onDestroy() {

        // A running backup is stopped before the handler is cleared, so the stop completes while
        // dispatch still works.
        if (isRunning())
            stopBackup();

        handler = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent or an action-less intent stops the service. Any other action that matches
        // neither start nor stop changes nothing. START_NOT_STICKY avoids a restart after the
        // process is killed.
        if (intent != null && intent.getAction() != null) {

            if (intent.getAction().equals("wanam.intent.action.BACKUPING_START")) {
                startBackup();
            } else if (intent.getAction().equals("wanam.intent.action.BACKUPING_STOP")) {
                stopBackup();
            }
        } else
            stopSelf();

        return START_NOT_STICKY;
    }

    /**
     * Weakly held, so the static field does not keep a destroyed service alive. Messages arriving
     * after collection are dropped.
     */
    public static class PartitionBackupHandler extends Handler {
        public final WeakReference<PartitionBackupService> serviceRef;

        public PartitionBackupHandler(PartitionBackupService service) {

            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(final Message message) {

            PartitionBackupService service = serviceRef.get();

            if (service != null) {

                service.dispatchMessage(message);
            }

        }
    }

    /**
     * Its only work is one ShellTasks call with the service. stopBackup's interrupt targets this
     * thread.
     */
    public class PartitionBackupThread extends Thread {

        @Override
        public void run() {

            ShellTasks.startBackup(PartitionBackupService.this);

        }
    }

}
