/*
 * Shows a full-screen splash image with the app icon and a loading circle placed over it, then
 * opens the dashboard activity after a random delay. onCreate records startTime and posts
 * navigateRunnable once, and scheduleNavigation can repost it through the static instance,
 * subtracting the time already elapsed. instance is set in onCreate and cleared in onStop, in
 * onDestroy and in navigateRunnable. With an instance, navigateRunnable goes through
 * CopyableCountdownTimer.continueWith and then finishes; without one it only starts the dashboard.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.util.Random;

public class SplashScreenActivity extends Activity
{
	private static SplashScreenActivity instance = null;
	private final String logTag = "SplashScreenActivity";
	private long startTime;
	private Handler handler;
	private boolean navigationScheduled = false;
	final String themeColor = "#3976F6";
	final int loadingSize = 280;
	final int iconSize = 280;
	final int imageWidth = 616;
	final int imageHeight = 1200;
	final int contentWidth = 616;
	final int iconBoundsHeight = 480;
	final String splashImageAsset = "1623842545325.png";
	final long minSplashDelay = 2000L;
	final long maxSplashDelay = 5000L;
	final String dashboardClassName = "Dashboard_000";
	
	/**
	 * Maps a design-space length to a screen coordinate held within [0, max]. Example: scale 0.5,
	 * size 616 and offset 10 give round(308) + 10 = 318; with max 300 the result is 300.
	 */
	public static int scaleAndClamp(float scaleFactor, int size, int offset, int max)
	{
		int position = Math.round(scaleFactor * size) + offset;
		if (position < 0)
		{
			position=0;
		}
		else if (position > max)
		{
			position=max;
		}
		return position;
	}
	
	public static void scheduleNavigation(long minDelay, long maxDelay)
	{
		if (instance != null) {
			SplashScreenActivity activity = instance;
			// The wait left is a new random delay minus the time since onCreate, with 0 as the
			// floor. With min 2000 and max 5000, a draw of 3000 and 1200 ms elapsed, the post
			// waits 1800 ms.
			long calculatedDelay = Math.max(0L, randomBetween(minDelay, maxDelay) - (System.currentTimeMillis() - activity.startTime));
			// Removing first keeps a single pending navigation however often this is called.
			activity.handler.removeCallbacks(activity.navigateRunnable);
			activity.handler.postDelayed(activity.navigateRunnable, calculatedDelay);
			activity.navigationScheduled = true;
		}
	}
	
	/**
	 * Returns null without an image view or drawable. Otherwise the slots hold 0 left, 1 top, 2
	 * and 3 scaled width and height, 4 and 5 intrinsic size, 6 and 7 scale factors, 8 and 9 view
	 * size, with sizes boxed as Integer and scales as Float.
	 */
	public static Object[] computeImageBounds(ImageView imageView)
	{
		Object[] bounds = new Object[10];
		if ((imageView != null) && (imageView.getDrawable() != null))
		{
			float[] matrixValues = new float[9];
			imageView.getImageMatrix().getValues(matrixValues);
			float scaleX = matrixValues[Matrix.MSCALE_X];
			float scaleY = matrixValues[Matrix.MSCALE_Y];
			bounds[6]=scaleX;
			bounds[7]=scaleY;
			
			Drawable drawable = imageView.getDrawable();
			int intrinsicWidth = drawable.getIntrinsicWidth();
			int intrinsicHeight = drawable.getIntrinsicHeight();
			bounds[4]=intrinsicWidth;
			bounds[5]=intrinsicHeight;
			int scaledWidth = Math.round(scaleX * intrinsicWidth);
			int scaledHeight = Math.round(scaleY * intrinsicHeight);
			bounds[2]=scaledWidth;
			bounds[3]=scaledHeight;
			int viewWidth = imageView.getWidth();
			int viewHeight = imageView.getHeight();
			// The offsets place the scaled image centered in the view: a 1080-wide view with 616
			// px scaled by 1.5 to 924 gives left (1080 - 924) / 2 = 78.
			int top = (viewHeight - scaledHeight) / 2;
			int left = (viewWidth - scaledWidth) / 2;
			bounds[0]=left;
			bounds[1]=top;
			bounds[8]=viewWidth;
			bounds[9]=viewHeight;
			return bounds;
		}
		return null;
	}
	
	/**
	 * The range is inclusive: 2000 to 5000 draws nextInt(3001) + 2000. max must not be below min
	 * and the span must fit in an int, because nextInt rejects a bound that is not positive. If
	 * min equals max, or max is 0, max is returned without a draw.
	 */
	private static long randomBetween(long min, long max)
	{
		if (min == max)
		{
			return max;
		}
		if (max == 0L){
			return max;
		}
		Random random = new Random();
		return (random.nextInt((int)(max - min) + 1) + (int)min);
	}
	
	private Runnable navigateRunnable = new Runnable()
	{
		public final void run()
		{
			// No instance means the splash was stopped or has already navigated, so the dashboard
			// is started directly and this activity is not finished here.
			if (SplashScreenActivity.instance == null)
			{
				try
				{
					// The dashboard class is resolved by name under the package name, and a
					// missing class or a failed start is swallowed.
					Intent intent = new Intent(SplashScreenActivity.this, Class.forName(SplashScreenActivity.this.getPackageName() + "." + dashboardClassName));
					intent.addCategory("android.intent.category.LAUNCHER");
					SplashScreenActivity.this.startActivity(intent);
				}
				catch (Exception e)
				{
				}
				return;
			}
			// Cleared before continuing, so a later scheduleNavigation call finds no instance and
			// posts nothing.
			instance = null;
			CopyableCountdownTimer.continueWith(SplashScreenActivity.this, new Runnable()
			{
				public final void run()
				{
					try
					{
						Intent intent = new Intent(SplashScreenActivity.this, Class.forName(SplashScreenActivity.this.getPackageName() + "." + dashboardClassName));
						intent.addCategory("android.intent.category.LAUNCHER");
						SplashScreenActivity.this.startActivity(intent);
					}
					catch (Exception e)
					{
					}
					// finish is posted to the handler created in onCreate, so it runs after the
					// dashboard start.
					SplashScreenActivity.this.handler.post(new Runnable()
					{
						public final void run()
						{
							SplashScreenActivity.this.finish();
						}
					});
				}
			});
		}
	};
	
	protected void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		instance = this;
		handler = new Handler();
		
		CopyableCountdownTimer.onActivityCreated(this);
		
		int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE;
		getWindow().getDecorView().setSystemUiVisibility(uiFlags);
		setContentView(R.layout.splash);
		final ImageView splashView = (ImageView)findViewById(R.id.splash_view);
		final ImageView splashIcon = (ImageView)findViewById(R.id.splash_icon_holder);
		
		try
		{
			AssetManager assets = getAssets();
			InputStream splashStream = assets.open(splashImageAsset);
			Bitmap splashBitmap = BitmapFactory.decodeStream(splashStream);
			splashStream.close();
			splashView.setImageBitmap(splashBitmap);
			Drawable appIcon = getPackageManager().getApplicationIcon(getPackageName());
			splashIcon.setImageDrawable(appIcon);
		}
		catch (Exception e) {}
		
		final ProgressBar loadingCircle = (ProgressBar)findViewById(R.id.splash_loading_circle);
		// Positioning is posted to the view so that it runs after layout, when the splash view has
		// its size and image matrix.
		loadingCircle.post(new Runnable()
		{
			public final void run()
			{
				loadingCircle.getIndeterminateDrawable().setColorFilter(Color.parseColor(themeColor), PorterDuff.Mode.MULTIPLY);
				Object[] bounds = computeImageBounds(splashView);
				
				// Design coordinates are scaled by the image scale and shifted by the image
				// offset; the circle and icon sizes use the horizontal scale only.
				int positionX = scaleAndClamp((Float)bounds[6], imageWidth, (Integer)bounds[0], (Integer)bounds[8]);
				int positionY = scaleAndClamp((Float)bounds[7], imageHeight, (Integer)bounds[1], (Integer)bounds[9]);
				int loadingCircleSize = Math.round((Float)bounds[6] * loadingSize);
				
				loadingCircle.setX(positionX);
				loadingCircle.setY(positionY);
				
				ViewGroup.LayoutParams circleParams = loadingCircle.getLayoutParams();
				circleParams.height = loadingCircleSize;
				circleParams.width = loadingCircleSize;
				loadingCircle.setLayoutParams(circleParams);
				
				int iconSize = Math.round((Float)bounds[6] * SplashScreenActivity.this.iconSize);
				ViewGroup.LayoutParams iconParams = splashIcon.getLayoutParams();
				iconParams.width = iconSize;
				iconParams.height = iconSize;
				splashIcon.setLayoutParams(iconParams);
				
				int iconX = SplashScreenActivity.scaleAndClamp((Float)bounds[6], contentWidth, (Integer)bounds[0], (Integer)bounds[8]);
				int iconY = SplashScreenActivity.scaleAndClamp((Float)bounds[7], iconBoundsHeight, (Integer)bounds[1], (Integer)bounds[9]);
				
				splashIcon.setX(iconX);
				splashIcon.setY(iconY);
				
			}
		});
		startTime = System.currentTimeMillis();
		
		if (!navigationScheduled)
		{
			navigationScheduled = true;
			handler.postDelayed(navigateRunnable, randomBetween(minSplashDelay, maxSplashDelay));
		}
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		handler.removeCallbacks(navigateRunnable);
		instance = null;
		CopyableCountdownTimer.onActivityDestroyed(this);
	}
	
	protected void onStart()
	{
		super.onStart();
		CopyableCountdownTimer.onActivityStarted(this);
	}
	
	protected void onStop()
	{
		super.onStop();
		instance = null;
		// Keeps the stable fullscreen layout but drops the hiding flags, so the system bars can
		// show again while stopped.
		int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		getWindow().getDecorView().setSystemUiVisibility(uiFlags); 
	}
}
