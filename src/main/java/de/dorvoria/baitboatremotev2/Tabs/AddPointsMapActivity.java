/*
 * Hosts an osmdroid map for collecting and managing saved points. Tapping the map opens a save
 * dialog, and clicking a marker highlights it and offers to make it home. `refreshMap` rebuilds
 * every overlay from the saved points, the selected KML files and the home position, and both
 * dialog callbacks call it. A search box geocodes text to recentre the map, and a record button
 * toggles `TrackRecorder`. A com listener, registered only between `onResume` and `onPause`, draws
 * the track and the boat position as position updates arrive.
 */
package de.dorvoria.baitboatremotev2.Tabs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.dorvoria.baitboatremotev2.CustomDialogs.HomeActionDialog;
import de.dorvoria.baitboatremotev2.CustomDialogs.SavePositionDialog;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComListener;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.IBaitboatComListener;
import de.dorvoria.baitboatremotev2.Helper.Comperator.RunnableWithArg;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.KMLHelper.KMLStorage;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.KMLHelper.TrackRecorder;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedPointsHelper;
import de.dorvoria.baitboatremotev2.Helper.Map.GeoCoderNominationHelper;
import de.dorvoria.baitboatremotev2.Helper.Map.GetGeoPointOverlay;
import de.dorvoria.baitboatremotev2.Helper.Map.MapHelper;
import de.dorvoria.baitboatremotev2.Helper.Navigation.AutoPilotHelper;
import de.dorvoria.baitboatremotev2.R;

import java.io.File;

