package de.dorvoria.baitboatremotev2.Helper.BaitBoatActionHelper;

import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.ChannelHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Queue of timed channel tasks ('t' frames). Each task is sent again until the boat confirms its
 * id ("$t", see InputFIFO.getTaskConfirmation) or until it is older than TASK_TIMEOUT_MS.
 */
public class ManagedBaitBoatActionHelper {

    private static final long TASK_TIMEOUT_MS = 3000;
    private static final long RESEND_INTERVAL_MS = 200;

    private static final List<ManagedActionInformation> _tasks = new ArrayList<ManagedActionInformation>();
    private static final Random _random = new Random();
    private static Timer _resendTmr = null;

    /**
     * Resets the channel to the value it has now in BaitBoatComHelper.ChannelStates.
     */
    public static void queueTimedTask(byte channel, int value, byte ticks) {
        queueTimedTask(channel, value, BaitBoatComHelper.ChannelStates[channel - 1], ticks);
    }

    /**
     * Sets the channel to value for ticks, then to resetValue.
     */
    public static synchronized void queueTimedTask(byte channel, int value, int resetValue, byte ticks) {
        ManagedActionInformation task = new ManagedActionInformation();
        task.channel = channel;
        task.value = getTimingBytes(channel, value);
        task.reset_value = getTimingBytes(channel, resetValue);
        task.ticks = ticks;
        task.taskId = new byte[2];
        _random.nextBytes(task.taskId);
        task.timeInserted = new Date();
        _tasks.add(task);

        sendTask(task);

        if (_resendTmr == null) {
            _resendTmr = new Timer();
            _resendTmr.schedule(new TimerTask() {
                @Override
                public void run() {
                    resendOpenTasks();
                }
            }, RESEND_INTERVAL_MS, RESEND_INTERVAL_MS);
        }
    }

    /**
     * taskCode is the id the boat echoes; taskType and address are not needed to find the task.
     */
    public static synchronized void markTaskAsDone(byte taskType, byte[] address, byte[] taskCode) {
        for (ManagedActionInformation task : _tasks) {
            if (Arrays.equals(task.taskId, taskCode))
                task.done = true;
        }
    }

    private static synchronized void resendOpenTasks() {
        long now = new Date().getTime();
        Iterator<ManagedActionInformation> it = _tasks.iterator();
        while (it.hasNext()) {
            ManagedActionInformation task = it.next();
            if (task.done || now - task.timeInserted.getTime() > TASK_TIMEOUT_MS)
                it.remove();
            else
                sendTask(task);
        }

        // Nothing left to resend: stop until the next task is queued.
        if (_tasks.isEmpty()) {
            _resendTmr.cancel();
            _resendTmr = null;
        }
    }

    private static void sendTask(ManagedActionInformation task) {
        BaitBoatComHelper.sendToggleCommand(task.channel, task.value, task.reset_value, task.ticks, task.taskId);
    }

    // The two timing bytes of a single channel frame ('n', timing high, timing low, checksum).
    private static byte[] getTimingBytes(byte channel, int value) {
        byte[] frame = ChannelHelper.GetBytesToSend(channel, value);
        return new byte[]{frame[1], frame[2]};
    }
}
