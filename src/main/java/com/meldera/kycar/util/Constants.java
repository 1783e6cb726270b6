/*
 * Holds shared string constants: local storage paths under the external storage root, three trip
 * type names, and the server endpoint URLs used with ToolUtil.generateURL. Every endpoint except
 * the IP lookup is built by appending a path to ADDR_host, whose base can be replaced through the
 * "kycar.host" system property. All values are computed once, when the class is first loaded.
 */
package com.meldera.kycar.util;

import android.os.Environment;

import java.io.File;

public class Constants {

	/**
	 * Read once at class load, so a storage root that changes later is not picked up.
	 */
	public static final String EXTERNAL_STORAGE_DIR = Environment.getExternalStorageDirectory().toString();

	/**
	 * Resolves to the "kycx" folder directly under the external storage root; IMG_CACHE_DIR_PATH
	 * nests "imgcache" inside it.
	 */
	public static final String APP_FOLDER = EXTERNAL_STORAGE_DIR + File.separator + "kycx";

	public static final String IMG_CACHE_DIR_PATH = APP_FOLDER + File.separator + "imgcache";

	/**
	 * These trip type names are public and non-final, so any caller can reassign them for the
	 * whole app.
	 */
	public static String sendPlane = "send-plane";

	public static String pickPlane = "pick-plane";

	public static String loopPlane = "loop-plane";

	/**
	 * net address
	 */
	public static String ADDR_host = System.getProperty("kycar.host", "https://www.carservice.example:31070/v2");
	
	/**
	 * Each endpoint copies ADDR_host at class initialization, so assigning ADDR_host later does
	 * not change this or any other URL already built.
	 */
	public static String ADDR_quantishi = ADDR_host + "/findNewCouponRemind";
	

	public static String ADDR_jifen = ADDR_host + "/pointsMall/index";

	public static String ADDR_jifenexit = ADDR_host + "/pointsMall/exit";

	public static String ADDR_findNewVersion = ADDR_host + "/apk/findNewVersion";

	/**
	 * This URL already carries its query string, so callers must append further parameters with
	 * "&", not "?".
	 */
	public static String ADDR_download = ADDR_host + "/apk/download?customerType=1";

	public static String ADDR_applogin = ADDR_host + "/applogin";

	public static String ADDR_sendMessage = ADDR_host + "/aliMessage/sendMessage";

	public static String ADDR_findPORelatedInfo = ADDR_host + "/findPORelatedInfo"; // 确定接送车型，是否送机

	public static String ADDR_reservePo = ADDR_host + "/reservePo"; // 预约

	public static String ADDR_findAllAirport = ADDR_host + "/findAllAirport"; // 获取机场类别结果集

	public static String ADDR_findCommonAddress = ADDR_host + "/findCommonAddress"; // 获取常用地址列表>找地址

	public static String ADDR_saveCommonAddress = ADDR_host + "/saveCommonAddress"; // 保存常用地址><保存>

	public static String ADDR_removeCommonAddress = ADDR_host + "/removeCommonAddress"; // 删除常用地址><删除>
	

	public static String ADDR_findPassenger = ADDR_host + "/findPassenger"; // 获取常用乘客结果集

	public static String ADDR_savePassenger = ADDR_host + "/savePassenger";

	public static String ADDR_removePassenger = ADDR_host + "/removePassenger";

	public static String ADDR_findSupportPic = ADDR_host + "/findSupportPic";

	public static String ADDR_findAdvertisement = ADDR_host + "/findAdvertisement";

	public static String ADDR_findRandomAdvertisement = ADDR_host + "/findRandomAdvertisement";

	public static String ADDR_findPic = ADDR_host + "/findPic";

	public static String ADDR_inquiryFlight = ADDR_host + "/juhe/inquiryFlight"; // 航班查询

	/**
	 * MenuFragment posts the account id here to refresh the name, level and points.
	 */
	public static String ADDR_findCustomerAndLeaguer = ADDR_host + "/findCustomerAndLeaguer"; // 客户信息查询

	public static String ADDR_updateCustomer = ADDR_host + "/updateCustomer"; // 客户信息修改

	public static String ADDR_applogout = ADDR_host + "/applogout";
	
	public static String ADDR_getPoStatus = ADDR_host + "/getPoStatus"; // 刷新订单状态

	public static String ADDR_findPoByPoNo = ADDR_host + "/findPoByPoNo"; // 根据po单号查询历史订单

	public static String ADDR_updatePoStatusFindPoByPoNo = ADDR_host + "/updatePoStatusFindPoByPoNo"; // 根据po单号查询当前订单

	public static String ADDR_queryHistoryPush = ADDR_host + "/baiduPush/queryHistoryPush"; // 查询历史推送信息

	public static String ADDR_saveChannelId = ADDR_host + "/baiduPush/saveChannelId"; // 推送ID

	public static String ADDR_findCustomerHistoryPagePo = ADDR_host + "/findCustomerHistoryPagePo";

	public static String ADDR_findPoForReceipt = ADDR_host + "/findPoForReceipt";

	public static String ADDR_saveReceipt = ADDR_host + "/saveReceipt";

	public static String ADDR_findPageReceipt = ADDR_host + "/findPageReceipt";

	public static String ADDR_saveDriverEvaluation = ADDR_host + "/saveDriverEvaluation";

	public static String ADDR_saveComplaint = ADDR_host + "/saveComplaint"; // 投诉

	public static String ADDR_pay = ADDR_host + "/pingPay/charge";

	public static String ADDR_findAllCostByPoNo = ADDR_host + "/findAllCostByPoNo"; // 根据po单号查询费用

	public static String ADDR_customerCancelPo = ADDR_host + "/customerCancelPo"; // 根据po单取消

	/**
	 * This lookup does not use ADDR_host; it has its own override through the "kycar.ip" system
	 * property.
	 */
	public static String ADDR_getIp = System.getProperty("kycar.ip", "http://ipof.in/txt"); // 获取ip
	
	public static String ADDR_quan = ADDR_host + "/findCouponForCustomer"; // 券

	public static String ADDR_unusedquan = ADDR_host + "/findUnUsedCouponForCustomer"; // 未使用券

	public static String ADDR_findRelatedPhone = ADDR_host + "/findRelatedPhone"; // 关联手机号
}
