/*
 * Shows the how-to screen as three fragment tabs, HowToTab1 to HowToTab3, inside a
 * FragmentTabHost. The tab labels come from string resources, and their titles are coloured white.
 */
package de.dorvoria.baitboatremotev2.Tabs;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.widget.TextView;

import de.dorvoria.baitboatremotev2.R;
import de.dorvoria.baitboatremotev2.Tabs.Howto.HowToTab1;
import de.dorvoria.baitboatremotev2.Tabs.Howto.HowToTab2;
import de.dorvoria.baitboatremotev2.Tabs.Howto.HowToTab3;

public class TabAboutActivity extends FragmentActivity {


    private FragmentTabHost mTabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_tablayout_howto);

        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // FragmentTabHost needs setup before any addTab call; it tells the host which fragment
        // manager to use and the container that receives the fragments.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        // Each label string is used as both the tab tag and the tab indicator text.
        String[] Tabs = new String[3];
        Tabs[0] = getString(R.string.txtHowtoTab1);
        Tabs[1] = getString(R.string.txtHowtoTab2);
        Tabs[2] = getString(R.string.txtHowtoTab3);

        mTabHost.addTab(mTabHost.newTabSpec(Tabs[0]).setIndicator(Tabs[0]), HowToTab1.class, null);
        mTabHost.addTab(mTabHost.newTabSpec(Tabs[1]).setIndicator(Tabs[1]), HowToTab2.class, null);
        mTabHost.addTab(mTabHost.newTabSpec(Tabs[2]).setIndicator(Tabs[2]), HowToTab3.class, null);

        // Lets set Tab HEADER TITLE white
        for(int i=0;i<mTabHost.getTabWidget().getChildCount();i++)
        {
            // Each child of the tab widget holds its title TextView under android.R.id.title; this
            // sets that title to white.
            TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(this.getResources().getColor(android.R.color.white));
        }
    }
}
