package com.obnetia.xiaoquan.module.msgbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.obnetia.xiaoquan.Config;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.common.base.BaseFROld;
import com.obnetia.xiaoquan.common.control.XFooterView;
import com.obnetia.xiaoquan.common.control.quickadapter.BaseAdapterHelper;
import com.obnetia.xiaoquan.common.control.quickadapter.QuickAdapter;
import com.obnetia.xiaoquan.common.util.EncryptUtil;
import com.obnetia.xiaoquan.common.util.TimeUtil;
import com.obnetia.xiaoquan.common.util.ToastMaker;
import com.obnetia.xiaoquan.common.util.UIUtil;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.common.util.http.ApiCallback;
import com.obnetia.xiaoquan.common.util.http.GsonRequest;
import com.obnetia.xiaoquan.common.util.http.RequestFactory;
import com.obnetia.xiaoquan.module.detail.ACPostDetail;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief 我的消息
 */
public class FRMyMessage extends BaseFROld {
    @Bind(R.id.my_msgbox_listview)
    ListView mListView;
    @Bind(R.id.ptr_frame)
    PtrClassicFrameLayout ptrFrame;
    private QuickAdapter mAdapter;
    private Context mContext;
    private XFooterView mFooterView;

    /**
     * mBat is the paging cursor sent with each request and replaced by the one the server returns.
     * A refresh resets it, so paging starts over. mLastBat holds the cursor of the latest request,
     * which lets the scroll listener skip a page already asked for.
     */
    private String mBat = "";
    private String mLastBat = "";
    /**
     * isRequest stays true while a request is in flight and blocks further scroll-triggered loads.
     */
    private boolean isRequest = false;

