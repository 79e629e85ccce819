/*
 * Hosts a Cocos2d-x game screen and forwards each lifecycle event to the SDK helper and the
 * statistics tool. Static fields hold the activity, its context and the web and video views, so
 * static methods and the shared Handler can build and remove overlays from messages. One message
 * shows a positioned WebView, one shows an update prompt, one plays the intro video with a skip
 * button, and one removes the web overlay. Video completion and the skip button post the same stop
 * message, which clears the video views and then queues a native skip call on the GL thread.
 * Startup work runs only when the SDK reports the resource path is right.
 */
package com.welrirel.meiren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.garvalix.beautiesbattle.R;
import com.obdavex.android.api.DeviceUuidFactory;
import com.welrirel.meiren.fydata.FYDataCenterTool;
import com.welrirel.meiren.jni.JniNativeUtils;
import com.welrirel.meiren.push.NotificationCenter;
import com.welrirel.meiren.sdk.SDKUtils;
import com.welrirel.meiren.wxapi.WeChat;
import com.testin.agent.TestinAgent;

import java.io.File;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MainActivity extends Cocos2dxActivity implements MediaPlayer.OnCompletionListener {

    /**
     * Appended to the external storage root and then the package name to form the expansion-file
     * directory.
     */
    private static final String EXP_PATH = "/Android/obb/";
    /**
     * Message codes switched on by the handler below, so each must stay distinct.
     */
    public static final int REMOVE_BROWSER_MSG = 1 ;
    public static final int OPEN_BROWSER_MSG = 2 ;
    public static final int OPEN_DOWNLOAD_DIALOG = 3 ;
    public static final int PLAY_MP4 = 4 ;
    public static final int STOP_SKIP_VIDIO = 5;
    /**
     * Created and acquired in each onResume and released in onPause; it stays null if the
     * resource-path check fails.
     */
    public PowerManager.WakeLock mWakeLock;
    static  String TAG = "MainActivity";
    // 设备唯一码
    private static String userID = null;
    public static WeChat mWeChat;

    /**
     * Left and top margins, in pixels, for the web overlay; they are truncated to int when used.
     */
    public static float m_fWindowsX = 0;
    public static float m_fWindowsY = 0;

    /**
     * Assigned only in onCreate after the resource-path check, and read by every handler case and
     * static helper.
     */
    public static MainActivity STATIC_ACTIVITY = null;
    public static Context STATIC_REF = null;
    public static WebView m_webView=null;
    public static FrameLayout m_webLayout=null;
	public static LinearLayout m_topLayout=null;
    public static Button m_backButton=null;

    /**
     * Width and height, in pixels, of the web overlay layout.
     */
    public static float m_fWindowsWidth = 590;
    public static float m_fWindowsHeight = 480;


    public static VideoView m_VideoPlayer = null;
    public static FrameLayout m_videoLayout=null;
    public static Button m_button=null;
    public static ImageButton m_ImageButton=null;
    public static FrameLayout m_buttonLayout=null;
	/**
	 * Flipped by the first call to showStartGameDialogCallback; every later call logs in.
	 */
	private static boolean isSdkInitFinish = false;


    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.v(TAG, "=======onCompletion ===");
        Message message = handler.obtainMessage();
        message.what = MainActivity.STOP_SKIP_VIDIO ;
        handler.sendMessage( message );
    }

    /**
     * Needs a prior PLAY_MP4 message, because the three fields it uses are only created there.
     */
    public static void stopView() {
        m_VideoPlayer.stopPlayback();
        m_VideoPlayer.destroyDrawingCache();

        m_videoLayout.removeAllViews();
        m_videoLayout.destroyDrawingCache();

        m_buttonLayout.removeAllViews();
        m_buttonLayout.destroyDrawingCache();
    }

    /**
     * Multiplies by the density above 1.0 and divides at or below it, rounding by adding 0.5: 120
     * at density 2.0 gives 240, and 120 at 0.75 gives 160.
     */
    public static int px2dip(Context context, float pxValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        Log.v(TAG, "px2dip======================= density " + scale);
        if(scale > 1.0f) {
            return (int)(pxValue * scale + 0.5f);
        } else {
            return (int)(pxValue / scale + 0.5f);
        }
    }

    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 14 sp at
        // scaledDensity 1.5 gives 21.
        return (int) (spValue * fontScale + 0.5f);
    }

    public static int dip2px(Context context, float dipValue)
    {
        float scale = context.getResources().getDisplayMetrics().density;
        // For example, 10 dip at density 1.5 is 15.0, plus 0.5 is 15.5, which is cast to 15.
        return (int) ((dipValue * scale) + 0.5f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		//初始化统计平台
        FYDataCenterTool.init( getApplicationContext() );
        super.onCreate(savedInstanceState);

        if (SDKUtils.isRightResPath()) {
            // The statics must be set before the notification service is started below, because
            // that intent is built from STATIC_REF.
            STATIC_REF = this ;
            STATIC_ACTIVITY = this;

            TestinAgent.init(this);
            TestinAgent.setLocalDebug(true);
            Log.i(TAG, "start bugly.......");
            Log.i(TAG, "end bugly.......");

            SDKUtils.getInstance().init();
            SDKUtils.getInstance().isUseVoice();
            DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(this);
            UUID uuid = deviceUuidFactory.getDeviceUuid();
            userID = uuid.toString();

            // Creates the hidden ".sharp" directory on the SD path if it is missing; the mkdirs
            // result is only logged.
            String sharpPath = FileUtils.getSDPath()+"/"+".sharp";
            File sharpFile = new File(sharpPath);
            if( (sharpFile != null) && (!sharpFile.exists()) ){

                boolean created = sharpFile.mkdirs();

                Log.v(TAG, "==========mkdirs sharpPath::="+ created);
            }

            Intent intent = new Intent(this, DownloadService.class);
            startService(intent);

            showStartGameDialog();

            Intent service = new Intent(STATIC_REF, NotificationCenter.class);
            STATIC_REF.startService(service);
        }


    }

	/**
	 * Builds <storage>/Android/obb/<package>/main.<versionCode>.<package>.obb, so version 12 of
	 * com.x gives main.12.com.x.obb. It returns that path only if the file exists. It returns ""
	 * when storage is not mounted, the directory is missing, the version is 0 or less, or any
	 * exception is thrown.
	 */
	public static String getMainObb(){
		Log.i(TAG,"mainObb begin:");
		String sourcePath = "" ;
		try{
			PackageManager manager = Cocos2dxActivity.getContext().getPackageManager();
			PackageInfo info = manager.getPackageInfo(Cocos2dxActivity.getContext().getPackageName(), 0);
			int versionCode = info.versionCode;
			Log.i(TAG,"mainObb versionCode:"+versionCode);
			String packageName = Cocos2dxActivity.getContext().getPackageName();
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File root = Environment.getExternalStorageDirectory();
				File expPath = new File(root.toString() + EXP_PATH + packageName);
				Log.i(TAG, "mainObb expPath:" + expPath);
				if (expPath.exists() && versionCode > 0) {
					String strMainPath = expPath + File.separator + "main." + versionCode + "." + packageName + ".obb";
					File main = new File(strMainPath);
					if (main.isFile()) {
						sourcePath = strMainPath ;
					}
				}
			}
		}catch(Exception e){

		}

		Log.i(TAG,"mainObb path:"+sourcePath);
		return sourcePath;
	}

	/**
	 * Runs the same checks as getMainObb but appends each step it reaches to the text, so the
	 * message shows how far the lookup got; it ends with "main isFile" only when the file is
	 * found.
	 */
	public static String getObbErrorMsg(){
		String obbMsg = "error msg=";
		try{
			PackageManager manager = Cocos2dxActivity.getContext().getPackageManager();
			PackageInfo info = manager.getPackageInfo(Cocos2dxActivity.getContext().getPackageName(), 0);
			int versionCode = info.versionCode;
			obbMsg+="versionCode:"+versionCode+"; ";
			String packageName = Cocos2dxActivity.getContext().getPackageName();
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File root = Environment.getExternalStorageDirectory();
				File expPath = new File(root.toString() + EXP_PATH + packageName);
				obbMsg+="expPath:"+expPath+"; ";
				if (expPath.exists() && versionCode > 0) {
					String strMainPath = expPath + File.separator + "main." + versionCode + "." + packageName + ".obb";
					obbMsg+="strMainPath:"+strMainPath+"; ";
					File main = new File(strMainPath);
					if (main.isFile()) {
						obbMsg+="main isFile";
					}
				}
			}
		}catch(Exception e){

		}

		return obbMsg;
	}
	
	/**
	 * Hides Cocos2dxActivity.getContext and returns null until onCreate passes the resource-path
	 * check.
	 */
	public static Context getContext() {
    	return STATIC_REF;
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		SDKUtils.getInstance().onStart();
		FYDataCenterTool.doStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		SDKUtils.getInstance().onStop();
		FYDataCenterTool.doStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		SDKUtils.getInstance().onPause();
		// The lock is not nulled here; onResume makes a new one, so each acquire meets one
		// release.
		if (mWakeLock != null) {
			mWakeLock.release();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SDKUtils.getInstance().onResume();

		if (SDKUtils.isRightResPath()) {
			PowerManager pManager = (PowerManager) getSystemService(POWER_SERVICE);
			// SCREEN_BRIGHT keeps the screen on at full brightness, and ON_AFTER_RELEASE keeps it
			// lit for a moment after release.
			mWakeLock = pManager.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
			mWakeLock.acquire();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The framework handler runs only when the SDK asks for it, while the SDK always receives
		// the result.
		if (SDKUtils.getInstance().isSuperActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		SDKUtils.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		SDKUtils.getInstance().onNewIntent(newIntent);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		SDKUtils.getInstance().onDestroy();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		SDKUtils.getInstance().onRestart();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		SDKUtils.getInstance().onBackPressed();
	}

	/**
	 * The skip button sends the same stop message as video completion.
	 */
	static View.OnClickListener skipClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.v(TAG, "=======skip  onClick 000===");
			Message message = handler.obtainMessage();
			message.what = MainActivity.STOP_SKIP_VIDIO ;
			handler.sendMessage( message );

			Log.v(TAG, "=======skip  onClick 222===");
		}

	};

    public static void skipView_java() {
        // The native skip call is queued onto the GL render thread instead of running on the UI
        // thread that handles the click.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                JniNativeUtils.skipView();
            }
        });
    }

	/**
	 * Every case returns false, so the Handler's own handleMessage also runs after this callback.
	 */
	public static Handler handler = new Handler(new Handler.Callback() {  
        public boolean handleMessage(Message msg) {  
            switch (msg.what) {        
            // The WebView is removed and destroyed, then its holder is detached. The outer web
            // layout stays in the content view, and none of the fields are nulled.
            case REMOVE_BROWSER_MSG:  
                if( (m_topLayout != null) && (m_webView!=null) ){  
                    m_topLayout.removeView(m_webView);  
                    m_webView.destroy();  
                }  
                if( (m_webLayout != null) && (m_topLayout!=null) ){  
                    m_webLayout.removeView(m_topLayout);  
                    m_topLayout.destroyDrawingCache();  
                }  
                break;  

            case OPEN_BROWSER_MSG:
                // String.valueOf turns a null obj into the text "null".
                String strUrl = String.valueOf( msg.obj ) ;
                
    			m_webLayout = new FrameLayout(STATIC_ACTIVITY);

    			Log.v(TAG, "==========mkdirs sharpPath::="+ (int)m_fWindowsX +"  Y "+(int)m_fWindowsY);

    			// The overlay is sized by the window width and height fields and offset by the X
    			// and Y margins, all truncated to int.
    			FrameLayout.LayoutParams lytp = new FrameLayout.LayoutParams((int)m_fWindowsWidth, (int)m_fWindowsHeight);
                lytp.setMargins((int)m_fWindowsX, (int)m_fWindowsY, 0, 0);
    	        STATIC_ACTIVITY.addContentView(m_webLayout, lytp);
    	        
                m_webView = new WebView(STATIC_ACTIVITY);
                
              //嵌入的webview背景透明设置
                m_webView.setBackgroundColor(Color.TRANSPARENT);
                
                m_webView.setHorizontalScrollBarEnabled( false );//水平不显示  
                m_webView.setVerticalScrollBarEnabled( false );   //垂直不显示  
                
                m_webView.setVerticalFadingEdgeEnabled( false );
                
                WebSettings webSettings = m_webView.getSettings();   
                webSettings.setJavaScriptEnabled(true);   
               
                m_webView.setWebViewClient(new WebViewClient() {  
                    @Override  
                    public void onPageFinished(WebView view, String url) {  
                        Log.v(TAG, "=======showNoticeURLCompleteCallback 1===");
                        JniNativeUtils.showNoticeURLCompleteCallback();
                        Log.v(TAG, "=======showNoticeURLCompleteCallback 2===");
                    }  
                    @Override 
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    	boolean openBrowser = true;
                    	// The "mr" prefix has to sit at position 0. Such links go to service chat
                    	// and are not loaded in the view.
                    	if (url.indexOf("mr")==0) {
                    		// 客服聊天
                    		JniNativeUtils.enterServiceChat(url);
                    		openBrowser = false;
						}else{
							// 打开游戏模块或打开网页，例如 .../enterGame.php?modleId=18
							String[] urlList = url.split("/");
							String urlParmas = urlList[urlList.length-1];
							if (!urlParmas.equals("")) {
								String[] parmas = urlParmas.split("\\?");
								if (parmas.length > 1 && parmas[0].equals("enterGame.php")) {
									String[] modleIds = parmas[1].split("&")[0].split("=");
									if (modleIds.length>1 && modleIds[0].equals("modleId")) {
										// A modleId value that is not numeric names no module, and the link is
										// then treated as any other below.
										try {
											int modelId = Integer.parseInt(modleIds[1]);
											JniNativeUtils.enterGameModle(modelId);
											// Returning false lets the WebView also load the
											// module link.
											return false;
										} catch (NumberFormatException notModule) {
										}
									}
								}
							}
							
							// Any other scheme returns true and the view ignores the link.
							if (url.startsWith("http:") || url.startsWith("https:")) {
								openBrowser = true;
							}else{
								openBrowser = false;
							}

						}
                    	
                          return !openBrowser;
                    }
                   });

                m_webView.loadUrl(strUrl);
                
                m_webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  
    	                ViewGroup.LayoutParams.MATCH_PARENT));
                
                //垂直布局，用来承载webview  
	            m_topLayout = new LinearLayout(STATIC_ACTIVITY);  
                
	            m_topLayout.setOrientation(LinearLayout.VERTICAL); 
                //添加现在的webview   
	            m_topLayout.addView(m_webView);   
                // The web layout was already added to the content view, so the WebView shows once
                // its holder is attached here.
                m_webLayout.addView(m_topLayout); // 把这个布局设置到content中    
                
                break;  

            case OPEN_DOWNLOAD_DIALOG:

                // Pressing OK starts the download and brings the home screen to the front; Cancel
                // and back-cancel both finish the activity.
                final String downloadUrl = String.valueOf( msg.obj ) ;
                final AlertDialog.Builder normalDia = new AlertDialog.Builder(new ContextThemeWrapper(STATIC_REF, R.style.transparentDialog)); // 实例化一个AlertDialog.Builder的对象
                normalDia.setTitle(R.string.update_dialog_title);
                normalDia.setMessage( STATIC_REF.getString(R.string.update_dialog_msg) );
                //为确定按钮添加事件,下载新版本并回到桌面
                normalDia.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        DownloadService.downNewFile(downloadUrl, Constants.APK_DOWNLOAD_NOTICFICTION_ID, STATIC_REF.getString(com.example.facebook_sdk.R.string.app_name));

                        final Intent intent = new Intent(Intent.ACTION_MAIN);
                        // The home intent gets its own task flag and the HOME category, so the
                        // launcher comes forward without closing the game.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        STATIC_REF.startActivity(intent);
                    }
                });
                normalDia.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ((Activity) STATIC_REF).finish(); // 退出应用
                    }
                });
                normalDia.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        ((Activity)STATIC_REF).finish();
                    }
                });
                normalDia.create().show();

                break;

            // msg.obj must be "x,y,width,height" in pixels, such as "0,0,800,480"; fewer fields or
            // non-numeric parts throw.
            case PLAY_MP4: {
                String str = (String) msg.obj;
                String[] arr = str.split(",");

                m_videoLayout = new FrameLayout(STATIC_ACTIVITY);
                m_buttonLayout = new FrameLayout(STATIC_ACTIVITY);

                m_VideoPlayer = new VideoView(STATIC_ACTIVITY);
                // Placing the video surface on top with a transparent format makes it show above
                // the GL surface.
                m_VideoPlayer.setZOrderOnTop(true);
                m_VideoPlayer.getHolder().setFormat(PixelFormat.TRANSPARENT);

                int x = Integer.parseInt(arr[0]);
                int y = Integer.parseInt(arr[1]);
                int width = Integer.parseInt(arr[2]);
                int height = Integer.parseInt(arr[3]);

                FrameLayout.LayoutParams lytp1 = new FrameLayout.LayoutParams(width, height);
                lytp1.setMargins(x, y, 0, 0);

                m_VideoPlayer.setVideoRect(x, y, width, height);

                //把这个布局设置到content中
                m_videoLayout.addView(m_VideoPlayer);
                STATIC_ACTIVITY.addContentView(m_videoLayout, lytp1);

                // The activity itself is the completion listener, so onCompletion posts the stop
                // message when the clip ends.
                m_VideoPlayer.setOnCompletionListener(STATIC_ACTIVITY);
                m_VideoPlayer.setVideoURI(Uri.parse("android.resource://" + STATIC_ACTIVITY.getPackageName() + "/" + R.raw.intro));

                m_VideoPlayer.setZOrderMediaOverlay(true);

                m_VideoPlayer.start();

                int skipWidth = 120;
                int skipHeight = 80;

                m_ImageButton = new ImageButton(STATIC_ACTIVITY);
                // A zero background alpha leaves only the skip drawable visible.
                m_ImageButton.getBackground().setAlpha(0);
                m_ImageButton.setImageDrawable(STATIC_ACTIVITY.getResources().getDrawable(R.drawable.skip));
                m_ImageButton.setOnClickListener(skipClickListener);

                // At density 2.0 the 120 by 80 size becomes 240 by 160.
                skipWidth = px2dip(STATIC_ACTIVITY, skipWidth);
                skipHeight = px2dip(STATIC_ACTIVITY, skipHeight);

                Log.v(TAG, "width=======================" + skipWidth);

                int offsetY = 0;

                // 跳过按钮放在视频右下角
                x = x + width - skipWidth + 0;
                y = y + height - skipHeight + offsetY;

                FrameLayout.LayoutParams lytp2 = new FrameLayout.LayoutParams(skipWidth,skipHeight);
                lytp2.setMargins(x, y, 0, 0);

                //把按钮设置到content中
                m_buttonLayout.addView(m_ImageButton);
                STATIC_ACTIVITY.addContentView(m_buttonLayout, lytp2);
            } break;

            case STOP_SKIP_VIDIO:
                // The views are removed on the UI thread first, and then the native skip is queued
                // for the GL thread.
                stopView();
                skipView_java();
                break;

            default:
                break;
            }  
            return false;  
        }  
    });

	/**
	 * 设备唯一码
	 */
	public static String getPhoneID () {
		// Null until onCreate passes the resource-path check.
		return userID;
	}

	/**
	 * 发短信
	 */
	public static void showIntent() {
		//  使用隐式意图调用系统发短信
		Uri uri = Uri.parse("smsto:");
		// "smsto:" with no recipient opens the SMS composer with the body prefilled from a string
		// resource.
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", STATIC_REF.getResources().getString(R.string.share_sms));
		STATIC_REF.startActivity(it);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        // While the web overlay has history, Back steps back a page instead of reaching the
        // activity.
        if ((m_webView != null) &&m_webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {

            m_webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	public void showStartGameDialog() {
		// Shows the splash dialog; the meaning of the two numbers is set by SplashDialog.
		new SplashDialog(this).show(800, 3000);
	}

	public static void showStartGameDialogCallback() {
		// Login runs only from the second call on; the first call just sets the flag, and the flag
		// is never reset.
		if (isSdkInitFinish) {
			SDKUtils.getInstance().loginWithLocalInfo();

		} else {
			isSdkInitFinish = true;
		}

	}

}
