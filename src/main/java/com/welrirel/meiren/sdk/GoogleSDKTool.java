/*
 * Connects the game to Google sign-in, Google Play in-app billing through IabHelper, Facebook app
 * event logging and JPush. init checks for the Play Store and Play services packages, builds the
 * sign-in client, and creates the billing helper and starts JPush only when both packages are
 * found. chooseServerAction then starts billing setup and an inventory query. A purchase runs from
 * doPay through launchPurchaseFlow to mPurchaseFinishedListener, which hands the order to native
 * code on the GL thread. Native code answers through googlePayCheckResult, which consumes the
 * purchase, and mConsumeFinishedListener then reports to native code again. Order state lives in
 * static fields (curOrderNo, cur_buy_gas, parchaseInfo) that these callbacks share.
 */
package com.welrirel.meiren.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.welrirel.meiren.MainActivity;
import com.welrirel.meiren.fydata.FYDataCenterTool;
import com.welrirel.meiren.jni.JniNativeUtils;
import com.welrirel.meiren.jni.ZxhdPayInfo;
import com.welrirel.meiren.util.IabHelper;
import com.welrirel.meiren.util.IabResult;
import com.welrirel.meiren.util.Inventory;
import com.welrirel.meiren.util.Purchase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Every Android call here goes through MainActivity.STATIC_ACTIVITY or STATIC_REF, so these
 * methods only work after MainActivity has set those references.
 */
public class GoogleSDKTool extends MrwsSDKTool  {
	public static final String TAG = "GoogleSDKTool";
    /**
     * onActivityResult compares against this code to pick the sign-in branch; purchases use
     * RC_REQUEST (10001) instead, so the two flows stay apart.
     */
    public static final int RC_SIGN_IN = 9001;
    
    
	/**
	 * The fixed SKUs are checked in the inventory query and the purchase listener; the consumable
	 * SKU instead comes per order from cur_buy_gas and cur_consume_gas.
	 */
	static final String SKU_PREMIUM = "premium";
	static final String SKU_GAS = "gas";
	static final String SKU_INFINITE_GAS = "infinite_gas";

	/**
	 * purchaseData and dataSignature are passed unchanged to both native checks; this class only
	 * reads them.
	 */
	public static String purchaseData = "";
	public static String dataSignature = "";
	/**
	 * Set by the purchase listener when the bought SKU matches cur_buy_gas, consumed in
	 * googlePayCheckResult, and cleared when the native check fails.
	 */
	public static Purchase parchaseInfo = null;
	/**
	 * Set in doPay, sent to native code with both the payment and the consume check, and cleared
	 * on a failed check.
	 */
	public static String curOrderNo = "";
	public static String consume_purchaseData = "";
	public static String consume_dataSignature = "";

	/**
	 * SKU that the inventory listener looks up to find an unconsumed purchase; this class reads it
	 * but never assigns it.
	 */
	public static String cur_consume_gas = ""; // 当前购买Pharse
	public static String cur_buy_gas = ""; // 当前购买的玩家商品金额档位

