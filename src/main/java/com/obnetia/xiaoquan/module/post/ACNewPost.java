/*
 * Screen for writing a post, or a feedback message when the "feedback" extra is true. It combines
 * a text field with an emoji popup, topic tags and a 180-character countdown, plus a grid of
 * picked photos. Photo paths live in mDrawableList, which the AdapterNewPost grid shares and edits
 * directly; an NA entry stands for the add-photo cell and is added or removed as the count
 * changes. Photos arrive through the launching intent and through onActivityResult, and both paths
 * go through setIntentData. Send checks the network and login, then post validates the input,
 * hands it to DownloadService and closes the screen.
 */
package com.obnetia.xiaoquan.module.post;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.common.base.BaseAC;
import com.obnetia.xiaoquan.common.control.ButtonWithLoading;
import com.obnetia.xiaoquan.common.control.MyDialog;
import com.obnetia.xiaoquan.common.control.emoji.EmoticonsKeyBoardPopWindow;
import com.obnetia.xiaoquan.common.control.emoji.utils.EmoticonsUtils;
import com.obnetia.xiaoquan.common.control.emoji.view.EmoticonsEditText;
import com.obnetia.xiaoquan.common.download.DownloadService;
import com.obnetia.xiaoquan.common.log.LogService;
import com.obnetia.xiaoquan.common.util.LogUtil;
import com.obnetia.xiaoquan.common.util.ToastMaker;
import com.obnetia.xiaoquan.common.util.UIUtil;
import com.obnetia.xiaoquan.common.util.Utils;

import java.util.ArrayList;

public class ACNewPost extends BaseAC implements View.OnClickListener {

    private static final String TAG = "ACNewPost";
    // Placeholder entry for the "add photo" cell in the grid
    protected static final String NA = "NA";
    
    private EmoticonsEditText mEditText;
    private GridView mGridView;
    private ButtonWithLoading mBtnSend;
    private ImageView mEmojiBtn;
    private ImageView mTopicBtn;
    
    private String mTopicName;
    private String mKeyWord;
    private EmoticonsKeyBoardPopWindow mKeyBoardPopWindow;
    
    /**
     * Photo paths, followed by the NA add cell while the grid has room. The adapter holds this
     * same list object, so its delete button and post's NA stripping both change what the grid
     * shows.
     */
    private ArrayList<String> mDrawableList = new ArrayList<String>();
    private AdapterNewPost mAdapter;
    private CheckBox mAonymous;
    /**
     * Defaults to 1 and is replaced by a "typeid" intent extra whenever setIntentData receives
     * extras.
     */
    private int mTypeid = 1;
    
    private boolean isFeedback = false;
    
    private TextView mTitle;
    
    private TextView mTextTips;
    
