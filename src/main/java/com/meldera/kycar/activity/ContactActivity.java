/*
 * Manages the customer's saved passengers on the back end and, unless opened from settings, lets
 * the user pick one. onCreate reads the "from" extra, builds the views and then runs initData,
 * which fetches the list into dataList. The add and remove requests both end by calling initData
 * again, so dataList always mirrors the server. dataList is shared by the item-click handler, the
 * swipe-delete handler and ContactAdapter, so every row position refers to the same JSON object in
 * all three.
 */
package com.meldera.kycar.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.meldera.kycar.R;
import com.meldera.kycar.util.Constants;
import com.meldera.kycar.util.MyVolley;
import com.meldera.kycar.util.PostJsonObjectRequest;
import com.meldera.kycar.util.PreferenceHelper;
import com.meldera.kycar.util.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.feezu.liuli.timeselector.Utils.DisplayUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 常用乘客. A tap returns the passenger as the "name" and "moblie" extras with RESULT_OK; opened
 * with from = "setting" the screen only manages the list.
 */
public class ContactActivity extends Activity implements View.OnClickListener {

	/**
	 * Rows exactly as the server returned them; replaced wholesale on each load, never edited
	 * locally.
	 */
	private List<JSONObject> dataList = new ArrayList<JSONObject>();
	private SwipeMenuListView listView;
	private ContactAdapter adapter;
	/**
	 * Only the value "setting" changes behaviour; a missing extra (null) leaves the screen in pick
	 * mode.
	 */
	private String from;

	private TextView backTxt;
	private EditText nameEdt;
	private EditText mobileEdt;
	private Button addBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		from = getIntent().getStringExtra("from");
		initView();
		initData();
	}

	private void initView() {
		backTxt = (TextView) findViewById(R.id.backTxt);
		ToolUtil.setFont(this, backTxt);
		backTxt.setOnClickListener(this);

		nameEdt = (EditText) findViewById(R.id.nameEdt);
		mobileEdt = (EditText) findViewById(R.id.mobileEdt);
		addBtn = (Button) findViewById(R.id.addBtn);
		addBtn.setOnClickListener(this);

		listView = (SwipeMenuListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Comparing from the constant side keeps a null from safe and makes it count as
				// pick mode.
				if (!"setting".equals(from)) {
					JSONObject data = dataList.get(position);
					Intent intent = new Intent();
					intent.putExtra("name", data.optString("name"));
					// The result extra is keyed "moblie", unlike the JSON field "mobile"; whoever
					// reads the result must use that exact key.
					intent.putExtra("moblie", data.optString("mobile"));
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		adapter = new ContactAdapter(this);
		listView.setAdapter(adapter);

		// Every row gets the same single swipe action, a 90 dp wide delete button, so menu item
		// index is always 0.
		listView.setMenuCreator(new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				deleteItem.setWidth(DisplayUtil.dip2px(ContactActivity.this, 90));
				deleteItem.setIcon(R.drawable.ic_delete);
				menu.addMenuItem(deleteItem);
			}
		});
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				// The row is not removed locally; the server deletes by its id and the refreshed
				// list drops it.
				remove(dataList.get(position).optString("id"));
			}
		});

		// The placeholder must be added to the list's parent to be on screen; setEmptyView then
		// shows it while the adapter count is 0 and hides the list, and the reverse once rows
		// arrive.
		ImageView imageView = new ImageView(this);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.CENTER);
		imageView.setImageResource(R.drawable.empty);
		imageView.setVisibility(View.GONE);
		((ViewGroup) listView.getParent()).addView(imageView);
		listView.setEmptyView(imageView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backTxt:
			finish();
			break;
		case R.id.addBtn:
			add();
			break;
		default:
			break;
		}
	}

	/**
	 * Loads the customer's passengers; also the refresh step after every successful add or remove.
	 */
	private void initData() {
		String url = ToolUtil.generateURL(Constants.ADDR_findPassenger);
		Map<String, String> param = new HashMap<String, String>();
		param.put("customerId", PreferenceHelper.getCustomerId());
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, param, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					// Only status 1 counts as success; a missing status reads as 0 through optInt.
					if (response.optInt("status") == 1) {
						// getJSONArray throws when "data" is absent or not an array, which lands
						// in the catch as a server error and leaves the old rows shown.
						JSONArray data = response.getJSONArray("data");
						// Clearing first keeps a refresh from appending duplicates of rows already
						// shown.
						dataList.clear();
						for (int i = 0; i < data.length(); i++) {
							dataList.add(data.optJSONObject(i));
						}
						adapter.notifyDataSetChanged();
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
	 * Validates name, then mobile, before any request; the first failure shows a toast and sends
	 * nothing.
	 */
	private void add() {
		String name = nameEdt.getText().toString().trim();
		String mobile = mobileEdt.getText().toString().trim();
		// The name is only checked for being non-empty after trimming, so "  " is rejected but any
		// other text passes.
		if (name.length() == 0) {
			PreferenceHelper.toast("请输入姓名");
			return;
		}
		if (!ToolUtil.phoneValidation(mobile)) {
			PreferenceHelper.toast("请输入正确的手机号");
			return;
		}
		String url = ToolUtil.generateURL(Constants.ADDR_savePassenger);
		Map<String, String> param = new HashMap<String, String>();
		param.put("customerId", PreferenceHelper.getCustomerId());
		param.put("name", name);
		param.put("mobile", mobile);
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, param, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (response.optInt("status") == 1) {
					PreferenceHelper.toast("添加成功");
					// The inputs are cleared only on success, so a failed add keeps what the user
					// typed.
					nameEdt.setText("");
					mobileEdt.setText("");
					// Reloading rather than inserting locally gives the new row its
					// server-assigned id, which a later delete needs.
					initData();
				} else {
					PreferenceHelper.toast("添加失败");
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

	private void remove(String id) {
		String url = ToolUtil.generateURL(Constants.ADDR_removePassenger);
		Map<String, String> param = new HashMap<String, String>();
		param.put("id", id);
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, param, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (response.optInt("status") == 1) {
					PreferenceHelper.toast("删除成功");
					// The list is refetched even after a delete succeeds, so the adapter never
					// holds a row the server no longer has.
					initData();
				} else {
					PreferenceHelper.toast("删除失败");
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
	 * Reads straight from the activity's dataList, so notifyDataSetChanged after any change to
	 * that list is enough to redraw.
	 */
	public class ContactAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;

		private ContactAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row; callers needing the data go to dataList
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are inflated once and recycled, with their two TextViews cached in the tag to
			// skip repeated findViewById calls.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.listitem_contact, null);
				holder.nameTxt = (TextView) convertView.findViewById(R.id.nameTxt);
				holder.mobileTxt = (TextView) convertView.findViewById(R.id.mobileTxt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			JSONObject data = dataList.get(position);
			holder.nameTxt.setText(data.optString("name"));
			holder.mobileTxt.setText(data.optString("mobile"));
			return convertView;
		}

		class ViewHolder {
			public TextView nameTxt;
			public TextView mobileTxt;
		}
	}
}
