/*
 * Shows the customer's invoice requests page by page in a pull-to-refresh list and opens
 * BillProgressActivity for a tapped one. getData posts the page number and customer id, rebuilds
 * each Bill with its nested orders from the JSON, and either replaces or appends to dataList,
 * which BillAdapter draws. Pulling down restarts at page 1, while pulling up asks for pageIndex+1;
 * pageIndex and pages change only from the server's answer, so they follow the last page actually
 * received. Each response path ends the refresh animation.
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
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.meldera.kycar.R;
import com.meldera.kycar.entity.Bill;
import com.meldera.kycar.entity.Po;
import com.meldera.kycar.util.Constants;
import com.meldera.kycar.util.MyVolley;
import com.meldera.kycar.util.PostJsonObjectRequest;
import com.meldera.kycar.util.PreferenceHelper;
import com.meldera.kycar.util.ToolUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillHistoryActivity extends Activity implements View.OnClickListener {	
	
	/**
	 * Invoice requests loaded so far, in page order; pull-up appends to it and pull-down resets
	 * it.
	 */
	private List<Bill> dataList = new ArrayList<Bill>();
	private PullToRefreshListView listView;
	private BillAdapter adapter;
	//顶部栏
	private TextView backTxt;
	/**
	 * Page count from the latest successful response, compared against the requested page to
	 * detect the end.
	 */
	private int pages=1;//总页数
	/**
	 * Last page accepted from the server; starts at 1 so the first load from onCreate asks for
	 * page 1.
	 */
	private int pageIndex=1;//当前查询的页数
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_billhistory);		
		initView();
		getData(pageIndex,1);	
	}
	
	private void initView() {		
		backTxt = (TextView) findViewById(R.id.backTxt);
		ToolUtil.setFont(this, backTxt);
		backTxt.setOnClickListener(this);	

		listView = (PullToRefreshListView) findViewById(R.id.listView);
		// BOTH enables pull-down refresh and pull-up loading of the next page.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Reset before the request, so a refresh followed by a pull-up asks for page 2.
				pageIndex = 1;
				getData(pageIndex,1);
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The index moves on only when the next page arrives. A page past the end is rejected
				// in the response handler.
				getData(pageIndex+1,2);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(BillHistoryActivity.this,BillProgressActivity.class);
				// The clicked position runs one ahead of the dataList index here, so position-1
				// selects the tapped Bill, passed on as a Serializable extra.
				intent.putExtra("bill", (Serializable)dataList.get(position-1));
				BillHistoryActivity.this.startActivity(intent);
			}
		});
		adapter = new BillAdapter(this);
		listView.setAdapter(adapter);

		ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(R.drawable.empty);
        imageView.setVisibility(View.GONE);
        ((ViewGroup)listView.getParent()).addView(imageView);
        listView.setEmptyView(imageView);
	}
	
	/**
	 * type 1 replaces the list and type 2 appends to it. The clear happens before the request is
	 * sent, and the list is told at once, so a failed refresh leaves it empty.
	 */
	private void getData(final int pageNum,final int type){
		if(type==1){
			dataList.clear();
			adapter.notifyDataSetChanged();
		}		
		String url = ToolUtil.generateURL(Constants.ADDR_findPageReceipt);
		Map<String,String> param = new HashMap<String, String>();
		// Page number is sent as text; customerId comes from stored preferences.
		param.put("pageNum", pageNum+"");
		param.put("customerId", PreferenceHelper.getCustomerId());
		
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, param,
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try{
					if(response.optInt("status")==1){
						JSONObject jdata = response.optJSONObject("data");
						// pages is taken from every successful response before the range check, so
						// it stays current even when the requested page is rejected.
						pages = jdata.optInt("pages");
						// With pages 3 and pageIndex 3, a pull-up asks for page 4; 4 > 3 shows the
						// last-page toast, stops the refresh and leaves dataList and pageIndex
						// unchanged.
						if(pageNum>pages){
							PreferenceHelper.toast("已经是最后一页了");
							listView.onRefreshComplete();
							return;
						}
						
						// Advanced only once the page is known to exist, so a failed or
						// out-of-range pull-up is retried with the same number next time.
						pageIndex = pageNum;
						JSONArray data = jdata.optJSONArray("list");
						// An empty or absent list adds nothing and skips the redraw; for a type 1
						// call the list was already cleared and redrawn before sending.
						if(data != null && data.length()>0){
							for(int i=0;i<data.length();i++){
								JSONObject jo = data.optJSONObject(i);
								Bill object = new Bill();
								object.setId(jo.optString("id"));
								object.setPrice(jo.optString("price"));
								object.setTitle(jo.optString("receiptTitle"));
								object.setApplyDate(jo.optString("applyDate"));
								object.setDealDate(jo.optString("dealDate"));
								object.setDeliveryDate(jo.optString("deliveryDate"));
								
								// Each bill's orders are copied into new Po objects for the
								// progress screen; only the display fields are read, not the order
								// id.
								ArrayList<Po> poList = new ArrayList<Po>();
								JSONArray ja = jo.optJSONArray("poList");
								for(int j=0;j<ja.length();j++){
									JSONObject jo1=ja.optJSONObject(j);
									Po po = new Po();
									po.setPoNo(jo1.optString("poNo"));
									po.setDeparture(jo1.optString("departure"));
									po.setDestination(jo1.optString("destination"));
									po.setActualPrice(jo1.optString("actualPrice"));
									po.setReturnDestination(jo1.optString("returnDestination"));
									po.setStatus(jo1.optString("status"));
									po.setPoTime(jo1.optString("poTime"));
									poList.add(po);
								}
								object.setPoList(poList);
								
								dataList.add(object);
							}
							adapter.notifyDataSetChanged();
						}
					}else{
						PreferenceHelper.toast("请求失败");
					}
				} catch(Exception e){
					PreferenceHelper.toast("服务器错误");
				}
				// Runs after both the success and the failure branches of this handler so the pull
				// indicator stops; the out-of-range branch makes its own call because it returns
				// early.
				listView.onRefreshComplete();
			}
		}, new Response.ErrorListener() {			
			@Override
			public void onErrorResponse(VolleyError arg0) {
				listView.onRefreshComplete();
				PreferenceHelper.toast("网络错误");
			}
		});
		MyVolley.addRequest(request);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backTxt:
			BillHistoryActivity.this.finish();
			break;

		default:
			break;
		}
	}
	
	public class BillAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		private BillAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the Bill.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows cache their three views in a ViewHolder tag; all three are set on every call,
			// since recycled rows still hold the previous Bill's text.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.listitem_billhistory, null);
				holder.moneyTxt = (TextView)convertView.findViewById(R.id.moneyTxt);				
				holder.timeTxt = (TextView)convertView.findViewById(R.id.timeTxt);
				holder.addrTxt = (TextView)convertView.findViewById(R.id.addrTxt);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Bill data = dataList.get(position);
			holder.moneyTxt.setText(ToolUtil.getMoney(data.getPrice()));
			holder.addrTxt.setText(data.getTitle());			
			holder.timeTxt.setText(ToolUtil.TimeToString(data.getApplyDate()));
			
			return convertView;
		}

		// ViewHolder设计模式
		class ViewHolder {
			public TextView moneyTxt;
			public TextView timeTxt;
			public TextView addrTxt;
		}
	}
}
