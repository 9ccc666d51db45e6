package com.elmero.pornblocker.ui.domains;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.b0_2;
import androidx.fragment.app.w;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elmero.pornblocker.R;

import domainlist.DomainListFragment;

import e.h_2;

import java.util.ArrayList;

public class DomainsActivity extends h_2
{
	public ViewPager viewPager;

	@Override
	public final void onCreate(final Bundle savedInstanceState)
	{
		s().a(true);
		s().b(true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_domains);

		viewPager = findViewById(R.id.viewPager);
		DomainsPagerAdapter pagerAdapter = new DomainsPagerAdapter(o());

		DomainListFragment blacklistFragment = new DomainListFragment(false);
		String blacklistTitle = getString(R.string.black_list);
		pagerAdapter.blackListPages.add(blacklistFragment);
		pagerAdapter.pageTitles.add(blacklistTitle);

		DomainListFragment whitelistFragment = new DomainListFragment(true);
		String whitelistTitle = getString(R.string.white_list);
		pagerAdapter.blackListPages.add(whitelistFragment);
		pagerAdapter.pageTitles.add(whitelistTitle);

		viewPager.setAdapter(pagerAdapter);

		TabLayout tabLayout = findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	public final class DomainsPagerAdapter extends b0_2
	{
		public final ArrayList         blackListPages = new ArrayList<>();
		public final ArrayList<String> pageTitles     = new ArrayList<>();

		public DomainsPagerAdapter(final w fm)
		{
			super(fm);
		}

		// Number of pages
		@Override
		public final int c()
		{
			return blackListPages.size();
		}
	}
}
