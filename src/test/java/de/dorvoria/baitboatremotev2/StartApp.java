package de.dorvoria.baitboatremotev2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import baitboathost.BoatStandIn;
import baitboathost.PlaceSearchServer;
import de.dorvoria.baitboatremotev2.Tabs.BaitBoatTabLayoutActivity;

/**
 * The start, not a test: Robolectric is this app's host, and its JUnit runner is the only way in. Starts
 * the launcher activity as Android does (with the boat stand-in paired, so Settings can connect to it,
 * and the place-search stand-in serving the points map's search),
 * runs the app for -Dstartapp.seconds (default 10), prints the header and writes screenshots of the
 * header and of each tab to target/. Asserts nothing. Run:
 * mvn -q -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstartapp.seconds=10
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class StartApp {
    private static final int[] HEADER = {R.id.txtHeaderSignalStrength, R.id.txtDistanceToHome, R.id.txtAPState,
            R.id.txtDistanceToPoint, R.id.txtSatsInView, R.id.txtBatteryInformationMain,
            R.id.txtBatteryInformationBackup, R.id.txtBatteryInformationReceiver};

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the permissions a user grants on first start
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BoatStandIn boat = BoatStandIn.pair(app);
        boat.start();
        // the points map's place search asks this server
        PlaceSearchServer places = new PlaceSearchServer();

        BaitBoatTabLayoutActivity activity = Robolectric.buildActivity(BaitBoatTabLayoutActivity.class).setup().get();
        run(Integer.getInteger("startapp.seconds", 10) * 1000L);

        StringBuilder header = new StringBuilder("Header:");
        for (int id : HEADER) {
            header.append(" | ").append(((TextView) activity.findViewById(id)).getText());
        }
        System.out.println(header);

        View headerView = (View) activity.findViewById(R.id.txtHeaderSignalStrength).getParent().getParent();
        screenshot(activity, new File("target/startapp-header.png"), headerView);
        TabHost tabHost = activity.getTabHost();
        for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
            tabHost.setCurrentTab(i);
            run(1000);
            screenshot(activity, new File("target/startapp-tab" + i + "-" + tabHost.getCurrentTabTag() + ".png"), null);
        }
        System.out.println("Screenshots written to target/startapp-*.png");
        places.stop();
        boat.stop();
    }

    /** Lets the app's timers and the main looper run for the given time. */
    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Lays out the window and draws it, or only the given part of it, into a PNG. */
    private static void screenshot(Activity activity, File file, View part) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int w = decor.getResources().getDisplayMetrics().widthPixels;
        int h = decor.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        View view = part == null ? decor : part;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
