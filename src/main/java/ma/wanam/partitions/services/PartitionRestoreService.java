/*
 * Runs ShellTasks.startRestore on a worker thread inside a started service, controlled by restore
 * start and stop intent actions. status starts as READY, becomes RUNNING when the thread starts,
 * passes through STOPPING back to READY on stop, and becomes ERROR on an error message. Each
 * change is broadcast on a restore status action with a restoringStatus extra. It also moves the
 * service into or out of the foreground. A static handler with a weak reference hands messages to
 * dispatchMessage.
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

public class PartitionRestoreService extends Service {

    /**
     * Codes read by dispatchMessage. An error message's obj is cast to String, so it must be a
     * String or null.
     */
    private static final int MESSAGE_STOP = 1;
    private static final int MESSAGE_ERROR = 2;

    /**
     * Sent as restoringStatus. Only RUNNING keeps the foreground notification.
     */
    private static final int STATUS_ERROR = -1;
    private static final int STATUS_READY = 0;
    private static final int STATUS_RUNNING = 1;
    private static final int STATUS_STOPPING = 2;

    /**
     * Created in onCreate when null and cleared in onDestroy.
     */
    public static Handler handler = null;
    public PartitionRestoreThread restoreThread;

    public Notification notification;
    public int status;

    public final boolean isStopping() {
        return (status == STATUS_STOPPING);
    }

    public final boolean isRunning() {
        return (status == STATUS_RUNNING);
    }


    /**
     * An error drops the thread reference without interrupting the thread and reports ERROR with
     * the message. Since the status is then neither RUNNING nor STOPPING, startRestore is allowed
     * again. Unknown codes are ignored.
     */
    public void dispatchMessage(Message message) {

        switch (message.what) {
            case MESSAGE_STOP:
                stopRestore();
                break;
            case MESSAGE_ERROR:
                restoreThread = null;
                setStatusAndBroadcast(STATUS_ERROR, (String) message.obj);

                Toast.makeText(this, R.string.error_occured_while_running_the_restore, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }

    }

    /**
     * Does nothing while RUNNING and shows a toast while STOPPING. Otherwise it starts a new
     * thread and then sets RUNNING, which enters the foreground.
     */
    public final void startRestore() {

        if (isRunning())
            return;

        if (isStopping()) {

            Toast.makeText(this, R.string.running_restore_process_, Toast.LENGTH_SHORT).show();
            return;
        }

        restoreThread = new PartitionRestoreThread();
        restoreThread.start();

        setStatus(STATUS_RUNNING);

    }

    /**
     * Acts only while RUNNING. It broadcasts STOPPING, interrupts the thread and joins until it is
     * no longer alive, blocking the caller meanwhile. An InterruptedException just repeats the
     * join. Then it broadcasts READY and stops the service.
     */
    public final void stopRestore() {

        if (!isRunning())
            return;

        setStatus(STATUS_STOPPING);

        try {
            restoreThread.interrupt();
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        while (restoreThread.isAlive()) {
            try {
                restoreThread.join();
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
     * RUNNING uses foreground id 3, the same id as both backup services. Any other status removes
     * the notification. statusMessage is added only when non-null.
     */
    public final void setStatusAndBroadcast(int status, String errorMessage) {

        this.status = status;

        if (isRunning())
            startForeground(3, notification);
        else
            stopForeground(true);

        Intent intent = new Intent("wanam.intent.action._RESTORING_STATUS_CHANGED");
        intent.putExtra("restoringStatus", this.status);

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
            handler = new PartitionRestoreHandler(this);

        status = STATUS_READY;

        //create notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder notificationBuilder;

        // Notification channels exist from API 26. This reuses the notify_backup channel id of the
        // backup services.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel("notify_backup", getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(channel);

            notificationBuilder = new Notification.Builder(this, channel.getId());
        } else notificationBuilder = new Notification.Builder(this);

        // This notification is built once and shown on every RUNNING change. Because the bar is
        // indeterminate, the 100 and 1 are not displayed.
        notification = notificationBuilder.setTicker(
                getString(R.string.starting_partitions_restore_process_))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.running_restore_process_))
                .setSmallIcon(
                        R.drawable.l_backup).setOngoing(true)
                .setProgress(100, 1, true).setWhen(System.currentTimeMillis()).build();
    }

    @Override
    public void onDestroy() {

        // A running restore is stopped before the handler is cleared.
        if (isRunning())
            stopRestore();

        handler = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent or a missing action stops the service, and other unmatched actions are
        // ignored. START_NOT_STICKY means the service is not recreated after being killed.
        if (intent != null && intent.getAction() != null) {

            if (intent.getAction().equals("wanam.intent.action.RESTORING_START")) {
                startRestore();
            } else if (intent.getAction().equals("wanam.intent.action.RESTORING_STOP")) {
                stopRestore();
            }
        } else
            stopSelf();

        return START_NOT_STICKY;
    }

    /**
     * The weak reference keeps the static handler from retaining the service, and messages after
     * collection are dropped.
     */
    public static class PartitionRestoreHandler extends Handler {
        public final WeakReference<PartitionRestoreService> serviceRef;

        public PartitionRestoreHandler(PartitionRestoreService service) {

            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(final Message message) {

            PartitionRestoreService service = serviceRef.get();

            if (service != null) {

                service.dispatchMessage(message);
            }

        }
    }

    /**
     * The whole run is one ShellTasks call with the service. stopRestore's interrupt targets this
     * thread.
     */
    public class PartitionRestoreThread extends Thread {

        @Override
        public void run() {

            ShellTasks.startRestore(PartitionRestoreService.this);

        }
    }

}
