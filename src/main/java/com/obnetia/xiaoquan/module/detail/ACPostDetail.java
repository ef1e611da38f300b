/*
 * Shows one post with its comments and the users who liked it, and lets the viewer like, comment,
 * reply, share, report or delete. Data comes from the "post.detail" API method in pages. The first
 * load fills mPost, mUsers, mVoteList and the comment adapter and builds the list header. Later
 * pages, fetched when the list is scrolled to its end, append comments and merge users. mUsers is
 * the shared lookup from user id string to name and face, used by comment rows, the header and the
 * like grid. Every request goes through signedUrl, and finish always reports the post's final
 * counts and delete state to the caller.
 */
package com.obnetia.xiaoquan.module.detail;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.obnetia.xiaoquan.Config;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.common.base.BaseAC;
import com.obnetia.xiaoquan.common.control.IndexGridView;
import com.obnetia.xiaoquan.common.control.MyDialog;
import com.obnetia.xiaoquan.common.control.bezier.FavorLayout;
import com.obnetia.xiaoquan.common.control.quickadapter.BaseAdapterHelper;
import com.obnetia.xiaoquan.common.control.quickadapter.ImageType;
import com.obnetia.xiaoquan.common.control.quickadapter.QuickAdapter;
import com.obnetia.xiaoquan.common.util.EncryptUtil;
import com.obnetia.xiaoquan.common.util.TimeUtil;
import com.obnetia.xiaoquan.common.util.ToastMaker;
import com.obnetia.xiaoquan.common.util.UIUtil;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.common.util.http.ApiCallback;
import com.obnetia.xiaoquan.common.util.http.GsonRequest;
import com.obnetia.xiaoquan.common.util.http.RequestFactory;
import com.obnetia.xiaoquan.common.util.image.ImageTool;
import com.obnetia.xiaoquan.module.inside.ImagePagerActivity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帖子详情：内容、评论、点赞的人
 */
public class ACPostDetail extends BaseAC {
    private ListView mListView;
    private EditText mReplyEdit;
    private View mHeader;
    private FavorLayout mFavor;

