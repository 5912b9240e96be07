/*
 * Posts, updates and cancels status-bar notifications through the system NotificationManager, and
 * every notification opens the one PendingIntent built in the constructor. The base and media
 * notifications are kept in fields, so updateBN can re-post the base one with new text, while the
 * clear methods cancel the fixed IDs 110 and 119. A static helper, needing no instance, asks the
 * ActivityManager whether this app's process is ranked as background.
 */
package com.torvilio.version.update;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.RemoteViews;

import com.torvilio.R;

import java.util.List;

/** 
 * 用于显示通知信息<br> 
 */  
public class NotificationUtil {  
    /**
     * Set by createBaseNotification and reused by updateBN, so updateBN fails until
     * createBaseNotification has run once.
     */
    private Notification baseNF;  
    private Notification mediaNF;  
    /**
     * Fixed IDs used by updateBN, clearBN and clearMN; the create methods post under the caller's
     * id, so those calls reach them only if the caller passed 110 or 119.
     */
    private int Notification_ID_BASE = 110;  
    private int Notification_ID_MEDIA = 119;  
    private NotificationManager nm;  
    private Context mContext;  
    private static final int DOWNLOAD = 1;  
  
    private PendingIntent pd;  
  
    /**
     * The PendingIntent's request code is the intent's taskId, so each task's notification opens
     * its own task rather than sharing the first one's extras.
     */
    public <T>NotificationUtil(Context ctx, Intent intent) {  
        this.mContext = ctx;  
        nm = (NotificationManager) mContext.  
                getSystemService(Context.NOTIFICATION_SERVICE);  
          
        // A missing taskId extra gives request code 0, so all such callers share one
        // PendingIntent, and FLAG_UPDATE_CURRENT overwrites its extras with the newest intent's.
        pd = PendingIntent.getActivity(mContext, intent.getIntExtra("taskId", 0), intent, PendingIntent.FLAG_UPDATE_CURRENT);  
    }  
  
    /** 
     * 用来创建一个提示到 statusbar 的通知 
     *  
     * @param id 
     *            通知的唯一标识 此标识后续用来操作该条通知 
     * @param title 
     *            这是指定显示在 statusbar 的 title[这是一个 CharSequence] 
     * @param comments 
     *            这是指定显示在 statusbar 的内容 
     * */  
    public void createBaseNotification(int id, String title, String comments) {  
        // A fresh Notification on each call, so defaults and flags from an earlier call do not
        // carry over.
        baseNF = new Notification();  
        /* 为该条通知指定 ICON */  
        baseNF.icon = R.drawable.logo;  
        /* 状态栏显示文字 */    
        baseNF.tickerText = title;  
        /* 默认声音 */  
        baseNF.defaults |= Notification.DEFAULT_SOUND;  
        /* 默认震动 */  
        baseNF.defaults |= Notification.DEFAULT_VIBRATE;  
        /* 闪烁 */  
        baseNF.defaults |= Notification.DEFAULT_LIGHTS;  
        /* 点击后自动取消该条通知 */  
        baseNF.flags |= Notification.FLAG_AUTO_CANCEL;  
        /* 该条通知不会被"清除"按钮清除 */  
        baseNF.flags |= Notification.FLAG_NO_CLEAR;  
        baseNF.setLatestEventInfo(mContext, title, comments, pd);  
        //参数id 用来标记通知对象 一般会使用此 id 从 NotificationManager 中移除该通知  
        nm.notify(id, baseNF);  
    }  
  
    /** 
     * 修改 BaseNotification 视图显示的内容 
     *  
     * @param comments 
     *            要修改的内容文字 
     * */  
    public void updateBN(String title, String comments) {  
        baseNF.setLatestEventInfo(mContext, title, comments, pd);  
        // Posting again under an ID that is already shown replaces that notification in place
        // rather than adding a second one.
        nm.notify(Notification_ID_BASE, baseNF);  
    }  
  
    public void createMN(int id, String title, String comments) {  
        // No defaults are set here, so the sound and vibrate fields below are what the
        // notification uses.
        mediaNF = new Notification();  
        mediaNF.icon = R.drawable.logo;  
        mediaNF.tickerText = "You clicked MediaNF!";  
        //指定播放系统内部媒体库中的一个音频  
        mediaNF.sound = Uri.withAppendedPath(  MediaStore.Audio.Media.INTERNAL_CONTENT_URI , "6");  
        //震动模式  
        long[] vir = new long[] { 0, 100, 200, 300 };  
        //震动模式只指定一次[没有传入 repeat 参数] 因此当通知被取消后[删除) 系统不会再震动了  
        mediaNF.vibrate = vir;  
        mediaNF.setLatestEventInfo(mContext, title, comments, pd);  
        nm.notify(id, mediaNF);  
    }  
  
    /** 
     * 清理(取消 Notification 标识的通知 通知通过其标识来判断) 
     * */  
    public void clearBN() {  
        nm.cancel(Notification_ID_BASE);  
    }  
  
    /** 
     * 清理通知 
     * */  
    public void clearMN() {  
        nm.cancel(Notification_ID_MEDIA);  
    }  
  
    /** 
     * 清理所有通知 
     * */  
    public void cancelAll() {  
        nm.cancelAll();  
    }  
  
    /** 
     * 自定义视图的通知 
     *  
     * @param layout 
     *            通知条所使用的 layout 
     * @param imageId 
     *            layout 内 ImageView 显示哪个应用资源 
     * @param textViewId 
     *            layout 内 textViewId 显示哪个应用资源 
     * */  
    public void customViewNotification(int layout, int imageId, int textViewId) {  
  
        Notification notice = new Notification();  
        notice.icon = R.drawable.logo;  
  
        notice.tickerText = "Custom!";  
  
        /** 
         * 使用自定义视图 
         * */  
        RemoteViews remoteview = new RemoteViews(mContext.getPackageName(),  
                layout);  
        // The image slot is the fixed R.id.image while the text slot is the caller's textViewId,
        // so the layout passed in must contain a view with that id.
        remoteview.setImageViewResource(R.id.image, imageId);  
        remoteview.setTextViewText(textViewId,  
                "Hello, this message is in a custom expanded view");  
  
        notice.contentView = remoteview;  
  
        /** 
         * 使用 PendingIntent,当自定义的视图被选中时,执行哪个 Intent 动作 
         * */  
  
        notice.contentIntent = pd;  
  
        // Fixed ID 3, so each call replaces the previous custom notification; of the clear methods
        // here, only cancelAll removes it.
        nm.notify(3, notice);  
    }  
  
    /** 
     * 判断程序是否在后台运行 
     */  
    public static boolean isBackground(Context context) {  
        // Stays false when no running process has the package name, so an unlisted app counts as
        // foreground.
        boolean isBackground = false;  
  
        ActivityManager activityManager = (ActivityManager) context  
                .getSystemService(Context.ACTIVITY_SERVICE);  
  
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager  
                .getRunningAppProcesses();  
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {  
            if (appProcess.processName.equals(context.getPackageName())) {  
                // Only the exact IMPORTANCE_BACKGROUND rank counts; any other importance value
                // gives false.
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {  
                       
                    Log.i("后台", "---------------后台," + "appProcess.processName:"  
                            + appProcess.processName);  
                    isBackground = true;  
                } else {  
                      
                    Log.i("前台", "---------------前台," + "appProcess.processName:"  
                            + appProcess.processName);  
                    isBackground = false;  
                }  
                // Stops at the first process whose name equals the package name, so later entries
                // cannot change the result.
                break;  
            }  
  
        }  
        return isBackground;  
    }  
}