	/**
	 * init looks up both package names among the installed packages.
	 */
	private final String GOOGLE_SERVER_PACKAGE_NAME = "com.google.android.gms";
	private final String GOOGLE_PALY_PACKAGE_NAME = "com.android.vending";




/**
 * Stays null unless init finds both Google packages; every billing listener returns early when it
 * is null.
 */
private IabHelper mHelper = null;
boolean mIsPremium = false;
boolean mSubscribedToInfiniteGas = false;

/*----------是否开启KTPlay平台----*/
private boolean isKTPlayEnable = false;

/**
 * Kept from doPay so that googlePayCheckResult can read product, role and price for the Facebook
 * purchase event.
 */
private ZxhdPayInfo curPayInfo = null;
private AppEventsLogger facebookLogger = null;
/**
 * Cleared when either Google package is missing; showLoginView then only logs.
 */
private boolean isHaveGoogleServer = true;
/**
 * Set at the start of the setup callback, even when setup failed, so a call to chooseServerAction
 * after setup has finished does not start it again.
 */
private boolean isIapHelperStartup = false;
/*----------是否准备转入Review----*/
private boolean isGoodReposing = false;


/**
 * Runs in a fixed order: Facebook logger, sign-in client, package checks, then either a store
 * prompt or billing and push setup. Both branches end with showStartGameDialogCallback.
 */
public void init(){
	super.init();
	try {
		// Any failure to create the logger is ignored.
		facebookLogger = AppEventsLogger.newLogger(MainActivity.STATIC_REF);
	} catch (Exception e) {
	}
	
	//google登录
	GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build();
	
	GoogleCallback googleCallback = new GoogleCallback();
	// enableAutoManage ties the client's connection to the activity's lifecycle, and
	// googleCallback is the listener for connection failures.
	mGoogleApiClient = new GoogleApiClient.Builder(MainActivity.STATIC_ACTIVITY)
            .enableAutoManage( MainActivity.STATIC_ACTIVITY, googleCallback)
            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
            .build();

	 // Services are checked last, so they win when both packages are missing. For example, with
	 // the store present and services missing, downloadName becomes the services package and the
	 // store opens on its page; with both missing there is no store, so the exit dialog is shown.
	 boolean isHaveGooglePlay = isHaveGooglePlay(MainActivity.STATIC_REF, GOOGLE_PALY_PACKAGE_NAME);
	 boolean isHaveGoogleSever = isHaveGooglePlay(MainActivity.STATIC_REF, GOOGLE_SERVER_PACKAGE_NAME);
	 Log.i( TAG, "isHaveGooglePlay="+isHaveGooglePlay+"  ,isHaveGoogleSever="+isHaveGoogleSever);
	 String downloadName = "";
	 if(!isHaveGooglePlay){
		 downloadName = GOOGLE_PALY_PACKAGE_NAME;
	 }
	 if(!isHaveGoogleSever){
		 downloadName = GOOGLE_SERVER_PACKAGE_NAME;
	 }
	 
	 //如果谷歌服务检测通不过的话 有谷歌play就跳转下载，否则提示后退出游戏
	 if(downloadName.length() > 0){
		 if(isHaveGooglePlay){
		        Uri uri = Uri.parse("market://details?id="+downloadName);
		        Intent it = new Intent(Intent.ACTION_VIEW, uri);
		        MainActivity.STATIC_ACTIVITY.startActivity(it);
		 }
		 else{
			new AlertDialog.Builder( MainActivity.STATIC_ACTIVITY )  
		     .setTitle( "Notices" )  
	         .setMessage( "Please installed Google Play Store" )  
	         .setPositiveButton( "exit game", new DialogInterface.OnClickListener(){
	             public void onClick( DialogInterface dialog, int which){  
	            	 MainActivity.STATIC_ACTIVITY.finish();
	            	 System.exit( 0 );
	            }  
	         }).show();  
		 }
		 // Set on both failing paths, so sign-in is skipped until the next launch.
		 isHaveGoogleServer =false;
	 }
	 else{ //检测通过 就正常初始化
		 //iab sdk
			String base64EncodedPublicKey = "";
			mHelper = new IabHelper( MainActivity.STATIC_REF , base64EncodedPublicKey );
			mHelper.enableDebugLogging(true);
			
			//通过本地记录的包名来判断是否已经安装
			boolean isInstall = isAvilible( MainActivity.STATIC_REF, MainActivity.STATIC_REF.getPackageName() );	
			Log.i( TAG, "is have install ="+isInstall);
			if( isInstall ){
		
			}
			else{ //如果是第一次安装的
				 Bundle params  = new Bundle();
				 params.putString("DeviceId",FYDataCenterTool.getDeviceId());

				 // Stores the package name under the key that isAvilible reads, so later launches
				 // count as installed; commit writes synchronously.
				 SharedPreferences sp   = MainActivity.STATIC_REF.getSharedPreferences( "BeautiesBattle", Context.MODE_PRIVATE );
		         SharedPreferences.Editor editor = sp.edit(); 
		         editor.putString( "Installs", MainActivity.STATIC_REF.getPackageName() ); 
		         editor.commit();
		    }
			
			//极光推送sdk
			JPushInterface.setDebugMode(true);
			// JPush is started only on the passing branch, though onPause and onResume call JPush
			// either way.
			JPushInterface.init( MainActivity.STATIC_REF );
	 }
	 MainActivity.showStartGameDialogCallback();
}



//判断当前软件是否需要再次安装 返回true 不需要安装  返回false 需要安装
private boolean isAvilible(Context context, String packageName){   
    // Returns true only when the stored Installs value equals the given package name; a missing
    // key reads as "" and returns false.
    SharedPreferences sp   = context.getSharedPreferences( "BeautiesBattle", Context.MODE_PRIVATE );
    String res = sp.getString( "Installs", "" );

    Log.i( TAG, "isAvilible res="+res );
    
    return res.equals( packageName );
}   


/**
 * Built in init and shared by silent sign-in, the interactive sign-in intent and sign-out.
 */
public static GoogleApiClient mGoogleApiClient = null;
/**
 * Skipped on the first game start as reported by native code. Otherwise silent sign-in runs, and
 * both the instant and the asynchronous result go to handleSignInResult, which opens the
 * interactive sign-in when silent sign-in fails.
 */
public void showLoginView(){
	Log.i( TAG, "showLoginView()");

	//如果没有安装谷歌服务或者谷歌play的话，只打印日志
	if(!isHaveGoogleServer){
		Log.i( TAG, "not install Google Sever or Google Play");
	}
	else{
		boolean isFirstStart = JniNativeUtils.isFristStartGame();
		if(isFirstStart){ //首次启动游戏，先切换语言
			Log.i( TAG, "isFirstStart to change language");
		}
		else{
			OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
	        if (opr.isDone()) {
	            // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
	            // and the GoogleSignInResult will be available instantly.
	            Log.d( TAG, "Got cached sign-in");
	            GoogleSignInResult result = opr.get();
	            handleSignInResult(result);
	        } else {
	            // If the user has not previously signed in on this device or the sign-in has expired,
	            // this asynchronous branch will attempt to sign in the user silently.  Cross-device
	            // single sign-on will occur in this branch.
	        	opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
	                @Override
	                public void onResult(GoogleSignInResult googleSignInResult) {
	                    handleSignInResult(googleSignInResult);
	                }
	            });
	        }
		}
	}
}


