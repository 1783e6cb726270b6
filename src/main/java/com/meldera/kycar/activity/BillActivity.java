/*
 * Lists orders that can be invoiced, lets the user tick any of them, and sends the chosen ids and
 * their summed price on to Bill2Activity. initData loads the orders into dataList each time the
 * screen resumes, and BillAdapter draws each Po from that same list. Every selection change,
 * whether a row tap or the select-all toggle, goes through updateAllFlag, which recomputes
 * allMoney, allFlag and the footer. The next button then reads the select marks held on the Po
 * objects themselves, so dataList is the shared state behind the rows, the total and the hand-off.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldera.kycar.R;
import com.meldera.kycar.entity.Po;
import com.meldera.kycar.util.Constants;
import com.meldera.kycar.util.MyVolley;
import com.meldera.kycar.util.PostJsonObjectRequest;
import com.meldera.kycar.util.PreferenceHelper;
import com.meldera.kycar.util.ToolUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillActivity extends Activity implements View.OnClickListener {	

	/**
	 * Orders shown in the list; each Po carries its own select mark, which the adapter, the totals
	 * and the next button all read.
	 */
	private List<Po> dataList = new ArrayList<Po>();
	/**
	 * Reused buffer of selected order ids, cleared and refilled on each next-button press before
	 * it goes into the intent.
	 */
	private ArrayList<String> selectList = new ArrayList<String>();
	private ListView listView;
	private BillAdapter adapter;
	//顶部栏
	private TextView backTxt,historyTxt;
	private LinearLayout allLayout;
	private TextView allIconTxt,allTxt;
	private Button nextBtn;
	/**
	 * Sum of actualPrice over the selected orders; set only by updateAllFlag and passed on as the
	 * invoice price.
	 */
	private double allMoney = 0.0;
	/**
	 * True only when the list is non-empty and every order is selected; selectAll flips it to
	 * decide whether to tick or clear everything.
	 */
	private boolean allFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bill);		
		initView();
	}
	
	@Override
	protected void onResume() {
		// Runs on every return to this screen, so the orders are reloaded after coming back from
		// Bill2Activity or the history screen.
		initData();
		super.onResume();
	}
	
	private void initView() {
		backTxt = (TextView) findViewById(R.id.backTxt);
		ToolUtil.setFont(this, backTxt);
		backTxt.setOnClickListener(this);
		
		historyTxt = (TextView) findViewById(R.id.historyTxt);
		ToolUtil.setFont(this, historyTxt);
		historyTxt.setOnClickListener(this);
		
		allIconTxt = (TextView) findViewById(R.id.allIconTxt);
		ToolUtil.setFont(this, allIconTxt);
		allTxt = (TextView) findViewById(R.id.allTxt);
		allLayout = (LinearLayout) findViewById(R.id.allLayout);
		allLayout.setOnClickListener(this);
		nextBtn = (Button) findViewById(R.id.nextBtn);
		nextBtn.setOnClickListener(this);		
		
		listView = (ListView) findViewById(R.id.listView);			
		// A tap flips that order's mark, redraws the rows so its checkbox icon changes, then
		// recomputes the total and the select-all state.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Po data = dataList.get(position);
				data.setSelect(!data.isSelect());
				adapter.notifyDataSetChanged();
				updateAllFlag();
			}
		});
		adapter = new BillAdapter(this);
		listView.setAdapter(adapter);
		
		// Placeholder picture added to the list's parent and registered as the empty view, so the
		// ListView shows it instead of rows while dataList is empty.
		ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(R.drawable.empty);
        imageView.setVisibility(View.GONE);
        ((ViewGroup)listView.getParent()).addView(imageView);
        listView.setEmptyView(imageView);
	}
	
	/**
	 * One pass over dataList both sums the selected prices and checks whether every row is
	 * selected. A price that fails to parse counts as 0, e.g. selected prices "12.5", "abc" and
	 * "30" give 42.5.
	 */
	private void updateAllFlag(){
		boolean flag = true;
		allMoney = 0.0;
		for(Po p : dataList){
			if(p.isSelect()){
				String priceStr = p.getActualPrice();
				double price = 0.0;
				try{
					price = Double.parseDouble(priceStr);
				}catch(Exception e){}				
				allMoney += price;
			}
			// flag stays true only while every item so far is selected; one unselected item fixes
			// it at false for the rest of the loop.
			if(flag && p.isSelect()){
				flag = true;
			}else{
				flag = false;
			}
		}
		allFlag = flag;
		// An empty list would leave flag at its starting true, so it is forced to false and the
		// select-all box shows unticked.
		if(dataList.size() == 0){
			allFlag = false;
		}
		if(allFlag){
			allIconTxt.setText(R.string.fa_check_square_o);
			allIconTxt.setTextColor(getResources().getColor(R.color.themecolor));
		}else{
			allIconTxt.setText(R.string.fa_square_o);
			allIconTxt.setTextColor(getResources().getColor(R.color.gray));
		}
		allTxt.setText("￥"+ToolUtil.formatMoney(allMoney)+"元");
	}
	
	/**
	 * With some but not all orders ticked, allFlag is false, so a press ticks every order; with
	 * all ticked it clears them. updateAllFlag then recomputes the total and re-derives allFlag
	 * from the marks.
	 */
	private void selectAll(){
		allFlag = !allFlag;
		for(Po p : dataList){
			p.setSelect(allFlag);
		}
		adapter.notifyDataSetChanged();
		updateAllFlag();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backTxt:
			BillActivity.this.finish();
			break;
		case R.id.historyTxt:
			Intent intent1 = new Intent(BillActivity.this,BillHistoryActivity.class);
			BillActivity.this.startActivity(intent1);
			break;
		case R.id.allLayout:
			selectAll();
			break;
		case R.id.nextBtn:
			// Ids are gathered fresh from the current marks, so ids from an earlier press or an
			// earlier load are not kept.
			selectList.clear();
			for(Po p : dataList){
				if(p.isSelect()){
					selectList.add(p.getPoId());
				}
			}
			
			if(selectList.size()==0){
				Toast.makeText(this, "请选择需开票订单", Toast.LENGTH_SHORT).show();
			}else{
				Intent intent = new Intent(BillActivity.this,Bill2Activity.class);
				intent.putStringArrayListExtra("poList", selectList);
				// allMoney already matches the selection because updateAllFlag runs after every
				// change to it.
				intent.putExtra("price", allMoney);
				BillActivity.this.startActivity(intent);
			}			
			break;

		default:
			break;
		}
	}
	
	private void initData(){
		// The request carries no parameters; a response whose status is not 1 keeps the old list
		// and only shows a toast.
		String url = ToolUtil.generateURL(Constants.ADDR_findPoForReceipt);
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response){
				try{
					if(response.optInt("status")==1){						
						JSONArray data = response.getJSONArray("data");
						// New Po objects replace the old ones, so marks set before a reload are
						// not carried over to the rebuilt list.
						dataList.clear();
						for(int i=0;i<data.length();i++){
							JSONObject jo = data.optJSONObject(i);
							Po object = new Po();
							object.setPoId(jo.optString("id"));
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
						// Recomputes the total and select-all icon for the new list, which also
						// sets allFlag false when no orders come back.
						updateAllFlag();
					}else{
						PreferenceHelper.toast("请求失败");
					}
				} catch(Exception e){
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
	
	public class BillAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		private BillAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		/**
		 * Returns the position itself, not the Po; rows read dataList directly.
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
			// Rows are inflated once and their views cached in a ViewHolder tag; recycled rows
			// reuse it, so each field below is set on every call to overwrite the previous order's
			// values.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.listitem_bill, null);
				holder.colorTxt = (TextView)convertView.findViewById(R.id.colorTxt);
				holder.selectIconTxt = (TextView)convertView.findViewById(R.id.selectIconTxt);
				holder.timeTxt = (TextView)convertView.findViewById(R.id.timeTxt);
				holder.statusTxt = (TextView)convertView.findViewById(R.id.statusTxt);
				holder.priceTxt = (TextView)convertView.findViewById(R.id.priceTxt);
				holder.startIconTxt = (TextView)convertView.findViewById(R.id.startIconTxt);
				holder.startTxt = (TextView)convertView.findViewById(R.id.startTxt);
				holder.endIconTxt = (TextView)convertView.findViewById(R.id.endIconTxt);
				holder.endTxt = (TextView)convertView.findViewById(R.id.endTxt);
				holder.returnDestinationIconTxt = (TextView)convertView.findViewById(R.id.returnDestinationIconTxt);
				holder.returnDestinationTxt = (TextView)convertView.findViewById(R.id.returnDestinationTxt);
				holder.returnDestinationLayout = (LinearLayout) convertView.findViewById(R.id.returnDestinationLayout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Po data = dataList.get(position);
			if(data.isSelect()){
				holder.selectIconTxt.setText(R.string.fa_check_square_o);
				holder.selectIconTxt.setTextColor(getResources().getColor(R.color.themecolor));
			}else{
				holder.selectIconTxt.setText(R.string.fa_square_o);
				holder.selectIconTxt.setTextColor(getResources().getColor(R.color.gray));
			}
			
			ToolUtil.setFont(BillActivity.this, holder.selectIconTxt);
			ToolUtil.setFont(BillActivity.this, holder.startIconTxt);
			ToolUtil.setFont(BillActivity.this, holder.endIconTxt);
			
			holder.startTxt.setText(data.getDeparture());
			holder.endTxt.setText(data.getDestination());			
			holder.statusTxt.setText(ToolUtil.getPoStatus(data.getStatus()));
			holder.priceTxt.setText(ToolUtil.getMoney(data.getActualPrice()));
			holder.timeTxt.setText(ToolUtil.TimeToString(data.getPoTime()));
			
			// The literal text "null" marks an order without a return destination: its return row
			// is hidden and the end icon takes the theme colour; otherwise the return row is shown
			// and the end icon turns blue.
			if("null".equals(data.getReturnDestination())){
				holder.returnDestinationLayout.setVisibility(View.GONE);
				holder.endIconTxt.setTextColor(getResources().getColor(R.color.themecolor));
			}else{
				holder.returnDestinationLayout.setVisibility(View.VISIBLE);
				ToolUtil.setFont(BillActivity.this, holder.returnDestinationIconTxt);
				holder.returnDestinationTxt.setText(data.getReturnDestination());
				holder.endIconTxt.setTextColor(getResources().getColor(R.color.blue));
			}
			
			return convertView;
		}

		// ViewHolder设计模式
		class ViewHolder {
			public TextView colorTxt;
			public TextView selectIconTxt;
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
