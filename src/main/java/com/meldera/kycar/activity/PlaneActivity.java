/*
 * Lets the user enter a flight number, pick a date and look up that flight's stops on the server,
 * listing each stop's route and times. Confirming returns the number and date to the caller as the
 * activity result. The number must be entered before the date picker opens. Picking a date clears
 * the old results and starts inquiryFlight. Editing the number clears the date and the results.
 * rightFlag and dataList are shared by the text watcher, the picker callback, the query callbacks
 * and the adapter. The confirm button sends the number and date back only when the last query
 * succeeded.
 */
package com.meldera.kycar.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldera.kycar.R;
import com.meldera.kycar.entity.Flight;
import com.meldera.kycar.util.Constants;
import com.meldera.kycar.util.MyVolley;
import com.meldera.kycar.util.PostJsonObjectRequest;
import com.meldera.kycar.util.PreferenceHelper;
import com.meldera.kycar.util.ToolUtil;
import com.meldera.kycar.view.ClearEditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.feezu.liuli.timeselector.TimeSelector;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 航班输入
 */
public class PlaneActivity extends Activity implements View.OnClickListener {
	private TextView backTxt;
	private TextView checkTxt;
	private TextView planeIconTxt;
	private ClearEditText planeEdt;
	private TextView dateTxt;// 日期
	private TextView dateIconTxt;
	private TextView addrTxt;// 飞行航线
	private TextView timeTxt;// 飞行时刻表

	/**
	 * FlightListAdapter reads dataList directly, so every change to that list is followed by
	 * notifyDataSetChanged.
	 */
	private ListView listview;
	private FlightListAdapter adapter;

	private ProgressDialog progressDialog;

	/**
	 * Set when a date is picked and overwritten again on confirm, where they become the returned
	 * extras.
	 */
	private String plane;
	private String date;

