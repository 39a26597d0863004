/*
 * Plain data holder for one queued timed channel action, with all fields public.
 */
package de.dorvoria.baitboatremotev2.Helper.BaitBoatActionHelper;

import java.util.Date;

public class ManagedActionInformation {
	public boolean done;
	public byte channel;
	public byte taskId[];
	public byte value[];
	public byte reset_value[];
	public Date timeInserted;
	public byte ticks;
}
