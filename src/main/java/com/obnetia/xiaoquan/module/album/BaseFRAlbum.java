/*
 * One album page: a grid of one user's posts that carry pictures, filtered by a type, loaded in
 * pages that continue from a server-supplied "bat" cursor. init() must run before the view is
 * created, because uid and type feed every request. render() loads the first page once, or again
 * when forced. Before the view exists it only sets the inherited mIsFirstShowPage flag, so that
 * onCreateView loads instead. requestData() sends a signed "album.list" request. Its callback
 * replaces or extends mList, refreshes the adapter and sets the footer text. The footer doubles as
 * retry and load-more button.
 */
package com.obnetia.xiaoquan.module.album;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.obnetia.xiaoquan.Config;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.common.base.BaseFR;
import com.obnetia.xiaoquan.common.entity.Post;
import com.obnetia.xiaoquan.common.util.EncryptUtil;
import com.obnetia.xiaoquan.common.util.ToastMaker;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.common.util.http.ApiCallback;
import com.obnetia.xiaoquan.common.util.http.GsonRequest;
import com.obnetia.xiaoquan.common.util.http.RequestFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 相册的一页：某个用户某一类的带图帖子
 */
public class BaseFRAlbum extends BaseFR {
    /**
     * Compared as a string with Config.MY_UID() to decide whether the album is the current user's
     * own.
     */
    private int mUid;
    private int mType;

    private GridView mGridView;
    private TextView mFooterLabel;
    private AdapterAlbumList mAdapter;
    private ArrayList<Post> mList = new ArrayList<Post>();

    /**
     * Cursor taken from the last response and sent for the next page; a clearing load sends "" to
     * start over.
     */
    private String mBat = "";
    /**
     * isLoaded turns true after the first successful response, hasMore means the last page had
     * list entries, and isRequest marks a request in flight.
     */
    private boolean isLoaded = false;
    private boolean hasMore = false;
    private boolean isRequest = false;

    public BaseFRAlbum() {
    }

    public void init(int uid, int type) {
        mUid = uid;
        mType = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.album_fragment, container, false);
        mGridView = (GridView) view.findViewById(R.id.grid_view);
        mFooterLabel = (TextView) view.findViewById(R.id.fragment_loadmore_label_id);
        mFooterLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before any successful load, a tap retries a full load; after one, it fetches the
                // next page only while hasMore is set.
                if (!isLoaded || hasMore) {
                    requestData(!isLoaded);
                }
            }
        });

        mAdapter = new AdapterAlbumList(getActivity(), mList, String.valueOf(mUid).equals(Config.MY_UID())) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View cell = super.getView(position, convertView, parent);
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Guards against a click on a position the current list no longer holds.
                        if (position < getCount()) {
                            Post post = (Post) getItem(position);
                            Intent intent;
                            // A single picture opens the single viewer with the original-size URL
                            // of post.pic; otherwise the multi viewer gets the whole pics JSON
                            // text and starts at index 0.
                            if (post.pics.length() == 1) {
                                intent = new Intent(getActivity(), ACPhotoView.class);
                                intent.putExtra("URL", Utils.getHeadUrl(post.pic, Utils.ImageSizeMode.original));
                                intent.putExtra("TYPE", 0);
                            } else {
                                intent = new Intent(getActivity(), ACPhotosView.class);
                                intent.putExtra("LIST", post.pics.toString());
                                intent.putExtra("POSITION", 0);
                            }
                            startActivity(intent);
                        }
                    }
                });
                return cell;
            }
        };
        mGridView.setAdapter(mAdapter);

        if (mIsFirstShowPage) {
            render(false);
        }
        return view;
    }

    /**
     * @param force 已加载过时是否重新加载
     */
    public void render(boolean force) {
        // Before onCreateView the grid is null, so the load is deferred to view creation.
        if (mGridView == null) {
            mIsFirstShowPage = true;
            return;
        }
        if (!isLoaded || force) {
            requestData(true);
        }
    }

    private void requestData(final boolean isClear) {
        // Only one request runs at a time; a call made while one is in flight is dropped, not
        // queued.
        if (isRequest) {
            return;
        }
        // Without a logged-in user the login screen opens and nothing is sent.
        if (Utils.getCurrentUser(getActivity()) == null) {
            Utils.goLogin(getActivity());
            return;
        }
        isRequest = true;
        mFooterLabel.setText("正在加载...");

        JSONObject p = new JSONObject();
        try {
            p.put("uid", mUid);
            p.put("type", mType);
            p.put("bat", isClear ? "" : mBat);
        } catch (JSONException e) {
            // If building the parameters throws, null is passed on as the request body parameters.
            p = null;
        }
        JSONObject param = Utils.makeHttpParams("album.list", p);
        // The sign is computed over the exact param JSON text plus the user's pkey, so param must
        // not change after this line.
        String url = Config.getHostAPI() + "?token=" + Utils.getCurrentUser(getActivity()).getToken() + "&sign=" + EncryptUtil.getSignStr(Utils.getCurrentUser(getActivity()).getPkey(), param.toString());

        GsonRequest request = RequestFactory.newInstance().createPost(getActivity(), url, param,
                new TypeToken<JsonObject>() {
                }.getType(), new ApiCallback<JsonObject>() {
            @Override
            public void handleResult(JsonObject result, VolleyError error) {
                // The in-flight flag is cleared before the isAdded check, so a detached fragment
                // can still issue later requests.
                isRequest = false;
                if (!isAdded()) {
                    return;
                }
                if (error != null) {
                    mFooterLabel.setText("加载失败，点击重试");
                    ToastMaker.showError(getActivity(), error.getMessage());
                    return;
                }
                // The list is cleared only on success, so a failed refresh keeps the items already
                // shown.
                isLoaded = true;
                if (isClear) {
                    mList.clear();
                }
                hasMore = false;
                try {
                    JSONObject data = new JSONObject(result.toString());
                    mBat = data.optString("bat");
                    JSONArray list = data.optJSONArray("list");
                    for (int i = 0; list != null && i < list.length(); i++) {
                        // hasMore turns true for any list entry, even one skipped for lacking
                        // pictures. A page whose entries all lack pictures still offers "load
                        // more" without adding items.
                        hasMore = true;
                        JSONObject o = list.getJSONObject(i);
                        JSONArray pics = o.optJSONArray("pics");
                        if (pics == null || pics.length() == 0) {
                            continue;
                        }
                        Post post = new Post();
                        post.tid = o.optLong("tid");
                        post.content = o.optString("content");
                        post.tcnum = o.optInt("tcnum");
                        post.pics = pics;
                        // Each pics entry is itself an array, and its element 1 is the string used
                        // as the cover.
                        post.pic = pics.getJSONArray(0).getString(1);
                        mList.add(post);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mAdapter.notifyDataSetChanged();
                if (mList.isEmpty()) {
                    mFooterLabel.setText("还没有照片哦~");
                } else {
                    mFooterLabel.setText(hasMore ? "点击加载更多" : "没有更多了");
                }
            }
        });
        // The "album" tag groups this request in the shared queue.
        GlobalApplication.getInstance().addToRequestQueue(request, "album");
    }
}
