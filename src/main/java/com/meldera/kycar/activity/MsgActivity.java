/*
 * Shows the customer's message history fetched once on open, with an image in place of the list
 * when there are none. initData fills dataList, which MsgAdapter reads directly, and
 * notifyDataSetChanged redraws the rows. Rows keep the server's order.
 */
package com.meldera.kycar.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息: the pushed messages, in the order the server sends them (newest first).
 */
public class MsgActivity extends Activity implements View.OnClickListener {

	private TextView backTxt;
	private ListView listView;
	private MsgAdapter adapter;
	/**
	 * Filled only by initData; cleared before each fill so a reload never duplicates rows.
	 */
	private List<JSONObject> dataList = new ArrayList<JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg);
		initView();
		initData();
	}

	private void initView() {
		backTxt = (TextView) findViewById(R.id.backTxt);
		ToolUtil.setFont(this, backTxt);
		backTxt.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.listView);
		adapter = new MsgAdapter(this);
		listView.setAdapter(adapter);

		// The placeholder joins the list's parent so setEmptyView can swap it in while there are
		// no messages.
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
		default:
			break;
		}
	}

	private void initData() {
		String url = ToolUtil.generateURL(Constants.ADDR_queryHistoryPush);
		Map<String, String> param = new HashMap<String, String>();
		param.put("customerId", PreferenceHelper.getCustomerId());
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, param, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					if (response.optInt("status") == 1) {
						// optJSONArray returns null when "data" is missing, and the length call
						// then throws; the catch turns that into a server-error toast.
						JSONArray data = response.optJSONArray("data");
						dataList.clear();
						// A non-object element is added as null, and getView would then fail on
						// that row.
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

	public class MsgAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;

		private MsgAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the message; rows are read from dataList.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their three TextViews in the tag, so only new rows are inflated
			// and looked up.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.listitem_msg, null);
				holder.titleTxt = (TextView) convertView.findViewById(R.id.titleTxt);
				holder.contentTxt = (TextView) convertView.findViewById(R.id.contentTxt);
				holder.timeTxt = (TextView) convertView.findViewById(R.id.timeTxt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			JSONObject data = dataList.get(position);
			holder.titleTxt.setText(data.optString("title"));
			holder.contentTxt.setText(data.optString("content"));
			// The raw createTime goes through ToolUtil.TimeToString before display; an absent
			// field arrives there as the empty string from optString.
			holder.timeTxt.setText(ToolUtil.TimeToString(data.optString("createTime")));
			return convertView;
		}

		class ViewHolder {
			public TextView titleTxt;
			public TextView contentTxt;
			public TextView timeTxt;
		}
	}
}
