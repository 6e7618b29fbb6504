/*
 * Adds a timed slideshow to a HackyViewPager. startSlideshow posts a runnable that moves one page
 * forward every STEP_SPEED ms (4 seconds) and posts itself again while the slideshow flag stays
 * set. MoveNext wraps to the first page after the last. stopSlideshow clears the flag and removes
 * any pending callback.
 */
package com.pelnebex.deviant.util;

import android.content.Context;
import android.util.AttributeSet;

public class CustomViewPager extends HackyViewPager{
	
	private static final String TAG = "ImageViewTouchViewPager";
	
	private static final int STEP_SPEED = 4000;
	
	private boolean slideshow = false;
	
	public CustomViewPager(Context context) {
		super(context);
		init();
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public boolean isSlideshow() {
		return slideshow;
	}
	
	private void init() {
		 
	}
    
	public void startSlideshow() {
		// The guard keeps a second runnable from being posted, which would double the advance
		// rate.
		if (!slideshow) {
			slideshow = true;
			MoveNextWithDelay();
		}
	}
	
	public void stopSlideshow() {
		slideshow = false;
		removeCallbacks(mRunnableNext);
	}

    /**
     * Checking the flag lets a stop between posts end the chain, and posting stops when MoveNext
     * reports a lost context.
     */
    Runnable mRunnableNext = new Runnable() { public void run() { if (slideshow) { if (MoveNext()) MoveNextWithDelay(); } } };
    
    
    //return false if the view is detached from its context
    public boolean MoveNext() {
    	
    	if (getContext()==null) return false;
    	
    	int before = getCurrentItem()+1; //will not loop
    	setCurrentItem(before);
    	
    	int after = getCurrentItem();
    	// setCurrentItem clamps past the last page, so an unchanged index means the end was
    	// reached: with 3 pages on page 2, target 3 stays 2, so it wraps to 0.
    	if (before!=after) {
    			setCurrentItem(0); //loop
    	}
    	
    	return true;
    
    }
    
    public void MoveNextWithDelay() {
        postDelayed(mRunnableNext, STEP_SPEED);
    }
    
    public void MovePrevious() {
    	// No wrap: on the first page the target -1 is clamped by the pager.
    	setCurrentItem(getCurrentItem()-1);
    }
  
}
