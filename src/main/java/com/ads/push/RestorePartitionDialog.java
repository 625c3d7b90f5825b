/*
 * Shows a single-choice dialog of partitions that the current image file can be restored to, then
 * asks for confirmation and starts the restore service. onCreate builds the partition list from up
 * to three sources in turn and writes one label per partition into items at the same index. The
 * choice listener flags one PartitionInfo as selected, and the Restore button reads that flag
 * rather than the dialog's checked position. Confirming stores the device path in MainApplication
 * and sends a start intent to PartitionRestoreService.
 */
package com.ads.push;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import ma.wanam.partitions.MainActivity;
import ma.wanam.partitions.MainApplication;
import ma.wanam.partitions.R;
import ma.wanam.partitions.services.PartitionRestoreService;

public class RestorePartitionDialog extends BaseDialogFragment {

    /**
     * The regular alert dialog.
     */
    public AlertDialog dialog;

    /**
     * Labels of the partition items.
     */
    public CharSequence[] items;

    /**
     * Partitions the image can be restored to.
     */
    public ArrayList<PartitionInfo> partitions = null;

    /**
     * Loads the partitions list and builds the item labels.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get partitions list
        try {
            partitions = ShellUtils.readPartitions();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The fallback runs only when the first reader threw or returned null. An empty list from
        // the first reader is kept and stops the later sources.
        if (partitions==null) {
            try {
                partitions = ShellUtils.readPartitionsFallback();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // Fall back to the mounted block devices
        if (partitions==null) {
            try {
                ArrayList<MountEntry> mounts = ShellUtils.getMounts();
                // If getMounts throws, partitions stays null. If the loop throws partway, the
                // partial list built so far is kept.
                partitions = new ArrayList<PartitionInfo>();
                for (MountEntry m : mounts) {
                    // A mount is kept when its lower-cased device path contains the device keyword
                    // or "/sd".
                    if (m.getDevice().getAbsolutePath().toLowerCase(Locale.ENGLISH).contains(BinaryConstants.DEVICE_KEYWORD) ||
                            m.getDevice().getAbsolutePath().toLowerCase(Locale.ENGLISH).contains("/sd")) {
                        // substring(1) drops the first character of the mount point, so "/system"
                        // becomes the name "system".
                        partitions.add(new PartitionInfo(m.getDevice().getAbsolutePath(), m.getMountPoint().getPath().substring(1), false));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // items is left null when no source produced any partition.
        if (partitions!=null && partitions.size()>0) {
            items = new CharSequence[partitions.size()];

            for (int i=0;i<partitions.size();i++) {
                // Each label is the lower-cased name, a separator string, the device path without
                // its first 11 characters, and a closing warning. The device path must therefore
                // be at least 11 characters long.
                items[i] = partitions.get(i).getName().toLowerCase(Locale.ENGLISH)
                        +getString(R.string._partition_)
                        +partitions.get(i).getDevicePath().substring(11)
                        +getActivity().getString(R.string.end_warning);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Set the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Item positions match list positions because items was filled in list order.
                // Clicking item 2 therefore sets only the partition at index 2 as selected and
                // clears all the others.
                for (int i=0;i<partitions.size();i++) {
                    partitions.get(i).setSelected(i == which);
                }
            }

        };

        // The checked position -1 starts the dialog with nothing chosen, so pressing Restore
        // before any click reaches the toast below.
        dialog = builder.setSingleChoiceItems(items, -1, listener)
                .setCancelable(true)
                .setTitle(R.string.select_destination_partition)
                .setPositiveButton(R.string.restore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // With no partitions, the button does nothing and no toast appears.
                        if (partitions!=null && partitions.size()>0) {
                            for (PartitionInfo partition : partitions) {
                                if (partition.isSelected()) {
                                    try {
                                        // The last segment of the restore path split on the
                                        // separator is the file name shown in the message.
                                        String[] file = MainApplication.getRestoreFilePath().split(File.separator);

                                        // Confirm restoring
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.activity);
                                        // The confirmation is built on MainActivity.activity
                                        // rather than on this fragment's activity.
                                        builder.setIcon(android.R.drawable.ic_dialog_alert)
                                                .setTitle(R.string.partition_restoration);
                                        builder.setMessage(getString(R.string.you_are_about_to_restore_)+file[file.length-1]+ getString(R.string._to_)+partition.getName().toUpperCase(Locale.ENGLISH)
                                                + getString(R.string._partition_)+partition.getDevicePath() + getString(R.string.end_warning))
                                                .setCancelable(true)
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        try {

                                                            // Save partition address
                                                            MainApplication.setRestorePartition(partition.getDevicePath());

                                                            Intent aIntent = new Intent(MainApplication.getContext(), PartitionRestoreService.class);
                                                            // This action string tells the service to start a
                                                            // restore.
                                                            aIntent.setAction("wanam.intent.action.RESTORING_START");
                                                            MainApplication.getContext().startService(aIntent);
                                                        } catch (Throwable e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                })
                                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                    }
                                                });
                                        builder.create().show();

                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }

                                    // The loop stops at the first selected partition, and the
                                    // listener leaves at most one selected.
                                    return;
                                }
                            }
                            // This is reached only when no partition carries the selected flag.
                            Toast.makeText(MainActivity.activity, R.string.you_must_select_at_least_one_partition, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create();

        // The dialog is also kept in the public field for other code to reach.
        return dialog;
    }
}
