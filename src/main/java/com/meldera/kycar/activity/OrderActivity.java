/*
 * Shows one order, picked by the number from PreferenceHelper.getPoNo(), and lets the rider
 * reload, cancel, pay, call or open a route plan for it. initData posts that number to the order
 * lookup and fills the views from the reply. It runs on create, on each pull-to-refresh, and on
 * every ACTION_NAME broadcast that arrives while the activity is resumed. That reply also sets the
 * shared cancel flag and the coordinate fields, which pay(), cancel() and the route click later
 * pass on to PayActivity and RoutePlanActivity. A left sliding menu wraps the content, and the
 * back key closes it first, then needs two presses within two seconds to exit.
 */
package com.meldera.kycar.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.meldera.kycar.R;
import com.meldera.kycar.fragment.MenuFragment;
import com.meldera.kycar.util.Constants;
import com.meldera.kycar.util.MyVolley;
import com.meldera.kycar.util.PostJsonObjectRequest;
import com.meldera.kycar.util.PreferenceHelper;
import com.meldera.kycar.util.ToolUtil;
import com.meldera.kycar.view.MyAlert;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.feezu.liuli.timeselector.Utils.ScreenUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One onClick method serves every clickable view in the screen and the dialogs it opens, choosing
 * the action by view id.
 */
