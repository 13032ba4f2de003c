/*
 * Draws a round glucose gauge. The outer ring is split into low, normal and high sectors taken
 * from the configured range, and an inner disc is tinted by where the current reading falls. A
 * unit-specific scale bitmap sits on the disc, with a needle showing the reading. The setters
 * store the range and the reading in mg/dL and recompute the level; the unit only selects which
 * scale bitmap is loaded.
 */
package com.OBDELIN.android.PBGM.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.OBDELIN.android.SmartPBGM.R;

/**
 * 血糖预警视图
 */
public class GlucoseAlertView extends View{
	private Paint paint = new Paint();
	/**
	 * The reading is in mg/dL; 0 means no reading, which hides the needle and keeps the Normal
	 * colour.
	 */
	private int currentGlucose = 0;

	private GlucoseUnit unit = GlucoseUnit.mgdl;
	private Bitmap scaleBitmap;
	private GlucoseRange range = new GlucoseRange();
	private GlucoseLevel level = GlucoseLevel.Normal;

	// 各个方法中会使用的变量，在此预先声明减少内存申请和销毁
	private Rect clipBounds = new Rect();
	private RectF arcBounds = new RectF();
	private Rect bitmapBounds = new Rect();

	public GlucoseAlertView(Context context){
		this(context, null);
	}

	public GlucoseAlertView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}

	public GlucoseAlertView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		loadScaleBitmap();
	}

	/**
	 * Called from the constructor and from setType, so the bitmap follows the current unit: mmoll
	 * picks the mmol/L scale, and any other value picks the mg/dL one.
	 */
	private void loadScaleBitmap(){
		if(unit.equals(GlucoseUnit.mmoll)){
			scaleBitmap = BitmapFactory
					.decodeResource(getResources(), R.drawable.bg_glucose_scale_mmoll);
		}else{
			scaleBitmap = BitmapFactory
					.decodeResource(getResources(), R.drawable.bg_glucose_scale_mgdl);
		}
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

		paint.setAntiAlias(true);

		
		arcBounds.set(cX - radius, cY - radius, cX + radius, cY + radius);
		// At 0.6 degrees per mg/dL, 0–600 mg/dL maps onto a full 360-degree turn; the default
		// range 70–130 gives startDeg 42 and endDeg 78.
		float degreesPerMgdl = 0.6F, startDeg, endDeg;
		startDeg = degreesPerMgdl * range.low;
		endDeg   = degreesPerMgdl * range.high;
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(GlucoseLevel.Low.getColor());
		// Angles are shifted by -90 so zero mg/dL sits at the top; with the defaults the low
		// sector sweeps 42 degrees, normal 36, and high the remaining 282.
		canvas.drawArc(arcBounds, 0 - 90, startDeg, true, paint);
		paint.setColor(GlucoseLevel.Normal.getColor());
		canvas.drawArc(arcBounds, startDeg - 90, endDeg - startDeg, true, paint);
		paint.setColor(GlucoseLevel.High.getColor());
		canvas.drawArc(arcBounds, endDeg - 90, 360 - endDeg, true, paint);

		// 绘制表盘
		bitmapBounds.set(cX - radius + 20,
					     cY - radius + 20,
					     cX + radius - 20,
					     cY + radius - 20);
		paint.setColor(level.getColor());
		// The disc of radius-21 covers all but a 21-pixel rim of the sector ring, leaving the
		// coloured range visible as a border around the dial.
		canvas.drawCircle(cX, cY, radius - 21, paint);
		if(scaleBitmap != null) canvas.drawBitmap(scaleBitmap, null, bitmapBounds, paint);
		
		if(currentGlucose > 0){
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(1.8F);
			// Rotation is clockwise about the centre, so 100 mg/dL turns the needle 60 degrees
			// from the top; the line runs from the centre to 30 pixels inside the edge.
			canvas.rotate(currentGlucose * degreesPerMgdl, cX, cY);
			canvas.drawLine(cX, cY, cX, cY - radius + 30, paint);
		}
	}	
	
	/**
	 * 设置血糖最低和最高值
	 * 不应当超过 600mg/dl ~= 33.3mmol/L
	 */
	public boolean setGlucoseRange(int low, int high){
		// Rejects inverted ranges and bounds outside 0–600, leaving the old range in place; low
		// equal to high is accepted.
		if(high < low || low < 0 || high > 600) return false;
		else {
			this.range.low  = low;
			this.range.high = high;
			updateLevel();
		}
		return true;
	}
	
	/**
	 * 设置当前血糖值
	 */
	public void setCurrentGlucose(int mgdl){
		// Out-of-range values are ignored without notice, so the previous reading stays.
		if(mgdl <= 600 && mgdl >= 0){
			this.currentGlucose = mgdl;
			updateLevel();
		}
	}
	
	
	/**
	 * 根据现在的血糖值更新表盘的颜色显示
	 */
	private void updateLevel(){
		if(currentGlucose == 0){
			level = GlucoseLevel.Normal;
		}else if(currentGlucose > range.high){
			level = GlucoseLevel.High;
		}else if(currentGlucose < range.low){
			level = GlucoseLevel.Low;
		}else{
			level = GlucoseLevel.Normal;
		}
	}

	/**
	 * 设置血糖单位
	 */
	public void setType(GlucoseUnit type) {
		this.unit = type;
		loadScaleBitmap();
	}
	
	/**
	 * 用来检测血糖值相对于血糖预警的比较结果枚举类
	 */
	enum GlucoseLevel{
		/**
		 * Each level carries an ARGB colour used both for its ring sector and for the disc.
		 */
		Low(0xFF6BB3E3), Normal(0xFF9FCA33), High(0xFFEB6F84);
		private int colorValue;
		
		GlucoseLevel(int colorValue){
			this.colorValue = colorValue;
		}
		
		int getColor(){
			return colorValue;
		}
	}
	class GlucoseRange{
		int low = 70, high = 130; 
	}

	public enum GlucoseUnit {
		mgdl, mmoll
	}
}
