/*
 * Shows the customer's saved addresses in a swipeable list and lets the user add, delete or pick
 * one. The list is loaded from the server on every resume. The add button and the select row both
 * open MapActivity for a result. An added address is posted to the server and the list is
 * reloaded, while a selected one goes straight back to the caller. Every request goes through
 * MyVolley, and each success path ends in initData, which refills the shared dataList that the
 * adapter reads.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.meldera.kycar.R;
import com.meldera.kycar.entity.Addr;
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
 * 我的地址
 */
public class AddrActivity extends Activity implements View.OnClickListener{
	
	/**
	 * These codes let onActivityResult tell whether the map result should be saved to the server
	 * (REQUEST_ADD) or handed back to this screen's caller (REQUEST_SELECT).
	 */
	private static final int REQUEST_ADD = 1;
	private static final int REQUEST_SELECT = 2;
	
	/**
	 * The adapter, the row click and the swipe menu all index into this list by position. Only
	 * initData's success path replaces its contents.
	 */
	private List<Addr> dataList=new ArrayList<Addr>();
	private SwipeMenuListView listView;
	private AddrAdapter adapter;
	private String from;
	
	private TextView backTxt;
	private TextView addTxt;
	private LinearLayout selectLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addr);
		
		initView();
		
		// This is read after initView, so selectLayout already exists. The value "setting" hides
		// the select row and turns row taps into no-ops.
		from = getIntent().getStringExtra("from");
		if("setting".equals(from)){
			selectLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume() {
		// Reloads on every resume, so the list is refreshed after coming back from MapActivity or
		// any other screen.
		initData();
		
		super.onResume();
	}

	private void initView() {
		backTxt = (TextView) findViewById(R.id.backTxt);
		ToolUtil.setFont(this, backTxt);
		backTxt.setOnClickListener(this);
		
		addTxt = (TextView) findViewById(R.id.addTxt);
		ToolUtil.setFont(this, addTxt);
		addTxt.setOnClickListener(this);
		
		selectLayout = (LinearLayout) findViewById(R.id.selectLayout);
		selectLayout.setOnClickListener(this);
		
		listView = (SwipeMenuListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Outside settings mode, a tap returns the tapped Addr under "addr" with RESULT_OK
				// and closes the screen.
				if(!"setting".equals(from)){
					Addr data = dataList.get(position);
					Intent intent = new Intent();
					intent.putExtra("addr", data);
					setResult(RESULT_OK, intent);
					AddrActivity.this.finish();
				}
			}
		});
		adapter = new AddrAdapter(this);
		listView.setAdapter(adapter);
		
		// Each row gets a single swipe button, 90dp wide, converted to pixels for the screen
		// density.
		SwipeMenuCreator creator = new SwipeMenuCreator() {

	        @Override
	        public void create(SwipeMenu menu) {
	        	// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
						0x3F, 0x25)));
				// set item width
				deleteItem.setWidth(DisplayUtil.dip2px(AddrActivity.this, 90));
				// set a icon
				deleteItem.setIcon(R.drawable.ic_delete);
				// add to menu
				menu.addMenuItem(deleteItem);
	        }
	    };
	    
	    listView.setMenuCreator(creator);
		
		// The index is ignored because the menu holds only the delete item. The position picks the
		// Addr whose server id is sent to remove.
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
            	Addr data = dataList.get(position);
            	remove(data.getId());
            }
        });
		
		// The empty-state image is added to the list's parent so that setEmptyView can toggle it.
		// It shows while getCount returns 0 and starts as GONE.
		ImageView imageView = new ImageView(this);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// 设置ImageView的显示方式  
		imageView.setScaleType(ImageView.ScaleType.CENTER);  
		// 设置要显示的图片
		imageView.setImageResource(R.drawable.empty);
		// 设置默认不显示
		imageView.setVisibility(View.GONE);
		
		((ViewGroup)listView.getParent()).addView(imageView);
		listView.setEmptyView(imageView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backTxt:
			finish();
			break;
			
		case R.id.addTxt:
			Intent intent = new Intent(this, MapActivity.class);
			startActivityForResult(intent, REQUEST_ADD);
			break;
			
		case R.id.selectLayout:
			Intent intent2 = new Intent(this, MapActivity.class);
			startActivityForResult(intent2, REQUEST_SELECT);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result intent with no data makes the method return, so nothing is saved.
		if(requestCode == REQUEST_ADD && resultCode == RESULT_OK){
			if(data == null){
				return;
			}
			
			// This assumes MapActivity put a Serializable Addr under "addr".
			Addr newAddr = (Addr) data.getSerializableExtra("addr");
			add(newAddr);
		}
		
		if(requestCode == REQUEST_SELECT && resultCode == RESULT_OK){
			if(data == null){
				return;
			}
			
			// The picked address is forwarded unchanged to whoever launched this screen and is
			// never saved to the server.
			Addr newAddr = (Addr) data.getSerializableExtra("addr");
			Intent intent = new Intent();
			intent.putExtra("addr", newAddr);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private void initData(){
		// Fetches the list for the customer id stored in preferences.
		String url = ToolUtil.generateURL(Constants.ADDR_findCommonAddress);
		Map<String, String> param = new HashMap<String, String>();
		param.put("customerId", PreferenceHelper.getCustomerId());
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, param, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					// Only status 1 replaces the list; any other status keeps the old rows. A
					// missing "data" array throws before the clear and shows the server error toast.
					if(response.optInt("status")==1){
						JSONArray data = response.getJSONArray("data");
						dataList.clear();
						for(int i=0;i<data.length();i++){
							JSONObject jo = data.optJSONObject(i);
							Addr object = new Addr();
							object.setId(jo.optString("id"));
							object.setCustomerId(jo.optString("customerId"));
							object.setLocation(jo.optString("location"));
							object.setLatitude(jo.optString("latitude"));
							object.setLongitude(jo.optString("longitude"));
							dataList.add(object);
						}
						adapter.notifyDataSetChanged();
						
					}else{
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
	 * Only the location, coordinates and customer id are sent. The row's id comes from the server
	 * and appears in the reload done on success.
	 */
	private void add(Addr addr){
		String url = ToolUtil.generateURL(Constants.ADDR_saveCommonAddress);
		Map<String, String> param = new HashMap<String, String>();
		param.put("location", addr.getLocation());
		param.put("customerId", PreferenceHelper.getCustomerId());
		param.put("longitude", addr.getLongitude());
		param.put("latitude", addr.getLatitude());
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, param, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					if(response.optInt("status")==1){
						PreferenceHelper.toast("添加成功");
						// Reloading instead of inserting locally gives the new row its server id,
						// which remove needs later.
						initData();
					}else{
						PreferenceHelper.toast("添加失败");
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
	 * Deletes by server id. The list changes only through the reload on success, so a failed
	 * delete leaves the row on screen.
	 */
	private void remove(String id){
		String url = ToolUtil.generateURL(Constants.ADDR_removeCommonAddress);
		Map<String, String> param = new HashMap<String, String>();
		param.put("id", id);
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, param, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					if(response.optInt("status")==1){
						PreferenceHelper.toast("删除成功");
						initData();
					}else{
						PreferenceHelper.toast("删除失败");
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
	 * Reads dataList directly, so notifyDataSetChanged after a reload is enough to redraw.
	 */
	public class AddrAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;

		private AddrAdapter(Context context) {
			super();
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		/**
		 * Returns the boxed position rather than the Addr; callers here read dataList themselves.
		 */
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
			// A new row is inflated and its views are cached in a ViewHolder tag. A recycled row
			// reuses the tag and skips findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.listitem_addr, null);
				holder.addrTxt = (TextView) convertView.findViewById(R.id.addrTxt);
				holder.addrIconTxt = (TextView) convertView.findViewById(R.id.addrIconTxt);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Addr data = dataList.get(position);
			holder.addrTxt.setText(data.getLocation());
			// The font is applied to the icon text on every bind, for new and recycled rows alike.
			ToolUtil.setFont(AddrActivity.this, holder.addrIconTxt);
			
			return convertView;
		}
		
		class ViewHolder {
			public TextView addrTxt;
			public TextView addrIconTxt;
		}

	}
}
