/*
 * Reads the game's five configuration values from its manifest meta-data once, in the constructor,
 * and exposes them read-only. The values stay fixed for the object's life, so a new instance is
 * needed to pick up changed meta-data.
 */
package com.renreno.yingpay.vopay;

import android.app.Activity;

import com.renreno.yingsdk.util.InfoUtil;

/**
 * 从游戏的manifest meta-data读取的应用配置
 */
public class Vo_Ying_Data {
	private String Ying_AppID;
	private String Ying_AppSecret;
	private String Ying_ChannelID;
	private String DM_Appid;
	private String DM_AppKey;

	public Vo_Ying_Data(Activity activity) {
		Ying_AppID = InfoUtil.getMetaData(activity, InfoUtil.Ying_AppID);
		Ying_AppSecret = InfoUtil.getMetaData(activity, InfoUtil.Ying_AppSecret);
		Ying_ChannelID = InfoUtil.getMetaData(activity, InfoUtil.Ying_ChannelID);
		DM_Appid = InfoUtil.getMetaData(activity, InfoUtil.DM_AppId);
		DM_AppKey = InfoUtil.getMetaData(activity, InfoUtil.DM_AppKey);
	}

	public String getYing_AppID() {
		return Ying_AppID;
	}

	public String getYing_AppSecret() {
		return Ying_AppSecret;
	}

	public String getYing_ChannelID() {
		return Ying_ChannelID;
	}

	public String getDM_Appid() {
		return DM_Appid;
	}

	public String getDM_AppKey() {
		return DM_AppKey;
	}
}
