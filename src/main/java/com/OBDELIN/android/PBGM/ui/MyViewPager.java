/*
 * A ViewPager whose swipe paging can be switched off: while pagingEnabled is false, both touch
 * handling and interception return false, so swipes never move pages.
 */
package com.OBDELIN.android.PBGM.ui;

import android.support.v4.view.ViewPager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 主页面 - 侧滑浏览滑动控制
 */
public class MyViewPager extends ViewPager{
	private boolean pagingEnabled = true;
	public MyViewPager(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		return this.pagingEnabled ? super.onTouchEvent(event) : false;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event){
		// Refusing interception also leaves touches to the child views.
		return this.pagingEnabled ? super.onInterceptTouchEvent(event) : false;
	}

	public void setPagingEnabled(boolean enabled){
		this.pagingEnabled = enabled;
	}
}
