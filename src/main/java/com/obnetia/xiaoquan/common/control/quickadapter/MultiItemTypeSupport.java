/*
 * Lets an adapter choose a layout and a view type for each position and item.
 */
package com.obnetia.xiaoquan.common.control.quickadapter;

public interface MultiItemTypeSupport<T> {
    int getLayoutId(int position, T item);

    int getViewTypeCount();

    int getItemViewType(int position, T item);
}