// Listener that's called when we finish querying the items and subscriptions we own
IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
  // Refreshes the premium and subscription flags, then consumes any owned purchase of
  // cur_consume_gas, which leads on to mConsumeFinishedListener and the native consume check.
  public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
     Log.d( TAG, "Query inventory finished.");

     // Have we been disposed of in the meantime? If so, quit.
     if (mHelper == null) return;

     // Is it a failure?
     if (result.isFailure()) {
         complain("Failed to query inventory: " + result);
         return;
     }

     Log.d( TAG, "Query inventory was successful.");

     Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
     mIsPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
     Log.d( TAG, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));

     Purchase infiniteGasPurchase = inventory.getPurchase(SKU_INFINITE_GAS);
     mSubscribedToInfiniteGas = (infiniteGasPurchase != null &&verifyDeveloperPayload(infiniteGasPurchase));
     Log.d( TAG, "User " + (mSubscribedToInfiniteGas ? "HAS" : "DOES NOT HAVE") + " infinite gas subscription.");

     Purchase gasPurchase = inventory.getPurchase( cur_consume_gas );
     Log.d( TAG, "milo check gas Parchase. gasPurchase="+gasPurchase);
     if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
         Log.d( TAG, "We have gas. Consuming it.");
         // Returns right after starting consumption; the native report happens in
         // mConsumeFinishedListener.
         mHelper.consumeAsync(gasPurchase, mConsumeFinishedListener);
         return;
     }

     Log.d( TAG, "Initial inventory query finished; enabling main UI.");
  }
};

