/*
 * Hosts a community's four tabs, each backed by a fragment that is created the first time its tab
 * is selected and kept afterwards. Tab titles come from TITLES and gain a count from the launching
 * intent. MENUS gives the action-bar menu for whichever tab is selected, and each tab change
 * rebuilds the menu through onCreateOptionsMenu. A tab's position indexes TITLES, MENUS, the
 * counts array and the fragments array alike, so all four must keep the same order.
 */
package com.philips.caregiver;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.flurry.android.FlurryAgent;

/**
 * The community's home: tabs My tasks, Unclaimed, All tasks and Settings, each showing its
 * fragment and its own action-bar menu. The fragments handle the menu items themselves.
 */
public class Home extends SherlockFragmentActivity implements ActionBar.TabListener {
	/**
	 * Set in onCreate so that other screens can finish this activity through this reference.
	 */
	public static Activity exit;

	private static final int[] TITLES = { R.string.tab_mytask, R.string.tab_unclaimed, R.string.tab_alltask, R.string.tab_settings };
	private static final int[] MENUS = { R.menu.home_mytask, R.menu.home_unclaimed, R.menu.home_alltask, R.menu.home_settings };
	/**
	 * Filled lazily by onTabSelected; a null entry means that tab has not been shown yet.
	 */
	private final Fragment[] fragments = new Fragment[4];

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		exit = this;
		// The counts shown on the My tasks, Unclaimed and Settings tabs; All tasks has none.
		int[] counts = { getIntent().getIntExtra("volunteer_size", 0), getIntent().getIntExtra("unclaimed_size", 0), 0,
				getIntent().getIntExtra("member_size", 0) };
		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (int i = 0; i < TITLES.length; i++) {
			String title = getResources().getString(TITLES[i]);
			// For example, an intent with "unclaimed_size" 3 gives the second tab the title of
			// tab_unclaimed followed by " (3)"; a zero or missing count leaves the plain title.
			if (counts[i] > 0) title = title + " (" + counts[i] + ")";
			bar.addTab(bar.newTab().setText(title).setTabListener(this));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Picks the menu by the selected tab's index, so this must run again after every tab
		// change.
		getSupportMenuInflater().inflate(MENUS[getSupportActionBar().getSelectedNavigationIndex()], menu);
		return true;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		int position = tab.getPosition();
		if (fragments[position] == null) {
			switch (position) {
			case 0:
				fragments[position] = new MyTaskFragment();
				break;
			case 1:
				fragments[position] = new UnclaimedFragment();
				break;
			case 2:
				fragments[position] = new AllTaskFragment();
				break;
			default:
				fragments[position] = new SettingFragment();
			}
			// The first visit adds the fragment to the container. Later visits reattach the same
			// instance, so its state survives switching between tabs.
			ft.add(R.id.home_container, fragments[position]);
		} else {
			ft.attach(fragments[position]);
		}
		// Makes the action bar call onCreateOptionsMenu again so the menu follows the newly
		// selected tab.
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Detaching keeps the fragment in the manager, which is what lets onTabSelected attach it
		// again instead of creating a new one.
		ft.detach(fragments[tab.getPosition()]);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
