/*
 * Lets the user pick one SupportDetail from a list handed in by the caller under "dataList" and
 * sends the choice back as the activity result. The list is read in onCreate before initView, so
 * the adapter and click listener see it from the start; the inner adapter reads the outer dataList
 * field on each call. Each row shows name, price and an image fetched over the network by the
 * item's id, and an image stands in for an empty list.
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

import com.meldera.kycar.R;
import com.meldera.kycar.entity.SupportDetail;
import com.meldera.kycar.util.Constants;
import com.meldera.kycar.util.MyVolley;
import com.meldera.kycar.util.ToolUtil;
import com.meldera.kycar.view.CustomImageView;

import java.util.ArrayList;

public class FoodActivity extends Activity implements View.OnClickListener {
	private TextView backTxt;
	private ListView listView;

	private ArrayList<SupportDetail> dataList = new ArrayList<SupportDetail>();
	private FoodAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_food);
		dataList = (ArrayList<SupportDetail>) getIntent().getSerializableExtra(
				"dataList");
		initView();
	}

	private void initView() {
		this.backTxt = (TextView) this.findViewById(R.id.backTxt);
		ToolUtil.setFont(this, this.backTxt);
		backTxt.setOnClickListener(this);

		listView = (ListView) this.findViewById(R.id.listView);
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes dataList directly, which holds because the adapter shows one
				// row per element in the same order.
				SupportDetail breakfastSupport = dataList.get(position);
				Intent intent = new Intent();
				intent.putExtra("breakfastSupport", breakfastSupport);
				// Returns the picked item under "breakfastSupport" with RESULT_OK and closes.
				// Leaving through backTxt calls finish without setResult, so a caller started for
				// result gets RESULT_CANCELED instead.
				FoodActivity.this.setResult(Activity.RESULT_OK, intent);
				FoodActivity.this.finish();
			}
		};
		listView.setOnItemClickListener(listener);
		adapter = new FoodAdapter(this);
		listView.setAdapter(adapter);
		
		ImageView emptyView = new ImageView(this);
		emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		emptyView.setScaleType(ImageView.ScaleType.CENTER);
		emptyView.setImageResource(R.drawable.empty);
		emptyView.setVisibility(View.GONE);
		((ViewGroup)listView.getParent()).addView(emptyView);
		listView.setEmptyView(emptyView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backTxt:
			this.finish();
			break;
		default:
			break;
		}
	}
	
	public class FoodAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;// 填充器

		private FoodAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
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
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater
						.inflate(R.layout.listitem_food, null);
				viewHolder.nameTxt = (TextView) convertView
						.findViewById(R.id.nameTxt);
				viewHolder.priceTxt = (TextView) convertView
						.findViewById(R.id.priceTxt);
				viewHolder.picImg = (CustomImageView) convertView
						.findViewById(R.id.picImg);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			SupportDetail data = dataList.get(position);
			viewHolder.nameTxt.setText(data.getName());
			// Concatenation gives a String, so setText shows the number itself; if getPrice
			// returns an int, passing it bare would be taken as a resource id.
			viewHolder.priceTxt.setText(data.getPrice() + "");
			// 设置图片
			String strURL = ToolUtil.generateURL(Constants.ADDR_findSupportPic);
			strURL += "&id=" + data.getId();
			MyVolley.getImage(strURL, viewHolder.picImg, R.drawable.food,
					R.drawable.food);
			return convertView;
		}

		class ViewHolder {
			public CustomImageView picImg;
			public TextView nameTxt;
			public TextView priceTxt;
		}
	}
}
