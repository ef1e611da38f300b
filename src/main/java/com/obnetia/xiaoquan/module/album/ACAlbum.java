/*
 * Shows one user's albums as two swipeable pages, one for public photos and one for friend photos,
 * for the user id given in the "uid" extra. Both pages are BaseFRAlbum fragments kept in
 * mAlbumList and served by AdapterACAlbum, so a list index is also a page index. Page scrolling
 * drives an underline cursor, and page selection recolours the tab labels and re-renders the
 * chosen fragment. The take-photo button opens ACCustomGallery for the current album type and is
 * hidden unless the uid is the signed-in user's. Pending "album" requests are cancelled when the
 * screen is destroyed.
 */
package com.obnetia.xiaoquan.module.album;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnetia.xiaoquan.Config;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.common.base.BaseFRAC;
import com.obnetia.xiaoquan.common.control.photopicker.ACCustomGallery;
import com.obnetia.xiaoquan.common.util.LogUtil;

import java.util.ArrayList;

public class ACAlbum extends BaseFRAC implements ViewPager.OnPageChangeListener, View.OnClickListener {
    public final static String TAG = "ACAlbum";
    
    /**
     * Each album type is one more than its page index, which is what takePhoto relies on when it
     * builds "typeid".
     */
    public final static int ALBUM_TYPE_PUBLIC = 1;
    public final static int ALBUM_TYPE_FRIEND = 2;

    private ViewPager mViewPager;
    private Context mContext;
    private ViewGroup mTabs;

    // tab 下划线
    private View mTabLineCursor; // 下划线
    /**
     * The cursor is half the screen wide, one slot for each of the two tabs; for example, a 1080
     * px screen gives a 540 px cursor.
     */
    private int mTabLineWidth = Config.SCREEN_WIDTH() / 2;
    /**
     * Index of the last selected page, starting on the public page; onClick uses it to skip
     * selecting a tab that is already shown.
     */
    private int mLastVisitIndex = 0;
    private ArrayList<BaseFRAlbum> mAlbumList;

    private AdapterACAlbum mAlbumActivityAdapter;
    private ImageView mBtnTakePhoto;
    private int mUid;
    private TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_ac_main);
        // getIntExtra falls back to 0, so a missing extra and an explicit uid of 0 both close the
        // screen before any view is set up.
        if (this.getIntent().getIntExtra("uid", 0) == 0) {
            this.finish();
        } else {
            mUid = this.getIntent().getIntExtra("uid", 0);
            mContext = this;
            mTitle = (TextView) findViewById(R.id.title); 
            mViewPager = (ViewPager) findViewById(R.id.viewPage);
            mBtnTakePhoto = (ImageView) findViewById(R.id.take_photo);
            mBtnTakePhoto.setOnClickListener(this);
            // Config.MY_UID() is compared as a string, so the int uid is converted first; on
            // someone else's album the camera button is removed and the title changes.
            if (!String.valueOf(mUid).equals(Config.MY_UID())) {
                mBtnTakePhoto.setVisibility(View.GONE);
                mTitle.setText("Ta的相册");
            }
            findViewById(R.id.logo).setOnClickListener(this);
            mTabs = (ViewGroup) findViewById(R.id.ac_album_tabs);

            mAlbumList = new ArrayList<BaseFRAlbum>();
            // The insertion order fixes the pages: index 0 is the public album and index 1 is the
            // friend album.
            BaseFRAlbum fg1 = new BaseFRAlbum();
            fg1.init(mUid, ALBUM_TYPE_PUBLIC);
            BaseFRAlbum fg2 = new BaseFRAlbum();
            fg2.init(mUid, ALBUM_TYPE_FRIEND);
            mAlbumList.add(fg1);
            mAlbumList.add(fg2);

            mViewPager.setOnPageChangeListener(this);
            // With only two pages, an offscreen limit of 1 keeps the neighbouring page alive, so
            // both fragments stay created.
            mViewPager.setOffscreenPageLimit(1);
            mAlbumActivityAdapter = new AdapterACAlbum(getSupportFragmentManager(), mAlbumList);
            // Flags the fragment for the starting page before the adapter is attached, so the flag
            // is already set when that page is first shown.
            mAlbumActivityAdapter.setFirstShowPage(mLastVisitIndex);

            mViewPager.setAdapter(mAlbumActivityAdapter);
            mViewPager.setCurrentItem(mLastVisitIndex);

            // The adapter and current item are set before this runs, which is why
            // tabMoveByPageScrolled checks the cursor for null.
            initTabLineCursor();
            setTab(mLastVisitIndex);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalApplication.getInstance().cancelPendingRequests("album"); 
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        tabMoveByPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        LogUtil.d("SFW", "onPageSelected  .... " + position);
        // Kept so tab clicks can compare against the page that is actually showing.
        mLastVisitIndex = position;
        setTab(position);
        // The pager's current item already equals position here, so this is the fragment that was
        // just selected.
        BaseFRAlbum bf = getCurrntItem();
        // Renders the selected page each time it becomes current, not only on first display.
        bf.render(false);
    }

    private BaseFRAlbum getCurrntItem() {
        // Works because the adapter serves this same list, so the pager index maps straight onto
        // mAlbumList.
        return mAlbumList.get(mViewPager.getCurrentItem());
    }

    private void setTab(int position) {
        // Each tab child must be a ViewGroup whose first child is the TextView label, or the casts
        // below throw.
        int cnt = mTabs.getChildCount();
        for (int k = 0; k < cnt; k++) {
            ViewGroup one = (ViewGroup) mTabs.getChildAt(k);
            TextView tv = (TextView) one.getChildAt(0);
            if (k != position) {
                tv.setTextColor(getResources().getColor(R.color.text_color_tab));
            } else {
                tv.setTextColor(getResources().getColor(R.color.tab_line_cursor_bg));
            }
        }
    }

    private void initTabLineCursor() {
        mTabLineCursor = findViewById(R.id.ac_main_tabs_line_cursor);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabLineCursor.getLayoutParams();
        lp.width = mTabLineWidth;
        mTabLineCursor.setLayoutParams(lp);
    }

    private void tabMoveByPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
        if (mTabLineCursor != null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabLineCursor
                    .getLayoutParams();
            // The left margin follows the swipe. For example, with a 540 px cursor, position 0 and
            // offset 0.5 give 270, and position 1 and offset 0 give 540, which puts the cursor
            // under the second tab.
            lp.leftMargin = (int) (mTabLineWidth * positionOffset) + (mTabLineWidth * position);
            mTabLineCursor.setLayoutParams(lp);
            mTabLineCursor.invalidate();
        }
    }

    /*
     * -------------------------------------------------------------------------
     * 事件监听
     * -------------------------------------------------------------------------
     */

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.logo:
                finish();
                break;
            case R.id.take_photo:
                takePhoto();
                break;
            case R.id.ac_album_tabs_0:
                // Switches pages only when the tapped tab is not already current; onPageSelected
                // then updates the tabs and renders the page.
                if (mLastVisitIndex != 0) {
                    mViewPager.setCurrentItem(0);
                }
                break;
            case R.id.ac_album_tabs_1:
                if (mLastVisitIndex != 1) {
                    mViewPager.setCurrentItem(1);
                }
                break;
        }
    }
    
    private void takePhoto() {
        Intent intent = new Intent(this, ACCustomGallery.class);
        // Page index 0 becomes typeid 1 (public) and index 1 becomes typeid 2 (friend), matching
        // the ALBUM_TYPE values.
        intent.putExtra("typeid", mViewPager.getCurrentItem() + 1);
        startActivity(intent);
    }

}
