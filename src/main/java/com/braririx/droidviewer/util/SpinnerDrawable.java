/*
 * Wraps another drawable and turns it in fixed steps, like a loading dial: each step is 360 /
 * spokeCount degrees and lasts duration milliseconds, and draw derives the current step from
 * system uptime rather than from a counter. start posts the drawable itself as a Runnable through
 * scheduleSelf, and each run invalidates and reposts one duration later until stop. Configuration
 * lives in SpinnerState, which serves as the ConstantState for copies, and the inner drawable's
 * invalidate and schedule callbacks are forwarded with this spinner as the source.
 */
package com.braririx.droidviewer.util;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A {@link Drawable} which rotates its contents indefinitely, like a waiting dial. The
 * underlying drawable is rotated in steps around a pivot point, by default its center.
 * 
 * <p>Call {@link #start()} to animate the spinner; it schedules its own frames.
 */
public final class SpinnerDrawable extends Drawable implements Animatable, Drawable.Callback, Runnable
{
	final static class SpinnerState extends ConstantState
	{
		private boolean constantStateChecked;
		private boolean constantStateValid;
		
		/**
		 * With orig null the fields stay at their defaults and the caller fills them in. With a
		 * source state the inner drawable is cloned through its own ConstantState, so each copy
		 * gets its own instance; this needs orig.drawable to have a constant state, which
		 * getConstantState checks before handing the state out.
		 */
		public SpinnerState(SpinnerState orig, SpinnerDrawable owner, Resources res)
		{
			if (orig != null)
			{
				if (res != null)
					drawable = orig.drawable.getConstantState().newDrawable(res);
				else
					drawable = orig.drawable.getConstantState().newDrawable();
				// Routes the clone's invalidate and schedule calls to the new owning spinner.
				drawable.setCallback(owner);
				this.relativeX = orig.relativeX;
				this.pivotX = orig.pivotX;
				this.relativeY = orig.relativeY;
				this.pivotY = orig.pivotY;
				this.spokeCount = orig.spokeCount;
				this.duration = orig.duration;
				// A copy is built from an inner constant state, so its validity is known without
				// asking.
				constantStateChecked = true;
				constantStateValid = true;
			}
		}

		/** {@inheritDoc} */
		@Override
		public final Drawable newDrawable()
		{
			return new SpinnerDrawable(this, null);
		}

		/** {@inheritDoc} */
		@Override
		public final Drawable newDrawable(Resources res)
		{
			return new SpinnerDrawable(this, res);
		}

		/** {@inheritDoc} */
		@Override
		public final int getChangingConfigurations()
		{
			return changingConfigurations;
		}

		Drawable drawable;
		int changingConfigurations;
		
		public final boolean hasConstantState()
		{
			// Asks the inner drawable once and caches the answer in the two flags.
			if (!constantStateChecked)
			{
				constantStateValid = drawable.getConstantState() != null;
				constantStateChecked = true;
			}
			return constantStateValid;
		}
		
		boolean relativeX;
		float pivotX;
		boolean relativeY;
		float pivotY;
		
		int spokeCount;
		int duration;
	}
	
	    private float degreesPerFrame;
	    
	    private boolean running;
	    private final SpinnerState state;
	    private boolean mutated;

	    public SpinnerDrawable(Resources resources, int rotatingDrawableId, int rotationAnimatorId)
	    {
	        SpinnerState newState = new SpinnerState(null, this, null);
	        newState.drawable = resources.getDrawable(rotatingDrawableId);
	        newState.relativeX = true;
	        newState.pivotX = 0.5f;
	        newState.relativeY = true;
	        newState.pivotY = 0.5f;
	        state = newState;
	        // 28 steps of 360 / 28 ≈ 12.86 degrees, each lasting 71 ms, make one full turn in 28 ×
	        // 71 = 1988 ms.
	        state.spokeCount = 28;
	        degreesPerFrame = 360.0f / state.spokeCount;
	        state.duration = 71;
	        applyState();
	        if (state.drawable != null)
	        {
	            state.drawable.setCallback(this);
	        }
	    }
	    
	    /**
	     * Constructor used for {@link SpinnerState#newDrawable()}
	     * and {@link SpinnerState#newDrawable(Resources)}.
	     * Copies the specified {@link SpinnerState}.
	     */
	    private SpinnerDrawable(SpinnerState newState, Resources res)
	    {
	        state = new SpinnerState(newState, this, res);
	        applyState();
	    }
	    
	    /**
	     * (Re)configures the drawable following a startup or state change.
	     */
	    private void applyState()
	    {
	        SpinnerState state = this.state;
	        // Recomputed here because a copied state may carry a different spokeCount.
	        degreesPerFrame = 360.0f / state.spokeCount;
	        Drawable drawable = state.drawable;
	        if (drawable != null)
	        {
	            drawable.setFilterBitmap(true);
	            if (drawable instanceof BitmapDrawable) {
	                ((BitmapDrawable) drawable).setAntiAlias(true);
	            }
	        }
	    }

	    @Override
	    public final void draw(Canvas canvas)
	    {
	        int checkpoint = canvas.save();
	        SpinnerState state = this.state;
	        Drawable drawable = state.drawable;
	        Rect bounds = drawable.getBounds();
	        int width = bounds.right - bounds.left;
	        int height = bounds.bottom - bounds.top;
	        
	        // A relative pivot is a fraction of the bounds size, with 0.5 the middle; otherwise it
	        // is a pixel offset. Either way it is then shifted by the bounds' left and top.
	        float px = state.relativeX ? width * state.pivotX : state.pivotX;
	        float py = state.relativeY ? height * state.pivotY : state.pivotY;
	        
	        // Uptime modulo one turn, integer-divided by duration, gives the step index, so the
	        // angle snaps rather than sweeps. With the defaults, uptime 10500 gives 10500 % 1988 =
	        // 560, 560 / 71 = 7, and 7 × 12.86 ≈ 90 degrees.
	        canvas.rotate(degreesPerFrame * ((SystemClock.uptimeMillis() % (state.duration * state.spokeCount)) / state.duration),
	            px + bounds.left, py + bounds.top);
	        drawable.draw(canvas);
	        // Restoring to the saved count keeps the rotation from affecting later drawing on the
	        // canvas.
	        canvas.restoreToCount(checkpoint);
	    }

	    /* START, animator-like: Animatable */

	    @Override
	    public final void start()
	    {
	        // The guard keeps repeated start calls from restarting the frame chain.
	        if (!running)
	        {
	            running = true;
	            scheduleNextFrame();
	        }
	    }

	    @Override
	    public final void stop()
	    {
	        running = false;
	        unscheduleSelf(this);
	    }

	    @Override
	    public final boolean isRunning()
	    {
	        return running;
	    }
	    
	    private void scheduleNextFrame()
	    {
	    	// Removing the pending frame first means repeated calls do not queue duplicate frames.
	    	unscheduleSelf(this);
	    	long scheduledTime = SystemClock.uptimeMillis() + state.duration;
	    	scheduleSelf(this, scheduledTime);
	    }
	    
	    @Override
        public final void run()
	    {
            // A frame that still fires after stop does nothing and is not reposted.
            if (running)
            {
            	invalidateSelf();
                scheduleNextFrame();
            }
        }
	    
	    /* END, animator-like: Animatable */
	    
	    // Inherit docs.
	    @Override
	    public final boolean setVisible(boolean visible, boolean restart)
	    {
	    	state.drawable.setVisible(visible, restart);
	        boolean changed = super.setVisible(visible, restart);
	        if (visible)
	        {
	            // Becoming visible, or a restart request, reposts the frame chain; a frame posted
	            // while not running does nothing when it fires. Hiding removes any pending frame.
	            if (changed || restart)
	                scheduleNextFrame();
	        }
	        else unscheduleSelf(this);
	        return changed;
	    }
	    
	    @Override
	    public final int getChangingConfigurations()
	    {
	        return super.getChangingConfigurations() | state.changingConfigurations
	            | state.drawable.getChangingConfigurations();
	    }
	    
	    @Override
	    public final void setAlpha(int alpha)
	    {
	        state.drawable.setAlpha(alpha);
	    }
	    
	    @Override
	    public final void setColorFilter(ColorFilter colorFilter)
	    {
	        state.drawable.setColorFilter(colorFilter);
	    }
	    
	    @Override
	    public final int getOpacity()
	    {
	        return state.drawable.getOpacity();
	    }
	    
	    // Inherit docs.
	    @Override
	    public final void invalidateDrawable(Drawable who)
	    {
	        Callback callback = getCallback();
	        if (callback != null) {
	            // Reports the spinner, not the inner drawable, so the host redraws the object it
	            // knows.
	            callback.invalidateDrawable(this);
	        }
	    }
	    
	    // Inherit docs.
	    @Override
	    public final void scheduleDrawable(Drawable who, Runnable what, long when)
	    {
	        Callback callback = getCallback();
	        if (callback != null) {
	            callback.scheduleDrawable(this, what, when);
	        }
	    }
	    
	    // Inherit docs.
	    @Override
	    public final void unscheduleDrawable(Drawable who, Runnable what)
	    {
	        Callback callback = getCallback();
	        if (callback != null) {
	            callback.unscheduleDrawable(this, what);
	        }
	    }
	    
	    @Override
	    public final boolean getPadding(Rect padding)
	    {
	        return state.drawable.getPadding(padding);
	    }
	    
	    @Override
	    public final boolean isStateful()
	    {
	        return state.drawable.isStateful();
	    }
	    
	    @Override
	    protected final void onBoundsChange(Rect bounds)
	    {
	        // The inner drawable always fills the spinner's bounds, which draw relies on for the
	        // pivot.
	        state.drawable.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
	    }
	    
	    @Override
	    public final int getIntrinsicWidth()
	    {
	        return state.drawable.getIntrinsicWidth();
	    }
	    
	    @Override
	    public final int getIntrinsicHeight()
	    {
	        return state.drawable.getIntrinsicHeight();
	    }
	    
	    @Override
	    public final ConstantState getConstantState()
	    {
	        // Returns null when the inner drawable cannot be copied; otherwise snapshots the
	        // combined changing configurations into the shared state before handing it out.
	        SpinnerState newState = null;
	        if (state.hasConstantState())
	        {
	            state.changingConfigurations = getChangingConfigurations();
	            newState = state;
	        }
	        return newState;
	    }
	    
	    @Override
	    public final Drawable mutate()
	    {
	        // The inner drawable is mutated on the first call only.
	        if (!mutated && super.mutate() == this)
	        {
	            state.drawable.mutate();
	            mutated = true;
	        }
	        return this;
	    }
}
