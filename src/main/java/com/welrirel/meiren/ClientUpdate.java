/*
 * Full-screen activity that offers an app update, downloads it through DownloadManager and opens
 * the installer. onCreate reads the size and URL from the launching intent and shows a confirm
 * dialog; accepting opens a progress dialog and queues a download keyed by this package name.
 * DownloadManager broadcasts each state, and the receiver registered in onResume turns it into a
 * progress update, an error dialog that finishes the activity, or, at 100 with the stored state
 * also at 100, an install intent for the downloaded APK. The back key is swallowed, so the flow
 * ends only through the dialogs.
 */
package com.welrirel.meiren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Window;

import com.garvalix.beautiesbattle.R;

import java.io.File;

public class ClientUpdate extends Activity {
	public static final int MAX_READPROCESS = 100;
	/**
	 * Static and created in showReadProcess; the receiver's progress branch writes to it, so it
	 * must exist before any download broadcast arrives.
	 */
	private static ProgressDialog mReadProcessDia = null;
	private int updateFileSize;
	private String downloadUrl;
	private static DownloadManager mDownloadManager;
	private boolean mProgressRegistered = false;
	/**
	 * 自动更新的broadreceiver
	 */
	private BroadcastReceiver mProgressReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ((DownloadManager.PROGRESS_ACTION).equals(action)) {
				int progress = intent.getIntExtra(
						DownloadManager.PROGRESS_EXTRAS_PROGRESS, 0);
				// Negative error codes are tested first so they never reach the progress bar;
				// DOWNLOAD_PREPARE (-2) is not tested and falls through to setProgress.
				if (progress == DownloadManager.CONNECTED_ERROR) {
					showInstallErrorDialog(getString(R.string.download_net_error));
				} else if (progress == DownloadManager.NO_SPACEING) {
					showInstallErrorDialog(getString(R.string.download_no_spaceing));
				} else {
					mReadProcessDia.setProgress(progress);
					// Both the broadcast value and the state DownloadManager stored for this
					// package must reach MAX_READPROCESS (100) before the installer is started.
					if (progress >= MAX_READPROCESS && isDownloadComplete()) {
						String apkPath = FileUtils.getDownloadUpdatePath();
						Intent promt = new Intent(Intent.ACTION_VIEW);
						promt.setDataAndType(Uri.fromFile(new File(apkPath)),
								"application/vnd.android.package-archive");
						startActivity(promt);
					}
				}
			}
		}
	};
	private static String TAG = "ClientUpdate";

	/**
	 * A missing entry, from a task never started or removed, counts as not complete, as does a
	 * null manager.
	 */
	private boolean isDownloadComplete() {
		if (mDownloadManager == null) {
			return false;
		}
		Integer state = mDownloadManager.getDownloadAppMap().get(getPackageName());
		return state != null && state.intValue() >= MAX_READPROCESS;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.client_update_main);
		// Missing extras give a size of 0 and a null URL.
		updateFileSize = getIntent().getIntExtra("updateSize", 0);
		downloadUrl = getIntent().getStringExtra("downloadUrl");
		mDownloadManager = DownloadManager.getInstance(this);
		Log.v(TAG, "========updateFileSize:::=" + updateFileSize
				+ ";downloadUrl::=" + downloadUrl);
		showUpdateDialog(updateFileSize, downloadUrl);
	}

	/**
	 * 自动更新dialog
	 * 
	 * @param size
	 * @param downloadUrl
	 */
	public void showUpdateDialog(int size, final String downloadUrl) {
		// Integer division to whole megabytes: 5,500,000 bytes becomes 5371 KiB and then 5, and
		// anything under 1 MiB shows as 0.
		final String updateSize = String.valueOf(size / 1024 / 1024);
		AlertDialog.Builder normalDia = new AlertDialog.Builder(
				new ContextThemeWrapper(ClientUpdate.this,
						R.style.transparentDialog));
		normalDia.setTitle(R.string.update_dialog_title);
		normalDia.setMessage(getString(R.string.update_dialog_msg, updateSize));
		normalDia.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						showReadProcess(downloadUrl);
					}
				});
		// Cancel and dismissing the dialog both finish the activity without downloading.
		normalDia.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						finish();
					}
				});
		normalDia.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				finish();
			}
		});
		normalDia.create().show();
	}

	/**
	 * 开始下载
	 * 
	 * @param downloadUrl
	 */
	private void showReadProcess(String downloadUrl) {
		mReadProcessDia = new ProgressDialog(this);
		mReadProcessDia.setProgress(0);
		mReadProcessDia.setTitle(R.string.update_dialog_download_title);
		mReadProcessDia.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mReadProcessDia.setMax(MAX_READPROCESS);
		// Not cancellable, so it stays up for the whole download and the back key cannot close it.
		mReadProcessDia.setCancelable(false);
		mReadProcessDia.show();
		// Queued after the dialog exists, because progress broadcasts write to it; if a task for
		// this package is still running, the call only rebroadcasts the prepare state.
		mDownloadManager.addDownloadTask(getPackageName(), downloadUrl);
	}

	private void showInstallErrorDialog(String msg) {
		AlertDialog.Builder normalDia = new AlertDialog.Builder(
				new ContextThemeWrapper(ClientUpdate.this,
						R.style.transparentDialog));
		normalDia.setTitle(R.string.update_dialog_title);
		normalDia.setMessage(msg);
		// OK finishes the activity, so after a network or space error the update has to be started
		// again.
		normalDia.setNegativeButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						finish();
					}
				});
		normalDia.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				finish();
			}
		});
		normalDia.create().show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered once, so progress still arrives while paused and a resume adds no second copy.
		if (!mProgressRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(DownloadManager.PROGRESS_ACTION);
			registerReceiver(mProgressReceiver, filter);
			mProgressRegistered = true;
		}
	}

	@Override
	protected void onDestroy() {
		// Nulled after unregistering so it is unregistered at most once.
		if (mProgressReceiver != null) {
			unregisterReceiver(mProgressReceiver);
			mProgressReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		Log.v(TAG, "=====================keyCode::=" + keyCode);
		// Returning false keeps back from finishing the activity; open alert dialogs still cancel
		// on back and finish it through their cancel listeners.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
