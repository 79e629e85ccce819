/*
 * Singleton that downloads files on a fixed pool of five threads, one task per package name, and
 * reports each task's state by storing it in downloadAppMap and broadcasting it to this app. A
 * state is a percentage from 0 to 100 or a negative code: -2 prepare, -3 network or HTTP error, -4
 * not enough space. A task fetches the URL with a 60 s timeout, writes the body to the update path
 * from FileUtils, sends a new state each time the whole-number percentage rises, and removes
 * itself from taskMap when done. Stopping is cooperative, through a flag checked between reads.
 */
package com.welrirel.meiren;

import android.content.Context;
import android.content.Intent;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {
	public static final String TAG = "DownloadManager";
	private Context mContext;
	public static final int DOWNLOAD_PREPARE = -2;
	public static final int DOWNLOAD_CANCELED = -1;// 下载取消
	public static final int DOWNLOAD_SUCCESS = 100;// 下载成功
	public static final int CONNECTED_ERROR = -3;// 网络错误
	public static final int NO_SPACEING = -4; //空间不足
	private static final int DOWNLOAD_TIME_OUT = 60 * 1000; // 下载超时时间
	public static final String PROGRESS_ACTION = "progress_action";
	public static final String PROGRESS_EXTRAS_PACKAGE = "progress_extras_package";
	public static final String PROGRESS_EXTRAS_PROGRESS = "progress_extras_progress";
	// 统计现在下载任务的map; both are written by the download threads too, so they are synchronized
	private Map<String, Integer> downloadAppMap; // 下载的应用map package/download percent
	/**
	 * Holds running tasks only; each entry is removed when its run ends, which lets
	 * addDownloadTask start the same package again later.
	 */
	private Map<String, DownloadTask> taskMap; // 下载的任务
	public static ExecutorService threadPool;
	private static DownloadManager instance = null;

	public interface downloadInterface {
		public void onDownloadPercentChanged(String packageName,
				int downloadPercent);

		public void onAddDownloadTask(String packageName);

		public void onDeleteDownloadTask(String packageName);

		public void onDownloadError(String packageName, int error);

	}

	private DownloadManager(Context context) {
		this.mContext = context;
		this.downloadAppMap = Collections.synchronizedMap(new HashMap<String, Integer>());
		this.taskMap = Collections.synchronizedMap(new HashMap<String, DownloadTask>());
		this.threadPool = Executors.newFixedThreadPool(5);
	}

	/**
	 * Lazy creation; later calls ignore their context, so the first caller's context is the one
	 * used for every broadcast.
	 */
	public static DownloadManager getInstance(Context context) {
		if (instance == null)
			instance = new DownloadManager(context);
		return instance;
	}

	public int getDownloadTask() {
		return this.downloadAppMap.size();
	}

	public void addDownloadTask(String packageName, String url) {
		// The prepare state is stored and broadcast even when a task for the package is already
		// running.
		changeDownloadState(packageName, DOWNLOAD_PREPARE);
		if (!this.taskMap.containsKey(packageName)) {
			DownloadTask task = new DownloadTask(packageName, url);
			this.taskMap.put(packageName, task);
			threadPool.execute(task);
		}
	}

	/**
	 * Drops both the task and its stored state, then asks the task to stop; the task's own finally
	 * removes the taskMap entry again, which does nothing once it is gone.
	 */
	public void removeDownloadTask(String packageName) {
		DownloadTask task = null;
		try {
			task = this.taskMap.remove(packageName);
			this.downloadAppMap.remove(packageName);
		} catch (Exception e) {
			Log.e(TAG, "error", e);
		}
		if (task != null)
			task.stopDownload();
	}

	/**
	 * Unlike removeDownloadTask, this leaves the task in taskMap until its run ends; it returns
	 * false only when no task is registered.
	 */
	public boolean cancel(String packageName) {
		DownloadTask task = this.taskMap.get(packageName);
		try {
			this.downloadAppMap.remove(packageName);
		} catch (Exception e) {
		}
		if (task == null)
			return false;
		else {
			task.stopDownload();
			return true;
		}
	}

	public Map<String, Integer> getDownloadAppMap() {
		return this.downloadAppMap;
	}

	public int getDownloadThreadMapSize() {
		return (this.taskMap == null) ? 0 : this.taskMap.size();
	}

	class DownloadTask extends Thread {
		private String packageName;
		private String downloadUrl;
		private boolean stopped = false;

		public DownloadTask(String packageName, String downloadUrl) {
			this.packageName = packageName;
			this.downloadUrl = downloadUrl;
		}

		@Override
		public void run() {
			String urlpath = this.downloadUrl;
			long readtotalcount = 0;// 当前下载的长度
			int filelen = 0;
			FileOutputStream fos = null;
			BufferedInputStream in = null;
			long percent = 0;
			try {
				byte[] buff = new byte[2048];
				int readcount = 0;

				URL url = new URL(urlpath);
				HttpURLConnection urlConn = (HttpURLConnection) url
						.openConnection();
				urlConn.setConnectTimeout(DOWNLOAD_TIME_OUT);
				urlConn.setReadTimeout(DOWNLOAD_TIME_OUT);
				urlConn.setRequestMethod("GET");// 请求方式
				urlConn.connect();
				// -1 when the server sends no length, in which case no percentage can be computed.
				filelen = urlConn.getHeaderFieldInt("Content-length", -1);
				// 判断是否下载成功
				if (urlConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					urlConn.disconnect();
					changeDownloadState(packageName, CONNECTED_ERROR);
					return;
				}
				String filePath = FileUtils.getDownloadUpdatePath();
				File file = new File(filePath);
				// Any earlier file at the update path is deleted first, even if the space check
				// below then stops the task.
				if (file != null && file.exists()) {
					file.delete();
				}
				//判断空间是否充足
				if(filelen > getAvailaleSize(FileUtils.getSDPath())){
					urlConn.disconnect();
					changeDownloadState(packageName, NO_SPACEING);
					Log.v("yy", "=====no space====filelen:::=" + filelen);
					return;
				}
				in = new BufferedInputStream(urlConn.getInputStream());
				Log.v("yy", "=========filelen:::=" + filelen);
				// Ends when the stream is exhausted or stopDownload has set the flag; the file is
				// created only when the first bytes arrive, so an empty body leaves no file.
				while ((readcount = in.read(buff)) > 0 && !stopped) {
					if (fos == null) {
						fos = new FileOutputStream(filePath);
					}
					readtotalcount += readcount;
					fos.write(buff, 0, readcount);
					// 统计缓冲区写的进度条
					if (filelen > 0
							&& (readtotalcount * 100 / filelen) > percent) {
						// Sent only when the whole percentage grows: with filelen 10,000 and
						// 2048-byte reads, the first read gives 20 and the second 40, so a
						// download sends at most 100 progress states.
						percent = readtotalcount * 100 / filelen;
						// Caps the value when the body is longer than the announced length.
						if (percent >= 100)
							percent = 100;
						changeDownloadState(this.packageName, (int) percent);
					}

				}
				// Without a length no progress was sent, so the end of the stream is the success.
				if (filelen <= 0 && !stopped) {
					changeDownloadState(this.packageName, DOWNLOAD_SUCCESS);
				}

			} catch (Exception e) {
				Log.e(TAG, "===error::", e);
				changeDownloadState(this.packageName, CONNECTED_ERROR);
			} finally {
				// Runs on every exit path, including the early returns, so the package can be
				// queued again.
				taskMap.remove(this.packageName);
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}

		/**
		 * run sees the flag only between buffer reads, so the current read finishes first; a
		 * stopped task leaves a partial file and sends no final state.
		 */
		public void stopDownload() {
			this.stopped = true;
		}

	}

	/**
	 * Stores the state and then broadcasts it; setPackage limits delivery to receivers in this
	 * app.
	 */
	private void changeDownloadState(String packageName, int progress) {
		this.downloadAppMap.put(packageName, Integer.valueOf(progress));
		Intent intent = new Intent();
		intent.setAction(PROGRESS_ACTION);
		intent.setPackage(mContext.getPackageName());
		intent.putExtra(PROGRESS_EXTRAS_PROGRESS, progress);
		intent.putExtra(PROGRESS_EXTRAS_PACKAGE, packageName);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * 
	 * @param path
	 * @return 可用空间
	 */
	public long getAvailaleSize(String path) {
		long availSize = 0;
		// A null or empty path gives 0, so any download with a known positive length then fails
		// the space check.
		if(path != null && !("").equals(path)){
			StatFs statFs = new StatFs(path);
			statFs.restat(path);
			long blockSize = statFs.getBlockSize();
			long availableBlocks = statFs.getAvailableBlocks();
			// Free space for apps is available blocks times block size, multiplied as long:
			// 4,000,000 blocks of 4096 bytes is 16,384,000,000 bytes, beyond int range.
			availSize = availableBlocks * blockSize;
			Log.v(TAG, "========availableSpace:::="+availSize);
		}
		return availSize;
	}

	/**
	 * Adds up the lengths of the entries directly inside the .sharp folder under the SD path,
	 * without descending into subfolders.
	 */
	public int getDownloadFileSize(){
		int fileSize = 0;
		File tempFile = new File(FileUtils.getSDPath() + "/" + Constants.SHARP_PATH_NAME);
		File[] fileList = tempFile.listFiles();
		// listFiles() returns null when the directory is missing
		if (fileList != null) {
			for(File fl : fileList){
				fileSize += fl.length(); 
			}
		}
		Log.v(TAG, "==============fileSize::=" + fileSize);
		return fileSize;
	}
}
