/*
 * Shows one user's profile: a header with avatar, follow and fan counts, gender, school and a
 * follow toggle, above a paged list of that user's posts. Pull-to-refresh calls requestData(true),
 * which resets the paging cursor mBat. Scrolling near the bottom calls requestData(false), which
 * appends the next page. Each successful response rebuilds the header, then either creates the
 * QuickAdapter or replaces or extends its items, keeping mListDatas and the adapter at matching
 * positions. Row actions (like, share, report, copy, open detail) send requests signed with the
 * current user's token and key, and changes made on the post detail screen come back through
 * onActivityResult into doAction.
 */
package com.obnetia.xiaoquan.module.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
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
import com.obnetia.xiaoquan.common.control.RoundImageView;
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
import com.obnetia.xiaoquan.module.album.ACAlbum;
import com.obnetia.xiaoquan.module.inside.ImagePagerActivity;
import com.squareup.picasso.Picasso;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 他的资料
 */
public class ACUserProfile extends BaseAC {

    /**
     * Pull-to-refresh container. Its handler, set in setupView, drives every full reload,
     * including the first one started by autoRefresh in onCreate.
     */
    @Bind(R.id.ptr_frame)
    PtrClassicFrameLayout ptrFrame;
    @Bind(R.id.user_profile_listview)
    ListView mListView;
    @Bind(R.id.profile_name)
    TextView mProfileName;

    //页脚提示
    private XFooterView mFooterView;
    /**
     * The latest full profile response, replaced on each successful load. The follow toggle edits
     * its following flag and fan count in place, and those local edits last until the next load
     * overwrites them.
     */
    private UserProfileModel mData;
    /**
     * Created lazily on the first response that has posts. Afterwards it is reused through
     * replaceAll on refresh and addAll on load-more.
     */
    private QuickAdapter mAdapter;
    /**
     * Posts shown in the list. On refresh it becomes the response's own list, and on load-more the
     * new posts are appended. doAction indexes it and mAdapter with the same i, so both must keep
     * the same order.
     */
    private List<UserProfileModel.PostsEntity> mListDatas;
    /**
     * The profile owner from the latest response. It is read by the header and by every list row
     * for the avatar, name and gender marker.
     */
    private UserProfileModel.UserEntity mUserData;//用户资料

    /**
     * Name passed in the intent, shown as the title before any data arrives.
     */
    private String mUserName;

    //忙碌标志
    private boolean isRequest = false;

    /**
     * Paging cursor returned by the server and sent back as "bat". It is emptied on refresh and
     * set from result.getBat() after each new page. A response that returns the cursor unchanged
     * means there are no more posts.
     */
    private String mBat = "";
    /**
     * Cursor sent with the latest request. onScroll loads only when mLastBat does not contain
     * mBat. Example: after the first page mBat is "X" and mLastBat is "", so loading is allowed;
     * while "X" is in flight mLastBat is "X", so it is blocked. An error resets this to "" so a
     * later scroll can retry.
     */
    private String mLastBat = "";

    /**
     * Share service used by the "more" menu on each row. It is configured with its platforms in
     * onCreate.
     */
    private UMSocialService mController;
    /**
     * Share link template whose "#ID#" is replaced by the post id when sharing.
     */
    private String mSharedUrl;
    /**
     * -1 means no user was supplied. getIntentData then calls finish().
     */
    private int mUserId = -1;

    /**
     * True while a like animation runs. It blocks further like or unlike taps on every row until
     * the animation's end callback clears it.
     */
    private boolean isFavoring = false;

