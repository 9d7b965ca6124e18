/*
 * Records recent logcat output to a file when the app crashes, then passes the crash on to the
 * handler that was installed before. `init` must run first: it installs this object as the
 * process-wide default handler, fixes the log path, renames the previous run's log to
 * `last_logcat.log` and creates the target directory. On a crash, `uncaughtException` calls
 * `SaveCrashLogcat`, which appends a separator and runs `logcat` to dump the last lines into that
 * path, waiting for it to finish before chaining to the saved handler. One shared instance comes
 * from a lazily loaded holder class.
 */
package com.obvifen.base_lib.log.logcat;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.obvifen.base_lib.log.logcat.helpers.RuntimeHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class QdLogcatCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "QdLogcatCrashHandler";

    private Context mContext;
    private File file;
    /**
     * Passed to logcat's `-t`, so only the most recent 500 buffered lines are dumped.
     */
    private static final int MAX_LINES = 500; // 你可以根据需要调整这个值
    /**
     * Kept from the last dump so `destroy` can stop that process.
     */
    private Process logcatProcess;
    private String logcatPath;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private QdLogcatCrashHandler() {
    }

    /**
     * The JVM loads this nested class only on the first `getInstance` call, and class
     * initialization runs once, so every caller gets the same instance.
     */
    private static class holder {
        private static final QdLogcatCrashHandler instance = new QdLogcatCrashHandler();
    }

    public static QdLogcatCrashHandler getInstance() {
        return holder.instance;
    }

    public void init(Context context) {
        mContext = context;
        // Read before the set below, so the previous handler is kept and can be chained to. A
        // second init in the same process keeps that handler instead of chaining to itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        //注册线程异常捕获监听
        Thread.setDefaultUncaughtExceptionHandler(this);
        // Built from `GetSdcardRootPath`, which ends in "/", so the name is appended directly.
        logcatPath = GetSdcardRootPath(context) + "x3dgame_logcat.log";
        file = new File(logcatPath);
        //备份上次异常 logcat
        String lastpath = GetSdcardRootPath(context) + "last_logcat.log";
        File lastfile = new File(lastpath);
        // The old backup is removed first so the rename below has a free target.
        if (lastfile.exists()) {
            lastfile.delete();
        }
        if (file.exists()) {
            file.renameTo(new File(lastpath));
        } else {
            // Only reached when no log exists yet; the directory must exist before logcat can
            // write a file into it.
            File parentDir = new File(file.getParent());
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }
        }
    }



    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Runs before chaining because the default handler usually ends the process.
        SaveCrashLogcat();
        //调用系统默认的异常处理方式，系统输出崩溃信息，并会kill应用
        if (mDefaultHandler != null ) {
            // 调用默认处理器
            mDefaultHandler.uncaughtException(thread, throwable);
        }
    }


    private void SaveCrashLogcat() {
        // `-d` dumps the buffer and exits instead of streaming, which lets `waitFor` return; `-f`
        // writes into the file the separator was just appended to.
        ArrayList<String> commandLine = new ArrayList<>(Arrays.asList(new String[]{
                "logcat", "-v", "time", "-d", "-t", Integer.toString(MAX_LINES),
                "-f", logcatPath
        }));



        try {
            // 以追加模式打开文件
            FileOutputStream fos = new FileOutputStream(file, true);
            // 写入分隔字符串
            String separator = "\n\n--------------------------------------------------------------------------- logcat -----------------------------------------------------------------\n\n";
            fos.write(separator.getBytes());
            fos.flush();
            // The stream is closed before logcat starts, so the separator is on disk ahead of the
            // dump.
            fos.close();

            logcatProcess = RuntimeHelper.exec(commandLine);
            // Blocks the crashing thread until the dump is complete.
            logcatProcess.waitFor();
            Log.i(TAG,"SaveCrashLogcat to : "+logcatPath);
        } catch (IOException | InterruptedException e) {
            // A failed dump is only logged; the crash is still forwarded afterwards.
            Log.e(TAG,"SaveCrashLogcat failed : "+e.getMessage());
        }


    }

    private void destroy() {
        if (logcatProcess != null) {
            RuntimeHelper.destroy(logcatProcess);
        }
    }


    /**
     * Returns the external files dir (or the internal one when external storage is unavailable
     * or read-only) plus "Documents/", always ending in "/". For example, "/x/files" becomes
     * "/x/files/Documents/".
     */
    public String GetSdcardRootPath(Context context) {
        // With no context there is no directory, so an empty prefix is returned.
        if (context == null) {
            return "";
        }

        File folder = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {//检查sdcard是否可用
            folder = context.getExternalFilesDir(null);
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // Read-only external storage cannot take the log, so it uses the same internal
            // directory as the unavailable case.
            folder = context.getFilesDir();
        } else {
            folder = context.getFilesDir();
        }

        String path = folder.getAbsolutePath();
        String newPath = path;
        if (!(path.endsWith("/"))) {
            newPath += "/";
        }

        newPath += "Documents/";

        return newPath;
    }


}
