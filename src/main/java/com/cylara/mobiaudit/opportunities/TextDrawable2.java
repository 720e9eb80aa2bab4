/*
 * Drawable that paints one fixed string in bold, anti-aliased black 22 px text with a black
 * shadow.
 */
package com.cylara.mobiaudit.opportunities;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class TextDrawable2 extends Drawable {

	   private final Paint paint = new Paint();
	   private final String  text;

	   public TextDrawable2(String text) {



		   paint.setColor(Color.BLACK);
	       paint.setTextSize(22f);
	       paint.setAntiAlias(true);
	       paint.setFakeBoldText(true);
	       paint.setShadowLayer(6f, 0, 0, Color.BLACK);
	       paint.setStyle(Paint.Style.FILL);
	       paint.setTextAlign(Paint.Align.LEFT);

	       this.text = text;
	   }

	   @Override
	   public void draw(Canvas canvas) {
	       // The baseline sits at (10,60) in canvas coordinates whatever the bounds are, so text
	       // running past the canvas is clipped.
	       canvas.drawText(text, 10, 60, paint);
	   }

	   @Override
	   public void setAlpha(int alpha) {
	       paint.setAlpha(alpha);
	   }

	   @Override
	   public void setColorFilter(ColorFilter cf) {
	       paint.setColorFilter(cf);
	   }

	   @Override
	   public int getOpacity() {
	       // Reported as translucent because the text and its shadow leave the rest of the area
	       // transparent.
	       return PixelFormat.TRANSLUCENT;
	   }
	}
