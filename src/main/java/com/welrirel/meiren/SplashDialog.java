/*
 * Shows a full-screen, non-cancelable splash dialog on a timer and then hands off to the
 * start-game dialog. show() schedules three tasks on one background thread, and each task posts
 * its work to the UI thread: create and show the dialog, swap the image for the layout halfway
 * through, then dismiss. hide() calls MainActivity.showStartGameDialogCallback() only if
 * dismissing did not throw.
 */
package com.welrirel.meiren;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvalix.beautiesbattle.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SplashDialog {
	
	private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	public Context mContext;
	public View mView;
	private Dialog mDialog;
	public MainActivity mMainActivity;
	private ImageView mImgSplash;
	private LinearLayout mLayoutSplash;
	
	public SplashDialog(MainActivity mainActivity) {
		mContext = mainActivity;
		mMainActivity = mainActivity;
		Log.i("SplashDialog", "SplashDialog create~~");
	}
	
	/**
	 * Inflating and showing must happen on the UI thread, which show() arranges. Any failure is
	 * swallowed and can leave mDialog or the views null.
	 */
	private void createDialog() {
		Log.i("SplashDialog", "SplashDialog createDialog~~");
		try {
			mView = LayoutInflater.from(mContext).inflate(R.layout.splash_dialog, null);
			mImgSplash = mView.findViewById(R.id.img_splash);
			mLayoutSplash = mView.findViewById(R.id.layout_splash);
			
			mDialog = new Dialog(mContext, R.style.processDialog);
			mDialog.getWindow().setGravity(Gravity.FILL);
			mDialog.setCancelable(false);
			mDialog.setContentView(mView);
			mDialog.show();
		} catch (Exception e) {
			//nothing
		}
	}
	
	public void hide() {
		Log.i("SplashDialog", "SplashDialog hide~~");
		try {
			mDialog.dismiss();
			MainActivity.showStartGameDialogCallback();
		} catch (Exception e) {
			//nothing
		}
	}
	
	/**
	 * Times are in milliseconds. With delayTime 500 and duration 3001, the dialog shows at 500,
	 * swaps at 2000 (3001/2 is 1500 by integer division) and hides at 3501. The executor is shut
	 * down here, so a second call on the same instance has its tasks rejected.
	 */
	public void show(long delayTime, final long duration) {
		Log.i("SplashDialog", "SplashDialog show~~");
		Runnable showRunner = new Runnable() {
			public void run() {
				((Activity)mContext).runOnUiThread(new Runnable() {
					public void run() {
						createDialog();
					}
				});
			}
		};
		
		// halfway through, swap the splash image for the layout
		Runnable swapRunner = new Runnable() {
			public void run() {
				((Activity)mContext).runOnUiThread(new Runnable() {
					public void run() {
						mImgSplash.setVisibility(View.GONE);
						mLayoutSplash.setVisibility(View.VISIBLE);
					}
				});
			}
		};
		
		Runnable hideRunner = new Runnable() {
			public void run() {
				((Activity)mContext).runOnUiThread(new Runnable() {
					public void run() {
						hide();
					}
				});
			}
		};
		
		executor.schedule(showRunner, delayTime, TimeUnit.MILLISECONDS);
		executor.schedule(swapRunner, delayTime+duration/2, TimeUnit.MILLISECONDS);
		executor.schedule(hideRunner, delayTime+duration, TimeUnit.MILLISECONDS);
		// The scheduled tasks still run; the executor's thread ends after the last one.
		executor.shutdown();
	}
}
