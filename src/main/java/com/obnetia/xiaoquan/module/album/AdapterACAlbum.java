/*
 * Serves the caller's list of BaseFRAlbum fragments to a ViewPager, keeping a reference to that
 * list rather than a copy. It can also flag one page as the first shown before the pager displays
 * it.
 */
package com.obnetia.xiaoquan.module.album;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obnetia.xiaoquan.common.base.BaseFR;

import java.util.ArrayList;

public class AdapterACAlbum extends FragmentStatePagerAdapter {
    private ArrayList<BaseFRAlbum> mFragments;

    public AdapterACAlbum(FragmentManager fm, ArrayList<BaseFRAlbum> pageInfos) {
        super(fm);
        this.mFragments = pageInfos;
    } 

    @Override
    public BaseFR getItem(int position) {
        // Positions past the end return null instead of throwing, which setFirstShowPage relies on
        // to skip them; a negative position still throws.
        if (position >= mFragments.size()) {
            return null;
        }

        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
    
    public void setFirstShowPage(int position) {
        if (getItem(position) != null) {
            // Flags the fragment at this index as the first page shown.
            getItem(position).mIsFirstShowPage = true; 
        }
    }
}
