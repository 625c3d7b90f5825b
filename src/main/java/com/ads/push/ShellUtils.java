/*
 * Wraps su -c so that every shell command runs as root and returns its combined output as one
 * string. readByName and getMounts parse that text. A failing command surfaces as an IOException
 * carrying what it printed, which ShellTasks passes on as the error message.
 */
package com.ads.push;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Runs commands as root, as a rooted phone does (su -c COMMAND), and reads the phone's partitions.
 */
public class ShellUtils {

    /**
     * Runs the command as root and returns what it printed. A failure throws an IOException holding
     * the command's error text. An interrupt ends the running process and throws
     * InterruptedException.
     */
    public static String runAsRoot(String command) throws IOException, InterruptedException {
        // Standard error is merged into standard output, so one reader drains both and the error
        // text ends up in the exception.
        final Process process = new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start();
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The output is drained on its own thread while this thread waits. Otherwise a command
        // that prints more than the pipe holds could block before it exits.
        Thread reader = new Thread() {
            @Override
            public void run() {
                try (InputStream in = process.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    // Ends at end of stream, when read returns -1.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        output.write(buffer, 0, n);
                    }
                } catch (IOException ignored) {
                    // the process was ended
                }
            }
        };
        reader.start();
        try {
            int exitCode = process.waitFor();
            // Joining after waitFor ensures all the output is in the buffer before it is turned
            // into a string.
            reader.join();
            if (exitCode != 0) {
                // The trimmed output, error text included, becomes the message.
                throw new IOException(output.toString().trim());
            }
            return output.toString();
        } finally {
            // Runs on every exit, including an interrupt during waitFor or join, so the root
            // process does not outlive a stopped task.
            process.destroy();
        }
    }

    /**
     * The partitions named in /dev/block/platform/{any}/by-name, or null when there are none.
     */
    public static ArrayList<PartitionInfo> readPartitions() throws IOException, InterruptedException {
        // The root shell expands the *, so the by-name folder under every platform controller is
        // listed.
        return readByName("/dev/block/platform/*/by-name");
    }

    /**
     * The partitions named in /dev/block/bootdevice/by-name, or null when there are none.
     */
    public static ArrayList<PartitionInfo> readPartitionsFallback() throws IOException, InterruptedException {
        return readByName("/dev/block/bootdevice/by-name");
    }

    private static ArrayList<PartitionInfo> readByName(String folder) throws IOException, InterruptedException {
        ArrayList<PartitionInfo> partitions = new ArrayList<>();
        // each link is listed as "... name -> /dev/block/device"
        for (String line : runAsRoot("ls -l " + folder).split("\n")) {
            int arrow = line.indexOf(" -> ");
            // Lines without an arrow, such as the total line or folder headers, are skipped. arrow
            // > 0 also excludes a line that starts with the arrow.
            if (arrow > 0) {
                // The name is the last word before the arrow. Example: "lrwxrwxrwx 1 root root 21
                // efs -> /dev/block/mmcblk0p1" gives name efs and device /dev/block/mmcblk0p1.
                String name = line.substring(line.lastIndexOf(' ', arrow - 1) + 1, arrow);
                partitions.add(new PartitionInfo(line.substring(arrow + 4).trim(), name, false));
            }
        }
        // Returns null instead of an empty list, so callers know to try the next source.
        return partitions.isEmpty() ? null : partitions;
    }

    /**
     * The mounted file systems, one entry a line of /proc/mounts.
     */
    public static ArrayList<MountEntry> getMounts() throws IOException, InterruptedException {
        ArrayList<MountEntry> mounts = new ArrayList<>();
        for (String line : runAsRoot("cat /proc/mounts").split("\n")) {
            // Example: "/dev/block/mmcblk0p2 /system ext4 ro 0 0" gives device
            // /dev/block/mmcblk0p2 and mount point /system. Blank lines yield fewer than two
            // fields and are dropped.
            String[] fields = line.trim().split("\\s+");
            if (fields.length > 1) {
                mounts.add(new MountEntry(new File(fields[0]), new File(fields[1])));
            }
        }
        return mounts;
    }
}
