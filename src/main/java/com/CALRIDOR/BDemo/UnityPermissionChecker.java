/*
 * Holds the explanation shown to the player for each permission before the system prompt. A
 * permission with no entry is requested without any explanation.
 */
package com.CALRIDOR.BDemo;

import android.Manifest;

import java.util.HashMap;
import java.util.Map;

public class UnityPermissionChecker
{
	//权限说明,申请权限前先向玩家展示
	public static Map<String, String> sPermissionDecriptions = new HashMap<String, String>();
	static
	{
		sPermissionDecriptions.put(Manifest.permission.RECORD_AUDIO, "游戏需要使用麦克风权限，用于发送语音消息和语音聊天。");
	}
}
