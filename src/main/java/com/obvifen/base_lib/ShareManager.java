package com.obvifen.base_lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;

/**
 * Shares an image file straight to a chat app's own share screen through a system ACTION_SEND.
 * When the app is not installed, startActivity throws ActivityNotFoundException to the caller.
 */
public class ShareManager {
    private static final String TAG = "ShareManager";

    /** WeChat's "share to Moments" screen. */
    public static void shareImage2WechatTimeline(Context context, String imagePath) {
        shareImage(context, imagePath, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
    }

    /** WeChat's "send to a chat" screen. */
    public static void shareImage2WechatFriends(Context context, String imagePath) {
        shareImage(context, imagePath, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
    }

    /** QQ's "send to a friend" screen. */
    public static void shareImage2QQFriends(Context context, String imagePath) {
        shareImage(context, imagePath, "com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
    }

    private static void shareImage(Context context, String imagePath, String pkg, String activity) {
        Log.i(TAG, "share " + imagePath + " to " + pkg + "/" + activity);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setComponent(new ComponentName(pkg, activity));
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
