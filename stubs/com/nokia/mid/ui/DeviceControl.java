/*
 * Stand-in for the Nokia UI API, which no registry serves. The vibrator is a device: this one
 * does not shake, it keeps the frequency and duration of the last call.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    private static int frequency;
    private static long duration;

    private DeviceControl()
    {
    }

    public static void startVibra(int freq, long ms)
    {
        frequency = freq;
        duration = ms;
    }
}
