/*
 * Drives a fixed four-page tutorial pager, giving each page a TutorialPrevieFragment initialised
 * with its position and the shared iface. fragments records the fragment for each page both when
 * getItem creates it and when instantiateItem returns an existing or restored one, so
 * getFragmentAt returns the instance actually attached. getItemPosition returns POSITION_NONE, so
 * the ViewPager treats every page as changed on notifyDataSetChanged.
 */
package com.tallerex.mobile.widgets;

import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.tallerex.mobile.fragments.TutorialPrevieFragment;
import com.tallerex.mobile.interfaces.WelcomePagerInteface;

import java.util.ArrayList;
import java.util.List;

public class TutorialPageAdapter extends FragmentPagerAdapter{

	private WelcomePagerInteface iface;
	
	private List<TutorialPrevieFragment> fragments = new ArrayList<TutorialPrevieFragment>();

	public TutorialPageAdapter(FragmentManager fm, WelcomePagerInteface iface) {
		super(fm);
		this.iface = iface;
	}

	@Override
	public TutorialPrevieFragment getItem(int pos){
		TutorialPrevieFragment frg = new TutorialPrevieFragment();
		
		frg.init(pos, iface);
		
		// fragments is indexed by page position, so getFragmentAt(pos) matches page pos.
		putFragment(pos, frg);
		
		return frg;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int pos) {
		// The FragmentManager can return an existing or restored fragment without calling getItem;
		// recording it here keeps fragments in step with it.
		Object obj = super.instantiateItem(container, pos);
		putFragment(pos, (TutorialPrevieFragment) obj);
		return obj;
	}

	private void putFragment(int pos, TutorialPrevieFragment frg) {
		// Pads with nulls so any position can be set; a first call with pos 2 gives [null, null,
		// null] and then stores the fragment at index 2.
		while (fragments.size() <= pos)
			fragments.add(null);
		fragments.set(pos, frg);
	}
	@Override
	public void destroyItem(ViewGroup container, int pos, Object object) {
		super.destroyItem(container, pos, object);
	}
	
	/**
	 * Returns null before any page exists or for a page not created yet. A pos beyond the highest created page throws.
	 */
	public TutorialPrevieFragment getFragmentAt(int pos){
		if(fragments.size() == 0)
			return null;
		else
			return fragments.get(pos);
	}
	
	@Override
	public int getCount() {
		// The page count is fixed, so valid positions are 0 to 3.
		return 4;
	}
	
	@Override
	public int getItemPosition(Object object){
		return FragmentPagerAdapter.POSITION_NONE;
	}

	 
}
