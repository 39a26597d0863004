/*
 * Maps the boat's UI buttons to channel commands. Each nested action class has a static method
 * that either queues a timed task through ManagedBaitBoatActionHelper or sets a channel directly
 * through BaitBoatComHelper. It also has a BindUIButton that finds the button by id and calls that
 * method on click. Pulse values, timings and inversion come from PreferencesHelper and
 * ControllerV2Support and are read on each call, so changed settings take effect on the next
 * press.
 */
package de.dorvoria.baitboatremotev2.Helper.BaitBoatActionHelper;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.ChannelHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.PreferencesHelper;

public class BaitBoatActionHelper {

	public static class Hopper {
		public static class Left {
			public static void QueOpenCommand(Activity act) {
				int timingHopper = ControllerV2Support.Constants.Timings.getTimingHopper();
				// The third argument is the spiral's centre pulse: 465 shifted by the user's trim,
				// the same centre SetSpiral uses. With trim 0 it is 465.
				int val_pulse_start = 465 + PreferencesHelper.EngineSettings.getBaitSpiralTrim();
				// Left normally sends 100 and Right sends 810; when the hopper invert flag is set,
				// the two are swapped.
				ManagedBaitBoatActionHelper.queueTimedTask((byte) ChannelHelper.ChannelConfig.Hopper, ControllerV2Support.Constants.InvertInfo.getInvertHopper() ? 810 : 100, val_pulse_start, (byte) timingHopper);

				if (act != null) Toast.makeText(act, "Queued Hopper Left Command", Toast.LENGTH_LONG).show();
			}

