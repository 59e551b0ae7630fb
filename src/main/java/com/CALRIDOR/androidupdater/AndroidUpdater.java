/*
 * Checks whether a newer build is wanted and, if so, starts the update on a background thread that
 * has its own message loop. run compares the given version with the installed versionCode and
 * copies its arguments into static fields. It then starts runUpdateManager, whose handler reads
 * those fields.
 */
package com.CALRIDOR.androidupdater;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class AndroidUpdater
{
	static Activity m_Activity;
	static String m_URL;
	static String m_OpenUrl;
	static boolean m_NoConfirm;
	static String mExpectedMd5;
	static long mExpectedSize;
	public boolean run(Activity activity, int version, String url, String open_url, boolean no_confirm, String expectedMd5, long expectedSize)
	{
		// getVersionCode yields 0 when the lookup fails, so any positive version then counts as
		// newer.
		int current_version = getVersionCode(activity);
		if(version > current_version)
		{
			m_Activity = activity;
			m_URL = url;
			m_OpenUrl = open_url;
			m_NoConfirm = no_confirm;
			mExpectedMd5=expectedMd5;
			mExpectedSize=expectedSize;
			new Thread(runUpdateManager).start();
			return true;
		}
		return false;
	}
	
	public int getVersionCode(Activity activity)
	{
		int version_code = 0;
		try {
			String packageName = activity.getPackageName();
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
			version_code = packageInfo.versionCode;
		}catch (Exception e){
			Log.e("AndroidUpdater",e.getMessage());
		}
		return version_code;
	}
	
	Runnable runUpdateManager = new Runnable(){
		@Override
		public void run()
		{
			Looper.prepare();
			Handler hander = new Handler(){
				@Override
				public void handleMessage(Message msg)
				{
					// A zero expected size or an empty MD5 selects UpdateManager; otherwise
					// UpdateManager2 gets both values so it can check the download.
					if(mExpectedSize==0||mExpectedMd5.isEmpty()) {
						UpdateManager update = new UpdateManager(m_Activity);
						update.run(m_URL, m_OpenUrl, m_NoConfirm);
					}else{
						UpdateManager2 update = new UpdateManager2(m_Activity);
						update.run(m_URL, m_OpenUrl, m_NoConfirm,mExpectedSize,mExpectedMd5);
					}
				}
			};
			// The message is handled only once Looper.loop starts, so the chosen updater is
			// created and run on this thread.
			hander.sendMessage(new Message());
			Looper.loop();
		}
	};
}
