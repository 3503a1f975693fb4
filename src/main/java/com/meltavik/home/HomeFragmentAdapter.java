/*
 * Serves the main pager's pages from a list the caller builds: getItem returns the fragment at
 * that position and getCount the list size. titles must therefore have at least as many entries as
 * fragments. The list is kept by reference, not copied.
 */
package com.meltavik.home;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.meltavik.base.BaseFragment;

import java.util.ArrayList;

/**
 * Pages of the main ViewPager: one fragment per tab, titles in the same order.
 */
public class HomeFragmentAdapter extends FragmentPagerAdapter {
    private final ArrayList<BaseFragment> fragments;
    private final String[] titles;

    public HomeFragmentAdapter(FragmentManager fm, ArrayList<BaseFragment> fragments, String[] titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
