/*
 * Keeps the main screen's fragments and their tab titles in two parallel lists. addFragment fills
 * them, and getItem, getCount and getPageTitle read them by index.
 */
package com.galvator.transferdata.view.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the main screen's ViewPager. Each page is a fragment with the title its tab shows;
 * TabLayout.setupWithViewPager reads the titles through getPageTitle.
 */
public class ViewPageAdapter extends FragmentPagerAdapter {
    /**
     * Index i here and index i in lstTitle describe the same page. addFragment is the only writer,
     * so both lists always have the same length.
     */
    private final List<Fragment> lstFragment = new ArrayList<>();
    private final List<String> lstTitle = new ArrayList<>();

    public ViewPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return lstFragment.get(position);
    }

    @Override
    public int getCount() {
        // The count comes from lstFragment alone, which holds because the two lists always have
        // the same length.
        return lstFragment.size();
    }

    /**
     * Adds a page after the existing ones. Pages must be added before the adapter is set on the
     * ViewPager.
     */
    public void addFragment(Fragment fragment, String title) {
        lstFragment.add(fragment);
        lstTitle.add(title);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return lstTitle.get(position);
    }
}