public class OrderActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Header buttons drawn with the icon font from ToolUtil.setFont; a click toggles the menu or
	 * opens MsgActivity.
	 */
	private TextView msgTxt,
			menuTxt;
	private SlidingMenu menu;
	/**
	 * Icon views get the icon font; the three label views get their text in initData according to
	 * the trip category.
	 */
	private TextView nameIconTxt, phoneIconTxt, startIconTxt, endIconTxt,
			returnIconTxt, startTimeIconTxt, planeIconTxt, serviceIconTxt,
			routeTxt, startLableTxt, endLableTxt, returnLableTxt;
	/**
	 * Value views are written only by a successful initData reply, so after a failed reload they
	 * keep the last values shown.
	 */
	private TextView nameTxt, phoneTxt, startTxt, endTxt, returnTxt,
			startTimeTxt, planeTxt, serviceTxt, driverTxt, driverPhoneTxt,
			statusTxt, sexTxt, licenceTxt, carTxt, mileTxt, feeTxt, telTxt;
	private Button cancleBtn, payBtn;
	private LinearLayout routeLayout, returnLayout;
	private PullToRefreshScrollView mPullRefreshScrollView;
	/**
	 * Overwritten with the reply's virtualMobile on each successful load and shown in
	 * driverPhoneTxt.
	 */
	private String phone = "";
	/**
	 * The six coordinate strings stay null until the first successful load, and the route click
	 * forwards them as they are.
	 */
	private String departureLat;
	private String departureLon;
	private String destinationLat;
	private String destinationLon;
	private String returnLat;
	private String returnLon;
	/**
	 * Set to true when the order has a cancel time or a cancel reply reports a remaining amount;
	 * nothing here sets it back to false, so once true it stays true for this activity.
	 */
	private boolean cancel;

	/**
	 * Broadcasting an intent with this action makes a resumed OrderActivity reload the order.
	 */
	public static String ACTION_NAME = "com.meldera.kycar.refreshVirtualMobile";

	// 实例化一个广播接收器
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter registers only this action, so in practice every delivered intent reloads
			// the order.
			if (action.equals(ACTION_NAME)) {
				initData();
			}
		}
	};

	/**
	 * Called only from onResume and undone in onPause, so the receiver listens just while the
	 * screen is in the foreground.
	 */
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(ACTION_NAME);
		// 注册广播
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	@Override
	protected void onResume() {
		registerBoradcastReceiver();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Unregistering a receiver that is not registered throws IllegalArgumentException;
		// onResume always runs before onPause, so the pair stays balanced.
		unregisterReceiver(mBroadcastReceiver);
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		// initView must run before initData, because the reply callbacks write to the views it
		// looks up.
		initMenu();
		initView();
		initData();
	}

	/**
	 * The menu slides in from the left, can be dragged from anywhere on the content, and fades by
	 * 0.35 as it opens.
	 */
	private void initMenu() {
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setFadeEnabled(true);
		menu.setFadeDegree(0.35f);
		// Attaching moves the content set by setContentView inside the menu, so it has to come
		// after that call.
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.menu_frame);
		MenuFragment menuFragment = new MenuFragment();
		// The fragment calls closeMenu to slide the menu shut and show the order again.
		menuFragment.setMenuManager(new MenuFragment.MenuManager() {
			@Override
			public void closeMenu() {
				menu.showContent();
			}
		});
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, menuFragment).commit();
	}

	private void initView() {
		// Each pull reruns initData, and both of its callbacks call onRefreshComplete so the
		// spinner always stops.
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.mPullRefreshScrollView);
		// 下拉、上拉刷新监听
		mPullRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						initData();
					}
				});

		menuTxt = (TextView) findViewById(R.id.menuTxt);
		msgTxt = (TextView) findViewById(R.id.msgTxt);
		ToolUtil.setFont(this, menuTxt);
		ToolUtil.setFont(this, msgTxt);
		menuTxt.setOnClickListener(this);
		msgTxt.setOnClickListener(this);

		nameIconTxt = (TextView) findViewById(R.id.nameIconTxt);
		phoneIconTxt = (TextView) findViewById(R.id.phoneIconTxt);
		startIconTxt = (TextView) findViewById(R.id.startIconTxt);
		endIconTxt = (TextView) findViewById(R.id.endIconTxt);
		returnIconTxt = (TextView) findViewById(R.id.returnIconTxt);
		startTimeIconTxt = (TextView) findViewById(R.id.startTimeIconTxt);
		planeIconTxt = (TextView) findViewById(R.id.planeIconTxt);
		serviceIconTxt = (TextView) findViewById(R.id.serviceIconTxt);
		routeTxt = (TextView) findViewById(R.id.routeTxt);
		startLableTxt = (TextView) findViewById(R.id.startLableTxt);
		endLableTxt = (TextView) findViewById(R.id.endLableTxt);
		returnLableTxt = (TextView) findViewById(R.id.returnLableTxt);
		ToolUtil.setFont(this, nameIconTxt);
		ToolUtil.setFont(this, phoneIconTxt);
		ToolUtil.setFont(this, startIconTxt);
		ToolUtil.setFont(this, endIconTxt);
		ToolUtil.setFont(this, returnIconTxt);
		ToolUtil.setFont(this, startTimeIconTxt);
		ToolUtil.setFont(this, planeIconTxt);
		ToolUtil.setFont(this, serviceIconTxt);
		ToolUtil.setFont(this, routeTxt);

		nameTxt = (TextView) findViewById(R.id.nameTxt);
		phoneTxt = (TextView) findViewById(R.id.phoneTxt);
		startTxt = (TextView) findViewById(R.id.startTxt);
		endTxt = (TextView) findViewById(R.id.endTxt);
		returnTxt = (TextView) findViewById(R.id.returnTxt);
		// Shown only for round trips; initData hides it for every other category.
		returnLayout = (LinearLayout) findViewById(R.id.returnLayout);

		startTimeTxt = (TextView) findViewById(R.id.startTimeTxt);
		planeTxt = (TextView) findViewById(R.id.planeTxt);
		serviceTxt = (TextView) findViewById(R.id.serviceTxt);
		driverTxt = (TextView) findViewById(R.id.driverTxt);

		driverPhoneTxt = (TextView) findViewById(R.id.driverPhoneTxt);
		statusTxt = (TextView) findViewById(R.id.statusTxt);
		sexTxt = (TextView) findViewById(R.id.sexTxt);
		licenceTxt = (TextView) findViewById(R.id.licenceTxt);
		carTxt = (TextView) findViewById(R.id.carTxt);
		mileTxt = (TextView) findViewById(R.id.mileTxt);
		feeTxt = (TextView) findViewById(R.id.feeTxt);

		telTxt = (TextView) findViewById(R.id.telTxt);
		// Opens the phone picker through getPhone instead of dialling straight away.
		telTxt.setOnClickListener(this);
		ToolUtil.setFont(this, telTxt);

		cancleBtn = (Button) findViewById(R.id.cancleBtn);
		cancleBtn.setOnClickListener(this);

		payBtn = (Button) findViewById(R.id.payBtn);
		payBtn.setOnClickListener(this);

		routeLayout = (LinearLayout) findViewById(R.id.routeLayout);
		routeLayout.setOnClickListener(this);
	}

	/**
	 * Loads the order again instead of using the screen's cached status, so PayActivity opens only
	 * if the server says it is pay-waiting right now; any other status only shows a toast asking
	 * the rider to wait for the trip to end.
	 */
	private void pay() {
		String url = ToolUtil.generateURL(Constants.ADDR_findPoByPoNo);
		Map<String, String> param = new HashMap<String, String>();
		param.put("poNo", PreferenceHelper.getPoNo());
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, param,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							// optInt gives 0 when status is missing, so a reply without it counts
							// as a failure.
							int status = response.optInt("status");
							if (status == 1) {
								// If data is missing, the optString call below throws
								// NullPointerException, which the catch turns into the server
								// error toast.
								JSONObject data = response.optJSONObject("data");
								String poStatus = data.optString("status");
								if ("pay-waiting".equals(poStatus)) {
									Intent intent = new Intent(OrderActivity.this,
											PayActivity.class);
									// Passes the current cancel flag so PayActivity can tell a
									// cancellation fee from a normal fare.
									intent.putExtra("cancel", cancel);
									startActivity(intent);
								} else {
									PreferenceHelper.toast("请等待行程结束");
								}
							} else {
								PreferenceHelper.toast("请求失败");
							}
						} catch (Exception e) {
							PreferenceHelper.toast("服务器错误");
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						PreferenceHelper.toast("网络错误");
					}
				});

		MyVolley.addRequest(request);
	}
	
	/**
	 * Asks the server to cancel the order; data holds the amount left to pay. For example, 0
	 * returns to MainActivity and closes this screen, while 15.5 opens PayActivity with cancel set
	 * and keeps this screen on the back stack.
	 */
	private void cancel() {
		String url = ToolUtil.generateURL(Constants.ADDR_customerCancelPo);
		Map<String, String> param = new HashMap<String, String>();
		param.put("poNo", PreferenceHelper.getPoNo());
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, param,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							int status = response.optInt("status");
							if (status == 1) {
								// A missing data value gives NaN, which is never equal to 0, so it
								// takes the payment branch.
								if (response.optDouble("data") == 0) {
									Intent intent = new Intent(OrderActivity.this,
											MainActivity.class);
									startActivity(intent);
									finish();
								} else {
									Intent intent = new Intent(OrderActivity.this,
											PayActivity.class);
									cancel = true;
									intent.putExtra("cancel", cancel);
									startActivity(intent);
								}
								// The success toast is shown on both branches, after the next
								// screen has been started.
								PreferenceHelper.toast("取消成功");
							} else {
								// On failure the server's own message is shown, not a fixed text.
								PreferenceHelper.toast(response.optString("message"));
							}
						} catch (Exception e) {
							PreferenceHelper.toast("服务器错误");
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						PreferenceHelper.toast("网络错误");
					}
				});

		MyVolley.addRequest(request);
	}

	/**
	 * Gets the two numbers the rider may call for this order and offers them in a full-width
	 * dialog at the bottom of the screen; tapping one only opens the dialler, filled in with that
	 * number.
	 */
	private void getPhone() {
		String url = ToolUtil.generateURL(Constants.ADDR_findRelatedPhone);
		Map<String, String> param = new HashMap<String, String>();
		param.put("poNo", PreferenceHelper.getPoNo());
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, param,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							int status = response.optInt("status");
							if (status == 1) {
								JSONObject data = response.optJSONObject("data");
								final String virtualPhone = data
										.optString("virtual-phone");
								final String controlCall = data
										.optString("control-call");

								// 底部弹出的电话选择框
								final Dialog dialog = new Dialog(
										OrderActivity.this,
										R.style.MyDialogStyleBottom);
								dialog.setCancelable(true);
								dialog.setContentView(R.layout.alert_phone);
								Window window = dialog.getWindow();
								window.setGravity(Gravity.BOTTOM);
								WindowManager.LayoutParams lp = window
										.getAttributes();
								// Setting the width to the screen width makes the dialog span the
								// whole bottom edge.
								int width = ScreenUtil
										.getInstance(OrderActivity.this)
										.getScreenWidth();
								lp.width = width;
								window.setAttributes(lp);
								dialog.show();
								TextView tel1Txt = (TextView) dialog
										.findViewById(R.id.tel1Txt);
								TextView tel2Txt = (TextView) dialog
										.findViewById(R.id.tel2Txt);
								TextView cancelTxt = (TextView) dialog
										.findViewById(R.id.cancelTxt);
								tel1Txt.setText(virtualPhone);
								tel2Txt.setText(controlCall);
								tel1Txt.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// The number is read back from the tapped view, so it is
										// exactly the text the reply put there; this local
										// variable hides the phone field.
										String phone = ((TextView) v).getText()
												.toString();
										Intent intent = new Intent(
												Intent.ACTION_DIAL, Uri
														.parse("tel:" + phone));
										// NEW_TASK starts the dialler in its own task.
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);
										dialog.dismiss();
									}
								});
								tel2Txt.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										String phone = ((TextView) v).getText()
												.toString();
										Intent intent = new Intent(
												Intent.ACTION_DIAL, Uri
														.parse("tel:" + phone));
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);
										dialog.dismiss();
									}
								});
								cancelTxt.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
							} else {
								PreferenceHelper.toast("请求失败");
							}
						} catch (Exception e) {
							PreferenceHelper.toast("服务器错误");
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						PreferenceHelper.toast("网络错误");
					}
				});

		MyVolley.addRequest(request);
	}

	/**
	 * Fetches the order and fills every view, and also stores the cancel flag, driver phone and
	 * coordinates that other handlers use later.
	 */
	private void initData() {
		String url = ToolUtil.generateURL(Constants.ADDR_findPoByPoNo);
		Map<String, String> param = new HashMap<String, String>();
		param.put("poNo", PreferenceHelper.getPoNo());
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, param,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// Called before parsing so the spinner stops even when parsing throws.
						mPullRefreshScrollView.onRefreshComplete();
						try {
							int status = response.optInt("status");
							if (status == 1) {
								JSONObject data = response.optJSONObject("data");
								String cancelTime = data.optString("cancelTime");
								// Empty text and the literal text null both mean the order was not
								// cancelled.
								if (cancelTime != null && cancelTime.length() > 0
										&& !"null".equals(cancelTime)) {
									cancel = true;
								}
								JSONObject car = data.optJSONObject("car");
								JSONObject flight = data.optJSONObject("flight");
								JSONObject driver = data.optJSONObject("driver");

								JSONArray paymentDetailList = data
										.optJSONArray("paymentDetailList");
								String service = "";
								// Joins the items whose type is support. For example, items A and
								// B build "A, B, ", and cutting at the last comma leaves "A, B".
								// With no such item the text stays empty. A missing list throws
								// here before any view is set.
								for (int i = 0; i < paymentDetailList.length(); i++) {
									String type = paymentDetailList.getJSONObject(i)
											.optString("type");
									if ("support".equals(type)) {
										service += paymentDetailList.getJSONObject(i)
												.optString("item") + ", ";
									}
								}
								if (service.lastIndexOf(",") > 0) {
									service = service.substring(0,
											service.lastIndexOf(","));
								}
								nameTxt.setText(data.optString("contact"));
								phoneTxt.setText(data.optString("contactMobile"));
								startTxt.setText(data.optString("departure"));
								endTxt.setText(data.optString("destination"));
								startTimeTxt.setText(ToolUtil.TimeToString(data
										.optString("poTime")));

								// Without a flight object the flight view keeps its earlier text;
								// a blank flight number shows the no-flight text, otherwise the
								// number, a bar, and the flight date.
								if (flight != null) {
									if (flight.optString("flightNo").trim().length() == 0) {
										planeTxt.setText("无");
									} else {
										planeTxt.setText(flight.optString("flightNo")
												+ " | "
												+ ToolUtil.TimeToString(
														flight.optString("flightTime"),
														"yyyy-MM-dd"));
									}
								}

								serviceTxt.setText(service);

								String peCategory = data.optString("peCategory");
								// Three layouts. A round trip shows the return row, a blue end
								// icon and the labels departure, airport and destination. A send
								// trip uses departure and airport. Any other category uses airport
								// and destination. The last two also hide the return row.
								if (Constants.loopPlane.equals(peCategory)) {
									returnLayout.setVisibility(View.VISIBLE);
									returnTxt.setText(data
											.optString("returnDestination"));

									endIconTxt.setTextColor(getResources()
											.getColor(R.color.blue));
									startLableTxt.setText("出发地址");
									endLableTxt.setText("机场地址");
									returnLableTxt.setText("目的地址");
								} else {
									returnLayout.setVisibility(View.GONE);
									endIconTxt.setTextColor(getResources()
											.getColor(R.color.themecolor));
									if (Constants.sendPlane.equals(peCategory)) {
										startLableTxt.setText("出发地址");
										endLableTxt.setText("机场地址");
									} else {
										startLableTxt.setText("机场地址");
										endLableTxt.setText("目的地址");
									}
								}

								// A missing driver or car object throws here; the catch shows the
								// server error toast and the views and fields after this line keep
								// their old values.
								driverTxt.setText(driver.optString("name"));
								statusTxt.setText(ToolUtil.getPoStatus(data
										.optString("status")));
								sexTxt.setText(ToolUtil.StringToSex(driver
										.optString("sex")));
								licenceTxt.setText(car.optString("carNo"));
								carTxt.setText(car.optString("subCategory"));
								// Kept in the field as well as shown, so it survives until the
								// next load.
								phone = data.optString("virtualMobile");
								driverPhoneTxt.setText(phone);
								mileTxt.setText(ToolUtil.formatOneDecimal(data
										.optString("estimatedMile")));
								feeTxt.setText(ToolUtil.formatTwoDecimals(data
										.optString("estimatedPrice")));

								// Stored as the raw strings from the reply, ready for the route
								// click.
								departureLat = data.optString("departureLat");
								departureLon = data.optString("departureLon");
								destinationLat = data.optString("destinationLat");
								destinationLon = data.optString("destinationLon");
								returnLat = data.optString("returnLat");
								returnLon = data.optString("returnLon");
							} else {
								PreferenceHelper.toast("请求失败");
							}
						} catch (Exception e) {
							PreferenceHelper.toast("服务器错误");
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						// Stops the spinner on network errors too, since the success callback
						// never runs.
						mPullRefreshScrollView.onRefreshComplete();
						PreferenceHelper.toast("网络错误");
					}
				});

		MyVolley.addRequest(request);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menuTxt:
			menu.toggle(true);
			break;
		case R.id.msgTxt:
			Intent intent = new Intent(this, MsgActivity.class);
			startActivity(intent);
			break;
		case R.id.telTxt:
			getPhone();
			break;
		case R.id.routeLayout:
			// Coordinates go as strings and are null if no load has succeeded yet.
			Intent intent1 = new Intent(this, RoutePlanActivity.class);
			intent1.putExtra("departureLat", departureLat);
			intent1.putExtra("departureLon", departureLon);
			intent1.putExtra("destinationLat", destinationLat);
			intent1.putExtra("destinationLon", destinationLon);
			intent1.putExtra("returnLat", returnLat);
			intent1.putExtra("returnLon", returnLon);
			startActivity(intent1);
			break;
		case R.id.cancleBtn:
			// The cancel request is sent only after the rider confirms, and the alert is closed
			// first.
			MyAlert.alert(this, "要取消订单吗?", "不取消", "取消",
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							MyAlert.dismiss();
							cancel();
						}
					});
			break;
		case R.id.payBtn:
			pay();
			break;
		}
	}

	// 2次点击退出
	private static Boolean isExit = false;

	// 返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open menu before anything else; either way the key is consumed and never
		// reaches the default handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (menu.isMenuShowing()) {
				menu.showContent();
				return true;
			} else {
				exitBy2Click(); // 调用双击退出函数
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 双击退出函数
	 */
	private void exitBy2Click() {
		// The first press sets isExit and schedules a reset after 2000 ms on a Timer thread. A
		// second press before then ends the app. isExit is static, so every instance of this
		// activity shares it.
		final Timer tExit;
		if (isExit == false) {
			isExit = true; // 准备退出
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
					tExit.cancel(); // its one task ran: the timer's thread ends
				}
			}, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务

		} else {
			finish();
			// System.exit ends the whole process, not just this activity, so other screens on the
			// back stack close with it.
			System.exit(0);
		}
	}
}
