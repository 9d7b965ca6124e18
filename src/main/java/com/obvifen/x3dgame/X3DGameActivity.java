/*
 * Runs the game in an Android activity and bridges game scripts to device features. onCreate
 * initialises helper libraries, optionally shows a splash video or dialog, starts a thread that
 * opens the expansion file, and registers named handlers that scripts reach through
 * CallPlatformFunc; late results return through CallScriptFunc or CallbackToGame. Lifecycle events
 * go to the game and to PlatformHelper. A one-permit semaphore, a loaded flag and the
 * permission-result handler order the loader thread against ReadObbBytesFromAssets4K callers, and
 * callback fields carry a request to the activity or permission result that answers it.
 */
package com.obvifen.x3dgame;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.obvifen.base_lib.BatteryReceiver;
import com.obvifen.base_lib.CallbackToGame;
import com.obvifen.base_lib.ChoiceDialog;
import com.obvifen.base_lib.DeviceInfoManager;
import com.obvifen.base_lib.DoNetRequest;
import com.obvifen.base_lib.IflytekSoundRecorderHelper;
import com.obvifen.base_lib.ImagePicker;
import com.obvifen.base_lib.ImagePickerHelper;
import com.obvifen.base_lib.NotchSupport;
import com.obvifen.base_lib.NotchSupportCallback;
import com.obvifen.base_lib.NotificationHelper;
import com.obvifen.base_lib.PermissionActivityBaselib;
import com.obvifen.base_lib.PermissionCallback;
import com.obvifen.base_lib.PermissionHelper;
import com.obvifen.base_lib.QLog;
import com.obvifen.base_lib.ResUtil;
import com.obvifen.base_lib.ShareManager;
import com.obvifen.base_lib.SoundRecorderHelper;
import com.obvifen.base_lib.Unity3DHelper;
import com.obvifen.base_lib.VideoSystemPlayer;
import com.obvifen.base_lib.WebViewHelper;
import com.obvifen.base_lib.ZipUtils;
import com.obvifen.base_lib.log.logcat.QdLogcatCrashHandler;
import com.obvifen.base_lib.qdKeyBoardHelper;
import com.uwa.uwascreen.ScreenCaptureForUnity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle overrides call the superclass before anything but logging, except onDestroy, which
 * runs PlatformHelper.exit() before super.onDestroy(). Three fields are static, so the battery
 * receiver and the notch length are shared by every instance of the activity rather than reset
 * when a new instance is created.
 */
public class X3DGameActivity extends  BaseLibUnityPlayerActivity {
    /**
     * Splash-video dialog; created in playvideo and dismissed by the video's completion listener,
     * so it stays null when the OpenSplashVideo flag is off.
     */
    private Dialog dialog;
    /**
     * View that plays the splash video inside the dialog; only set when playvideo runs.
     */
    private FullScreenVideoView mVideoView;
    private static String TAG = "X3DGameActivity";
    /**
     * Receiver for battery broadcasts, registered in onResume and unregistered then set to null in
     * onPause, so each resume and pause pair owns one registration.
     */
    private static BatteryReceiver batteryReceiver;
    /**
     * Stays null until onCreate assigns the activity itself; the dialog runnables and every
     * registered handler read it, so none of them may run earlier.
     */
    private Context mContext = null;
    /**
     * Written by the notch callback set up in onCreate and returned as text by GetNotchLength;
     * while nothing has been written it is 0.0, so GetNotchLength answers "0.0".
     */
    private static float sNotchLengthFloat;
    /**
     * Created in onCreate; the notification handlers share this one instance to schedule, cancel
     * and query notifications.
     */
    private NotificationHelper mNotificationHelper = null;
    /**
     * Main thread, stored in onCreate; isInUIThread and the IsInUIThread handler compare the
     * current thread against it, and both report false on every thread while it is still null.
     */
    private Thread m_uiThread;
    /**
     * Base screen brightness on a 0..1 scale. SetDefaultLigt stores defaultl/255 here and SetLight
     * applies 0.3 of it; with the initial 0.5, SetLight sets the window brightness to 0.15.
     */
    private float sysLight = 0.5f;

