/*
 * Shows a full-screen splash fragment that cycles through up to five drawables and closes only
 * when the cycle has ended and outside code has allowed it. When the inflated layout holds the
 * splash ImageView, onCreateView starts a Timer whose task advances one image per tick on a
 * background thread and posts each image to the UI thread. The last tick sets splashFinishedFlag
 * and setAllowCloseFlag sets the other flag; whichever comes second triggers the dismiss. Without
 * the splash view, setAllowCloseFlag(true) closes at once, and every close path clears the static
 * instance.
 */
package com.obvifen.x3dgame;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BackDialog extends DialogFragment {
    static final String TAG = "BackDialog";

    /**
     * Cleared by each close, so a getInstance call after a close yields a new fragment.
     */
    private static BackDialog instance;
    public static BackDialog getInstance(){
        if(instance == null){
            instance = new BackDialog();
        }
        return  instance;
    }

    // Looping splash, set max limit
    static final int MAX_SPLASH_SIZE = 5;
    // Looping splash, show time
    static final int SINGLE_SPLASH_SHOW_TIME = 1500;
    /**
     * Milliseconds per image when two or more are found; a single image uses
     * SINGLE_SPLASH_SHOW_TIME.
     */
    static final int MULTI_SPLASH_SHOW_TIME = 3000;

    /**
     * Index of the next image to show; it is read and advanced only by the timer task.
     */
    private int splashIndex = 0;
    private int showTime = SINGLE_SPLASH_SHOW_TIME;
    private Timer splashTimer = null;
    private TimerTask splashTask = null;
    private List<Drawable> splashDrawableList = null;

    /**
     * Both flags must be true for closeIfAllowed to dismiss; forceClose sets both.
     */
    private Boolean allowCloseFlag = false;
    private Boolean splashFinishedFlag = false;

    private boolean isAloneSplash = false; // BackDialog without splash

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry packname, which names the package searched for MyDialogStyle
        // and for the layout.
        String packname = getArguments().getString("packname");
        setStyle(DialogFragment.STYLE_NORMAL,
                getResources().getIdentifier("MyDialogStyle", "style", packname));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            //set immersive, Screen full, fit hole
            Window window = getDialog().getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            WindowManager.LayoutParams attributes = window.getAttributes();
            // On API 28 and later the window also draws into the display cutout along the short
            // edges.
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
            int option = window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            window.getDecorView().setSystemUiVisibility(option);
        }


        String packname = getArguments().getString("packname");
        View view = inflater.inflate(getResources().getIdentifier("backgrounddialog", "layout", packname), null);
        try {
            ImageView splash = view.findViewById(getViewId(getContext(), "qd_iv_splash"));
            // A layout without qd_iv_splash takes the no-splash path, which inflates and returns a
            // second copy of the layout.
            if (splash == null){
                this.isAloneSplash = true;
                return onCreateViewForAloneSplash(inflater, container, savedInstanceState);
            }
            else {
                this.isAloneSplash = false;
                // Start to Show Looping Splash
                startSplash(getContext(), splash);
            }
        }  catch (Exception e) {
            Log.e(TAG, "Show splash image error:" + e.getMessage());
            e.printStackTrace();
            forceClose();
        }
        return  view;
    }



    public View onCreateViewForAloneSplash(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            //set immersive, Screen full, fit hole
            getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            WindowManager.LayoutParams attributes = getDialog().getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getDialog().getWindow().setAttributes(attributes);
            int option = getDialog().getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getDialog().getWindow().getDecorView().setSystemUiVisibility(option);
        }


        String packname = getArguments().getString("packname");
        View view = inflater.inflate(getResources().getIdentifier("backgrounddialog", "layout", packname), null);
        return  view;
    }

    // Start Splash Looper
    private void startSplash(Context context, ImageView splash) {
        Log.i(TAG, "Start show splash");
        // Get all splash drawable file and add to list
        this.loadAllSplashDrawable();

        // With no drawables no timer is made, so the dialog closes now rather than waiting for a
        // finish that would never come.
        if(splashDrawableList.isEmpty()) {
            Log.i(TAG, "SplashDrawableList is empty");
            this.forceClose();
            return;
        }

        // Set default value
        splashIndex = 0;
        allowCloseFlag = false;
        splashFinishedFlag = false;

        // Set show time
        if(splashDrawableList.size() == 1) {
            showTime = SINGLE_SPLASH_SHOW_TIME;
        } else {
            showTime = MULTI_SPLASH_SHOW_TIME;
        }
        Log.i(TAG, "Splash showTime: " + showTime);


        // Update splash bg by timer
        splashTimer = new Timer();
        splashTask = new TimerTask() {
            @Override
            public void run() {
                updateSplashImageOrFinish(splash);
            }
        };
        // The first run has no delay, so the first image appears as soon as the timer thread runs.
        splashTimer.schedule(splashTask, 0, showTime);
    }

    private void loadAllSplashDrawable() {
        // Init list
        splashDrawableList = new ArrayList<>();

        // Max 5 splash
        for (int i = 0; i < MAX_SPLASH_SIZE; i++) {
            String drawableName = "splash";
            if(i != 0) {
                drawableName += i;
            }

            int drawableId = this.getDrawableId(getContext(), drawableName);
            if(drawableId == 0) {
                continue;
            }

            // Get drawable
            Drawable drawable = getResources().getDrawable(drawableId, null);

            // Add to list
            splashDrawableList.add(drawable);
        }

        Log.i(TAG, "SplashDrawableList size: " + splashDrawableList.size());
    }

    private void updateSplashImageOrFinish(ImageView splashView) {
        try {
            // Check size
            if(splashIndex < splashDrawableList.size()) {
                Log.i(TAG, "Prepare to show splash index: " + splashIndex);

                // Get drawable
                Drawable d = splashDrawableList.get(splashIndex);
                splashIndex++;

                //Need to run on UI thread
                this.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        splashView.setBackground(d);
                    }
                });

            } else {
                this.onSplashFinished();
            }
        } catch (Exception e) {
            Log.e(TAG, "UpdateSplashImageOrFinish error: " + e.getMessage());
            e.printStackTrace();
            this.forceClose();
        }
    }

    // Stop timed task, try to close
    private synchronized void onSplashFinished() {
        Log.i(TAG, "OnSplashFinished");
        if(splashTask != null) {
            splashTimer.cancel();
        }
        splashTimer = null;
        splashTask = null;
        splashFinishedFlag = true;
        this.closeIfAllowed();
    }

    // Allow close and try
    public synchronized void setAllowCloseFlag(Boolean _allowCloseFlag) {
        if (this.isAloneSplash && _allowCloseFlag ) {
            this.forceClose();// Force close if there is no splash
            return;
        }
        this.allowCloseFlag = _allowCloseFlag;
        Log.i(TAG, "Set allowCloseFlag: " + allowCloseFlag);
        this.closeIfAllowed();
    }

    private void closeIfAllowed () {
        if (allowCloseFlag && splashFinishedFlag) {
            // dismissAllowingStateLoss lets this close run even after the activity has saved its
            // state.
            this.dismissAllowingStateLoss();
            instance = null;
            Log.i(TAG, "Splash closed");
        }
    }

    // Force close
    private void forceClose() {
        if(splashTask != null) {
            splashTimer.cancel();
        }
        splashTimer = null;
        splashTask = null;
        allowCloseFlag = true;
        splashFinishedFlag = true;
        this.dismissAllowingStateLoss();
        instance = null;
        Log.i(TAG, "Force close");
    }

    /**
     * Both lookups search the Context's package, which may differ from packname, and return 0 when
     * the name is absent.
     */
    private int getViewId(Context context, String viewName) {
        return context.getResources().getIdentifier(
                viewName,
                "id",
                context.getPackageName());
    }

    private int getDrawableId(Context context, String drawableName) {
        return context.getResources().getIdentifier(
                drawableName,
                "drawable",
                context.getPackageName());
    }
}
