/*
 * Lets the user set up a round-trip booking: pick-up address, airport, return address, flight,
 * contact, time, car type and the optional bag and breakfast extras. initData loads lines, car
 * types, extras and per-kilometre fees from the server. Whenever pick-up, airport and return are
 * all known, getPlanRoute asks the map SDK for a driving route through the airport. The route
 * listener then prices it into fee and lineSetupId. The order button runs getCity, then getBack,
 * then reservePo in that order, each step reached only from the previous one's callback.
 */
package com.meldera.kycar.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.IndoorRouteResult;
import com.baidu.mapapi.search.route.MassTransitRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.meldera.kycar.R;
import com.meldera.kycar.activity.AddrActivity;
import com.meldera.kycar.activity.AirportActivity;
import com.meldera.kycar.activity.ContactActivity;
import com.meldera.kycar.activity.FoodActivity;
import com.meldera.kycar.activity.OrderActivity;
import com.meldera.kycar.activity.PlaneActivity;
import com.meldera.kycar.entity.Addr;
import com.meldera.kycar.entity.AddtionalFeeConfig;
import com.meldera.kycar.entity.Airport;
import com.meldera.kycar.entity.CarCategory;
import com.meldera.kycar.entity.LineSetup;
import com.meldera.kycar.entity.SupportDetail;
import com.meldera.kycar.util.Constants;
import com.meldera.kycar.util.MyVolley;
import com.meldera.kycar.util.PostJsonObjectRequest;
import com.meldera.kycar.util.PreferenceHelper;
import com.meldera.kycar.util.ToolUtil;
import com.meldera.kycar.view.HorizontalListView;
import com.meldera.kycar.view.MyAlert;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.feezu.liuli.timeselector.TimeSelector;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoopFragment extends Fragment implements View.OnClickListener{

	private View view;
	private TextView startTxt;
	private TextView startIconTxt;
	private TextView locationTxt;
	private TextView returnTxt;
	private TextView returnIconTxt;
	private TextView endTxt;
	private TextView endIconTxt;
	private TextView planeTxt;
	private TextView planeIconTxt;
	private TextView nameTxt;
	private TextView nameIconTxt;
	private TextView timeTxt;
	private TextView timeIconTxt;
	private HorizontalListView carListview;
	private CarAdapter carAdapter;
	private LinearLayout breakfastLayout;
	private TextView breakfastIconTxt;
	private TextView breakfastTxt;
	private TextView rightTxt;
	private TextView priceTxt;
	private LinearLayout bagLayout;
	private TextView bagIconTxt;
	private TextView bagPriceTxt;
	private TextView bagTxt;
	private TextView durationTxt;
	private TextView distanceTxt;
	private TextView feeTxt;
	private Button orderBtn;
	/**
	 * Car types from initData; selectCar indexes this list, and the adapter and route listener
	 * both read from it.
	 */
	private List<CarCategory> carList = new ArrayList<CarCategory>();
	/**
	 * Request codes tell onActivityResult which picker returned; REQUEST_ADDR and
	 * REQUEST_ADDR_RETURN open the same address activity and differ only in which field the result
	 * fills.
	 */
	private static final int REQUEST_ADDR = 0;
	private static final int REQUEST_AIRPORT = 1;
	private static final int REQUEST_PLANE = 2;
	private static final int REQUEST_CONTACT = 3;
	private static final int REQUEST_FOOD = 4;
	private static final int REQUEST_ADDR_RETURN = 5;
	/**
	 * Index into carList of the chosen car; initData resets it to 0 after each load, and the price
	 * lookup matches lines by that car's name.
	 */
	private int selectCar;
	/**
	 * Pick-up address, set either by the address picker or by the first location fix that has an
	 * address; its latitude and longitude are strings parsed with Double.parseDouble when a route
	 * is planned.
	 */
	private Addr poAddr;
	private Airport poAirport;
	private Addr poReturn;
	private String contact;
	private String contactMobile;
	/**
	 * Pick-up time string from the time picker; reservePo parses it with the pattern "yyyy-MM-dd
	 * HH:mm".
	 */
	private String poTime;
	/**
	 * Id of the line setup matched by the last priced route; null means no price for the chosen
	 * airport and car, and reservePo refuses to send the order.
	 */
	private String lineSetupId;
	/**
	 * Sent as the order category and used to choose the loop price and to filter the per-kilometre
	 * fee configs.
	 */
	private static final String poCategory = Constants.loopPlane;
	/**
	 * Flight number and date stay empty strings until a flight is picked; reservePo sends them
	 * either way.
	 */
	private String flightNo = "";
	private String flightTime = "";
	private SupportDetail breakfastSupport;
	private SupportDetail bagSupport;
	/**
	 * Kept as an ArrayList because it is passed whole to the food picker as an intent extra.
	 */
	private ArrayList<SupportDetail> breakfastList = new ArrayList<SupportDetail>();
	private List<LineSetup> lineSetupList = new ArrayList<LineSetup>();
	private List<AddtionalFeeConfig> addtionalFeeConfigList = new ArrayList<AddtionalFeeConfig>();
	private ProgressDialog progressDialog;
	/**
	 * Whether the bag extra is ticked; the bag click handler and the route pricing both add
	 * bagSupport's price only while it is true.
	 */
	private boolean bagFlag;
	private LocationClient mLocationClient = null;
	private BDLocationListener myListener = new MyLocationListener();
	/**
	 * Base line price as a string, taken before the distance surcharge and extras are added, and
	 * sent as packagePrice.
	 */
	private String packagePrice;
	/**
	 * Duration in seconds, distance in metres and total fee, all taken from the last priced route;
	 * fee is also adjusted in place when extras are toggled.
	 */
	private int duration = 0;
    private int distance = 0;
    private double fee = 0;
    private RoutePlanSearch mSearch = null; // 路径搜索模块
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initView must run first, because the location and network callbacks write to the views
		// it looks up.
		view = inflater.inflate(R.layout.fragment_loop, container, false);
		initView();
		getLocation();
		initData();
		//路径规划，由百度提供
		mSearch = RoutePlanSearch.newInstance();
		// Every route result lands in listener, which prices it from lineSetupList, so pricing
		// needs initData's response to have arrived.
		mSearch.setOnGetRoutePlanResultListener(listener);
		return view;
	}
	@Override
	public void onDestroyView() {
		// The route search instance and the location client are released together with the view
		// that their callbacks update.
		if (mSearch != null) {
            mSearch.destroy();
        }
		// Stops location updates so no location callback writes to the views after they are gone.
		mLocationClient.stop();
		super.onDestroyView();
	}
	/**
	 * 初始化地图定位
	 */
	private void getLocation() {
		// Uses the application context so the client does not hold the activity; myListener
		// handles each fix.
		mLocationClient = new LocationClient(getActivity().getApplicationContext());     //声明LocationClient类
		mLocationClient.registerLocationListener( myListener );    //注册监听函数
		initLocation();
		mLocationClient.start();
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		startTxt = (TextView) view.findViewById(R.id.startTxt);
		startIconTxt = (TextView) view.findViewById(R.id.startIconTxt);
		locationTxt = (TextView) view.findViewById(R.id.locationTxt);
		endTxt = (TextView) view.findViewById(R.id.endTxt);
		endIconTxt = (TextView) view.findViewById(R.id.endIconTxt);
		returnTxt = (TextView) view.findViewById(R.id.returnTxt);
		returnIconTxt = (TextView) view.findViewById(R.id.returnIconTxt);
		planeTxt = (TextView) view.findViewById(R.id.planeTxt);
		planeIconTxt = (TextView) view.findViewById(R.id.planeIconTxt);
		nameIconTxt = (TextView) view.findViewById(R.id.nameIconTxt);
		nameTxt = (TextView) view.findViewById(R.id.nameTxt);
		timeIconTxt = (TextView) view.findViewById(R.id.timeIconTxt);
		timeTxt = (TextView) view.findViewById(R.id.timeTxt);

		// Icon text views get the icon font so their string resources show as glyphs.
		ToolUtil.setFont(getActivity(), startIconTxt);
		ToolUtil.setFont(getActivity(), locationTxt);
		ToolUtil.setFont(getActivity(), endIconTxt);
		ToolUtil.setFont(getActivity(), returnIconTxt);
		ToolUtil.setFont(getActivity(), planeIconTxt);
		ToolUtil.setFont(getActivity(), nameIconTxt);
		ToolUtil.setFont(getActivity(), timeIconTxt);

		// Every tappable row routes to onClick, which branches on the view id.
		locationTxt.setOnClickListener(this);
		startTxt.setOnClickListener(this);
		endTxt.setOnClickListener(this);
		returnTxt.setOnClickListener(this);
		planeTxt.setOnClickListener(this);
		nameTxt.setOnClickListener(this);
		timeTxt.setOnClickListener(this);

		carListview = (HorizontalListView) view.findViewById(R.id.carListview);
		carAdapter = new CarAdapter(getActivity());
		carListview.setAdapter(carAdapter);
		// The price depends on the car category, so picking a car re-plans the route when all
		// three points are set.
		carListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectCar(position);
				if(poAddr!=null&&poAirport!=null&&poReturn!=null){
					LatLng st = new LatLng(Double.parseDouble(poAddr.getLatitude()), Double.parseDouble(poAddr.getLongitude()));
					LatLng middle = new LatLng(Double.parseDouble(poAirport.getLatitude()), Double.parseDouble(poAirport.getLongitude()));
					LatLng en = new LatLng(Double.parseDouble(poReturn.getLatitude()), Double.parseDouble(poReturn.getLongitude()));
					getPlanRoute(st,middle,en);
				}
			}

		});
		breakfastLayout = (LinearLayout) view.findViewById(R.id.breakfastLayout);
		bagLayout = (LinearLayout) view.findViewById(R.id.bagLayout);
		bagIconTxt = (TextView) view.findViewById(R.id.bagIconTxt);
		bagPriceTxt = (TextView) view.findViewById(R.id.bagPriceTxt);
		bagTxt = (TextView) view.findViewById(R.id.bagTxt);
		bagLayout.setOnClickListener(this);
		ToolUtil.setFont(getActivity(), bagIconTxt);

		breakfastIconTxt = (TextView) view.findViewById(R.id.breakfastIconTxt);
		breakfastTxt = (TextView) view.findViewById(R.id.breakfastTxt);
		priceTxt = (TextView) view.findViewById(R.id.priceTxt);
		rightTxt = (TextView) view.findViewById(R.id.rightTxt);
		breakfastTxt.setOnClickListener(this);
		rightTxt.setOnClickListener(this);
		ToolUtil.setFont(getActivity(), breakfastIconTxt);
		ToolUtil.setFont(getActivity(), rightTxt);

		orderBtn = (Button) view.findViewById(R.id.orderBtn);
		orderBtn.setOnClickListener(this);
		distanceTxt=(TextView) view.findViewById(R.id.distanceTxt);
		durationTxt=(TextView) view.findViewById(R.id.durationTxt);
		feeTxt=(TextView) view.findViewById(R.id.feeTxt);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each picker is started for a result; onActivityResult stores what it returns under the
		// matching request code.
		case R.id.startTxt:
			Intent intent = new Intent(getActivity(),AddrActivity.class);
			startActivityForResult(intent,REQUEST_ADDR);
			break;
		case R.id.endTxt:
			Intent intent1 = new Intent(getActivity(),AirportActivity.class);
			startActivityForResult(intent1,REQUEST_AIRPORT);
			break;
		case R.id.returnTxt:
			Intent intent6 = new Intent(getActivity(),AddrActivity.class);
			startActivityForResult(intent6,REQUEST_ADDR_RETURN);
			break;
		case R.id.planeTxt:
			Intent intent2 = new Intent(getActivity(),PlaneActivity.class);
			startActivityForResult(intent2,REQUEST_PLANE);
			break;
		case R.id.nameTxt:
			Intent intent3 = new Intent(getActivity(),ContactActivity.class);
			startActivityForResult(intent3,REQUEST_CONTACT);
			break;
		case R.id.timeTxt:
			// The picker opens at the current time; its result string is stored as poTime and
			// shown as is.
			TimeSelector timeSelector1 = new TimeSelector( getActivity(),  new TimeSelector.ResultHandler() {
				@Override public void handle(String time) {
					poTime=time;
					timeTxt.setText(time);
				}
			}, "2000-01-01 00:00", "2099-12-31 00:00");
			timeSelector1.show(Calendar.getInstance().getTime());
			break;
		case R.id.breakfastTxt:
			Intent intent4 = new Intent(getActivity(),FoodActivity.class);
			// The food picker gets the breakfast options loaded by initData.
			intent4.putExtra("dataList", breakfastList);
			startActivityForResult(intent4,REQUEST_FOOD);
			break;
		case R.id.rightTxt:
			// Clearing the breakfast subtracts its price from fee and resets the row, so fee keeps
			// at most one breakfast.
			if(breakfastSupport!=null){
				breakfastTxt.setText("早餐服务");
				priceTxt.setText("");
				rightTxt.setTextColor(getResources().getColor(R.color.gray));
				rightTxt.setText(getResources().getString(R.string.fa_chevron_right));
				ToolUtil.setFont(getActivity(), rightTxt);
				fee-=breakfastSupport.getPrice();
				feeTxt.setText(ToolUtil.formatMoney(fee));
				breakfastSupport=null;
			}

			break;
		case R.id.locationTxt:
			// Starts locating again; MyLocationListener stops the client after the first fix that
			// has an address.
			mLocationClient.start();
			break;
		case R.id.bagLayout:
			// Ticking adds bagSupport's price to fee and unticking subtracts it, so an even number
			// of clicks leaves fee unchanged; this relies on bagSupport having been loaded.
			bagFlag=!bagFlag;
			if(bagFlag){
				bagTxt.setTextColor(getResources().getColor(R.color.themecolor));
				bagIconTxt.setText(getResources().getString(R.string.fa_check_square_o));
				bagIconTxt.setTextColor(getResources().getColor(R.color.themecolor));
				fee+=bagSupport.getPrice();
				feeTxt.setText(ToolUtil.formatMoney(fee));
			}else{
				bagIconTxt.setTextColor(getResources().getColor(R.color.gray));
				bagIconTxt.setText(getResources().getString(R.string.fa_square_o));
				bagTxt.setTextColor(getResources().getColor(R.color.gray));
				fee-=bagSupport.getPrice();
				feeTxt.setText(ToolUtil.formatMoney(fee));
			}

			break;
		// Starts the district checks; the order itself is only sent from getBack's callback.
		case R.id.orderBtn:
			getCity(poAddr);
			break;
		default:
			break;
		}
	}

	/**
	 * 填充车型数据
	 */
	private class CarAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		private Context mContext;

		private CarAdapter(Context context) {
			this.mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// One item per car type; the list changes only in initData, which then calls selectCar
			// to refresh.
			return carList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the CarCategory; callers use selectCar and carList
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.listitem_car, null);
				holder.iconTxt = (TextView) convertView
						.findViewById(R.id.iconTxt);
				holder.nameTxt = (TextView) convertView
						.findViewById(R.id.nameTxt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			CarCategory car = carList.get(position);
			holder.nameTxt.setText(car.getName());
			ToolUtil.setFont(mContext, holder.iconTxt);

			// Only the selected row is drawn in the theme colour; selectCar calls
			// notifyDataSetChanged to redraw the highlight.
			if (position == selectCar) {
				holder.iconTxt.setTextColor(getResources().getColor(
						R.color.themecolor));
				holder.nameTxt.setTextColor(getResources().getColor(
						R.color.themecolor));
			} else {
				holder.iconTxt.setTextColor(getResources().getColor(
						R.color.gray));
				holder.nameTxt.setTextColor(getResources().getColor(
						R.color.gray));
			}

			return convertView;
		}

		class ViewHolder {
			public TextView iconTxt;
			public TextView nameTxt;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ADDR:
			getActivity();
			// Results other than RESULT_OK, such as a cancelled picker, leave the stored values
			// unchanged.
			if (resultCode == Activity.RESULT_OK) {// 设置地址
				Bundle mExtras = data.getExtras();
				poAddr = (Addr) mExtras.getSerializable("addr");
				startTxt.setText(poAddr.getLocation());
				// The route is re-planned only once pick-up, airport and return are all known; the
				// same check is repeated in each branch that sets one of them.
				if(poAirport!=null&&poReturn!=null){
					LatLng st = new LatLng(Double.parseDouble(poAddr.getLatitude()), Double.parseDouble(poAddr.getLongitude()));
					LatLng middle = new LatLng(Double.parseDouble(poAirport.getLatitude()), Double.parseDouble(poAirport.getLongitude()));
					LatLng en = new LatLng(Double.parseDouble(poReturn.getLatitude()), Double.parseDouble(poReturn.getLongitude()));
					getPlanRoute(st,middle,en);
				}
				
			}
			break;
		case REQUEST_AIRPORT:
			getActivity();
			if (resultCode == Activity.RESULT_OK) {// 设置机场
				Bundle mExtras = data.getExtras();
				poAirport = (Airport) mExtras.getSerializable("airport");
				endTxt.setText(poAirport.getName());
				if(poReturn!=null&&poAddr!=null){
					LatLng st = new LatLng(Double.parseDouble(poAddr.getLatitude()), Double.parseDouble(poAddr.getLongitude()));
					LatLng middle = new LatLng(Double.parseDouble(poAirport.getLatitude()), Double.parseDouble(poAirport.getLongitude()));
					LatLng en = new LatLng(Double.parseDouble(poReturn.getLatitude()), Double.parseDouble(poReturn.getLongitude()));
					getPlanRoute(st,middle,en);
				}

			}
			break;
		case REQUEST_PLANE:
			getActivity();
			if (resultCode == Activity.RESULT_OK) {// 设置航班
				Bundle mExtras = data.getExtras();
				// The flight date is kept as a string and converted with the "yyyy-MM-dd" pattern
				// in reservePo.
				flightNo = mExtras.getString("plane");
				flightTime = mExtras.getString("date");
				planeTxt.setText(flightNo);
			}
			break;
		case REQUEST_CONTACT:
			getActivity();
			if (resultCode == Activity.RESULT_OK) {// 设置联系人
				Bundle mExtras = data.getExtras();
				contact = mExtras.getString("name");
				contactMobile = mExtras.getString("moblie");
				// Spaces are stripped from the mobile number, so "12 34" becomes "1234".
				contactMobile = contactMobile.replaceAll(" ", "");
				nameTxt.setText(contact);
			}
			break;
		case REQUEST_FOOD:
			getActivity();
			if (resultCode == Activity.RESULT_OK) {// 设置早餐
				Bundle mExtras = data.getExtras();
				// The previous breakfast's price is removed before the new one is added, so
				// choosing twice does not count both.
				if(breakfastSupport!=null){
					fee-=breakfastSupport.getPrice();
				}
				breakfastSupport = (SupportDetail) mExtras
						.getSerializable("breakfastSupport");
				breakfastTxt.setText(breakfastSupport.getName());
				priceTxt.setText(breakfastSupport.getPrice() + "元");
				rightTxt.setTextColor(getResources().getColor(
						R.color.themecolor));
				rightTxt.setText(getResources()
						.getString(R.string.fa_remove));
				ToolUtil.setFont(getActivity(), rightTxt);
				fee+=breakfastSupport.getPrice();
				feeTxt.setText(ToolUtil.formatMoney(fee));
			}
			break;
			
		case REQUEST_ADDR_RETURN:
			getActivity();
			if (resultCode == Activity.RESULT_OK) {// 设置返程地址
				Bundle mExtras = data.getExtras();
				// The return address fills poReturn, the route's end point; the airport is a
				// pass-by point between it and the pick-up.
				poReturn = (Addr) mExtras.getSerializable("addr");
				returnTxt.setText(poReturn.getLocation());
				if(poAirport!=null&&poAddr!=null){
					LatLng st = new LatLng(Double.parseDouble(poAddr.getLatitude()), Double.parseDouble(poAddr.getLongitude()));
					LatLng middle = new LatLng(Double.parseDouble(poAirport.getLatitude()), Double.parseDouble(poAirport.getLongitude()));
					LatLng en = new LatLng(Double.parseDouble(poReturn.getLatitude()), Double.parseDouble(poReturn.getLongitude()));
					getPlanRoute(st,middle,en);
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 选择车
	 */
	private void selectCar(int index) {
		// Stores the index and redraws the list so the highlight moves; it does not re-price,
		// which the item click handler does separately.
		selectCar = index;
		carAdapter.notifyDataSetChanged();
	}
	
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			//Receive Location
			if (location.hasAddr()){
				poAddr = new Addr();
				poAddr.setLocation(location.getLocationDescribe());
				poAddr.setLatitude(location.getLatitude()+"");
				poAddr.setLongitude(location.getLongitude()+"");
				startTxt.setText(location.getLocationDescribe());
				// Stopping after the first usable fix keeps later fixes from overwriting an
				// address the user picked.
				mLocationClient.stop();
				// A new pick-up address needs a new route and fee, as a picked one does.
				if(poAirport!=null&&poReturn!=null){
					LatLng st = new LatLng(Double.parseDouble(poAddr.getLatitude()), Double.parseDouble(poAddr.getLongitude()));
					LatLng middle = new LatLng(Double.parseDouble(poAirport.getLatitude()), Double.parseDouble(poAirport.getLongitude()));
					LatLng en = new LatLng(Double.parseDouble(poReturn.getLatitude()), Double.parseDouble(poReturn.getLongitude()));
					getPlanRoute(st,middle,en);
				}
			}
		}
    }
	
	/**
	 * 路径规划，由百度提供
	 */
	private OnGetRoutePlanResultListener listener = new OnGetRoutePlanResultListener() {
		@Override
		public void onGetWalkingRouteResult(WalkingRouteResult result) {
		}
		@Override
		public void onGetTransitRouteResult(TransitRouteResult result) {
		}

		@Override
		public void onGetDrivingRouteResult(DrivingRouteResult result) {
			// Closes the "calculating" dialog that getPlanRoute opened for this search.
			if (progressDialog.isShowing()&&progressDialog!=null){
				progressDialog.dismiss();
			}
			//获取驾车线路规划结果
			if (result.error != SearchResult.ERRORNO.NO_ERROR ) {
				// No route for the places now chosen: the old route's line is dropped, so
				// reservePo refuses the order rather than send the old price.
				lineSetupId=null;
				return;
			}
			// With no route lines, nothing is updated and the previous distance, duration and fee
			// stay.
			if (result.getRouteLines().size() >= 1) {
				//获取路径规划数据
				DrivingRouteLine route = result.getRouteLines().get(0);
				// Only the first route line is used; distance is in metres and duration in
				// seconds, so 12500 m is shown as 12.5 km.
				distance=route.getDistance();
				duration=route.getDuration();
				distanceTxt.setText(ToolUtil.formatKm((double)distance/1000));
				durationTxt.setText(ToolUtil.secToTime(duration));
				
				//计算价格
				String airportId= poAirport.getId();
				String carCategory = carList.get(selectCar).getName();
				// Reset before the search so that a failed match leaves it null and triggers the
				// toast below.
				lineSetupId=null;
				//计算一口价，超出里程按每公里加价
				for(int i=0;i<lineSetupList.size();i++){
					LineSetup ls = lineSetupList.get(i);
					if(airportId.equals(ls.getAirportId())&&carCategory.equals(ls.getCarCategory())){
						lineSetupId = ls.getId();
						// poCategory is fixed to Constants.loopPlane, so the loop price is the one
						// chosen here.
						if (Constants.loopPlane.equals(poCategory)){
							fee=ls.getLoopPrice();
						} else {
							fee=ls.getPrice();
						}
						// packagePrice records the base price before the surcharge and extras
						// below are added.
						packagePrice=fee+"";
						double miles = ls.getMiles();
						// The line's miles is doubled for the round trip; with miles 20, a 50 km
						// route is 10 km over 40, and at 3 per km adds 30, so a loop price of 200
						// becomes 230.
						if((double)distance/1000>miles*2){
							// Every matching config adds its own surcharge, so two matching
							// configs would both be added.
							for(int j=0;j<addtionalFeeConfigList.size();j++){
								AddtionalFeeConfig afc = addtionalFeeConfigList.get(j);
								if(poCategory.equals(afc.getPoCategory())&&carCategory.equals(afc.getCarCategory())){
									double extraFeePerMile = afc.getExtraFeePerMile();

									fee+=((double)distance/1000-miles*2)*extraFeePerMile;
								}
							}
						}
						// fee was reset to the base price above, so ticked extras are added again
						// to keep them in the total.
						if(bagSupport!=null&&bagFlag){
							fee+=bagSupport.getPrice();
						}
						if(breakfastSupport!=null){
							fee+=breakfastSupport.getPrice();
						}
						feeTxt.setText(ToolUtil.formatMoney(fee));
					}
				}
				// No line matched this airport and car, so the user is told the line has no such
				// car; reservePo blocks the order for the same reason.
				if(lineSetupId == null){
					PreferenceHelper.toast("本线路无"+carList.get(selectCar).getName());
				}

			}
		}
		@Override
		public void onGetBikingRouteResult(BikingRouteResult result) {
		}
		@Override
		public void onGetIndoorRouteResult(IndoorRouteResult result) {
		}
		@Override
		public void onGetMassTransitRouteResult(MassTransitRouteResult result) {
		}
	};
	
	/**
	 * The route goes from pick-up to the return address, passing by the airport as the only via
	 * point.
	 */
	private void getPlanRoute(LatLng st,LatLng middle,LatLng en){
		PlanNode stNode = PlanNode.withLocation(st);
		PlanNode enNode = PlanNode.withLocation(en);
		PlanNode middleNode = PlanNode.withLocation(middle);
		List<PlanNode> planNodeList = new ArrayList<PlanNode>();
		planNodeList.add(middleNode);
		mSearch.drivingSearch((new DrivingRoutePlanOption())
				.from(stNode).passBy(planNodeList)
				.to(enNode));
		// The dialog is shown after the search is sent and can be cancelled; the driving result
		// callback dismisses it.
		progressDialog = ProgressDialog.show(
				getActivity(), "", "计算里程中，请稍等...", true, true);
	}
	
	/**
	 * 设置定位option
	 */
	private void initLocation(){
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//高精度定位模式
        option.setCoorType("bd09ll");//定位结果坐标系
        option.setIsNeedAddress(true);//需要地址信息
        option.setOpenGps(true);//使用gps
        // No repeated notification of the same position; the client delivers fixes at its default
        // interval.
        option.setLocationNotify(false);
        option.setIsNeedLocationDescribe(true);//需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到
        option.setIsNeedLocationPoiList(false);//不需要POI结果
        // Settings for keeping the location service after the process ends, handling cache errors,
        // and accepting simulated positions.
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);
        mLocationClient.setLocOption(option);
    }
	
	/**
	 * 
	 * 获取线路、车型、早餐等基本信息
	 */
	private void initData(){
		// Loads everything pricing needs in one request: line setups, car types, extras and
		// per-kilometre fee configs.
		String url = ToolUtil.generateURL(Constants.ADDR_findPORelatedInfo);
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try{
							// Any status other than 1 shows a failure toast and leaves the lists
							// as they were.
							int status = response.optInt("status");
							if(status==1){
								JSONObject data = response.optJSONObject("data");
								// optJSONArray returns null for a missing key, so a missing array
								// throws on length() and is caught below as a server error; lists
								// parsed before that point keep their new content.
								JSONArray lineSetup = data.optJSONArray("lineSetup");
								lineSetupList.clear();
								for (int i = 0; i < lineSetup.length(); i++) {
									JSONObject jo = lineSetup.getJSONObject(i);
									LineSetup l = new LineSetup();
									l.setId(jo.optString("id"));
									l.setCity(jo.optString("city"));
									l.setAirportId(jo.optString("airportId"));
									l.setCarCategory(jo.optString("carCategory"));
									l.setEstimationLoopTime(jo.optDouble("estimationLoopTime"));
									l.setEstimationPickTime(jo.optDouble("estimationPickTime"));
									l.setEstimationSendTime(jo.optDouble("estimationSendTime"));
									// Prices and miles come as strings and go through
									// ToolUtil.parseDouble, while the estimation times are read as
									// numbers.
									l.setLoopPrice(ToolUtil.parseDouble(jo.optString("loopPrice")));
									l.setMiles(ToolUtil.parseDouble(jo.optString("miles")));
									l.setPrice(ToolUtil.parseDouble(jo.optString("price")));
									lineSetupList.add(l);
								}
								JSONArray carCategory = data.optJSONArray("carCategory");
								// Cleared before refilling so a repeated load does not duplicate
								// car types.
								carList.clear();
								for (int i = 0; i < carCategory.length(); i++) {
									JSONObject jo = carCategory.getJSONObject(i);
									CarCategory c = new CarCategory();
									c.setName(jo.optString("category"));
									carList.add(c);
								}
								
								// Resets the selection to the first car and redraws the list with
								// the new data.
								selectCar(0);
								JSONArray support = data.optJSONArray("support");
								for (int i = 0; i < support.length(); i++) {
									JSONObject jo = support.getJSONObject(i);
									String id = jo.optString("id");
									String serviceStatus = jo.optString("status");
									// An extra is used only when its service entry is in service;
									// the ids pick breakfast and bag.
									if ("support001".equals(id)&&"in-service".equals(serviceStatus)){//早餐
										JSONArray supportDetailList = jo.optJSONArray("supportDetailList");
										if(supportDetailList.length()>0){
											// The breakfast list is cleared only when the server
											// sends details, and only in-service details are
											// added.
											breakfastList.clear();
											for(int j=0;j<supportDetailList.length();j++){
												JSONObject detail = supportDetailList.getJSONObject(j);
												String detailStatus = detail.optString("status");
												if("in-service".equals(detailStatus)){
													SupportDetail sd = new SupportDetail();
													sd.setId(detail.optString("id"));
													sd.setName(detail.optString("name"));
													sd.setPrice(detail.optDouble("price"));
													sd.setPic(detail.optString("pic"));
													breakfastList.add(sd);
												}
											}
										}
										
									} else if ("support002".equals(id)&&"in-service".equals(serviceStatus)) {//行李包
										JSONArray supportDetailList = jo.optJSONArray("supportDetailList");
										if(supportDetailList.length()>0){
											// Only the first bag detail is read; if it is not in
											// service, bagSupport stays unset.
											JSONObject detail = supportDetailList.getJSONObject(0);
											String detailStatus = detail.optString("status");
											if("in-service".equals(detailStatus)){
												bagSupport=new SupportDetail();
												bagSupport.setName(detail.optString("name"));
												bagSupport.setPrice(detail.optDouble("price"));
												bagTxt.setText(bagSupport.getName());
												bagPriceTxt.setText(bagSupport.getPrice()+"元");
											}
										}
									}
								}
								
								// Rows for extras that did not load are hidden, so the user cannot
								// tick them.
								if(bagSupport==null){
									bagLayout.setVisibility(View.GONE);
								}
								if(breakfastList.size()==0){
									breakfastLayout.setVisibility(View.GONE);
								}
								
								
								// Per-kilometre surcharge configs used by the route listener when
								// the route exceeds twice the line's miles.
								JSONArray addtionalFeeConfig = data.optJSONArray("addtionalFeeConfig");
								addtionalFeeConfigList.clear();
								for (int i = 0; i < addtionalFeeConfig.length(); i++) {
									JSONObject jo = addtionalFeeConfig.getJSONObject(i);
									AddtionalFeeConfig a = new AddtionalFeeConfig();
									a.setId(jo.optString("id"));
									a.setCarCategory(jo.optString("carCategory"));
									a.setPoCategory(jo.optString("poCategory"));
									a.setFreeTime(jo.optDouble("freeTime"));
									a.setExtraFeePerHour(jo.optDouble("extraFeePerHour"));
									a.setExtraFeePerMile(jo.optDouble("extraFeePerMile"));
									addtionalFeeConfigList.add(a);
								}
								
							}else{
								//请求失败
								PreferenceHelper.toast("请求失败");
							}
						}catch(Exception e){
							// Parse failures, including missing arrays or a missing data object,
							// end up here with a single toast.
							PreferenceHelper.toast("服务器错误");
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						PreferenceHelper.toast("网络错误");
					}
				});
		MyVolley.addRequest(request);
	}

	/**
	 * 预约
	 */
	private void reservePo(){
		// Checks run in a fixed order, so the user is told about the first missing field only.
		if(poAddr==null){
			PreferenceHelper.toast("请选择上车地址");
			return;
		}
		if(poAirport==null){
			PreferenceHelper.toast("请选择机场");
			return;
		}
		if(poReturn==null){
			PreferenceHelper.toast("请选择返程地址");
			return;
		}
		// With no contact picked, the stored name and username are used; an empty name falls back
		// to the username.
		if(contact==null||contactMobile==null){
			contact = PreferenceHelper.getName();
			contactMobile=PreferenceHelper.getUsername();
			if(contact.length()==0){
				contact = contactMobile;
			}
		}
		if(poTime==null){
			PreferenceHelper.toast("请选择上车时间");
			return;
		}
		// A null id means the last route was not priced for this airport and car, so nothing is
		// sent.
		if(lineSetupId==null){
			PreferenceHelper.toast("本线路无"+carList.get(selectCar).getName());
			return;
		}

		String url = ToolUtil.generateURL(Constants.ADDR_reservePo);
		Map<String, String> param = new HashMap<String, String>();
		param.put("peCategory", poCategory);
		param.put("customerId", PreferenceHelper.getCustomerId());
		// Duration in seconds is sent as hours, so 5400 s becomes 1.5.
		param.put("estimatedHour", (double)duration/(3600)+"");//小时
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date date = new Date();
		// If poTime does not parse, date stays at the current time and the arrival estimate is
		// based on now.
		try {
			date = formatter.parse(poTime);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Arrival is pick-up time plus route duration, sent in milliseconds; a pick-up at 08:00
		// with a 5400 s route gives 09:30.
		cal.add(Calendar.SECOND, duration);
		param.put("estimatedArriveTime", cal.getTimeInMillis()+"");//预计到达时间,时间+路途时间
		param.put("deviceType", "android");
		param.put("poTime", ToolUtil.StringTimeToLong(poTime, "yyyy-MM-dd HH:mm")+"" );
		param.put("contact", contact);
		param.put("contactMobile", contactMobile);
		param.put("departure", poAddr.getLocation());

		param.put("departureLon", poAddr.getLongitude());
		param.put("departureLat", poAddr.getLatitude());
		param.put("returnDestination", poReturn.getLocation());
		param.put("returnLon", poReturn.getLongitude());
		param.put("returnLat", poReturn.getLatitude());
		param.put("destination", poAirport.getName());
		param.put("destinationLon", poAirport.getLongitude());
		param.put("destinationLat", poAirport.getLatitude());
		param.put("carCategory", carList.get(selectCar).getName());

		param.put("estimatedMile", (double)distance/1000+"");
		param.put("estimatedPrice", fee+"");
		param.put("lineSetupId", lineSetupId);
		param.put("packagePrice", packagePrice);

		param.put("flight.flightNo", flightNo);
		// flightTime is an empty string when no flight was picked; ToolUtil.StringTimeToLong
		// receives it unchanged.
		param.put("flight.flightTime", ToolUtil.StringTimeToLong(flightTime, "yyyy-MM-dd")+"");

		// Extras are numbered from 0 in the order bag then breakfast, so a breakfast alone gets
		// index 0 and with the bag gets index 1.
		int supportIndex=0;
		if(bagFlag){
			param.put("paymentDetailList["+supportIndex+"].item", bagSupport.getName());
			param.put("paymentDetailList["+supportIndex+"].price", bagSupport.getPrice()+"");
			supportIndex++;
		}
		if(breakfastSupport!=null){
			param.put("paymentDetailList["+supportIndex+"].item", breakfastSupport.getName());
			param.put("paymentDetailList["+supportIndex+"].price", breakfastSupport.getPrice()+"");
		}
		
		// This dialog replaces the route dialog in progressDialog; both listeners below dismiss
		// it.
		progressDialog = ProgressDialog.show(
				getActivity(), "", "请求中", true, true);
		PostJsonObjectRequest request = new PostJsonObjectRequest(url, param,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						if (progressDialog.isShowing()&&progressDialog!=null){
							progressDialog.dismiss();
						}
						try{
							//解析数据
							int status = response.optInt("status");
							// On success the new order number and an unfinished status are saved,
							// and the order screen replaces this one.
							if(status==1){
								JSONObject data = response.optJSONObject("data");
								JSONObject j = data.optJSONObject("poNo");
								final String poNo=j.optString("poNo");
								PreferenceHelper.setPoNo(poNo);
								PreferenceHelper.setPoStatus("unfinished");
								Intent intent = new Intent(getActivity(),OrderActivity.class);
								startActivity(intent);
								getActivity().finish();
							}else{
								//请求失败
								String code = response.optString("code");
								// This code shows an alert whose button dials the phone number
								// sent in data.
								if("300002".equals(code)){
									final String tel = response.optString("data");
									MyAlert.alert(getActivity(), "派单失败","联系客服",new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											MyAlert.dismiss();
											Intent intent = new Intent(
													"android.intent.action.DIAL",
													Uri.parse("tel:" + tel));
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											startActivity(intent);
										}
									});
								}else if("300006".equals(code)){
									PreferenceHelper.toast(response.optString("message"));
									String poNo=response.optString("data");
									PreferenceHelper.setPoNo(poNo);
									PreferenceHelper.setPoStatus("unfinished");
									Intent intent = new Intent(getActivity(),OrderActivity.class);
									startActivity(intent);
									getActivity().finish();
								}else{
									PreferenceHelper.toast(response.optString("message"));
								}
							}
						}catch(Exception e){
							PreferenceHelper.toast("服务器错误");
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (progressDialog.isShowing()&&progressDialog!=null){
							progressDialog.dismiss();
						}
						error.printStackTrace();
						PreferenceHelper.toast("网络错误");
					}
				});
		MyVolley.addRequest(request);
	}

	/**
	 * 反地理编码获取上车地址所在区县
	 */
	public void getCity(Addr addr){

		// The check is on poAddr, while the geocoding below uses addr; onClick passes poAddr as
		// addr.
		if(poAddr==null){
			PreferenceHelper.toast("请选择上车地址");
			return;
		}

		double lat;
		double lng;

		// A parse failure or any other exception here ends the chain silently, with no toast and
		// no order.
		try{
			lat=Double.parseDouble(addr.getLatitude());
			lng= Double.parseDouble(addr.getLongitude());

			// Each call makes its own GeoCoder, which the result callback destroys after one
			// result.
			GeoCoder geocode = GeoCoder.newInstance();
			LatLng ll = new LatLng(lat,lng);
			ReverseGeoCodeOption options=new ReverseGeoCodeOption().location(ll);
			geocode.reverseGeoCode(options);
			geocode.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {


				@Override
				public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
					geocode.destroy();
					// On a failed or empty lookup the chain stops without a message.
					if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
						return;
					}
					if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
						// The pick-up district must contain the fixed place name before the return
						// address is checked.
						if(result.getAddressDetail().district.contains("昆山")){
							getBack(poReturn);
						}else{
							PreferenceHelper.toast("所选上车地址不在昆山范围内");
						}
					}
				}

				@Override
				public void onGetGeoCodeResult(GeoCodeResult result) {

				}
			});
		}catch (Exception e){

		}
	}

	/**
	 * 反地理编码获取返程地址所在区县
	 */
	public void getBack(Addr addr){
		// Reached only after the pick-up passed its district check.
		if(poReturn==null){
			PreferenceHelper.toast("请选择返程地址");
			return;
		}

		double lat;
		double lng;


		try{
			lat=Double.parseDouble(addr.getLatitude());
			lng= Double.parseDouble(addr.getLongitude());

			GeoCoder geocode = GeoCoder.newInstance();
			LatLng ll = new LatLng(lat,lng);
			ReverseGeoCodeOption options=new ReverseGeoCodeOption().location(ll);
			geocode.reverseGeoCode(options);
			geocode.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {


				@Override
				public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
					geocode.destroy();
					if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
						return;
					}
					if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
						// Both addresses must be in the fixed district before reservePo sends the
						// order.
						if(result.getAddressDetail().district.contains("昆山")){
							reservePo();
						}else{
							PreferenceHelper.toast("所选返程地址不在昆山范围内");
						}
					}
				}

				@Override
				public void onGetGeoCodeResult(GeoCodeResult result) {

				}
			});
		}catch (Exception e){

		}
	}
}
