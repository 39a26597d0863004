package de.dorvoria.baitboatremotev2.Helper.BaitBoatCom;

import android.app.Application;

import java.util.Date;

public class BaitBoatTMRWatchdog extends Application {

    // ChannelTMR rebooten, falls er länger als 1 Sekunde her war

    public static void SanitizeChannelTMR() {

        // falls seit 1 Sekunden keine änderung

        long diff = new Date().getTime() - DebugStats.LastTMRTick.getTime();
        // Integer division truncates, so the restart fires only after 2000 ms without a tick; 1999
        // ms gives 1 and passes. LastTMRTick must be set before this runs.
        long diffInSeconds = (diff / 1000);
        if (diffInSeconds > 1) {

            // Watchdog hat angeschlagen
            DebugStats.TMRResets++;
            BaitBoatComHelper.startChannelTMR();
        }
    }
}
