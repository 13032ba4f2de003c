/*
 * Base for settings screens that sit at fixed positions in one shared ViewPager. Building a page
 * moves the pager to its position, fetches its view, makes it the back-key target and pushes it
 * onto a static stack. goBack pops the top entry, passes the back key and a resume call to the
 * page beneath, and moves the pager to the stored return position. Subclasses supply onResume2 and
 * onPause2, which the stack calls.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.SmartPBGM.R;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.Stack;

public abstract class BasePage {
	/**
	 * 记录各个{@link BasePage}的堆栈，以与ViewPager内的页面保持一致。
	 * 堆栈中最上面的页面，是用户当前看到的页面。<br><br>
	 * {@link PbgmActivity.BackKeyListener}是记录在{@link PbgmActivity}中的，独立于{@link BasePage}。
	 * 用户点击返回按钮的时候，会调用{@link PbgmActivity}中记录的{@link PbgmActivity.BackKeyListener#onBackPressed()}。
	 * 当从B页面返回到A页面的时候，应给{@link PbgmActivity}设置A的{@link PbgmActivity.BackKeyListener}。
	 */
	protected static Stack<BasePage> pageStack = new Stack<BasePage>();
	
	/** 此页面所在的activity。 */
	protected PbgmActivity activity;

	/** 此页面在ViewPager中的位置。 */
	protected int pageId;

	/** 此页面退出的时候，要返回的页面的位置。*/
	protected int backPageId;

	/** 此页面所在的ViewPager。 */
	protected ViewPager pager;
	/** 此page在ViewPager中的view。 */
	protected View contentView;
	/** 此page的title，显示在textTitle中。 */
	protected String title;
	/** 返回按钮上显示的文字。 */
	protected String backLabel;
	

	public BasePage(PbgmActivity activity, ViewPager pager, int viewId, int backId) {
		this.activity = activity;
		pageId = viewId;
		backPageId = backId;
		this.pager = pager;
		pager.setCurrentItem(viewId, false);
		pager.invalidate();

		PagerAdapter adapter = pager.getAdapter();
		// contentView is only filled when the adapter is a PbgmActivity.PageAdapter; otherwise it
		// stays null and getContentView returns null.
		if (adapter instanceof PbgmActivity.PageAdapter) {
			((PbgmActivity.PageAdapter) adapter).ensureView(viewId);
			contentView = ((PbgmActivity.PageAdapter) adapter).getPageView(viewId);
		}

		// The newest page takes over the back key, and it passes back to the page beneath through
		// goBack.
		registerBackListener();
		synchronized (BasePage.class) {
			if (pageStack == null) {
				pageStack = new Stack<BasePage>();
			}
			pageStack.push(this);
		}
	}
	
	public void refresh() {
        pager.setCurrentItem(pageId, false);
        pager.invalidate();
	}

	public View getContentView() {
		return contentView;
	}

	public abstract void onResume2();

	public abstract void onPause2();

	public void goBack() {
		if (!canGoBack()) {
			return;
		}

		onPause2();
		synchronized (BasePage.class) {
			if (pageStack != null && !pageStack.empty()) {
				pageStack.pop();
				// Nothing is resumed when the popped page was the last one on the stack.
				if (!pageStack.empty()) {
					pageStack.peek().registerBackListener();
					pageStack.peek().onResume2();
				}
			}
		}
		// The pager moves to backPageId even when the stack is now empty.
		pager.setCurrentItem(backPageId, false);
	}

	public static Stack<BasePage> getPageStack() {
		return pageStack;
	}

	public int getPageId() {
		return pageId;
	}

	/**
	 * 通知堆栈中所有页面暂停，并清空堆栈。
	 */
	public static synchronized void pauseAll() {
		if (pageStack != null) {
			// Stack iteration runs from the bottom up, so the oldest page pauses first, and no
			// back listener is registered afterwards.
			for (BasePage p : pageStack) {
				p.onPause2();
			}
			pageStack.clear();
		}
	}

	protected void registerBackListener() {
		activity.setBackKeyListener(new BackStackListener(this));
	}

	protected boolean canGoBack() {
		return true;
	}

	/**
	 * Each setter returns this so calls can be chained before applyLabels.
	 */
	public BasePage setTitle(String title) {
		this.title = title;
		return this;
	}

	public BasePage setTitleRes(int resId) {
		this.title = activity.getString(resId);
		return this;
	}

	public BasePage setBackLabel(String backLabel) {
		this.backLabel = backLabel;
		return this;
	}

	public BasePage setBackLabelRes(int resId) {
		this.backLabel = activity.getString(resId);
		return this;
	}

	public void applyLabels() {
		TextView tv = (TextView) getContentView().findViewById(R.id.textTitle);
		if (tv != null && title != null) {
			tv.setText(title);
		}
		View btn = getContentView().findViewById(R.id.btnBack);
		// The label is only applied when the back button is a TextView, Button included; null
		// labels leave the layout's own text unchanged.
		if (btn != null && btn instanceof TextView && backLabel != null) {
			((TextView)btn).setText(backLabel);
		}
	}
}