// Callback for when a purchase is finished
IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
  // Runs when the purchase flow started by doPay returns through onActivityResult and IabHelper.
  public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
      Log.d( TAG, "Purchase finished: " + result + ", purchase: " + purchase);

      // if we were disposed of in the meantime, quit.
      if (mHelper == null) return;

      if (result.isFailure()) {
          complain("Error purchasing: " + result);
          Log.i( TAG, "result.getResponse()="+result.getResponse() );
          // An already owned item is an earlier purchase that was never consumed, so the inventory
          // is queried again on the UI thread and the inventory listener consumes it when its SKU
          // equals cur_consume_gas.
          if(result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED ){
        	  //如果已经购买，则重新查询库存
        	  MainActivity.STATIC_ACTIVITY.runOnUiThread( new Runnable() {
        			
  	        		public void run() {
  	        			mHelper.queryInventoryAsync(mGotInventoryListener);
  	        		}
  	        	}
  	        );
          }
          else if(result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED){
        	  // 向FB上报Cancel事件，不需要上报服务器  
        	  Bundle  parameters  = new Bundle();
        	  parameters.putString("fb_content_id",cur_buy_gas);
        	  facebookLogger.logEvent("Purchase Canceled",parameters);
          }
          return;
      }
      else if (!verifyDeveloperPayload(purchase)) {
          complain("Error purchasing. Authenticity verification failed.");
          return;
      }

      Log.d( TAG, "Purchase successful.");

      // Only the SKU that doPay requested goes on to native checking; consumption waits until
      // googlePayCheckResult is called with 0.
      if (purchase.getSku().equals( cur_buy_gas ) ) { 
          // bought the current gas sku, let the game check the payment
          Log.d( TAG, "Purchase is gas. Starting gas consumption.");
          parchaseInfo = purchase;
          // The order id is copied into a final local so the GL-thread runnable can use it.
          final String fOrderId = purchase.getOrderId();
          // Native calls are queued on the GL thread, where the game's native code runs.
          Cocos2dxGLSurfaceView.getInstance().queueEvent( new Runnable() {
				// 在GL线程中调用
				public void run() {
					JniNativeUtils.onGoogelPayComeleteCheck(curOrderNo, purchaseData, dataSignature,fOrderId);
				}
			});
      }
      else if (purchase.getSku().equals(SKU_PREMIUM)) {
          // bought the premium upgrade!
          Log.d( TAG, "Purchase is premium upgrade. Congratulating user.");
          alert("Thank you for upgrading to premium!");
          mIsPremium = true;
      }
      else if (purchase.getSku().equals(SKU_INFINITE_GAS)) {
          // bought the infinite gas subscription
          Log.d( TAG, "Infinite gas subscription purchased.");
          alert("Thank you for subscribing to infinite gas!");
          mSubscribedToInfiniteGas = true;
      }
  }
};

// Called when consumption is complete
IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
  // On success, native code is asked to check the consumed product with the same order number,
  // data and signature; a failed consume is only logged.
  public void onConsumeFinished(Purchase purchase, IabResult result) {
      Log.d( TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
      // if we were disposed of in the meantime, quit.
      if (mHelper == null) return;
      if (result.isSuccess()) {
          // successfully consumed, so let the game check the consumed product
          Log.d( TAG, "Consumption successful. Provisioning.");
          Cocos2dxGLSurfaceView.getInstance().queueEvent( new Runnable() {
				// 在GL线程中调用
				public void run() {
                      JniNativeUtils.onGoogelConsumeProductCheck(curOrderNo,purchaseData,dataSignature);
				}
			});
      }

      else {
          complain("Error while consuming: " + result);
      }

      Log.d( TAG, "End consumption flow.");
  }
};

/**
 * Reports that GM pages are available, so the game may call gotoGm.
 */
@Override
public boolean isHaveGM() {
	return true;
} 

@Override
public void gotoGm(String userId, String urlData){
	Log.i( TAG, "GM url="+urlData );
	
	// Opens GmActivity and passes the page address under the "url" key.
	Intent intent = new Intent( MainActivity.STATIC_ACTIVITY,  GmActivity.class );
	Bundle bundle= new Bundle();
	bundle.putString( "url", urlData );
	
	intent.putExtras(bundle);
	MainActivity.STATIC_ACTIVITY.startActivity( intent );  
}

