/*
 * Host part, not app code: Robolectric's TabActivity hands out a TabHost of its own. Android's gives the
 * one in the activity's layout (@android:id/tabhost), so that its tab widget and tab frame are the
 * ones on the screen.
 */
package baitboathost;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabActivity;

@Implements(TabActivity.class)
public class ShadowTabActivityHost extends ShadowTabActivity {
    @RealObject private TabActivity mActivity;

    @Override
    @Implementation
    protected TabHost getTabHost() {
        TabHost tabHost = (TabHost) mActivity.findViewById(android.R.id.tabhost);
        return tabHost != null ? tabHost : super.getTabHost();
    }
}
