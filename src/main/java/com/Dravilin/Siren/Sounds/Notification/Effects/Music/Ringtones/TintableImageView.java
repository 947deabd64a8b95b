/*
 * An ImageView that tints its image with a color state list taken from XML or from setTint. The
 * tint is applied as a color filter and refreshed when the view's drawable state changes.
 */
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
			// A state with no matching color yields 0, a fully transparent filter color.
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
		}
	}
	
	private void loadAttributes(Context context, AttributeSet attributeSet, int defStyle)
	{
		if (context != null) {
			try
			{
				// A tint given as a resource id goes through AppCompatResources, which also
				// resolves color state list resources; otherwise the attribute's inline value is
				// read. A missing resource leaves tintList unset.
				TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.TintableImageView, defStyle, 0);
				int tintResId = attributes.getResourceId(R.styleable.TintableImageView_tint, 0);
				if (tintResId != 0) {
					tintList = AppCompatResources.getColorStateList(context, tintResId);
				} else {
					tintList = attributes.getColorStateList(R.styleable.TintableImageView_tint);
				}
				attributes.recycle();
				applyTint();
			}
			catch (Resources.NotFoundException e)
			{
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
	
	public final void setTint(ColorStateList tint, PorterDuff.Mode mode)
	{
		tintList = tint;
		tintMode = mode;
		// A null tint removes the filter entirely and does not leave the last color applied.
		if (tint != null) {
			super.setColorFilter(tint.getColorForState(getDrawableState(), 0), mode);
			invalidate();
		} else {
			super.clearColorFilter();
		}
	}
	
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		// Only a stateful list can change color with state, so any other list skips the refilter.
		if (tintList != null && tintList.isStateful()) {
			applyTint();
		}
	}
}
