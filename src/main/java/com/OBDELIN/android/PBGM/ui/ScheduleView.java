/*
 * Draws a 24-hour dial split into seven coloured sectors, one per dosing period, with a background
 * bitmap laid over them. sectorStarts holds each sector's start in minutes from midnight. Each
 * sector runs to the next start, and the last one wraps around to the first. setSectorStarts
 * replaces the starts and requests a redraw.
 */
package com.OBDELIN.android.PBGM.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.OBDELIN.android.SmartPBGM.R;

/**
 * 用药计划安排视图
 */
public class ScheduleView extends View{
	private Paint paint = new Paint();

	/**
	 * Starts are expected in ascending order within 0–1440, and both arrays need at least seven
	 * entries because onDraw indexes seven of each.
	 */
	int []
			// 7个分段，每个分段的起始时间(0-1440min，即0:00-24:00)
		sectorStarts = {		 300,   420,   660,  780, 1020, 1140, 1320 },
			// 每个分段的颜色
		sectorColors = { 0xFF99C845, 0xFF55B335, 0xFFC16FAA, 0xFF67B3E4, 0xFFDFE66A,
						 0xFFF7BB7E, 0xFFF19AB3   };
	private Bitmap background;

	// 各个方法中会使用的变量，在此预先声明减少内存申请和销毁
	private Rect clipBounds = new Rect();
	private RectF arcBounds = new RectF();
	private Rect bitmapBounds = new Rect();

	public ScheduleView(Context context){
		this(context, null);
	}

	public ScheduleView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}

	public ScheduleView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		loadBackground();
	}

	private void loadBackground(){
			background = BitmapFactory.decodeResource(getResources(), R.drawable.ic_schedule_bg);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		width = Math.min(width, height);
		// 默认情况下只按照尺寸较小的宽高来确定View的大小
		// 例如：L-width * L-height = 150-dp * 200-dp
		//       则能确定的图形最迟为：  150-dp * 150-dp
		setMeasuredDimension(width, width);
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);

		canvas.getClipBounds(clipBounds);
		int radius = Math.min(clipBounds.width(), clipBounds.height()) / 2;
		int cX = clipBounds.centerX();
		int cY = clipBounds.centerY();	

		arcBounds.set(cX - radius, cY - radius, cX + radius, cY + radius);
		paint.setAntiAlias(true);
		
		float []starts = new float[7];
		// 将分钟数(0-1440)乘以0.25换算为角度(0-360)
		float degreesPerMinute = 0.25F;
		for (int i = 0; i < starts.length; i++) {
			starts[i]  	    = sectorStarts[i] * degreesPerMinute;
			// The modulo makes the seventh sector end at the first start.
			int next  = (i + 1) % starts.length;
			starts[next] = sectorStarts[next] * degreesPerMinute;
			paint.setColor(sectorColors[i]);
			// Adding 360 before the modulo keeps the wrap-around sweep positive: the last sector
			// runs from 330 to 75 degrees, giving (75 − 330 + 360) % 360 = 105 degrees. The -90
			// puts midnight at the top.
			canvas.drawArc(arcBounds, starts[i] - 90, (starts[next] - starts[i] + 360) % 360,
						   true, paint);
		}
		// The bitmap is stretched over the same square as the sectors and drawn after them, so it
		// sits on top.
		if(background != null) canvas.drawBitmap(background, null, arcBounds, paint);
	}	
	
	/**
	 * 设置服药时间
	 * 七个分段的起始时间，参数单位分钟数
	 */
	public void setSectorStarts(int start1, int start2, int start3, int start4, int start5, int start6, int start7){
		sectorStarts = new int[]{ start1, start2, start3, start4, start5, start6, start7 };
		// postInvalidate lets this be called from a non-UI thread.
		this.postInvalidate();
	}
}