    /**
     * Order matters here. The intent is read first so mUserId and mUserName exist, then the layout
     * is set, ButterKnife binds, and setupView uses the bound views. autoRefresh comes last and
     * starts the first load through the pull handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntentData();
        setContentView(R.layout.ac_user_profile);
        // Registers handlers for WeChat, WeChat moments and QQ with the share SDK, then removes
        // five other platforms from its share panel.
        mController = UMServiceFactory.getUMSocialService("com.umeng.share");
        //获取分享链接
        mSharedUrl = GlobalApplication.getAppConfig(this).getShare_url();
        // 添加微信平台
        UMWXHandler wxHandler = new UMWXHandler(this, "YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET");
        wxHandler.showCompressToast(false);
        wxHandler.addToSocialSDK();

        // 支持微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(this, "YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET");
        wxCircleHandler.showCompressToast(false);
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();

        //QQ
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        qqSsoHandler.addToSocialSDK();

        //除去其他不需要的分享渠道，
        mController.getConfig().removePlatform(SHARE_MEDIA.SINA, SHARE_MEDIA.TENCENT,
                SHARE_MEDIA.QZONE, SHARE_MEDIA.RENREN, SHARE_MEDIA.DOUBAN);

        // Logs a profile-view event carrying the user id. onResume logs the same event, and it
        // also runs right after onCreate, so opening the screen produces two entries.
        LogUrlFactory f = new LogUrlFactory();
        f.build("e", "profile-v");
        f.build("user", String.valueOf(mUserId));
        LogService.doLog(this, f.getUrl());

        // Binding must follow setContentView. Before it the @Bind fields are null, and setupView
        // would fail on them.
        ButterKnife.bind(this);

        setupView();

        // Shows the refresh header and fires onRefreshBegin, which issues requestData(true).
        ptrFrame.autoRefresh();
    }

    @Override
    protected void onResume() {
        // Logs the same profile-view event every time the screen comes back to the foreground, for
        // example after returning from post detail.
        super.onResume();

        LogUrlFactory f = new LogUrlFactory();
        f.build("e", "profile-v");
        f.build("user", String.valueOf(mUserId));
        LogService.doLog(this, f.getUrl());
    }

    /**
     * Reads user_id and user_name only when a user_id extra is present. A missing id, or an id of
     * -1, calls finish(). finish() only schedules closing, so onCreate still runs to the end with
     * mUserId at -1.
     */
    private void getIntentData() {
        Intent args = getIntent();
        if (args.hasExtra("user_id")) {
            mUserId = args.getIntExtra("user_id", -1);
            mUserName = args.getStringExtra("user_name");
        }
        if (mUserId == -1) {
            finish();
        }
    }