import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.kml.KmlDocument;
import org.osmdroid.bonuspack.overlays.FolderOverlay;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class AddPointsMapActivity extends Activity {
	private MapView map;
	/**
	 * Counts points saved during this activity instance only; it starts at zero on each creation
	 * and feeds the counter label.
	 */
	private int numAddedPoints = 0;
	/**
	 * Set while a save dialog is showing, so further map taps are ignored until one of the dialog
	 * callbacks clears it.
	 */
	private boolean _popupIsOpen = false;
	/**
	 * Last point selected by a marker click or a save; it is null until then, and the save-as-home
	 * button checks for that.
	 */
	private GeoPoint _highlightedPoint;
	private String _highlightedName;
	
	private GetGeoPointOverlay.IMapGeoPointHandler pointOverlayHandler = new
			GetGeoPointOverlay.IMapGeoPointHandler() {

				@Override
				public void choosedGeoPoint(GeoPoint point) {
					// The E6 values are microdegrees, e.g. 52520000 / 1000000 gives "52.52".
					String longitude = Double.toString(((double)point.getLongitudeE6())/1000000);
					String latitude =  Double.toString(((double)point.getLatitudeE6()) /1000000);

					Toast.makeText(getApplicationContext(),
							"Longitude: " + longitude + " Latitude: " + latitude,
							Toast.LENGTH_SHORT).show();

					addPointPopup(point);
				}

				@Override
				public void markerClicked(GeoPoint point,String title) {
					String text = String.valueOf(point.getLatitude()) + " " + String.valueOf(point.getLongitude());

					Toast.makeText(getApplicationContext(),
							"Spot Action :'"+title+"' | Pos. : " + text,
							Toast.LENGTH_LONG).show();
					
					// The highlight is updated before the dialog opens, because the dialog's home
					// callback reads `_highlightedPoint`, not the point passed in.
					updateHighlightedPointInfo(point, title);
					
					showHomeActionPopup(point, title);
				}

				@Override
				public void clickConfirmed() {
					// A confirmed map click collapses the search box back to its fixed width.
					HandleLookupLocationSearchBox(false);
				}
			};

	// Search Box
	private void HandleLookupLocationSearchBox(boolean fullWidth){
			// Collapsed width in pixels; when expanded, the box takes the window's decor view
			// width.
			int width = 400;
			EditText txtLookupLocation = (EditText) findViewById(R.id.txtLookupLocation);
			// The cast requires the search box to sit directly in a `RelativeLayout`.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) txtLookupLocation.getLayoutParams();

			if(fullWidth) {
				View decorView = getWindow()
						.getDecorView();

				params.width = decorView.getWidth();
			}else{
				params.width = width;
			}
			txtLookupLocation.setLayoutParams(params);
	}
	
	// Point for homePoint set
	private void updateHighlightedPointInfo(GeoPoint point, String title){
		_highlightedPoint = point;
		_highlightedName = title;
		// Four decimals, e.g. latitude 52.520008 is shown as 52.5200.
		String s = String.format("%s - Lat: %.4f - Lon: %.4f", title, point.getLatitude(), point.getLongitude());
		((TextView)findViewById(R.id.txtAPMInfoSelectedPoint)).setText(s);
		((Button)findViewById(R.id.btnAPMSaveAsHome)).setEnabled(true);
	}
	
	private void showHomeActionPopup(GeoPoint point, String title){
		HomeActionDialog homeActionDialog = new HomeActionDialog();
		homeActionDialog.setGeoPoint(point, title).setCallbacks(
				new Runnable() {
					
					@Override
					public void run() {
						// Stores `_highlightedPoint` as home, then starts the drive home only when
						// the autopilot tab activity exists.
						AutoPilotHelper.set_homePosition(_highlightedPoint);
						Toast.makeText(getApplicationContext(),
								"Saved home!", Toast.LENGTH_LONG).show();
						
						if(BaitBoatTabLayoutActivity._activityAP != null)
							BaitBoatTabLayoutActivity._activityAP.startDriveHome();
						
						refreshMap();
					}
				}, 
				
				new Runnable() {
					
					@Override
					public void run() {
						// This callback only shows the toast and redraws; it does not call
						// `set_homePosition` itself.
						Toast.makeText(getApplicationContext(),
								"Saved home!", Toast.LENGTH_LONG).show();
							refreshMap();
					}
				}).show(getFragmentManager(), "HomeActionDialog");
	}

	// point popup
	private void addPointPopup(final GeoPoint point) {
		// Only one save dialog at a time, so a tap while one is open neither opens a second dialog
		// nor adds a temp marker.
		if (_popupIsOpen) return;
		_popupIsOpen = true;

		new SavePositionDialog()
				.setCallbacks(new Runnable() {

					@Override
					public void run() {
						_popupIsOpen = false;
						refreshMap();
					}
				}, new RunnableWithArg() {

					@Override
					public void run() {
						// The dialog passes its result as the first argument.
						SavePositionDialog.SavePositionDialogResult res = (SavePositionDialog.SavePositionDialogResult) getArgs()[0];

						numAddedPoints++;
						String msg = getResources().getString(
								R.string.apm_num_of_added_points)
								+ String.valueOf(numAddedPoints);
						((TextView) findViewById(R.id.txtNumOfAddedPoints))
								.setText(msg);
						
						// The first dialog input becomes the highlight title.
						updateHighlightedPointInfo(res.savedGeoPoint, res.inputs[0]);
						// Both callbacks clear the flag and then call `refreshMap`, which removes
						// the temp marker.
						_popupIsOpen = false;
						refreshMap();
					}
				}).setPosition(String.valueOf(point.getLatitude()),
						String.valueOf(point.getLongitude()))
				.show(getFragmentManager(), "SavePositionDialog");

		// A temporary "Temp" marker shows the tapped spot while the dialog is open; it lasts only
		// until the next `refreshMap` clears the overlays.
		map.getOverlays().add(
				GetGeoPointOverlay.createGeoPointMarker(
						AddPointsMapActivity.this, pointOverlayHandler, point,
						"Temp", false));
		map.invalidate();
	}

	private void refreshMap() {
		SavedPointsHelper.SavePointsContainer savedPoints = SavedPointsHelper.getSavedPoints();
		// Returning here leaves the current overlays, including any temp marker, untouched.
		if (savedPoints == null)
			return;

		// Everything is rebuilt from scratch, starting with the overlay that captures map taps.
		map.getOverlays().clear();

		Overlay overlay = GetGeoPointOverlay.CreateGetGeoPointOverlay(
				AddPointsMapActivity.this, pointOverlayHandler);
		map.getOverlays().add(overlay);
		map.invalidate();

		if (KMLStorage.selectedKMLs != null) {
			map.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			for (String s : KMLStorage.selectedKMLs) {
				File f = new File(s);
				// Paths whose files no longer exist are skipped without notice.
				if (!f.exists())
					continue;

				KmlDocument kmlDocument = new KmlDocument();
				kmlDocument.parseKMLFile(f);
				FolderOverlay kmlOverlay = (FolderOverlay) kmlDocument.mKmlRoot
						.buildOverlay(map, null, null, kmlDocument);

				map.getOverlays().add(kmlOverlay);

			}
		}

		GeoPoint home = AutoPilotHelper.get_homePosition();
		boolean homeShown = false;

		// Points without coordinates are skipped; a saved point equal to home is drawn with the
		// home style instead of getting a second marker.
		for (SavedPointsHelper.SavedPointObject p : savedPoints.getSavedPoints())
			if (p._geoPoint != null) {
				boolean isHome = false;
				if (home != null)
					isHome = p._geoPoint.equals(home);
				homeShown |= isHome;

				map.getOverlays().add(
						GetGeoPointOverlay.createGeoPointMarker(
								AddPointsMapActivity.this, pointOverlayHandler,
								p._geoPoint, p.pointName, isHome));
			}

		// Adds a standalone "Home" marker only when no saved point matched, e.g. when home was set
		// from a point that was never saved.
		if (home != null && !homeShown) {
			map.getOverlays().add(
					GetGeoPointOverlay.createGeoPointMarker(
							AddPointsMapActivity.this, pointOverlayHandler,
							home, "Home", true));
		}

		map.invalidate();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// `requestWindowFeature` must run before `setContentView`.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.add_points_map);
		map = (MapView) this.findViewById(R.id.mapViewAddPoints);
		map.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
		// The initial centre is the boat position known at creation time.
		final GeoPoint currentPosition = BaitBoatComHelper.getCurrentPosition();

		final IMapController mapController = map.getController();
		mapController.setCenter(currentPosition);
		map.setBuiltInZoomControls(true);
		map.setMaxZoomLevel(21);
		mapController.setZoom(17);
		map.setUseDataConnection(true);
		map.setMultiTouchControls(true);

		Handler refresh = new Handler();
		// Centres the map once more 100 ms later, using a freshly read boat position.
		refresh.postDelayed(new Runnable() {
			@Override
			public void run() {
				mapController.setCenter(BaitBoatComHelper.getCurrentPosition());
			}
		}, 100);

		refreshMap();

		Button btnGeoCoords = (Button) findViewById(R.id.btnEnterGeoCoords);
		Button btnOverlays = (Button) findViewById(R.id.btnOverlays);

		btnGeoCoords.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the save dialog at the boat's current position instead of at a tapped
				// point.
				addPointPopup(BaitBoatComHelper.getCurrentPosition());
			}
		});

		btnOverlays.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddPointsMapActivity.this,
						KMLChooseOverlayActivity.class);
				startActivity(intent);
			}
		});
		
		// Setup save as home button
		((Button)findViewById(R.id.btnAPMSaveAsHome)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing happens until a point has been highlighted, although the button is also
				// only enabled by `updateHighlightedPointInfo`.
				if(_highlightedPoint != null)
					showHomeActionPopup(_highlightedPoint, _highlightedName);
			}
		});
		
		// look up location view
		final EditText txtLookupLocation = (EditText) findViewById(R.id.txtLookupLocation);
		
		txtLookupLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// open searchbox
				HandleLookupLocationSearchBox(true);
			}
		});
			
		// resolve search location
		final Runnable lookupLocationRunnable = new Runnable() {
			@Override
			public void run() {
				HandleLookupLocationSearchBox(false);
				final String searchStr = txtLookupLocation.getText().toString();
		
				GeoCoderNominationHelper.ResolveSearchLocation(searchStr, AddPointsMapActivity.this,
													new RunnableWithArg(){

														@Override
														public void run() {
															// The geocoder result may arrive off the UI thread,
															// so the view work is posted back; a null point
															// means the lookup failed.
															final GeoPoint point = (GeoPoint)getArgs()[0];
															
															runOnUiThread(new Runnable() {
																
																@Override
																public void run() {

																	if(point == null){
																	Toast.makeText(AddPointsMapActivity.this, R.string.apm_lookup_Error, Toast.LENGTH_LONG).show();	
																}
																else
																	mapController.setCenter(point);
																}
															});
														}	
													});
			}
		};
		
			txtLookupLocation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			    @Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			        if (actionId == EditorInfo.IME_ACTION_DONE) 
			        	lookupLocationRunnable.run();
			        // Returning false leaves the editor action unconsumed, so the default keyboard
			        // handling still runs.
			        return false;
			    }
			});

			// handle click to location button
			((ImageButton)findViewById(R.id.btnLookupLocation)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					lookupLocationRunnable.run();
				}
			});
			
			// record
			final TextView txtRecordFileName = (TextView)findViewById(R.id.txtRecordText);
			final ImageButton btnStartRecord = ((ImageButton)findViewById(R.id.btnStartRecord));
			btnStartRecord.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					// split behavior
					if(TrackRecorder.getIsRecording()){
						// STOP RECORDING
						TrackRecorder.StopRecordTrack(AddPointsMapActivity.this, txtRecordFileName);
						TrackRecorder.SaveToKml(AddPointsMapActivity.this);
					}
					else{
						// START RECORDING
						TrackRecorder.StartRecordTrack(AddPointsMapActivity.this, txtRecordFileName);
					}

					// update UI
					refreshRecordSection();
				}
			});

		// make sure to update boat position
		_comListener = new IBaitboatComListener() {
			@Override
			public void notifiyPositionChanged(final GeoPoint newPoint) {			
				runOnUiThread(new Runnable() {			
					@Override
					public void run() {
						// The track is drawn before the boat marker is moved, on the UI thread
						// because both calls touch the map view.
						TrackRecorder.DrawToMap(AddPointsMapActivity.this, map);
						MapHelper.UpdateBoatPosition(newPoint, AddPointsMapActivity.this, map);
					}
				});
			}
			
			@Override
			public void connectionStateChanged(boolean newVal) {}
			@Override
			public void notifyUltraSonicRdy(double value) {}
		};
	}
	
	// Handle map updates
	@Override
	public void onResume(){
		super.onResume();
		// Paired with the removal in `onPause`, so the listener is never registered twice; the map
		// is rebuilt to pick up points or KML selections changed elsewhere.
		BaitBoatComListener.addListener(_comListener);
		refreshMap();
		// Recording can continue while the activity is paused, so the label and icon are re-read
		// from `TrackRecorder` on resume.
		refreshRecordSection();
		
	}
	
	@Override
	public void onPause(){
		super.onPause();
		BaitBoatComListener.removeListener(_comListener);
	}

	IBaitboatComListener _comListener = null;

	
	// ui helper
	private void refreshRecordSection(){
		TextView txtRecordFileName = (TextView)findViewById(R.id.txtRecordText);
		ImageButton btnStartRecord = ((ImageButton)findViewById(R.id.btnStartRecord));

		// update UI
		if(TrackRecorder.getIsRecording()){
			txtRecordFileName.setText(String.format("%s %s", getString(R.string.apm_recording_track), TrackRecorder._fileName));
			btnStartRecord.setImageResource(R.drawable.media_playback_stop);
		}
		else{
			txtRecordFileName.setText("");
			btnStartRecord.setImageResource(R.drawable.button_record);
		}
	}
	
	
	
}
