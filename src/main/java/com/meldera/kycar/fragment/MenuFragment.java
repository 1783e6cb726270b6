/*
 * Side menu screen: it inflates the menu layout, shows the user's name, points and level, and
 * opens a different activity for each menu row. On every resume it first shows the values cached
 * in PreferenceHelper, then asks the server for fresh customer and member data, stores that back
 * into PreferenceHelper and redraws the labels. A leftward fling on the menu calls the host's
 * MenuManager.closeMenu, so the host must call setMenuManager for swipe-to-close to do anything.
 * onCreateView must run before onResume, because initView is what binds the TextViews that
 * onResume writes to.
 */
package com.meldera.kycar.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldera.kycar.R;
import com.meldera.kycar.activity.BillActivity;
import com.meldera.kycar.activity.HelpActivity;
import com.meldera.kycar.activity.HistoryActivity;
import com.meldera.kycar.activity.JifenActivity;
import com.meldera.kycar.activity.QuanActivity;
import com.meldera.kycar.activity.SettingActivity;
import com.meldera.kycar.activity.UserUpdateActivity;
import com.meldera.kycar.util.Constants;
import com.meldera.kycar.util.MyVolley;
import com.meldera.kycar.util.PostJsonObjectRequest;
import com.meldera.kycar.util.PreferenceHelper;
import com.meldera.kycar.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements OnClickListener so that every menu row registered in initView sends its clicks to the
 * single onClick switch.
 */
public class MenuFragment extends Fragment implements View.OnClickListener {
	private View view;
	private MenuManager menuManager;
	private LinearLayout userLayout, historyLayout, billLayout, quanLayout, jifenLayout, helpLayout, setLayout;
	
