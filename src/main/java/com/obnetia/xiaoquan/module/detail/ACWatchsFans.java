/*
 * Shows a paged list of the users a given user follows, or of that user's fans, chosen by an
 * intent extra. onCreate reads the extras, binds the views, sets up pull-to-refresh and scroll
 * paging, then starts a refresh. Both the refresh and the paging paths end in requestData, which
 * posts a request and merges the response into the shared list, school map and adapter. The scroll
 * listener reads the paging state in mBat, mLastBat and isRequest, and the response callback
 * updates it. Tapping a row's button sends a follow or unfollow through doWatch and flips the
 * row's shown state at once.
 */
package com.obnetia.xiaoquan.module.detail;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.obnetia.xiaoquan.Config;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.common.base.BaseAC;
import com.obnetia.xiaoquan.common.control.XFooterView;
import com.obnetia.xiaoquan.common.control.quickadapter.BaseAdapterHelper;
import com.obnetia.xiaoquan.common.control.quickadapter.ImageType;
import com.obnetia.xiaoquan.common.control.quickadapter.QuickAdapter;
import com.obnetia.xiaoquan.common.util.ActionEnter;
import com.obnetia.xiaoquan.common.util.EncryptUtil;
import com.obnetia.xiaoquan.common.util.ToastMaker;
import com.obnetia.xiaoquan.common.util.UIUtil;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.common.util.http.ApiCallback;
import com.obnetia.xiaoquan.common.util.http.GsonRequest;
import com.obnetia.xiaoquan.common.util.http.RequestFactory;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ACWatchsFans extends BaseAC {
    /**
     * WATCHS and FANS are passed to makeHttpParams as the request's method name. setupViews picks
     * the title by testing mActionType against WATCHS.
     */
    public static final String WATCHS = "user.watches";
    public static final String FANS = "user.fans";
    public static final String WATCH_OR_FANS = "watch_or_fans";
    /**
     * getIntentData replaces this with the WATCH_OR_FANS extra. The default stays only when that
     * method takes the finish branch.
     */
    private String mActionType = WATCHS;
    private int mUserId = -1;
    /**
     * True from the start of requestData until its callback runs, so the scroll listener does not
     * send a second page request while one is in flight.
     */
    private boolean isRequest = false;
    /**
     * The paging cursor: the bat value from the latest accepted response. It is sent with the next
     * request and cleared on a refresh.
     */
    private String mBat = "";
    /**
     * The bat the most recent request was sent with. The scroll listener asks for another page
     * only when this no longer contains mBat, that is, after a response has moved the cursor on.
     */
    private String mLastBat = "";
    private QuickAdapter mAdapter;
    private List<WatchsFansModel.ListEntity> mListDatas;
    private XFooterView mFooterView;
    /**
     * Maps a school id, as a String key, to its school entity. The adapter reads it to show each
     * row's school name, and later pages merge into it.
     */
    private Map<String, WatchsFansModel.SchoolEntity> mSchoolData;
    private String mUserName;
    @Bind(R.id.watchfans_listview)
    ListView mListView;
    @Bind(R.id.title_text)
    TextView mTitleText;
    @Bind(R.id.ptr_frame)
    PtrClassicFrameLayout ptrFrame;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getIntentData must run before setupViews because the title is built from mActionType and
        // mUserName. ButterKnife.bind must follow setContentView so the bound fields exist before
        // setupViews touches them.
        super.onCreate(savedInstanceState);
        getIntentData();
        setContentView(R.layout.ac_watchs_fans);
        ButterKnife.bind(this);
        setupViews();
        // Opens the header from code, which fires onRefreshBegin and so the first
        // requestData(true).
        ptrFrame.autoRefresh();
    }

    private void getIntentData() {
        // A missing user_id yields -1 and closes the screen. The list type and user name are read
        // only when an id is present.
        mUserId = getIntent().getIntExtra("user_id", -1);
        if (mUserId == -1) {
            finish();
        } else {
            mActionType = getIntent().getStringExtra(WATCH_OR_FANS);
            mUserName = getIntent().getStringExtra("user_name");
        }
    }
    private void setupViews() {
        if (mActionType.contains(WATCHS)) {
            mTitleText.setText(mUserName + "的关注");
        } else {
            mTitleText.setText(mUserName + "的粉丝");
        }
        final MaterialHeader header = new MaterialHeader(this);
        int[] colors = getResources().getIntArray(R.array.loading_colors);
        header.setColorSchemeColors(colors);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the header spans the frame's width and
        // takes its own height.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, Utils.dip2px(15), 0, Utils.dip2px(10));
        header.setPtrFrameLayout(ptrFrame);
        // After refreshComplete the header takes 1500 ms to close.
        ptrFrame.setDurationToCloseHeader(1500);
        ptrFrame.setHeaderView(header);
        ptrFrame.addPtrUIHandler(header);
         ptrFrame.setPtrHandler(new PtrHandler() {
             @Override
             public void onRefreshBegin(PtrFrameLayout frame) {
                 // A pull always reloads from the first page, with the footer shown as the loading
                 // indicator.
                 requestData(true);
                 mFooterView.show();
             }

             @Override
             public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                 // The default check lets a refresh start only when the list content is scrolled
                 // to its top.
                 return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
             }
         });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            // Example: with 8 rows visible and 20 items in total, the condition holds when the
            // first visible row is 9, since 9 + 8 + 3 = 20 and 20 > 8 + 3. A list of 11 or fewer
            // items never pages this way.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // load the next page when the list is three items from its end
                if (totalItemCount > visibleItemCount+3 && totalItemCount == firstVisibleItem+visibleItemCount+3) {
                    // Asks for a page only if the last response moved the cursor and no request is
                    // running, so the same bat is not fetched twice.
                    if (!mLastBat.contains(mBat) && !isRequest) {
                        requestData(false);
                        if (mFooterView != null && !mFooterView.isShown()) {
                            mFooterView.show();
                        }
                    }
                } else {
                    // Away from the trigger row the loading footer is hidden again.
                    if (mFooterView != null && mFooterView.isShown()) {
                        mFooterView.hide();
                    }
                }
            }
        });
        // The footer is inflated against the list without attaching it, then added as a list
        // footer. Its XFooterView starts in the loading state and is shown or hidden as requests
        // start and end.
        View footer = getLayoutInflater().inflate(R.layout.refresh_footer_view, mListView, false);
        mFooterView = UIUtil.retrieveView(footer, R.id.footer);
        mFooterView.setState(XFooterView.STATE_LOADING);
        mListView.addFooterView(footer);
    }

    @OnClick({
            R.id.back
    })
    public void back() {
        finish();
    }

    private void requestData(final boolean isClear) {
        // Set first so that scroll events arriving during the request see it. The callback clears
        // it.
        isRequest = true;
        // A refresh drops the cursor so the server starts again from the first page.
        if (isClear) mBat = "";
        // Recording the bat that was sent lets the scroll listener tell when a response has
        // advanced the cursor.
        mLastBat = mBat;
        JSONObject params = new JSONObject();
        try {
            params.put("id", mUserId);
            params.put("bat", mBat);
        } catch (JSONException e) {
            params = null;
        }
        JSONObject param = Utils.makeHttpParams(mActionType, params);
        String url;
        // A logged-in request carries the user's token and a sign that EncryptUtil computes from
        // their pkey and the exact parameter JSON text. An anonymous request goes to the bare host
        // URL.
        if (Utils.isLogined()) {
            url = Config.getHostAPI()+"?token="+Utils.getCurrentUser(this).getToken()+ "&sign=" +
                    EncryptUtil.getSignStr(Utils.getCurrentUser(this).getPkey(), param.toString());
        } else {
            url = Config.getHostAPI();
        }
        GsonRequest<WatchsFansModel> request = RequestFactory.newInstance().createPost(this, url, param,
                new TypeToken<WatchsFansModel>() {
                }.getType(), new ApiCallback<WatchsFansModel>() {
            @Override
            public void handleResult(final WatchsFansModel result, VolleyError error) {
                // Only a refresh closes the pull header, since page loads never open it.
                if (isClear) {
                    ptrFrame.refreshComplete();
                }
                isRequest = false;
                if (error != null) {
                    // On failure the recorded bat is cleared and the footer hidden before the
                    // error toast.
                    mLastBat = "";
                    mFooterView.hide();
                    ToastMaker.showError(ACWatchsFans.this, error.getMessage());
                }
                else {
                    // A returned bat already contained in the current one means there is no newer
                    // page, so the list is left as is and the footer hidden.
                    if (mBat.contains(result.getBat())) {
                        mFooterView.hide();
                        return;
                    }
                    mBat = result.getBat();
                    // A refresh replaces the list and the school map with the response's own
                    // objects. A page load appends rows to the list and merges schools into the
                    // map.
                    if (isClear) {
                        mSchoolData = result.getSchools();
                        mListDatas = result.getList();
                    }
                    else {
                        mListDatas.addAll(result.getList());
                        mSchoolData.putAll(result.getSchools());
                    }

                    // The adapter is created over mListDatas on the first successful response.
                    // Later responses reuse it, replacing its items on a refresh and appending the
                    // new rows on a page load.
                    if (mAdapter == null) {
                        mAdapter = new QuickAdapter<WatchsFansModel.ListEntity>(ACWatchsFans.this,
                                R.layout.watch_fans_item, mListDatas) {
                            @Override
                            protected void convert(final BaseAdapterHelper helper, final WatchsFansModel.ListEntity item) {
                                helper.setImageUrlByType(R.id.user_head, item.getFace(), ImageType.FACE_IMAGE);
                                helper.setText(R.id.user_name, item.getName());
                                // The row's int school id is turned into a String to match the
                                // map's keys. getName is called straight on the lookup result, so
                                // the map must hold every school the list refers to.
                                helper.setText(R.id.user_school, mSchoolData.get(String.valueOf(item.getSchool())).getName());
                                if (item.isFollowing()) {
                                    helper.setText(R.id.action_btn, "已关注");
                                    Button followBtn = helper.getView(R.id.action_btn);
                                    followBtn.setBackgroundResource(R.drawable.followbg_1);
                                    helper.setTextColor(R.id.action_btn, getResources().getColor(R.color.text_color_grey));
                                    Drawable drawable = getResources().getDrawable(R.drawable.follow_icon_2);
                                    // setCompoundDrawables draws with the drawable's own bounds,
                                    // so they are first set to its minimum size.
                                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                                    followBtn.setCompoundDrawables(drawable, null, null, null);
                                    followBtn.setCompoundDrawablePadding(Utils.dip2px(2));
                                }
                                else {
                                    helper.setText(R.id.action_btn, "关  注");
                                    Button followBtn = helper.getView(R.id.action_btn);
                                    helper.setTextColor(R.id.action_btn, getResources().getColor(R.color.text_color_blue));
                                    followBtn.setBackgroundResource(R.drawable.followbg_2);
                                    Drawable drawable = getResources().getDrawable(R.drawable.follow_icon_1);
                                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                                    followBtn.setCompoundDrawables(drawable, null, null, null);
                                    followBtn.setCompoundDrawablePadding(Utils.dip2px(2));
                                }
                                // The first row hides its divider, so dividers appear only between
                                // rows.
                                if (helper.getPosition() == 0) {
                                    helper.setVisible(R.id.divider, false);
                                }
                                else {
                                    helper.setVisible(R.id.divider, true);
                                }
                                helper.setOnClickListener(R.id.action_btn, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // doWatch requests the opposite of the current state. With
                                        // nobody logged in it opens login instead and the row
                                        // stays unchanged. Otherwise the row flips at once,
                                        // without waiting for the server's reply.
                                        doWatch(!item.isFollowing(), item.getId());
                                        if (Utils.getCurrentUser(ACWatchsFans.this) == null) return;
                                        item.setFollowing(!item.isFollowing());
                                        notifyDataSetChanged();
                                    }
                                });
                                helper.getView().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Tapping elsewhere on the row opens that user's profile.
                                        ActionEnter.goUserProfile(ACWatchsFans.this, item.getId(), item.getName(), false);
                                    }
                                });
                            }
                        };
                        mListView.setAdapter(mAdapter);
                    }
                    else {
                        if (isClear) {
                            mAdapter.replaceAll(mListDatas);
                        } else {
                            mAdapter.addAll(result.getList());
                        }
                    }
                }
            }
        });
        // The request joins the application's shared Volley queue. The callback runs later, so
        // isRequest stays true until then.
        GlobalApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Follows or unfollows one user: the id goes into an ids array, and the method name is
     * user.watch or user.unwatch. The request is signed the same way as requestData's logged-in
     * path.
     */
    private void doWatch(boolean isFollow, int userId) {
        if (Utils.getCurrentUser(this) == null) {
            Utils.goLogin(this);
        } else {
            JSONObject params = new JSONObject();
            try {
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(userId);
                params.put("ids", jsonArray);
            } catch (JSONException e) {
                params = null;
            }
            final JSONObject param = Utils.makeHttpParams(isFollow?"user.watch":"user.unwatch", params);
            GsonRequest<JsonObject> request = RequestFactory.newInstance().createPost(this, Config
                            .getHostAPI()+"?token="+Utils.getCurrentUser(this).getToken()+ "&sign=" +
                            EncryptUtil.getSignStr(Utils.getCurrentUser(this).getPkey(), param.toString()),
                    param, new TypeToken<JsonObject>() {
                    }.getType(), new ApiCallback<JsonObject>() {
                @Override
                public void handleResult(JsonObject result, VolleyError error) {
                }
            });
            GlobalApplication.getInstance().addToRequestQueue(request);
        }
    }
}
