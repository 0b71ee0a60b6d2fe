/*
 * Keeps a TabHost with empty tab content and a ViewPager holding the real fragments in step: a tab
 * change moves the pager and a page swipe selects the tab. A menu button toggles a popup whose add
 * entry opens the account form and whose delete entry depends on the current tab. A static
 * reference lets other screens switch tabs or set the title.
 */
package com.alnorex.ezmeetup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.solravan.meeting.R;

/**
 * The main page: tabs 0 keypad, 1 call log, 2 accounts, 3 settings, in a pager that keeps all
 * four fragments alive, plus a popup menu that adds an account or opens the delete screen of
 * the list shown.
 */
public class PageActivity extends FragmentActivity implements TabHost.OnTabChangeListener {
	/**
	 * Set in onCreate and cleared in onDestroy, so callers of getPageActivity must handle null.
	 */
	private static PageActivity mPageActivity = null;
	private TabHost mTabHost;
	private ViewPager mViewPager;
	private TextView mTitleText;
	private View mPopupMenu;

	public static PageActivity getPageActivity() {
		return mPageActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aver_page_layout);
		mPageActivity = this;

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		int[] labels = { R.string.aver_tab_dial, R.string.aver_tab_calllog, R.string.aver_tab_account, R.string.aver_tab_setting };
		for (int label : labels) {
			// The label text also serves as the tab tag; each tab's content is an empty View,
			// because the pager shows the pages.
			mTabHost.addTab(mTabHost.newTabSpec(getString(label)).setIndicator(getString(label))
					.setContent(new TabHost.TabContentFactory() {
						public View createTabContent(String tag) {
							return new View(PageActivity.this);
						}
					}));
		}
		mTabHost.setOnTabChangedListener(this);

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				// Must equal the number of tabs, since tab index and page position are used
				// interchangeably.
				return 4;
			}

			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case 0:
					return new AVerKeypadActivity();
				case 1:
					return new AVerCallLogList();
				case 2:
					return new AVerAccountList();
				default:
					return new AVerSettingListFragment();
				}
			}
		});
		// Every tab's fragment exists from the start, e.g. for the sign-in messages.
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// TabHost and ViewPager ignore a switch to the item already shown, so the two
				// listeners do not call each other in a loop.
				mTabHost.setCurrentTab(position);
			}
		});

		mTitleText = (TextView) findViewById(R.id.title_text);
		mPopupMenu = findViewById(R.id.pop_up_menu_linearLayout);
		findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Any visibility other than VISIBLE, including INVISIBLE, makes the popup visible.
				mPopupMenu.setVisibility(mPopupMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		findViewById(R.id.menu_add).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPopupMenu.setVisibility(View.GONE);
				startActivity(new Intent(PageActivity.this, AVerAccountContentPage.class));
			}
		});
		findViewById(R.id.menu_delete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPopupMenu.setVisibility(View.GONE);
				// Only the call-log tab (1) and the account tab (2) have a delete screen; on tabs
				// 0 and 3 the menu just closes.
				int tab = mTabHost.getCurrentTab();
				if (tab == 1)
					startActivity(new Intent(PageActivity.this, AVerCallLogDelete.class));
				else if (tab == 2)
					startActivity(new Intent(PageActivity.this, AVerAccountDelete.class));
			}
		});
	}

	@Override
	protected void onDestroy() {
		mPageActivity = null;
		super.onDestroy();
	}

	public void onTabChanged(String tabId) {
		// Pager position equals tab index, e.g. tab 2 shows AVerAccountList.
		mViewPager.setCurrentItem(mTabHost.getCurrentTab());
	}

	public void setCurrentTab(int index) {
		mTabHost.setCurrentTab(index);
	}

	/** setCurrentTab for callers off the UI thread. */
	public void setTab(final int index) {
		// Posts the switch to the UI thread, since TabHost and its change listener touch views.
		runOnUiThread(new Runnable() {
			public void run() {
				setCurrentTab(index);
			}
		});
	}

	public void setAccountTitle(String title) {
		// Both title setters write the same TextView, so the last call wins, whichever tab made
		// it.
		mTitleText.setText(title);
	}

	public void setSettingTitle(String title) {
		mTitleText.setText(title);
	}
}