			/**
			 * If the id is not in the Activity's layout, findViewById returns null and setting the
			 * listener throws.
			 */
			public static void BindUIButton(Activity act, int buttonId) {
				Button button = ((Button) act.findViewById(buttonId));
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						QueOpenCommand(act);
					}
				});
			}
		}

		public static class Right {
			public static void QueOpenCommand(Activity act) {
				int timingHopper = ControllerV2Support.Constants.Timings.getTimingHopper();
				int val_pulse_start = 465 + PreferencesHelper.EngineSettings.getBaitSpiralTrim();
				ManagedBaitBoatActionHelper.queueTimedTask((byte) ChannelHelper.ChannelConfig.Hopper, ControllerV2Support.Constants.InvertInfo.getInvertHopper() ? 100 : 810, val_pulse_start, (byte) timingHopper);

				if (act != null) Toast.makeText(act, "Queued Hopper Right Command", Toast.LENGTH_LONG).show();
			}

			public static void BindUIButton(Activity act, int buttonId) {
				Button button = ((Button) act.findViewById(buttonId));
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						QueOpenCommand(act);
					}
				});
			}
		}
	}

	public static class Release {
		public static class Left {
			public static void QueOpenCommand(Activity act) {
				int timingHopper = ControllerV2Support.Constants.Timings.getTimingHopper();

				// Unlike the hopper commands, release commands pass no separate third pulse value.
				ManagedBaitBoatActionHelper.queueTimedTask((byte) ChannelHelper.ChannelConfig.Release, ControllerV2Support.Constants.InvertInfo.getInvertRelease() ? 810 : 100, (byte) timingHopper);

				if (act != null) Toast.makeText(act, "Queued Release Left Command", Toast.LENGTH_LONG).show();
			}

			public static void BindUIButton(Activity act, int buttonId) {
				Button button = ((Button) act.findViewById(buttonId));
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						QueOpenCommand(act);
					}
				});
			}
		}

		public static class Right {
			public static void QueOpenCommand(Activity act) {
				int timingHopper = ControllerV2Support.Constants.Timings.getTimingHopper();
				ManagedBaitBoatActionHelper.queueTimedTask((byte) ChannelHelper.ChannelConfig.Release, ControllerV2Support.Constants.InvertInfo.getInvertRelease() ? 100 : 810, (byte) timingHopper);

				if (act != null) Toast.makeText(act, "Queued Release Right Command", Toast.LENGTH_LONG).show();
			}

			public static void BindUIButton(Activity act, int buttonId) {
				Button button = ((Button) act.findViewById(buttonId));
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						QueOpenCommand(act);
					}
				});
			}
		}
	}

	public static class Light {
		public static class SwitchOff {
			public static void QueOpenCommand(Activity act) {
				// The local channel state is set to 50 before the command is queued, so readers of
				// ChannelStates see the new value at once; the array index is the channel number
				// minus one.
				BaitBoatComHelper.ChannelStates[ChannelHelper.ChannelConfig.Light - 1] = 50;
				ManagedBaitBoatActionHelper.queueTimedTask((byte) ChannelHelper.ChannelConfig.Light, 820, 50, (byte) 10);
				if (act != null) Toast.makeText(act, "Queued Command", Toast.LENGTH_LONG).show();
			}

			public static void BindUIButton(Activity act, int buttonId) {
				Button button = ((Button) act.findViewById(buttonId));
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						QueOpenCommand(act);
					}
				});
			}
		}
	}

	public static class Various {
		public static class PowerLed {
			public static void QueOnOffCommand(Activity act) {
				int timingPowerLED = ControllerV2Support.Constants.Timings.getTimingPowerLED();
				// Uses the release channel and its invert flag, with the power LED timing from
				// ControllerV2Support.
				ManagedBaitBoatActionHelper.queueTimedTask((byte) ChannelHelper.ChannelConfig.Release, ControllerV2Support.Constants.InvertInfo.getInvertRelease() ? 810 : 100, (byte) timingPowerLED);
				if (act != null) Toast.makeText(act, "Queued Command", Toast.LENGTH_LONG).show();
			}

			public static void BindUIButton(final Activity act, final int buttonId) {
				Button button = ((Button) act.findViewById(buttonId));
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// After queuing, the button is disabled and a Handler on the click's
						// thread re-enables it 1000 ms later, so taps during that second queue
						// nothing more.
						QueOnOffCommand(act);
						((Button) act.findViewById(buttonId)).setEnabled(false);
						(new Handler()).postDelayed(new Runnable() { public void run() { ((Button) act.findViewById(buttonId)).setEnabled(true); } }, 1000);
					}
				});
			}
		}

		public static class CamSystem {
			public static class CamState {
				public static void QueOnOffCommand(Activity act) {
					// Queues pulse 0 on the cam light channel; CamLight below queues 1024 on the
					// same channel.
					ManagedBaitBoatActionHelper.queueTimedTask((byte) ChannelHelper.ChannelConfig.CamLight, 0, (byte) 10);
					if (act != null) Toast.makeText(act, "Queued Command", Toast.LENGTH_LONG).show();
				}

				public static void BindUIButton(final Activity act, int buttonId) {
					Button button = ((Button) act.findViewById(buttonId));
					button.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							QueOnOffCommand(act);
						}
					});
				}
			}

			public static class CamLight {
				public static void QueOnOffCommand() {
					ManagedBaitBoatActionHelper.queueTimedTask((byte) ChannelHelper.ChannelConfig.CamLight, 1024, (byte) 10);
				}

				/**
				 * Takes a View rather than an Activity, so it can bind a button inside any
				 * inflated layout; no toast is shown.
				 */
				public static void BindUIButton(View v, int buttonId) {
					Button button = ((Button) v.findViewById(buttonId));
					button.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							QueOnOffCommand();
						}
					});
				}
			}

			public static class CamSelect {
				/**
				 * false sends pulse 100 and true sends 900, set directly rather than queued.
				 */
				public static void SetSelected(boolean val) {
					if (!val)
						BaitBoatComHelper.SetChannel(ChannelHelper.ChannelConfig.CamSelect, 100);
					else
						BaitBoatComHelper.SetChannel(ChannelHelper.ChannelConfig.CamSelect, 900);
				}

				public static void BindUIButton(Activity act, int buttonId) {
					Button toggle = ((Button) act.findViewById(buttonId));
					toggle.setOnClickListener(new View.OnClickListener() {
						// The toggle state lives only in this listener and starts at false: the
						// first click sends 100, the second 900, and so on.
						boolean selected = false;

						@Override
						public void onClick(View v) {
							SetSelected(selected);
							selected = !selected;
						}
					});
				}
			}
		}

		public static class BackupBattery {
			public static void SetSelected(boolean val) {
				if (!val)
					BaitBoatComHelper.SetChannel(ChannelHelper.ChannelConfig.Backup, 820);
				else
					BaitBoatComHelper.SetChannel(ChannelHelper.ChannelConfig.Backup, 50);
			}

			/**
			 * Reads the last stored backup channel pulse. Normally 512 or more means main, and
			 * with the swap setting on 512 or less means main, so exactly 512 counts as main
			 * either way.
			 */
			public static boolean isMainSelected() {
				boolean isSelected = false;

				if (PreferencesHelper.EngineSettings.getSwapMainBackup())
					isSelected = BaitBoatComHelper.ChannelStates[ChannelHelper.ChannelConfig.Backup - 1] <= 512;
				else
					isSelected = BaitBoatComHelper.ChannelStates[ChannelHelper.ChannelConfig.Backup - 1] >= 512;

				return isSelected;
			}

			public static void BindUIButton(Activity act, int buttonId) {
				Button toggle = ((Button) act.findViewById(buttonId));
				toggle.setOnClickListener(new View.OnClickListener() {
					// Same toggle pattern as CamSelect: the first click sends 820 and the next
					// sends 50.
					boolean selected = false;

					@Override
					public void onClick(View v) {
						SetSelected(selected);
						selected = !selected;
					}
				});
			}
		}
	}

	public static class BaitSpiral {
		public static void SetSpiral(int spiralPosition) {
			int[] spiralRange;
			// The spiral range is 235 either side of the trimmed centre, so with trim 0 it runs
			// from 230 to 700.
			int targetVal = 465 + PreferencesHelper.EngineSettings.getBaitSpiralTrim();
			spiralRange = new int[]{targetVal - 235, targetVal + 235};

			// Pulse width per percent of spiral position
			float stepsize = (spiralRange[1] - spiralRange[0]) / 100.0F;
			// Position is a percentage. With trim 0 the step is 4.7, so 50 gives 230 + 235 = 465
			// and 100 gives 700; values outside 0 to 100 are not clamped.
			int val_pulse_target = spiralRange[0] + (int) (stepsize * spiralPosition);

			Log.d("Spiral", "set to:" + String.valueOf(val_pulse_target));
			ManagedBaitBoatActionHelper.queueTimedTask((byte) ChannelHelper.ChannelConfig.Hopper, val_pulse_target, val_pulse_target, (byte) 10);
		}
	}
}
