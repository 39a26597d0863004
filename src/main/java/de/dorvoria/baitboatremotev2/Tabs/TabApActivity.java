/*
 * Runs the autopilot tab. The static curApStatus mode decides what startRoute begins and what
 * doPid does. onCreate sets up the map, the start, home and stop buttons, and a timer that runs
 * doPid and redraws the boat on the UI thread. In AUTODRIVE, routeActions and curPointIndex walk
 * through the chosen route: HandleBaitBoatFunctions plays runs of action points, and each
 * navigation point goes to AutoPilotHelper as a target until its target circle is hit.
 * bindListView rebuilds routeActions from the route selected in TabCurRouteHelper, and a route
 * start does nothing while routeActions is still null.
 */
package de.dorvoria.baitboatremotev2.Tabs;

import android.app.Activity;
import android.app.TabActivity;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import de.dorvoria.baitboatremotev2.CustomDialogs.ApStartRouteDialog;
import de.dorvoria.baitboatremotev2.CustomDialogs.HomeButtonDialog;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatActionHelper.BaitBoatActionHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComListener;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.ChannelHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.IBaitboatComListener;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedRoutesHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedRoutesHelper.SavedRouteObject;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedRoutesHelper.SavedRoutePointObject;
import de.dorvoria.baitboatremotev2.Helper.Map.MapHelper;
import de.dorvoria.baitboatremotev2.Helper.Navigation.AutoPilotHelper;
import de.dorvoria.baitboatremotev2.Helper.Navigation.AutoPilotHelper.NavigationState;
import de.dorvoria.baitboatremotev2.Helper.Navigation.PIDHelper;
import de.dorvoria.baitboatremotev2.Helper.UIGroupHelper.APPidSettingsUI;
import de.dorvoria.baitboatremotev2.R;
import de.dorvoria.baitboatremotev2.joystick.UltraSonicIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;

public class TabApActivity extends Activity {

	/**
	 * Target for DRIVE_STEERING, projected 400 along the autocorrect heading from where the boat
	 * was when steering began.
	 */
	private GeoPoint _steeringTargetPoint;

	MapView map;
	private Timer _timer = null;
	/**
	 * Index into routeActions of the point being worked on. The start button asks
	 * restart-or-continue only when this is non-zero.
	 */
	public int curPointIndex;

	/**
	 * Points of the selected route, rebuilt on every bindListView call; stays null until
	 * bindListView first finds a route.
	 */
	ArrayList<SavedRoutePointObject> routeActions;

	/**
	 * Static, so the mode lives outside any one activity instance; doPid reads it on every timer
	 * tick and the click handlers change it.
	 */
	public static AutopilotMode curApStatus = AutopilotMode.IDLE;
	
	public enum AutopilotMode {
		IDLE,
		DRIVE_STEERING,
		AUTODRIVE,
		DRIVE_HOME
	};

