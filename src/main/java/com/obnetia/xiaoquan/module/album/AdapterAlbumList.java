/*
 * Binds a list of Post items to album cells, each showing a half-screen-wide picture, its text, a
 * tcnum count badge and, optionally, a delete button. The picture's height follows a ratio read
 * from the post's first pics entry. getView reuses cells through ViewHolder and hands the picture
 * to loadImage, which sizes the view, cancels any Volley request still attached to it and fetches
 * the middle-size image, fading it in only the first time the post is drawn. The delete button
 * opens a confirmation dialog whose OK button calls del, which posts the tid and, when the reply's
 * "c" is 0, removes the post from the list and refreshes.
 */
package com.obnetia.xiaoquan.module.album;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obnetia.xiaoquan.Config;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.common.control.CaoliuDialog;
import com.obnetia.xiaoquan.common.entity.Post;
import com.obnetia.xiaoquan.common.util.LogUtil;
import com.obnetia.xiaoquan.common.util.ToastMaker;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.common.util.http.MyJsonObjectRequest;
import com.obnetia.xiaoquan.common.util.image.BitmapCache;
import com.obnetia.xiaoquan.common.util.image.ImageTool;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AdapterAlbumList extends BaseAdapter {
    private static final String TAG = "AdapterAlbumList";
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    /**
     * The constructor replaces this initial list with the caller's list, so del removes posts from
     * that same list the caller holds.
     */
    private ArrayList<Post> mList = new ArrayList<Post>();
    /**
     * Fixed at construction; it decides both whether btnDel is visible and whether it gets a click
     * listener.
     */
    private boolean mIsShowBtnDel;

    public AdapterAlbumList(Context context, ArrayList<Post> list, boolean isShowBtnDel) {
        mLayoutInflater = LayoutInflater.from(context);
        mContext = context;
        mList = list;
        mIsShowBtnDel = isShowBtnDel;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;

        // Views are inflated and looked up only for new cells; recycled cells bring their
        // ViewHolder back through the view tag.
        if (convertView == null){
            convertView = mLayoutInflater.inflate(R.layout.album_item, parent, false);
            vh = new ViewHolder(convertView);
            convertView.setTag(vh);
        }
        else{
            vh = (ViewHolder) convertView.getTag();
        }

        final Post item = mList.get(position);

        try {
            // The third value of the first pics entry is used as the height-to-width ratio; a zero
            // or negative ratio falls back to 1.0, which gives a square cell.
            double rate = item.pics.getJSONArray(0).optDouble(2);
            if (rate <= 0) {
                rate = 1.0d;
            }

            // isRenderred is set after the first load, so the fade-in plays when a post is first
            // shown but not when its cell is bound again while scrolling.
            boolean animate = true;
            if (item.isRenderred) {
                animate = false;
            }

            loadImage(vh.imageView, Utils.getHeadUrl(item.pic, Utils.ImageSizeMode.middle), rate, animate);
            item.isRenderred = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(item.content)) {
            vh.textView.setVisibility(View.GONE);
        } else {
            vh.textView.setVisibility(View.VISIBLE);
        }
        // Text is set even when the view is hidden, so a recycled cell never keeps the previous
        // post's text.
        vh.textView.setText(item.content);

        // The badge appears only for a positive count; 10 or more uses the red background and
        // fewer the black one, e.g. 12 is red and 3 is black.
        if (item.tcnum > 0) {
            vh.tcnum.setVisibility(View.VISIBLE);
            vh.tcnum.setText(item.tcnum + "");
            if (item.tcnum >= 10) {
                vh.tcnum.setBackgroundResource(R.drawable.bg_round_red_trans);
            } else {
                vh.tcnum.setBackgroundResource(R.drawable.bg_round_black_trans);
            }

        } else {
            vh.tcnum.setVisibility(View.GONE);
        }

        // Visibility is reset on every bind because a recycled cell may come from any earlier
        // position.
        vh.btnDel.setVisibility(mIsShowBtnDel ? View.VISIBLE : View.GONE);
        if (mIsShowBtnDel) {
            vh.btnDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDelDialog(item);
                }
            });
        }


        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position < getCount()) {
                }
            }
        });
        return convertView;
    }

    /**
     * Only the positive button leads to deletion; the negative button just cancels the dialog and
     * sends no request.
     */
    private void showDelDialog(final Post post) {
        CaoliuDialog d = new CaoliuDialog.Builder(mContext)
                .setTitle("删除提醒").setHideTitle(false)
                .setMessage("删除帖子后不可恢复，要删掉吗？")
                .setShowTitleLine(false)
                .setPositiveButton(R.string.g_btn_ok,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        del(post);
                    }
                })
                .setNegativeButton(R.string.g_btn_cancel,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })
                .create();
        d.show();

    }

    private void del(final Post post) {
        JSONObject p = new JSONObject();

        try {
            p.put("tid", post.tid);
        } catch (JSONException e) {
            // If the tid cannot be put, p is set to null and passed on to makeHttpParams as it is.
            p = null;
            e.printStackTrace();
        }

        // The tid object is wrapped by Utils.makeHttpParams together with the "forum/c/t" string
        // and posted to Config.getHostAPI().
        JSONObject param = Utils.makeHttpParams("forum/c/t",p);
        JsonObjectRequest req = new MyJsonObjectRequest(Request.Method.POST, Config.getHostAPI(), param,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        LogUtil.i(TAG, jsonObject.toString());
                        try {
                            // Only a "c" of 0 removes the post; any other code changes nothing,
                            // and a reply without "c" is only printed. ArrayList.remove(Object)
                            // matches by equals, and notifyDataSetChanged then redraws the list
                            // without it.
                            switch (jsonObject.getInt("c")) {
                                case 0:
                                    ToastMaker.showToast(mContext, "删除成功");
                                    mList.remove(post);
                                    notifyDataSetChanged();
                                    break;
                                default:
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.e(TAG, error.toString());
                    }
                });

        // The request goes into the application-wide queue under the "album" tag.
        GlobalApplication.getInstance().addToRequestQueue(req, "album");
    }

    /**
     * Created lazily by the first loadImage call and then reused for every cell, all sharing one
     * BitmapCache.
     */
    ImageLoader imageLoader;
    private void loadImage(final ImageView view, String url, final double rate, final boolean anima) {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(GlobalApplication.getInstance().getRequestQueue(), new BitmapCache());
        }

        // The cast needs the image's parent to be a RelativeLayout. For example, on a 1080x1920
        // screen the width is 540, and a rate of 1.5 gives 810; that is above 1920*2/5 = 768, so
        // the height becomes 540.
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.width = Config.SCREEN_WIDTH() / 2;
        lp.height = (int) (lp.width * rate);

        // very tall images are shown as a square
        if (lp.height > Config.SCREEN_HEIGHT() * 2 / 5) {
            lp.height = lp.width;
        }
        view.setLayoutParams(lp);

        // Clearing the bitmap and cancelling the request stored under R.id.pic keeps a late reply
        // for the cell's previous post from landing on this one.
        view.setImageBitmap(null);
        ImageLoader.ImageContainer older = (ImageLoader.ImageContainer) view.getTag(R.id.pic);
        if (older != null)
            older.cancelRequest();

        ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isCached) {
                Bitmap response = imageContainer.getBitmap();
                // Volley's ImageLoader first calls back at once with a null bitmap when the image
                // is not cached, so only a real bitmap is shown.
                if (response != null) {

                    // This uses the unclamped width*rate, matching the check that made the cell
                    // square, so those tall images go through ImageTool.ImageCrop before display.
                    if (lp.width * rate > Config.SCREEN_HEIGHT() * 2 / 5) {
                        response = ImageTool.ImageCrop(response, 1.5d, true, false);
                        view.setImageBitmap(response);
                    } else {
                        view.setImageBitmap(response);
                    }

                    if (anima) {
                        // The image fades in from 10% to full opacity over 500 ms; with fillAfter
                        // false, the view keeps its normal alpha once the animation ends.
                        Animation aa = new AlphaAnimation(0.1f, 1.0f);
                        aa.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                view.setVisibility(View.VISIBLE);
                                // This sets the plain view tag, which is separate from the keyed
                                // R.id.pic slot that holds the request container.
                                view.setTag(1);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        aa.setDuration(500);
                        aa.setFillAfter(false);
                        view.startAnimation(aa);
                    }
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };

        ImageLoader.ImageContainer imageContainer = imageLoader.get(url, imageListener);
        // The container is stored so the next bind of this view can cancel the request.
        view.setTag(R.id.pic, imageContainer);
    }


    /**
     * Holds the four child views, looked up once per inflated cell.
     */
    static class ViewHolder {
        ImageView imageView;
        TextView textView;
        TextView tcnum;
        Button btnDel;

        public ViewHolder(View convertView) {
            imageView = (ImageView) convertView.findViewById(R.id.pic);
            textView = (TextView) convertView.findViewById(R.id.title);
            tcnum = (TextView) convertView.findViewById(R.id.tcnum);
            btnDel = (Button) convertView.findViewById(R.id.btnDel);
        }
    }
}
