package com.belvazo.msdk.api;

/**
 * The game's settings for the SDK: app id and key, screen orientation (1 is landscape), full
 * screen pay (1) and debug (non-zero also finishes the Activity on exit).
 */
public class InitBean {
	private String appid;
	private String appkey;
	private int landScape;
	private int isFixed;
	private int ucDebug;

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getAppkey() {
		return appkey;
	}

	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}

	public int getLandScape() {
		return landScape;
	}

	public void setLandScape(int landScape) {
		this.landScape = landScape;
	}

	public int getIsFixed() {
		return isFixed;
	}

	public void setIsFixed(int isFixed) {
		this.isFixed = isFixed;
	}

	public int getUcDebug() {
		return ucDebug;
	}

	public void setUcDebug(int ucDebug) {
		this.ucDebug = ucDebug;
	}
}
