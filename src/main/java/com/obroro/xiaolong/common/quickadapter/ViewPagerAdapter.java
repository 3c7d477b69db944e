/*
 * PagerAdapter whose pages are the given View objects, with each view serving as its own page key.
 */
package com.obroro.xiaolong.common.quickadapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 以 View 为页面的 PagerAdapter
 */
public class ViewPagerAdapter extends PagerAdapter {
    private List<View> list = new ArrayList<View>();

    public void setList(List<View> list) {
        // The list is kept by reference, so later changes to it need another setList or notify
        // call before the pager sees them.
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Works because instantiateItem returns the view itself as the page key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = list.get(position);
        // A view can have only one parent, so a page view must not already be attached elsewhere
        // when it is added here.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
