/*
 * Shows the signed-in user's system notices in a pull-to-refresh list, starting from a JSON copy
 * stored under a key in the app's SQLite key-value store. Creating the view binds the widgets,
 * shows that stored list and starts a refresh. Each refresh posts a signed request, sends the
 * returned ids to a read action, merges the notices into mData and rewrites the stored copy. The
 * adapter shows that same list. Tapping a row marks it read, saves the copy, clears the stored
 * unread counter once nothing unread remains, and opens the row's link.
 */
package com.obnetia.xiaoquan.module.msgbox;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.obnetia.xiaoquan.Config;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.common.base.BaseFROld;
import com.obnetia.xiaoquan.common.control.XFooterView;
import com.obnetia.xiaoquan.common.control.quickadapter.BaseAdapterHelper;
import com.obnetia.xiaoquan.common.control.quickadapter.QuickAdapter;
import com.obnetia.xiaoquan.common.util.ActionEnter;
import com.obnetia.xiaoquan.common.util.EncryptUtil;
import com.obnetia.xiaoquan.common.util.TimeUtil;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统通知
 */
public class FRSysMessage extends BaseFROld {

    @Bind(R.id.ptr_frame)
    PtrClassicFrameLayout ptrFrame;
    @Bind(R.id.sys_msgbox_listview)
    ListView mListView;

    /**
     * The hosting activity, captured in onCreate and used for every current-user lookup.
     */
    private Context mContext;
    private QuickAdapter mAdapter;
    /**
     * One list shared by the merge code, the adapter and the click handler. Loading the stored
     * copy may replace this instance before the adapter is first built.
     */
    private List<SysMsgModel.MsgsEntity> mData = new ArrayList<SysMsgModel.MsgsEntity>();

