/*
 * Models one word drawn as a bouncing, labelled circle on an Android canvas, along with the
 * physics used to move it. The constructor fixes the area's width and height and the circle's
 * radius. Each update step moves the centre by its velocity and then bounces it off the area's
 * edges. collide(WordCircle) exchanges velocities with another circle once per contact, tracked in
 * a shared collision set on both circles. draw paints the circle according to its state. Setting
 * the explosion state starts a short shrinking-bitmap animation that ends by making the circle
 * invisible.
 */
package com.miletor.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Gravity;

import java.util.HashSet;
import java.util.Set;

public class WordCircle {
	public static final int SPEED = 2;
	public static final int STATE_NORMAL = 0;
	public static final int STATE_FIX = 1;
	public static final int STATE_EXPLOSIONING = 0x2;
	public static final int STATE_INVISIBLE = 0x3;
	
	/**
	 * Shared by every instance, so one call to setExplotionBitmap sets the explosion bitmap for
	 * all circles; while it is null, an exploding circle skips straight to invisible.
	 */
	private static Bitmap explotionImage;
	private Paint textPaint;
	private int mFgColor =Color.BLACK;
	private int mBgColor =0x7f7f7f7f;
	private int age,width,height;
	
	private float radious,dpiFactor;
	private String text;
	private double vX,vY,mass;
	private double centerX;
	private double centerY;
	private int state,gravity;
	/**
	 * Circles this one is currently touching; both sides of a contact hold each other, which is
	 * what stops the velocity exchange from repeating every frame.
	 */
	private Set<WordCircle> collisions;
	/**
	 * Counts down from EXPLOSION_STEPS_COUNT, one per draw call, so the explosion lasts five
	 * frames.
	 */
	private int explotionSetpRemaining;
	private static final int EXPLOSION_STEPS_COUNT=5;
	