/*------------  进入游戏选择服务器 --------------*/
public void chooseServerAction( int ServerId, String strUserId, String strUserName, String strUserLv, String strUserGold, String strUserGem ){
if(!isIapHelperStartup){
	Log.d( TAG, "Starting setup.");
  mHelper.startSetup( new IabHelper.OnIabSetupFinishedListener() {
      public void onIabSetupFinished(IabResult result) {
          Log.d( TAG, "Setup finished.");

          // Set before the result is checked, so a failed setup is not retried here.
          isIapHelperStartup = true;
          
          if (!result.isSuccess()) {
              // Oh noes, there was a problem.
              complain("Problem setting up in-app billing: " + result);
              return;
          }

          // Have we been disposed of in the meantime? If so, quit.
          if (mHelper == null) return;

          // IAB is fully set up. Now, let's get an inventory of stuff we own.
          Log.d( TAG, "Setup successful. Querying inventory.");

          mHelper.queryInventoryAsync( mGotInventoryListener );
      }
  });
}
}




/**
 * Opens the GM page with an empty address.
 */
public void showUserCenter(String serverId, String roleName) {   
	gotoGm( "", "" );
}


/**
 * Three checks block a new purchase: a consume still pending in native code, billing setup not
 * done, or an active subscription. Otherwise it starts the purchase on the UI thread and records
 * the order.
 */
public void doPay(ZxhdPayInfo payInfo) {
	Log.i( TAG, "GoogleSDKTool doPay" );
	
	if( JniNativeUtils.checkGoogleConsumeState() ){
		Log.i( TAG, "last pharse has not consume, goto consuming" );
	}
	else{
		if(!mHelper.getSetupDone()){
			Log.i( TAG, "IabHelper not setup" );
			return;
		}
		else if(mSubscribedToInfiniteGas){
			Log.i( TAG, "No need! You're subscribed to infinite gas. Isn't that awesome?");
			return;
		}
		else{
			final String sku = payInfo.otherProductId;
			final String orderNo = payInfo.OrderNo;
			if ( mHelper != null ) {
                  MainActivity.STATIC_ACTIVITY.runOnUiThread(new Runnable() {
                     public void run() {
                    	 // The order number goes in as the developer payload argument, and the
                    	 // result arrives in mPurchaseFinishedListener.
                    	 mHelper.launchPurchaseFlow(MainActivity.STATIC_ACTIVITY, sku, RC_REQUEST,mPurchaseFinishedListener, orderNo); 
                     }
                  });
			}
			
			curOrderNo = payInfo.OrderNo;
			// This value is what the purchase listener compares the returned SKU against.
			cur_buy_gas = sku; // 设置商品档位
			curPayInfo = payInfo;					

			// 向FB发起支付请求事件
			Bundle  parameters  = new Bundle(); 
			parameters.putString("fb_currency","USD");
			parameters.putString("fb_content_id",curPayInfo.productId);
			parameters.putString("UserId",curPayInfo.roleId);
			parameters.putString("fb_level",payInfo.roleLevel);
			
			// Logs the checkout start with a fixed USD currency.
			facebookLogger.logEvent("fb_mobile_initiated_checkout",parameters);         	
		}
	}	
}

/**
 * A result of 0 means native code accepted the payment, so the saved purchase is consumed on the
 * UI thread and the purchase is logged. Any other value clears the order state, and the purchase
 * stays unconsumed until a later inventory query finds it.
 */
public void googlePayCheckResult(int result) {
	Log.i( TAG, "googlePayCheckResult, result="+result);
	if( result == 0 ){
        MainActivity.STATIC_ACTIVITY.runOnUiThread( new Runnable() {
			
    		public void run() {	
    			if( mHelper != null )
    				mHelper.consumeAsync(parchaseInfo,mConsumeFinishedListener);   		          
    		}
    	});
		
		// 向FB上报支付结果
		
		Bundle  parameters  = new Bundle();
		parameters.putString("fb_currency","USD");
		parameters.putString("fb_content_id",curPayInfo.productId);
		parameters.putString("UserId",curPayInfo.roleId);
		parameters.putString("fb_level",curPayInfo.roleLevel);
		
		// The price goes through Double.valueOf into a BigDecimal; for example, an amount of 4.99
		// is logged as 4.99 USD.
		facebookLogger.logPurchase( BigDecimal.valueOf( Double.valueOf( curPayInfo.otherMoneyNum )), Currency.getInstance("USD"),parameters);
	}
	else{ //如果错误的话，把信息保存都置空
		curOrderNo = "";
		cur_buy_gas = "";
		parchaseInfo = null;
	}
}