    private List<MyMsgModel.MsgsEntity> mListData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_my_msg, container, false);
        ButterKnife.bind(this, view);
        initView();
        // The dialog is hidden in the request callback on both success and error.
        showProgressDialog();
        // autoRefresh leads to onRefreshBegin, which loads the first page with isClear true.
        ptrFrame.autoRefresh();
        return view;
    }

    private void initView() {
        MaterialHeader header = new MaterialHeader(getActivity());
        int[] colors = getResources().getIntArray(R.array.loading_colors);
        header.setColorSchemeColors(colors);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the header takes full width and wraps
        // its height.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, Utils.dip2px(15), 0, Utils.dip2px(10));
        header.setPtrFrameLayout(ptrFrame);
        ptrFrame.setDurationToCloseHeader(1500);
        ptrFrame.setHeaderView(header);
        ptrFrame.addPtrUIHandler(header);
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                requestData(true);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only while the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // When the list reports no rows, the footer switches to its no-messages state.
                if (totalItemCount <= 0 && mFooterView != null) {
                    mFooterView.setState(XFooterView.STATE_NO_MY_MSG);
                }

                // The next page loads only when the list is more than three rows longer than the
                // screen. It fires when the last visible row is exactly three from the end. With
                // 20 rows and 10 visible, that happens when firstVisibleItem is 7, since 7 + 10 +
                // 3 = 20.
                if (totalItemCount > visibleItemCount + 3) {
                    if (totalItemCount == firstVisibleItem + visibleItemCount + 3) {
                        // Skipped while a request is in flight, or when the current cursor was
                        // already requested.
                        if (!mLastBat.contains(mBat) && !isRequest) {
                            requestData(false);
                        }
                    }
                }
            }
        });
        // The list is passed as parent only for layout params. The footer is attached by
        // addFooterView.
        View footer_view = getActivity().getLayoutInflater().inflate(R.layout.refresh_footer_view, mListView, false);
        mFooterView = UIUtil.retrieveView(footer_view, R.id.footer);
        mFooterView.setState(XFooterView.STATE_LOADING);
        mListView.addFooterView(footer_view);
    }

    @Override
    public void doRefresh() {
        // isInit is only set once a response arrives, so earlier calls do nothing and the load
        // started in onCreateView covers them.
        if(isInit){
            mListView.smoothScrollToPosition(0);
            ptrFrame.autoRefresh();
        }
    }

    /**
     * isClear true reloads from the first page and replaces the rows. false appends the next page.
     */
    private void requestData(final boolean isClear) {
        // Without a logged-in user no request is sent.
        if (Utils.getCurrentUser(mContext) == null) {
            Utils.goLogin(getActivity());
        } else {
            if (isClear) {
                mBat = "";
            }
            mLastBat = mBat;
            isRequest = true;

            JSONObject param;
            JSONObject msg_param = new JSONObject();
            try {
                msg_param.put("bat", mBat);
            } catch (JSONException e) {
                // If the cursor cannot be put, the request is built with a null message parameter.
                msg_param = null;
            }

            param = Utils.makeHttpParams("msg.my.list", msg_param);
            // The sign is computed over the exact param string with the user's pkey, so param must
            // not change after this line.
            String url = Config.getHostAPI() + "?token=" + Utils.getCurrentUser(mContext).getToken() + "&sign=" + EncryptUtil.getSignStr(Utils.getCurrentUser(mContext).getPkey(), param.toString());

            GsonRequest<MyMsgModel> request = RequestFactory.newInstance().createPost(getActivity(), url, param,
                    new TypeToken<MyMsgModel>() {
                    }.getType(), new ApiCallback<MyMsgModel>() {
                @Override
                public void handleResult(MyMsgModel result, VolleyError error) {
                    //更新或者刷新结束之后
                    hideProgressDialog();
                    // These flags are reset on error too, so a failed request does not block later
                    // loads.
                    isInit = true;
                    isRequest = false;
                    // Only first-page loads come through the pull header, so only they close it.
                    if (isClear) {
                        ptrFrame.refreshComplete();
                    }
                    if (error != null) {
                        mFooterView.hide();
                        ToastMaker.showError(getActivity(), error.getMessage());
                    } else {
                        // A returned cursor contained in the current one means there is no new
                        // page. The footer is hidden and the rows stay as they are.
                        if (mBat.contains(result.getBat())) {
                            mFooterView.hide();
                        } else {
                            mBat = result.getBat();
                            //点击或者下拉刷新，直接使用最新数据
                            if (isClear) {
                                mListData = result.getMsgs();
                            } else {
                                if(result.getMsgs() != null && result.getMsgs().size() >0){
                                    mListData.addAll(result.getMsgs());
                                }else{
                                    mFooterView.hide();
                                }
                            }

                            // The adapter is created on the first successful response with that
                            // page's rows. Later refreshes replace the rows and later pages append
                            // to them.
                            if (mAdapter == null) {
                                mAdapter = new QuickAdapter<MyMsgModel.MsgsEntity>(getActivity(), R.layout.my_msg_item, result.getMsgs()) {
                                    @Override
                                    protected void convert(final BaseAdapterHelper helper, final MyMsgModel.MsgsEntity item) {
                                        // Row views are recycled, so a view that was row 0 must
                                        // get its divider back when reused lower down.
                                        if (helper.getPosition() == 0) {
                                            helper.setVisible(R.id.divider, false);
                                        } else if (helper.getView(R.id.divider).getVisibility() == View.GONE) {
                                            helper.setVisible(R.id.divider, true);
                                        }
                                        helper.setThumbImageUrl(R.id.user_face, item.getExt().getSender().getFace());
                                        helper.setText(R.id.reply_name, item.getExt().getSender().getName());
                                        // The name colour follows the gender text: blue, pink, or
                                        // the base colour for anything else.
                                        if (item.getExt().getSender().getGender().contains("男")) {
                                            helper.setTextColorRes(R.id.reply_name, R.color.text_color_blue);
                                        } else if (item.getExt().getSender().getGender().contains("女")) {
                                            helper.setTextColorRes(R.id.reply_name, R.color.text_color_pink);
                                        } else {
                                            helper.setTextColorRes(R.id.reply_name, R.color.text_color_base);
                                        }

                                        // Without a target the reply label and name are hidden.
                                        // Both branches set visibility because recycled rows keep
                                        // the previous state.
                                        if (item.getExt().getTarget() == null) {
                                            helper.setVisible(R.id.has_reply, false);
                                            helper.setVisible(R.id.post_reply_name, false);
                                        } else {
                                            helper.setVisible(R.id.has_reply, true);
                                            helper.setVisible(R.id.post_reply_name, true);
                                            helper.setText(R.id.post_reply_name, item.getExt().getTarget().getName());
                                            if (item.getExt().getTarget().getGender().contains("男")) {
                                                helper.setTextColorRes(R.id.post_reply_name, R.color.text_color_blue);
                                            } else if (item.getExt().getTarget().getGender().contains("女")) {
                                                helper.setTextColorRes(R.id.post_reply_name, R.color.text_color_pink);
                                            } else {
                                                helper.setTextColorRes(R.id.post_reply_name, R.color.text_color_base);
                                            }
                                        }
                                        // An empty icon shows the quoted post text instead of the
                                        // image.
                                        if (TextUtils.isEmpty(item.getIcon())) {
                                            helper.setVisible(R.id.reply_img, false);
                                            helper.setVisible(R.id.reply_origin_content, true);
                                            helper.setText(R.id.reply_origin_content, item.getExt().getPost().getContent());
                                        } else {
                                            helper.setVisible(R.id.reply_origin_content, false);
                                            helper.setVisible(R.id.reply_img, true);
                                            helper.setThumbImageUrl(R.id.reply_img, item.getIcon());
                                        }

                                        helper.setText(R.id.reply_content, item.getTitle());
                                        helper.setText(R.id.time, TimeUtil.getTimeStr(item.getTime()));
                                        // A fresh listener is set on every bind so that a click
                                        // opens this row's item, not the item of a recycled view.
                                        helper.getView().setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                //点击进入对应得帖子
                                                Intent detail = new Intent(getActivity(), ACPostDetail.class);
                                                detail.putExtra("post_id", item.getExt().getPost().getId());
                                                startActivity(detail);
                                                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                            }
                                        });
                                    }
                                };
                                mListView.setAdapter(mAdapter);
                                mAdapter.notifyDataSetChanged();
                            } else if (isClear) {
                                mAdapter.replaceAll(result.getMsgs());
                                mAdapter.notifyDataSetChanged();
                            } else {
                                mAdapter.addAll(result.getMsgs());
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            });

            GlobalApplication.getInstance().addToRequestQueue(request);
        }
    }

}
