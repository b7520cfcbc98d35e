/*
 * Holds the twelve order fields a game fills in before paying, through plain getters and setters.
 * isValid tells whether the order may be sent. toString prints every field.
 */
package com.renreno.yingpay;

import android.text.TextUtils;

/**
 * 游戏填写的支付订单参数
 */
public class PayParam {
	private String userID;
	private String yingID;
	private String serverID;
	private String serverName;
	private String roleID;
	private String roleName;
	private String cpOrderID;
	/**
	 * Money is kept as text, for example "6.00"; nothing in this class checks that it is a number.
	 */
	private String money;
	private String extension;
	private String gameCallbackUrl;
	private String productName;
	private String productID;

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getYingID() {
		return yingID;
	}

	public void setYingID(String yingID) {
		this.yingID = yingID;
	}

	public String getServerID() {
		return serverID;
	}

	public void setServerID(String serverID) {
		this.serverID = serverID;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getRoleID() {
		return roleID;
	}

	public void setRoleID(String roleID) {
		this.roleID = roleID;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getCpOrderID() {
		return cpOrderID;
	}

	public void setCpOrderID(String cpOrderID) {
		this.cpOrderID = cpOrderID;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getGameCallbackUrl() {
		return gameCallbackUrl;
	}

	public void setGameCallbackUrl(String gameCallbackUrl) {
		this.gameCallbackUrl = gameCallbackUrl;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductID() {
		return productID;
	}

	public void setProductID(String productID) {
		this.productID = productID;
	}

	/**
	 * 所有字段都要参与签名，不能为null；userID、cpOrderID、money、productID不能为空
	 */
	public boolean isValid() {
		// Any null field fails at once, so an order that never set extension is rejected even
		// though an empty extension is accepted.
		for (String value : new String[]{userID, yingID, serverID, serverName, roleID, roleName,
				cpOrderID, money, extension, gameCallbackUrl, productName, productID}) {
			if (value == null) {
				return false;
			}
		}
		// Only these four must be non-empty: a yingID of "" passes, while a userID of "" fails.
		return !TextUtils.isEmpty(userID) && !TextUtils.isEmpty(cpOrderID) && !TextUtils.isEmpty(money) && !TextUtils.isEmpty(productID);
	}

	@Override
	public String toString() {
		// Prints every field as stored, with nothing masked.
		return "PayParam{userID=" + userID + ", yingID=" + yingID + ", serverID=" + serverID
				+ ", serverName=" + serverName + ", roleID=" + roleID + ", roleName=" + roleName
				+ ", cpOrderID=" + cpOrderID + ", money=" + money + ", extension=" + extension
				+ ", gameCallbackUrl=" + gameCallbackUrl + ", productName=" + productName + ", productID=" + productID + "}";
	}
}
