package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
	
	public static int scaleAndClamp(float scale_factor, int js_size, int offset, int max)
	{
		int i = Math.round(scale_factor * js_size) + offset;
		if (i < 0)
		{
			i=0;
		}
		else if (i > max)
		{
			i=max;
		}
		return i;
	}
	
	public static void scheduleNavigation(long minDelay, long maxDelay)
	{
		if (instance != null) {
			SplashScreenActivity activity = instance;
			long calculatedDelay = Math.max(0L, randomBetween(minDelay, maxDelay) - (System.currentTimeMillis() - activity.startTime));
			activity.handler.removeCallbacks(activity.navigateRunnable);
			activity.handler.postDelayed(activity.navigateRunnable, calculatedDelay);
			activity.navigationScheduled = true;
		}
	}
	
	public static Object[] computeImageBounds(ImageView paramImageView)
	{
		Object[] arrayOfObject = new Object[10];
		if ((paramImageView != null) && (paramImageView.getDrawable() != null))
		{
			float[] arrayOfFloat = new float[9];
			paramImageView.getImageMatrix().getValues(arrayOfFloat);
			float f1 = arrayOfFloat[0];
			float f2 = arrayOfFloat[4];
			arrayOfObject[6]=f1;
			arrayOfObject[7]=f2;
			
			Drawable localDrawable = paramImageView.getDrawable();
			int i = localDrawable.getIntrinsicWidth();
			int j = localDrawable.getIntrinsicHeight();
			arrayOfObject[4]=i;
			arrayOfObject[5]=j;
			int k = Math.round(f1 * i);
			int m = Math.round(f2 * j);
			arrayOfObject[2]=k;
			arrayOfObject[3]=m;
			int n = paramImageView.getWidth();
			int i1 = paramImageView.getHeight();
			int i2 = (i1 - m) / 2;
			int i3 = (n - k) / 2;
			arrayOfObject[0]=i3;
			arrayOfObject[1]=i2;
			arrayOfObject[8]=n;
			arrayOfObject[9]=i1;
			return arrayOfObject;
		}
		return null;
	}
	
	private static long randomBetween(long min, long max)
	{
		if (min == max)
		{
			return max;
		}
		if (max == 0L){
			return max;
		}
		Random localRandom = new Random();
		return (localRandom.nextInt((int)(max - min) + 1) + (int)min);
	}
	
	private Runnable navigateRunnable = new Runnable()
	{
		public final void run()
		{
			if (SplashScreenActivity.instance == null)
			{
				try
				{
					Intent localIntent = new Intent(SplashScreenActivity.this, Class.forName(SplashScreenActivity.this.getPackageName() + "." + dashboardClassName));
					localIntent.addCategory("android.intent.category.LAUNCHER");
					SplashScreenActivity.this.startActivity(localIntent);
				}
				catch (Exception localException)
				{
					return;
				}
				return;
			}
			instance = null;
			CopyableCountdownTimer.continueWith(SplashScreenActivity.this, new Runnable()
			{
				public final void run()
				{
					try
					{
						Intent localIntent = new Intent(SplashScreenActivity.this, Class.forName(SplashScreenActivity.this.getPackageName() + "." + dashboardClassName));
						localIntent.addCategory("android.intent.category.LAUNCHER");
						SplashScreenActivity.this.startActivity(localIntent);
					}
					catch (Exception localException)
					{
					}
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
	
	protected void onCreate(Bundle paramBundle)
	{
		
		super.onCreate(paramBundle);
		instance = this;
		handler = new Handler();
		
		CopyableCountdownTimer.onActivityCreated(this);
		
		int i = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE;
		getWindow().getDecorView().setSystemUiVisibility(i);
		setContentView(R.layout.splash);
		final ImageView splashView = (ImageView)findViewById(R.id.splash_view);
		final ImageView splashIcon = (ImageView)findViewById(R.id.splash_icon_holder);
		
		try
		{
			AssetManager localAssetManager = getAssets();
			InputStream localInputStream = localAssetManager.open(splashImageAsset);
			Bitmap localBitmap = BitmapFactory.decodeStream(localInputStream);
			localInputStream.close();
			splashView.setImageBitmap(localBitmap);
			Drawable localDrawable = getPackageManager().getApplicationIcon(getPackageName());
			splashIcon.setImageDrawable(localDrawable);
		}
		catch (Exception localException1) {}
		
		final ProgressBar loadingCircle = (ProgressBar)findViewById(R.id.splash_loading_circle);
		loadingCircle.post(new Runnable()
		{
			public final void run()
			{
				loadingCircle.getIndeterminateDrawable().setColorFilter(Color.parseColor(themeColor), PorterDuff.Mode.MULTIPLY);
				Object[] arrayOfObject = computeImageBounds(splashView);
				
				int positionX = scaleAndClamp(((Float)arrayOfObject[6]).floatValue(), imageWidth, ((Integer)arrayOfObject[0]).intValue(), ((Integer)arrayOfObject[8]).intValue());
				int positionY = scaleAndClamp(((Float)arrayOfObject[7]).floatValue(), imageHeight, ((Integer)arrayOfObject[1]).intValue(), ((Integer)arrayOfObject[9]).intValue());
				int loadingCircleSize = Math.round(((Float)arrayOfObject[6]).floatValue() * loadingSize);
				
				loadingCircle.setX(positionX);
				loadingCircle.setY(positionY);
				
				ViewGroup.LayoutParams localLayoutParams = loadingCircle.getLayoutParams();
				localLayoutParams.height = loadingCircleSize;
				localLayoutParams.width = loadingCircleSize;
				loadingCircle.setLayoutParams(localLayoutParams);
				
				int iconSize = Math.round(((Float)arrayOfObject[6]).floatValue() * SplashScreenActivity.this.iconSize);
				ViewGroup.LayoutParams localLayoutParams1 = splashIcon.getLayoutParams();
				localLayoutParams1.width = iconSize;
				localLayoutParams1.height = iconSize;
				splashIcon.setLayoutParams(localLayoutParams1);
				
				int iconX = SplashScreenActivity.scaleAndClamp(((Float)arrayOfObject[6]).floatValue(), contentWidth, ((Integer)arrayOfObject[0]).intValue(), ((Integer)arrayOfObject[8]).intValue());
				int iconY = SplashScreenActivity.scaleAndClamp(((Float)arrayOfObject[7]).floatValue(), iconBoundsHeight, ((Integer)arrayOfObject[1]).intValue(), ((Integer)arrayOfObject[9]).intValue());
				
				splashIcon.setX(iconX);
				splashIcon.setY(iconY);
				return;
				
			}
		});
		startTime = System.currentTimeMillis();
		
		if (!navigationScheduled)
		{
			navigationScheduled = true;
			handler.postDelayed(navigateRunnable, randomBetween(minSplashDelay, maxSplashDelay));
		}
		return;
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
		int i = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		getWindow().getDecorView().setSystemUiVisibility(i); 
	}
}