    /**
     * Post id from the intent, -1 when absent. It is sent with detail, reply and delete requests.
     */
    private int mPostId;
    private PostDetailModel.PostEntity mPost;
    /**
     * Keyed by the user id as a string. Rows look entries up without a null check, so every author
     * and voter shown must be present.
     */
    private Map<String, PostDetailModel.UsersEntity> mUsers;
    /**
     * Ids of users who liked the post. A local like inserts the viewer's id at the front.
     */
    private List<Integer> mVoteList;
    private QuickAdapter<PostDetailModel.CommentListEntity> mAdapter;
    private QuickAdapter<Integer> mVoteAdapter;
    private UMSocialService mController;
    private boolean isDeleted = false;
    /**
     * True while the like animation plays, so a second tap cannot start another.
     */
    private boolean isFavoring = false;
    /**
     * True while a detail request is in flight, so scrolling does not start overlapping page
     * loads.
     */
    private boolean isRequest = false;
    /**
     * Paging cursor returned by the server and sent as "bat" with the next detail request; empty
     * asks for the first page.
     */
    private String mBat = "";
    /**
     * Cursor sent by the latest request. When the server answers with that same cursor again, mBat
     * equals it and scroll loading stops.
     */
    private String mLastBat = "";
    /**
     * User id the next comment replies to; 0 means a plain comment.
     */
    private int mReplyTo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPostId = getIntent().getIntExtra("post_id", -1);
        setContentView(R.layout.ac_post_detail);
        mController = UMServiceFactory.getUMSocialService("com.umeng.share");

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mReplyEdit = (EditText) findViewById(R.id.reply_edit_text);
        findViewById(R.id.reply_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doReply();
            }
        });

        mListView = (ListView) findViewById(R.id.post_detail_listview);
        mHeader = getLayoutInflater().inflate(R.layout.ac_post_detail_header, mListView, false);
        // Hidden until the first load has filled mPost and mUsers.
        mHeader.setVisibility(View.GONE);
        mFavor = UIUtil.retrieveView(mHeader, R.id.favor);
        mListView.addHeaderView(mHeader);
        mAdapter = new QuickAdapter<PostDetailModel.CommentListEntity>(this, R.layout.post_detail_item, new ArrayList<PostDetailModel.CommentListEntity>()) {
            @Override
            protected void convert(BaseAdapterHelper helper, final PostDetailModel.CommentListEntity item) {
                final PostDetailModel.UsersEntity user = mUsers.get(String.valueOf(item.getAuthor()));
                // A user without a face picture gets the avatar hidden rather than a placeholder.
                if (TextUtils.isEmpty(user.getFace())) {
                    helper.setVisible(R.id.reply_face, false);
                } else {
                    helper.setVisible(R.id.reply_face, true);
                    helper.setImageUrlByType(R.id.reply_face, user.getFace(), ImageType.FACE_IMAGE);
                }
                helper.setText(R.id.post_name, user.getName());
                helper.setText(R.id.reply_time, TimeUtil.getTimeStr(item.getTime()));
                // Replies show the replied name before the content; plain comments show only the
                // content.
                helper.setText(R.id.content, TextUtils.isEmpty(item.getReply()) ? item.getContent()
                        : "回复 " + item.getReply() + "：" + item.getContent());
                helper.setOnClickListener(R.id.reply_face, profileListener(item.getAuthor()));
                // Tapping a comment row makes its author the target of the next reply.
                helper.getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mReplyTo = item.getAuthor();
                        mReplyEdit.setHint("回复 " + user.getName());
                    }
                });
            }
        };
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads more only when all four hold: the list overflows the screen, the last row
                // is visible, the cursor has moved since the last request, and nothing is loading.
                // totalItemCount includes the header row.
                if (totalItemCount > visibleItemCount && firstVisibleItem + visibleItemCount == totalItemCount
                        && !mLastBat.equals(mBat) && !isRequest) {
                    requestData(false);
                }
            }
        });

        // The detail callback dismisses the progress dialog.
        showProgressDialog();
        requestData(true);
    }

    @Override
    public void finish() {
        // Always returns RESULT_OK, so the caller can update its copy after back or after a
        // delete. The id is -1 and the counts are omitted when the post never loaded.
        Intent intent = new Intent();
        intent.putExtra("id", mPost == null ? -1 : mPost.getId());
        intent.putExtra("delete_state", isDeleted);
        if (mPost != null) {
            intent.putExtra("voteup_num", mPost.getVoteup_num());
            intent.putExtra("comment_num", mPost.getComment_num());
            intent.putExtra("my_vote", mPost.isMyvote());
        }
        setResult(RESULT_OK, intent);
        super.finish();
    }

    private String signedUrl(JSONObject param) {
        // Logged-out requests get the bare API URL with no token or signature.
        if (Utils.getCurrentUser(this) == null) {
            return Config.getHostAPI();
        }
        // The signature covers exactly param.toString(), so the same JSON object must be sent
        // unchanged with the request.
        return Config.getHostAPI() + "?token=" + Utils.getCurrentUser(this).getToken() + "&sign=" + EncryptUtil.getSignStr(Utils.getCurrentUser(this).getPkey(), param.toString());
    }

    private JSONObject postParam(String method) {
        JSONObject p = new JSONObject();
        try {
            p.put("id", mPostId);
            // Only detail requests carry the cursor; delete sends just the id.
            if (method.equals("post.detail")) {
                p.put("bat", mBat);
            }
        } catch (JSONException e) {
            p = null;
        }
        return Utils.makeHttpParams(method, p);
    }

    private void requestData(final boolean isClear) {
        // Marked busy before sending. The callback clears the flag on both success and error.
        isRequest = true;
        if (isClear) {
            mBat = "";
        }
        // Recording the cursor being sent lets the scroll check tell when the next answer brings a
        // new one.
        mLastBat = mBat;
        JSONObject param = postParam("post.detail");
        GsonRequest request = RequestFactory.newInstance().createPost(this, signedUrl(param), param,
                new TypeToken<PostDetailModel>() {
                }.getType(), new ApiCallback<PostDetailModel>() {
            @Override
            public void handleResult(PostDetailModel result, VolleyError error) {
                hideProgressDialog();
                isRequest = false;
                if (error != null) {
                    // Clearing the sent cursor after an error lets a later scroll retry whenever
                    // mBat is not empty.
                    mLastBat = "";
                    ToastMaker.showError(ACPostDetail.this, error.getMessage());
                } else if (isClear) {
                    mBat = result.getBat();
                    mPost = result.getPost();
                    mUsers = result.getUsers();
                    mVoteList = result.getVoteup_list();
                    setupHeader();
                    mAdapter.replaceAll(result.getComment_list());
                } else {
                    mBat = result.getBat();
                    // Users are merged before the comments are added so the new rows can find
                    // their authors.
                    mUsers.putAll(result.getUsers());
                    mAdapter.addAll(result.getComment_list());
                }
            }
        });
        GlobalApplication.getInstance().addToRequestQueue(request);
    }

    private View.OnClickListener profileListener(final int userId) {
        // Ids of zero or below get no listener.
        if (userId <= 0) {
            return null;
        }
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ACPostDetail.this, ACUserProfile.class);
                intent.putExtra("user_id", userId);
                // The name is looked up at click time, so it reflects the latest merged users.
                intent.putExtra("user_name", mUsers.get(String.valueOf(userId)).getName());
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        };
    }

    private void setupHeader() {
        mHeader.setVisibility(View.VISIBLE);
        PostDetailModel.UsersEntity author = mUsers.get(String.valueOf(mPost.getAuthor()));
        ImageView face = UIUtil.retrieveView(mHeader, R.id.user_face);
        if (TextUtils.isEmpty(author.getFace())) {
            face.setVisibility(View.GONE);
        } else {
            face.setVisibility(View.VISIBLE);
            ImageTool.setImageUrlByType(this, face, author.getFace(), ImageType.FACE_IMAGE);
        }
        face.setOnClickListener(profileListener(mPost.getAuthor()));
        TextView name = UIUtil.retrieveView(mHeader, R.id.user_name);
        name.setText(author.getName());
        name.setOnClickListener(profileListener(mPost.getAuthor()));
        ((TextView) UIUtil.retrieveView(mHeader, R.id.time)).setText(TimeUtil.getTimeStr(mPost.getTime()));

        TextView content = UIUtil.retrieveView(mHeader, R.id.content);
        content.setVisibility(TextUtils.isEmpty(mPost.getContent()) ? View.GONE : View.VISIBLE);
        content.setText(mPost.getContent());

        // Copied into an ArrayList so it can be handed to the image viewer as an intent extra.
        final ArrayList<String> images = new ArrayList<>(mPost.getImages());
        ImageView onePic = UIUtil.retrieveView(mHeader, R.id.one_pic);
        IndexGridView picsGrid = UIUtil.retrieveView(mHeader, R.id.pics_grid);
        // One image uses the single view, several use the grid, and none hides both.
        onePic.setVisibility(images.size() == 1 ? View.VISIBLE : View.GONE);
        picsGrid.setVisibility(images.size() > 1 ? View.VISIBLE : View.GONE);
        if (images.size() == 1) {
            ImageTool.setImageUrlByType(this, onePic, images.get(0), ImageType.SINGLE_IMAGE);
            onePic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageBrower(0, images, "image_single");
                }
            });
        } else if (images.size() > 1) {
            // Four images form a 2x2 grid. Any other count above one uses three columns; for
            // example, 5 gives rows of 3 and 2.
            picsGrid.setNumColumns(images.size() == 4 ? 2 : 3);
            picsGrid.setAdapter(new QuickAdapter<String>(this, R.layout.item_autoheight_imageview, images) {
                @Override
                protected void convert(final BaseAdapterHelper helper, String item) {
                    helper.setThumbImageUrl(R.id.autoheight_image, item);
                    helper.setOnClickListener(R.id.autoheight_image, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tapped cell's position opens the viewer at that image.
                            imageBrower(helper.getPosition(), images, "image_thumb");
                        }
                    });
                }
            });
        }

        UIUtil.retrieveView(mHeader, R.id.more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMore();
            }
        });
        UIUtil.retrieveView(mHeader, R.id.voteup_parent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vote();
            }
        });
        UIUtil.retrieveView(mHeader, R.id.comment_parent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment button only focuses the input and opens the keyboard.
                mReplyEdit.requestFocus();
                Utils.showKeyboard(ACPostDetail.this);
            }
        });
        showComment();
        showVote();
    }

    /**
     * Shows the comment count, or the placeholder label when it is zero.
     */
    private void showComment() {
        ((TextView) UIUtil.retrieveView(mHeader, R.id.comment_num)).setText(mPost.getComment_num() > 0 ? String.valueOf(mPost.getComment_num()) : "评论");
    }

    private void showVote() {
        ImageView voteIcon = UIUtil.retrieveView(mHeader, R.id.voteup_icon);
        TextView voteNum = UIUtil.retrieveView(mHeader, R.id.voteup_num);
        voteIcon.setImageResource(mPost.isMyvote() ? R.drawable.ic_like_1 : R.drawable.ic_like_2);
        voteNum.setTextColor(getResources().getColor(mPost.isMyvote() ? R.color.text_color_pink : R.color.text_color_base));
        // Zero likes show the placeholder label instead of 0.
        voteNum.setText(mPost.getVoteup_num() > 0 ? String.valueOf(mPost.getVoteup_num()) : "赞");

        IndexGridView voteGrid = UIUtil.retrieveView(mHeader, R.id.voteup_grid);
        voteGrid.setVisibility(mVoteList.size() > 0 ? View.VISIBLE : View.GONE);
        // The adapter is created once, bound to the list present at that time. Later calls hand it
        // the current mVoteList, which a fresh load may have replaced.
        if (mVoteAdapter == null) {
            mVoteAdapter = new QuickAdapter<Integer>(this, R.layout.item_post_detail_voteup_list, mVoteList) {
                @Override
                protected void convert(BaseAdapterHelper helper, Integer item) {
                    // Each voter id must be in mUsers, which vote() ensures for the viewer.
                    helper.setImageUrlByType(R.id.voteup_headphoto, mUsers.get(String.valueOf(item)).getFace(), ImageType.FACE_IMAGE);
                    helper.setOnClickListener(R.id.voteup_headphoto, profileListener(item));
                }
            };
            voteGrid.setAdapter(mVoteAdapter);
        } else {
            mVoteAdapter.replaceAll(mVoteList);
        }
    }

    private void vote() {
        // Liking needs a logged-in user; otherwise the login screen opens.
        if (Utils.getCurrentUser(this) == null) {
            Utils.goLogin(this);
            return;
        }
        if (isFavoring) {
            return;
        }
        final int myId = Utils.getCurrentUser(this).getInfo().getId();
        // Unliking updates the screen at once and never lets the count drop below 0.
        if (mPost.isMyvote()) {
            doVote(false);
            mPost.setMyvote(false);
            if (mPost.getVoteup_num() > 0) {
                mPost.setVoteup_num(mPost.getVoteup_num() - 1);
            }
            // Integer.valueOf forces remove(Object), which removes the id itself rather than the
            // element at that index.
            mVoteList.remove(Integer.valueOf(myId));
            showVote();
        } else {
            isFavoring = true;
            mFavor.setVisibility(View.VISIBLE);
            // Liking waits for the animation to end before sending the request and updating the
            // count, voters and like grid.
            mFavor.addFavor(new FavorLayout.FavorEndCallback() {
                @Override
                public void onEnd() {
                    isFavoring = false;
                    doVote(true);
                    mPost.setMyvote(true);
                    mPost.setVoteup_num(mPost.getVoteup_num() + 1);
                    PostDetailModel.UsersEntity me = new PostDetailModel.UsersEntity();
                    me.setId(myId);
                    me.setName(Utils.getCurrentUser(ACPostDetail.this).getInfo().getName());
                    me.setFace(Utils.getCurrentUser(ACPostDetail.this).getInfo().getFace());
                    // The viewer is added to mUsers so the like grid can find their name and face.
                    mUsers.put(String.valueOf(myId), me);
                    mVoteList.add(0, myId);
                    showVote();
                }
            });
        }
    }

    /**
     * Sends the like state for the loaded post's id; both branches of vote() use it.
     */
    private void doVote(boolean vote) {
        JSONObject p = new JSONObject();
        try {
            p.put("id", mPost.getId());
            // 1 adds the like, 0 removes it.
            p.put("vote", vote ? 1 : 0);
        } catch (JSONException e) {
            p = null;
        }
        JSONObject param = Utils.makeHttpParams("post.vote", p);
        GsonRequest request = RequestFactory.newInstance().createPost(this, signedUrl(param), param,
                new TypeToken<JsonObject>() {
                }.getType(), new ApiCallback<JsonObject>() {
            // The answer is not examined; the local state set by vote() stays as it is.
            @Override
            public void handleResult(JsonObject result, VolleyError error) {
            }
        });
        GlobalApplication.getInstance().addToRequestQueue(request);
    }

    private void doReply() {
        if (Utils.getCurrentUser(this) == null) {
            Utils.goLogin(this);
            return;
        }
        // Trimmed, so a reply of only spaces counts as empty.
        String text = mReplyEdit.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            ToastMaker.showToast(this, R.string.post_reply_null_error);
            return;
        }
        JSONObject p = new JSONObject();
        try {
            p.put("id", mPostId);
            p.put("content", text);
            // The reply key is sent only when a row was tapped to target a user.
            if (mReplyTo > 0) {
                p.put("reply", mReplyTo);
            }
        } catch (JSONException e) {
            p = null;
        }
        JSONObject param = Utils.makeHttpParams("post.reply", p);
        showProgressDialog();
        GsonRequest request = RequestFactory.newInstance().createPost(this, signedUrl(param), param,
                new TypeToken<JsonObject>() {
                }.getType(), new ApiCallback<JsonObject>() {
            @Override
            public void handleResult(JsonObject result, VolleyError error) {
                if (error != null) {
                    hideProgressDialog();
                    ToastMaker.showError(ACPostDetail.this, error.getMessage());
                } else {
                    // On success the input, hint and target are reset. The full reload that
                    // follows hides the progress dialog in its own callback.
                    mReplyEdit.setText("");
                    mReplyEdit.setHint(R.string.post_reply_hint);
                    mReplyTo = 0;
                    Utils.hideKeyboard(mReplyEdit);
                    requestData(true);
                }
            }
        });
        GlobalApplication.getInstance().addToRequestQueue(request);
    }

    private void showMore() {
        // Opening the menu needs a logged-in user.
        if (Utils.getCurrentUser(this) == null) {
            Utils.goLogin(this);
            return;
        }
        // The second menu item is delete for the post's author and report for anyone else.
        final boolean isMine = Utils.getCurrentUser(this).getInfo().getId() == mPost.getAuthor();
        MyDialog.ShowDialog(this, "请选择将要进行的操作", new String[]{getString(R.string.share), isMine ? "删除" : getString(R.string.report)}, new MyDialog.DialogItemClickListener() {
            @Override
            public void confirm(int position, String which) {
                if (position == 0) {
                    UMImage icon;
                    // Shares with the post's share image, or the launcher icon when it has none.
                    if (!TextUtils.isEmpty(mPost.getShare_image())) {
                        icon = new UMImage(ACPostDetail.this, mPost.getShare_image());
                    } else {
                        icon = new UMImage(ACPostDetail.this, R.drawable.ic_launcher);
                    }
                    Utils.openShare(ACPostDetail.this, mController, mPost.getContent(), getString(R.string.share_webpage), mPost.getShare_url(), icon);
                } else if (isMine) {
                    MyDialog.showAlertView(ACPostDetail.this, 0, "确定删除这条帖子?", null, "取消", new String[]{"确认"}, new MyDialog.OnAlertViewClickListener() {
                        @Override
                        public void confirm(int position, String button) {
                            // Deletion runs only when the confirm button label was pressed.
                            if (button.equals("确认")) {
                                doDelete();
                            }
                        }

                        @Override
                        public void cancel() {
                        }
                    });
                } else {
                    doReport();
                }
            }
        });
    }

    private void doReport() {
        JSONObject p = new JSONObject();
        try {
            p.put("id", mPost.getId());
            // The report carries the post id and the current time in milliseconds.
            p.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            p = null;
        }
        JSONObject param = Utils.makeHttpParams("post.report", p);
        GsonRequest request = RequestFactory.newInstance().createPost(this, signedUrl(param), param,
                new TypeToken<JsonObject>() {
                }.getType(), new ApiCallback<JsonObject>() {
            @Override
            public void handleResult(JsonObject result, VolleyError error) {
                if (error != null) {
                    ToastMaker.showError(ACPostDetail.this, error.getMessage());
                } else {
                    ToastMaker.showToast(R.string.post_report_success);
                }
            }
        });
        GlobalApplication.getInstance().addToRequestQueue(request);
    }

    private void doDelete() {
        JSONObject param = postParam("post.delete");
        showProgressDialog();
        GsonRequest request = RequestFactory.newInstance().createPost(this, signedUrl(param), param,
                new TypeToken<JsonObject>() {
                }.getType(), new ApiCallback<JsonObject>() {
            @Override
            public void handleResult(JsonObject result, VolleyError error) {
                hideProgressDialog();
                if (error != null) {
                    ToastMaker.showError(ACPostDetail.this, error.getMessage());
                } else {
                    // Set before finish so the result tells the caller the post was deleted.
                    isDeleted = true;
                    ToastMaker.showToast(ACPostDetail.this, "删除成功");
                    finish();
                }
            }
        });
        GlobalApplication.getInstance().addToRequestQueue(request);
    }

    private void imageBrower(int position, ArrayList<String> urls, String type) {
        Intent intent = new Intent(this, ImagePagerActivity.class);
        // The viewer gets the full URL list, the start index and the image type string chosen by
        // the caller.
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", position);
        intent.putExtra("image_type", type);
        startActivity(intent);
        overridePendingTransition(R.anim.zoomin, R.anim.stay);
    }
}
