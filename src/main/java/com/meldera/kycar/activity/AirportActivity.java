/*
 * Shows a list of airports fetched from the server and returns the one the user taps to the caller
 * as the activity result. onCreate builds the views and adapter first, then posts a request whose
 * success callback refills dataList and notifies the adapter. The adapter and the item click
 * listener both read that same list by position, and the list only changes inside the response
 * callback, which Volley delivers on the main thread. A tap returns RESULT_OK with the chosen
 * Airport under "airport"; the back text closes the screen without setting a result.
 */
package com.meldera.kycar.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldera.kycar.R;
import com.meldera.kycar.entity.Airport;
import com.meldera.kycar.util.Constants;
import com.meldera.kycar.util.MyVolley;
import com.meldera.kycar.util.PostJsonObjectRequest;
import com.meldera.kycar.util.PreferenceHelper;
import com.meldera.kycar.util.ToolUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AirportActivity extends Activity implements View.OnClickListener{

	private TextView backTxt;
	
	/**
	 * Backing data for both the adapter and the click handler; ListView positions index straight
	 * into it, so it is cleared and refilled in place rather than replaced.
	 */
	private List<Airport> dataList = new ArrayList<Airport>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_airport);
		// initView must run first: the response callback calls adapter.notifyDataSetChanged, and
		// adapter is only created in initView.
		initView();
		initData();
	}
	
	private AirportAdapter adapter;
	private ListView listView;
	
	private void initView()
	{
		backTxt = (TextView) findViewById(R.id.backTxt);
		ToolUtil.setFont(this, backTxt);
		backTxt.setOnClickListener(this);
		
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position maps directly onto dataList because getCount and getView read the
				// same list and no header rows are added.
				Airport data = dataList.get(position);
				Intent intent = new Intent();
				// putExtra needs Airport to be Serializable or Parcelable; the caller reads it
				// back under the key "airport".
				intent.putExtra("airport", data);
				setResult(RESULT_OK, intent);
				finish();
			}
			
		});
		adapter = new AirportAdapter(this);
		listView.setAdapter(adapter);
		
		// Placeholder image shown while the list has no entries
		ImageView emptyImg = new ImageView(this);
		emptyImg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		emptyImg.setScaleType(ImageView.ScaleType.CENTER);
		emptyImg.setImageResource(R.drawable.empty);
		// Starts hidden; once setEmptyView is called, ListView shows this image and hides itself
		// whenever getCount is 0, such as before the response arrives or when the server returns
		// an empty array.
		emptyImg.setVisibility(View.GONE);

		((ViewGroup) listView.getParent()).addView(emptyImg);
		listView.setEmptyView(emptyImg);
	}

	public class AirportAdapter extends BaseAdapter{

		private LayoutInflater mInflater = null;

		private AirportAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Only a fresh row is inflated and its TextView looked up; recycled rows reuse the
			// holder stored in their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.listitem_airport, null);
				holder.addrTxt = (TextView) convertView.findViewById(R.id.addrTxt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Airport data = dataList.get(position);
			holder.addrTxt.setText(data.getName());
			
			return convertView;
		}

		class ViewHolder {
			public TextView addrTxt;
		}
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
	
	private void initData()
	{
		String url = ToolUtil.generateURL(Constants.ADDR_findAllAirport);
		// Null params, so the request carries no form fields.
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// Only status 1 counts as success; any other value, including a
							// missing status (optInt gives 0), shows a toast and leaves the
							// current list as it was.
							if (response.optInt("status") == 1) {
								JSONArray data = response.optJSONArray("data");
								// Clearing before the loop makes a repeated response replace the
								// list rather than append to it.
								dataList.clear();
								for(int i=0;i<data.length();i++){
									JSONObject jo = data.optJSONObject(i);
									Airport object = new Airport();
									// optString returns "" for a missing key and the text "null"
									// for a JSON null, so every Airport field is a non-null
									// string.
									object.setId(jo.optString("id"));
									object.setName(jo.optString("name"));
									object.setLatitude(jo.optString("latitude"));
									object.setLongitude(jo.optString("longitude"));
									dataList.add(object);
								}
								adapter.notifyDataSetChanged();
							} else {
								PreferenceHelper.toast("请求失败");
							}
						} catch (Exception e) {
							// Any exception thrown while reading the response ends here with a
							// toast instead of crashing the screen.
							PreferenceHelper.toast("服务器错误");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network and HTTP errors from Volley arrive here; the list keeps its
						// previous contents.
						PreferenceHelper.toast("网络错误");
					}
				});
			MyVolley.addRequest(request);
	}

}
