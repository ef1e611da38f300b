/*
 * Shows a pull-to-refresh, paged feed of posts for either one school or one topic hashtag, and
 * handles voting, sharing, reporting, copying and navigation from each row. Each page is loaded
 * with requestData, which posts a JSON request through the app-wide request queue. Its callback
 * either replaces or appends the posts and their user map, then builds the list adapter on first
 * use or updates it afterwards. Paging is driven by a cursor string: mBat holds the latest cursor,
 * and mLastBat holds the cursor of the last request sent. Together with isRequest, they stop
 * duplicate or finished loads from the scroll listener. Results from the post detail and new post
 * screens come back through onActivityResult and are either applied to one row or trigger a
 * refresh.
 */
package com.obnetia.xiaoquan.module.inside;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AbsListView;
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
import com.obnetia.xiaoquan.common.control.IndexGridView;
import com.obnetia.xiaoquan.common.control.MyDialog;
import com.obnetia.xiaoquan.common.control.XFooterView;
import com.obnetia.xiaoquan.common.control.bezier.FavorLayout;
import com.obnetia.xiaoquan.common.control.quickadapter.BaseAdapterHelper;
import com.obnetia.xiaoquan.common.control.quickadapter.ImageType;
import com.obnetia.xiaoquan.common.control.quickadapter.QuickAdapter;
import com.obnetia.xiaoquan.common.log.LogService;
import com.obnetia.xiaoquan.common.log.LogUrlFactory;
import com.obnetia.xiaoquan.common.util.EncryptUtil;
import com.obnetia.xiaoquan.common.util.TimeUtil;
import com.obnetia.xiaoquan.common.util.ToastMaker;
import com.obnetia.xiaoquan.common.util.UIUtil;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.common.util.http.ApiCallback;
import com.obnetia.xiaoquan.common.util.http.GsonRequest;
import com.obnetia.xiaoquan.common.util.http.RequestFactory;
import com.obnetia.xiaoquan.common.util.image.ImageTool;
import com.obnetia.xiaoquan.module.detail.ACPostDetail;
import com.obnetia.xiaoquan.module.detail.ACUserProfile;
import com.obnetia.xiaoquan.module.post.ACNewPost;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ACInsideForSearch extends BaseAC {
    @Bind(R.id.emptyView)
    View emptyView;
    @Bind(R.id.inside_listview)
    ListView mListView;
    @Bind(R.id.title_text)
    TextView mTopBarTitle;
    @Bind(R.id.title_send)
    TextView mSendBtn;
    @Bind(R.id.ptr_frame)
    PtrClassicFrameLayout ptrFrame;

    /**
     * True from the moment requestData sends a request until its callback runs, whether it
     * succeeds or fails. While it is true, the scroll listener starts no further page loads.
     */
    private boolean isRequest = false;
    /**
     * Created once, on the first response that has posts. Later pages either append to it or
     * replace its contents, and doAction edits it by row index.
     */
    private QuickAdapter mAdapter;
    /**
     * Posts in display order. The row index here is the same index doAction uses on the adapter,
     * so the two must stay in step.
     */
    private List<InsideModel.PostsEntity> mListDatas;
    /**
     * Authors keyed by the author id as a string. Each row looks up its author here via
     * String.valueOf(item.getAuthor()), so every post's author must be present.
     */
    private Map<String, InsideModel.UsersEntity> mUserDatas;
    /**
     * Paging cursor returned by the server. It is reset to empty on a full refresh, and is only
     * sent in school mode.
     */
    private String mBat = "";
    /**
     * Copy of mBat taken when a request starts. If the cursor has not moved since then,
     * mLastBat.contains(mBat) is true and scroll paging stops. A failed request clears it so
     * paging can be retried.
     */
    private String mLastBat = "";
    private UMSocialService mController;
    private String mSharedUrl;
    /**
     * Comes from the "school_id" extra and defaults to -1. It is only sent when no topic name was
     * given.
     */
    private int mSchoolId = -1;
    /**
     * When set, the screen works in topic mode: the title shows "#name#", the post button is
     * visible, and requests use "list.topic" instead of "list.school".
     */
    private String mTopicName;
    private boolean isFavoring = false;//正在执行点赞动画，动画执行结束后会请求赞API
    /**
     * Shared footer inside the list, showing the loading state. It is created in setupListView,
     * which must run before any request that calls show or hide on it.
     */
    private XFooterView mFooterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the layout is set, because the later view setup depends on which mode was
        // chosen.
        mSchoolId = this.getIntent().getIntExtra("school_id", -1);
        if(getIntent().hasExtra("topic_name")) {
            mTopicName = getIntent().getStringExtra("topic_name");
        }
        this.setContentView(R.layout.ac_inside);

        // Share controller used by Utils.openShare from each row's "more" dialog.
        mController = UMServiceFactory.getUMSocialService("com.umeng.share");
        // The share URL template must contain "#ID#", which the share action replaces with the
        // post id.
        mSharedUrl = GlobalApplication.getAppConfig(this).getShare_url();
        //参数1为当前Activity，参数2为开发者在微信开放平台注册的appId，参数3为开发者在微信开放平台注册的appSecret
        UMWXHandler wxHandler = new UMWXHandler(this, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        // The first WeChat handler shares to a chat. The second one, with setToCircle(true),
        // shares to moments. Both are registered with the social SDK.
        wxHandler.showCompressToast(false);
        wxHandler.addToSocialSDK();

        UMWXHandler wxCircleHandler = new UMWXHandler(this, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        wxCircleHandler.showCompressToast(false);
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();

        //添加QQ支持
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        qqSsoHandler.addToSocialSDK();

        // Limits the share panel to the handlers added above by removing the listed default
        // platforms.
        mController.getConfig().removePlatform( SHARE_MEDIA.SINA, SHARE_MEDIA.TENCENT, SHARE_MEDIA.QZONE,SHARE_MEDIA.RENREN, SHARE_MEDIA.DOUBAN);

        // The @Bind fields are null until this runs, so every view access below must come after
        // it.
        ButterKnife.bind(this);
        // Topic mode only: wraps the title in '#' and shows the post button, which opens the new
        // post screen pre-filled with the hashtag.
        if (!TextUtils.isEmpty(mTopicName)) {
            mTopBarTitle.setText("#" + mTopicName + "#");
            mSendBtn.setVisibility(View.VISIBLE);
            mSendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUrlFactory f = new LogUrlFactory();
                    f.build("e", "topic-click-post");
                    f.build("topic", mTopicName);
                    LogService.doLog(ACInsideForSearch.this, f.getUrl());

                    Intent intent = new Intent(ACInsideForSearch.this, ACNewPost.class);
                    intent.putExtra("key_word", "#" + mTopicName + "#");
                    // Request code 101 is matched in onActivityResult to scroll back to the top
                    // and refresh after a new post.
                    startActivityForResult(intent, 101);
                    overridePendingTransition(R.anim.in_from_bottom, R.anim.stay);
                }
            });
        }

        // The list and footer must be set up first, because the refresh that autoRefresh starts
        // calls mFooterView.show() in onRefreshBegin.
        setupListView();
        ptrFrame.autoRefresh();

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed child screens change nothing here.
        if (resultCode == RESULT_OK) {
            if(requestCode == 101){
                // Jumps to the top first, so the refreshed first page is in view.
                mListView.setSelectionAfterHeaderView();
                ptrFrame.autoRefresh();
            } else if (requestCode == 1096) {
                int _id = data.getIntExtra("id", -1);
                boolean _delete_state = data.getBooleanExtra("delete_state", false);
                int _voteup_num = data.getIntExtra("voteup_num", -1);
                int _comment_num = data.getIntExtra("comment_num", -1);
                boolean _my_vote = data.getBooleanExtra("my_vote", false);
                doAction(_id, _delete_state, _voteup_num, _comment_num, _my_vote);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs a topic view each time the screen comes to the front, not only when it is created.
        if(!TextUtils.isEmpty(mTopicName)){
            LogUrlFactory f = new LogUrlFactory();
            f.build("e", "topic-v");
            f.build("topic", mTopicName);
            LogService.doLog(ACInsideForSearch.this, f.getUrl());
        }
    }

    @OnClick(R.id.title_back)
    public void back() {
        onBackPressed();
    }

    @OnClick(R.id.emptyView)
    public void emptyRefresh() {
        // Tapping the empty placeholder starts a full refresh, just like a pull.
        ptrFrame.autoRefresh();
    }
    private void setupListView() {
        MaterialHeader header = new MaterialHeader(this);
        int[] colors = getResources().getIntArray(R.array.loading_colors);
        header.setColorSchemeColors(colors);
        // Width MATCH_PARENT (-1) and height WRAP_CONTENT (-2).
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, Utils.dip2px(15), 0, Utils.dip2px(10));
        header.setPtrFrameLayout(ptrFrame);

        // Keeps the header visible for 1500 ms while it closes after refreshComplete.
        ptrFrame.setDurationToCloseHeader(1500);
        ptrFrame.setHeaderView(header);
        ptrFrame.addPtrUIHandler(header);
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull always reloads from the first page (isClear = true) and shows the
                // footer's loading state again.
                requestData(true, false);
                mFooterView.show();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Lets a pull start only when the list is already scrolled to the top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With ten or fewer items, including the footer, the footer is hidden, since there
                // is no further page to announce.
                if (totalItemCount <= 10 && mFooterView != null && mFooterView.isShown()) {
                    mFooterView.hide();
                }
                // Loads the next page when exactly three items remain below the visible ones and
                // the list is longer than one screen plus three. For example, with total 23,
                // visible 8 and first 12, we get 12 + 8 + 3 = 23, so a load starts.
                if (totalItemCount > (visibleItemCount + 3) && (totalItemCount == firstVisibleItem + visibleItemCount + 3)) {
                    // Skips the load when the cursor has not moved since the last request (so the
                    // end was reached or the same page is loading), or while a request is in
                    // flight.
                    if (!mLastBat.contains(mBat) && !isRequest) {
                        requestData(false, false);
                    }
                }
            }
        });

        // Inflated with the list as parent but not attached, so its layout params fit a list
        // footer before addFooterView adds it.
        View view = getLayoutInflater().inflate(R.layout.refresh_footer_view, mListView, false);
        mFooterView = UIUtil.retrieveView(view, R.id.footer);
        mFooterView.setState(XFooterView.STATE_LOADING);
        mListView.addFooterView(view);
    }
    private void requestData(final boolean isClear, final boolean requestTwice) {
        // Hides the empty placeholder before loading, so it only comes back if this response turns
        // out to be empty.
        if (emptyView.getVisibility() == View.VISIBLE) {
            emptyView.setVisibility(View.GONE);
        }
        // Set before sending, so scroll events that arrive while the request is pending do not
        // queue a second request.
        isRequest = true;
        // A full refresh drops the cursor so the server returns the first page.
        if (isClear) {
            mBat = "";
        }
        // Records the cursor sent with this request, which the scroll check compares against
        // later.
        mLastBat = mBat;
        JSONObject p = new JSONObject();
        try {
            // School mode sends the school id and cursor. Topic mode sends only the topic name,
            // with no cursor.
            if (TextUtils.isEmpty(mTopicName)) {
                p.put("school", mSchoolId);
                p.put("bat", mBat);
            }else{
                p.put("topic", mTopicName);
            }
        } catch (JSONException e) {
            // If building the params fails, a null payload is passed to Utils.makeHttpParams.
            p = null;
        }
        // The API method name is chosen by mode: "list.school" without a topic, "list.topic" with
        // one.
        JSONObject param = Utils.makeHttpParams(TextUtils.isEmpty(mTopicName) ? "list.school" : "list.topic", p);

        // The response body is parsed into InsideModel, which supplies the posts, the users map,
        // the cursor and, in school mode, the school.
        Type type = new TypeToken<InsideModel>() {}.getType();

        GsonRequest request = RequestFactory.newInstance()
                .createPost(this, Config.getHostAPI(), param, type, new ApiCallback<InsideModel>() {
                    @Override
                    public void handleResult(final InsideModel result, VolleyError error) {
                        if (error != null) {
                            // The pull header is only open for full refreshes, so only those need
                            // refreshComplete.
                            if (isClear) {
                                ptrFrame.refreshComplete();
                            }
                            isRequest = false;
                            // Clearing mLastBat makes mLastBat.contains(mBat) false for any
                            // non-empty cursor, so scrolling can retry the failed page.
                            mLastBat = "";
                            mFooterView.hide();
                            ToastMaker.showError(ACInsideForSearch.this, error.getMessage());
                        } else {
                            // In school mode the title comes from the server's school name, not
                            // from the intent.
                            if (TextUtils.isEmpty(mTopicName)) {
                                mTopBarTitle.setText(result.getSchool().getName());
                            }
                            if (isClear) {
                                ptrFrame.refreshComplete();
                            }
                            isRequest = false;

                            // If the returned cursor is already part of mBat, the page is not new.
                            // Nothing is added, the footer is hidden, and the empty placeholder is
                            // shown if there are no posts at all. Because mBat then equals
                            // mLastBat, scroll paging stops.
                            if (mBat.contains(result.getBat())) {//已加载到最后一页
                                if(mListDatas==null||mListDatas.size()<=0) {
                                    emptyView.setVisibility(View.VISIBLE);
                                }
                                mFooterView.hide();
                            } else {
                                // Advances the cursor, so mLastBat (the previous cursor) no longer
                                // contains it and the next scroll can load more.
                                mBat = result.getBat();
                                // A full refresh replaces both collections with the response. A
                                // later page appends its posts and merges its users, so authors
                                // from earlier pages are still found.
                                if (isClear) {
                                    mUserDatas = result.getUsers();
                                    mListDatas = result.getPosts();
                                } else {
                                    mListDatas.addAll(result.getPosts());
                                    mUserDatas.putAll(result.getUsers());
                                }
                                // The empty view is shown only when the merged list is empty.
                                // Otherwise the footer is put back into its loading state if an
                                // earlier end-of-list had hidden it.
                                if (mListDatas == null || mListDatas.size() <= 0) {
                                    emptyView.setVisibility(View.VISIBLE);
                                } else {
                                    if (mFooterView != null && !mFooterView.isShown()) {
                                        mFooterView.show();
                                        mFooterView.setState(XFooterView.STATE_LOADING);
                                    }
                                    // When requestTwice is set, another page is fetched 1500 ms
                                    // later. Every call shown here passes false.
                                    if (requestTwice) {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                requestData(false, false);
                                            }
                                        }, 1500);
                                    }

                                    // The adapter is built once over mListDatas and set on the
                                    // list. Later responses update it with replaceAll for a
                                    // refresh or addAll for a new page.
                                    if (mAdapter == null) {
                                        mAdapter = new QuickAdapter<InsideModel.PostsEntity>(ACInsideForSearch.this, R.layout.item_inside_list, mListDatas) {
                                            @Override
                                            protected void convert(final BaseAdapterHelper helper, final InsideModel.PostsEntity item) {
                                                // Each branch sets visibility explicitly, so a
                                                // reused row view keeps no state from the post it
                                                // showed before.
                                                if (TextUtils.isEmpty(item.getContent())) {
                                                    helper.setVisible(R.id.content, false);
                                                } else {
                                                    helper.setVisible(R.id.content, true);
                                                    helper.setText(R.id.content, item.getContent());
                                                    // A long press on the text asks to confirm, then
                                                    // copies the full post content to the clipboard. The
                                                    // confirm callback checks the button label "确认" to
                                                    // decide.
                                                    helper.setOnLongClickListener(R.id.content, new View.OnLongClickListener() {
                                                        @Override
                                                        public boolean onLongClick(View v) {
                                                            MyDialog.showAlertView(ACInsideForSearch.this,
                                                                    0,
                                                                    "复制选中内容到剪切板?",
                                                                    null,
                                                                    "取消",
                                                                    new String[]{"确认"},
                                                                    new MyDialog.OnAlertViewClickListener() {
                                                                        @Override
                                                                        public void confirm(int position, String button) {
                                                                            if(button.equals("确认")){
                                                                                ClipboardManager cmb = (ClipboardManager) ACInsideForSearch.this.getSystemService(Context.CLIPBOARD_SERVICE);
                                                                                cmb.setText(item.getContent());
                                                                                ToastMaker.showToast(ACInsideForSearch.this, "所选文字已复制到剪切板");
                                                                            }
                                                                        }

                                                                        @Override
                                                                        public void cancel() {
                                                                        }
                                                                    });
                                                            return true;
                                                        }
                                                    });
                                                }
                                                // Filled heart and pink count for posts the current
                                                // user has voted on. The other branch shows the
                                                // outline heart and the base color.
                                                if (item.isMyvote()) {
                                                    helper.setImageResource(R.id.voteup_icon, R.drawable.ic_like_1);
                                                    helper.setTextColorRes(R.id.voteup_num, R.color.text_color_pink);
                                                } else {
                                                    helper.setImageResource(R.id.voteup_icon, R.drawable.ic_like_2);
                                                    helper.setTextColorRes(R.id.voteup_num, R.color.text_color_base);
                                                }
                                                // A vote needs a logged-in user. Without one, the
                                                // tap opens the login screen instead.
                                                helper.setOnClickListener(R.id.voteup_parent, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if (Utils.getCurrentUser(ACInsideForSearch.this) == null) {
                                                            Utils.goLogin(ACInsideForSearch.this);
                                                        } else {
                                                            // isFavoring is a single flag for the whole screen,
                                                            // so while any row's animation runs, vote taps on
                                                            // every row are ignored.
                                                            if (!isFavoring) {
                                                                // Removing a vote takes effect at once: the request
                                                                // is sent, the icon and color reset, the flag flips,
                                                                // and the count drops by one but never below zero.
                                                                if (item.isMyvote()) {
                                                                    doVote(false, item.getId());
                                                                    helper.setImageResource(R.id.voteup_icon, R.drawable.ic_like_2);
                                                                    helper.setTextColorRes(R.id.voteup_num, R.color.text_color_base);
                                                                    item.setMyvote(!item.isMyvote());
                                                                    if (item.getVoteup_num() > 0) {
                                                                        item.setVoteup_num(item.getVoteup_num() - 1);
                                                                    }
                                                                    mAdapter.refresh();
                                                                } else {
                                                                    // Adding a vote first shows the animation. The
                                                                    // request, the flag flip and the +1 happen only in
                                                                    // the animation's end callback, and then the adapter
                                                                    // is refreshed.
                                                                    isFavoring = true;
                                                                    helper.setVisible(R.id.favor, true);
                                                                    helper.setTextColorRes(R.id.voteup_num, R.color.text_color_pink);
                                                                    helper.setImageResource(R.id.voteup_icon, R.drawable.ic_like_1);
                                                                    FavorLayout favorLayout = helper.getView(R.id.favor);
                                                                    favorLayout.addFavor(new FavorLayout.FavorEndCallback() {
                                                                        @Override
                                                                        public void onEnd() {
                                                                            isFavoring = false;
                                                                            doVote(true, item.getId());
                                                                            item.setMyvote(!item.isMyvote());
                                                                            item.setVoteup_num(item.getVoteup_num() + 1);
                                                                            mAdapter.refresh();
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        }
                                                    }
                                                });
                                                // The "more" dialog has two options: position 0
                                                // shares and position 1 reports. Both need a
                                                // logged-in user, and without one the login screen
                                                // opens.
                                                helper.setOnClickListener(R.id.more, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        MyDialog.ShowDialog(ACInsideForSearch.this, "请选择将要进行的操作", new String[]{getString(R.string.share), getString(R.string.report)}, new MyDialog.DialogItemClickListener() {
                                                            @Override
                                                            public void confirm(int position, String which) {
                                                                if (Utils.getCurrentUser(ACInsideForSearch.this) == null) {
                                                                    Utils.goLogin(ACInsideForSearch.this);
                                                                } else {
                                                                    if (position == 0) {
                                                                        UMImage icon;
                                                                        // The share thumbnail is the first post image at
                                                                        // single-image size, or the app icon if the post has
                                                                        // no images.
                                                                        if (item.getImages().size() > 0) {
                                                                            String imageUrl = ImageTool.getImageUrlByType(ACInsideForSearch.this, item.getImages().get(0), ImageType.SINGLE_IMAGE);
                                                                            icon = new UMImage(ACInsideForSearch.this, imageUrl);
                                                                        } else {
                                                                            icon = new UMImage(ACInsideForSearch.this, R.drawable.ic_launcher);
                                                                        }
                                                                        // Fills the template with this post's id. For
                                                                        // example, for post 42, every "#ID#" in mSharedUrl
                                                                        // becomes "42".
                                                                        String sharedUrl = mSharedUrl.replace("#ID#", item.getId() + "");
                                                                        Utils.openShare(ACInsideForSearch.this, mController, item.getContent(), getString(R.string.share_webpage), sharedUrl, icon);
                                                                    } else {
                                                                        doReport(item.getId());
                                                                    }
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                                // The author's profile comes from the merged user
                                                // map, keyed by the author id as a string.
                                                InsideModel.UsersEntity user = mUserDatas.get(String.valueOf(item.getAuthor()));
                                                // Gender text containing "男" adds a blue ♂ after the
                                                // name, and text containing "女" adds a pink ♀. Any
                                                // other value shows the name alone.
                                                if (user.getGender().contains("男")) {
                                                    SpannableStringBuilder builder = new SpannableStringBuilder(user.getName() + " ♂");
                                                    ForegroundColorSpan redSpan = new ForegroundColorSpan(getResources().getColor(R.color.text_color_blue));
                                                    // The span covers only the last character. For the
                                                    // name "Li", the text "Li ♂" has length 4, so the
                                                    // span runs from 3 to 4 and colors only ♂.
                                                    builder.setSpan(redSpan, builder.toString().length() - 1, builder.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                    ((TextView) helper.getView(R.id.user_name)).setText(builder);
                                                } else if (user.getGender().contains("女")) {
                                                    SpannableStringBuilder builder = new SpannableStringBuilder(user.getName() + " ♀");
                                                    ForegroundColorSpan redSpan = new ForegroundColorSpan(getResources().getColor(R.color.text_color_pink));
                                                    builder.setSpan(redSpan, builder.toString().length() - 1, builder.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                    ((TextView) helper.getView(R.id.user_name)).setText(builder);
                                                } else {
                                                    helper.setText(R.id.user_name, user.getName());
                                                }
                                                helper.setText(R.id.time, TimeUtil.getTimeStr(item.getTime()));

                                                // A count of zero shows the label "赞" instead of 0.
                                                // The comment count below works the same way with
                                                // "评论".
                                                if (item.getVoteup_num() > 0) {
                                                    helper.setText(R.id.voteup_num, String.valueOf(item.getVoteup_num()));
                                                } else {
                                                    helper.setText(R.id.voteup_num, "赞");
                                                }

                                                if (item.getComment_num() > 0) {
                                                    helper.setText(R.id.comment_num, String.valueOf(item.getComment_num()));
                                                } else {
                                                    helper.setText(R.id.comment_num, "评论");
                                                }

                                                // One image uses the large single view. Several
                                                // images use the grid: 2 columns for exactly 4
                                                // images (a 2×2 layout) and 3 columns for any other
                                                // count. With no images, both views are hidden.
                                                int size = item.getImages().size();
                                                if (size == 1) {
                                                    helper.setVisible(R.id.pics_grid, false);
                                                    helper.setVisible(R.id.one_pic, true);
                                                    helper.setImageUrlByType(R.id.one_pic, item.getImages().get(0), ImageType.SINGLE_IMAGE);
                                                    helper.setOnClickListener(R.id.one_pic, new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            imageBrower(0, (ArrayList<String>) item.getImages(), "image_single");
                                                        }
                                                    });
                                                } else if (size > 1) {
                                                    helper.setVisible(R.id.pics_grid, true);
                                                    helper.setVisible(R.id.one_pic, false);
                                                    IndexGridView picsGrid = helper.getView(R.id.pics_grid);
                                                    if (size == 4) {
                                                        picsGrid.setNumColumns(2);
                                                    } else {
                                                        picsGrid.setNumColumns(3);
                                                    }
                                                    showImages(picsGrid, item.getImages());
                                                } else {
                                                    helper.setVisible(R.id.pics_grid, false);
                                                    helper.setVisible(R.id.one_pic, false);
                                                }
                                                // A tap on the row or on the text opens the post
                                                // detail with code 1096. Whatever changes there
                                                // comes back through onActivityResult and doAction.
                                                helper.getView().setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent intent = new Intent(ACInsideForSearch.this, ACPostDetail.class);
                                                        intent.putExtra("post_id", item.getId());
                                                        startActivityForResult(intent, 1096);
                                                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                                    }
                                                });
                                                helper.setOnClickListener(R.id.content, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent intent = new Intent(ACInsideForSearch.this, ACPostDetail.class);
                                                        intent.putExtra("post_id", item.getId());
                                                        startActivityForResult(intent, 1096);
                                                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                                    }
                                                });
                                                // Only authors with a positive id get profile links
                                                // on the name and face. Otherwise the listeners are
                                                // cleared, because this row view may have had them
                                                // set for an earlier post.
                                                if (item.getAuthor() > 0) {
                                                    View.OnClickListener profileListener = new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            Intent intent = new Intent(ACInsideForSearch.this, ACUserProfile.class);
                                                            intent.putExtra("user_id", item.getAuthor());
                                                            intent.putExtra("user_name", mUserDatas.get(String.valueOf(item.getAuthor())).getName());
                                                            startActivity(intent);
                                                            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                                        }
                                                    };
                                                    helper.setOnClickListener(R.id.user_name, profileListener);
                                                    helper.setOnClickListener(R.id.user_face, profileListener);
                                                } else {
                                                    helper.setOnClickListener(R.id.user_name, null);
                                                    helper.setOnClickListener(R.id.user_face, null);
                                                }
                                                // Without a face URL the avatar view is hidden.
                                                // Otherwise it loads at face-image size.
                                                if (TextUtils.isEmpty(user.getFace())) {
                                                    helper.setVisible(R.id.user_face, false);
                                                } else {
                                                    helper.setVisible(R.id.user_face, true);
                                                    helper.setImageUrlByType(R.id.user_face, mUserDatas.get(String.valueOf(item.getAuthor())).getFace(), ImageType.FACE_IMAGE);
                                                }
                                            }
                                        };
                                        mListView.setAdapter(mAdapter);
                                    } else {
                                        if (isClear) {
                                            mAdapter.replaceAll(mListDatas);
                                        } else {
                                            mAdapter.addAll(result.getPosts());
                                        }
                                    }
                                }
                            }
                        }
                    }
                });

        GlobalApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Reports a post through the signed "post.report" method, with the post id and the current
     * time in milliseconds. The callback does nothing, and the success toast appears as soon as
     * the request is queued, before any response arrives.
     */
    private void doReport(int post_id) {
        JSONObject p = new JSONObject();
        try {
            p.put("id", post_id);
            p.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            p = null;
        }
        JSONObject param = Utils.makeHttpParams("post.report", p);
        Type type = new TypeToken<JsonObject>() {}.getType();

        // Signed calls put the user's token and a signature into the URL query. The signature is
        // computed by EncryptUtil.getSignStr from the user's pkey and the exact JSON body string,
        // so the body must not change after signing. A current user is required, which callers
        // check before calling.
        GsonRequest request = RequestFactory.newInstance()
                .createPost(this, Config.getHostAPI() + "?token=" + Utils.getCurrentUser(this).getToken() + "&sign=" + EncryptUtil.getSignStr(Utils.getCurrentUser(this).getPkey(), param.toString()), param, type, new ApiCallback<JsonObject>() {
                    @Override
                    public void handleResult(JsonObject result, VolleyError error) {

                    }
                });
        GlobalApplication.getInstance().addToRequestQueue(request);
        ToastMaker.showToast(R.string.post_report_success);
    }

    /**
     * Sends "post.vote" with vote set to 1 to add or 0 to remove, using the same signed URL as
     * doReport. The local row state has already been updated by the caller, and the response is
     * not read.
     */
    private void doVote(boolean vote, int post_id) {
        JSONObject p = new JSONObject();
        try {
            p.put("id", post_id);
            p.put("vote", vote ? 1 : 0);
        } catch (JSONException e) {
            p = null;
        }
        JSONObject param = Utils.makeHttpParams("post.vote", p);
        Type type = new TypeToken<JsonObject>() {}.getType();

        GsonRequest request = RequestFactory.newInstance()
                .createPost(this, Config.getHostAPI() + "?token=" + Utils.getCurrentUser(this).getToken() + "&sign=" + EncryptUtil.getSignStr(Utils.getCurrentUser(this).getPkey(), param.toString()), param, type, new ApiCallback<JsonObject>() {
                    @Override
                    public void handleResult(JsonObject result, VolleyError error) {

                    }
                });
        GlobalApplication.getInstance().addToRequestQueue(request);
    }
    /**
     * Binds a grid of thumbnails. Tapping one opens the image viewer at that cell's position, with
     * the full list of images.
     */
    private void showImages(IndexGridView picsGrid, final List<String> images) {
        picsGrid.setAdapter(new QuickAdapter<String>(ACInsideForSearch.this, R.layout.item_autoheight_imageview, images) {
            @Override
            protected void convert(final BaseAdapterHelper helper, String item) {
                helper.setThumbImageUrl(R.id.autoheight_image, item);
                helper.setOnClickListener(R.id.autoheight_image, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imageBrower(helper.getPosition(), (ArrayList<String>) images, "image_thumb");
                    }
                });
            }
        });
    }

    /**
     * Opens the full-screen image pager with the image URLs, the starting index and the image type
     * ("image_single" or "image_thumb"), using a zoom-in transition.
     */
    protected void imageBrower(int position, ArrayList<String> urls, String type) {
        Intent intent = new Intent(ACInsideForSearch.this, ImagePagerActivity.class);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", position);
        intent.putExtra("image_type", type);
        startActivity(intent);
        overridePendingTransition(R.anim.zoomin, R.anim.stay);
    }

    /**
     * Applies a result from the post detail screen to the matching row by post id. It either
     * removes the row, or overwrites its vote count, comment count and own-vote flag with the
     * returned values. Only the first match changes, and an id not found in the list changes
     * nothing.
     */
    public void doAction(int _id, boolean _delete_state, int _voteup_num, int _comment_num, boolean _my_vote) {
        // -1 is the default used in onActivityResult when the detail screen returned no id.
        if (_id == -1) {
            return;
        }
        if (_delete_state) {
            for (int i = 0; i < mListDatas.size(); i++) {
                InsideModel.PostsEntity _item = mListDatas.get(i);
                if (_id == _item.getId()) {
                    mListDatas.remove(i);
                    // The row is removed at the same index from both the list and the adapter, so
                    // their positions stay aligned.
                    mAdapter.remove(i);
                    return;
                }
            }
        } else {
            for (int i = 0; i < mListDatas.size(); i++) {
                InsideModel.PostsEntity _item = mListDatas.get(i);
                if (_id == _item.getId()) {
                    _item.setVoteup_num(_voteup_num);
                    _item.setComment_num(_comment_num);
                    _item.setMyvote(_my_vote);
                    mListDatas.set(i, _item);
                    // Updates the list and the adapter at the same index, so the row is redrawn
                    // with the new counts and vote icon.
                    mAdapter.set(i, _item);
                    return;
                }
            }
        }
    }
}