	/* Starts driving according to the current autopilot mode. */
	public void startRoute() {
		// Only DRIVE_STEERING and AUTODRIVE give AutoPilotHelper a target here. DRIVE_HOME only
		// shows a toast, because startDriveHome sets its own target.
		switch (curApStatus) {
		case IDLE:
			Toast.makeText(TabApActivity.this, "Nothing to do.",
					Toast.LENGTH_SHORT).show();
			break;
		case DRIVE_STEERING:
			// start steering
			GeoPoint point = BaitBoatComHelper.getCurrentPosition();
			// osmdroid's destinationPoint takes metres and degrees, so a heading of 90 gives a
			// point 400 m east of the boat.
			_steeringTargetPoint = point.destinationPoint(
					400,
					BaitBoatComHelper.getAutocorrectHeading());
			AutoPilotHelper.startDriveToTarget(_steeringTargetPoint,
						BaitBoatComHelper.getCurrentPosition());
			map.getController().setCenter(BaitBoatComHelper.getCurrentPosition());
			// Clearing the overlays removes the route drawing, so only the red line from boat to
			// steering target stays on the map.
			map.getOverlays().clear();
			PathOverlay mPathOverlay = new PathOverlay(Color.RED, this);
			mPathOverlay.addPoint(BaitBoatComHelper.getCurrentPosition());
			mPathOverlay.addPoint(_steeringTargetPoint);
			map.getOverlays().add(mPathOverlay);
			Toast.makeText(TabApActivity.this, "Started drive stearing.",
					Toast.LENGTH_SHORT).show();
			break;
		case AUTODRIVE:
			Toast.makeText(TabApActivity.this, "Started Route.",
				Toast.LENGTH_SHORT).show();

			// start route
			if (routeActions != null) {
				// Restarts from the first point. HandleBaitBoatFunctions then plays any leading
				// action points and leaves the index on the first navigation point, or on the last
				// point if all are actions.
				curPointIndex = 0;
				HandleBaitBoatFunctions();
				GeoPoint sPosition = BaitBoatComHelper.getCurrentPosition();
				// For a route [action, action, nav], the index ends at 2 and the boat drives to
				// that point. For a route of actions only, no target is set.
				if (routeActions.get(curPointIndex).isAction <= 0)
					AutoPilotHelper.startDriveToTarget(routeActions
							.get(curPointIndex).getGeoPoint(), sPosition);
			}
			break;
		case DRIVE_HOME:
			Toast.makeText(TabApActivity.this, "Started drive Home.",
						Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	/* Drive home button pressed. */
	public void startDriveHome() {

		//switch to the first tab
		TabHost tabHost = ((TabActivity) getParent()).getTabHost();
		tabHost.setCurrentTab(0);
		if (AutoPilotHelper.get_homePosition() != null) {
			Toast.makeText(TabApActivity.this, "Started drive home!",
					Toast.LENGTH_SHORT).show();
			curApStatus = AutopilotMode.DRIVE_HOME;
			// Clears the stop flag so driving is allowed again, and resets the PID controllers so
			// they don't keep state from an earlier leg.
			BaitBoatComHelper.StopDriving = false;
			PIDHelper.reset_PIDs();
			AutoPilotHelper.startDriveToTarget(AutoPilotHelper.get_homePosition(),
					BaitBoatComHelper.getCurrentPosition(), true);
		} else
			Toast.makeText(TabApActivity.this, "Homeposition is not set!",
					Toast.LENGTH_SHORT).show();
	}

	/* Starts steering. */
	public void startSteering() {
		//switch to the first tab
		TabHost tabHost = ((TabActivity) getParent()).getTabHost();
		tabHost.setCurrentTab(0);
		// Mode and stop flag must be set before startRoute, which picks its branch from
		// curApStatus.
		curApStatus = AutopilotMode.DRIVE_STEERING;
		BaitBoatComHelper.StopDriving = false;
		startRoute();
	}
	
	/* Stoped steering */
	public void stopedSteering() {
		// Called by the stop button, and by doPid when a steering target or the last route point
		// is reached. With the mode at IDLE, later doPid ticks do nothing.
		curApStatus = AutopilotMode.IDLE;
		BaitBoatComHelper.SetChannel(ChannelHelper.ChannelConfig.Drive1, 512);
		BaitBoatComHelper.SetChannel(ChannelHelper.ChannelConfig.Drive2, 512);
	}
	
	private void initiateHomePopupWindow() {
		// The callback reaches the tab through the static reference set in onCreate, not through
		// this instance directly.
		new HomeButtonDialog().setCallback(new Runnable() {
			@Override
			public void run() {
				// start driving home
				BaitBoatTabLayoutActivity._activityAP.startDriveHome();
			}
		}).show(getFragmentManager(), "HomeButtonDialog");
	
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_tablayout_ap);

		// Publishes this instance so dialogs and other tabs can call into it, e.g. startDriveHome.
		BaitBoatTabLayoutActivity._activityAP = this;

		// setup map
		map = (MapView) findViewById(R.id.mapViewAp);
		map.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
		GeoPoint gPt = BaitBoatComHelper.getCurrentPosition();
		IMapController controller = map.getController();
		controller.setCenter(gPt);
		map.setBuiltInZoomControls(true);
		map.setMaxZoomLevel(21);
		controller.setZoom(17);
		map.setUseDataConnection(true);
		map.setMultiTouchControls(true);
	
		final ImageButton btnAPStartDriving = (ImageButton) findViewById(R.id.imgButtonStartDrive);
		btnAPStartDriving.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Fresh start: sets AUTODRIVE and calls startRoute, which resets curPointIndex to
				// 0.
				Runnable selectedStart = new Runnable() {
					@Override
					public void run() {
						// start driving
						curApStatus = AutopilotMode.AUTODRIVE;
						BaitBoatComHelper.StopDriving = false;
						startRoute();
					}
				};
				
				// A non-zero index means a route was already under way. The dialog's first
				// callback continues with the current index and target kept; the second is a full
				// restart.
				if (curPointIndex == 0)
					selectedStart.run();
				else {
					// Restart or Continue, popup dialog
					new ApStartRouteDialog().setCallbacks(new Runnable() {
						@Override
						public void run() {
							// continue route
							curApStatus = AutopilotMode.AUTODRIVE;
							BaitBoatComHelper.StopDriving = false;
						}
					}, selectedStart).show(getFragmentManager(), "StartRestartRoute");
				}

				// Runs as soon as the dialog is shown, not after the user picks, so the PIDs are
				// reset on every path.
				PIDHelper.reset_PIDs();
			}
		});
		
