/*
 * Runs ShellTasks.startFirst100MbBackup on a worker thread inside a started service, controlled by
 * start and stop intent actions. Starting moves status from READY or ERROR to RUNNING. Stopping
 * goes RUNNING to STOPPING to READY. An error message on the handler sets ERROR. Every change is
 * broadcast with the new status and moves the service into or out of the foreground using a
 * notification built once in onCreate. The static handler reaches the service through a weak
 * reference and passes messages to dispatchMessage.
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

public class BLBackupService extends Service {

    /**
     * These message codes are read by dispatchMessage. An error message's obj must be a String or
     * null, or the cast there throws.
     */
    private static final int MESSAGE_STOP = 1;
    private static final int MESSAGE_ERROR = 2;

    /**
     * Sent as the backupingStatus extra. Only RUNNING keeps the service in the foreground.
     */
    private static final int STATUS_ERROR = -1;
    private static final int STATUS_READY = 0;
    private static final int STATUS_RUNNING = 1;
    private static final int STATUS_STOPPING = 2;

    /**
     * Created in onCreate only when null and cleared in onDestroy, so it is null while no service
     * instance exists.
     */
    public static Handler handler = null;
    public BlBackupThread backupThread;

    public Notification notification;
    public int status;

    public final boolean isRunning() {
        return (status == STATUS_RUNNING);
    }

    public final boolean isStopping() {
        return (status == STATUS_STOPPING);
    }

    /**
     * For an error, the worker reference is dropped without interrupting the thread and ERROR is
     * reported, which also leaves the foreground. A later startBackup can then begin a new run.
     * Unknown codes are ignored.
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
     * A repeated start while RUNNING does nothing, and a start during STOPPING is refused with a
     * toast. The thread starts before status becomes RUNNING, and that change calls
     * startForeground.
     */
    public final void startBackup() {

        if (isRunning())
            return;

        if (isStopping()) {

            Toast.makeText(this, R.string.running_backup_process_, Toast.LENGTH_SHORT).show();
            return;
        }

        backupThread = new BlBackupThread();
        backupThread.start();

        setStatus(STATUS_RUNNING);

    }

    /**
     * Acts only while RUNNING. It broadcasts STOPPING, interrupts the worker and joins in a loop,
     * blocking the caller until the thread ends. An InterruptedException only restarts the wait.
     * It then broadcasts READY and stops the service.
     */
    public final void stopBackup() {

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
     * RUNNING enters the foreground with notification id 3, and any other status removes the
     * notification. statusMessage is added only when non-null.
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
            handler = new BlServiceHandler(this);

        status = STATUS_READY;

        //create notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder notificationBuilder;

        // Notification channels exist from API 26. The channel id notify_backup is the same one
        // the partition backup and restore services use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel("notify_backup", getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(channel);

            notificationBuilder = new Notification.Builder(this, channel.getId());
        } else notificationBuilder = new Notification.Builder(this);

        // Because setProgress's last argument is true, the bar is indeterminate and the values 100
        // and 1 are not shown. This object is reused for every startForeground call.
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

        // A running worker is stopped first, so its join and READY broadcast finish before the
        // handler is cleared.
        if (isRunning())
            stopBackup();

        handler = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent or a missing action stops the service, and an unrecognised action is
        // ignored. START_NOT_STICKY asks the system not to recreate the service after it is
        // killed.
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
     * The weak reference keeps the static handler from holding the service alive. Messages that
     * arrive after the service is collected are dropped.
     */
    public static class BlServiceHandler extends Handler {
        public final WeakReference<BLBackupService> serviceRef;

        public BlServiceHandler(BLBackupService service) {

            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(final Message message) {

            BLBackupService service = serviceRef.get();

            if (service != null) {

                service.dispatchMessage(message);
            }

        }
    }

    /**
     * The whole run is one call that receives the service. stopBackup's interrupt targets this
     * thread.
     */
    public class BlBackupThread extends Thread {

        @Override
        public void run() {

            ShellTasks.startFirst100MbBackup(BLBackupService.this);

        }
    }

}
