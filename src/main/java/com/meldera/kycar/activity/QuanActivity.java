/*
 * Shows the user's coupons in three swipeable tabs. onCreate binds the views and builds the pager
 * adapter, then getData posts one request. When the reply has status 1, Gson parses its three JSON
 * arrays into the activity's three lists. Only then is the adapter attached to the pager and the
 * tab strip bound and styled. The adapter's getItem reads those lists when it builds each page's
 * QuanFragment, so the lists must be filled before the pager asks for pages.
 */
package com.meldera.kycar.activity;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meldera.kycar.R;
import com.meldera.kycar.entity.Quan;
import com.meldera.kycar.fragment.QuanFragment;
import com.meldera.kycar.util.Constants;
import com.meldera.kycar.util.MyVolley;
import com.meldera.kycar.util.PostJsonObjectRequest;
import com.meldera.kycar.util.PreferenceHelper;
import com.meldera.kycar.util.ToolUtil;
import com.meldera.kycar.view.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuanActivity extends FragmentActivity implements
		View.OnClickListener {

	private TextView backTxt;
	
	private ViewPager pager;
	private PagerSlidingTabStrip tabs;
	private MyPagerAdapter adapter;
	
	private DisplayMetrics dm;
	
	/**
	 * getData replaces these fields rather than appending to them, and getItem passes whichever
	 * list object a field holds at that moment to the new fragment.
	 */
	private ArrayList<Quan> outDateList = new ArrayList<Quan>();
	private ArrayList<Quan> unUsedList = new ArrayList<Quan>();
	private ArrayList<Quan> usedList = new ArrayList<Quan>();

	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_quan);
		
		initView();
		
		getData();
	}

	private void initView() {
		backTxt = (TextView)findViewById(R.id.backTxt);
		ToolUtil.setFont(this, backTxt);
		backTxt.setOnClickListener(this);
		
		dm = getResources().getDisplayMetrics();
		
		pager = (ViewPager) findViewById(R.id.pager);
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		adapter = new MyPagerAdapter(getSupportFragmentManager());

	}
	
	/**
	 * Called after tabs.setViewPager in getData, using the screen metrics taken in initView. For
	 * example, 3 dip on a density-2.0 screen gives 6 px, and 16 sp with a scaled density of 2.0
	 * gives 32 px.
	 */
	private void setTabsValue() {
		// 设置Tab是自动填充满屏幕的
		tabs.setShouldExpand(true);
		// 设置Tab的分割线是透明的
		tabs.setDividerColor(Color.TRANSPARENT);
		// 设置Tab底部线的高度
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 3, dm));
		
		
		// 设置Tab指示器Indicator的高度
		tabs.setIndicatorHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 3, dm));
		// 设置Tab标题文字的大小
		tabs.setTextSize((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 16, dm));
		// 设置Tab Indicator的颜色
		tabs.setIndicatorColor(Color.parseColor("#FFA500"));
		// 设置选中Tab文字的颜色
		tabs.setSelectedTextColor(Color.parseColor("#FFA500"));
		// 取消点击Tab时的背景色
		tabs.setTabBackground(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backTxt:
			finish();
			break;
		}
	}

	/**
	 * Has three fixed pages, with the count and titles taken from titles. Page index 0, 1 and 2
	 * maps to unUsedList, outDateList and usedList in getItem.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {

		private final String[] titles = { "可用", "过期", "已用" };
		private FragmentManager fm;

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
			this.fm = fm;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		/**
		 * Called from instantiateItem only when the manager holds no fragment under the page's
		 * tag. The chosen list goes to the fragment as a Serializable argument under "data".
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment f = new QuanFragment();
			Bundle b = new Bundle();
			if (position == 0) {
				b.putSerializable("data", unUsedList);
			} else if (position == 1) {
				b.putSerializable("data", outDateList);
			} else if (position == 2) {
				b.putSerializable("data", usedList);
			}
			f.setArguments(b);
			return f;
		}

		// "android:switcher:" + containerId + ":" + id(position)
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The tag includes the pager's view id and the position. For example, the expired page
			// in a pager with id P gets "android:switcher:P:1".
			String name = makeFragmentName(container.getId(), position);
			Fragment fragment = fm.findFragmentByTag(name);
			// Each page gets its own transaction: a new fragment is added under its tag, an
			// existing one is only attached, and commit applies it asynchronously.
			FragmentTransaction ft = fm.beginTransaction();
			if (fragment == null) {// 如果存在，也不再重新创建
				fragment = getItem(position);
				ft.add(container.getId(), fragment, name);
			}
			ft.attach(fragment); // 加载Fragment
			ft.commit();
			return fragment;
		}

		private String makeFragmentName(int viewId, int position) {
			return "android:switcher:" + viewId + ":" + position;
		}

		/**
		 * POSITION_NONE marks every page stale on notifyDataSetChanged, so the pager destroys and
		 * re-instantiates each page. instantiateItem then finds the old fragment by its tag and
		 * reattaches it, keeping its original arguments.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}
	
	private void getData() {
		String url = ToolUtil.generateURL(Constants.ADDR_quan);
		// The dialog is indeterminate and cancelable, and both callbacks below dismiss it.
		progressDialog = ProgressDialog.show(this, "", "查询中", true, true);
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						if (progressDialog.isShowing() && progressDialog != null) {
							progressDialog.dismiss();
						}
						try {
							// optInt returns 0 when status is missing or not a number, so such a
							// reply changes nothing and shows no toast.
							int status = response.optInt("status");
							if (status == 1) {
								JSONObject data = response.optJSONObject("data");
								// optJSONArray returns null for an absent key. Calling toString on
								// that null then throws, and the catch shows the server-error
								// toast instead of filling the tabs.
								JSONArray outDateCoupon = data.optJSONArray("outDateCoupon");
								JSONArray unUsedCoupon = data.optJSONArray("unUsedCoupon");
								JSONArray usedCoupon = data.optJSONArray("usedCoupon");
								
								Gson gson = new Gson();
								// The TypeToken gives Gson the generic List<Quan> type. The result
								// is assigned to an ArrayList field, which relies on Gson building
								// an ArrayList for a List target.
								outDateList = gson.fromJson(outDateCoupon.toString(), new TypeToken<List<Quan>>(){}.getType());
																
								gson = new Gson();
								unUsedList = gson.fromJson(unUsedCoupon.toString(), new TypeToken<List<Quan>>(){}.getType());
								
								gson = new Gson();
								usedList = gson.fromJson(usedCoupon.toString(), new TypeToken<List<Quan>>(){}.getType());

								// The adapter is attached only here, after all three lists are
								// set, because getItem reads them when the pager first builds its
								// pages.
								pager.setAdapter(adapter);

								adapter.notifyDataSetChanged();
								
								tabs.setViewPager(pager);
								setTabsValue();
							}
						} catch (Exception e) {
							PreferenceHelper.toast("服务器错误");
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (progressDialog.isShowing() && progressDialog != null) {
							progressDialog.dismiss();
						}
						// Unlike a status other than 1, a network failure always shows a toast.
						PreferenceHelper.toast("网络错误");
					}
				});
		MyVolley.addRequest(request);
	}
	
}