		final ImageButton btnAPHome = (ImageButton) findViewById(R.id.btnAPHome);
		btnAPHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//popup dialog!
				initiateHomePopupWindow();
			}
		});

		final ImageButton btnAPStopDriving = (ImageButton) findViewById(R.id.btnAPStop);
		btnAPStopDriving.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// stop driving!
				curApStatus = AutopilotMode.IDLE;
				stopedSteering();
				// stopedSteering leaves StopDriving untouched, so the toast reports the flag's
				// value as it was already set.
				Toast
						.makeText(
								TabApActivity.this,
								(BaitBoatComHelper.StopDriving) ? "Stopped driving!"
										: "Allowed Driving", Toast.LENGTH_SHORT)
						.show();
			}
		});
		
		// add ultrasonic indicator
		UltraSonicIndicator surface = (UltraSonicIndicator) findViewById(R.id.surfaceViewUltraSonicIndicator);
		// The indicator handles its own touches; it is drawn above the map with a transparent
		// background.
		surface.setOnTouchListener(surface);
		surface.setZOrderOnTop(true);
		surface.getHolder().setFormat(PixelFormat.TRANSPARENT);

		
		// add com listener
		_comListener = new IBaitboatComListener() {
			@Override
			public void notifyUltraSonicRdy(final double val) {
				runOnUiThread( new Runnable() {
					@Override
					public void run() {
						UltraSonicIndicator surface = (UltraSonicIndicator) findViewById(R.id.surfaceViewUltraSonicIndicator);
						surface.setSonicValue((float) val);
					}
				});
			}

			@Override
			public void connectionStateChanged(boolean conState) {
			}

			@Override
			public void notifiyPositionChanged(GeoPoint position) {
				
			}
		};

		// setup timer task to refresh map and calculate steering
		if (_timer == null) {
			_timer = new Timer();
			_timer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							doPid();
							// update boat position on the map
							MapHelper.UpdateBoatPosition(BaitBoatComHelper.getCurrentPosition(), TabApActivity.this, map);
						}
					});
				}
			}, 100, 500);
		}
	}
	
	/**
	 * Each check is separate, so one string can trigger more than one branch. A spiral suffix that
	 * isn't a whole number makes parseInt throw NumberFormatException.
	 */
	protected void HandleBaitBoatAction(String actionString) {
		if (actionString.equals(SavedRoutesHelper.Action_OpenRight)) {
			BaitBoatActionHelper.Release.Right.QueOpenCommand(null);
		}
		
		if (actionString.equals(SavedRoutesHelper.Action_OpenLeft)) {
			BaitBoatActionHelper.Release.Left.QueOpenCommand(null);
		}

		if (actionString.equals(SavedRoutesHelper.Action_HopperLeft)) {
			BaitBoatActionHelper.Hopper.Left.QueOpenCommand(null);
		}

		if (actionString.equals(SavedRoutesHelper.Action_HopperRight)) {
			BaitBoatActionHelper.Hopper.Right.QueOpenCommand(null);
		}
		
		if (actionString.equals(SavedRoutesHelper.Action_LightSwitchOff)) {
			BaitBoatActionHelper.Light.SwitchOff.QueOpenCommand(null);
		}
		
		if (actionString.equals(SavedRoutesHelper.Action_PowerLedOn)) {
			BaitBoatActionHelper.Various.PowerLed.QueOnOffCommand(null);
		}
		
		if (actionString.startsWith(SavedRoutesHelper.Action_SpiralLeft)) {
			int left = Integer.parseInt( actionString.substring(SavedRoutesHelper.Action_SpiralLeft.length()) );
			// A suffix of 40 gives 50 - 20 = 30. Integer division drops the remainder, so 41 also
			// gives 30.
			BaitBoatActionHelper.BaitSpiral.SetSpiral( 50 - left / 2 );
		}
		
		if (actionString.startsWith(SavedRoutesHelper.Action_SpiralRight)) {
			int right = Integer.parseInt( actionString.substring(SavedRoutesHelper.Action_SpiralRight.length()) );
			// A suffix of 40 gives 50 + 20 = 70; the stop action below always sends 50.
			BaitBoatActionHelper.BaitSpiral.SetSpiral( 50 + right / 2 );
		}
		
		if (actionString.startsWith(SavedRoutesHelper.Action_SpiralStop)) {
			BaitBoatActionHelper.BaitSpiral.SetSpiral( 50 );
		}
		
		
	}
	
	// plays all actions on a stop until next navigation point.
	protected void HandleBaitBoatFunctions() {
		// Requires routeActions to be non-empty and curPointIndex in range. For [A, A, N] from
		// index 0, it plays both actions and stops at 2. For actions only, it plays them all and
		// stays on the last index.
		while (true) {
			SavedRoutePointObject curRoutePoint = routeActions.get(curPointIndex);
			if (curRoutePoint.isAction > 0) {
				HandleBaitBoatAction(curRoutePoint.action);
				// jump to next point;
				if (curPointIndex + 1 == routeActions.size()) {
					// execute actions until there is no more point.
					break;
				} else {
					curPointIndex++;
				}
			}
			else
				break;
		}
	}
	
	/**
	 * Start of the current leg: walks back from the point before curPointIndex to the nearest
	 * navigation point. For [N0, A1, N2] at index 2, i=1 is skipped and N0 is returned. With no
	 * earlier navigation point, it uses the boat's position.
	 */
	GeoPoint getLatestRouteNavPoint() {
		GeoPoint lastPoint = BaitBoatComHelper.getCurrentPosition();
		if (curPointIndex-1 >= 0) {
			int iterateFrom = curPointIndex-1;
			for (int i = iterateFrom; i >= 0; i-- ) {
				SavedRoutePointObject curRoutePoint = routeActions.get(i);
				if (curRoutePoint.isAction <= 0) {
					return curRoutePoint.getGeoPoint();
				}
			}
		}
		return lastPoint;
	}

	protected void doPid() {
		// calculate steering stuff
		switch (curApStatus) {
		case IDLE:
			break;
		case DRIVE_STEERING:
			bindListView();
			// stopedSteering sets IDLE, but driveToTarget is still called once more on this tick.
			if (AutoPilotHelper._curNavState == NavigationState.STATE_HIT_TARGET_CIRCLE) {
				stopedSteering();
			}
			AutoPilotHelper.driveToTarget();
			break;
		case AUTODRIVE:
			bindListView();
			// On reaching a point, moves to the next one, plays its actions, and starts the next
			// leg from the previous navigation point rather than from the boat. At the last point
			// it stops instead.
			if (AutoPilotHelper._curNavState == NavigationState.STATE_HIT_TARGET_CIRCLE) {
				if (curPointIndex + 1 < routeActions.size()) {
					curPointIndex++;
					HandleBaitBoatFunctions();
					GeoPoint sPosition = getLatestRouteNavPoint();
					if (routeActions.get(curPointIndex).isAction <= 0)
						AutoPilotHelper.startDriveToTarget(routeActions.get(curPointIndex).getGeoPoint(),
								sPosition);
						PIDHelper.reset_PIDs();
				} else 
					stopedSteering();
			}
			AutoPilotHelper.driveToTarget();
			break;
		case DRIVE_HOME:
			// Reaching home resets the PIDs and returns to IDLE without calling stopedSteering, so
			// the drive channels are not set here; the list view is not refreshed in this mode
			// either.
			if (AutoPilotHelper._curNavState == NavigationState.STATE_HIT_TARGET_CIRCLE) {
				PIDHelper.reset_PIDs();
				curApStatus = AutopilotMode.IDLE;
			}
			AutoPilotHelper.driveToTarget();
			break;
		default:
			break;
	
		}
	}

	public void StartAp() {
		// The list must be bound first so routeActions is filled before setupUI draws the route
		// overlay.
		bindListView();
		setupUI();
	}

	public void setupUI() {
		map.getController().setCenter(BaitBoatComHelper.getCurrentPosition());
		map.getOverlays().clear();
		MapHelper.addRouteOverlayToMap(this, map, routeActions);
	}

	/**
	 * The keys "train", "from" and "to" are the ones the adapter maps to the three cells; the
	 * first call builds the header row.
	 */
	void addItemToHashMap(String name, String from, String to,
			ArrayList<HashMap<String, String>> addToThis) {
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("train", name);
		item.put("from", from);
		item.put("to", to);
		addToThis.add(item);
	}

	public void bindListView() {
		// If no route is selected, both the list and routeActions keep their previous contents.
		SavedRouteObject curRoute = SavedRoutesHelper.GetRouteById(TabCurRouteHelper._curRouteId);
		if (curRoute != null) {
			final ArrayList<UUID> DisplayUUIDs = new ArrayList<UUID>();
			// Obtain handles to UI objects
			ListView mListView = (ListView) findViewById(R.id.lstApRouteActions);
			// Initialize data
			final ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
			addItemToHashMap("Name", "Aktion", "Entfernung(m)", mList);
			// Captures the current point's identifier before routeActions is replaced. A random
			// UUID matches no point, so no row gets the arrow, as when the index lies past the end
			// of a shorter route chosen since.
			UUID curNode = (routeActions != null && curPointIndex < routeActions.size()) ? routeActions.get(curPointIndex)._identifier : UUID.randomUUID(); 
			
			// A new list on each call, so changes to the selected route show up on the next timer
			// tick.
			routeActions = new ArrayList<SavedRoutePointObject>();
			for (SavedRoutePointObject p : curRoute.getRouteGeoPoints()) {
				routeActions.add(p);
				String name = (p.description != null) ? p.description : "N/A";
				String action = p.action;
				String distance = "-";
				// Distance is shown only for points that have a position and whose action is null
				// or "drive"; for all others it stays "-".
				if (p.getGeoPoint() != null && (p.action == null || p.action.equals("drive"))) {
					GeoPoint curPosition = BaitBoatComHelper.getCurrentPosition();
					distance = String.valueOf( curPosition.distanceTo(p.getGeoPoint()) ) + "m";
				}
				name = ((p._identifier.equals(curNode)) ? " ->" : "") + name;
				// add to list
				addItemToHashMap(name, action,
						distance, mList);
				DisplayUUIDs.add(p._identifier);
			}
	
			SimpleAdapter adapter = new SimpleAdapter(this, mList,
					R.layout.points_table_row, new String[] { "train", "from",
							"to" }, new int[] { R.id.TRAIN_CELL, R.id.FROM_CELL,
							R.id.TO_CELL }) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// Get the current row View normally
					View row = super.getView(position, convertView, parent);
					// Row 0 is the header, while refIndex counts points from 0. With the current
					// point at index 2, rows 0 to 2 (the header and the first two points) are
					// green. With no match, refIndex stays 0 and only the header is green.
					int refIndex = 0;
					for (int i = 0; i < DisplayUUIDs.size(); i++) {
						if (DisplayUUIDs.get(i).equals( curNode ))
							refIndex = i;
					}
	
					// highlight the rows up to the current node
					if (refIndex >= position) {
						row.setBackgroundColor(Color.rgb(165, 212, 101));
					} else {
						row.setBackgroundColor(Color.rgb(94, 94, 94));
					}
	
					return row;
				};
			};
	
			// Bind to our new adapter.
			mListView.setAdapter(adapter);	
		}
	}

	/**
	 * Created in onCreate and added or removed in onResume and onPause.
	 */
	IBaitboatComListener _comListener;
	@Override
	public void onResume() {
		super.onResume();
		// bind pid stuff
		Button btnIncThrAp = (Button) this.findViewById(R.id.btnIncThrAp);
		Button btnDecThrAp = (Button) this.findViewById(R.id.btnDecThrAp);
		TextView txtThrottleAp = (TextView) this
				.findViewById(R.id.txtThrottleAp);
		CheckBox chkUseBatPidAp = (CheckBox) this
				.findViewById(R.id.chkUseBatPidAp);
		CheckBox chkApAutoPid = (CheckBox) this
				.findViewById(R.id.chkApAutoPid);
		// The PID controls are bound again on every resume.
		APPidSettingsUI.BindUI(btnIncThrAp, btnDecThrAp, txtThrottleAp,
				chkUseBatPidAp, chkApAutoPid);
		
		BaitBoatComListener.addListener(_comListener);
		
		((UltraSonicIndicator) findViewById(R.id.surfaceViewUltraSonicIndicator)).setVisibility(View.VISIBLE);
		((UltraSonicIndicator) findViewById(R.id.surfaceViewUltraSonicIndicator)).bringToFront();
		
		// Drawing is delayed 200 ms, until after the indicator has been made visible and brought
		// to the front.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				UltraSonicIndicator surface = (UltraSonicIndicator) findViewById(R.id.surfaceViewUltraSonicIndicator);
				surface.drawThat();
			}
		}, 200);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The timer keeps running here, so doPid goes on steering the boat while another tab is
		// shown.
		BaitBoatComListener.removeListener(_comListener);
		((UltraSonicIndicator) findViewById(R.id.surfaceViewUltraSonicIndicator)).setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A recreated tab starts its own timer in onCreate.
		_timer.cancel();
	}
}