    /**
     * Shows the no-messages state until notices exist, then it is hidden.
     */
    private XFooterView mFooterView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_sys_msg, container, false);
        // Must run before initView, which uses ptrFrame and mListView.
        ButterKnife.bind(this, view);
        initView();
        return view;
    }

    private void initView() {
        final MaterialHeader header = new MaterialHeader(getActivity());
        int[] colors = getResources().getIntArray(R.array.loading_colors);
        header.setColorSchemeColors(colors);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the header spans the full width at its
        // natural height.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, Utils.dip2px(15), 0, Utils.dip2px(10));
        header.setPtrFrameLayout(ptrFrame);

        // After a refresh completes, the header takes 1500 ms to close.
        ptrFrame.setDurationToCloseHeader(1500);
        ptrFrame.setHeaderView(header);
        ptrFrame.addPtrUIHandler(header);
        // A refresh starts requestData. A pull is only allowed while the list content is scrolled
        // to its top.
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                requestData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        // 取缓存
        String localData = GlobalApplication.getInstance().getSqliteHelper().getValue("local_sys_msg_data", null);
        // Stored notices are shown at once. An empty or absent value skips this and leaves mData
        // as the empty list.
        if (!TextUtils.isEmpty(localData)) {
            mData = GlobalApplication.getGson().fromJson(localData, new TypeToken<ArrayList<SysMsgModel.MsgsEntity>>() {
            }.getType());
            setListAdapter();
        }

        View footerView = getActivity().getLayoutInflater().inflate(R.layout.refresh_footer_view, mListView, false);
        mFooterView = UIUtil.retrieveView(footerView, R.id.footer);
        mFooterView.setState(XFooterView.STATE_NO_SYS_MSG);
        mListView.addFooterView(footerView);

        // This dialog is hidden in the response handler, on success and on error alike.
        showProgressDialog();
        ptrFrame.autoRefresh();
    }

    @Override
    public void doRefresh() {
        // isInit is set only when the first response arrives, so calls before then do nothing.
        if (isInit) {
            mListView.smoothScrollToPosition(0);
            ptrFrame.autoRefresh();
        }
    }

    private void requestData() {
        // With no signed-in user, the login screen opens and no request is made.
        if (Utils.getCurrentUser(mContext) == null) {
            Utils.goLogin(getActivity());
        } else {
            JSONObject param = Utils.makeHttpParams("msg.sys.news", null);
            // The sign is computed from the user's pkey over param's JSON text, which is also the
            // posted body, so the two must match.
            GsonRequest request = RequestFactory.newInstance().createPost(getActivity(), Config.getHostAPI() + "?token=" + Utils.getCurrentUser(mContext).getToken() + "&sign=" + EncryptUtil.getSignStr(Utils.getCurrentUser(mContext).getPkey(), param.toString()),
                    param, new TypeToken<SysMsgModel>() {
            }.getType(), new ApiCallback<SysMsgModel>() {
                @Override
                public void handleResult(SysMsgModel result, VolleyError error) {
                    hideProgressDialog();
                    // Runs before the error check, so the header closes and later refreshes are
                    // allowed even when the request fails.
                    isInit = true;

                    ptrFrame.refreshComplete();

                    if (error != null) {
                        ToastMaker.showError(getActivity(), error.getMessage());
                    } else {
                        // Only the ids of notices in this response go to the read action.
                        if (result.getMsgs() != null && result.getMsgs().size() > 0) {
                            msgCallback(result.getMsgs());
                        }

                        List<SysMsgModel.MsgsEntity> _data = result.getMsgs();
                        // Three cases follow. Stored data plus an empty response leaves the list
                        // as is. An empty list takes the whole response. Otherwise the response is
                        // merged by id.
                        if (mData != null && mData.size() > 0 && (_data == null || _data.size() <= 0)) {
                            mFooterView.hide();
                        } else if ((mData == null || mData.size() <= 0) && _data != null && _data.size() > 0) {
                            mData.addAll(_data);
                        } else if (_data != null) {
                            uniqueData(_data);
                        }
                        setListAdapter();

                        // The list is written back only when it is non-empty, so an empty result
                        // leaves the older stored copy in place.
                        if (mData.size() > 0) {
                            mFooterView.hide();
                            // 缓存
                            GlobalApplication.getInstance().getSqliteHelper().setValue("local_sys_msg_data", GlobalApplication.getGson().toJson(mData));
                        }
                    }
                }
            });
            GlobalApplication.getInstance().addToRequestQueue(request);
        }
    }

    /**
     * 去除重复的数据
     */
    private void uniqueData(List<SysMsgModel.MsgsEntity> _data) {
        // Walking backward while inserting at index 0 keeps the response order at the top. For [A,
        // B], B is inserted first, then A goes above it, giving [A, B, ...old].
        for (int i = _data.size() - 1; i >= 0; i--) {
            String id = _data.get(i).getId();
            boolean isSame = false;
            int same_index = -1;//相同的下标

            for (int j = 0; j < mData.size(); j++) {
                String _id = mData.get(j).getId();
                // Stored ids are compared with equals, so a null id in mData would throw here.
                if (_id.equals(id)) {
                    isSame = true;
                    same_index = j;
                    break;
                }
            }

            if (isSame) {
                // A matching notice with an empty title removes the stored one. A matching notice
                // with a title replaces it and moves to the top.
                if (TextUtils.isEmpty(_data.get(i).getTitle())) {
                    // 需要删除
                    mData.remove(same_index);
                } else {
                    // 替换更新
                    mData.remove(same_index);
                    mData.add(0, _data.get(i));
                }
            } else {
                mData.add(0, _data.get(i));
            }
        }
    }

    /**
     * 消息读取回调
     */
    private void msgCallback(List<SysMsgModel.MsgsEntity> msgs) {
        JSONObject p = new JSONObject();

        // If building the id array fails, p becomes null and the read action is sent with null as
        // its parameter.
        try {
            JSONArray ids = new JSONArray();
            for (int i = 0; i < msgs.size(); i++) {
                ids.put(msgs.get(i).getId());
            }
            p.put("id", ids);
        } catch (JSONException e) {
            p = null;
        }

        JSONObject param = Utils.makeHttpParams("msg.sys.read", p);
        // Signed the same way as the fetch. The response is ignored, and nothing is updated
        // locally.
        GsonRequest request = RequestFactory.newInstance().createPost(getActivity(), Config.getHostAPI() + "?token=" + Utils.getCurrentUser(mContext).getToken() + "&sign=" + EncryptUtil.getSignStr(Utils.getCurrentUser(mContext).getPkey(), param.toString()),
                param, new TypeToken<JsonObject>() {
        }.getType(), new ApiCallback<JsonObject>() {
            @Override
            public void handleResult(JsonObject result, VolleyError error) {
            }
        });
        GlobalApplication.getInstance().addToRequestQueue(request);
    }

    private void setListAdapter() {
        if (mAdapter == null) {
            mAdapter = new QuickAdapter<SysMsgModel.MsgsEntity>(getActivity(), R.layout.sys_msg_item, mData) {
                @Override
                protected void convert(final BaseAdapterHelper helper, final SysMsgModel.MsgsEntity item) {

                    // Row views are reused, so the divider is hidden on the first row and shown
                    // again when a view that hid it is reused for a later row.
                    if (helper.getPosition() == 0) {
                        helper.setVisible(R.id.divider, false);
                    } else if (helper.getView(R.id.divider).getVisibility() == View.GONE) {
                        helper.setVisible(R.id.divider, true);
                    }

                    helper.setThumbImageUrl(R.id.notice_icon, item.getIcon());
                    helper.setText(R.id.notice_title, item.getTitle());
                    helper.setText(R.id.notice_content, item.getDesc());
                    helper.setText(R.id.time, TimeUtil.getTimeStr(item.getTime()));
                    // The unread dot shows while the notice has not been read.
                    helper.setVisible(R.id.sys_msg_notice, !item.isRead());

                    helper.getView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The position is read when the tap happens, not when the row is
                            // bound, so it reflects the row's current slot.
                            mData.get(helper.getPosition()).setRead(true);
                            // 缓存
                            GlobalApplication.getInstance().getSqliteHelper().setValue("local_sys_msg_data", GlobalApplication.getGson().toJson(mData));

                            // 仍有未读消息时保留提示
                            boolean msg_notice = false;
                            // Stops at the first unread notice. The counter is reset only when
                            // every notice is read.
                            for (int i = 0; i < mData.size(); i++) {
                                if (!mData.get(i).isRead()) {
                                    msg_notice = true;
                                    break;
                                }
                            }
                            if (!msg_notice) {
                                GlobalApplication.getInstance().getSqliteHelper().setValue("sys_msg_count", "0");
                            }
                            // Redraws the rows so the tapped row loses its dot before its link
                            // opens.
                            notifyDataSetChanged();
                            ActionEnter.go(getActivity(), item.getLink());
                        }
                    });
                }
            };
            mListView.setAdapter(mAdapter);
        } else {
            // Later loads pass the same mData instance back to the existing adapter instead of
            // building a new one.
            mAdapter.replaceAll(mData);
        }
    }

    /**
     * Both lifecycle hooks only delegate to the base class. The fragment keeps no state of its own
     * across a pause.
     */
    @Override
    public void frPause() {
        super.frPause();
    }

    @Override
    public void frResume() {
        super.frResume();
    }
}