/**
 * Native logout runs first, and Google sign-out follows 400 ms later on the main handler.
 */
public void logout(){
	JniNativeUtils.logOutAccount();
	MainActivity.handler.postDelayed(new Runnable(){
        public void run() {
        	googleSignOut();	
        }
    },400);
}

/**
 * When connected, the login view is shown only after a successful sign-out; when not connected, it
 * is shown at once. With no cached account, silent sign-in then fails and the interactive sign-in
 * opens.
 */
private void googleSignOut() {
    if (mGoogleApiClient.isConnected()) {
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback( new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    if (status.isSuccess()) {
                    	showLoginView();
                    }
                }
            });
    }
    else{
    	showLoginView();
    }
}

/**
 * For UPDATE_INFO, events are sent only when FYDataCenterTool.doUpdateRole accepts the level. For
 * LOGIN_SUCESS, the login is recorded and SERVER_ID is stored as text.
 */
public void updateRoleInfo(int sendtype,int playerid,String rolename,int rolelevel,int viplevel, int serverid, String laborunion, String servername ){
	if(sendtype == MrwsSDKTool.UPDATE_INFO){
		boolean isUpdate = FYDataCenterTool.doUpdateRole( rolelevel );
		if( isUpdate ){
			Bundle parameters = new Bundle();
			parameters.putString("UserId",playerid + "");
			parameters.putString("fb_level",rolelevel + "");
	
			// Level 16 logs both events below; levels 24, 30, 35, 44 and 50 log only
			// fb_mobile_level_achieved, and for example level 20 logs nothing.
			if( rolelevel==16 ){
				facebookLogger.logEvent("Purchase UserLevel",parameters);
				Log.i( TAG, "Purchase UserLevel, lv="+rolelevel);
			}
			if(rolelevel==16|| rolelevel==24|| rolelevel==30|| rolelevel==35 || rolelevel==44 || rolelevel==50 ){
				facebookLogger.logEvent("fb_mobile_level_achieved",parameters);
				Log.i( TAG, "fb_mobile_level_achieved, lv="+rolelevel);
			}
		} 
	}
	else if(sendtype == MrwsSDKTool.LOGIN_SUCESS){
		FYDataCenterTool.doLogin(serverid,playerid);
		SERVER_ID = serverid+"";
	}
}

//处理静默登录的结果，失败则发起登录请求
private void handleSignInResult(GoogleSignInResult result) {
	Log.d( TAG, "handleSignInResult:" + result.isSuccess());
    String token = "";
    if (result.isSuccess()) {
        // Signed in successfully, show authenticated UI.
        GoogleSignInAccount acct = result.getSignInAccount();
        final String uid = acct.getId();
        token = acct.getIdToken();
        
        loginSuccessCallback( uid, token,"","" );        
        Log.i( TAG, "sdk Login success! uid="+uid);
    }
    else{//起启登陆请求  
    	MainActivity.STATIC_ACTIVITY.runOnUiThread(new Runnable() {
            public void run() {
            	Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            	MainActivity.STATIC_ACTIVITY.startActivityForResult(signInIntent, GoogleSDKTool.RC_SIGN_IN);
            }
         });
    }
}

/**
 * Only the first call writes the registration marker; later calls find it and only log.
 */
public void finishRegistration(){
	
	SharedPreferences sp   = MainActivity.STATIC_REF.getSharedPreferences( "BeautiesBattle", Context.MODE_PRIVATE );
    String res = sp.getString( "registration", "" );
    Log.i( TAG, "finishRegistration res="+res );
    
    if(res.equals( "" )){
    	SharedPreferences.Editor editor = sp.edit(); 
        editor.putString("registration", "registration finish"); 
        editor.commit();
        
        Bundle params  = new Bundle();
        params.putString("DeviceId",FYDataCenterTool.getDeviceId());
    }
}

/**
 * Logs the tutorial completion event with the user id as text.
 */
public void finishGuide(int userId){
	//新手引导完成
 	Bundle params  = new Bundle();
  	params.putString("UserId",userId+"");
  	facebookLogger.logEvent("fb_mobile_tutorial_completion",params);
  	Log.i( TAG, "finishGuide userid="+userId );
}

