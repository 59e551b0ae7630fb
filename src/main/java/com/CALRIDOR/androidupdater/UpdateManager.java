/*
 * Runs an in-app update of the game's APK, choosing in run between opening a store link, showing a
 * notice, or downloading the package. The download runs on a worker thread, which posts message
 * codes to mHandler on the main thread. mHandler drives the progress dialog and, when the download
 * finishes, reports to Unity and starts the package installer. A test.apk already in the app's
 * external files directory skips the network download. The worker and the handler share progress,
 * progressMax, cancelUpdate and the two save paths, and showDownloadDialog creates
 * mDownloadProgress before the thread starts because every progress message uses it.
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
import android.widget.Toast;

import com.melrerix.android.MyFileProvider;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateManager
{
	private Activity mActivity;
	
    /**
     * 更新进度条
     */
    private ProgressDialog mDownloadProgress;
    /**
     * Message codes that the download thread and the log/exception helpers post to mHandler; they
     * only need to be distinct.
     */
    private static final int DOWNLOADING = 2;
    private static final int DOWNLOAD_FINISH = 3;
    private static final int DOWNLOAD_START = 1;
    private static final int EXCEPTION = 4;
    private static final int LOGMSG = 5;
    
    private final static String soft_update_ok = "确定";
    private final static String soft_update_later = "退出";
    private final static String soft_update_no_wifi = "注意：当前不在Wifi网络中";
    private final static String soft_update_title = "游戏更新";
    private final static String Unity_Game_Object = "AndroidSDKAdapter";
    private final static String soft_update_info = "检测到新版本，立即更新吗？";
    private final static String soft_update_noapk = "找不到APK文件！";
    private final static String soft_update_nourl = "请至应用商店更新游戏！";
    private final static String soft_update_updatebtn = "更新";
    private final static String soft_update_cancel = "取消";
    private final static String soft_updating = "正在更新";

    /**
     * Event id and payloads passed to ReportEventGlobally, so a finished download reaches Unity as
     * "102&2" and the start of installation as "102&3".
     */
    private final static int FORCE_UPDATE_EVENT_ID = 102;
    private final static int FORCE_UPDATE_DOWNLOAD_COMPLETE = 2;
    private final static int FORCE_UPDATE_START_INSTALL = 3;

    /**
     * 是否取消更新
     */
    private boolean cancelUpdate = false;

    /**
     * 更新进度
     */
    private int progress;
    private int progressMax;
    
    private String m_URL;
    private String m_openURL;
    
    /**
     * 下载路径
     */
    private String mSavePath;
    
    /**
     * 测试版安装包下载路径
     */
    private String mTestSavePath;

    public UpdateManager(Activity activity)
    {
        this.mActivity = activity;
    }

    /**
     * Both strings must be non-null because isEmpty and startsWith are called on them. An empty
     * url means there is nothing to download, so the store link is tried. A url such as
     * "tips:Server busy" shows "Server busy", because substring(5) strips the five-character
     * prefix. Any other url is downloaded, either at once when noConfirm is set or after the user
     * confirms.
     */
    public void run(String url, String _openURL, boolean noConfirm)
    {
        m_URL = url;
        m_openURL = _openURL;
        if(m_URL.isEmpty())
        {
        	tryOpenURL();
        }
        else if(m_URL.startsWith("tips:"))
        {
        	showAlertDialog(m_URL.substring(5));
        }
        else if(noConfirm)
        {
        	showDownloadDialog();
        }
        else
        {
        	showNoticeDialog();
        }
    }
    
	private void tryOpenURL()
	{
		// With no store link there is nowhere to send the user, so only a toast is queued and the
		// activity stays open.
		if(m_openURL.isEmpty())
    	{
    		SendLogMessage(soft_update_nourl);
    		return;
    	}

		Uri uri = Uri.parse(m_openURL);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);  
        // The activity is finished right after the view intent is launched, so the game leaves the
        // foreground while the store or browser opens.
        mActivity.startActivity(it);
        mActivity.finish();
	}
    
    /**
     * 异常消息
     * @param e
     */
	private void SendExceptionMessage(Exception e)
	{
		// Going through mHandler lets callers on the worker thread show a Toast, which has to be
		// shown on the handler's looper thread.
		Message msg = new Message();
        msg.obj = e;
        msg.what = EXCEPTION;

        mHandler.sendMessage(msg);
	}

	/**
	 * 测试打印消息
	 * @param msg
	 */
	private void SendLogMessage(String msg)
	{
		Message _msg = new Message();
        _msg.obj = msg;
        _msg.what = LOGMSG;

        mHandler.sendMessage(_msg);
	}

    /**
     * 主线程消息处理
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // 开始下载
                case DOWNLOAD_START:
                	// Byte counts are shown in KB to match the "%1d/%2dKB" format; for example,
                	// progressMax 5242880 gives a max of 5120. An unknown length of -1 gives 0.
                	mDownloadProgress.setMax(progressMax / 1024);
                	break;
                case DOWNLOADING:
                    // 设置进度条
                	mDownloadProgress.setProgress(progress / 1024);
                    break;
                case DOWNLOAD_FINISH:
                	// The bar is filled before installing because the test-APK path never sends
                	// DOWNLOADING.
                	mDownloadProgress.setProgress(progressMax / 1024);

                    // 安装文件
                	//发送下载完成消息到后台
					ReportEventGlobally(FORCE_UPDATE_EVENT_ID, String.valueOf(FORCE_UPDATE_DOWNLOAD_COMPLETE));
					
                    installApk();
                    break;
                case EXCEPTION:
                	Toast.makeText(mActivity,((Exception)msg.obj).getMessage(), Toast.LENGTH_LONG).show();
                	break;
                case LOGMSG:
                	Toast.makeText(mActivity, (String) msg.obj, Toast.LENGTH_LONG).show();
                	break;
                default:
                    break;
            }
        };
    };

    /**
     * 退出程序
     */
    private void exit()
    {
        // Kills the process at once, without the activity lifecycle callbacks.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    /**
     * 判断当前网络是否是Wifi
     * @return
     */
    private boolean isWifi()
    {
    	ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo info = cm.getActiveNetworkInfo();
    	// No active network counts as not Wi-Fi.
    	if(info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
    		return true;
    	
    	return false;
    }

    /**
     * 显示更新信息
     */
    private void showNoticeDialog()
    {
        // 构建对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(soft_update_title);
        
        // Being off Wi-Fi only adds a warning line to the message; it does not stop the update.
        if(isWifi())
        	builder.setMessage(soft_update_info);
        else
        	builder.setMessage(soft_update_info + "\n" + soft_update_no_wifi);

        // 更新
        builder.setPositiveButton(soft_update_updatebtn, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // 显示下载对话框
                showDownloadDialog();
            }
        });
        // 退出
        builder.setNegativeButton(soft_update_later, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                exit();
            }
        });
        // Not cancelable, so the user has to choose either update or exit.
        builder.setCancelable(false);
        builder.show();
    }
    
    /**
     * 显示更新公告
     */
    private void showAlertDialog(String notice)
    {
        // 构建对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(soft_update_title);
        builder.setMessage(notice);

        // 确定
        builder.setPositiveButton(soft_update_ok, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // If the store link is empty, this only queues a toast.
                tryOpenURL();
            }
        });

        builder.setCancelable(false);
        builder.show();
    }

    /**
     * 显示软件下载对话框
     */
    private void showDownloadDialog()
    {
    	// A new dialog is built on every call, and it must exist before downloadApk starts the
    	// thread that posts progress for it.
    	mDownloadProgress = new ProgressDialog(mActivity);
        // 给下载对话框增加进度条
        
        mDownloadProgress.setTitle(soft_updating);
        mDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        mDownloadProgress.setCancelable(true);
        mDownloadProgress.setCanceledOnTouchOutside(false);
        // The two format arguments are the current progress and the max, both already converted to
        // KB by mHandler.
        mDownloadProgress.setProgressNumberFormat("%1d/%2dKB");
        
        // 取消更新
        mDownloadProgress.setButton(DialogInterface.BUTTON_NEGATIVE, soft_update_cancel, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // 设置取消状态
                cancelUpdate = true;
                // The flag is set just before the process is killed, which also ends the download
                // thread.
                exit();
            }
        });
        
        mDownloadProgress.show();
        // 下载文件
        downloadApk();

    }

    /**
     * 下载apk文件
     */
    private void downloadApk()
    {
        // 启动新线程下载软件
        new downloadApkThread().start();
    }

    /**
     * 下载文件线程
     * 
     */
    private class downloadApkThread extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                // 判断SD卡是否存在，并且是否具有读写权限
            	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                {	
            		//先检查是否有test文件，有则请求覆盖安装
            		try
            		{
            			// getExternalFilesDir can return null; the resulting exception is
            			// swallowed by the empty catch below, and the normal download then runs.
            			String testPath = mActivity.getExternalFilesDir("").getAbsolutePath() + "/test.apk";
                		File testFile = new File(testPath);
                		if(testFile.exists())
                		{
                			mTestSavePath = testPath;
                			
                			int length = (int) testFile.length();
                			// START is queued before FINISH so that the bar's max is set before it
                			// is filled and installApk picks up mTestSavePath.
                			progressMax = length;
                			
                			 // 发送开始下载消息
                			mHandler.sendEmptyMessage(DOWNLOAD_START);
                			// 发送安装消息
                			mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
        					
                			return;
                		}
            		}
            		catch(Exception e)
            		{}
                }
            		//正式更新流程
            		File ext = mActivity.getExternalFilesDir("");
            		// Storage is chosen here independently of the mounted check above, falling
            		// back to internal files when no external directory exists.
            		String saveUri = (ext != null ? ext : mActivity.getFilesDir()).getPath() + "/";
            		
                    // 获得存储卡的路径
                    mSavePath = saveUri + "download";
                    URL url = new URL(m_URL);
                    // 创建连接
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    
                    // 获取文件大小
                    int length = conn.getContentLength();
                    progressMax = length;
                    
                    // 发送开始下载消息
                    mHandler.sendEmptyMessage(DOWNLOAD_START);
                    
                    // 创建输入流
                    InputStream is = conn.getInputStream();

                    File file = new File(mSavePath);
                    // 判断文件目录是否存在
                    if (!file.exists())
                    {
                        // Only the last level needs creating, since the parent is the app's files
                        // directory returned above.
                        file.mkdir();
                    }
                    File apkFile = new File(mSavePath, mActivity.getPackageName());
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    int count = 0;
                    // 缓存
                    byte buf[] = new byte[1024];
                    // 写入到文件中
                    do
                    {
                        // read returns -1 at end of stream, which makes numread <= 0, queues
                        // DOWNLOAD_FINISH and ends the loop.
                        int numread = is.read(buf);
                        count += numread;
                        // 计算进度条位置
                        progress = count;
                        // 发送进度消息
                        mHandler.sendEmptyMessage(DOWNLOADING);
                        if (numread <= 0)
                        {
                            // 下载完成
                            mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                            break;
                        }
                        // 写入文件
                        fos.write(buf, 0, numread);
                    } while (!cancelUpdate);// 点击取消就停止下载.
                    fos.close();
                    is.close();
                    conn.disconnect();
            }
            catch (Exception e)
            {
                // On any failure the user is sent to the store link, which happens on this worker
                // thread, and the exception text is then toasted through mHandler.
                tryOpenURL();
                SendExceptionMessage(e);
            }
        }
    };

    /**
     * 安装APK文件
     */
    private void installApk()
    {
    	File apkfile = null;
    	// A test APK found by the worker takes priority over the downloaded file.
    	if(mTestSavePath == null || mTestSavePath.isEmpty())
    		apkfile = new File(mSavePath, mActivity.getPackageName());
    	else
    		apkfile = new File(mTestSavePath);
        if (!apkfile.exists())
        {
            SendLogMessage(soft_update_noapk);
            return;
        }
        // 通过Intent安装APK文件
        Intent i = new Intent(Intent.ACTION_VIEW);

        /**
         * android7.0以后不能直接使用Uri.formFile
         */
        if (Build.VERSION.SDK_INT > 23) {
            //provider authorities
            String authority = mActivity.getPackageName() + ".fileProvider";

            Uri contentUri = MyFileProvider.getUriForFile(mActivity.getApplicationContext(), authority, apkfile);
            i.setDataAndType(contentUri,
                    "application/vnd.android.package-archive");
            //授予目录临时共享权限
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mActivity.startActivity(i);
        } else {
            i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
                    "application/vnd.android.package-archive");
            mActivity.startActivity(i);
            // The activity is finished only on the older-API branch.
            mActivity.finish();
        }
        
        //发送开始安装消息到后台
		ReportEventGlobally(FORCE_UPDATE_EVENT_ID, String.valueOf(FORCE_UPDATE_START_INSTALL));
    }
    
    /**
     * 上报事件至Unity
     */
	private void ReportEventGlobally(int eventid, String eventdata)
	{
		//合并参数形成emu可处理的event格式
		UnityPlayer.UnitySendMessage(Unity_Game_Object, "ReportEventGlobally", eventid + "&" + eventdata);
	}
}
