/*
 * Host part, not app code: Robolectric's ShadowTabHost records tabs but starts no tab activity. This
 * shadow does what Android's TabHost and LocalActivityManager do for intent tabs: when a tab becomes
 * current, its activity is built once with the TabActivity as parent, its window's content is shown in
 * the tab content frame, and the change listener is called. The tab activities are destroyed with the
 * TabActivity, and those of a TabActivity left from an earlier test (another Application: Android's
 * process, and the timers of its activities, would have ended) when the next one starts its tabs.
 */
package baitboathost;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowTabHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(TabHost.class)
public class ShadowTabHostStarter extends ShadowTabHost {
    @RealObject private TabHost mTabHost;
    private final List<TabHost.TabSpec> mSpecs = new ArrayList<TabHost.TabSpec>();
    private final Map<String, ActivityController<? extends Activity>> mControllers =
            new HashMap<String, ActivityController<? extends Activity>>();
    private int mShown = -1;
    private static final List<ShadowTabHostStarter> sLive = new ArrayList<ShadowTabHostStarter>();

    @Override
    @Implementation
    protected void addTab(TabHost.TabSpec tabSpec) {
        super.addTab(tabSpec);
        mSpecs.add(tabSpec);
        // a label indicator in the tab widget, as Android's default indicator gives (title view included)
        TabWidget widget = mTabHost.getTabWidget();
        if (widget != null) {
            TextView title = new TextView(mTabHost.getContext());
            title.setId(android.R.id.title);
            title.setText(((ShadowTabHost.ShadowTabSpec) Shadow.extract(tabSpec)).getIndicatorLabel());
            title.setCompoundDrawablesWithIntrinsicBounds(null,
                    ((ShadowTabHost.ShadowTabSpec) Shadow.extract(tabSpec)).getIndicatorIcon(), null, null);
            title.setPadding(16, 8, 16, 8);
            widget.addView(title);
        }
        // Android makes the first tab that is added the current one
        if (mShown == -1) {
            setCurrentTab(0);
        }
    }

    @Override
    @Implementation
    protected void setCurrentTab(int index) {
        if (index < 0 || index >= mSpecs.size() || index == mShown) {
            return;
        }
        mShown = index;
        showTab(mSpecs.get(index));
        super.setCurrentTab(index);
    }

    @Override
    @Implementation
    protected void setCurrentTabByTag(String tag) {
        for (int i = 0; i < mSpecs.size(); i++) {
            if (mSpecs.get(i).getTag().equals(tag)) {
                setCurrentTab(i);
            }
        }
    }

    private void showTab(TabHost.TabSpec spec) {
        Intent intent = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
        final Activity host = (Activity) mTabHost.getContext();
        FrameLayout content = (FrameLayout) mTabHost.findViewById(android.R.id.tabcontent);
        if (intent == null) {
            return;
        }
        if (mControllers.isEmpty()) {
            // the tab activities follow the TabActivity's life cycle, as LocalActivityManager makes them
            for (ShadowTabHostStarter other : new ArrayList<ShadowTabHostStarter>(sLive)) {
                if (other.mLifecycle.mHost.getApplication() != host.getApplication()) {
                    other.destroyTabs();
                }
            }
            mLifecycle = new HostLifecycle(host);
            host.getApplication().registerActivityLifecycleCallbacks(mLifecycle);
            sLive.add(this);
        }
        // the tab that was current is paused, the new one is brought to the TabActivity's state
        if (mCurrent != null) {
            moveTo(mCurrent, Math.min(mHostState, STARTED));
        }
        ActivityController<? extends Activity> child = mControllers.get(spec.getTag());
        if (child == null) {
            try {
                child = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            ((ShadowActivity) Shadow.extract(child.get())).setParent(host);
            mControllers.put(spec.getTag(), child);
            mStates.put(child, 0);
        }
        mCurrent = child;
        moveTo(child, Math.max(mHostState, CREATED));
        ((ShadowActivityGroup) Shadow.extract(host)).setCurrentActivity(child.get());
        if (content != null) {
            // the child window's views live in the tab frame
            View decor = child.get().getWindow().getDecorView();
            for (int i = 0; i < content.getChildCount(); i++) {
                content.getChildAt(i).setVisibility(View.GONE);
            }
            if (decor.getParent() == null) {
                content.addView(decor, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            decor.setVisibility(View.VISIBLE);
        }
    }

    private static final int CREATED = 1, STARTED = 2, RESUMED = 3;
    private final Map<ActivityController<? extends Activity>, Integer> mStates =
            new HashMap<ActivityController<? extends Activity>, Integer>();
    private ActivityController<? extends Activity> mCurrent;
    private int mHostState = CREATED;
    private HostLifecycle mLifecycle;

    /** Destroys the tab activities, as LocalActivityManager does when its TabActivity is destroyed. */
    private void destroyTabs() {
        for (ActivityController<? extends Activity> child : mControllers.values()) {
            int state = mStates.get(child);
            if (state == RESUMED) {
                child.pause();
            }
            if (state >= STARTED) {
                child.stop();
            }
            child.destroy();
        }
        mControllers.clear();
        mStates.clear();
        mCurrent = null;
        mLifecycle.mHost.getApplication().unregisterActivityLifecycleCallbacks(mLifecycle);
        sLive.remove(this);
    }

    private void moveTo(ActivityController<? extends Activity> child, int state) {
        int current = mStates.get(child);
        if (current < CREATED && state >= CREATED) {
            child.create();
        }
        if (current < STARTED && state >= STARTED) {
            child.start().postCreate(null);
        }
        if (current < RESUMED && state == RESUMED) {
            child.resume();
        }
        if (current == RESUMED && state < RESUMED) {
            child.pause();
        }
        mStates.put(child, Math.max(state, Math.min(current, STARTED)));
    }

    /** Moves the current tab activity along when the TabActivity starts, resumes and pauses. */
    private class HostLifecycle implements Application.ActivityLifecycleCallbacks {
        private final Activity mHost;

        HostLifecycle(Activity host) {
            mHost = host;
        }

        private void hostMovedTo(Activity activity, int state) {
            if (activity == mHost) {
                mHostState = state;
                if (mCurrent != null) {
                    moveTo(mCurrent, state);
                }
            }
        }

        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        public void onActivityStarted(Activity activity) {
            hostMovedTo(activity, STARTED);
        }

        public void onActivityResumed(Activity activity) {
            hostMovedTo(activity, RESUMED);
        }

        public void onActivityPaused(Activity activity) {
            hostMovedTo(activity, STARTED);
        }

        public void onActivityStopped(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        public void onActivityDestroyed(Activity activity) {
            if (activity == mHost) {
                destroyTabs();
            }
        }
    }
}
