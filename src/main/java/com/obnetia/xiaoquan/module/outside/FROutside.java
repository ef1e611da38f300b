/*
 * Shows a feed: a list whose header holds a search bar and an image banner, filled by paged
 * "list.all" API requests. Pull-to-refresh, which also runs on creation and from doRefresh, calls
 * requestData with isClear. That resets the bat cursor and replaces the user, school, list and
 * slide data. Scrolling near the end calls requestData again with the cursor the server last
 * returned, and the new page is appended. The response callback owns the shared state: it clears
 * isRequest, advances mBat, hides the footer when the cursor stops changing, and creates the
 * two-layout QuickAdapter once. frResume and frPause bracket visibility for dwell-time logging and
 * banner autoplay.
 */
package com.obnetia.xiaoquan.module.outside;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.obnetia.xiaoquan.Config;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.common.base.BaseFROld;
import com.obnetia.xiaoquan.common.control.XFooterView;
import com.obnetia.xiaoquan.common.control.bgabanner.BGABanner;
import com.obnetia.xiaoquan.common.control.quickadapter.BaseAdapterHelper;
import com.obnetia.xiaoquan.common.control.quickadapter.ImageType;
import com.obnetia.xiaoquan.common.control.quickadapter.MultiItemTypeSupport;
import com.obnetia.xiaoquan.common.control.quickadapter.QuickAdapter;
import com.obnetia.xiaoquan.common.log.LogService;
import com.obnetia.xiaoquan.common.log.LogUrlFactory;
import com.obnetia.xiaoquan.common.util.ActionEnter;
import com.obnetia.xiaoquan.common.util.ToastMaker;
import com.obnetia.xiaoquan.common.util.UIUtil;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.common.util.http.ApiCallback;
import com.obnetia.xiaoquan.common.util.http.GsonRequest;
import com.obnetia.xiaoquan.common.util.http.RequestFactory;
import com.obnetia.xiaoquan.module.detail.ACPostDetail;
import com.obnetia.xiaoquan.module.detail.ACUserProfile;
import com.obnetia.xiaoquan.module.school.ACSelectSchool;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FROutside extends BaseFROld {

    /**
     * Both fields are filled by the generated binder during ButterKnife.bind in onCreateView, so
     * they are null before that call.
     */
    @Bind(R.id.ptr_frame)
    PtrClassicFrameLayout ptrFrame;
    @Bind(R.id.outside_listview)
    ListView mListView;

    /**
     * Entries whose type equals TYPE_GRID use the two-post grid layout; every other type value
     * falls to the single-image layout.
     */
    public static final int TYPE_GRID = 1;
    public static final int TYPE_BANNER = 2;

    private View mHeadView;
    private BGABanner mBanner;
    private XFooterView mFooterView;
    /**
     * Page views handed to the banner. The same list is reused and cleared by setBanner before
     * each rebuild.
     */
    private List<View> views = new ArrayList<>();

    private QuickAdapter mAdapter;

    /**
     * Paging cursor returned by the server and sent back as "bat". It is reset on refresh so the
     * first page is requested.
     */
    private String mBat = "";
    /**
     * Cursor sent with the latest request. The scroll listener compares it with mBat to tell
     * whether a response has advanced the cursor since then.
     */
    private String mLastBat = "";

    /**
     * Lookup tables keyed by the id as a string, matching the String.valueOf keys built in
     * convert. Refreshes replace them and load-more merges into them, so a load-more relies on an
     * earlier successful refresh.
     */
    private Map<String, OutsideModel.UserEntity> mUserData;
    private Map<String, OutsideModel.SchoolEntity> mSchoolData;
    private ArrayList<OutsideModel.ListEntity> mListData;
    private ArrayList<OutsideModel.SlideEntity> mSlideData;

    /**
     * True while a request is outstanding; the scroll listener checks it so it does not queue a
     * second page.
     */
    private boolean isRequest = false;
    /**
     * Stays -1 until the first frResume, so frPause logs no leave event before the screen has been
     * shown.
     */
    private long stay_start_time = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_outside, container, false);
        ButterKnife.bind(this, view);
        setViews();
        // The dialog is hidden in the response callback, on success or error.
        showProgressDialog();
        // autoRefresh runs the PtrHandler's onRefreshBegin set up in setViews, which issues the
        // first request.
        ptrFrame.autoRefresh();
        return view;
    }

    @Override
    public void doRefresh() {
        // isInit becomes true only in the response callback, so this does nothing until the first
        // load has finished.
        if (isInit) {
            // Scrolling to just below the header first puts the list at its top, which the pull
            // frame requires before it starts a refresh.
            mListView.setSelectionAfterHeaderView();
            ptrFrame.autoRefresh();
        }
    }

    @Override
    public void frPause() {
        // Dwell time is logged in whole seconds. For example, a start of 10,000 ms and a pause at
        // 75,400 ms give 65,400 / 1000 = 65, with integer division dropping the remainder.
        long stay_time = System.currentTimeMillis();
        if(stay_start_time > 0 && stay_time > stay_start_time) {
            LogUrlFactory f = new LogUrlFactory();
            f.build("e", "school-leave");
            f.build("stay", String.valueOf((stay_time - stay_start_time) / 1000));
            LogService.doLog(getActivity(), f.getUrl());
        }
        // Autoplay stops here and restarts in frResume, so the banner only cycles while the screen
        // is visible.
        mBanner.stopAutoPlay();
    }

    @Override
    public void frResume() {
        LogService.doClickLog(getActivity(), "discover-v");
        stay_start_time = System.currentTimeMillis();
        mBanner.startAutoPlay();
    }

    private void setViews() {
        // Inflated with the list as parent but not attached, so it gets list layout params. Added
        // as a list header, it scrolls with the feed.
        mHeadView = getActivity().getLayoutInflater().inflate(R.layout.outside_head_view, mListView, false);
        mHeadView.findViewById(R.id.search_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ACSelectSchool.class);
                // Marks the school picker as opened from this screen.
                intent.putExtra("from_outside", true);
                startActivity(intent);
            }
        });
        mBanner = (BGABanner) mHeadView.findViewById(R.id.outside_banner);
        // The header and footer are added here, before requestData sets an adapter on the list.
        mListView.addHeaderView(mHeadView);
        MaterialHeader header = new MaterialHeader(getActivity());
        int[] colors = getResources().getIntArray(R.array.loading_colors);
        header.setColorSchemeColors(colors);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the header spans the width and takes its
        // own height.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, Utils.dip2px(15), 0, Utils.dip2px(10));
        header.setPtrFrameLayout(ptrFrame);
        // The header takes 1500 ms to close after refreshComplete is called in the response
        // callback.
        ptrFrame.setDurationToCloseHeader(1500);
        ptrFrame.setHeaderView(header);
        ptrFrame.addPtrUIHandler(header);
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                LogService.doClickLog(getActivity(), "app-discover-refresh");//统计：refresh
                // on network type 1 a second page is loaded right after the refresh
                if (Utils.getNetType(getActivity(), false) == 1) {
                    // With requestTwice, a successful response schedules a load-more 1500 ms
                    // later, so two pages arrive from one pull.
                    requestData(true, true);
                } else {
                    requestData(true, false);
                }
                // The footer is shown again because reaching the end or an error hides it.
                mFooterView.show();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh starts only when the list content is scrolled to its top; otherwise a
                // downward drag scrolls the list.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        ptrFrame.disableWhenHorizontalMove(true);//解决横向滑动冲突

        //滑动到底部自动加载更多
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when exactly three rows remain below the visible window, with
                // totalItemCount counting the header and footer rows. For example, with total 20
                // and 7 visible, it fires at first 10, since 10 + 7 + 3 = 20. The first check
                // skips lists too short to scroll past that margin.
                if (totalItemCount > visibleItemCount + 3 && totalItemCount == firstVisibleItem + visibleItemCount + 3) {
                    // Loads only when no request is outstanding and the current cursor is not
                    // contained in the one last sent. While a page is in flight, or after the end
                    // is reached, mBat still equals mLastBat and nothing is sent.
                    if (!mLastBat.contains(mBat) && !isRequest) {
                        requestData(false, false);
                    }
                }
            }
        });

        View view = getActivity().getLayoutInflater().inflate(R.layout.refresh_footer_view, mListView, false);
        // The footer starts in its loading state; the response callback hides it on error or at
        // the end of the data.
        mFooterView = UIUtil.retrieveView(view, R.id.footer);
        mFooterView.setState(XFooterView.STATE_LOADING);
        mListView.addFooterView(view);
    }

    /**
     * 设置横幅广告
     */
    private void setBanner(ArrayList<OutsideModel.SlideEntity> slideData) {
        // Each page change animates over 1000 ms.
        mBanner.setPageChangeDuration(1000);
        // Clearing first means a refresh replaces the banner pages instead of adding to them.
        views.clear();
        for (int i = 0; i < slideData.size(); i++) {
            final OutsideModel.SlideEntity item = slideData.get(i);
            View v = getActivity().getLayoutInflater().inflate(R.layout.image_detail_fragment, null);
            ImageView img = (ImageView) v.findViewById(R.id.image);
            // The image URL comes from the app config template, with the slide's image id
            // substituted for "#ID#".
            String url = GlobalApplication.getAppConfig(getActivity()).getImage_to().replace("#ID#", item.getImage());
            Picasso.with(getActivity()).load(url)
                    .placeholder(R.drawable.default_image_bg)
                    .error(R.drawable.default_image_bg)
                    .into(img);

            // item is captured per iteration, so each page opens its own slide's link.
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionEnter.go(getActivity(), item.getLink());
                }
            });
            views.add(v);
        }
        mBanner.setViews(views);
    }

    private void requestData(final boolean isClear, final boolean requestTwice) {
        // Set before sending so the scroll listener will not queue a duplicate; both branches of
        // the callback clear it.
        isRequest = true;
        if (isClear) {
            // A refresh drops the cursor so the server returns the first page.
            mBat = "";
        }
        // Records the cursor being sent; the scroll listener's check and the end-of-data test both
        // build on it.
        mLastBat = mBat;
        JSONObject p = new JSONObject();
        try {
            p.put("bat", mBat);
        } catch (JSONException e) {
            // If building the body fails, null is passed on as the params object.
            p = null;
        }
        JSONObject param = Utils.makeHttpParams("list.all", p);
        GsonRequest request = RequestFactory.newInstance().createPost(getActivity(), Config.getHostAPI(),
                param, new TypeToken<OutsideModel>() {
                }.getType(), new ApiCallback<OutsideModel>() {
            @Override
            public void handleResult(OutsideModel result, VolleyError error) {
                // Both outcomes end the initial progress dialog and mark the screen initialised,
                // which enables doRefresh.
                hideProgressDialog();
                isInit = true;
                if (isClear) {
                    // Only isClear requests start from the pull frame, so only they close its
                    // header; load-more and the delayed follow-up leave it alone.
                    ptrFrame.refreshComplete();
                }
                if (error != null) {
                    isRequest = false;
                    // After an error mBat has not moved, so it still equals mLastBat and the
                    // scroll guard would block every retry. Clearing mLastBat lets a later scroll
                    // try the same cursor again when mBat is non-empty.
                    mLastBat = "";
                    mFooterView.hide();
                    ToastMaker.showError(getActivity(), error.getMessage());
                } else {
                    isRequest = false;
                    // In that case nothing is merged and the adapter is left untouched.
                    if (mBat.equals(result.getBat())) {//返回相同时，说明已到达底部
                        mFooterView.hide();
                    } else {
                        // Storing the new cursor makes it differ from mLastBat, which lets the
                        // next scroll to the end load another page.
                        mBat = result.getBat();
                        if (isClear) {//下拉刷新
                            // A refresh swaps in the response's own collections, and the banner is
                            // rebuilt from the new slides.
                            mUserData = result.getUsers();
                            mListData = result.getList();
                            mSlideData = result.getSlide();
                            mSchoolData = result.getSchools();
                            setBanner(mSlideData);
                        } else {//加载更多
                            // Load-more merges the page's users and schools so convert can resolve
                            // authors on the new rows.
                            mListData.addAll(result.getList());
                            mUserData.putAll(result.getUsers());
                            mSchoolData.putAll(result.getSchools());
                        }
                        if (requestTwice) {
                            // The Handler is bound to the looper of the thread running this
                            // callback. After 1500 ms it requests the next page with the cursor
                            // just stored, without going through the scroll listener's guard.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    requestData(false, false);
                                }
                            }, 1500);
                        }
                        // The adapter is built on the first successful page, with mListData as its
                        // data; later responses update it instead of rebuilding it.
                        if (mAdapter == null) {
                            MultiItemTypeSupport<OutsideModel.ListEntity> multiItemTypeSupport = new MultiItemTypeSupport<OutsideModel.ListEntity>() {

                                @Override
                                public int getLayoutId(int position, OutsideModel.ListEntity item) {
                                    // getLayoutId and getItemViewType choose by the same test, so
                                    // a layout and its view type always agree.
                                    return item.getType() == TYPE_GRID ? R.layout.item_outside_list_1 : R.layout.item_outside_list_2;
                                }

                                @Override
                                public int getViewTypeCount() {
                                    return 2;
                                }

                                @Override
                                public int getItemViewType(int postion, OutsideModel.ListEntity item) {
                                    return item.getType() == TYPE_GRID ? 1 : 2;
                                }
                            };
                            mAdapter = new QuickAdapter<OutsideModel.ListEntity>(getActivity(), mListData, multiItemTypeSupport) {
                                @Override
                                protected void convert(BaseAdapterHelper helper, OutsideModel.ListEntity item) {
                                    // layoutId is the layout getLayoutId picked for this row, so
                                    // each case binds only the views that layout contains.
                                    switch (helper.layoutId) {
                                        case R.layout.item_outside_list_1:
                                            final List<OutsideModel.ListEntity.ListItemEntity> list = item.getList();
                                            // The first grid cell needs at least one post; with an
                                            // empty post list nothing in the row is bound.
                                            if (list.size() >= 1) {
                                                // The author id, turned into a string, is the key
                                                // into the user table merged from the responses.
                                                final OutsideModel.UserEntity itemUser1 = mUserData.get(String.valueOf(list.get(0).getAuthor()));

                                                // The photo view is hidden when the user has no face
                                                // URL and shown again otherwise, so recycled rows
                                                // are reset either way.
                                                if (TextUtils.isEmpty(itemUser1.getFace())) {
                                                    helper.setVisible(R.id.user_photo_1, false);
                                                } else {
                                                    helper.setVisible(R.id.user_photo_1, true);
                                                    helper.setThumbImageUrl(R.id.user_photo_1, itemUser1.getFace());
                                                }
                                                // A gender containing "男" appends a blue ♂, one
                                                // containing "女" a pink ♀, and any other value shows
                                                // the plain name.
                                                if (itemUser1.getGender().contains("男")) {
                                                    SpannableStringBuilder builder = new SpannableStringBuilder(itemUser1.getName() + " ♂");
                                                    ForegroundColorSpan redSpan = new ForegroundColorSpan(getResources().getColor(R.color.text_color_blue));
                                                    // The span covers only the last character. For
                                                    // example, "Lee ♂" has length 5, so the colour
                                                    // applies to range [4, 5), the symbol alone.
                                                    builder.setSpan(redSpan, builder.toString().length() - 1, builder.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                    ((TextView) helper.getView(R.id.user_name_1)).setText(builder);
                                                } else if (itemUser1.getGender().contains("女")) {
                                                    SpannableStringBuilder builder = new SpannableStringBuilder(itemUser1.getName() + " ♀");
                                                    ForegroundColorSpan redSpan = new ForegroundColorSpan(getResources().getColor(R.color.text_color_pink));
                                                    builder.setSpan(redSpan, builder.toString().length() - 1, builder.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                    ((TextView) helper.getView(R.id.user_name_1)).setText(builder);
                                                } else {
                                                    helper.setText(R.id.user_name_1, itemUser1.getName());
                                                }
                                                // The school name is found through the author's
                                                // school id in the school table, not from the post
                                                // itself.
                                                helper.setText(R.id.school_name_1, mSchoolData.get(String.valueOf(itemUser1.getSchool())).getName());
                                                helper.setImageUrlByType(R.id.hot_image_1, list.get(0).getImage(), ImageType.SINGLE_IMAGE);
                                                helper.setText(R.id.voteup_num_1, String.valueOf(list.get(0).getVoteup_num()));

                                                // Profile links are set only for positive author
                                                // ids. Otherwise the listeners are cleared so a
                                                // recycled row does not keep the previous row's
                                                // handler.
                                                if (list.get(0).getAuthor() > 0) {
                                                    View.OnClickListener profileListener = new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            Intent intent = new Intent(getActivity(), ACUserProfile.class);
                                                            intent.putExtra("user_id", list.get(0).getAuthor());
                                                            intent.putExtra("user_name", mUserData.get(String.valueOf(list.get(0).getAuthor())).getName());
                                                            getActivity().startActivity(intent);
                                                            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                                        }
                                                    };
                                                    helper.setOnClickListener(R.id.user_photo_1, profileListener);
                                                    helper.setOnClickListener(R.id.user_name_1, profileListener);
                                                    helper.setOnClickListener(R.id.school_name_1, profileListener);
                                                } else {
                                                    helper.setOnClickListener(R.id.user_photo_1, null);
                                                    helper.setOnClickListener(R.id.user_name_1, null);
                                                    helper.setOnClickListener(R.id.school_name_1, null);
                                                }

                                                // Tapping the post image opens the post detail with
                                                // that post's id.
                                                helper.setOnClickListener(R.id.hot_image_1, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent intent = new Intent(getActivity(), ACPostDetail.class);
                                                        intent.putExtra("post_id", list.get(0).getId());
                                                        startActivity(intent);
                                                        getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                                    }
                                                });
                                                // The second cell is bound only when the entry holds
                                                // at least two posts.
                                                if (list.size() >= 2) {
                                                    // The cell is set visible explicitly because a
                                                    // recycled row may have been made invisible by a
                                                    // one-post entry.
                                                    helper.getView(R.id.oustside_item2).setVisibility(View.VISIBLE);
                                                    final OutsideModel.UserEntity itemUser2 = mUserData.get(String.valueOf(list.get(1).getAuthor()));

                                                    if (TextUtils.isEmpty(itemUser2.getFace())) {
                                                        helper.setVisible(R.id.user_photo_2, false);
                                                    } else {
                                                        helper.setVisible(R.id.user_photo_2, true);
                                                        helper.setThumbImageUrl(R.id.user_photo_2, itemUser2.getFace());
                                                    }
                                                    if (itemUser2.getGender().contains("男")) {
                                                        SpannableStringBuilder builder = new SpannableStringBuilder(itemUser2.getName() + " ♂");
                                                        ForegroundColorSpan redSpan = new ForegroundColorSpan(getResources().getColor(R.color.text_color_blue));
                                                        builder.setSpan(redSpan, builder.toString().length() - 1, builder.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                        ((TextView) helper.getView(R.id.user_name_2)).setText(builder);
                                                    } else if (itemUser2.getGender().contains("女")) {
                                                        SpannableStringBuilder builder = new SpannableStringBuilder(itemUser2.getName() + " ♀");
                                                        ForegroundColorSpan redSpan = new ForegroundColorSpan(getResources().getColor(R.color.text_color_pink));
                                                        builder.setSpan(redSpan, builder.toString().length() - 1, builder.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                        ((TextView) helper.getView(R.id.user_name_2)).setText(builder);
                                                    } else {
                                                        helper.setText(R.id.user_name_2, itemUser2.getName());
                                                    }
                                                    helper.setText(R.id.school_name_2, mSchoolData.get(String.valueOf(itemUser2.getSchool())).getName());
                                                    helper.setImageUrlByType(R.id.hot_image_2, list.get(1).getImage(), ImageType.SINGLE_IMAGE);
                                                    helper.setText(R.id.voteup_num_2, String.valueOf(list.get(1).getVoteup_num()));

                                                    if (list.get(1).getAuthor() > 0) {
                                                        View.OnClickListener profileListener2 = new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                Intent intent = new Intent(getActivity(), ACUserProfile.class);
                                                                intent.putExtra("user_id", list.get(1).getAuthor());
                                                                intent.putExtra("user_name", mUserData.get(String.valueOf(list.get(1).getAuthor())).getName());
                                                                getActivity().startActivity(intent);
                                                                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                                            }
                                                        };
                                                        helper.setOnClickListener(R.id.user_photo_2, profileListener2);
                                                        helper.setOnClickListener(R.id.user_name_2, profileListener2);
                                                        helper.setOnClickListener(R.id.school_name_2, profileListener2);
                                                    } else {
                                                        helper.setOnClickListener(R.id.user_photo_2, null);
                                                        helper.setOnClickListener(R.id.user_name_2, null);
                                                        helper.setOnClickListener(R.id.school_name_2, null);
                                                    }
                                                    helper.setOnClickListener(R.id.hot_image_2, new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            Intent intent = new Intent(getActivity(), ACPostDetail.class);
                                                            intent.putExtra("post_id", list.get(1).getId());
                                                            startActivity(intent);
                                                            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                                        }
                                                    });
                                                } else {
                                                    // INVISIBLE rather than GONE keeps the second cell's
                                                    // space in the layout.
                                                    helper.getView(R.id.oustside_item2).setVisibility(View.INVISIBLE);
                                                }
                                            }
                                            break;
                                        case R.layout.item_outside_list_2:
                                            // The single-image layout shows only the first post's
                                            // image; an empty post list leaves the image unset.
                                            if (item.getList().size() > 0) {
                                                helper.setImageUrl(R.id.banner_pic, item.getList().get(0).getImage());
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            };
                            // The adapter is attached after the header and footer were added in
                            // setViews.
                            mListView.setAdapter(mAdapter);
                        } else {
                            if (isClear) {
                                // A refresh hands the adapter the newly replaced list.
                                mAdapter.replaceAll(mListData);
                            } else {
                                // A load-more appends only this page's entries.
                                mAdapter.addAll(result.getList());
                            }
                        }
                    }
                }
            }
        });
        // The request is queued here; handleResult runs later when the response or error arrives.
        GlobalApplication.getInstance().addToRequestQueue(request);
    }
}
