/*
 * A LinearLayout that reads an animation duration from XML, loads a fade animation, and keeps its
 * visibility across instance-state save and restore. onSaveInstanceState wraps the superclass
 * state in a SavedState that also carries the visibility, and onRestoreInstanceState unwraps that
 * state and applies the visibility again.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	/**
	 * Default in milliseconds, kept when the layout gives no duration attribute.
	 */
	private int duration = 300;
	private boolean collapsed = false;
	private Animation fadeAnimation = null;
	
	/**
	 * Hides the panel with GONE once an animation it listens to ends.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener()
	{
		public final void onAnimationEnd(Animation animation)
		{
			SlidingPanel.this.setVisibility(View.GONE);
		}
		
		public final void onAnimationRepeat(Animation animation) {}
		
		public final void onAnimationStart(Animation animation) {}
	};
	
	public SlidingPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		duration = attributes.getInt(R.styleable.SlidingPanel_duration, duration);
		// Recycled right after the read, before any further attribute lookups.
		attributes.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
	@Override
	protected Parcelable onSaveInstanceState()
	{
		SavedState state = new SavedState(super.onSaveInstanceState());
		state.visibility = getVisibility();
		return state;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		// A state of any other type goes straight to the superclass, so only a SavedState restores
		// the visibility.
		if (!(state instanceof SavedState))
		{
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState savedState = (SavedState)state;
		super.onRestoreInstanceState(savedState.getSuperState());
		setVisibility(savedState.visibility);
	}
	
	static class SavedState extends BaseSavedState
	{
		public static final Creator<SavedState> CREATOR = new Creator<SavedState>()
		{
			public final SavedState createFromParcel(Parcel source)
			{
				return new SavedState(source);
			}
			
			public final SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};
		int visibility;
		
		SavedState(Parcelable superState)
		{
			super(superState);
		}
		
		private SavedState(Parcel parcel)
		{
			super(parcel);
			// Reads in the same order that writeToParcel writes, superclass fields first and then
			// the visibility int, so a change to one side needs the same change to the other.
			visibility = parcel.readInt();
		}
		
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeInt(visibility);
		}
	}
}
