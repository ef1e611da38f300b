/*
 * Abstract list adapter that copies the given data into its own list and binds rows through
 * BaseAdapterHelper. getView picks a layout, either the fixed one or one chosen per item by a
 * MultiItemTypeSupport. It then gets a reused or new helper and passes it with the item to the
 * subclass's convert. The mutators change the internal list and notify the list view at once, so
 * they belong on the UI thread.
 */
package com.obnetia.xiaoquan.common.control.quickadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用列表适配器，持有自己的一份数据
 */
public abstract class QuickAdapter<T> extends BaseAdapter {
    protected final Context context;
    protected final int layoutResId;
    protected final List<T> data;
    private MultiItemTypeSupport<T> mMultiItemTypeSupport;

    public QuickAdapter(Context context, int layoutResId, List<T> data) {
        this.context = context;
        this.layoutResId = layoutResId;
        // A copy is taken, so later changes to the caller's list are not seen; null starts an
        // empty list.
        this.data = data == null ? new ArrayList<T>() : new ArrayList<T>(data);
    }

    /**
     * With a type support, the fixed layout id is 0 and every layout comes from getLayoutId.
     */
    public QuickAdapter(Context context, List<T> data, MultiItemTypeSupport<T> multiItemTypeSupport) {
        this(context, 0, data);
        mMultiItemTypeSupport = multiItemTypeSupport;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        if (mMultiItemTypeSupport != null) {
            // One above the support's count, so item types from 0 up to that count all fall within
            // range.
            return mMultiItemTypeSupport.getViewTypeCount() + 1;
        }
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (mMultiItemTypeSupport != null) {
            return mMultiItemTypeSupport.getItemViewType(position, data.get(position));
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T item = getItem(position);
        int layoutId = mMultiItemTypeSupport != null
                ? mMultiItemTypeSupport.getLayoutId(position, item) : layoutResId;
        BaseAdapterHelper helper = BaseAdapterHelper.get(context, convertView, parent, layoutId, position);
        // Runs for fresh and recycled rows alike, so convert has to set every view it uses or old
        // values from the previous item remain.
        convert(helper, item);
        return helper.getView();
    }

    protected abstract void convert(BaseAdapterHelper helper, T item);

    public void addAll(List<T> elem) {
        data.addAll(elem);
        notifyDataSetChanged();
    }

    public void set(int index, T elem) {
        data.set(index, elem);
        notifyDataSetChanged();
    }

    public void remove(int index) {
        data.remove(index);
        notifyDataSetChanged();
    }

    /**
     * Clears first, so passing the adapter's own data list would leave it empty.
     */
    public void replaceAll(List<T> elem) {
        data.clear();
        data.addAll(elem);
        notifyDataSetChanged();
    }

    /**
     * Only notifies the list view, for use after items were changed in place.
     */
    public void refresh() {
        notifyDataSetChanged();
    }
}
