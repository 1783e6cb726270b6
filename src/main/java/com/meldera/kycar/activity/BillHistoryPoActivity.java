/*
 * Shows a read-only list of Po records handed in by the starting Intent under "poList". onCreate
 * builds the views first, then initData swaps in the list and tells the adapter to redraw. The
 * inner adapter reads the outer dataList field on every call, so replacing the field is enough for
 * it to see the new rows. Each row shows departure, destination, formatted price and time, plus a
 * return-destination line only when the record has one. An image stands in for the list whenever
 * it has no rows.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.meldera.kycar.R;
import com.meldera.kycar.entity.Po;
import com.meldera.kycar.util.ToolUtil;

import java.util.ArrayList;

public class BillHistoryPoActivity extends Activity implements View.OnClickListener {
	private TextView backTxt;
	private ListView listView;
	private BillHistoryPoAdapter adapter;
	/**
	 * Starts empty so the adapter can be attached before the Intent data is read; initData
	 * replaces this reference rather than filling the list.
	 */
	private ArrayList<Po> dataList = new ArrayList<Po>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_billhistorypo);
		initView();
		initData();
	}

	private void initData() {
		dataList = (ArrayList<Po>) getIntent().getSerializableExtra("poList");
		// Makes the ListView call getCount and getView again, which now read the list just
		// assigned; this only works because initView already created the adapter.
		adapter.notifyDataSetChanged();
	}

	private void initView() {
		this.backTxt = (TextView) this.findViewById(R.id.backTxt);
		ToolUtil.setFont(this, this.backTxt);
		backTxt.setOnClickListener(this);

		listView = (ListView) this.findViewById(R.id.listView);
		adapter = new BillHistoryPoAdapter(this);
		listView.setAdapter(adapter);

		ImageView emptyView = new ImageView(this);
		emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		emptyView.setScaleType(ImageView.ScaleType.CENTER);
		emptyView.setImageResource(R.drawable.empty);
		emptyView.setVisibility(View.GONE);
		((ViewGroup) listView.getParent()).addView(emptyView);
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

	public class BillHistoryPoAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;// 填充器

		private BillHistoryPoAdapter(Context context) {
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
			// Reuses a recycled row when one is passed in, taking its ViewHolder from the tag to
			// skip the findViewById lookups. Because rows are reused, every shown field is set on
			// each call, including both branches of the return-destination check, so nothing from
			// an earlier record stays on screen.
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.listitem_history, null);
				viewHolder.colorTxt = (TextView) convertView
						.findViewById(R.id.colorTxt);
				viewHolder.timeTxt = (TextView) convertView
						.findViewById(R.id.timeTxt);
				viewHolder.statusTxt = (TextView) convertView
						.findViewById(R.id.statusTxt);
				viewHolder.priceTxt = (TextView) convertView
						.findViewById(R.id.priceTxt);
				viewHolder.startIconTxt = (TextView) convertView
						.findViewById(R.id.startIconTxt);
				viewHolder.startTxt = (TextView) convertView
						.findViewById(R.id.startTxt);
				viewHolder.endIconTxt = (TextView) convertView
						.findViewById(R.id.endIconTxt);
				viewHolder.endTxt = (TextView) convertView
						.findViewById(R.id.endTxt);
				viewHolder.returnDestinationIconTxt = (TextView) convertView
						.findViewById(R.id.returnDestinationIconTxt);
				viewHolder.returnDestinationTxt = (TextView) convertView
						.findViewById(R.id.returnDestinationTxt);
				viewHolder.returnDestinationLayout = (LinearLayout) convertView
						.findViewById(R.id.returnDestinationLayout);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Po data = dataList.get(position);
			ToolUtil.setFont(BillHistoryPoActivity.this,
					viewHolder.startIconTxt);
			ToolUtil.setFont(BillHistoryPoActivity.this, viewHolder.endIconTxt);
			viewHolder.startTxt.setText(data.getDeparture());
			viewHolder.endTxt.setText(data.getDestination());
			viewHolder.statusTxt.setText(ToolUtil.getPoStatus(data.getStatus()));
			// INVISIBLE rather than GONE, so the status text keeps its space in the row layout
			// while not being shown.
			viewHolder.statusTxt.setVisibility(View.INVISIBLE);
			viewHolder.priceTxt
					.setText(ToolUtil.getMoney(data.getActualPrice()));
			viewHolder.timeTxt.setText(ToolUtil.TimeToString(data.getPoTime()));

			// Matches only the literal text "null"; a real null value takes the else branch.
			// Example: "null" hides the return line and colors the end icon with the theme color,
			// while any other value shows the line and colors the icon blue.
			if ("null".equals(data.getReturnDestination())) {
				viewHolder.returnDestinationLayout.setVisibility(View.GONE);
				viewHolder.endIconTxt.setTextColor(getResources().getColor(
						R.color.themecolor));
			} else {
				viewHolder.returnDestinationLayout.setVisibility(View.VISIBLE);
				ToolUtil.setFont(BillHistoryPoActivity.this,
						viewHolder.returnDestinationIconTxt);
				viewHolder.returnDestinationTxt.setText(data
						.getReturnDestination());
				viewHolder.endIconTxt.setTextColor(getResources().getColor(
						R.color.blue));
			}
			return convertView;
		}

		/**
		 * Holds the child views of one inflated row so they are looked up once per row view, not
		 * once per bind.
		 */
		class ViewHolder {
			public TextView startIconTxt;
			public TextView endIconTxt;
			public TextView startTxt;
			public TextView endTxt;
			public TextView colorTxt;
			public TextView returnDestinationIconTxt;
			public TextView returnDestinationTxt;
			public LinearLayout returnDestinationLayout;
			public TextView timeTxt;
			public TextView statusTxt;
			public TextView priceTxt;
		}
	}
}
