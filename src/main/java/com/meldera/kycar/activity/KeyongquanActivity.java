/*
 * Lists the customer's unused coupons and lets one be picked for the activity that opened this
 * screen. The list is fetched once in onCreate, and Gson maps the response array into Quan objects
 * held in dataList. QuanAdapter draws each coupon's name, amount and expiry from that list.
 * Tapping a row returns the chosen Quan with RESULT_OK and closes the screen, while the back text
 * closes it without a result, so the caller gets RESULT_CANCELED.
 */
package com.meldera.kycar.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meldera.kycar.R;
import com.meldera.kycar.entity.Quan;
import com.meldera.kycar.util.Constants;
import com.meldera.kycar.util.MyVolley;
import com.meldera.kycar.util.PostJsonObjectRequest;
import com.meldera.kycar.util.PreferenceHelper;
import com.meldera.kycar.util.ToolUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 可用券列表
 */
public class KeyongquanActivity extends Activity implements View.OnClickListener {
	
	private ListView listView;
	private ProgressDialog progressDialog;
	/**
	 * Replaced with a new list, not appended to, when the response arrives; the adapter and the
	 * click handler read this field every time, so they see the new list.
	 */
	private List<Quan> dataList = new ArrayList<Quan>();
	private QuanAdapter adapter;
	private TextView backTxt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keyongquan);
		initView();
		// 获取数据
		getData();
	}
	
	private void initView(){
		backTxt = (TextView) findViewById(R.id.backTxt);
		ToolUtil.setFont(this, backTxt);
		backTxt.setOnClickListener(this);
		
		listView = (ListView) findViewById(R.id.listView);
		adapter = new QuanAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
            @Override  
            public void onItemClick(AdapterView<?> parent, View view, int position,  
                    long id) {  
                Intent intent = new Intent();  
                // The coupon goes back under the key "quan" as a Serializable extra, so the cast
                // needs Quan to implement Serializable. The position indexes dataList directly
                // because no header rows are added to this list.
                intent.putExtra("quan",(Serializable)dataList.get(position));
                setResult(RESULT_OK, intent);  
                finish();  
            }  
        });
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
	
	private void getData(){
		String url = ToolUtil.generateURL(Constants.ADDR_unusedquan);
		// The last argument makes the dialog cancelable, so the user can dismiss it while the
		// request is in flight; the list still fills in when the response arrives.
		progressDialog = ProgressDialog.show(this, "", "查询中", true,true);
		PostJsonObjectRequest request = new PostJsonObjectRequest(url,null,new Response.Listener<JSONObject>(){
					@Override
					public void onResponse(final JSONObject response) {
						if(progressDialog.isShowing() && progressDialog!=null){
							progressDialog.dismiss();
						}
						try{
							int status = response.optInt("status");
							if(status==1){
								// Only status 1 updates the list; any other status keeps the
								// current rows and shows no message. A missing data array makes
								// toString throw, and the catch turns that into the server-error
								// toast.
								JSONArray data = response.optJSONArray("data");
								Gson gson = new Gson();
								// Gson fills each Quan by matching the JSON keys of each element
								// to Quan's field names.
								dataList = gson.fromJson(data.toString(),new TypeToken<List<Quan>>() {}.getType());
								adapter.notifyDataSetChanged();
							}
						}catch(Exception e){
							PreferenceHelper.toast("服务器错误");
						}
						
					}}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if(progressDialog.isShowing() && progressDialog!=null){
							progressDialog.dismiss();
						}
						PreferenceHelper.toast("网络错误");
					}});
		MyVolley.addRequest(request);
	}
	
	public class QuanAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		private QuanAdapter(Context context) {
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
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.listitem_quan, null);
				holder.titleTxt  = (TextView) convertView.findViewById(R.id.titleTxt);
				holder.moneyTxt = (TextView) convertView.findViewById(R.id.moneyTxt);
				holder.timeTxt = (TextView) convertView.findViewById(R.id.timeTxt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			Quan item = dataList.get(position);
			holder.titleTxt.setText(item.getName());
			// The amount and expiry time go through ToolUtil's formatters; the time shown is the
			// coupon's validEnd.
			holder.moneyTxt.setText(ToolUtil.formatMoney(item.getMoney()));
			holder.timeTxt.setText(ToolUtil.TimeToString(item.getValidEnd()));
			return convertView;
		}

		class ViewHolder {
			public TextView titleTxt;
			public TextView moneyTxt;
			public TextView timeTxt;
		}
	}
}
