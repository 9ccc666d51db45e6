/*
 * Shows two swipeable pages, a black list and a white list, under a tab strip, with an Up button
 * that closes the screen. onCreate fills the inner adapter's page list and title list in matching
 * order, then attaches the adapter to the pager and links the tabs to it, so each tab label comes
 * from the adapter's titles.
 */
package com.elmero.pornblocker.activities.domains;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elmero.pornblocker.R;

import java.util.ArrayList;

public class DomainsActivity extends AppCompatActivity
{
	public ViewPager viewPager;

	@Override
	public final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Relies on the theme providing an action bar, since the result is used without a null
		// check.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.activity_domains);

		viewPager = findViewById(R.id.viewPager);
		DomainsPagerAdapter pagerAdapter = new DomainsPagerAdapter(getSupportFragmentManager());

		// The page list and title list are parallel: index 0 holds the black list and its title,
		// and index 1 holds the white list. Adding to one list without the other would misalign
		// the titles.
		pagerAdapter.pages.add(new BlackListFragment());
		pagerAdapter.pageTitles.add(getString(R.string.black_list));

		pagerAdapter.pages.add(new WhiteListFragment());
		pagerAdapter.pageTitles.add(getString(R.string.white_list));

		// Both pages are added before the adapter is attached, so the pager sees a count of 2 from
		// the start.
		viewPager.setAdapter(pagerAdapter);

		TabLayout tabLayout = findViewById(R.id.tabs);
		// Creates one tab per page and labels it from getPageTitle.
		tabLayout.setupWithViewPager(viewPager);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case android.R.id.home:
			// Closes on Up, then still passes the item to the superclass.
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	public final class DomainsPagerAdapter extends FragmentPagerAdapter
	{
		public final ArrayList<Fragment> pages          = new ArrayList<>();
		public final ArrayList<String> pageTitles     = new ArrayList<>();

		public DomainsPagerAdapter(final FragmentManager fm)
		{
			// With this behavior only the visible page is moved to the resumed state.
			super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		// Number of pages
		@Override
		public final int getCount()
		{
			return pages.size();
		}

		@NonNull
		@Override
		public Fragment getItem(int position)
		{
			return pages.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return pageTitles.get(position);
		}
	}
}
