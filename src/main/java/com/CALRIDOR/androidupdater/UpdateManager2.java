/*
 * Downloads an update APK through HttpBigFileDownload, which reports its status to a
 * DownLoadHandler. Every UI action goes through response, which looks up the UIHandler registered
 * for a signal and runs it on the UI thread. register must run before any call to response. If
 * setup throws or the downloader sends DL_ERROR, handleDownLoadFailure closes the progress dialog
 * and ShowAlertDialog checks the network and free space, reports the causes to Unity, and offers a
 * store download instead.
 */
package com.CALRIDOR.androidupdater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Patterns;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.melrerix.android.MyFileProvider;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class UpdateManager2 {

    private Activity mActivity = null;
    /**
     * Maps each signal constant to its UI action; it is filled by register and stays null until
     * then.
     */
    private Map<Integer,UIHandler>mUIHandles = null;

    UpdateManager2(Activity activity)
    {
        this.mActivity = activity;
    }

    //Toast通知信号
    private final int TOAST_SIGNAL = 2;

    //通知信号
    private final int UNITY_SIGNAL = 4;

    //进度条初始化信号
    private final int PROGRESS_SIGNAL = 8;

    //通知信号
    private final int DIALOG_SIGNAL = 16;

    private ProgressDialog mDownloadProgress = null;
    /**
     * false means the next PROGRESS_SIGNAL creates the dialog and sets its max; it is reset on
     * failure, so a later progress signal would build a new dialog.
     */
    private boolean mDownLoadProgressInit = false;

    //上报game-center的eventid
    private final int FORCE_UPDATE_EVENT_ID = 102;

    //上报message， 表明更新包下载完
    private final int FORCE_UPDATE_DOWNLOAD_COMPLETE= 1;

    /**
     * This is the completion code that DL_END reports.
     */
    private final int FORCE_UPDATE_DOWNLOAD_COMPLETE_UPDATE2 = 2;

    //上报message， 表明更新包将安装
    private final int FORCE_UPDATE_START_INSTALL = 3;

    //上报message, 表明更新包下载失败, 因为存储空间不足
    private final int FORCE_UPDATE_DOWNLOAD_FAILURE_FOR_STORAGE = 4;

    private final int FORCE_UPDATE_DOWNLOAD_FAILURE_FOR_NETWORK = 5;

    //商店地址url
    private String mOpenUrl = null;
    //下载地址url
    private String mUrl = null;
    //下载包大小及外部传入的md5
    private long mDownloadSize = 0;
    private String mDownloadMd5 = null;
    //下载包路径
    private String mDownloadPath = null;

    /**
     * The download itself is asynchronous, so only setup failures reach the catch here; later
     * failures arrive as DL_ERROR.
     */
    void run(String url, String _openURL, boolean noConfirm, long downLoadSize, String downLoadMD5)
    {
        mOpenUrl = _openURL;
        mUrl = url;
        mDownloadSize = downLoadSize;
        mDownloadMd5 = downLoadMD5;

        boolean success = false;
        try
        {
            //register handler
            register();
            //by self
            downloadBySelf();
            //set success flag
            success = true;
        }catch (Exception e)
        {
        }

        if (! success)
        {
            handleDownLoadFailure();
        }
    }

    //注册处理事件
    void register()
    {
        // A new map is created on each call, so calling register again replaces the earlier
        // handlers.
        mUIHandles = new HashMap<Integer, UIHandler>();

        //toast提示-需要在主线程中toast, 否则显示有异常
        mUIHandles.put(TOAST_SIGNAL, new UIHandler() {
            @Override
            public void handle(Object object) {
                String msg = (String) object;
                Toast.makeText(mActivity,msg, Toast.LENGTH_LONG).show();
            }
         });

        //上报game center
        mUIHandles.put(UNITY_SIGNAL, new UIHandler() {
            @Override
            public void handle(Object object) {
                String msg = (String) object;
                UnityPlayer.UnitySendMessage("AndroidSDKAdapter", "ReportEventGlobally", FORCE_UPDATE_EVENT_ID + "&" + msg);
            }
        });

        //上报进度条
        mUIHandles.put(PROGRESS_SIGNAL, new UIHandler() {
            @Override
            public void handle(Object object) {
                // The cast needs an Integer byte count; any other type throws ClassCastException
                // on the UI thread.
                int maxNumber = (int)object;
                // The first value is taken as the total size; for example, 10485760 bytes sets a
                // max of 10240 KB. Every later value, including the one from DL_END, is treated as
                // progress.
                if (false == mDownLoadProgressInit)
                {
                    showDownLoadProgress();

                    //初始化最大进度值 单位Kb
                    mDownloadProgress.setMax(maxNumber/1024);
                    mDownLoadProgressInit = true;
                }
                else
                {
                    //单位Kb
                    mDownloadProgress.setProgress(maxNumber / 1024);
                }
            }
        });

        //对话框提示
        mUIHandles.put(DIALOG_SIGNAL, new UIHandler() {
            @Override
            public void handle(Object object) {
                String notice = (String)object;
                showDialog(notice);
            }
        });

    }

    //send msg to mainthread
    void response(int cmdSignal, Object object)
    {
        // Each signal key appears at most once, so at most one action is posted. A null map,
        // before register, throws NullPointerException.
        for( Map.Entry<Integer, UIHandler> entry : mUIHandles.entrySet())
        {
            if (entry.getKey().equals(cmdSignal))
            {
                // From a background thread the action runs later; on the UI thread runOnUiThread
                // runs it immediately.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        entry.getValue().handle(object);
                    }
                });
            }
        }
    }

    //下载完成后，安装apk过程
    void installApk()
    {
        // mDownloadPath is set by downloadBySelf before the download starts.
        File apkFile = new File(mDownloadPath);

        // 通过Intent安装APK文件
        Intent intent = new Intent(Intent.ACTION_VIEW);

        /**
         * android7.0以后不能直接使用Uri.formFile
         */
        if (Build.VERSION.SDK_INT > 23) {
            //provider authorities
            String authority = mActivity.getPackageName() + ".fileProvider";

            Uri contentUri = MyFileProvider.getUriForFile(mActivity.getApplicationContext(), authority, apkFile);
            intent.setDataAndType(contentUri,
                    "application/vnd.android.package-archive");
            //授予目录临时共享权限
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mActivity.startActivity(intent);
        } else {
            intent.setDataAndType(Uri.parse("file://" + apkFile.toString()),
                    "application/vnd.android.package-archive");
            mActivity.startActivity(intent);
            mActivity.finish();
        }

    }


    /**
     * Each failed check sends its own code to Unity (5 for network, 4 for storage) and adds a
     * reason, network first. The store-download hint is always appended, and the dialog offers the
     * store link.
     */
    void ShowAlertDialog()
    {
        String resultMsg = "下载器失败";
        String reason = "";

        // Free space is compared against the size passed to run.
        boolean isSpaceAvailable = EnvironmentCheck.isExternalStorageSpaceAvailable(mDownloadSize);
        boolean isNetworkAvailable = EnvironmentCheck.isNetworkAvailable(mActivity);

        if (! isNetworkAvailable)
        {
            //提示game-center 网络信息
            response(UNITY_SIGNAL, String.valueOf(FORCE_UPDATE_DOWNLOAD_FAILURE_FOR_NETWORK));
            reason += " 当前运行网络不可达";
        }

        if (! isSpaceAvailable)
        {
            //上报game-center 空间信息
            response(UNITY_SIGNAL, String.valueOf(FORCE_UPDATE_DOWNLOAD_FAILURE_FOR_STORAGE));
            reason += " 当前运行SD卡空间不足";
        }

        if (!reason.isEmpty()) {
            resultMsg += " 可能失败原因:" + reason;
        }

        resultMsg += " 尝试商店下载";

        response(DIALOG_SIGNAL, resultMsg);
    }

    /**
     * The target is "<files dir>/download2/<package>.apk", using internal storage when external
     * storage is unavailable. mkdirs also creates any missing parents.
     */
    void downloadBySelf() throws Exception
    {
        boolean success = false;

        try
        {
            File ext = mActivity.getExternalFilesDir("");
            File saveUri = null;
            if ((null == ext) || (false == EnvironmentCheck.isExternalStorageMount()))
            {
                //toast
                response(TOAST_SIGNAL, "SD卡挂载失败!");
                saveUri = mActivity.getFilesDir();
            }
            else
            {
                saveUri = ext;
            }

            String destFilePath = saveUri.getPath() + File.separator + "download2";
            File  destDir = new File(destFilePath);
            if(!(destDir.exists())  && !(destDir.mkdirs()))
            {
                throw new Exception("mount external and internal storage failed!!!");
            }

            mDownloadPath = destFilePath + File.separator + mActivity.getPackageName() + ".apk";

            //check URL
            EnvironmentCheck.checkUrlValid(mUrl);

            // The downloader receives the URL, the target path, the expected MD5 and size, and a
            // handler for its status messages. That handler is bound to the looper of the thread
            // calling run.
            HttpBigFileDownload hbfd = new HttpBigFileDownload(mUrl, mDownloadPath, mDownloadMd5, mDownloadSize, new DownLoadHandler());
            //初始化连接
            hbfd.initConnect();
            //启动异步下载过程
            hbfd.start();

            success = true;
        }catch (Exception e)
        {
        }

        // Whatever failed above, the caller sees only this generic exception.
        if (false == success)
        {
            response(TOAST_SIGNAL, "使用渠道下载器！");
            throw new Exception("download by self failed!!!");
        }
    }

    //the handler will receive messages including download status such as begin,end,downloading etc
    public class DownLoadHandler extends Handler {
        public final int DL_START = 1;
        public final int DL_DOWNLOADING = 2;
        public final int DL_END = 3;
        public final int DL_ERROR = 4;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                // DL_START falls through, so the start size and the running sizes both go to
                // PROGRESS_SIGNAL, and the first one to arrive sets the dialog's max.
                case DL_START:
                    //初始化进度条最大值(待下载文件大小，单位byte)
                case DL_DOWNLOADING:
                    //更新下载数率大小, 单位byte
                    response(PROGRESS_SIGNAL, msg.obj);
                    break;
                case DL_END:
                    //更新下载数率大小, 单位byte
                    response(PROGRESS_SIGNAL, msg.obj);
                    //下载完成通知game-center
                    response(UNITY_SIGNAL, String.valueOf(FORCE_UPDATE_DOWNLOAD_COMPLETE_UPDATE2));
                    // installApk runs directly on this handler's thread, while the Unity reports
                    // are posted through response.
                    installApk();
                    response(UNITY_SIGNAL, String.valueOf(FORCE_UPDATE_START_INSTALL));
                    break;
                case DL_ERROR:
                    //提示出错
                    response(TOAST_SIGNAL, msg.obj);
                    //handleFailure
                    handleDownLoadFailure();
                    break;
            }

        }
    }

    void handleDownLoadFailure()
    {
        // The dialog is dismissed only after it has been shown by a progress signal.
        if (null != mDownloadProgress)
        {
            if (mDownLoadProgressInit)
            {
                mDownloadProgress.dismiss();
                mDownLoadProgressInit = false;
            }
        }
        //提示失败原因，拉取商店url进行下载
        ShowAlertDialog();
    }

    /**
     * On success the activity finishes after the store intent. An invalid link or a launch failure
     * leaves only a toast.
     */
    void downloadByStore()
    {
        boolean success = false;
        try
        {
            EnvironmentCheck.checkUrlValid(mOpenUrl);
            Uri uri = Uri.parse(mOpenUrl);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            mActivity.startActivity(it);
            mActivity.finish();
            success = true;
        }catch (Exception e)
        {
        }

        if (!success)
        {
            response(TOAST_SIGNAL, "请至应用商店更新游戏！");
        }
    }

    /**
     * 退出程序
     */
    private void exit()
    {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Not cancelable, so the user must either go to the store or quit.
     */
    private void showDialog(String message)
    {
        // 构建对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("游戏更新");
        builder.setMessage(message);

        // 确定
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                downloadByStore();
            }
        });
        // 退出
        builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                exit();
            }
        });

        builder.setCancelable(false);
        builder.show();
    }

    private void showDownLoadProgress()
    {
        mDownloadProgress = new ProgressDialog(mActivity);
        mDownloadProgress.setTitle("游戏更新");
        mDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDownloadProgress.setCancelable(true);
        mDownloadProgress.setCanceledOnTouchOutside(false);
        mDownloadProgress.setProgressNumberFormat("%1d/%2dKB");

        // Cancelling kills the whole process, which also ends the running download.
        mDownloadProgress.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                //退出应用
                exit();
            }
        });
        mDownloadProgress.show();
    }

    public  interface UIHandler
    {
        void handle(Object obj);
    }

    //标准环境检查
    private static class EnvironmentCheck
    {
        //外部存储空间mount check
        public static boolean isExternalStorageMount()
        {
            boolean mounted = false;

            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED))
            {
                mounted = true;
            }

            return mounted;
        }

        //剩余存储字节是否大于需求
        public static boolean isExternalStorageSpaceAvailable(long downLoadSize)
        {
            boolean spaceValid = false;

            // Free bytes are the available blocks times the block size; for example, 1000000 ×
            // 4096 = 4096000000. The check is strictly greater than, so a file of exactly that
            // size fails.
            StatFs moreInfo = new StatFs(Environment.getExternalStorageDirectory().getPath());

            long blockSize = moreInfo.getBlockSizeLong();

            //available block count
            long availableCount = moreInfo.getAvailableBlocksLong();

            //available size
            if (availableCount * blockSize > downLoadSize)
            {
                spaceValid = true;
            }

            return spaceValid;
        }

        /**
         * 判断当前网络是否是Wifi
         * @return
         */
        public static boolean  isWifi(Activity avtivity)
        {
            try
            {
                ConnectivityManager cm = (ConnectivityManager) avtivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                if(info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
                    return true;

                return false;
            }catch (Exception e)
            {
            }

            return false;
        }

        public static boolean isNetworkAvailable(Activity activity)
        {
            try
            {
                // Any exception here, including an interrupted sleep, makes the method report no
                // network.
                Thread.sleep(100);
                ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();

                // Any connected network type counts, not only Wi-Fi.
                if(info != null && info.isConnected())
                    return true;

                return false;
            }catch (Exception e)
            {
            }
            return false;
        }

        /**
         * The URL must parse as java.net.URL and pass both URLUtil.isValidUrl and a full
         * Patterns.WEB_URL match. A null or rejected value throws an exception whose message
         * includes the URL.
         */
        public static void checkUrlValid(String url) throws Exception
        {
            boolean valid = false;
            try {
                //use regex to check url validation
                URL check = new URL(url);
                if (URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches())
                {
                    valid = true;
                }
            }catch (Exception e)
            {
            }
            if (!valid)
            {
                throw new Exception(url + " invalid");
            }
        }
    }
}