	/**
	 * Filled only by a status-1 query reply and cleared by a number edit or a new date pick.
	 */
	private List<Flight> dataList = new ArrayList<Flight>();
	/**
	 * Set true only by a status-1 reply, and false when a new query starts or the number is edited.
	 */
	private boolean rightFlag = false;// 数据接口查询结果是否是成功

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plane);
		initView();
	}

	private void initView() {
		backTxt = (TextView) findViewById(R.id.backTxt);
		ToolUtil.setFont(this, backTxt);
		backTxt.setOnClickListener(this);

		checkTxt = (TextView) findViewById(R.id.checkTxt);
		ToolUtil.setFont(this, checkTxt);
		checkTxt.setOnClickListener(this);

		planeIconTxt = (TextView) findViewById(R.id.planeIconTxt);
		ToolUtil.setFont(this, planeIconTxt);
		planeIconTxt.setOnClickListener(this);
		planeEdt = (ClearEditText) findViewById(R.id.planeEdt);
		planeEdt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Any edit to the flight number clears the date, the last query's result and its stops,
			// so a new date (and a new query) must be picked for the new number.
			@Override
			public void afterTextChanged(Editable s) {// 文本转变后
				dateTxt.setText("");// 清空日期输入框时间
				rightFlag = false;
				dataList.clear();
				adapter.notifyDataSetChanged();
			}
		});

		dateTxt = (TextView) findViewById(R.id.dateTxt);
		dateIconTxt = (TextView) findViewById(R.id.dateIconTxt);
		ToolUtil.setFont(this, dateIconTxt);
		dateTxt.setOnClickListener(this);
		addrTxt = (TextView) findViewById(R.id.addrTxt);
		timeTxt = (TextView) findViewById(R.id.timeTxt);

		listview = (ListView) findViewById(R.id.listview);
		adapter = new FlightListAdapter(PlaneActivity.this);
		listview.setAdapter(adapter);

		// The empty-state image is added to the list's parent and registered with setEmptyView, so
		// it shows whenever the adapter has no rows, such as before any query or after one with no
		// stops.
		ImageView imageView = new ImageView(this);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.CENTER);
		imageView.setImageResource(R.drawable.empty);
		imageView.setVisibility(View.GONE);
		((ViewGroup) listview.getParent()).addView(imageView);
		listview.setEmptyView(imageView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backTxt:
			finish();
			break;
		case R.id.checkTxt:
			// Always returns RESULT_OK; without a successful query both extras are empty strings,
			// so the caller must check for "" rather than for cancellation.
			Intent intent = new Intent();
			plane = "";
			date = "";
			if (rightFlag) {// 当前输入有数据的判断标志
				plane = planeEdt.getText().toString();
				date = dateTxt.getText().toString();
			}
			intent.putExtra("plane", plane);
			intent.putExtra("date", date);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.dateTxt:
			plane = planeEdt.getText().toString();
			// The date picker opens only once a flight number is typed, because picking a date
			// immediately queries with that number.
			if ("".equals(plane)) {
				Toast.makeText(PlaneActivity.this, "请输入航班号", Toast.LENGTH_SHORT).show();
			} else {
				TimeSelector timeSelector = new TimeSelector(PlaneActivity.this, new TimeSelector.ResultHandler() {
					@Override
					public void handle(String time) {
						// Keeps only the first 10 characters of the picked time, the yyyy-MM-dd
						// part matching the range strings below.
						date = time.subSequence(0, 10).toString();
						dateTxt.setText(date);
						// 发起请求，先归零
						rightFlag = false;
						addrTxt.setText("");
						timeTxt.setText("");
						dataList.clear();
						adapter.notifyDataSetChanged();
						String param = date.replace("-", "");// 把yyyy-MM-dd 转换为 yyyyMMdd 格式
						inquiryFlight(plane, param);
					}
				}, "2000-01-01 00:00", "2099-12-31 00:00");
				timeSelector.setMode(TimeSelector.MODE.YMD);// 只显示 年月日
				timeSelector.show(Calendar.getInstance().getTime());
			}
			break;
		default:
			break;
		}
	}

	private void inquiryFlight(String name, String date) {
		String url = ToolUtil.generateURL(Constants.ADDR_inquiryFlight);
		Map<String, String> param = new HashMap<String, String>();
		param.put("name", name);
		param.put("date", date);

		// Cancelable by the user; both callbacks dismiss it if it is still showing.
		progressDialog = ProgressDialog.show(PlaneActivity.this, "", "查询中", true, true);
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, param, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (progressDialog.isShowing() && progressDialog != null) {
					progressDialog.dismiss();
				}
				try {
					// On status 1 the "data" field is itself a JSON string whose result.stops
					// array gives one Flight per stop from its dep, arr, dep_time and arr_time
					// keys.
					int status = response.optInt("status");
					if (status == 1) {
						rightFlag = true;
						String dataString = response.optString("data");
						JSONArray list = new JSONObject(dataString).optJSONObject("result").optJSONArray("stops");
						// An empty stops array still leaves rightFlag true, so the user can
						// confirm while the list shows only the empty image.
						if (list.length() > 0) {
							for (int i = 0; i < list.length(); i++) {
								JSONObject jo = list.getJSONObject(i);
								Flight f = new Flight();
								f.setFrom(jo.optString("dep"));
								f.setTo(jo.optString("arr"));
								f.setQftime(jo.optString("dep_time"));
								f.setDdtime(jo.optString("arr_time"));
								dataList.add(f);
							}
							adapter.notifyDataSetChanged();
						}
					} else {
						// A rejected query shows the server message and clears the number and
						// date; clearing the number also fires the text watcher.
						rightFlag = false;
						String msg = response.optString("message");
						PreferenceHelper.toast(msg);

						planeEdt.setText("");
						dateTxt.setText("");
					}
				} catch (Exception e) {
					// Covers replies whose data string cannot be parsed or lacks result or stops.
					PreferenceHelper.toast("服务器错误");
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				if (progressDialog.isShowing() && progressDialog != null) {
					progressDialog.dismiss();
				}
				PreferenceHelper.toast("网络错误");
			}
		});
		MyVolley.addRequest(request);
	}

	/**
	 * Has no copy of its own; each call reads the activity's dataList.
	 */
	private class FlightListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public FlightListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return dataList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when no recycled view is available, and caches its two text
			// views in a holder stored as the view's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.listitem_flight, null);
				holder.addrTxt = (TextView) convertView.findViewById(R.id.addrTxt);
				holder.timeTxt = (TextView) convertView.findViewById(R.id.timeTxt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Flight data = dataList.get(position);
			// Each row shows "from - to" and "departure time - arrival time" for one stop.
			holder.addrTxt.setText(data.getFrom() + " - " + data.getTo());
			holder.timeTxt.setText(data.getQftime() + " - " + data.getDdtime());
			return convertView;
		}

		class ViewHolder {
			public TextView addrTxt;
			public TextView timeTxt;
		}
	}
}