	public WordCircle(String text, Typeface type, float textSize,int gravity,float dpiFactor,int color,
											int w,int h,int x, int y, int m){
		width=w;height=h;	
		this.gravity=gravity;
		state=STATE_NORMAL;
		this.dpiFactor=dpiFactor;	
		mBgColor=color;
		textPaint = new Paint();
		collisions = new HashSet<WordCircle>(); 
		vX = 0; vY = 0; 
		centerX = x; centerY = y;
		mass = m;
		age = 0; 	
		radious = getRadiouds(textSize);
		this.text = text;		
		
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Style.FILL);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(textSize);
		textPaint.setTypeface(type);
	}	
	
	/**
	 * Checks whether the text, measured with the given typeface and size, fits along the inner
	 * edge of the circle it would be drawn on. That circle's radius is the text-size radius scaled
	 * by dpiFactor, minus the font descent.
	 */
	public static final boolean isFitable(String text, Typeface type, float textSize,float dpiFactor) {
		Paint textPaint=new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Style.FILL);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(textSize);
		textPaint.setTypeface(type);
		float widthOfText = textPaint.measureText(text);
		float radius =getRadiouds(textSize)*dpiFactor - textPaint.descent();
		
		float circumfrenceOfCircle=(float) (Math.PI * 2 * radius);
		return (widthOfText<=circumfrenceOfCircle);
	} 
	
	public static final void setExplotionBitmap(Bitmap eBitmap){
		explotionImage=eBitmap;
	}
	
	public void setFgColor(int c){
		mFgColor=c;
	}
	
	public void setBgColor(int c){
		mBgColor=c;
	}

	/**
	 * The radius is 2.5 times the text size; a text size of 20 gives a radius of 50.
	 */
	public static float getRadiouds(float textSize) {		
		return textSize*2.5f;
	}

	/**
	 * Entering the explosion state restarts the countdown, so an explosion always begins from full
	 * size.
	 */
	public void setState(int state){
		if (state==STATE_EXPLOSIONING) 
			explotionSetpRemaining = EXPLOSION_STEPS_COUNT;
		this.state=state;
	}
	
	public int getState(){
		return state;
	}
	
	public void setV(double x, double y) {vX = x; vY = y;} 
	public int getAge() {return age;} 
	public double getVX() {return vX;}
	public double getVY() {return vY;}
	public double getR() {return radious;} 
	public double getMass() {return mass;}
	
	/**
	 * Returns START_COLLISION only on the first frame of contact, IN_COLLISION while the circles
	 * still overlap, and NO_COLLISION once they separate, which clears the pair from both sets.
	 */
	public int collide(WordCircle b) {
		final double x =  centerX - b.centerX;
		final double y = (centerY- b.centerY);
		final double br = b.getR(); 

		final double sqd = x*x + y*y;           // Squared distance between the centers.
		final double sqc	     = (getR() + br) * (getR() + br);	// Squared sum of the radii.
		final int	state;
		
		if (sqd <= sqc) {
			// Touching. Is this collision already registered?
			
			if (collisions.add(b)) {

				// New collision: exchange velocities as in an elastic collision.
				state = START_COLLISION;
				// Registering on b as well makes b.collide(this) on the same frame see the pair as
				// already colliding, so the exchange is not undone.
				b.addCollision(this);
				final double bvX =	b.getVX();
				final double bvY =  b.getVY();
				final double bmass = b.getMass();
				// This is the one-dimensional elastic formula applied separately to each axis.
				// With equal masses of 1, vX=2 and bvX=0, this circle ends with (2*0+2*1*0)/2=0
				// and b ends with (0*0+2*1*2)/2=2, so the velocities swap.
				final double tmpX0=(vX*(mass-bmass)+2*bmass*bvX)/(mass+bmass); 
				final double tmpY0  =  (vY*(mass-bmass)+2*bmass*bvY)/(mass+bmass);
				final double tmpX1=((bmass-mass)*bvX+2*mass*vX)/(mass+bmass);
				final double tmpY1  =   ((bmass-mass)*bvY+2*mass*vY)/(mass+bmass);
				setV(tmpX0, tmpY0);
				b.setV(tmpX1,tmpY1);
			} else
				state = IN_COLLISION;
		} else {
			// Not in contact: forget any earlier collision between the two.
			state = NO_COLLISION;
			collisions.remove(b);
			b.removeCollision(this);
		}
			return state;
		}	
	
	/**
	 * Hit test with a strict inequality, so a point exactly on the rim is outside; exploding or
	 * invisible circles never report a hit.
	 */
	public boolean isInCircle(float x, float y) {
		if ((state==STATE_NORMAL)||(state==STATE_FIX))
			return (x-centerX)*(x-centerX)+(y-centerY)*(y-centerY)<getR()*getR();
		else
			return false;
	}

	/**
	 * Shifts the centre directly rather than by velocity, then clamps it to the stored area, which
	 * may also flip a velocity sign.
	 */
	public void move(final float dx,final float dy) {
		if ((state==STATE_NORMAL)||(state==STATE_FIX))	{
			centerX+=dx;
			centerY+=dy;
			collide(width,height);
		}
	}
	
	/**
	 * The x and y checks are independent, so a corner hit clamps and reflects both axes in one
	 * call. Clamping the centre to exactly one radius from the wall keeps the circle from being
	 * reflected again on the next frame.
	 */
	public boolean collide(int w, int h) {
			//Collisions with walls
			boolean hit = false;
			if (centerX + getR() >= w)  {
				centerX = w - getR();
				setV(-vX, vY);
				hit = true;
			} else if (centerX - getR() <= 0)  {
			  centerX = getR();
			  setV(-vX, vY);
			  hit = true;           
			}
			if (centerY + getR() >= h)  {
			  centerY = h - getR();
			  setV(vX, -vY);
			  hit = true;
			} else if (centerY - getR() <= 0) {
			  centerY = getR();
			  setV(vX, -vY);
			  hit = true;
			}
		return hit;
	}
	
	public void draw(Canvas c) {
		int r;
		if (state==STATE_NORMAL){
			r=(int)getR();
			textPaint.setColor(mBgColor);
			c.drawCircle((int)centerX, (int)centerY, r,
					textPaint);
			textPaint.setColor(Color.WHITE);
			c.drawCircle((int)centerX, (int)centerY, r-2,
					textPaint);	
			textPaint.setColor(mFgColor);
			Path circle= new Path();
			// The label rotates slowly with age, in the direction of horizontal motion: at age 100
			// with vX>0, da is (int)(0.3*100)=30 degrees.
			int da=(int) ((vX>0?0.3:-0.3)*(age%360));
			if (gravity==Gravity.RIGHT){
				circle.addCircle((int)centerX, (int)centerY, r, Direction.CCW);
				// Each rotate is paired with the exact opposite rotate after the text is drawn, so
				// the canvas is left unrotated for whatever is drawn next.
				c.rotate(da-180, (int)centerX, (int)centerY);
				c.drawTextOnPath(text, circle, 0, dpiFactor*-10, textPaint);		
				c.rotate(180-da, (int)centerX, (int)centerY);
			} else {
				circle.addCircle((int)centerX, (int)centerY, r, Direction.CW);
				c.rotate(da+180, (int)centerX, (int)centerY);
				// With the clockwise path, a vertical offset of one text size pushes the text
				// inside the rim; the RIGHT branch uses a counter-clockwise path with a small
				// negative offset instead.
				c.drawTextOnPath(text, circle, 0, textPaint.getTextSize(), textPaint);						
				c.rotate(-180-da, (int)centerX, (int)centerY);
			}		
	} else if (state==STATE_FIX){
		r=(int)getR();
		textPaint.setColor(mBgColor);
		c.drawCircle((int)centerX, (int)centerY, r,
				textPaint);
		// Fixed circles use a light grey inner disc instead of white; otherwise they are drawn
		// like normal ones.
		textPaint.setColor(Color.LTGRAY);
		c.drawCircle((int)centerX, (int)centerY, r-2,
				textPaint);	
		textPaint.setColor(mFgColor);
		Path circle= new Path();
		int da=(int) ((vX>0?0.3:-0.3)*(age%360));
		if (gravity==Gravity.RIGHT){
			circle.addCircle((int)centerX, (int)centerY, r, Direction.CCW);
			c.rotate(da-180, (int)centerX, (int)centerY);
			c.drawTextOnPath(text, circle, 0, dpiFactor*-10, textPaint);		
			c.rotate(180-da, (int)centerX, (int)centerY);
		} else {
			circle.addCircle((int)centerX, (int)centerY, r, Direction.CW);
			c.rotate(da+180, (int)centerX, (int)centerY);
			c.drawTextOnPath(text, circle, 0, textPaint.getTextSize(), textPaint);						
			c.rotate(-180-da, (int)centerX, (int)centerY);
		}		
	} else if (state==STATE_EXPLOSIONING){
		if ((explotionSetpRemaining>0)&&(explotionImage!=null)){
			// The bitmap shrinks linearly: with radius 50 it is drawn at half-sizes 50, 40, 30, 20
			// and 10 on successive frames.
			double rad=((double)getR()*explotionSetpRemaining)/EXPLOSION_STEPS_COUNT;
			c.drawBitmap(explotionImage, new Rect(0, 0, explotionImage.getWidth(), explotionImage.getHeight()), 
							new RectF((float)(centerX-rad), (float)(centerY-rad), 
									(float)(centerX+rad), (float)(centerY+rad)), textPaint);
			explotionSetpRemaining--;
		} else
			state=STATE_INVISIBLE;
	}
	}

	public boolean addCollision(WordCircle b){
		return collisions.add(b);
	}
	
	public boolean collidesWith(WordCircle b){
		return collisions.contains(b);
	}
	
	/**
	 * Uses only this circle's radius, doubled with a margin of 2; with radius 50 the threshold is
	 * 104, compared squared to avoid a square root.
	 */
	public boolean collideWith(WordCircle b) {
		double dx  =  b.centerX-centerX;
		double dy= b.centerY-centerY;
		double minDis=2*(getR()+2);
		return (dx*dx+dy*dy)<=(minDis*minDis);
	}
	
	public boolean removeCollision(WordCircle b){
		return collisions.remove(b);
	}

	
	public double centerSqDistance(WordCircle b) {
		double dx  =  centerX-b.getCenterX();
		double dy  =  centerY-b.getCenterY();
		return dx*dx+dy*dy;
	}
	
	public double getCenterY() {
		return centerY;
	}

	public double getCenterX() {
		return centerX;
	}
	
	/**
	 * Only normal circles advance; fixed circles keep their position and age.
	 */
	public void update()
	  {
		if (state==STATE_NORMAL){
		    age++; 
		    centerX+=vX; 
		    centerY+=vY;
		    collide(width, height);
		}
	  }

	/**
	 * Package-private shortcut that gives the circle a mass of 1.
	 */
	WordCircle(String text, Typeface type, float textSize,int gravity,float dpiFactor,
			int color, int w,int h,int x, int y) {
		this(text, type, textSize, gravity,dpiFactor,color, w, h, x, y, 1);
	}
	/**
	 * Return codes of collide(WordCircle).
	 */
	public static final int NO_COLLISION=0;
	public static final int START_COLLISION=1;
	public static final int IN_COLLISION=2;
}
