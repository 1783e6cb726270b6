/*
 * Shows a list of coupons in a ListView, with a centred image in place of the list when there are
 * none. onCreateView takes the list from the "data" argument and then calls initView, which wires
 * up the adapter and the empty view. The adapter reads the dataList field on every call, so it
 * sees whichever list onCreateView stored.
 */
package com.meldera.kycar.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldera.kycar.R;
import com.meldera.kycar.entity.Quan;
import com.meldera.kycar.util.ToolUtil;

import java.util.ArrayList;

/**
 * One coupon tab of QuanActivity; the coupons come in the "data" argument as an ArrayList<Quan>.
 */
public class QuanFragment extends Fragment {

	private View view;
	private ListView listView;
	private ArrayList<Quan> dataList = new ArrayList<Quan>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_quan, container, false);
		// getArguments() must be non-null, so the fragment has to be created with an arguments
		// Bundle. A missing "data" key keeps the empty list, and only the empty image shows.
		ArrayList<Quan> data = (ArrayList<Quan>) getArguments().getSerializable("data");
		if (data != null) {
			dataList = data;
		}
		initView();
		return view;
	}

	private void initView() {
		listView = (ListView) view.findViewById(R.id.listView);
		listView.setAdapter(new QuanAdapter(getActivity()));

		// The empty image is added next to the list inside the list's own parent and starts
		// hidden. setEmptyView then swaps the two, showing the image and hiding the list whenever
		// getCount is 0.
		ImageView imageView = new ImageView(getActivity());
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.CENTER);
		imageView.setImageResource(R.drawable.empty);
		imageView.setVisibility(View.GONE);
		((ViewGroup) listView.getParent()).addView(imageView);
		listView.setEmptyView(imageView);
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
			// Rows are recycled. A new row looks up its three TextViews once and stores them as
			// its tag; a reused row gets them back from the tag, so only the texts change per
			// position.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.listitem_quan, null);
				holder.titleTxt = (TextView) convertView.findViewById(R.id.titleTxt);
				holder.moneyTxt = (TextView) convertView.findViewById(R.id.moneyTxt);
				holder.timeTxt = (TextView) convertView.findViewById(R.id.timeTxt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Quan item = dataList.get(position);
			holder.titleTxt.setText(item.getName());
			// An amount such as "20" shows as "20.00", while a missing, "null" or unreadable
			// amount shows "0.00". The end time is epoch ms text, shown as "yyyy-MM-dd HH:mm" in
			// the device time zone.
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
