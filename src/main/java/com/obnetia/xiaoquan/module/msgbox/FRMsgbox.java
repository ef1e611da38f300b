package com.obnetia.xiaoquan.module.msgbox;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obnetia.xiaoquan.ACMain;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.common.base.BaseFROld;
import com.obnetia.xiaoquan.common.log.LogService;
import com.obnetia.xiaoquan.common.util.Utils;

/**
 * @brief 消息盒子
 */
@SuppressWarnings("All")
public class FRMsgbox extends BaseFROld {

    public static final String TAG = FRMsgbox.class.getSimpleName();
    /**
     * MSG_TAB_REPLY and MSG_TAB_NOTICE are the keys of mFragments and the only values initFragment
     * handles. Any other value creates no fragment.
     */
    public static final int MSG_TAB_REPLY = 0;
    public static final int MSG_TAB_NOTICE = 1;
    @Bind(R.id.msgbox_reply_divider)
    View mDividerReply;
    @Bind(R.id.msgbox_notice_divider)
    View mDividerNotice;
    @Bind(R.id.my_msg_notice)
    TextView mMyNotice;
    @Bind(R.id.sys_msg_notice)
    ImageView mSysNotice;
    private Context mContext;
    private int mTabIndex = 0;
    private BaseFROld mShowFragment;
    private SparseArray<BaseFROld> mFragments = new SparseArray<>();

    private boolean isNeedMyRefresh = false;
    private boolean isNeedSysRefresh = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // With no logged-in user the login screen is opened, but creation still continues.
        if (Utils.getCurrentUser(getActivity()) == null) {
            Utils.goLogin(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_acmain_msgbox, container, false);
        ButterKnife.bind(this, view);
        // The reply fragment is created and added here so that mShowFragment is non-null before
        // switchContent needs to hide it. The notice fragment is only created on its first switch.
        initFragment(FRMsgbox.MSG_TAB_REPLY);
        FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        trans.add(R.id.msgbox_content, mFragments.get(MSG_TAB_REPLY)).commitAllowingStateLoss();
        mShowFragment = mFragments.get(MSG_TAB_REPLY);
        mShowFragment.setIsCreate(true);
        // mShowFragment is already the reply fragment at this point, so this call changes nothing.
        switchContent(MSG_TAB_REPLY);
        updateMsgUI();
        return view;
    }

    @Override
    public void frResume() {
        LogService.doClickLog(getActivity(), "msg-v");
        if (Utils.isLogined()) {
            ((ACMain)getActivity()).updateMessage();
            updateMsgUI();
        }
    }

    public void updateMsgUI() {
        // Both counts are stored as strings, and "0" is used when a key is absent.
        int my_count = Integer.parseInt(GlobalApplication.getInstance().getSqliteHelper().getValue("my_msg_count", "0"));
        int sys_count = Integer.parseInt(GlobalApplication.getInstance().getSqliteHelper().getValue("sys_msg_count", "0"));
        // The my-message badge takes priority and hides the system dot. Counts above 99 show as
        // "99+", so 150 is shown as "99+".
        if (my_count > 0) {
            mSysNotice.setVisibility(View.GONE);
            if (my_count > 99) {
                mMyNotice.setText("99+");
            } else {
                mMyNotice.setText(String.valueOf(my_count));
            }
            mMyNotice.setVisibility(View.VISIBLE);
        } else if (my_count < 1 && sys_count > 0) {
            mSysNotice.setVisibility(View.VISIBLE);
            mMyNotice.setVisibility(View.GONE);
        } else {
            mSysNotice.setVisibility(View.GONE);
            mMyNotice.setVisibility(View.GONE);
        }
        // Nothing in this class ever clears these flags. Once either is set, every later call
        // refreshes the shown tab.
        if (my_count > 0) {
            isNeedMyRefresh = true;
        }

        if (sys_count > 0) {
            isNeedSysRefresh = true;
        }

        if (isNeedMyRefresh || isNeedSysRefresh) {
            doRefresh();
        }
    }

    //刷新当前显示的页面
    @Override
    public void doRefresh() {
        if (mShowFragment != null) {
            mShowFragment.doRefresh();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @OnClick(R.id.msgbox_tab_my)
    public void switchReplyTab() {
        //切换后去掉mytab的提醒，不去更新的话，还是会一直显示出来
        mMyNotice.setVisibility(View.GONE);
        mTabIndex = MSG_TAB_REPLY;
        mDividerReply.setVisibility(View.VISIBLE);
        mDividerNotice.setVisibility(View.GONE);
        switchContent(MSG_TAB_REPLY);
        if (isNeedMyRefresh) {
            //先赋值再刷新
            GlobalApplication.getInstance().getSqliteHelper().setValue("my_msg_count", "0");
            doRefresh();
        }
    }

    @OnClick(R.id.msgbox_tab_sys)
    public void switchNoticeTab() {
        mTabIndex = MSG_TAB_NOTICE;
        mDividerNotice.setVisibility(View.VISIBLE);
        mDividerReply.setVisibility(View.GONE);
        switchContent(MSG_TAB_NOTICE);
        if (isNeedSysRefresh) {
            doRefresh();
        }
    }

    private void initFragment(int tab) {
        switch (tab) {
            case MSG_TAB_REPLY:
                FRMyMessage fragmentMyMsg = new FRMyMessage();
                mFragments.put(tab, fragmentMyMsg);
                break;
            case MSG_TAB_NOTICE:
                FRSysMessage fragmentSysMsg = new FRSysMessage();
                mFragments.put(tab, fragmentSysMsg);
                break;
        }
    }

    /**
     * Shows the tab's fragment and creates it on first use. The previous fragment is paused and
     * hidden, not removed, so each tab keeps its state.
     */
    private void switchContent(int type) {
        BaseFROld fragment = mFragments.get(type);
        if (fragment == null) {
            initFragment(type);
            fragment = mFragments.get(type);
        }
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Switching to the tab already shown does nothing, not even frResume.
        if (mShowFragment != fragment) {
            mShowFragment.frPause();
            if (!fragment.isAdded()) {
                transaction.hide(mShowFragment).add(R.id.msgbox_content, fragment).commitAllowingStateLoss();
            } else {
                transaction.hide(mShowFragment).show(fragment).commitAllowingStateLoss();
            }
            mShowFragment = fragment;

            // A fragment shown for the first time only gets its created flag. Later showings call
            // frResume.
            if (!mShowFragment.isCreate()) {
                mShowFragment.setIsCreate(true);
            } else {
                mShowFragment.frResume();
            }
        }

    }


}
