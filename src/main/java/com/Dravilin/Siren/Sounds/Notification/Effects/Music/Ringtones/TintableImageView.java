package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	private ColorStateList tintList;
	
	private void applyTint()
	{
		if (tintList != null) {
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
		}
	}
	
	private void loadAttributes(Context context, AttributeSet attributeSet, int defStyle)
	{
		if (context != null) {
			try
			{
				TintTypedArray localTintTypedArray = TintTypedArray.obtainStyledAttributes(context, attributeSet, ViewAttributes.Styleable.TintableImageView, defStyle, 0);
				int i = localTintTypedArray.getResourceId(0, 0);
				if (i != 0) {
					tintList = AppCompatResources.getColorStateList(context, i);
				} else {
					tintList = localTintTypedArray.getColorStateList(0);
				}
				localTintTypedArray.recycle();
				applyTint();
				return;
			}
			catch (Resources.NotFoundException localNotFoundException)
			{
				return;
			}
		}
	}
	
	public TintableImageView(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		loadAttributes(context, attributeSet, 0);
	}
	
	public TintableImageView(Context context, AttributeSet attributeSet, int defStyle)
	{
		super(context, attributeSet, defStyle);
		loadAttributes(context, attributeSet, defStyle);
	}
	
	public final void setTint(ColorStateList paramColorStateList, PorterDuff.Mode paramMode)
	{
		tintList = paramColorStateList;
		tintMode = paramMode;
		if (paramColorStateList != null) {
			super.setColorFilter(paramColorStateList.getColorForState(getDrawableState(), 0), paramMode);
			invalidate();
		} else {
			super.clearColorFilter();
		}
	}
	
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		if (tintList != null && tintList.isStateful()) {
			applyTint();
		}
	}
}
