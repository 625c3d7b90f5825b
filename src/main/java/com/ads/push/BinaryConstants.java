/*
 * A holder for one shared string constant about storage devices.
 */
package com.ads.push;

public class BinaryConstants {

    /**
     * Part of the path of the phone's internal storage block devices.
     */
    public static final String DEVICE_KEYWORD = "mmcblk";
}