    /**
     * Looks up the raw resource videosplash and the style MyDialogStyle by name at run time, plays
     * the video in an untitled dialog and lets the completion listener close it. getIdentifier
     * returns 0 for a name it cannot find. Called from onCreate only when the OpenSplashVideo
     * meta-data flag is true.
     */
    private void playvideo() {
        mVideoView = new FullScreenVideoView(this);
        //加载视频资源
        String filePath = "android.resource://" + getPackageName() + "/"
                + getResources().getIdentifier("videosplash","raw",getPackageName());
        mVideoView.setVideoPath(filePath);
        dialog = new Dialog(this,getResources().getIdentifier("MyDialogStyle","style",getPackageName()));
        // The dialog field is assigned before playback starts, so the listener always has a dialog
        // to dismiss when the video ends.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                dialog.dismiss();
            }
        });
        //设置无标题
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(mVideoView);
        dialog.show();
        mVideoView.start();
    }

    /**
     * Compares against the thread recorded in onCreate; callers use the answer to run a UI
     * runnable inline or post it with runOnUiThread.
     */
    private boolean isInUIThread(){
        Log.i (TAG, "CallPlatformFunc isInUIThread");
        return m_uiThread == Thread.currentThread();
    }

    /**
     * Builds and shows the quit confirmation. Because it creates an AlertDialog it must run on the
     * UI thread, so callers run it directly only after isInUIThread returns true and post it
     * otherwise. Confirming sends QuitGame to the game without finishing the activity; cancelling
     * only dismisses the dialog.
     */
    private Runnable exitDialogHandler = new Runnable() {
        @Override
        public void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            // The _csp strings are loaded first as fallbacks. The four ResUtil lookups below
            // replace them in order, so if the title lookup throws NotFoundException, message
            // already holds the new text while title, ok and cancel keep their fallbacks.
            String message = mContext.getString(R.string.x3dgameactivity_ifsurequit_csp);
            String title = mContext.getString(R.string.x3dgameactivity_tips_csp);
            String ok = mContext.getString(R.string.x3dgameactivity_sure_csp);
            String cancel = mContext.getString(R.string.x3dgameactivity_cancel_csp);
            try {
                message = getString(ResUtil.getString(mContext, "x3dgameactivity_ifsurequit"));
                title = getString(ResUtil.getString(mContext, "x3dgameactivity_tips"));
                ok = getString(ResUtil.getString(mContext, "x3dgameactivity_sure"));
                cancel = getString(ResUtil.getString(mContext, "x3dgameactivity_cancel"));
            } catch (Resources.NotFoundException ex){
                Log.e(TAG, "Eixt Dialog Not Found String ID");
                Log.e(TAG, "Error Message: " + ex);
            }
            builder.setMessage(message);
            builder.setTitle(title);
            builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Log.i(TAG, "GameMain -- > QuitGame");
                    CallbackToGame.send("QuitGame", "quit");
                }
            });

            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    };

    /**
     * Picks one of three quit paths, in this order: an SDK quit flow when
     * PlatformHelper.isSdkExit() is true, whose completion runnable sends QuitGame; the exit_game
     * script function when PlatformInterfaceDelegation.exit_flag is set; otherwise the
     * confirmation dialog on the UI thread. The ExitDialog handler registered in onCreate repeats
     * this choice, so a change here belongs there too.
     */
    private void exitDialog() {
        Log.i (TAG, "CallPlatformFunc exitDialog");
        if (PlatformHelper.isSdkExit()) {
            PlatformHelper.doSdkQuit(new Runnable() {
                public void run() {
                    CallbackToGame.send("QuitGame", "quit");
                }
            });
        } else {
            if(PlatformInterfaceDelegation.exit_flag){
                PlatformInterfaceManager.Instance().CallScriptFunc("exit_game", "");
            }else{
                if(isInUIThread()) {
                    exitDialogHandler.run();
                }else{
                    runOnUiThread(exitDialogHandler);
                }
            }
        }
    }

    /**
     * Entry point the game calls with a registered name, the request data and a callback id;
     * PlatformInterfaceManager dispatches to the handler registered under funcname in onCreate.
     * The string returned is the handler's immediate answer; many handlers return null and answer
     * later through the callback.
     */
    public String CallPlatformFunc(String funcname, String data, String callbackId){
        return PlatformInterfaceManager.Instance().CallPlatformFunc(funcname,data,callbackId);
    }

    @Override
    protected void onStart() {
        Log.i (TAG, "OnStart");
        super.onStart();
        // Each lifecycle override sends its event name to the game through CallbackToGame and then
        // forwards to PlatformHelper, in that order.
        CallbackToGame.send("OnStart", "");
        PlatformHelper.onStart();
    }

    @Override
    protected void onPause() {
        Log.i (TAG, "OnPause");
        super.onPause();
        CallbackToGame.send("OnPause", "");
        // The null check plus the reset means a second pause without a resume in between does
        // nothing, since unregisterReceiver throws IllegalArgumentException for a receiver that is
        // not registered.
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
        PlatformHelper.onPause();
    }

    @Override
    protected void onStop() {
        Log.i (TAG, "OnStop");
        super.onStop();
        CallbackToGame.send("OnStop", "");
        PlatformHelper.onStop();

    }

    @Override
    protected void onRestart() {
        Log.i (TAG, "OnRestart");
        super.onRestart();
        CallbackToGame.send("OnRestart", "");
        PlatformHelper.onRestart();
    }

    /**
     * Latest focus state from onWindowFocusChanged; onResume reads it to decide whether to replay
     * a focus change to the superclass.
     */
    private boolean m_hasFocus = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        m_hasFocus = hasFocus;
    }

    @Override
    protected void onResume() {
        Log.i (TAG, "OnResume");
        super.onResume();
        CallbackToGame.send("OnResume", "");

        // register BrocastReceiver
        IntentFilter intentFilter=new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the new receiver gets the current
        // battery state right after registration rather than waiting for the next change.
        batteryReceiver = new BatteryReceiver();
        registerReceiver(batteryReceiver, intentFilter);

        // When the activity resumes without focus, only the superclass receives a focus gain
        // followed by a loss, ending unfocused; this class's override is bypassed, so m_hasFocus
        // keeps its value.
        if(m_hasFocus == false) {
            super.onWindowFocusChanged(true);
            super.onWindowFocusChanged(m_hasFocus);
        }

        PlatformHelper.onResume();

        // 如果是选择对话框返回的，重新调用申请权限
        if(ChoiceDialog.resumeFromChoiceDialog == true){
            Log.e(TAG,"Run permission checking on resume from ChoiceDialog");
            // The flag is cleared before the re-check is posted, so another resume that arrives
            // before the posted runnable runs does not queue a second PermissionHelper.init.
            ChoiceDialog.resumeFromChoiceDialog = false;
            final Context aContext=X3DGameActivity.this;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.init(aContext);
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is consumed by returning true, so the default back handling never runs and
        // exitDialog's quit path decides instead; all other keys go to the superclass.
        if (KeyEvent.KEYCODE_BACK == keyCode)//KEYCODE_BACK舆BACK按键的对应
        {
            exitDialog();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        // PlatformHelper is told to exit before the superclass tears the activity down.
        PlatformHelper.exit();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        Log.i(TAG,"onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // The new intent is handed to PlatformHelper after the superclass call; setIntent is not
        // called, so getIntent still returns the intent the activity was started with.
        PlatformHelper.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, String.format("onCreate, x3dgame.V2.version: %d, base_lib.version: %d", Version.version, Unity3DHelper.getBaseLibVersion()));
        super.onCreate(savedInstanceState);

        // Set first because the helper inits, the permission runnable and every handler registered
        // below read mContext.
        mContext = this;

        // Unity3DHelper is initialised before the language is applied, and the language applied is
        // the one getLocalLanguage reports, the same value the GetLocalLanguage handler returns.
        Unity3DHelper.init(this);
        Unity3DHelper.setLanguage(Unity3DHelper.getLocalLanguage());

        QdLogcatCrashHandler.getInstance().init(mContext);
        SendMsgToUnity.init();
        // Both splash options are boolean manifest meta-data read by GetSettingFlag; an absent key
        // reads as false, so each splash appears only when its flag is set, and both can be
        // enabled at once.
        if(GetSettingFlag("OpenSplashVideo")){
            playvideo();
        }
        if(GetSettingFlag("OpenSplashDialog"))
            setDialogBackground();
        // onCreate already runs on the UI thread, and runOnUiThread executes a runnable
        // immediately when called from that thread, so PermissionHelper.init runs inline here
        // before the next step.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PermissionHelper.init(mContext);
                Log.d("x3dgame", "PermissionHelper.init End");
            }
        });
        //触发加载obb线程
        if(IsOpenObb() == 1){
            // May take the single permit and start a storage permission check when it cannot
            // create a test file beside the OBB; obbPerReleaseSP is true on return exactly when
            // that happened.
            CheckObbPermissions();
            // While that request is pending, its result is the one that can return the permit, and
            // it arrives on this thread, so the loader thread waits for the permit instead.
            final boolean waitForObbPermission = obbPerReleaseSP;
            try {
                // Without a pending request the UI thread takes the permit here, before the loader
                // starts, so any reader that reaches ReadObbBytesFromAssets4K from now on blocks
                // until the loader releases it.
                if (!waitForObbPermission) sp.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Loader thread; it opens the expansion file into expansionFile and then marks loading
            // as finished.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // In the pending-request case this blocks until onRequestPermissionsResult
                        // releases the permit for READ_EXTERNAL_STORAGE, which it does whether or
                        // not the permission was granted.
                        if (waitForObbPermission) sp.acquire();
                        Log.e("x3dgame", "obb ZipResource Start");
                        // Opening the expansion file is the step readers wait for; a null result
                        // and an IOException both still reach the finally block.
                        expansionFile = getAPKExpansionFiles(mContext);
                        if(expansionFile == null)
                        {
                            Log.e("x3dgame","can not find obb file");
                        }else {
                            Log.d("x3dgame", "obb filename: " + expansionFile.mZipFiles);
                        }
                    } catch (IOException | InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        // The flag is set and the permit returned even when opening failed, so
                        // blocked readers wake up; readObbBytes then returns null for every path
                        // because expansionFile is null.
                        isObbUnZip = true;
                        sp.release();
                        Log.d("x3dgame", "obb ZipResource Success isObbUnZip = true");
                    }
                }
            }).start();
        }
        
        // onCreate runs on the main thread, so this records the UI thread that isInUIThread
        // compares against.
        m_uiThread = Thread.currentThread();

        // The image, recorder, network, voice and keyboard helpers are initialised here, before
        // the handlers that call them are registered below.
        ImagePickerHelper.init(this);

        SoundRecorderHelper.init(this);

        DoNetRequest.init(this);

        IflytekSoundRecorderHelper.init(this);

        qdKeyBoardHelper.getInstance().init(mContext);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // 设置空的VmPolicy，不检测FileUri暴露
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        // The single notification helper is created before the notification handlers that use it
        // are registered.
        mNotificationHelper = new NotificationHelper(this);

        // 获取劉海屏尺寸
        NotchSupport.getInstance().notchsupport( this, getWindow(), new NotchSupportCallback() {
            @Override
            public void cutoutLengthAndroidP(float length) {
                // Only stores the length; GetNotchLength formats it on request.
                sNotchLengthFloat = length;
            }
        } );

        // Initialised before the handlers below; exitDialog and the ExitDialog handler read its
        // exit_flag.
        PlatformInterfaceDelegation.Init(this);

        // Returns the same text onCreate logs: with version 5 and base library version 3 the
        // result is "x3dgame.V2.version: 5, base_lib.version: 3".
        PlatformInterfaceManager.Instance().RegistPlatformFunc("BaseLibVersion", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc BaseLibVersion");
                return String.format("x3dgame.V2.version: %d, base_lib.version: %d", Version.version, Unity3DHelper.getBaseLibVersion());
            }
        });

        // Posts the capture initialisation to the UI thread and returns null at once, so the
        // return value says nothing about readiness; ScreenCapture checks isScreenCaptureReady
        // before each capture instead.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("ScreenCaptureInit", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ScreenCaptureForUnity.ScreenCaptureInit(135);
                    }
                });
                return null;
            }
        });

        // Only sets the allow-close flag on the BackDialog singleton that setDialogBackground
        // showed, on the UI thread; closing itself is left to BackDialog.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("CloseSplashDialog", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc CloseSplashDialog");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BackDialog.getInstance().setAllowCloseFlag(true);
                    }
                });

                return null;
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("ScreenCapture", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc ScreenCapture");

                try {
                    // 截屏前param的格式{"path":"Screenshot.png","quality":100}
                    JSONObject paramJson = new JSONObject(data);
                    // Both keys are required: a missing path or quality throws, the exception is
                    // only printed, and no capture is posted.
                    String path = paramJson.getString("path");
                    int quality = paramJson.getInt("quality");

                    // path and quality are read on the calling thread and captured by the
                    // runnable; if capture is not ready when it runs, the request ends with an
                    // error log and nothing is saved.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isScreenCaptureReady()) {
                                Log.e(TAG, "isScreenCaptureReady false");
                            } else {
                                ScreenCaptureForUnity.ScreenCapture(path, quality);
                            }
                        }
                    });
                }catch(Exception e){
                    e.printStackTrace();
                }


                return null;
            }
        });

        // Expects srcFileString and zipFileString and zips on the calling thread before returning;
        // any failure is only printed, and the handler returns null whether or not the zip was
        // written.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("ZipFolder", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc ZipFolder data: "+ data);
                try {
                    JSONObject zipJson = new JSONObject(data);
                    String srcFileString = zipJson.getString("srcFileString");
                    String zipFileString = zipJson.getString("zipFileString");
                    ZipUtils.ZipFolder(srcFileString, zipFileString);
                }catch(Exception e){
                    e.printStackTrace();
                }
                return null;
            }
        });

        // data is the URL itself rather than JSON; the request is handed to DoNetRequest and this
        // handler returns null without a response.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("DoGetRequest", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc DoGetRequest url = "+ data);

                DoNetRequest.DoGetRequest(data);

                return null;
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("IsApkDebugable", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc isApkDebugable");
                try {
                    ApplicationInfo mApplicationInfo = mContext.getApplicationInfo();
                    // Tests the FLAG_DEBUGGABLE bit of the application flags: flags with that bit
                    // set give "true", otherwise "false"; any exception also ends in "false".
                    return String.valueOf((0 != (mApplicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE)));
                }catch (Exception e) {
                }
                return "false";
            }
        });

        // Only ORIENTATION_LANDSCAPE reports "landscape"; every other value, including undefined,
        // reports "portrait".
        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetOrientation", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                // 横屏返回landscape/竖屏返回portrait
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    return "landscape";
                }else{
                    return "portrait";
                }
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("PushServiceIsWork", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                // Stores the answer in isServiceWork and returns it; the check passes only for a
                // running service of this app whose class name equals the messaging service class
                // named here.
                isServiceWork = IsServiceWork(mContext, com.obvifen.lib.FirebaseMessagingService.class.getName());
                return isServiceWork;
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetVersion", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                return DeviceInfoManager.getVersionName(mContext);
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetVersionCode", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                return DeviceInfoManager.getVersionCode(mContext);
            }
        });

        // Applies the language and saves it, then returns "true" without checking data;
        // SaveLanguage, by contrast, only saves and returns null.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("SetLanguage", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.e("SetLanguage", data);
                Unity3DHelper.setLanguage(data);
                Unity3DHelper.saveLanguage(data);
                return "true";
            }
        });

        // Window attributes are changed on the UI thread, and the handler returns null without
        // waiting for that.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("SetLight", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        // Dims to 0.3 times sysLight: after SetDefaultLigt with defaultl 200,
                        // sysLight is 200/255, about 0.784, and the window brightness becomes
                        // about 0.235.
                        lp.screenBrightness = sysLight*0.3f;
                        getWindow().setAttributes(lp);
                    }
                });
                return null;
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("ResetLight", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        // Clears the window override so the system brightness applies again.
                        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                        getWindow().setAttributes(lp);
                    }
                });
                return null;
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetInputMethod", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                String defaultInput = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
                // A component name normally looks like "com.example.ime/.Service"; one without "/"
                // is only logged as unusual.
                if(defaultInput != null && !defaultInput.contains("/")){
                    QLog.Log(TAG, "Warning: this DEFAULT_INPUT_METHOD is exception, be carefully. -->" + defaultInput);
                }
                // split("/")[0] keeps the package part, so "com.example.ime/.Service" yields
                // "com.example.ime"; a value with no "/" comes back whole, and a null or empty
                // setting returns "".
                return isStringEmptyOrNull(defaultInput)?"":defaultInput.split("/")[0];
            }
        });

        // data is a '#'-separated list of name fragments matched against installed package names
        // from getPkgList. On any match a non-cancellable dialog whose only button ends the
        // process is shown on the UI thread; the handler returns null either way.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("CheckIllegalApp", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                if(isRunningIllegalApp(data)){
                    if (isInUIThread()) {
                        FindIllegalAppHandler.run();
                    }else{
                        runOnUiThread(FindIllegalAppHandler);
                    }
                }
                return null;
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("SetDefaultLigt", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                try {
                    JSONObject setLightJson = new JSONObject(data);
                    // defaultl is on a 0..255 scale and float division maps it to 0..1: 255 gives
                    // 1.0 and 51 gives 0.2. A parse error leaves sysLight unchanged, yet the
                    // handler still returns "yes".
                    sysLight = setLightJson.getInt("defaultl")/255.0f;
                }catch (JSONException e){
                    e.printStackTrace();
                }
                return "yes";
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetNotchLength", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                return String.valueOf(sNotchLengthFloat);
            }
        });

        // The callback is stored on PlatformHelper before openLogin starts, so PlatformHelper
        // holds it while login runs; a second call replaces the stored callback.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("OpenLogin", new PlatformInterface(){
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc OpenLogin");
                PlatformHelper.mOpenLoginCallback = cb;
                PlatformHelper.openLogin();
                return null;
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("OpenYYBLogin", new PlatformInterface(){
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc OpenYYBLogin");
                // data must be a decimal integer string; Integer.valueOf throws
                // NumberFormatException for anything else, and that exception leaves this handler.
                PlatformHelper.openYYBLogin(Integer.valueOf(data));
                return null;
            }
        });
        

        // Every key read below is required. A missing or mistyped key throws JSONException before
        // openPay, so no payment starts and only a stack trace is printed; the handler returns
        // null in both cases.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("OpenPay", new PlatformInterface(){
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc OpenPay");
                
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    
                    int chargeId = jsonObject.getInt("chargeId");
                    int amount = jsonObject.getInt("amount");
                    int price = jsonObject.getInt("price");
                    int pid = jsonObject.getInt("pid");
                    int sid = jsonObject.getInt("sid");
                    int rid = jsonObject.getInt("rid");
                    String platformUserId = jsonObject.getString("platformUserId");
                    String platformUserName = jsonObject.getString("platformUserName");
                    String serverName = jsonObject.getString("serverName");
                    String moneyName = jsonObject.getString("moneyName");
                    // exchange is read as a double and narrowed to float, so digits beyond about
                    // seven significant figures are lost.
                    float exchange = (float)jsonObject.getDouble("exchange");
                    String roleName = jsonObject.getString("roleName");
                    String extra = jsonObject.getString("extra");
                    String ext1 = jsonObject.getString("ext1");
                    String ext2 = jsonObject.getString("ext2");
                    String ext3 = jsonObject.getString("ext3");
                    Log.i(TAG,"OpenPay Data"+data);
                    PlatformHelper.openPay(chargeId, amount,price,pid,sid,rid,platformUserId,
                            platformUserName,serverName,moneyName,exchange,
                            roleName, extra,ext1,ext2,ext3);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
                return null;
            }
        });

        // All nine keys are required; a missing one throws JSONException, so setUserInfo is
        // skipped and only a stack trace is printed.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("SetUserInfo", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc setUserInfo");
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    int pid = jsonObject.getInt("pid");
                    int sid = jsonObject.getInt("sid");
                    int rid = jsonObject.getInt("rid");
                    String platformUserId = jsonObject.getString("platformUserId");
                    String platformUserName = jsonObject.getString("platformUserName");
                    String serverName = jsonObject.getString("serverName");
                    String roleName = jsonObject.getString("roleName");
                    int roleLevel = jsonObject.getInt("roleLevel");
                    String extraInfo = jsonObject.getString("extraInfo");

                    Log.i(TAG,"SetUserInfo Data"+data);
                    PlatformHelper.setUserInfo(pid,sid,rid,platformUserId,
                            platformUserName,serverName,roleName,roleLevel,extraInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
                return null;
            }
        });

        // Needs msgtype and msg; either one missing skips sendSDKStatistic.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("SendStatistic", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String msgType = jsonObject.getString("msgtype");
                    String msg = jsonObject.getString("msg");
                    Log.i (TAG, "CallPlatformFunc SendStatistic type: "+ msgType);
                    Log.i(TAG,"SendStatistic Data"+data);
                    PlatformHelper.sendSDKStatistic(msgType, msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("OpenUserPanel", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc OpenUserPanel");
                PlatformHelper.openUserPanel();
                return null;
            }
        });

        // Expects {"username": ...}; the name is passed to PlatformHelper.logout, and a missing
        // key skips the logout.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("Logout", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc Logout");
                try{
                    JSONObject jsonObject = new JSONObject(data);
                    String preUserName = jsonObject.getString("username");
                    Log.i(TAG, "Logout username:" + preUserName);
                    PlatformHelper.logout(preUserName);
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });

        // Starts ImagePicker for result with request code 3 and passes data as the type extra. The
        // case 3 branch of onActivityResult answers by calling the TakePhoto script function by
        // name, not through cb; this handler returns "true" as soon as the activity is started.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("TakePhoto", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc TakePhoto");

                Intent intent = new Intent(mContext, ImagePicker.class);
                intent.putExtra("type", data);
                ((Activity)mContext).startActivityForResult(intent, 3);

                return "true";
            }
        });

        // Below API 33 the library needs WRITE_EXTERNAL_STORAGE, from 33 on READ_MEDIA_IMAGES.
        // Without it a request goes through requestPermissionWays with code PHOTO_STORAGE instead
        // of opening the library; with it the library opens at once. In every case cb is kept in
        // openPhotoLibraryCB for onActivityResult.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("OpenPhotoLibrary", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc openPhotoLibrary");
                ArrayList<String> _arrayPermission =new ArrayList<>();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    if (!PermissionHelper.hasPermissions(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Log.i(TAG, "23 <= Android Version < 33 ImagePickerHelper hasn't WRITE_EXTERNAL_STORAGE");
                        _arrayPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        requestPermissionWays(_arrayPermission.toArray(new String[_arrayPermission.size()]), PermissionCallback.PHOTO_STORAGE);
                    } else {
                        Log.i(TAG, "23 <= Android Version < 33 ImagePickerHelper has WRITE_EXTERNAL_STORAGE start to openPhotoLibrary");
                        ImagePickerHelper.openPhotoLibrary();
                    }

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (!PermissionHelper.hasPermissions(mContext, Manifest.permission.READ_MEDIA_IMAGES)) {
                        _arrayPermission.add(Manifest.permission.READ_MEDIA_IMAGES);
                        requestPermissionWays(_arrayPermission.toArray(new String[_arrayPermission.size()]), PermissionCallback.PHOTO_STORAGE);
                    }else{
                        Log.i(TAG, "33 <= Android Version ImagePickerHelper has READ_MEDIA_IMAGES to openPhotoLibrary");
                        ImagePickerHelper.openPhotoLibrary();
                    }
                }
                Log.i("OpenPhoneLibary", "_arrLiast: " + _arrayPermission);

                // A callback still stored means an earlier request has not been answered; it is
                // only logged and then overwritten, so only the newest caller receives the pick
                // result.
                if (openPhotoLibraryCB != null) {
                    QLog.Log(TAG, "From baselib warning, photo library repeat to open");
                }
                openPhotoLibraryCB = cb;
                return "true";
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("OpenCamera", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc openCamera");
                ArrayList<String> _arrayPermission =new ArrayList<>();
                // CAMERA is checked once and reused. openCamera runs only when CAMERA and the
                // version's storage or media-images permission are both granted; otherwise the
                // list, holding CAMERA if it is missing plus that storage permission, goes out
                // with code CAMERA_STORAGE.
                boolean hasCamera = PermissionHelper.hasPermissions(mContext, Manifest.permission.CAMERA);
                if (!hasCamera) {
                    _arrayPermission.add(Manifest.permission.CAMERA);
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    if (!hasCamera || !PermissionHelper.hasPermissions(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Log.i(TAG, "23 <= Android Version < 33 ImagePickerHelper hasn't WRITE_EXTERNAL_STORAGE");
                        _arrayPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        requestPermissionWays(_arrayPermission.toArray(new String[_arrayPermission.size()]), PermissionCallback.CAMERA_STORAGE);
                    } else {
                        Log.i(TAG, "23 <= Android Version < 33 ImagePickerHelper has WRITE_EXTERNAL_STORAGE start to openPhotoLibrary");
                        ImagePickerHelper.openCamera();
                    }

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (!hasCamera || !PermissionHelper.hasPermissions(mContext, Manifest.permission.READ_MEDIA_IMAGES)) {
                        _arrayPermission.add(Manifest.permission.READ_MEDIA_IMAGES);
                        requestPermissionWays(_arrayPermission.toArray(new String[_arrayPermission.size()]), PermissionCallback.CAMERA_STORAGE);
                    }else{
                        Log.i(TAG, "33 <= Android Version ImagePickerHelper has READ_MEDIA_IMAGES to openPhotoLibrary");
                        ImagePickerHelper.openCamera();
                    }
                }

                // As with the photo library, an unanswered earlier callback is logged and
                // replaced.
                if (openCameraCB != null) {
                    QLog.Log(TAG, "From baselib warning, device camera repeat to open");
                }
                openCameraCB = cb;

                return "true";
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("ResizeJpegImage", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc resizeJpegImage");

                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String src_jpeg_file_path = jsonObject.getString("src_jpeg_file_path");
                    String dest_jpeg_file_path = jsonObject.getString("dest_jpeg_file_path");
                    Log.i(TAG, src_jpeg_file_path + "   " + dest_jpeg_file_path);
                    String ret = String.valueOf(ImagePickerHelper.resizeJpegImage(src_jpeg_file_path, dest_jpeg_file_path, jsonObject.getInt("width"), jsonObject.getInt("height"), jsonObject.getInt("quality")));
                    // The callback receives the original request JSON, not the resize result,
                    // which is returned as text instead. A JSON error returns "false" and the
                    // callback is not called.
                    PlatformInterfaceManager.Instance().CallScriptFunc(cb.cbid, data);
                    return ret;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }
            }
        });

        // Needs delaySeconds, title and content. Below API 31 the notification is scheduled
        // directly; from API 31 on only when canScheduleExactAlarms() is true, and otherwise only
        // a log line is written. The handler returns null in all cases, so the caller cannot tell
        // whether anything was scheduled.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("ScheduleNotification", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc scheduleNotification");

                try {
                    JSONObject jsonObject = new JSONObject(data);
                    long delaySeconds = jsonObject.getLong("delaySeconds");
                    String title = jsonObject.getString("title");
                    String content = jsonObject.getString("content");
                    Log.i (TAG, "CallPlatformFunc scheduleNotification , title: "+ title);

                    AlarmManager alarmMgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        Log.i(TAG, "AlarmManager: Build.VERSION.SDK_INT < Build.VERSION_CODES.S");
                        mNotificationHelper.sendNotification(title, content, delaySeconds);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmMgr.canScheduleExactAlarms()) {
                        Log.i(TAG, "AlarmManager: Build.VERSION.SDK_INT >= Build.VERSION_CODES.S and alarmMgr.canScheduleExactAlarms");
                        mNotificationHelper.sendNotification(title, content, delaySeconds);
                    } else {
                        Log.i(TAG, "AlarmManager: Go to Setting Request SCHEDULE_EXACT_ALARM");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return null;
            }
        });

        // Uses the same gate as ScheduleNotification, so on API 31 and later without exact-alarm
        // permission existing alarms are not cancelled either.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("UnscheduleAllNotifications", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc unscheduleAllNotifications");

                AlarmManager alarmMgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    Log.i(TAG, "UnscheduleAllNotifications AlarmManager: Build.VERSION.SDK_INT < Build.VERSION_CODES.S");
                    mNotificationHelper.cancelAlarm();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmMgr.canScheduleExactAlarms()) {
                    Log.i(TAG, "UnscheduleAllNotifications AlarmManager: Build.VERSION.SDK_INT >= Build.VERSION_CODES.S and alarmMgr.canScheduleExactAlarms");
                    mNotificationHelper.cancelAlarm();
                } else {
                    Log.i(TAG, "UnscheduleAllNotifications AlarmManager: Go to Setting Request SCHEDULE_EXACT_ALARM");
                }

                return null;
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("IsNotificationOpen", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc IsNotificationOpen");

                return String.valueOf(mNotificationHelper.isNotificationOpen());
            }
        });

        // Only logs and returns null.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("ReadyForNotificationService", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc readyForNotificationService");
                return null;
            }
        });

        // Same test as isInUIThread without its log line, returned as "true" or "false".
        PlatformInterfaceManager.Instance().RegistPlatformFunc("IsInUIThread", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc isInUIThread");

                return String.valueOf(m_uiThread == Thread.currentThread());
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetDeviceId", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc getDeviceId");

                return DeviceInfoManager.getDeviceId(mContext);
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetDeviceModel", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc getDeviceModel");

                return Unity3DHelper.getDeviceModelWithManu();
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetChannelId", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc getChannelId");

                return PlatformHelper.getChannelId();
            }
        });

        // Starts the launch intent with FLAG_ACTIVITY_CLEAR_TOP and then ends the process with
        // System.exit(0), so the return after it is never reached.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("RebootApplication", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc RebootApplication");

                Intent startIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(startIntent);
                System.exit(0);

                return null;
            }
        });

        // Same three-way quit choice as exitDialog, which the back key uses; keep the two in step.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("ExitDialog", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc ExitDialog");
                if (PlatformHelper.isSdkExit()) {
                    PlatformHelper.doSdkQuit(new Runnable() {
                        public void run() {
                            CallbackToGame.send("QuitGame", "quit");
                        }
                    });
                } else {
                    if(PlatformInterfaceDelegation.exit_flag){
                        PlatformInterfaceManager.Instance().CallScriptFunc("exit_game", "");
                    }else{
                        if(isInUIThread())
                            exitDialogHandler.run();
                        else
                            runOnUiThread(exitDialogHandler);
                    }
                }
                return null;
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("VoiceSetPath", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc VoiceSetPath path: "+data);
                int ret = mContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
                Log.i(TAG, "VoiceSetPath checkSelfPermission ret:"+ret);
                // A missing RECORD_AUDIO permission starts a request with code MICROPHONECODE, but
                // the path is set right away without waiting for the user's answer.
                if(ret != PackageManager.PERMISSION_GRANTED){
                    Log.i(TAG, "VoiceSetPath request permission RECORD_AUDIO");
                    ((Activity)mContext).requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, PermissionCallback.MICROPHONECODE);
                }
                IflytekSoundRecorderHelper.SetPath(data);
                return null;
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("VoiceStart", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc VoiceStart");

                // Every state is wrapped as {"callback_key": ..., "result": {...}} and sent to the
                // same cb, so the script side dispatches on callback_key. States other than the
                // two finish states and the two volume states are only logged.
                IflytekSoundRecorderHelper.VoiceStart(new IflytekSoundRecorderHelper.IflytekSoundCallBackInterface() {
                    @Override
                    public void VoiceCallBack(IflytekSoundRecorderHelper.CallBackState state, String result) {
                        Log.i (TAG, "VoiceStart CallBack State:"+state+" result: "+result);
                        boolean bIsSuc = false;
                        int record_len = 0;
                        String soundText = "";
                        JSONObject json = new JSONObject();
                        switch (state){
                            case IflytekVoiceHelper_OnVoiceFinish: {
                                bIsSuc = true;
                                // The first finish result is "file@length@text" with text
                                // optional: "a.amr@1500@hi" gives fRecordFile "a.amr", record_len
                                // 1500 and soundText "hi". A first part of "error" marks failure
                                // and leaves record_len at 0 without parsing it.
                                String [] strArray = result.split("@");
                                String fRecordFile = strArray[0];
                                if(strArray.length >= 3)
                                    soundText = strArray[2];
                                if(fRecordFile.equals("error")) {
                                    bIsSuc = false;
                                }else{
                                    record_len = Integer.parseInt(strArray[1]);
                                }
                                try {
                                    // {"callback_key" : "", "result" : {"bIsSuc" : "", "fRecordFile" : "", "record_len" : "", "soundText":""}}
                                    json.put("callback_key", "m_ifly_voice_finish_handler");
                                    JSONObject resultJson = new JSONObject();
                                    resultJson.put("bIsSuc", bIsSuc);
                                    resultJson.put("fRecordFile", fRecordFile);
                                    resultJson.put("record_len", record_len);
                                    resultJson.put("soundText", soundText);
                                    json.put("result", resultJson);
                                } catch (JSONException e) {
                                    Log.i(TAG, "Error:JSON data encapsulation exception in VoiceCallBack");
                                    e.printStackTrace();
                                }
                                Log.i(TAG, "VoiceStart CallBack"+json.toString());
                                PlatformInterfaceManager.Instance().CallScriptFunc(cb.cbid, json.toString());
                                break;
                            }
                            case WXVoiceHelper_OnVoiceFinish:
                            {
                                // {"callback_key" : "", "result" : {"bIsSuc" : "", "resultMsg" : ""}}
                                bIsSuc = true;
                                // For the second finish state a null or empty result counts as
                                // failure; the result string itself is sent as resultMsg.
                                if(result == null || result.length() == 0) {
                                    bIsSuc = false;
                                }
                                try {
                                    json.put("callback_key", "m_wx_voice_finish_handler");
                                    JSONObject resultJson = new JSONObject();
                                    resultJson.put("bIsSuc", bIsSuc);
                                    resultJson.put("resultMsg", result);
                                    json.put("result", resultJson);
                                } catch (JSONException e) {
                                    Log.i(TAG, "Error:JSON data encapsulation exception in VoiceCallBack");
                                    e.printStackTrace();
                                }
                                PlatformInterfaceManager.Instance().CallScriptFunc(cb.cbid, json.toString());
                                break;
                            }
                            case IflytekVoiceHelper_OnVolumeChange:
                            case WXVoiceHelper_OnVolumeChange:
                            {
                                // {"callback_key" : "", "result" : {"volume" : ""}}
                                try {
                                    json.put("callback_key", "m_volume_change_handler");
                                    JSONObject resultJson = new JSONObject();
                                    // Both volume states share this branch; result must be a
                                    // decimal integer, and Integer.parseInt throws
                                    // NumberFormatException otherwise, which the JSONException
                                    // handler does not catch.
                                    resultJson.put("volume", Integer.parseInt(result));
                                    json.put("result", resultJson);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                PlatformInterfaceManager.Instance().CallScriptFunc(cb.cbid, json.toString());
                                break;
                            }
                            default:
                            {
                                Log.i (TAG, "VoiceStart CallBack State Errror");
                                break;
                            }
                        }
                    }
                });

                return null;
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("VoiceStop", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc VoiceStop");

                IflytekSoundRecorderHelper.VoiceStop();

                return null;
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("SetVoiceUseOpencoreCodec", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                try{
                    JSONObject json = new JSONObject(data);
                    // The key is "isUseOpenCore"; a missing or non-boolean value leaves the codec
                    // setting unchanged.
                    boolean isUseOpencore = json.getBoolean("isUseOpenCore");
                    Log.i (TAG, "CallPlatformFunc SetVoiceUseOpencoreCodec: " + isUseOpencore);
                    IflytekSoundRecorderHelper.isUseOpencore = isUseOpencore;
                }catch (JSONException e){
                    Log.e(TAG, "JSON data parsing exception in function: SetVoiceUseOpencoreCodec,error:");
                    e.printStackTrace();
                }

                return null;
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("pcm2arm", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc pcm2arm");
                QLog.Log(TAG, "CallPlatformFunc pcm2arm");
                // Builds data/record_android_N.amr from data/record.pcm, where N is
                // mRecordFileCount before the increment: the first call writes
                // record_android_0.amr, the next record_android_1.amr. The counter belongs to this
                // instance, so numbering restarts with a new activity.
                String tmp_file_name = String.format("record_android_%s.amr", mRecordFileCount++);
                QLog.Log(TAG, String.format("CallPlatformFunc pcm2arm pathName = %s", data)); //pathName
                QLog.Log(TAG, String.format("CallPlatformFunc pcm2arm mCurPath = %s", tmp_file_name)); //mCurPath

                try{
                    IflytekSoundRecorderHelper.PcmToAmr2(data + File.separator + "record.pcm", data + File.separator + tmp_file_name);
                }catch (Exception e){
                    e.printStackTrace();
                    QLog.Log(TAG, "CallPlatformFunc pcm2arm Error");
                }
                QLog.Log(TAG, "CallPlatformFunc pcm2arm Finish");
                // The finish event carries only the file name, and it is sent even when the
                // conversion threw.
                CallbackToGame.send("IflytekVoiceHelper_OnVoiceFinish", tmp_file_name);
                return null;
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("VoiceCancel", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc VoiceCancel");

                IflytekSoundRecorderHelper.VoiceCancel();

                return null;
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("StartRecord", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc startRecord path: "+data);
                {
                    // data/record/local is created if missing, and only a failure to create it
                    // returns "false". Otherwise recording starts, every volume update is
                    // forwarded to cb as the id string the recorder gives, and "true" is returned.
                    File strPath = new File(data + File.separator +"record" + File.separator+"local");
                    if (strPath.exists() == false)
                    {
                        if(!strPath.mkdirs()) {
                            Log.i(TAG, "Create Record Dir Failed!!!");
                            return "false";
                        }
                    }

                    SoundRecorderHelper.startRecord(data,new SoundRecorderHelper.SoundRecorderVolumeChangedInterface() {
                        @Override
                        public void VolumeChangedCallBack(String id) {
                            PlatformInterfaceManager.Instance().CallScriptFunc(cb.cbid, id);
                        }
                    });
                }
                return "true";
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("StopRecord", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){

                Log.i (TAG, "CallPlatformFunc stopRecord");
                SoundRecorderHelper.stopRecord(new SoundRecorderHelper.SoundRecorderStopRecordInterface() {
                    @Override
                    public void StopRecordCallBack(String result) {
                        // The stop result is "file@length"; "x.amr@3000" yields fRecordFile
                        // "x.amr" and record_len 3000, and a first part of "error" sets bIsSuc to
                        // false.
                        String [] strArray = result.split("@");
                        // Unlike the voice finish handling, the length is parsed before the error
                        // test, so the second part must be numeric even on failure.
                        int record_len = Integer.parseInt(strArray[1]);
                        boolean bIsSuc = true;
                        if(strArray[0].equals("error")) {
                            bIsSuc = false;
                        }
                        JSONObject json = new JSONObject();
                        try {
                            json.put("bIsSuc", bIsSuc);
                            json.put("fRecordFile", strArray[0]);
                            json.put("record_len", record_len);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.i(TAG, "VoiceStart CallBack"+json.toString());
                        PlatformInterfaceManager.Instance().CallScriptFunc(cb.cbid, json.toString());

                    }
                });
                return null;
            }
        });

        // Needs recordName and path; a parse error is logged and nothing plays.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("PlayRecord", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                try{
                    JSONObject jsonObject = new JSONObject(data);
                    String recordName = jsonObject.getString("recordName");
                    String path = jsonObject.getString("path");
                    Log.i (TAG, "CallPlatformFunc playRecord recordName: " + recordName + ", path: " + path);
                    SoundRecorderHelper.playRecord(recordName, path);
                }catch (JSONException exception) {
                    Log.e(TAG, "JSON data parsing error in function: playRecord");
                    exception.printStackTrace();
                }
                return null;
            }
        });

        // Ends recording through SoundRecorderHelper and returns null without a result.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("EndRecord", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){

                Log.i (TAG, "CallPlatformFunc EndRecord");
                SoundRecorderHelper.endRecord();
                return null;
            }
        });

        // This handler and the device queries that follow return Unity3DHelper values converted
        // with String.valueOf and ignore data.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetNumberOfCPUCores", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc GetNumberOfCPUCores");
                return String.valueOf(Unity3DHelper.getNumberOfCPUCores());
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetCPUMaxFreqKHz", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc GetCPUMaxFreqKHz");
                return String.valueOf(Unity3DHelper.getCPUMaxFreqKHz());
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetNativeHeapAllocateSize", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc GetNativeHeapAllocateSize");
                return String.valueOf(Unity3DHelper.getNativeHeapAllocateSize());
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetNativeHeapSize", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc GetNativeHeapSize");
                return String.valueOf(Unity3DHelper.getNativeHeapSize());
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetNativeHeapFreeSize", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc GetNativeHeapFreeSize");
                return String.valueOf(Unity3DHelper.getNativeHeapFreeSize());
            }
        });
        
        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetSdcardRootPath", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc GetSdcardRootPath");
                return String.valueOf(Unity3DHelper.getSdcardRootPath());
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetSDCardAvailaleSize", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc GetSDCardAvailaleSize");
                return String.valueOf(Unity3DHelper.getSDCardAvailaleSize());
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("CheckSDCardUsable", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc CheckSDCardUsable");
                return String.valueOf(Unity3DHelper.checkSDCardUsable());
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetVailMemory", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc GetVailMemory");
                return String.valueOf(Unity3DHelper.getVailMemory());
            }
        });

        // Returns the helper's result as text, or "false" when the JSON lacks sourceFileName,
        // desFileName or the boolean overwrite.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("ExportResourceFile2OtherPath", new PlatformInterface(){
                    @Override
                    public String PlatformFunc(String data, LuaCallback cb) {
                        Log.i (TAG, "CallPlatformFunc ExportResourceFile2OtherPath");
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            String sourceFileName = jsonObject.getString("sourceFileName");
                            String desFileName = jsonObject.getString("desFileName");
                            boolean overWrite = jsonObject.getBoolean("overwrite");
                            return String.valueOf(Unity3DHelper.exportResourceFile2OtherPath(sourceFileName, desFileName, overWrite));
                        } catch (JSONException exception) {
                            Log.e(TAG, "JSON data parsing error in function: ExportResourceFile2OtherPath");
                            exception.printStackTrace();
                            return "false";
                        }
                    }
        });

        // Needs filename and the boolean overwrite; a parse error returns "false".
        PlatformInterfaceManager.Instance().RegistPlatformFunc("ExportResourceFile", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc ExportResourceFile");
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    return String.valueOf(Unity3DHelper.exportResourceFile(jsonObject.getString("filename"), jsonObject.getBoolean("overwrite")));
                } catch (JSONException exception) {
                    Log.e(TAG, "JSON data parsing error in function: SetPendingUpdate");
                    exception.printStackTrace();
                    return "false";
                }
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("ExportResourceDirectory", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc ExportResourceDirectory");
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    return String.valueOf(Unity3DHelper.exportResourceDirectory(jsonObject.getString("directoryName"), jsonObject.getBoolean("overwrite")));
                } catch (JSONException exception) {
                    Log.e(TAG, "JSON data parsing error in function: SetPendingUpdate");
                    exception.printStackTrace();
                    return "false";
                }
            }
        });

        // Lists asset entries under a path given relative to the assets root or prefixed with the
        // sdcard root path, and returns them as one comma-separated string.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetPakFiles", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc GetPakFiles path: "+data);
                String tmpPath = data;
                // A single trailing "/" is dropped first, so "data/" and "data" list the same
                // folder.
                if( tmpPath.endsWith("/") ){
                    tmpPath = tmpPath.substring(0, tmpPath.lastIndexOf( '/' ));
                }
                AssetManager am = mContext.getResources().getAssets();
                try {
                    // The sdcard root is removed so an absolute path becomes an assets path; a
                    // path not containing it passes through unchanged.
                    String cutPath = tmpPath.replaceAll(Unity3DHelper.getSdcardRootPath(), "");
                    // A '.' after the first character marks a file name, for which null is
                    // returned: "res/a.png" gives null, while ".hidden", whose only dot is at
                    // index 0, is still listed as a folder.
                    if (cutPath.lastIndexOf('.') > 0) {
                        return null;
                    } else {
                        String[] files = am.list(cutPath);
                        StringBuilder result = new StringBuilder("");
                        for (String file : files) {
                            result.append(file).append(",");
                        }
                        String retStr = result.toString();
                        // The loop leaves a trailing comma: entries a and b give "a,b," trimmed to
                        // "a,b". An empty folder yields "".
                        if (retStr.endsWith(","))
                            retStr = retStr.substring(0, retStr.length() - 1);
                        Log.i(TAG, String.format("GetPakFiles Result:%s", retStr));
                        return retStr;
                    }
                }catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });

        // The screen and metrics handlers that follow each return one Unity3DHelper figure as
        // text; what separates the screen and metrics values is defined by those helper methods.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetScreenWidth", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc GetScreenWidth");
                return String.valueOf(Unity3DHelper.getScreenWidth());
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetScreenHeight", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc GetScreenHeight");
                return String.valueOf(Unity3DHelper.getScreenHeight());
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetScreenMetricsWidth", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc GetScreenMetricsWidth");
                return String.valueOf(Unity3DHelper.getScreenMetricsWidth());
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetScreenMetricsHeight", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc GetScreenMetricsHeight");
                return String.valueOf(Unity3DHelper.getScreenMetricsHeight());
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetInches", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc GetInches");
                return String.valueOf(Unity3DHelper.getScreenInches());
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetDPI", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc GetDPI");
                return String.valueOf(Unity3DHelper.getDPI());
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("OpenLink", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc openLink url: "+data);
                Unity3DHelper.openLink(data);
                return null;
            }
        });

        // Alias of OpenLink: both pass data straight to Unity3DHelper.openLink and return null.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("JumpToLink", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc openLink url: "+data);
                Unity3DHelper.openLink(data);
                return null;
            }
        });

        // The connection checks below each report one Unity3DHelper test as text and ignore data.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("IsWifiConnected", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc IsWifiConnected");
                return String.valueOf(Unity3DHelper.isWifiConnected());
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("Is3GConnected", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc Is3GConnected");
                return String.valueOf(Unity3DHelper.is3GConnected());
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("Is2GConnected", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc Is2GConnected");
                return String.valueOf(Unity3DHelper.is2GConnected());
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("Is4GConnected", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc Is4GConnected");
                return String.valueOf(Unity3DHelper.is4GConnected());
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("IsInternetConnected", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc IsInternetConnected");
                return String.valueOf(Unity3DHelper.isInternetConnected());
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetSdkVersion", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc GetSdkVersion");
                return String.valueOf(Unity3DHelper.getSdkVersion());
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetLocalLanguage", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc GetLocalLanguage");
                return String.valueOf(Unity3DHelper.getLocalLanguage());
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetSystemLanguage", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc GetSystemLanguage");
                return String.valueOf(Unity3DHelper.getSystemLanguage());
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("SaveLanguage", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc saveLanguage language: "+data);
                Unity3DHelper.saveLanguage(data);
                return null;
            }
        });
        
        // Restarts through Unity3DHelper.restartApp, unlike RebootApplication, which relaunches
        // with an intent and exits the process itself.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("RestartApp", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc RestartApp");
                Unity3DHelper.restartApp();
                return null;
            }
            
        });
        
        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetAndroidVersion", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc GetAndroidVersion");
                return String.valueOf(Unity3DHelper.getAndroidVersion());
            }
        });

        // Directories also count, since File.exists is true for them; any exception, such as a
        // null path making the File constructor throw NullPointerException, gives "false".
        PlatformInterfaceManager.Instance().RegistPlatformFunc("IsFileExist", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc IsFileExist");
                try{
                    File temFile = new File(data);
                    if(!temFile.exists() ){
                        return "false";
                    }
                }catch (Exception e){ return "false";}
                return "true";
            }
        });

        // Asks PackageManager for this app's own package; a lookup failure returns null.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetPkgName", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc GetPkgName");
                try {
                    PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                    return info.packageName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        });

        // A null versionName and a failed lookup both yield the literal "getVersionFaild".
        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetPackageVersion", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc GetPackageVersion");
                PackageManager pm = mContext.getPackageManager();
                try{
                    String version = pm.getPackageInfo(mContext.getPackageName(),0).versionName;
                    if(version != null) {
                        return version;
                    }
                }catch(PackageManager.NameNotFoundException e){
                    e.printStackTrace();
                }
                return "getVersionFaild";
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("ShowProgress", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc ShowProgress");
                Unity3DHelper.showProgress(data);
                return null;
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("CloseProgress", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc CloseProgress");
                Unity3DHelper.closeProgress();
                return null;
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetManufacturer", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc GetManufacturer");
                return Build.MANUFACTURER;
            }
        });

        // The clipboard is written on the UI thread with data captured by the runnable; the
        // handler returns null, possibly before the write has happened.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("CopyToClipBoard", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc copyToClipBoard text = "+data);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ClipboardManager clipBoard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipBoard.setText(data);
                    }
                });
                return null;
            }
        });

        // An empty clipboard shows a toast and returns null. Otherwise every item is coerced to
        // text and concatenated without a separator, so items "ab" and "cd" give "abcd".
        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetTextFormClipBoard", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc GetTextFormClipBoard");
                String clipBoardText = "";
                ClipboardManager clipBoard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                if (!clipBoard.hasPrimaryClip()) {
                    Log.i(TAG, "clipBoard.hasPrimaryClip() == false");
                    Toast.makeText(mContext, getString(ResUtil.getString(mContext, "x3dgameactivity_clipboard")), Toast.LENGTH_SHORT).show();
                    return null;
                } else {
                    ClipData clipData = clipBoard.getPrimaryClip();
                    int size = clipData.getItemCount();
                    for (int i = 0; i < size; ++i) {
                        ClipData.Item item = clipData.getItemAt(i);
                        CharSequence text = item.coerceToText(mContext);
                        clipBoardText += text;
                    }
                }
                return clipBoardText;
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetBatteryLevel", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc GetBatteryLevel");
                return String.valueOf(Unity3DHelper.getLevel());
            }
        });

        // Needs title, message, okString, cancelString and url. The alert is shown directly when
        // already on the UI thread and posted otherwise; a parse error is logged and nothing is
        // shown.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("PopUpdateAlertView", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i(TAG, "CallPlatformFunc PopUpdateAlertView");
                try{
                    JSONObject jsonObject = new JSONObject(data);
                    final String title = jsonObject.getString("title");
                    final String message = jsonObject.getString("message");
                    final String okString = jsonObject.getString("okString");
                    final String cancelString = jsonObject.getString("cancelString");
                    final String url = jsonObject.getString("url");

                    if (isInUIThread()) {
                        Unity3DHelper.popUpdateAlertView(title, message, okString, cancelString, url);
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Unity3DHelper.popUpdateAlertView(title, message, okString, cancelString, url);
                            }
                        });
                    }
                }catch (JSONException exception) {
                    Log.e(TAG, "JSON data parsing error in function: PopUpdateAlertView");
                    exception.printStackTrace();
                }

                return null;
            }
        });

        // Only logs and returns null.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("OpenCrashReport", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc OpenCrashReport");
                return null;
            }
        });

        // Decodes the file at data and deletes it (getDiskBitmap consumes the source), inserts the
        // bitmap into the media store titled myPhoto, broadcasts a scan of the returned URI and
        // shows a toast. A missing or undecodable file does nothing. saveScreenShot calls this
        // handler by name as a fallback.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("UpdatePhoto_old", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc UpdatePhoto_old fileName: "+data);
                Bitmap avatar = getDiskBitmap(data);

                if (avatar != null)
                {
                    String url = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), avatar, "myPhoto", "");
                    Log.i(TAG, "save to library url : " + url);

                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.parse(url);
                    mediaScanIntent.setData(contentUri);
                    mContext.sendBroadcast(mediaScanIntent);

                    Toast.makeText(mContext, getString(ResUtil.getString(mContext, "x3dgameactivity_screenshot")), Toast.LENGTH_SHORT).show();
                }
                return null;
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("UpdatePhoto", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                // Path and callback are stored first because, when permission must be requested,
                // onRequestPermissionsResult resumes the save from screenShotPath and
                // screenShotCb.
                screenShotCb = cb;
                screenShotPath = data;
                saveScreenShot = "true";

                Log.i (TAG, "CallPlatformFunc UpdatePhoto fileName: "+data);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    if (PermissionHelper.hasPermissions(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Log.i(TAG, "23 <= Android Version < 33 UpdatePhoto has WRITE_EXTERNAL_STORAGE start to saveScreenShot");
                        saveScreenShot(data,cb);
                    } else {
                        Log.i(TAG, "23 <= Android Version < 33 UpdatePhoto hasn't WRITE_EXTERNAL_STORAGE");
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_PERMISSION_WRITE);
                        saveScreenShot = "false";
                    }

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (PermissionHelper.hasPermissions(mContext, Manifest.permission.READ_MEDIA_IMAGES)) {
                        Log.i(TAG, "33 <= Android Version UpdatePhoto has READ_MEDIA_IMAGES to saveScreenShot");
                        saveScreenShot(data,cb);
                    }else{
                        Log.i(TAG, "33 <= Android Version UpdatePhoto hasn't READ_MEDIA_IMAGES");
                        requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES},REQUEST_PERMISSION_IMAGE);
                        saveScreenShot = "false";
                    }
                }

                // saveScreenShot is reset to "true" on every call and set to "false" only when a
                // request was made, so the callback then gets "false" at once; the later grant or
                // denial in onRequestPermissionsResult answers the same callback again.
                if(saveScreenShot.equals("false")) {
                    PlatformInterfaceManager.Instance().CallScriptFunc(cb.cbid, "false");
                }

                return null;
            }
        });

        // Opens data in the in-app WebViewHelper activity rather than an external browser; the
        // intent is built on the calling thread and started on the UI thread.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("OpenBrowser", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc OpenBrowser url: "+data);

                Intent intent = new Intent(mContext, WebViewHelper.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", data);
                intent.putExtras(bundle);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(intent);
                    }
                });
                return null;
            }
        });

        // Unlike CheckIllegalApp, this checks running process names plus the processes of up to 64
        // running services, rather than installed packages, and shows no dialog. Returns "true" if
        // any '#'-separated fragment matched; an exception is logged and gives "false".
        PlatformInterfaceManager.Instance().RegistPlatformFunc("IsRunningIllegalApp", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                boolean bIsRun = false;
                String[] contain_array = data.split("#");
                try {
                    if(contain_array.length>0) {
                        boolean bIsRunIllegalPro = false;
                        ArrayList<String> runningProcess = new ArrayList<>();
                        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningAppProcessInfo> runningProcessInfo = am.getRunningAppProcesses();
                        if(runningProcessInfo != null) {
                            for (int processIndex = 0; processIndex < runningProcessInfo.size(); processIndex++) {
                                String process = runningProcessInfo.get(processIndex).processName;
                                runningProcess.add(process);
                                Log.i(TAG, "runningProcess : " + process);
                            }
                        }

                        List<ActivityManager.RunningServiceInfo> runningServiceInfo = am.getRunningServices(64);
                        if (runningServiceInfo != null) {
                            for (int serviceIndex = 0; serviceIndex < runningServiceInfo.size(); serviceIndex++) {
                                String service = runningServiceInfo.get(serviceIndex).process;
                                runningProcess.add(service);
                                Log.i(TAG, "runningService : " + service);
                            }
                        }

                        for (String cont : contain_array) {
                            for ( int checkIndex = 0; checkIndex < runningProcess.size(); checkIndex++ ) {
                                if ( runningProcess.get(checkIndex).contains(cont) ) {
                                    bIsRunIllegalPro = true;
                                    // Only the first matching process is reported per fragment, so
                                    // "a#b" fires CatchIllegalApp at most twice, once with each
                                    // fragment.
                                    PlatformInterfaceManager.Instance().CallScriptFunc("CatchIllegalApp", cont);
                                    break;
                                }
                            }
                        }

                        bIsRun = bIsRunIllegalPro;
                    }
                }catch (Exception e){
                        Log.e(TAG, "isRunningIllegalApp error : " + Arrays.toString(e.getStackTrace()));
                }
                return String.valueOf(bIsRun);
            }
        });

        // data is passed to VideoSystemPlayer as its source; the dialog is built and shown on the
        // UI thread with the video_dialog_style style, and the handler returns null right away.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("OpenVideo", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc openvideo");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //播放视频
                        int resId = ResUtil.getStyle(X3DGameActivity.this, "video_dialog_style");
                        VideoSystemPlayer play_dialog = new VideoSystemPlayer(X3DGameActivity.this, resId, data);
                        play_dialog.show();
                    }
                });

                return null;
            }
        });
        // Reads VideoSystemPlayer's static state field, which all players share, so it reflects
        // whichever player last wrote it.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetVideoState", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc GetVideoState");
                return  String.valueOf(VideoSystemPlayer.state);
            }
        });

        // All eight keys are required; a missing one aborts with a log and no keyboard opens.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("ShowSoftInput", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                try {
                    JSONObject edit_info = new JSONObject(data);
                    String text = edit_info.getString("initialText");
                    int typeInt = edit_info.getInt("typeInt");
                    boolean correction = edit_info.getBoolean("correction");
                    boolean multiLine = edit_info.getBoolean("multiline");
                    boolean secure = edit_info.getBoolean("secure");
                    boolean isAlert = edit_info.getBoolean("alert");
                    String placeHolder = edit_info.getString("placeholder");
                    int keyboardType = edit_info.getInt("keyboardtype");
                    qdKeyBoardHelper.getInstance().qdKeyBoardOpen(text, typeInt, correction, multiLine, secure, isAlert, placeHolder, keyboardType);
                } catch (JSONException exception) {
                    Log.e(TAG, "JSON data parsing error in function: ShowSoftInput");
                    exception.printStackTrace();
                }
                return null;
            }
        });

        // Always answers "false".
        PlatformInterfaceManager.Instance().RegistPlatformFunc("QdkeyboardIsDone", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                return "false";
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("QdkeyboardGetText", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                return qdKeyBoardHelper.getInstance().GetText();
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("QdkeyboardSetText", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                qdKeyBoardHelper.getInstance().SetText(data);
                return null;
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("QdkeyboardIsActive", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                return  String.valueOf(qdKeyBoardHelper.getInstance().IsActive());
            }
        });

        // Only the exact strings "true" and "false" change the state; anything else, such as
        // "True", "1" or null, is ignored.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("QdkeyboardSetActive", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){

                if(data != null && (data.equals("true") || data.equals("false"))){
                    boolean active = Boolean.parseBoolean(data);
                    qdKeyBoardHelper.getInstance().SetActive(active);
                }
                
                return null;
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("QdKeyboardGetHeight", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                return String.valueOf(qdKeyBoardHelper.getInstance().GetHeight());
            }
        });

        // Answers "1" or "0", matching the private IsOpenObb that onCreate uses.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("IsOpenObb", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc IsOpenObb");
                if(obbHelper.IsOpenObb(mContext)) {
                    return "1";
                }
                else
                    return  "0";
            }
        });

        // Same lookup as the private GetSettingFlag: a missing key or a failed package lookup
        // gives "false".
        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetSettingFlag", new PlatformInterface() {
            public String PlatformFunc(String data, LuaCallback cb) {
                boolean value = false;
                try {
                    PackageManager pm = mContext.getPackageManager();
                    ApplicationInfo appInfo = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
                    value = appInfo.metaData.getBoolean(data);
                    Log.d("x3dgame", data + ": " + value);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                return String.valueOf(value);
            }
        });

        // Looks for an exact package-name match in the installed package list; from Android 11 on
        // that list only holds packages visible to this app, so a hidden package reports "false".
        PlatformInterfaceManager.Instance().RegistPlatformFunc("IsAppInstalled", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc IsAppInstalled");
                PackageManager pm = mContext.getPackageManager();
                List<PackageInfo> packages = pm.getInstalledPackages(0);
                if (packages!=null) {    
                    for (int i = 0; i < packages.size(); i++) {    
                        PackageInfo packageInfo = packages.get(i);    
                        if (packageInfo.packageName.equals(data)) {
                            return "true";
                        }
                    }    
                }    
                return "false";
            }
        });

        // Like ResizeJpegImage but with width and quality only: the callback receives the request
        // JSON and the crop result is returned as text, while a JSON error returns "false" without
        // calling the callback.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("CropJpegImage", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc CropJpegImage");
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String src_jpeg_file_path = jsonObject.getString("src_jpeg_file_path");
                    String dest_jpeg_file_path = jsonObject.getString("dest_jpeg_file_path");
                    Log.i(TAG, src_jpeg_file_path + "   " + dest_jpeg_file_path);

                    String ret = String.valueOf(ImagePickerHelper.cropJpegImage(src_jpeg_file_path, dest_jpeg_file_path, jsonObject.getInt("width"), jsonObject.getInt("quality")));
                    PlatformInterfaceManager.Instance().CallScriptFunc(cb.cbid, data);
                    return ret;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }
            }
        });

        // The three image-share handlers pass data, the image path, straight to ShareManager and
        // answer "true" unless that call throws, in which case they answer "false".
        PlatformInterfaceManager.Instance().RegistPlatformFunc("WechatMomentsImageShare", new PlatformInterface(){
            @Override
            public String PlatformFunc(String image_path, LuaCallback cb){
                try {
                    Log.i(TAG, "CallPlatformFunc WechatMomentsImageShare--->shareImage2WechatTimeline");
                    ShareManager.shareImage2WechatTimeline(mContext, image_path);
                    return "true";
                } catch (Exception e) {
                    e.printStackTrace();
                    return "false";
                }
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("WechatImageShare", new PlatformInterface(){
            @Override
            public String PlatformFunc(String image_path, LuaCallback cb){
                try {
                    Log.i(TAG, "CallPlatformFunc WechatImageShare--->shareImage2WechatFriends");
                    ShareManager.shareImage2WechatFriends(mContext, image_path);
                    return "true";
                } catch (Exception e) {
                    e.printStackTrace();
                    return "false";
                }
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("QQImageShare", new PlatformInterface(){
            @Override
            public String PlatformFunc(String image_path, LuaCallback cb){
                try {
                    Log.i(TAG, "CallPlatformFunc QQImageShare--->shareImage2QQFriends");
                    ShareManager.shareImage2QQFriends(mContext, image_path);
                    return "true";
                } catch (Exception e) {
                    e.printStackTrace();
                    return "false";
                }
            }
        });

        // Sends the literal TestMulteCallback.testCB through cb.toLua and returns "truelgy", or
        // "falselgy" if that throws.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("TestMulteCallback", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                try {
                    Log.i(TAG, "PlatformFunc TestMulteCallback");
                    cb.toLua("TestMulteCallback.testCB");
                    return "truelgy";
                } catch (Exception e) {
                    e.printStackTrace();
                    return "falselgy";
                }
            }
        });

        // The battery figures below each answer "-1" when the helper throws.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetBatteryCapacity", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc GetBatteryCapacity");
                try {
                    return String.valueOf(Unity3DHelper.getBatteryCapacity());
                } catch (Exception e) {
                    e.printStackTrace();
                    return "-1";
                }
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetBatteryElectricity", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc GetBatteryElectricity");
                try {
                    return String.valueOf(Unity3DHelper.getBatteryElectricity());
                } catch (Exception e) {
                    e.printStackTrace();
                    return "-1";
                }
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetBatteryVoltage", new PlatformInterface(){
            @Override
            public String PlatformFunc(String data, LuaCallback cb){
                Log.i (TAG, "CallPlatformFunc GetBatteryVoltage");
                try {
                    return String.valueOf(Unity3DHelper.getBatteryVoltage());
                } catch (Exception e) {
                    e.printStackTrace();
                    return "-1";
                }
            }
        });
    }

    /**
     * Two paths selected by isOverSea. When false, arr_permission and the code go to
     * PermissionActivityBaselib.requestPermission. When true, arr_permission is ignored and the
     * code alone picks a PermissionHelper check on the UI thread; a code with no matching case
     * does nothing.
     */
    private void requestPermissionWays(String[] arr_permission, int PermissionCallbackCode){
        Log.i (TAG, "requestPermissionWays.isOverSea:" + isOverSea);

        // 国内适配Android全系统权限请求的接口
        if(!isOverSea){
            PermissionActivityBaselib.requestPermission(
                    X3DGameActivity.this,
                    arr_permission, PermissionCallbackCode);
        }
        // 海外适配Android 6.0+权限请求的接口
        else{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (PermissionCallbackCode) {
                        // CAMERA and CAMERA_STORAGE share one check, as do the three
                        // storage-related codes, which also pass the code on to
                        // checkStoragePermission.
                        case PermissionCallback.CAMERA:
                        case PermissionCallback.CAMERA_STORAGE: {
                            PermissionHelper.checkCameraStoragePermission(mContext);
                            break;
                        }
                        case PermissionCallback.READ_PHONE_STATE: {
                            PermissionHelper.checkPhonePermission(mContext);
                            break;
                        }
                        case PermissionCallback.RECORD_AUDIO: {
                            PermissionHelper.checkRecordPermission(mContext);
                            break;
                        }
                        case PermissionCallback.WRITE_EXTERNAL_STORAGE:
                        case PermissionCallback.READ_EXTERNAL_STORAGE:
                        case PermissionCallback.PHOTO_STORAGE: {
                            PermissionHelper.checkStoragePermission(mContext, PermissionCallbackCode);
                            break;
                        }
                    }
                }
            });
        }

    }

    /**
     * Probes access by creating a temporary file in the OBB's directory. If that works and the
     * file is readable, it is deleted and nothing else happens. Any failure, including a null path
     * or one without "/" making the substring call throw, takes the permit and starts a
     * read-storage check whose READ_EXTERNAL_STORAGE result, handled in
     * onRequestPermissionsResult, returns it.
     */
    private void CheckObbPermissions(){
        Log.i(TAG, "CheckObbPermissions [1] Start to check obb permissions");
        String obbFilePath = obbHelper.GetObbPath(this);
        try {
            String obbPathWithoutFileName = obbFilePath.substring(0, obbFilePath.lastIndexOf("/"));
            File createObbTempFile4ReadWriteTest = File.createTempFile("obbReadWriteTest", ".txt", new File(obbPathWithoutFileName));
            Log.i(TAG, "CheckObbPermissions [2] obbReadWriteTest path : " + createObbTempFile4ReadWriteTest.getPath());

            if (!createObbTempFile4ReadWriteTest.canRead()) {
                throw new IOException("The obb need to apply reading permission.");
            }else {
                Log.i(TAG, "CheckObbPermissions [3] The obb do not need to apply reading permission.");
                createObbTempFile4ReadWriteTest.delete();
            }
        }catch (Exception exp){
            Log.e(TAG, "CheckObbPermissions [4] The obb exception:" + exp.getMessage());
            try {
                sp.acquire();
                // The flag is set only after the permit is held, and both are undone if starting
                // the check throws, so onCreate then takes the permit itself as in the normal
                // path.
                obbPerReleaseSP = true;
                PermissionHelper.checkReadStoragePermission(this);
            } catch (Exception exp1) {
                sp.release();
                obbPerReleaseSP = false;
                Log.e(TAG, "CheckObbPermissions [5] The obb permission applying error: " + exp1.getMessage());
            }
        }
    }

    /**
     * Routes results by request code: the camera and photo-library picks answer and clear their
     * stored callbacks, code 3 from TakePhoto's picker calls the TakePhoto script function by
     * name, and every other code goes to PlatformHelper.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        QLog.Log(TAG, "myonActivityResult: " + resultCode);

        switch(requestCode) {
            case ImagePickerHelper.REQUEST_CAMERA:{
                QLog.Log(TAG, ">>>>> onActivityResult: " + resultCode);
                boolean isSucceed = false;
                // A null or empty file name means no picture; isSucceed stays false, and a null
                // name leaves file_name out of the JSON because JSONObject.put with a null value
                // removes the key.
                String tmp_file_name = ImagePickerHelper.onPickFinishNew(requestCode, resultCode, data);
                QLog.Log(TAG, "Case ImagePicker.INTENT_TAKE_PICTURE -> tmp_file_name:" + tmp_file_name);
                if(tmp_file_name != null && tmp_file_name.length() > 0)
                    isSucceed = true;
                try {
                    // Without a stored callback no OpenCamera call is waiting, so the result is
                    // dropped; clearing the callback afterwards lets the next OpenCamera call
                    // store one without the repeat warning.
                    if(openCameraCB != null) {
                        JSONObject json1 = new JSONObject();
                        json1.put("isSucceed", isSucceed);
                        json1.put("file_name", tmp_file_name);
                        QLog.Log(TAG, "OpenCamera CallBack data:" + json1.toString());
                        PlatformInterfaceManager.Instance().CallScriptFunc(openCameraCB.cbid, json1.toString());
                        openCameraCB = null;
                    }
                } catch (JSONException e) {
                    QLog.Log(TAG, "Error:JSON data encapsulation exception in OpenCamera");
                    e.printStackTrace();
                }
            }
                break;
            case ImagePickerHelper.REQUEST_PHOTO_LIBRARY:{
                QLog.Log(TAG, ">>>>> onActivityResult: " + resultCode);
                boolean isSucceed = false;
                String tmp_file_name = ImagePickerHelper.onPickFinishNew(requestCode, resultCode, data);
                QLog.Log(TAG, "Case ImagePicker.INTENT_GET_PHOTO -> tmp_file_name:" + tmp_file_name);
                if(tmp_file_name != null && tmp_file_name.length() > 0)
                    isSucceed = true;
                try {
                    if(openPhotoLibraryCB != null) {
                        JSONObject json1 = new JSONObject();
                        json1.put("isSucceed", isSucceed);
                        json1.put("file_name", tmp_file_name);
                        QLog.Log(TAG, "OpenCamera CallBack data:" + json1.toString());
                        PlatformInterfaceManager.Instance().CallScriptFunc(openPhotoLibraryCB.cbid, json1.toString());
                        openPhotoLibraryCB = null;
                    }
                } catch (JSONException e) {
                    QLog.Log(TAG, "Error:JSON data encapsulation exception in OpenPhotoLibrary");
                    e.printStackTrace();
                }
            }
            break;
            case 3:
                QLog.Log(TAG, ">>>>> onActivityResult: " + resultCode);
                boolean isFileNameExist = false;
                // The picker returns the name in the fileName extra; the script receives
                // isFileNameExist rather than isSucceed.
                String tmp_file_name = data.getStringExtra("fileName");
                QLog.Log(TAG, "Case ImagePicker.PHOTORESOULT -> tmp_file_name:" + tmp_file_name);
                if(tmp_file_name != null && tmp_file_name.length() > 0)
                    isFileNameExist = true;

                try {
                    JSONObject json1 = new JSONObject();
                    json1.put("isFileNameExist", isFileNameExist);
                    json1.put("file_name", tmp_file_name);
                    QLog.Log(TAG, "TakePhoto CallBack data:" + json1.toString());
                    PlatformInterfaceManager.Instance().CallScriptFunc("TakePhoto", json1.toString());
                }catch (JSONException e) {
                    QLog.Log(TAG, "Error:JSON data encapsulation exception in TakePhoto");
                    e.printStackTrace();
                }
                break;

            default:
                {
                    // Codes not handled here belong to PlatformHelper, which gets them unchanged.
                    PlatformHelper.onActivityResult(requestCode,resultCode,data);
                }
                break;
        }
    }

    /**
     * Shown when CheckIllegalApp finds a match: the dialog cannot be cancelled, and its only
     * button ends the process with System.exit(0), so the return after it never runs.
     */
    private Runnable FindIllegalAppHandler = new Runnable() {
        @Override
        public void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(getString(ResUtil.getString(mContext,"x3dgameactivity_checkcheat")));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(ResUtil.getString(mContext,"x3dgameactivity_sure")), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    System.exit(0);
                    return ;
                }
            });
            builder.create().show();
        }
    };

    /**
     * Resolves a content URI to the path in its DATA column. A null uri returns null, a null
     * cursor throws IllegalArgumentException, and any row count other than exactly one leaves the
     * result null. The cursor is closed in finally even when the column lookup throws.
     */
    private String getFilePathByContentResolver(Context context, Uri uri) {
        Log.i (TAG, "CallPlatformFunc getFilePathByContentResolver");
        String filePath = null;
        if (uri == null) {
            return null;
        }
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            throw new IllegalArgumentException("Query on " + uri + " returns null result.");
        }
        try {
            if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } finally {
            cursor.close();
        }
        return filePath;
    }

    /**
     * Decodes the file and then deletes it, so the source is consumed even when decoding returns
     * null; a missing file or an exception yields null.
     */
    private Bitmap getDiskBitmap(String pathString)
    {
        Bitmap bitmap = null;
        try
        {
            File file = new File(pathString);
            if (file.exists())
            {
                bitmap = BitmapFactory.decodeFile(pathString);
                file.delete();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Matches each '#'-separated fragment as a substring of installed package names: "foo#bar"
     * against a list containing com.example.footool makes one CatchIllegalApp call with "foo" and
     * returns true. Only the first matching package per fragment is reported; exceptions are
     * logged and give false.
     */
    private boolean isRunningIllegalApp(String data) {
        boolean bIsRun = false;
        String[] contain_array = data.split("#");
        try {
            if (contain_array.length > 0) {
                boolean bIsRunIllegalPro = false;

                ArrayList<String> pkList = getPkgList();
                for (String cont : contain_array) {
                    for (int count = 0; count < pkList.size(); count++) {
                        String pkgName = pkList.get(count);
                        if (pkgName.contains(cont)) {
                            bIsRunIllegalPro = true;
                            PlatformInterfaceManager.Instance().CallScriptFunc("CatchIllegalApp", cont);
                            break;
                        }
                    }
                }
                bIsRun = bIsRunIllegalPro;
            }
        }catch (Exception e) {
            Log.e(TAG, "isRunningIllegalApp error : " + Arrays.toString(e.getStackTrace()));
        }
        return bIsRun;
    }

    /**
     * Runs the shell command pm list packages and keeps each line that starts with "package:",
     * ignoring case, and has something after it: "package:com.example.app" becomes
     * "com.example.app". Any failure, including a failed exec, returns whatever was gathered so
     * far, possibly an empty list.
     */
    private ArrayList<String> getPkgList() {
        ArrayList<String> pkgList = new ArrayList<String>();

        try {
            Process proc = Runtime.getRuntime().exec("pm list packages");
            BufferedReader bf = new BufferedReader(new InputStreamReader(
                    proc.getInputStream(), "utf-8"));

            String line = null;
            line = bf.readLine();

            while (line != null) {
                line = line.trim();
                // length > 8 guarantees the eight-character prefix exists and at least one
                // character follows it before substring is called.
                if (line.length() > 8
                        && line.substring(0, 8).equalsIgnoreCase("package:")) {
                    String pkgName = line.substring(8).trim();
                    if (!TextUtils.isEmpty(pkgName)) {
                        pkgList.add(pkgName);
                    }
                }
                line = bf.readLine();
            }

            bf.close();
            proc.destroy();
        }catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return pkgList;
    }

    /**
     * The mContext parameter shadows the field. Returns "true" only for a running service whose
     * class name equals serviceName exactly and whose uid is this app's, so a same-named service
     * in another app does not count; Integer.MAX_VALUE leaves the service list uncapped.
     */
    private String IsServiceWork(Context mContext,String serviceName) {
        Log.i (TAG, "CallPlatformFunc IsServiceWork");
        ActivityManager myAM = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> myList = myAM.getRunningServices(Integer.MAX_VALUE);
        if (myList.size() <= 0) {
            return "false";
        }
        int appUid = android.os.Process.myUid();
        for (ActivityManager.RunningServiceInfo info : myList) {
            String sName = info.service.getClassName();
            if ((info.uid == appUid) && sName.equals(serviceName)) {
                return "true";
            }
        }
        return "false";
    }

    /**
     * Last answer of PushServiceIsWork; nothing else writes it.
     */
    private String isServiceWork = "false";
    private boolean isOverSea = false;
    /**
     * Shows the BackDialog singleton through the framework fragment manager under the tag
     * BackgroundDialog, passing the package name as the packname argument; CloseSplashDialog later
     * sets its allow-close flag.
     */
    private void setDialogBackground(){
        Bundle bundle = new Bundle();
        bundle.putString("packname", getPackageName());
        BackDialog dialog = BackDialog.getInstance();
        dialog.setArguments(bundle);
        dialog.show(getFragmentManager(), "BackgroundDialog");
    }

    /**
     * Selects which permission path requestPermissionWays uses. The default is false, the
     * domestic path.
     */
    public void setOverSea(boolean overSea) {
        isOverSea = overSea;
    }

    /**
     * ScreenCapture checks this on the UI thread before each capture.
     */
    public boolean isScreenCaptureReady() {
        return ScreenCaptureForUnity.isReady();
    }

    /**
     * Written once by the loader thread; null when OBB is off, the file is absent or opening
     * failed, which readObbBytes checks first.
     */
    private ZipResourceFile expansionFile;

    /**
     * Returns null unless obbHelper gives a non-null path naming a regular file, so a directory or
     * a missing file yields null; an IOException from ZipResourceFile propagates, since the method
     * declares it.
     */
    private ZipResourceFile getAPKExpansionFiles(Context ctx) throws IOException {
        String obbFilePath = obbHelper.GetObbPath(ctx);
        if(obbFilePath != null){
            File obbFilePathObj = new File(obbFilePath);
            if (obbFilePathObj.isFile()) {
                return new ZipResourceFile(obbFilePath);
            }
            else
                return null;
        }
        return null;
    }

    /**
     * 1 when obbHelper reports OBB enabled, else 0; onCreate compares the result with 1.
     */
    private int IsOpenObb() {
        if(obbHelper.IsOpenObb(this)) {
            return 1;
        }
        else
            return 0;
    }

    /**
     * Reads a boolean from the application's manifest meta-data; an absent key gives false, and so
     * does a failed package lookup.
     */
    private boolean GetSettingFlag(String key) {
        boolean value = false;
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            value = appInfo.metaData.getBoolean(key);
            Log.d("x3dgame", key + ": " + value);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Both asset readers delegate to Unity3DHelper and log the same text, so the log does not tell
     * them apart.
     */
    public byte[] ReadBytesFromAssets(String filePath)
    {
        Log.i(TAG, "CallPlatformFunc ReadBytesFromAssets path: "+filePath);
        return Unity3DHelper.readBytesFromAssets(filePath);
    }

    public byte[] ReadBytesFromAssets4K(String filePath)
    {
        Log.i(TAG, "CallPlatformFunc ReadBytesFromAssets path: "+filePath);
        return Unity3DHelper.readBytesFromAssets4K(filePath);
    }

    /**
     * Single permit that gates OBB reads. When OBB is enabled, onCreate takes it before the loader
     * thread starts (or, while the OBB permission request holds it, the loader takes it once the
     * result returns it), and the loader returns it in its finally block. Readers that arrive in
     * between block on it until the expansion file has been opened.
     */
    final Semaphore sp = new Semaphore(1);
    /**
     * Set by the loader when it finishes, whether or not the file opened; after that, readers skip
     * the semaphore.
     */
    private boolean isObbUnZip = false;
    /**
     * Reads a whole entry into memory in 4096-byte chunks. Every "/assetbundle" in the path
     * becomes "assetbundle", so "/assetbundle/ui.ab" is looked up as "assetbundle/ui.ab". An
     * IOException is printed and gives null.
     */
    private byte[] readObbBytes(String filePath)
    {
        if(expansionFile == null){
            Log.e(TAG,"ReadObbBytesFromAssets4K: expansionFile is null");
            return null;
        }
        filePath = filePath.replace("/assetbundle","assetbundle");
        byte [] ret = null;
        try (InputStream is = expansionFile.getInputStream(filePath)) {
            byte[] buffer = new byte[4096];
            int length = 0;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((length = is.read(buffer, 0, 4096)) != -1)
            {
                baos.write(buffer, 0, length);
            }
            ret = baos.toByteArray();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Once isObbUnZip is true, reads go straight to readObbBytes. Before that a reader waits for
     * the permit and hands it back at once, so it only blocks until loading ends and readers never
     * hold the permit while reading. With OBB disabled the permit is never taken, so the call
     * returns immediately and readObbBytes yields null.
     */
    public byte[] ReadObbBytesFromAssets4K(String filePath) {
        if(isObbUnZip)
        {
            return readObbBytes(filePath);
        }

        Log.d("x3dgame", "obb ReadObbBytesFromAssets4K while look Start" + filePath);
        try {
            sp.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d("x3dgame", "obb ReadObbBytesFromAssets4K while look End" + filePath);

        // Releasing at once lets the next waiting reader through; the permit only signals that
        // loading is over.
        sp.release();

        return readObbBytes(filePath);
    }

    /**
     * This class's own codes are handled first; afterwards every result, including those codes,
     * still goes to PermissionCallback.getPermissions and PlatformHelper.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(TAG, String.format("onRequestPermissionsResult --> requestCode = %s", requestCode));
        try {
            QLog.Log(TAG, String.format("onRequestPermissionsResult --> requestCode = %s", requestCode));
        }catch (Exception e) {
            Log.i(TAG, e.getMessage());
            e.printStackTrace();
        }
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE:
                // Only the first grant result is checked, since UpdatePhoto asks for one
                // permission per request.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "UpdatePhoto REQUEST_PERMISSION_WRITE is Agreed");
                    saveScreenShot(screenShotPath,screenShotCb);
                }
                else{
                    Log.d(TAG, "UpdatePhoto REQUEST_PERMISSION_WRITE is Deny");
                    PlatformInterfaceManager.Instance().CallScriptFunc(screenShotCb.cbid, "false");
                    Toast.makeText(mContext, mContext.getString(ResUtil.getString(mContext,"permission.WRITE_EXTERNAL_STORAGE.denied")),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case  REQUEST_PERMISSION_IMAGE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "UpdatePhoto REQUEST_PERMISSION_IMAGE is Agreed");
                    saveScreenShot(screenShotPath,screenShotCb);
                }
                else{
                    Log.d(TAG, "UpdatePhoto REQUEST_PERMISSION_IMAGE is Deny");
                    PlatformInterfaceManager.Instance().CallScriptFunc(screenShotCb.cbid, "false");
                    Toast.makeText(mContext, mContext.getString(ResUtil.getString(mContext,"permission.WRITE_EXTERNAL_STORAGE.denied")),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            // obb读取权限申请结果
            case PermissionCallback.READ_EXTERNAL_STORAGE:
                // The permit is returned whatever the user chose, so the loader proceeds either
                // way; the flag ensures it is returned once and only for the request
                // CheckObbPermissions started.
                if(obbPerReleaseSP){
                    sp.release();
                    obbPerReleaseSP = false;
                    Log.i(TAG, "onRequestPermissionsResult [1] The obb reading permissions has acquired.");
                }
                break;
            default:
                break;
        }
        //调用回调函数
        PermissionCallback.getPermissions(this, requestCode, permissions, grantResults);
        // 调用平台函数
        PlatformHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Next number for pcm2arm's output file names; starts at 0 for each activity instance.
     */
    private int mRecordFileCount = 0;
    /**
     * Request codes used only by UpdatePhoto, the first below API 33 and the second from 33 on;
     * onRequestPermissionsResult matches them to resume or refuse the save.
     */
    private final int REQUEST_PERMISSION_WRITE = 88888;
    private final int REQUEST_PERMISSION_IMAGE = 88889;

    /**
     * Pending callback of the last OpenCamera call; onActivityResult answers and clears it, as it
     * does openPhotoLibraryCB for the photo library.
     */
    private LuaCallback openCameraCB = null;
    private LuaCallback openPhotoLibraryCB = null;
    private boolean isNeedUpdate = false;

    /**
     * Set to "true" at the start of each UpdatePhoto call and to "false" when a permission request
     * was needed; only UpdatePhoto reads it.
     */
    private String saveScreenShot = "true";
    /**
     * Callback and path of the last UpdatePhoto call, kept so onRequestPermissionsResult can
     * finish or refuse the save after the user answers.
     */
    private LuaCallback screenShotCb = null;
    private String screenShotPath = "";

    /**
     * True while a read-storage request started by CheckObbPermissions holds the permit; onCreate
     * reads it to decide which thread takes the permit, and the permission result clears it when
     * returning the permit.
     */
    private boolean obbPerReleaseSP = false;

    /**
     * Runs on the UI thread. A missing file only logs, and cb gets no answer. Above API 28 the
     * image is decoded and handed to saveImageToGallery2, which answers cb; on API 28 and lower
     * the bytes are copied to gamestudio/pictures/<yyyyMMddHHmmss>.png under external storage and
     * a media scan is broadcast. An empty cb.cbid means a toast instead of a callback.
     */
    private void saveScreenShot(String data, LuaCallback cb)
    {
        X3DGameActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FileInputStream fis = null;
                FileOutputStream fos = null;
                try {
                    File file = new File(data);

                    if (!file.exists())
                    {
                        Log.e(TAG, "updatePhoto file not found = " + data);
                    }else {
                        File file2 = new File(Environment.getExternalStorageDirectory().getCanonicalPath()+ "/gamestudio/pictures");
                        if(!file2.exists()){
                            file2.mkdirs();
                        }
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                        Date date = new Date(System.currentTimeMillis());
                        String newPath =Environment.getExternalStorageDirectory().getCanonicalPath()+ "/gamestudio/pictures/" + simpleDateFormat.format(date) + ".png";
                        Log.i(TAG, "newFilePath: " + newPath);
                        fis = new FileInputStream(data);
                        // P is API 28, so only API 29 and later take the media-store path.
                        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
                        {
                            Bitmap bitmap = BitmapFactory.decodeStream(fis);
                            saveImageToGallery2(mContext,bitmap,cb.cbid);
                            fis.close();
                        }
                        else {
                            fos = new FileOutputStream(newPath);
                            byte[] buffer = new byte[1024];
                            int len = 0;
                            // Copies in 1024-byte chunks until read returns -1 at end of file.
                            while (-1 != (len = fis.read(buffer))) {
                                fos.write(buffer, 0, len);
                            }
                            fis.close();
                            fos.flush();
                            fos.close();

                            File file1 = new File(newPath);
                            Uri contentUri = Uri.fromFile(file1);
                            Log.i(TAG, "contentUri: " + contentUri);

                            if (contentUri == null){
                                Log.e(TAG, "contentUri == null");
                                PlatformInterfaceManager.Instance().CallPlatformFunc("UpdatePhoto_old", data,null);
                                return;
                            }

                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            mediaScanIntent.setData(contentUri);
                            mContext.sendBroadcast(mediaScanIntent);

                            if (isStringEmptyOrNull(cb.cbid)) {
                                Toast.makeText(mContext, getString(ResUtil.getString(mContext, "x3dgameactivity_screenshot")), Toast.LENGTH_SHORT).show();
                            } else {
                                PlatformInterfaceManager.Instance().CallScriptFunc(cb.cbid,"true");
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception that reaches here answers "false" to the callback, or shows
                    // the failure toast when there is no callback id.
                    if (isStringEmptyOrNull(cb.cbid)) {
                        Toast.makeText(mContext, getString(ResUtil.getString(mContext, "x3dgameactivity_screenshot_fail")), Toast.LENGTH_SHORT).show();
                    } else {
                        PlatformInterfaceManager.Instance().CallScriptFunc(cb.cbid,"false");
                    }
                    e.printStackTrace();
                } finally {
                    // Closing again after the success path's own close does nothing.
                    try {
                        if (fis != null) fis.close();
                        if (fos != null) fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * An empty or null callback id means there is no script callback, so the save paths show a
     * toast instead.
     */
    public  static boolean isStringEmptyOrNull(String _callid){
        return _callid == null || _callid.length()==0;
    }
    /**
     * Inserts a row into the external images collection named gamestudio_<yyyyMMdd-HHmmss>.png,
     * typed image/png, with added and modified times set, then writes the PNG through the returned
     * URI and reports the outcome to the callback or as a toast.
     */
    private void saveImageToGallery2(Context context, Bitmap bitmap, String callbackId) {
        Long originTime = System.currentTimeMillis();
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String saveName = String.format("gamestudio_%s.png", sf.format(new Date(originTime)));

        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, saveName);
        contentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
        // The media store keeps these times in seconds, so milliseconds are divided by 1000:
        // 12345678 ms becomes 12345.
        contentValues.put(MediaStore.Images.ImageColumns.DATE_ADDED, originTime / 1000);
        contentValues.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, originTime / 1000);

        ContentResolver resolver = context.getContentResolver();
        final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        Uri uri = resolver.insert(contentUri, contentValues);

        try {
            // The stream is closed by try-with-resources before the scan broadcast; a false result
            // from compress is turned into an IOException so it takes the same cleanup path as a
            // write failure.
            try (OutputStream os = resolver.openOutputStream(uri)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                    throw new IOException("Failed to compress");
                }
            }
            //notify to media center update
            Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri);
            mContext.sendBroadcast(scannerIntent);
            if (isStringEmptyOrNull(callbackId)) {
                Toast.makeText(mContext, getString(ResUtil.getString(mContext,"x3dgameactivity_screenshot")), Toast.LENGTH_SHORT).show();
            } else {
                PlatformInterfaceManager.Instance().CallScriptFunc(callbackId, "true");
            }

            contentValues.clear();
        } catch (IOException e) {
            // The inserted row is deleted on failure so no empty entry stays in the gallery, then
            // the caller gets "false" or the failure toast.
            resolver.delete(uri, null, null);
            Log.i(TAG, e.toString());
            if (isStringEmptyOrNull(callbackId)) {
                Toast.makeText(mContext, getString(ResUtil.getString(mContext,"x3dgameactivity_screenshot_fail")), Toast.LENGTH_SHORT).show();
            } else {
                PlatformInterfaceManager.Instance().CallScriptFunc(callbackId, "false");
            }
        }
    }
}