    /**
     * Builds the title, the material refresh header, the pull and scroll handlers and the list
     * footer. It runs once from onCreate, before any data exists.
     */
    private void setupView() {
        mProfileName.setText(mUserName);

        final MaterialHeader headerView = new MaterialHeader(this);
        int[] colors = getResources().getIntArray(R.array.loading_colors);
        headerView.setColorSchemeColors(colors);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height fitting the spinner.
        headerView.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        headerView.setPadding(0, Utils.dip2px(15), 0, Utils.dip2px(10));
        headerView.setPtrFrameLayout(ptrFrame);

        // Keeps the header closing over 1500 ms after refreshComplete.
        ptrFrame.setDurationToCloseHeader(1500);
        ptrFrame.setHeaderView(headerView);
        ptrFrame.addPtrUIHandler(headerView);
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A refresh resets the cursor and shows the footer again, because an earlier last
                // page or error may have hidden it.
                requestData(true);
                mFooterView.show();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Allows a pull only while the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        //滚动到接近底部时加载更多
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads more only when the list has over three items beyond what is on screen and
                // the last visible item is exactly three from the end. Example: 23 items with 10
                // visible triggers at firstVisibleItem 10. The cursor check stops a repeat of the
                // same page, and isRequest stops overlapping calls.
                if ((totalItemCount > visibleItemCount + 3)
                        && (totalItemCount == firstVisibleItem + visibleItemCount + 3)
                        && !mLastBat.contains(mBat)
                        && !isRequest) {
                    requestData(false);
                }
            }
        });

        //页脚
        View footerView = getLayoutInflater().inflate(R.layout.refresh_footer_view, mListView, false);
        mFooterView = UIUtil.retrieveView(footerView, R.id.footer);
        mFooterView.setState(XFooterView.STATE_LOADING);
        mListView.addFooterView(footerView);
    }

    @OnClick(R.id.btn_back)
    public void back() {
        // The back button behaves like the system back key.
        onBackPressed();
    }

    /**
     * Runs after every successful load, so it looks up the header views again each time and
     * replaces any earlier click listeners. The avatar URL is the image template with "#ID#"
     * replaced by the owner's face value.
     */
    private void setupHeader() {
        RoundImageView profileHead = (RoundImageView) findViewById(R.id.profile_head);
        final TextView follow = (TextView) findViewById(R.id.follow);
        final TextView fans = (TextView) findViewById(R.id.fans);
        TextView gender = (TextView) findViewById(R.id.gender);
        TextView school = (TextView) findViewById(R.id.school);
        final View follow_parent = findViewById(R.id.follow_parent);
        final TextView followBtn = (TextView) findViewById(R.id.follow_btn);
        final ImageView followImg = (ImageView) findViewById(R.id.follow_img);

        String imageUrl = GlobalApplication.getInstance()
                .getAppConfig(this)
                .getImage_single_to()
                .replace("#ID#", mUserData.getFace());
        Picasso.with(this)
                .load(imageUrl)
                .placeholder(R.drawable.default_image_bg)
                .error(R.drawable.default_image_bg)
                .into(profileHead);

        follow.setText("关注 " + mData.getFollow_num());
        fans.setText("粉丝 " + mData.getFans_num());
        gender.setText(mUserData.getGender());
        // School name is looked up in the response's schools map, keyed by the owner's school id
        // turned into a string.
        school.setText(mData.getSchools().get(String.valueOf(mUserData.getSchool())).getName());
        // The follow button has two looks, followed and not followed. The same three views are
        // restyled again in the toggle listener below.
        if (mData.isFollowing()) {
            followBtn.setText("已关注");
            follow_parent.setBackgroundResource(R.drawable.followbg_3);
            followImg.setVisibility(View.VISIBLE);
        } else {
            followBtn.setText("关注");
            follow_parent.setBackgroundResource(R.drawable.followbg_1);
            followImg.setVisibility(View.GONE);
        }
        // Follow and fan counts both open ACWatchsFans for this user. Only the watch_or_fans extra
        // differs, "user.watches" or "user.fans".
        follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ACUserProfile.this, ACWatchsFans.class);
                intent.putExtra("user_id", mData.getUser().getId());
                intent.putExtra("user_name", mData.getUser().getName());
                intent.putExtra("watch_or_fans", "user.watches");
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
        fans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ACUserProfile.this, ACWatchsFans.class);
                intent.putExtra("user_id", mData.getUser().getId());
                intent.putExtra("user_name", mData.getUser().getName());
                intent.putExtra("watch_or_fans", "user.fans");
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
        // Opens this user's album, keyed by the "uid" extra.
        findViewById(R.id.album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ACUserProfile.this, ACAlbum.class);
                intent.putExtra("uid", mData.getUser().getId());
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
        // doWatch requests the opposite state, or opens login when signed out; the following
        // return then leaves the button untouched. When signed in, the UI flips at once without
        // waiting for the server. The fan count changes locally: 5 becomes 6 on follow and back to
        // 5 on unfollow, never going below 0.
        follow_parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doWatch(!mData.isFollowing(), mData.getUser().getId());
                if (Utils.getCurrentUser(ACUserProfile.this) == null) return;
                mData.setFollowing(!mData.isFollowing());
                if (mData.isFollowing()) {
                    followBtn.setText("已关注");
                    follow_parent.setBackgroundResource(R.drawable.followbg_3);
                    followImg.setVisibility(View.VISIBLE);
                    mData.setFans_num(mData.getFans_num() + 1);
                    fans.setText("粉丝 " + mData.getFans_num());
                } else {
                    followBtn.setText("关注");
                    follow_parent.setBackgroundResource(R.drawable.followbg_1);
                    followImg.setVisibility(View.GONE);
                    if (mData.getFans_num() > 0) {
                        mData.setFans_num(mData.getFans_num() - 1);
                        fans.setText("粉丝 " + mData.getFans_num());
                    }
                }
            }
        });
    }

    /**
     * Signed out, it opens login and sends nothing. Signed in, it posts "user.watch" or
     * "user.unwatch" with an ids array holding the single id. The URL carries the token and a
     * signature over the exact param string, and the response is ignored.
     */
    private void doWatch(boolean isWatch, int id) {
        if (Utils.getCurrentUser(this) == null) {
            Utils.goLogin(this);
        } else {
            JSONObject p = new JSONObject();
            try {
                JSONArray ids = new JSONArray();
                ids.put(id);
                p.put("ids", ids);
            } catch (JSONException e) {
                // If building the JSON fails, makeHttpParams receives null instead of the ids
                // object.
                p = null;
            }

            JSONObject param = Utils.makeHttpParams(isWatch ? "user.watch" : "user.unwatch", p);

            GsonRequest<String> request = RequestFactory.newInstance()
                    .createPost(this,
                            Config.getHostAPI() + "?token=" + Utils.getCurrentUser(this).getToken() + "&sign=" + EncryptUtil.getSignStr(Utils.getCurrentUser(this).getPkey(), param.toString()),
                            param, new TypeToken<String>() {
                            }.getType(), new ApiCallback<String>() {
                        @Override
                        public void handleResult(String result, VolleyError error) {

                        }
                    });
            GlobalApplication.getInstance().addToRequestQueue(request);
        }
    }

    /**
     * isClear true is a full reload from the first page, from pull-to-refresh. false fetches the
     * page after mBat and appends it. Both share one callback that updates the header, cursor,
     * list and footer.
     */
    private void requestData(final boolean isClear) {
        // Marks a load in flight for onScroll. The callback clears it on both success and error.
        isRequest = true;

        if (isClear) {
            mBat = "";
        }
        // Records the cursor being sent, so the scroll check can refuse to ask for it again.
        mLastBat = mBat;

        JSONObject p = new JSONObject();
        try {
            p.put("id", mUserId);
            p.put("bat", mBat);
        } catch (JSONException e) {
            p = null;
        }
        JSONObject param = Utils.makeHttpParams("user.profile", p);
        String url;
        // Signed-out users get the plain API URL. Signed-in users get their token and a signature
        // computed over param.toString(), so param must not change after this point.
        if (Utils.getCurrentUser(this) == null) {
            url = Config.getHostAPI();
        } else {
            url = Config.getHostAPI() + "?token=" + Utils.getCurrentUser(this).getToken() + "&sign=" + EncryptUtil.getSignStr(Utils.getCurrentUser(this).getPkey(), param.toString());
        }
        GsonRequest<UserProfileModel> request = RequestFactory.newInstance()
                .createPost(this,
                        url,
                        param, new TypeToken<UserProfileModel>() {
                        }.getType(), new ApiCallback<UserProfileModel>() {
                    @Override
                    public void handleResult(UserProfileModel result, VolleyError error) {
                        // Only a refresh opened the pull header, so only a refresh closes it.
                        if (isClear) {
                            ptrFrame.refreshComplete();
                        }
                        isRequest = false;

                        if (error != null) {
                            // Clearing mLastBat lets the next scroll near the bottom retry the
                            // failed page.
                            mLastBat = "";
                            mFooterView.hide();
                            ToastMaker.showError(ACUserProfile.this, error.getMessage());
                        } else {
                            mData = result;
                            mUserData = result.getUser();

                            // The header is rebuilt on every success, including load-more pages.
                            setupHeader();

                            // An unchanged cursor means no new page, so the footer is hidden and
                            // the list is left alone. On refresh mBat is "", so a response whose
                            // cursor is also "" lands here and shows no posts.
                            if (mBat.equals(result.getBat())) {
                                mFooterView.hide();
                            } else {
                                mBat = result.getBat();
                                // A refresh takes the response's list as the new data. A load-more
                                // appends the new posts to the existing list.
                                if (isClear) {
                                    mListDatas = result.getPosts();
                                } else {
                                    mListDatas.addAll(result.getPosts());
                                }

                                // An empty result after merging shows the no-data toast, and no
                                // adapter is created.
                                if (mListDatas.size() > 0) {
                                    // The first time, the adapter is built over mListDatas. Later,
                                    // refresh hands it the whole list, while load-more adds only
                                    // this page's posts.
                                    if (mAdapter == null) {
                                        mAdapter = new QuickAdapter<UserProfileModel.PostsEntity>(ACUserProfile.this, R.layout.item_inside_list, mListDatas) {
                                            @Override
                                            protected void convert(final BaseAdapterHelper helper, final UserProfileModel.PostsEntity item) {
                                                // Posts without text hide the content view. Posts
                                                // with text get a long-press confirm dialog that
                                                // copies the text.
                                                if (TextUtils.isEmpty(item.getContent())) {
                                                    helper.setVisible(R.id.content, false);
                                                } else {
                                                    helper.setVisible(R.id.content, true);
                                                    helper.setText(R.id.content, item.getContent());

                                                    helper.setOnLongClickListener(R.id.content, new View.OnLongClickListener() {
                                                        @Override
                                                        public boolean onLongClick(View v) {
                                                            MyDialog.showAlertView(ACUserProfile.this, 0, "复制选中内容到剪切板?",
                                                                    null, "取消",
                                                                    new String[]{"确认"},
                                                                    new MyDialog.OnAlertViewClickListener() {

                                                                        @Override
                                                                        public void confirm(int position,
                                                                                            String result) {
                                                                            // Copies only when the chosen button is the confirm
                                                                            // label, using the older android.text
                                                                            // ClipboardManager.
                                                                            if (result.equals("确认")) {
                                                                                ClipboardManager cmb = (ClipboardManager) ACUserProfile.this.getSystemService(Context.CLIPBOARD_SERVICE);
                                                                                cmb.setText(item.getContent());
                                                                                ToastMaker.showToast(ACUserProfile.this, "所选文字已复制到剪切板");
                                                                            }
                                                                        }

                                                                        @Override
                                                                        public void cancel() {}
                                                                    });
                                                            return true;
                                                        }
                                                    });
                                                }
                                                // The avatar is the profile owner's for every row,
                                                // not a per-post value.
                                                helper.setImageUrlByType(R.id.user_face, mUserData.getFace(), ImageType.FACE_IMAGE);

                                                // 用户名后按性别加符号
                                                if (mUserData.getGender().contains("男")) {
                                                    SpannableStringBuilder builder = new SpannableStringBuilder(mUserData.getName() + " ♂");
                                                    ForegroundColorSpan redSpan = new ForegroundColorSpan(getResources().getColor(R.color.text_color_blue));
                                                    builder.setSpan(redSpan, builder.toString().length() - 1, builder.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                    ((TextView) helper.getView(R.id.user_name)).setText(builder);
                                                } else if (mUserData.getGender().contains("女")) {
                                                    SpannableStringBuilder builder = new SpannableStringBuilder(mUserData.getName() + " ♀");
                                                    ForegroundColorSpan redSpan = new ForegroundColorSpan(getResources().getColor(R.color.text_color_pink));
                                                    builder.setSpan(redSpan, builder.toString().length() - 1, builder.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                    ((TextView) helper.getView(R.id.user_name)).setText(builder);
                                                } else {
                                                    helper.setText(R.id.user_name, mUserData.getName());
                                                }

                                                helper.setText(R.id.time, TimeUtil.getTimeStr(item.getTime()));

                                                // A reply count above zero is shown as a number.
                                                // Zero shows the comment label instead, and the vote
                                                // count below follows the same rule.
                                                if (item.getReply_num() > 0) {
                                                    helper.setText(R.id.comment_num, String.valueOf(item.getReply_num()));
                                                } else {
                                                    helper.setText(R.id.comment_num, "评论");
                                                }

                                                // Layout by image count: 1 uses the single image
                                                // view, 4 uses a 2-column grid (2×2), any other
                                                // count above 1 uses 3 columns, and 0 hides both.
                                                // Example: 5 images make 3 columns over 2 rows.
                                                int size = item.getImages().size();
                                                if (size == 1) {
                                                    helper.setVisible(R.id.pics_grid, false);
                                                    helper.setVisible(R.id.one_pic, true);

                                                    helper.setImageUrlByType(R.id.one_pic,
                                                            item.getImages().get(0),
                                                            ImageType.SINGLE_IMAGE);
                                                    helper.setOnClickListener(R.id.one_pic, new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            // The cast relies on getImages() returning an
                                                            // ArrayList; any other List type throws
                                                            // ClassCastException here.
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

                                                // The vote icon and count colour reflect whether the
                                                // current user has liked this post.
                                                if (item.isMyvote()) {
                                                    helper.setImageResource(R.id.voteup_icon, R.drawable.ic_like_1);
                                                    helper.setTextColorRes(R.id.voteup_num, R.color.text_color_pink);
                                                } else {
                                                    helper.setImageResource(R.id.voteup_icon, R.drawable.ic_like_2);
                                                    helper.setTextColorRes(R.id.voteup_num, R.color.text_color_base);
                                                }

                                                if (item.getVoteup_num() > 0) {
                                                    helper.setText(R.id.voteup_num, String.valueOf(item.getVoteup_num()));
                                                } else {
                                                    helper.setText(R.id.voteup_num, "赞");
                                                }

                                                // Signed-out taps open login. Unlike is applied at
                                                // once: the request is sent, the flag flipped and
                                                // the count lowered, not below 0. Like plays the
                                                // FavorLayout animation first, and only in its end
                                                // callback sends the vote, flips the flag, adds one
                                                // to the count and refreshes. isFavoring drops all
                                                // taps while an animation runs.
                                                helper.setOnClickListener(R.id.voteup_parent, new View.OnClickListener() {

                                                    @Override
                                                    public void onClick(View v) {
                                                        if (Utils.getCurrentUser(ACUserProfile.this) == null) {
                                                            Utils.goLogin(ACUserProfile.this);
                                                        } else {
                                                            if (!isFavoring) {
                                                                if (item.isMyvote()) {
                                                                    // 执行反赞处理
                                                                    doVote(false, item.getId());

                                                                    helper.setImageResource(R.id.voteup_icon, R.drawable.ic_like_2);
                                                                    helper.setTextColorRes(R.id.voteup_num, R.color.text_color_base);
                                                                    item.setMyvote(!item.isMyvote());
                                                                    if (item.getVoteup_num() > 0) {
                                                                        item.setVoteup_num(item.getVoteup_num() - 1);
                                                                    }
                                                                    // Redraws the rows so the changed count and flag are
                                                                    // shown from the model.
                                                                    mAdapter.refresh();
                                                                } else {
                                                                    isFavoring = true;
                                                                    // 执行赞处理
                                                                    helper.setVisible(R.id.favor, true);
                                                                    helper.setTextColorRes(R.id.voteup_num, R.color.text_color_pink);
                                                                    helper.setImageResource(R.id.voteup_icon, R.drawable.ic_like_1);
                                                                    // start animation
                                                                    ((FavorLayout) helper.getView(R.id.favor)).addFavor(new FavorLayout.FavorEndCallback() {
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

                                                // The whole row and the text view both open post
                                                // detail under request code 1096. onActivityResult
                                                // reads that code to merge changes back.
                                                helper.getView().setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent intent = new Intent(ACUserProfile.this, ACPostDetail.class);
                                                        intent.putExtra("post_id", item.getId());
                                                        startActivityForResult(intent, 1096);
                                                    }
                                                });

                                                helper.setOnClickListener(R.id.content, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent intent = new Intent(ACUserProfile.this, ACPostDetail.class);
                                                        intent.putExtra("post_id", item.getId());
                                                        startActivityForResult(intent, 1096);
                                                    }
                                                });


                                                // The menu's position 0 shares and any other
                                                // position reports. Both paths first require a
                                                // signed-in user.
                                                helper.setOnClickListener(R.id.more, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        MyDialog.ShowDialog(ACUserProfile.this, "请选择将要进行的操作",
                                                                (new String[]{getString(R.string.share), getString(R.string.report)}),
                                                                new MyDialog.DialogItemClickListener() {

                                                                    @Override
                                                                    public void confirm(int position, String result) {
                                                                        if (Utils.getCurrentUser(ACUserProfile.this) == null) {
                                                                            Utils.goLogin(ACUserProfile.this);
                                                                        } else if (position == 0) {
                                                                            // The share icon is the post's first image at
                                                                            // single-image size, or the launcher icon when the
                                                                            // post has no images. The link is the share template
                                                                            // with "#ID#" set to the post id.
                                                                            UMImage icon;
                                                                            if (item.getImages().size() > 0) {
                                                                                String imageUrl = ImageTool.getImageUrlByType(ACUserProfile.this, item.getImages().get(0), ImageType.SINGLE_IMAGE);
                                                                                icon = new UMImage(ACUserProfile.this, imageUrl);
                                                                            } else {
                                                                                icon = new UMImage(ACUserProfile.this, R.drawable.ic_launcher);
                                                                            }
                                                                            String sharedUrl = mSharedUrl.replace("#ID#", "" + item.getId());

                                                                            Utils.openShare(ACUserProfile.this,
                                                                                    mController, item.getContent(),
                                                                                    getString(R.string.share_webpage),
                                                                                    sharedUrl, icon);
                                                                        } else {
                                                                            doReport(item.getId());
                                                                        }
                                                                    }
                                                                });
                                                    }
                                                });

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
                                } else {
                                    ToastMaker.showNullError(ACUserProfile.this);
                                }
                            }
                        }
                    }
                });
        GlobalApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Posts "post.report" with the post id and the current time in milliseconds, then shows an
     * error or success toast. It reads the current user without checking, so callers must ensure
     * someone is signed in, as the row menu does.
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
        GsonRequest<JsonObject> request = RequestFactory.newInstance()
                .createPost(this,
                        Config.getHostAPI() + "?token=" + Utils.getCurrentUser(this).getToken() + "&sign=" + EncryptUtil.getSignStr(Utils.getCurrentUser(this).getPkey(), param.toString()),
                        param, new TypeToken<JsonObject>() {
                        }.getType(), new ApiCallback<JsonObject>() {
                    @Override
                    public void handleResult(JsonObject result, VolleyError error) {
                        if (error != null) {
                            ToastMaker.showError(ACUserProfile.this, error.getMessage());
                        } else {
                            ToastMaker.showToast(R.string.post_report_success);
                        }
                    }
                });
        GlobalApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Posts "post.vote" with vote 1 for like and 0 for unlike, and ignores the response. The
     * caller has already updated the row, and it reads the current user without checking.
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
        GsonRequest<JsonObject> request = RequestFactory.newInstance()
                .createPost(this,
                        Config.getHostAPI() + "?token=" + Utils.getCurrentUser(this).getToken() + "&sign=" + EncryptUtil.getSignStr(Utils.getCurrentUser(this).getPkey(), param.toString()),
                        param, new TypeToken<JsonObject>() {
                        }.getType(), new ApiCallback<JsonObject>() {
                    @Override
                    public void handleResult(JsonObject result, VolleyError error) {

                    }
                });
        GlobalApplication.getInstance().addToRequestQueue(request);
    }

    // 九宫格组图
    private void showImages(IndexGridView picsGrid, final List<String> images) {
        picsGrid.setAdapter(new QuickAdapter<String>(this, R.layout.item_autoheight_imageview, images) {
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
     * Opens the full-screen pager with the URL list, the start index and the image type, which is
     * "image_single" or "image_thumb" here.
     */
    protected void imageBrower(int position, ArrayList<String> urls, String type) {
        Intent intent = new Intent(ACUserProfile.this, ImagePagerActivity.class);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", position);
        intent.putExtra("image_type", type);
        startActivity(intent);
    }


    /**
     * Only RESULT_OK replies to request 1096 are handled. Missing extras fall back to -1 for id
     * and counts and false for the flags.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1096:
                    int _id = data.getIntExtra("id", -1);//id
                    boolean _delete_state = data.getBooleanExtra("delete_state", false);//删除状态
                    int _voteup_num = data.getIntExtra("voteup_num", -1);//点赞量
                    int _comment_num = data.getIntExtra("comment_num", -1);//评论数量
                    boolean _my_vote = data.getBooleanExtra("my_vote", false); //我的：是否赞过
                    doAction(_id, _delete_state, _voteup_num, _comment_num, _my_vote);
                    break;
            }
        }
    }

    /**
     * An id of -1 means no post to update. With the delete flag set, the first post with that id
     * is removed. Otherwise its vote count, reply count and like flag are overwritten. A count the
     * detail screen omitted arrives as -1 and is stored as is.
     */
    public void doAction(int _id, boolean _delete_state, int _voteup_num, int _comment_num, boolean _my_vote) {
        if (_id != -1) {
            if (_delete_state) {
                //从集合中删除
                int i = 0;
                for (; i < mListDatas.size(); i++) {
                    UserProfileModel.PostsEntity _item = mListDatas.get(i);
                    if (_id == _item.getId()) {
                        // Removes from the list and the adapter at the same index, which holds
                        // only while both keep the same order. The break stops at the first match.
                        mListDatas.remove(i);
                        mAdapter.remove(i);
                        break;
                    }
                }
            } else {
                //更新信息
                int i = 0;
                for (; i < mListDatas.size(); i++) {
                    UserProfileModel.PostsEntity _item = mListDatas.get(i);
                    if (_id == _item.getId()) {
                        //点赞数
                        _item.setVoteup_num(_voteup_num);
                        //评论数
                        _item.setReply_num(_comment_num);
                        //赞过否
                        _item.setMyvote(_my_vote);
                        //数据source, 同步
                        mListDatas.set(i, _item);
                        // Writes the updated post into the adapter at the same index so the row
                        // redraws with the new counts.
                        mAdapter.set(i, _item);
                        break;
                    }
                }
            }
        }
    }
}
