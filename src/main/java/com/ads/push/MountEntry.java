/*
 * An immutable pair of Files that ShellUtils.getMounts builds from the first two
 * whitespace-separated fields of each /proc/mounts line.
 */
package com.ads.push;

import java.io.File;

/**
 * One line of /proc/mounts: the mounted device and where it is mounted.
 */
public class MountEntry {

    private final File device;
    private final File mountPoint;

    public MountEntry(File device, File mountPoint) {
        this.device = device;
        this.mountPoint = mountPoint;
    }

    public File getDevice() {
        return device;
    }

    public File getMountPoint() {
        return mountPoint;
    }
}