    /**
     * Character limit that the text watcher enforces and counts down in mTextTips.
     */
    private int MAX_LENGTH = 180;
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_ac_new_post);
		isFeedback = getIntent().getBooleanExtra("feedback", false);
		if(getIntent().hasExtra("key_word")){
			mKeyWord=getIntent().getStringExtra("key_word");
		}
		if(getIntent().hasExtra("topic_name")){
		    mTopicName = getIntent().getStringExtra("topic_name");
		}
		mGridView = (GridView) findViewById(R.id.gridview);
        mEditText = (EmoticonsEditText) findViewById(R.id.edit);
        // Prefills a "#topic#" tag; a non-empty key_word set a few lines later replaces this text
        // instead of appending to it.
        if (!TextUtils.isEmpty(mTopicName)) {
            mEditText.setText("#" + mTopicName + "#");
        }
        mBtnSend = (ButtonWithLoading) findViewById(R.id.btnSend);
        mEmojiBtn = (ImageView) findViewById(R.id.emoji_keybord);
        mTopicBtn = (ImageView) findViewById(R.id.topic);
        mAonymous = (CheckBox) findViewById(R.id.anonymous);
        mBtnSend.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The network check comes first, so when offline only the no-network toast
				// appears, even for a logged-out user.
				if (Utils.isNetworkAvailable(ACNewPost.this)) {
				    String message = "";
                    if(mEditText != null){
                        message = mEditText.getText().toString().trim();
                    }
                    // With no current user, nothing is posted; the login flow opens and the typed
                    // text and photos stay on screen.
                    if (Utils.getCurrentUser(ACNewPost.this) == null) {
                        Utils.goLogin(ACNewPost.this);
                    } else {
                        post(mDrawableList, message, mAonymous.isChecked());
                    }
                } else {
                    ToastMaker.showToast(R.string.http_error_nonetwork);
                }
			}
        });
        if (!TextUtils.isEmpty(mKeyWord)) {
            mEditText.setText(mKeyWord + " ");
        }
        mEditText.requestFocus();
        mBtnSend.setText(R.string.acnewpost_send);
        mBtnSend.setBackgroundResource(R.drawable.btn_selector_blue_new);
		findViewById(R.id.logo).setOnClickListener(this);
		LogUtil.d(TAG, "onCreat ....");
		// Runs before mAdapter exists, so the list is cleared and seeded with launch photos and
		// NA, and the notify is skipped. The adapter built next reads the list as it stands.
		setIntentData(getIntent(),true);
		mAdapter = new AdapterNewPost(this,mDrawableList);
		mGridView.setAdapter(mAdapter);
		// Must come after mEditText is looked up, because the popup is bound to that field; the
		// emoji button below relies on the popup existing.
		initKeyBoardPopWindow();
		mEmojiBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mKeyBoardPopWindow.showPopupWindow();
            }
        });
		if (isFeedback) {
		    mTitle = UIUtil.retrieveView(this, R.id.title_text);
            mTitle.setText("意见反馈");
            mEditText.setHint(R.string.feedback_edit_hint);
        }
		// Stops the keyboard from switching to full-screen extract editing, so the field itself
		// stays visible while typing.
		mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		// Suppress the text selection action mode on the input
		mEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
	        public boolean onCreateActionMode(ActionMode mode, Menu menu) {return false;}
	        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {return false;}
	        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {return false;}
	        public void onDestroyActionMode(ActionMode mode) {}
	    });
		// Opens a dialog with its own input field for a topic name. The inflated view is passed
		// straight to MyDialog rather than attached to a parent.
		mTopicBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                View view = getLayoutInflater().inflate(R.layout.view_topic, null, false);
                final EditText e = (EditText) view.findViewById(R.id.topic_input);
                MyDialog.showAlertView(ACNewPost.this, null, view, "取消", new String[] {"确认"}, new MyDialog.OnAlertViewClickListener() {
                    
                    @Override
                    public void confirm(int index, String result) {
                        // Only the confirm label adds text. A non-blank name is appended as "
                        // #name# " and the cursor jumps to the end; a blank name only shows a
                        // toast.
                        if (result.equals("确认")) {
                            if (!TextUtils.isEmpty(e.getText().toString().trim())) {
                                mEditText.setText(mEditText.getText().toString() +" #"+ e.getText().toString() + "# ");
                                mEditText.setSelection(mEditText.getText().toString().length());
                            } else {
                                ToastMaker.showToast("不能为空");
                            }
                        }
                    }
                    
                    @Override
                    public void cancel() {
                    }
                });
                // The 300 ms delay lets the dialog appear before the keyboard is requested.
                new Handler().postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        Utils.showKeyboard(ACNewPost.this);
                    }
                }, 300);
            }
        });
		mEditText.addTextChangedListener(mTextWatcher);
		
		mTextTips = UIUtil.retrieveView(this, R.id.text_tips);
		// Starts the counter at the full limit; the watcher updates it on each edit.
		mTextTips.setText("( "+MAX_LENGTH+" )");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        LogService.doClickLog(this, "post-v");
    }
    
    public void initKeyBoardPopWindow() {
        mKeyBoardPopWindow = new EmoticonsKeyBoardPopWindow(this);
        mKeyBoardPopWindow.setBuilder(EmoticonsUtils.getBuilder(this));
        mKeyBoardPopWindow.setEditText(mEditText);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A back press while the emoji popup is open only closes the popup; otherwise the key goes
        // to the normal handling.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    if(mKeyBoardPopWindow.isShowing()){
                        mKeyBoardPopWindow.dismiss();
                        // Returns without calling super, so this back press does not also close
                        // the screen.
                        return false;
                    }else{
                       return super.dispatchKeyEvent(event);
                    }
                }
                
            // A back-key ACTION_UP has no break above and falls through to here, so it always
            // reaches super.
            default:
                return super.dispatchKeyEvent(event);
        }
    }
    
    /**
     * Merges photos from an intent into the grid list and keeps the add cell in step. The flag
     * clears the list first, which onCreate uses; results pass false to append. For example, [a,
     * b, NA] plus photos [c, d] becomes [a, b, c, d], then NA is re-added because the size is
     * under 9.
     */
    private void setIntentData(Intent intent, boolean newAddAndNeedDeleteCamera) {
        if (newAddAndNeedDeleteCamera) {
            mDrawableList.clear();
        }
        String[] photos = null;
        if (intent != null && intent.getExtras() != null) {
            photos = intent.getExtras().getStringArray("photos");
            int size = mDrawableList.size();
            if (photos != null) {
                if (mDrawableList.contains(NA)) {
                    mDrawableList.remove(NA);
                }
                for (int i = 0; i < photos.length; i++) {
                    mDrawableList.add(photos[i]);
                }
                // At exactly nine entries the add cell stays out. Past nine, neither branch runs,
                // so no add cell appears.
                if (mDrawableList.size() == 9 && mDrawableList.contains(NA)) {
                    mDrawableList.remove(NA);
                } else if (mDrawableList.size() < 9 && !mDrawableList.contains(NA)) {
                    mDrawableList.add(NA);
                }
            } else {
                if (!mDrawableList.contains(NA)) {
                    mDrawableList.add(NA);
                }
            }
            // Extras without a "photos" array still refresh mTypeid and guarantee the add cell.
            mTypeid = intent.getIntExtra("typeid", mTypeid);
        } else {
            if (!mDrawableList.contains(NA)) {
                mDrawableList.add(NA);
            }
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the list reference after the parent teardown; any later use of mDrawableList after
		// this point would hit null.
		if(mDrawableList != null){
			mDrawableList.clear();
			mDrawableList = null;
		}
		if(mAdapter != null){
			mAdapter = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtil.d(TAG, "onActivityResult ............" + requestCode + "  " + resultCode);
		if(resultCode == RESULT_OK){
			// 101 is the request code the adapter's add cell uses for the multi-photo picker.
			if(requestCode == 101){
			    setIntentData(data, false);
			}
			
			else if(requestCode == 100){
			    // Wraps the adapter's single file path in a photos array, so this result follows
			    // the same merge path as picker results.
			    Intent intent = new Intent();
			    intent.putExtra("photos", new String[]{mAdapter.getFilePath()});
			    setIntentData(intent, false);
			}
		}
	}

	/**
	 * Validates the draft and hands it to DownloadService. It receives mDrawableList itself, so
	 * removing NA here also empties the grid's add cell.
	 */
	private void post(ArrayList<String> photos, String content,boolean anonymous) {
	    // Needs either a real first photo or non-empty text, for example [NA] with blank text is
	    // rejected with a toast.
	    if ((photos != null && !NA.equals(photos.get(0))) || !TextUtils.isEmpty(content)) {
	        if (photos.size() > 10) {
	            ToastMaker.showToast(this, "照片不少嘛，一次最多9张照片噢");
	        }else if ((photos.size() > 1 && !NA.equals(photos.get(0))) || UIUtil.length(content) >= 10) {
	            // Removes a trailing add cell so only real paths reach the service.
	            if (NA.equals(photos.get(photos.size() - 1))) {
                    photos.remove(photos.size() - 1);
                }
	            // Disables the button and shows its spinner to block a second send while the
	            // screen closes.
	            mBtnSend.setClickable(false);
	            mBtnSend.onLoading();
	            Intent it = new Intent(this, DownloadService.class);
	            it.putExtra("flag", "sendPost");
	            it.putExtra("photos", photos);
	            it.putExtra("content", content);
	            it.putExtra("anonymous", anonymous);
	            it.putExtra("isfeedback", isFeedback);
	            startService(it);
	            // Feedback closes with no result; a normal post returns RESULT_OK to the caller.
	            if (isFeedback) {
	                finish();
                }else {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
	        } else {
                ToastMaker.showToast(this,"一次至少输入5个字哦~");
                mEditText.requestFocus();
	        }
	    } else {
            ToastMaker.showToast(this,"说点什么吧？照片来一张吧?");
            mEditText.requestFocus();
	    }
    }

    /**
     * Undoes post's changes after a failed send: it re-enables the button and puts the add cell
     * back if post removed it. Any exception is only printed.
     */
    private void resetBtnAndLoading() {
        try {
            mBtnSend.setClickable(true);
            if (!mDrawableList.contains(NA)) {
                mDrawableList.add(NA);
                mAdapter.notifyDataSetChanged();
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.logo:
                onBackPressed();
                break;

            default:
                break;
        }
    }

    @Override
    public void finish() {
        // Hides the keyboard while the focused view still exists, before finishing, then swaps in
        // the slide-to-bottom exit animation.
        Utils.hideKeyboard(getCurrentFocus());
        super.finish();
        overridePendingTransition(R.anim.stay, R.anim.out_to_bottom);
    }
    
    /**
     * Keeps the text at MAX_LENGTH. It updates the remaining-count label and its colour, and trims
     * input past the limit.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        private int editStart;
        private int editEnd;
        private CharSequence temp;
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            // Keeps the sequence passed in before the edit; afterTextChanged measures its length
            // to get the count left.
            temp = s; 
        }
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        
        @Override
        public void afterTextChanged(Editable s) {
            // For example, 175 characters gives num = 5, shown as "( 5 )" in red; 0 also warns
            // with a toast.
            int num = MAX_LENGTH - temp.length();
            mTextTips.setText("( " + (num) + " )");
            if(num >= 10){
                mTextTips.setTextColor(getResources().getColor(R.color.text_color_base));
            } else if (num < 10 && num >= 0) {
                mTextTips.setTextColor(getResources().getColor(R.color.text_color_red));
                if (num == 0) {
                    Toast.makeText(ACNewPost.this, "一次最多只能输入"+MAX_LENGTH+"个字哦~", Toast.LENGTH_SHORT).show();
                }
            } else if (num < 0) {
                Toast.makeText(ACNewPost.this, "一次最多只能输入"+MAX_LENGTH+"个字哦~", Toast.LENGTH_SHORT).show();
                // The selection is read before trimming so the cursor can be restored afterwards.
                editStart = mEditText.getSelectionStart();
                editEnd = mEditText.getSelectionEnd();
                try {
                    // Deletes the character just before the cursor, plus any selected span. An
                    // out-of-range delete is caught and printed.
                    s.delete(editStart-1, editEnd);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // setText runs this watcher again on the trimmed text.
                mEditText.setText(s);
                // Caps the restored cursor at MAX_LENGTH. For example, typing the 181st character
                // at the end gives editStart 181, so the cursor is set to 180.
                int i = ((editStart > MAX_LENGTH) ? MAX_LENGTH : editStart);
                mEditText.setSelection(i);  
            }
        }
    };
}
