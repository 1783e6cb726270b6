/*
 * Shows the customer's past orders as a paged list. Pulling down reloads the list and pulling up
 * appends the next page. getData posts a page number to the order-history address, turns each
 * returned item into a Po and appends it to dataList. HistoryAdapter draws its rows straight from
 * dataList. Tapping a row opens OrderDetailActivity with that order's number. onResume and
 * pull-down both go back to page 1 and clear the list, so each return to this screen rebuilds the
 * list from the start.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.meldera.kycar.R;
import com.meldera.kycar.entity.Po;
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
 * 历史订单
 */
public class HistoryActivity extends Activity implements View.OnClickListener {
	
	private TextView backTxt;
	private PullToRefreshListView listView;
	/**
	 * Backing list shared by the refresh callbacks, the click handler and HistoryAdapter; it is
	 * filled only by getData's response handler and emptied only by a type 1 call.
	 */
	private List<Po> dataList = new ArrayList<Po>();
	private HistoryAdapter adapter;
	/**
	 * Total page count from the last successful response; it is compared with the requested page
	 * number to detect a request past the end.
	 */
	private int pages = 1; 	//总页数
	/**
	 * Number of the newest page held in dataList, set back to 1 on every reload; pull-up reads it
	 * to pick the page after it.
	 */
	private int pageIndex = 1; //请求的页码
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		initView();
	}
	@Override
	protected void onResume() {
		// 获取数据
		pageIndex = 1;
		// Runs on first show and again on every return to this screen, for example after viewing
		// an order's detail, so the list is rebuilt from page 1 each time.
		getData(pageIndex,1);
		super.onResume();
	}
	
	private void initView(){
		backTxt = (TextView) findViewById(R.id.backTxt);
		ToolUtil.setFont(this, backTxt);
		backTxt.setOnClickListener(this);
		
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		//设置模式，可以上拉也可以下拉
		listView.setMode(PullToRefreshBase.Mode.BOTH);
        //添加刷新事件监听
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Works like onResume: page 1 with type 1, so the old rows are dropped before the
				// request goes out.
				pageIndex = 1;
				getData(pageIndex,1);
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up asks for the next page and appends it. pageIndex is advanced only when that
				// page arrives.
				getData(pageIndex+1,2);
			}
        });
        // 列表元素点击事件监听
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Intent orderIntent = new Intent(HistoryActivity.this,OrderDetailActivity.class);
				// The clicked position is one higher than the dataList index (position 1 reads
				// dataList.get(0)), so the subtraction keeps taps matched to the rows
				// HistoryAdapter drew.
				orderIntent.putExtra("poNo", dataList.get(position-1).getPoNo());
				startActivity(orderIntent);
			}
		});
        // The adapter keeps no copy of the data and reads dataList on every call, so calling
        // notifyDataSetChanged after changing dataList is enough to redraw.
        adapter = new HistoryAdapter(this);
        listView.setAdapter(adapter);
        
        //空数据视图
        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(R.drawable.empty);
        imageView.setVisibility(View.GONE);
        ((ViewGroup) listView.getParent()).addView(imageView); 
        // The image is first added to the list's parent so it is part of the layout. ListView then
        // shows it whenever the adapter reports zero rows, which includes the gap after a reload
        // clears dataList and before the response arrives.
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
	
	// type 1: 重新加载（清空列表），type 2: 加载下一页
	private void getData(int pageNum,final int type){
		// Type 1 clears the list and redraws at once, so stale rows never sit above the new page
		// 1. Type 2 leaves dataList as it is, and the response appends to it.
		if(type==1){
			dataList.clear();
			adapter.notifyDataSetChanged();
		}
		String url = ToolUtil.generateURL(Constants.ADDR_findCustomerHistoryPagePo);
		Map<String, String> param = new HashMap<String, String>();
		// Only one page is requested, by number; the response also carries the total page count
		// checked below.
		param.put("pageNum", pageNum+"");
		PostJsonObjectRequest request = new PostJsonObjectRequest(url,param,
				new Response.Listener<JSONObject>(){
					@Override
					public void onResponse(final JSONObject response) {
						try{
							int status = response.optInt("status");
							if(status==1){
								JSONObject data = response.optJSONObject("data");
								pages = data.optInt("pages");
								// Example: with pages 3 and pageIndex 3, a pull-up asks for page
								// 4; since 4 > 3 this branch shows the last-page toast and leaves
								// pageIndex and dataList unchanged.
								if(pageNum > pages){
									PreferenceHelper.toast("已经是最后一页了");
									listView.onRefreshComplete();
								}else{
									pageIndex = pageNum;
									JSONArray list = data.optJSONArray("list");
									// An empty or missing list still counts as a loaded page:
									// pageIndex has already moved, but no rows are added and the
									// adapter is not notified.
									if(list != null && list.length()>0){
										for(int i=0;i<list.length();i++){
											// Fields are read with optString, so a missing key
											// gives an empty string instead of throwing; a
											// non-object item or a missing data object ends in the
											// catch below.
											JSONObject jo = list.optJSONObject(i);
											Po object = new Po();
											object.setPoId(jo.optString("id"));
											object.setDriverId(jo.optString("driverId"));
											object.setContact(jo.optString("contact"));
											object.setContactMobile(jo.optString("contactMobile"));
											
											object.setPoNo(jo.optString("poNo"));
											object.setDeparture(jo.optString("departure"));
											object.setDestination(jo.optString("destination"));
											object.setActualPrice(jo.optString("actualPrice"));
											object.setReturnDestination(jo.optString("returnDestination"));
											object.setStatus(jo.optString("status"));
											object.setPoTime(jo.optString("poTime"));
											dataList.add(object);
										}
										adapter.notifyDataSetChanged();
									}
									// Every branch, the error paths included, calls
									// onRefreshComplete; without it the pull header would stay in
									// its refreshing state.
									listView.onRefreshComplete();
								}
							}else{
								PreferenceHelper.toast("请求失败");
								listView.onRefreshComplete();
							}
						}catch(Exception e){
							PreferenceHelper.toast("服务器错误");
							listView.onRefreshComplete();
						}
						
					}}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed reload has already emptied the list, so the empty image shows;
						// a failed pull-up keeps the rows already loaded.
						listView.onRefreshComplete();
						PreferenceHelper.toast("网络错误");
					}});
		MyVolley.addRequest(request);
	}
	
	public class HistoryAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		private HistoryAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the Po; the click handler and getView read dataList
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
			// Rows are recycled: a new row is inflated and its views looked up once, with the
			// holder stored as the tag, and a reused row gets its holder back from that tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.listitem_history, null);
				holder.colorTxt  = (TextView) convertView.findViewById(R.id.colorTxt);
				holder.timeTxt  = (TextView) convertView.findViewById(R.id.timeTxt);
				holder.statusTxt  = (TextView) convertView.findViewById(R.id.statusTxt);
				holder.priceTxt  = (TextView) convertView.findViewById(R.id.priceTxt);
				holder.startIconTxt  = (TextView) convertView.findViewById(R.id.startIconTxt);
				holder.startTxt  = (TextView) convertView.findViewById(R.id.startTxt);
				holder.endIconTxt  = (TextView) convertView.findViewById(R.id.endIconTxt);
				holder.endTxt  = (TextView) convertView.findViewById(R.id.endTxt);
				holder.returnDestinationIconTxt = (TextView) convertView.findViewById(R.id.returnDestinationIconTxt);
				holder.returnDestinationTxt = (TextView) convertView.findViewById(R.id.returnDestinationTxt);
				holder.returnDestinationLayout = (LinearLayout) convertView.findViewById(R.id.returnDestinationLayout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			// Every shown field is rewritten below, including the return-trip row's visibility in
			// both branches, because a recycled row still shows whatever the previous order set.
			final Po daojiaOrder = dataList.get(position);
			
			ToolUtil.setFont(HistoryActivity.this, holder.startIconTxt);
			ToolUtil.setFont(HistoryActivity.this, holder.endIconTxt);
			holder.startTxt.setText(daojiaOrder.getDeparture());
			holder.endTxt.setText(daojiaOrder.getDestination());
			
			holder.statusTxt.setText(ToolUtil.getPoStatus(daojiaOrder.getStatus()));
			int color = ToolUtil.getPoStatusColor(HistoryActivity.this.getResources(),daojiaOrder.getStatus());
			holder.statusTxt.setTextColor(color);
			holder.priceTxt.setText(ToolUtil.getMoney(daojiaOrder.getActualPrice()));
			holder.timeTxt.setText(ToolUtil.TimeToString(daojiaOrder.getPoTime()));
			// optString turns a JSON null into the text "null", so that text marks an order with
			// no return destination. Such a row is hidden and the end icon takes the theme color;
			// a real return address shows the extra row and turns the end icon blue.
			if("null".equals(daojiaOrder.getReturnDestination())){
				// 返程地址为空
				holder.returnDestinationLayout.setVisibility(View.GONE);
				holder.endIconTxt.setTextColor(getResources().getColor(R.color.themecolor));
			}else{
				holder.returnDestinationLayout.setVisibility(View.VISIBLE);
				ToolUtil.setFont(HistoryActivity.this, holder.returnDestinationIconTxt);
				holder.returnDestinationTxt.setText(daojiaOrder.getReturnDestination());
				holder.endIconTxt.setTextColor(getResources().getColor(R.color.blue));
			}
			
			return convertView;
		}

		class ViewHolder {
			public TextView colorTxt;
			public TextView timeTxt;
			public TextView statusTxt;
			public TextView priceTxt;
			public TextView startIconTxt;
			public TextView startTxt;
			public TextView endIconTxt;
			public TextView endTxt;
			public TextView returnDestinationIconTxt;
			public TextView returnDestinationTxt;
			public LinearLayout returnDestinationLayout;
		}
	}
}
