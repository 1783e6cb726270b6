// Stand-in for the Baidu location SDK's options (com.baidu.location.LocationClientOption). The stand-in
// acts on setOpenGps (GPS provider used or not), setIsNeedAddress and setIsNeedLocationDescribe (both on
// unless turned off); the other settings are kept only.
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy
	}

	LocationMode locationMode = LocationMode.Hight_Accuracy;
	String coorType = "bd09ll";
	boolean needAddress = true;
	boolean openGps = true;
	boolean locationNotify;
	boolean needLocationDescribe = true;
	boolean needLocationPoiList;
	boolean ignoreKillProcess = true;
	boolean ignoreCacheException = true;
	boolean enableSimulateGps;

	public void setLocationMode(LocationMode mode) {
		locationMode = mode;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setIsNeedAddress(boolean need) {
		needAddress = need;
	}

	public void setOpenGps(boolean open) {
		openGps = open;
	}

	public void setLocationNotify(boolean notify) {
		locationNotify = notify;
	}

	public void setIsNeedLocationDescribe(boolean need) {
		needLocationDescribe = need;
	}

	public void setIsNeedLocationPoiList(boolean need) {
		needLocationPoiList = need;
	}

	public void setIgnoreKillProcess(boolean ignore) {
		ignoreKillProcess = ignore;
	}

	public void SetIgnoreCacheException(boolean ignore) {
		ignoreCacheException = ignore;
	}

	public void setEnableSimulateGps(boolean enable) {
		enableSimulateGps = enable;
	}
}
