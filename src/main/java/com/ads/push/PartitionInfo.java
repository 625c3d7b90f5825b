/*
 * Holds one row of the partition list. The device path and name are fixed when ShellUtils reads
 * the by-name links. Selected starts false, is flipped by ticks on the main screen's list, and is
 * later read by ShellTasks.startBackup.
 */
package com.ads.push;

/**
 * A partition of the phone: its block device, its name and whether the user picked it.
 */
public class PartitionInfo {

    private final String devicePath;
    private final String name;
    private boolean selected;

    public PartitionInfo(String devicePath, String name, boolean selected) {
        this.devicePath = devicePath;
        this.name = name;
        this.selected = selected;
    }

    public String getDevicePath() {
        return devicePath;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
