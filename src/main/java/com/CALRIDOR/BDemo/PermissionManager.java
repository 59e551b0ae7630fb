/*
 * Asks the user for one runtime permission in a short-lived Activity, reports the outcome and
 * finishes. Callers set the static m_permission, and optionally m_callback, before launching it.
 * onCreate starts the request at once. The result goes to m_callback, or, when none is set, to the
 * Unity object PermissionListener as "0" for granted and "-1" for denied. ClosePermission clears
 * both statics on every path, so each launch needs them set again.
 */
package com.CALRIDOR.BDemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.melrerix.android.ActivityCompat;
import com.melrerix.android.PermissionChecker;
import com.unity3d.player.UnityPlayer;

public class PermissionManager extends Activity
{
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult; a
	 * result with any other code is not reported but still closes the Activity.
	 */
	public static int m_id = 1322;
	public static String m_permission;
	public static permissionCallback m_callback;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		RequestAudioPermission();
	}

	public void RequestAudioPermission()
	{
		requestAudioPermission(m_permission);
	}

	void requestAudioPermission(String permission)
	{
		// A null permission is treated as already granted, so launching without setting
		// m_permission reports success and closes.
		if(permission == null || PermissionChecker.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
		{
			if(m_callback != null)
				m_callback.callback(true);
			else
				UnityPlayer.UnitySendMessage("PermissionListener","OnRequestPermissionResult", "0");
			ClosePermission();
		}
		else
		{
			// Only permissions with a description get the explanation dialog before the request
			if (UnityPermissionChecker.sPermissionDecriptions.containsKey(permission))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(UnityPermissionChecker.sPermissionDecriptions.get(permission));
				final PermissionManager activity = this;
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						// For described permissions the request waits until the user presses the
						// dialog's button; the answer arrives in onRequestPermissionsResult.
						ActivityCompat.requestPermissions(activity, new String[]{permission}, m_id);
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.setInverseBackgroundForced(false);
				alertDialog.show();
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{permission}, m_id);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.d("PermissionManager: ", "RequestPermission result");
		if(m_id == requestCode)
		{
			// Only the first entry is read because a single permission is requested; a null or
			// empty array counts as denied.
			boolean pass = grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

			if(m_callback != null)
				m_callback.callback(pass);
			else
				UnityPlayer.UnitySendMessage("PermissionListener","OnRequestPermissionResult", pass ? "0" : "-1");
		}
		ClosePermission();
	}

	void ClosePermission()
	{
		m_permission = null;
		m_callback = null;
		finish();
	}
	@FunctionalInterface
	public interface permissionCallback
	{
		void callback(boolean ret);
	}
}
