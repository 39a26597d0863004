/*
 * Global counters that other code increments, plus getters that report how much a counter grew
 * since that getter's previous call. Each getter then stores the current count as its new
 * baseline, so two callers of the same getter would split one delta between them.
 */
package de.dorvoria.baitboatremotev2.Helper.BaitBoatCom;

import java.util.Date;

public class DebugStats {

    public static int M3Count;
    public static int GPSCount;
    public static int BytesWritten;
    public static int BytesReceived;
    public static Date LastTMRTick;
    public static int TMRResets;

    // Zustände für deltacount
    public static int _M3Count;
    public static int _GPSCount;
    public static int _BytesWritten;
    public static int _BytesReceived;

    public static int getM3Delta()
    {
        // For example, M3Count 120 with baseline 100 returns 20, and an immediate second call
        // returns 0. The first call ever returns the full count.
        int retVal = M3Count - _M3Count;
        _M3Count = M3Count;

        return retVal;
    }

    public static int getGPSDelta()
    {
        int retVal = GPSCount - _GPSCount;
        _GPSCount = GPSCount;

        return retVal;
    }

    public static int getBWDelta()
    {
        int retVal = BytesWritten - _BytesWritten;
        _BytesWritten = BytesWritten;

        return retVal;
    }

    public static int getBRDelta()
    {
        int retVal = BytesReceived - _BytesReceived;
        _BytesReceived = BytesReceived;

        return retVal;
    }



}