	private TextView usernameTxt, nameTxt, pointsTxt, levelTxt; 
	private TextView orderTxt, voteTxt, quanTxt, jifenTxt, helpTxt, setTxt;
	
	
	// Swiping left far enough closes the menu
	private GestureDetector mGestureDetector = new GestureDetector(this.getActivity(), new GestureDetector.OnGestureListener() {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean consume = false;

			// A fling counts as "close" when the finger ends more than FLING_MIN_DISTANCE pixels
			// left of where it began; for example, moving from x=300 to x=220 gives 80 > 50 and
			// closes the menu. Because FLING_MIN_VELOCITY is 0, any nonzero horizontal speed
			// passes.
			if ((e1.getX() - e2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				// If no MenuManager was set, the fling is still consumed but nothing closes.
				if (menuManager != null) {
					menuManager.closeMenu();
				}
				consume = true;				
			}

			return consume;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true on the down event makes the touch listener claim the gesture; without
			// it the view would get no later move or up events and onFling would never fire.
			return true;
		}
		
		
	}, null);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_menu, container, false);
		// Every touch on the menu root goes to the detector, and its return value decides whether
		// the event is consumed.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
		
		// initView looks everything up through the view field, so the layout must be inflated
		// first.
		initView();
		
		return view;
	}

	@Override
	public void onResume() {
		// The request is asynchronous, so the lines below show the cached preference values at
		// once, and the response later overwrites them.
		initData();
		
		usernameTxt.setText(PreferenceHelper.getUsername());
		nameTxt.setText(PreferenceHelper.getName());
		pointsTxt.setText(PreferenceHelper.getPoints() + "");
		levelTxt.setText(PreferenceHelper.getLevel() + "");
		
		super.onResume();
	}

	/**
	 * The host activity calls this to receive closeMenu when the user swipes left.
	 */
	public void setMenuManager(MenuManager menuManager) {
		this.menuManager = menuManager;
	}

	private void initView() {
		userLayout = (LinearLayout) view.findViewById(R.id.userLayout);
		userLayout.setOnClickListener(this);
		
		usernameTxt = (TextView) view.findViewById(R.id.usernameTxt);
		nameTxt = (TextView) view.findViewById(R.id.nameTxt);
		pointsTxt = (TextView) view.findViewById(R.id.pointsTxt);
		levelTxt = (TextView) view.findViewById(R.id.levelTxt);
		
		orderTxt = (TextView) view.findViewById(R.id.orderTxt);
		voteTxt = (TextView) view.findViewById(R.id.voteTxt);
		quanTxt = (TextView) view.findViewById(R.id.quanTxt);
		jifenTxt = (TextView) view.findViewById(R.id.jifenTxt);
		helpTxt = (TextView) view.findViewById(R.id.helpTxt);
		setTxt = (TextView) view.findViewById(R.id.setTxt);
		
		// Only these four labels get the custom font; quanTxt and jifenTxt keep the default.
		ToolUtil.setFont(this.getActivity(), orderTxt);
		ToolUtil.setFont(this.getActivity(), voteTxt);
		ToolUtil.setFont(this.getActivity(), helpTxt);
		ToolUtil.setFont(this.getActivity(), setTxt);

		historyLayout = (LinearLayout) view.findViewById(R.id.historyLayout);
		historyLayout.setOnClickListener(this);
		
		billLayout = (LinearLayout) view.findViewById(R.id.billLayout);
		billLayout.setOnClickListener(this);
		
		quanLayout = (LinearLayout) view.findViewById(R.id.quanLayout);
		quanLayout.setOnClickListener(this);
		
		jifenLayout = (LinearLayout) view.findViewById(R.id.jifenLayout);
		jifenLayout.setOnClickListener(this);
		
		helpLayout = (LinearLayout) view.findViewById(R.id.helpLayout);
		helpLayout.setOnClickListener(this);
		
		setLayout = (LinearLayout) view.findViewById(R.id.setLayout);
		setLayout.setOnClickListener(this);
	}
	
	/**
	 * Posts the stored account id as "id" and, when the response has status 1, copies its customer
	 * name and level and its member points into PreferenceHelper before refreshing the labels.
	 */
	private void initData() {
		String url = ToolUtil.generateURL(Constants.ADDR_findCustomerAndLeaguer);
		
		Map<String, String> param = new HashMap<>();
		param.put("id", PreferenceHelper.getAccountId());
		
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, param,
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject json) {
					try {
						// Any status other than 1 shows the request-failed toast and leaves the
						// cached values untouched. An exception, such as a missing "data" object,
						// is caught below and shows the server-error toast instead.
						if (json.optInt("status") == 1) {
							JSONObject data = json.optJSONObject("data");
							JSONObject customer = data.optJSONObject("customer");
							
							if (customer != null) {
								String name = customer.optString("name");
								
								// A JSON null name reads back as the text "null", so it is stored
								// as an empty string rather than shown as that word.
								if (name != null && "null".equals(name)) {
									name = "";
								}
								
								PreferenceHelper.setName(name);
								
								// optInt gives 0 when "level" is missing, so a missing field
								// overwrites the cached level with 0.
								int level = customer.optInt("level");
								PreferenceHelper.setLevel(level);
							}
							
							JSONObject leaguer = data.optJSONObject("leaguer");
							
							if (leaguer != null) {
								int points = leaguer.optInt("points");
								
								PreferenceHelper.setPoints(points);
							}

							// Here the name goes through ToolUtil.formatString, while onResume
							// sets the raw preference value.
							nameTxt.setText(ToolUtil.formatString(PreferenceHelper.getName()));
							pointsTxt.setText(PreferenceHelper.getPoints() + "");
							levelTxt.setText(PreferenceHelper.getLevel() + "");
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
					// On a transport failure, the labels and preferences keep whatever onResume
					// showed.
					PreferenceHelper.toast("网络错误");
				}
			});
		
		MyVolley.addRequest(request);
	}

	@Override
	public void onClick(View v) {
		// Each row id opens its own activity. Ids not listed here are ignored.
		switch (v.getId()) {
		case R.id.quanLayout:
			Intent intent2 = new Intent(this.getActivity(), QuanActivity.class);
			startActivity(intent2);
			break;
		case R.id.userLayout:
			Intent intent7 = new Intent(this.getActivity(), UserUpdateActivity.class);
			startActivity(intent7);
			break;
		case R.id.historyLayout:
			Intent intent3 = new Intent(this.getActivity(), HistoryActivity.class);
			startActivity(intent3);
			break;
		case R.id.billLayout:
			Intent intent9 = new Intent(this.getActivity(), BillActivity.class);
			startActivity(intent9);
			break;
		case R.id.jifenLayout:
			Intent intent4 = new Intent(this.getActivity(), JifenActivity.class);
			startActivity(intent4);
			break;
		case R.id.helpLayout:
			
			Intent intent5 = new Intent(this.getActivity(), HelpActivity.class);
			startActivity(intent5);
			break;
		case R.id.setLayout:
			
			Intent intent6 = new Intent(this.getActivity(), SettingActivity.class);
			startActivity(intent6);
			break;
		}
		
	}

	/**
	 * Callback the host implements so the fragment can ask it to hide the menu.
	 */
	public interface MenuManager {
		public void closeMenu();
	}
	
	/**
	 * Fling thresholds in pixels and pixels per second, read by onFling above.
	 */
	private static final int FLING_MIN_DISTANCE = 50, FLING_MIN_VELOCITY = 0;
}
