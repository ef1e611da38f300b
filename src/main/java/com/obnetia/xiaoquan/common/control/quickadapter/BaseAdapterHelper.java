/*
 * View holder for QuickAdapter rows. get reuses the helper stored in a recycled row's tag when
 * that row came from the same layout; otherwise it inflates a new row and tags it. Child views are
 * cached by id on first lookup, and every setter finds its view through that cache before applying
 * text, colour, image, visibility or listeners. The position is reset on every get, so it refers
 * to the row currently being bound.
 */
package com.obnetia.xiaoquan.common.control.quickadapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnetia.xiaoquan.common.util.image.ImageTool;

public class BaseAdapterHelper {
    /**
     * Filled lazily by getView(int). An id missing from the row yields null, and because a stored
     * null looks like a miss, the search repeats on each call.
     */
    private final SparseArray<View> views = new SparseArray<View>();
    private final Context context;
    private final View convertView;
    private int position;
    /**
     * Compared by get to decide whether a recycled row matches the requested layout.
     */
    public int layoutId;

    private BaseAdapterHelper(Context context, ViewGroup parent, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
        // Inflated against the parent without attaching, so the row gets layout params for that
        // parent; the tag lets later get calls find this helper.
        convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        convertView.setTag(this);
    }

    static BaseAdapterHelper get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        BaseAdapterHelper helper;
        // Rows from another layout, or views not made by this class, are not reused. For example,
        // with two row types, a recycled text row offered for an image item gets a fresh helper.
        if (convertView != null && convertView.getTag() instanceof BaseAdapterHelper
                && ((BaseAdapterHelper) convertView.getTag()).layoutId == layoutId) {
            helper = (BaseAdapterHelper) convertView.getTag();
        } else {
            helper = new BaseAdapterHelper(context, parent, layoutId);
        }
        helper.position = position;
        return helper;
    }

    public View getView() {
        return convertView;
    }

    /**
     * The cast is unchecked, so asking for the wrong view type fails with ClassCastException at
     * the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (V) view;
    }

    public int getPosition() {
        return position;
    }

    public void setText(int viewId, CharSequence text) {
        TextView view = getView(viewId);
        view.setText(text);
    }

    public void setVisible(int viewId, boolean visible) {
        getView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setImageResource(int viewId, int resId) {
        ImageView view = getView(viewId);
        view.setImageResource(resId);
    }

    public void setTextColor(int viewId, int color) {
        TextView view = getView(viewId);
        view.setTextColor(color);
    }

    public void setTextColorRes(int viewId, int colorRes) {
        TextView view = getView(viewId);
        // Resolves a colour resource id through the context's resources, whereas setTextColor
        // takes the colour value itself.
        view.setTextColor(context.getResources().getColor(colorRes));
    }

    public void setImageUrl(int viewId, String imageId) {
        setImageUrlByType(viewId, imageId, ImageType.IMAGE);
    }

    public void setThumbImageUrl(int viewId, String imageId) {
        setImageUrlByType(viewId, imageId, ImageType.THUMB_IMAGE);
    }

    /**
     * Loading is left to ImageTool with the given ImageType, and imageId is passed on unchanged.
     */
    public void setImageUrlByType(int viewId, String imageId, ImageType type) {
        ImageView view = getView(viewId);
        ImageTool.setImageUrlByType(context, view, imageId, type);
    }

    public void setOnClickListener(int viewId, View.OnClickListener listener) {
        getView(viewId).setOnClickListener(listener);
    }

    public void setOnLongClickListener(int viewId, View.OnLongClickListener listener) {
        getView(viewId).setOnLongClickListener(listener);
    }
}