@Override
public void onGotoGoodRepose() {
	isGoodReposing = true;
	MainActivity.handler.postDelayed( new Runnable() {
		
		public void run() {
			String mPackageName = MainActivity.STATIC_ACTIVITY.getPackageName();
			Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="+mPackageName);
	        Intent it = new Intent(Intent.ACTION_VIEW, uri);
	        MainActivity.STATIC_ACTIVITY.startActivity(it);
		}
	},200);
}

/**
 * Sign-in results are handled first, and a failed sign-in is not retried here. Every result is
 * then offered to IabHelper, and the base class receives it only when IabHelper is set and does
 * not handle it.
 */
public void onActivityResult(final int requestCode, final int resultCode,final Intent data){
	Log.i( TAG, "onActivityResult(), requestCode="+ requestCode +", resultCode="+resultCode+" ,data="+data);

	if( requestCode == RC_SIGN_IN ){
		GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent( data );
		if( result.isSuccess() ){
			GoogleSignInAccount acct = result.getSignInAccount();
	        final String uid = acct.getId();
	        final String token = acct.getIdToken();
	        
	        loginSuccessCallback( uid, token,"","" );        
	        Log.i( TAG, "sdk Login success! uid="+uid);
		}
	}
	
	if (mHelper != null) {
		if (mHelper.handleActivityResult(requestCode, resultCode, data)) {			 
			Log.d( TAG, "onActivityResult handled by IABUtil.");
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}	        
	}
}

public void onPause(){
	JPushInterface.onPause( MainActivity.STATIC_REF);
}

/**
 * Resumes Facebook app activation tracking, clears isGmBack and resumes JPush.
 */
public void onResume(){
	AppEventsLogger.activateApp( MainActivity.STATIC_ACTIVITY.getApplication() );
	isGmBack = false;
	JPushInterface.onResume( MainActivity.STATIC_REF );
}

public void onNewIntent( Intent newIntent ){
	
}

public void onStop(){
	
}

public void onDestroy(){
	
}

/**
 * Checks the review flag 200 ms after the activity restarts.
 */
public void onRestart(){
	MainActivity.handler.postDelayed( new Runnable() {
		
		public void run() {
			onGotoGoodReposeResult();
		}
	},200);
}

public void onBackPressed(){
	
}

public void onStart(){
	
}

/**
 * Cleared to false by onResume.
 */
public static boolean isGmBack = false;
/**
 * Sends at most one native review callback for each trip to the store, because the flag is cleared
 * right after the event is queued.
 */
private void onGotoGoodReposeResult(){
	if(isGoodReposing){
		Cocos2dxGLSurfaceView.getInstance().queueEvent( new Runnable() {
			// 在GL线程中调用		
			public void run() {
	        	JniNativeUtils.onGotoGoodReposeResult();
			}           
	    });

		isGoodReposing = false;
	}
}

/**
 * Request code passed to launchPurchaseFlow.
 */
static final int RC_REQUEST = 10001;
boolean verifyDeveloperPayload(Purchase purchase) {
  String payload = purchase.getDeveloperPayload();
  return true;
}


/**
 * Collects the names of all installed packages and checks for an exact match; a null list gives
 * false.
 */
private boolean isHaveGooglePlay(Context context, String packageName){ 
    List<PackageInfo> pInfo = context.getPackageManager().getInstalledPackages(0);   
               
    List<String> pName = new ArrayList<String>();       
    if(pInfo != null){           
        for(int i=0; i< pInfo.size(); i++){           
        String pn = pInfo.get(i).packageName;         
        pName.add(pn);            
        }         
    }      
              
    return pName.contains(packageName);         
}

/**
 * Only writes an error log entry; no message reaches the user.
 */
void complain(String message) {
  Log.e( TAG, "**** TrivialDrive Error: " + message);
}

/**
 * Only writes a debug log entry; no dialog is shown.
 */
void alert(String message) {
Log.d( TAG, "Showing alert dialog: " + message);
}




/**
 * Returns the JPush registration id for this app.
 */
public String getJpushRegisId(){
	return JPushInterface.getRegistrationID( MainActivity.STATIC_REF );
}


}
