/*
 * Launch screen that initialises the shared helpers for communication, config, saved routes and
 * saved points with this activity. It sets the preferences context and shows the joystick surface.
 * The options menu opens CurvesConfig for a result. onActivityResult uses the request codes to
 * decide what happens next: connect to the chosen device, close when Bluetooth stays off, or show
 * a dialog when curves or the sensor activity finish with RESULT_OK.
 */
package de.dorvoria.baitboatremotev2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import de.dorvoria.baitboatremotev2.BluethoothConnection.DeviceListActivity;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.ConfigHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.PreferencesHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedPointsHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedRoutesHelper;
import de.dorvoria.baitboatremotev2.Helper.Navigation.NavigationTest;
import de.dorvoria.baitboatremotev2.joystick.PaintSurface;

public class MainActivity extends Activity {
    PaintSurface mPaintSurface;
    private int isInPairingMode = 0;
    
    private void Alert(String title, String message)
	{
		AlertDialog a = new AlertDialog.Builder(this).create();
		a.setTitle(title);
		a.setMessage(message);
		a.show();
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        
        return true;
    }
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Only action_curves is handled here and returns true; every other item goes to super.
        switch (item.getItemId()) {
        
        case R.id.action_curves:
	        startActivityForResult(
		            new Intent(this, CurvesConfig.class),
		            MainActivity.REQUEST_CURVES_CONFIG);
	        break;
	        
        default:
	        return super.onOptionsItemSelected(item);
		}
        
        return true;
    }
	
    /**
     * Codes that onActivityResult uses to tell results apart; DebugActivity also uses 3 for
     * CurvesConfig.
     */
    public static final int REQUEST_CONNECT_DEVICE = 1;
    public static final int REQUEST_ENABLE_BT = 2;
    public static final int REQUEST_CURVES_CONFIG = 3;
    public static final int REQUEST_SENSOR_ACTIVITY = 4;
    
	
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	NavigationTest.Test();
    	
    	BaitBoatComHelper.initComHelper(this);
    	ConfigHelper.initConfigHelper(this);
    	// The routes helper is initialised before getCurRoutes reads the routes.
    	SavedRoutesHelper.initRoutesHelper(this);
    	SavedPointsHelper.initPointsHelper(this);
    	SavedRoutesHelper.getCurRoutes();
    	
    	// The joystick reads the engine settings, as on the manual tab.
    	PreferencesHelper.contextOfApplication = getApplicationContext();
    	setContentView(R.layout.activity_main);
    	mPaintSurface = (PaintSurface) findViewById(R.id.surfaceView);
    	// The surface handles its own touch events.
    	mPaintSurface.setOnTouchListener(mPaintSurface);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        switch(requestCode) 
        {
        	case REQUEST_CONNECT_DEVICE:
        		// When DeviceListActivity returns with a device to connect
		        if(resultCode == Activity.RESULT_OK)
		        {
		            // Get the device MAC address
		            String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		            BaitBoatComHelper.connect(address);		            
		        }
		        break;
		        
	        case REQUEST_ENABLE_BT:
	            // Declining to enable Bluetooth closes the screen after a short toast.
	            if(resultCode != Activity.RESULT_OK)
	            {
	            	Log.d("D", "BT not enabled");
	                Toast.makeText(this, "Bluetooth not enabled.", Toast.LENGTH_SHORT).show();
	                finish();
	            }
	            break;
	            
        	case REQUEST_CURVES_CONFIG:
	            if(resultCode == Activity.RESULT_OK)
	            {
                	this.Alert("Curves", "Gas&Pitch kurven wurden aktualisiert.");
	            }
	            break;
	            
	        // Last case, so no break is needed; other result codes for it are ignored.
	        case REQUEST_SENSOR_ACTIVITY:
	            if(resultCode == Activity.RESULT_OK)
	            {
                	this.Alert("Sensor", "Aktivit\u00e4t beendet.");
	            }
        }
    }
}
