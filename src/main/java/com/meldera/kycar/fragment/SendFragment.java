/*
 * Booking form for a ride from a pickup address to an airport. onCreateView binds the views,
 * starts a location fix that can fill the pickup, and loads line setups, car categories, add-on
 * services and extra-fee rules from the server. Whenever both pickup and airport are known, a
 * driving route search runs, and its callback sets distance, duration, the matching line and the
 * fee. The bag and breakfast handlers then adjust that same fee field in place. The order button
 * reverse-geocodes the pickup to check its district before reservePo posts the order.
 */
package com.meldera.kycar.fragment;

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

import java.text.DateFormat;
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

/**
 * Fragment that acts as the click listener for its own views and gets picker results back through
 * onActivityResult, told apart by the REQUEST_ codes below.
 */
public class SendFragment extends Fragment implements View.OnClickListener{
	/**
	 * Order category sent with the order. It also picks which line price and which extra-fee rules
	 * apply in the route callback.
	 */
	private static final String poCategory = Constants.sendPlane;
	/**
	 * Request codes passed to startActivityForResult; each one selects its own branch in
	 * onActivityResult.
	 */
	private static final int REQUEST_ADDR=0;
	private static final int REQUEST_AIRPORT=1;
	private static final int REQUEST_PLANE=2;
	private static final int REQUEST_CONTACT=3;
	private static final int REQUEST_FOOD=4;
	private LinearLayout breakfastLayout;
	private LinearLayout bagLayout;
	private TextView bagTxt;
	private TextView bagIconTxt;
	private TextView bagPriceTxt;
	private TextView locationTxt;
	private TextView startIconTxt;
	private TextView endIconTxt;
	private TextView startTxt;
	private TextView endTxt;
	private TextView planeIconTxt;
	private TextView planeTxt;
	private TextView nameIconTxt;
	private TextView nameTxt;
	private TextView timeIconTxt;
	private TextView timeTxt;
	private HorizontalListView carListview;
	private CarAdapter carAdapter;
	/**
	 * Car categories in server order. selectCar indexes into this list and the adapter draws it.
	 */
	private List<CarCategory> carList=new ArrayList<>();
	/**
	 * Index of the chosen car in carList. initData resets it to 0 after loading, so callers assume
	 * the list is not empty.
	 */
	private int selectCar;
	private TextView breakfastIconTxt;
	private TextView breakfastTxt;
	private TextView priceTxt;
	private TextView rightTxt;
	private TextView distanceTxt;
	private TextView durationTxt;
	private Button orderBtn;
	private View view;
	/**
	 * Pickup point, set either by the address picker or by the first location fix that carries an
	 * address. Its coordinates are stored as strings and parsed wherever a route is planned.
	 */
	private Addr poAddr;
	/**
	 * Chosen airport. Its id is matched against LineSetup.getAirportId when the fee is worked out.
	 */
	private Airport poAirport;
	private String flightNo="";
	private String flightTime="";
	private String contact;
	private String contactMobile;
	/**
	 * Pickup time as "yyyy-MM-dd HH:mm" from the time selector. reservePo parses it with the same
	 * pattern.
	 */
	private String poTime;
	/**
	 * Whether the bag service is ticked. The bag click handler and the route callback both read it
	 * when they add the bag price.
	 */
	private boolean bagFlag;
	/**
	 * Bag service from the server; it stays null when that service is not in service, and the bag
	 * row is then hidden.
	 */
	private SupportDetail bagSupport;
	/**
	 * Breakfast choices passed to FoodActivity. Only details marked in-service are kept.
	 */
	private ArrayList<SupportDetail> breakfastList=new ArrayList<>();
	/**
	 * Current breakfast choice, or null when none is chosen. Its price is part of fee while it is
	 * set.
	 */
	private SupportDetail breakfastSupport;
	private ProgressDialog progressDialog;
	/**
	 * Priced lines from the server; each is keyed by airport id and car category name.
	 */
	private List<LineSetup> lineSetupList=new ArrayList<LineSetup>();
	/**
	 * Per-kilometre extra-fee rules, keyed by order category and car category.
	 */
	private List<AddtionalFeeConfig> addtionalFeeConfigList=new ArrayList<AddtionalFeeConfig>();
	private TextView feeTxt;

	/**
	 * Base line price as text, taken before any extras are added, and sent as packagePrice.
	 */
	private String packagePrice;
	/**
	 * Id of the line that matches the current airport and car. A null value makes reservePo refuse
	 * the order.
	 */
	private String lineSetupId;
	private LocationClient mLocationClient = null;
	/**
	 * One listener instance is registered with the location client in getLocation.
	 */
	private BDLocationListener myListener = new MyLocationListener();

	/**
	 * Route results: duration is in seconds (reservePo divides it by 3600 for hours), and distance
	 * is in metres (it is divided by 1000 for kilometres).
	 */
	private int duration=0;
	private int distance=0;
	/**
	 * Running total shown in feeTxt. The route callback rebuilds it from scratch, and the bag and
	 * breakfast handlers add or subtract their prices from it.
	 */
	private double fee=0.0d;
	private RoutePlanSearch mSearch=null;
	/**
	 * Only the driving callback does any work; the other route types are never requested here.
	 */
	private OnGetRoutePlanResultListener listener=new OnGetRoutePlanResultListener() {
		@Override
		public void onGetWalkingRouteResult(WalkingRouteResult arg0) {
		}
		@Override
		public void onGetTransitRouteResult(TransitRouteResult arg0) {
		}
		@Override
		public void onGetMassTransitRouteResult(MassTransitRouteResult arg0) {
		}
		@Override
		public void onGetIndoorRouteResult(IndoorRouteResult arg0) {
		}
		@Override
		public void onGetDrivingRouteResult(DrivingRouteResult arg0) {
			if (progressDialog.isShowing() && progressDialog!=null) {
				progressDialog.dismiss();
			}
			// On a failed search or an empty result, the previous distance, duration and fee stay
			// as they were, but their line is dropped, so reservePo refuses the order.
			if (arg0.error != SearchResult.ERRORNO.NO_ERROR||arg0.getRouteLines().size()<1) {
				lineSetupId=null;
				return ;
			}
			// The first route line is taken as the trip; other alternatives are ignored.
			DrivingRouteLine route=arg0.getRouteLines().get(0);
			distance=route.getDistance();
			duration=route.getDuration();
			distanceTxt.setText(ToolUtil.formatKm(distance/1000.0));
			durationTxt.setText(ToolUtil.secToTime(duration));
			String airport=poAirport.getId();
			// The car is matched by its category name, which must equal LineSetup.getCarCategory
			// exactly.
			String category=carList.get(selectCar).getName();
			// Cleared before the scan, so a car or airport with no line leaves it null and shows
			// the toast below.
			lineSetupId=null;
			// If several lines match, each one overwrites fee and lineSetupId, so the last match
			// wins.
			for (int i=0; i<lineSetupList.size(); i++) {
				LineSetup ls=lineSetupList.get(i);
				if (airport.equals(ls.getAirportId())
						&& category.equals(ls.getCarCategory())) {
					lineSetupId=ls.getId();
					// Base price is the loop price when poCategory equals Constants.loopPlane, and
					// the ordinary price otherwise.
					if (Constants.loopPlane.equals(poCategory)) {
						fee=ls.getLoopPrice();
					}else{
						fee=ls.getPrice();
					}
					packagePrice=fee+"";
					double miles=ls.getMiles();
					// Only the kilometres beyond the line's included miles are charged. Example:
					// price 100, miles 30, distance 42500 m gives 42.5 km; with 2 per unit the fee
					// is 100 + 12.5 × 2 = 125.
					if (distance/1000.0>miles) {
						// Every rule that matches adds its own charge, so two matching rules would
						// both be added.
						for (int j=0; j<addtionalFeeConfigList.size(); j++) {
							AddtionalFeeConfig afc=addtionalFeeConfigList.get(j);
							if (poCategory.equals(afc.getPoCategory())
									&& category.equals(afc.getCarCategory())) {
								double feePerMile=afc.getExtraFeePerMile();
								fee=fee+(distance/1000.0-miles)*feePerMile;
							}
						}
					}
					// Add-ons are added again here because fee was just rebuilt from the base
					// price. This keeps a ticked bag and a chosen breakfast in the total. For
					// example, 125 plus a bag at 10 gives 135.
					if (bagSupport!=null && bagFlag) {
						fee=fee+bagSupport.getPrice();
					}
					if (breakfastSupport!=null) {
						fee=fee+breakfastSupport.getPrice();
					}
				feeTxt.setText(ToolUtil.formatMoney(fee));
				}
			}
			if (lineSetupId==null) {
				PreferenceHelper.toast("本线路无"+carList.get(selectCar).getName());
			}
		}
		@Override
		public void onGetBikingRouteResult(BikingRouteResult arg0) {
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Order matters: initView must bind the views that the location listener and the initData
		// response write to before either one starts.
		view = inflater.inflate(R.layout.fragment_send, container, false);
		initView();
		getLocation();
		initData();
		// The route search is created after location starts, but the location listener only plans
		// a route once poAirport is set, which needs a picker result first.
		mSearch=RoutePlanSearch.newInstance();
		mSearch.setOnGetRoutePlanResultListener(listener);
		
		return view;
	}
	
	/**
	 * Starts an async driving search between two points and shows a cancelable progress dialog.
	 * The route callback dismisses that dialog and updates distance, duration and fee.
	 */
	private void getPlanRoute(LatLng stLocation,LatLng enLocation){
		PlanNode stNode = PlanNode.withLocation(stLocation);
		PlanNode enNode = PlanNode.withLocation(enLocation);
		mSearch.drivingSearch(new DrivingRoutePlanOption()
		.from(stNode).to(enNode));
		progressDialog = ProgressDialog.show(getActivity(), "",
				"计算里程中，请稍等...", true, true);
	}
	
	@Override
	public void onDestroyView() {
		// Releases the route search and stops location updates when the view goes away, since both
		// callbacks write into this view's widgets.
		if (mSearch!=null) {
			mSearch.destroy();
		}
		mLocationClient.stop();
		super.onDestroyView();
	}

	/**
	 * Creates the location client on the application context, attaches myListener, applies the
	 * options, and starts a fix. The listener stops the client after the first fix that has an
	 * address.
	 */
	private void getLocation(){
		//声明LocationClient类  
		mLocationClient = new LocationClient(getActivity().getApplicationContext());   
		//注册监听函数  
		mLocationClient.registerLocationListener( myListener );   
		initLocation();
		//开始定位  
		mLocationClient.start();
	}
	
	private void initView() {
		startTxt=(TextView) view.findViewById(R.id.startTxt);
		startIconTxt=(TextView) view.findViewById(R.id.startIconTxt);
		
		locationTxt=(TextView) view.findViewById(R.id.locationTxt);
		endTxt=(TextView) view.findViewById(R.id.endTxt);
		endIconTxt=(TextView) view.findViewById(R.id.endIconTxt);
		
		planeTxt=(TextView) view.findViewById(R.id.planeTxt);
		planeIconTxt=(TextView) view.findViewById(R.id.planeIconTxt);
		
		nameIconTxt=(TextView) view.findViewById(R.id.nameIconTxt);
		nameTxt=(TextView) view.findViewById(R.id.nameTxt);
		
		timeIconTxt=(TextView) view.findViewById(R.id.timeIconTxt);
		timeTxt=(TextView) view.findViewById(R.id.timeTxt);
		
		// Applies ToolUtil's font to the icon text views, which show glyphs from string resources
		// such as fa_check_square_o.
		ToolUtil.setFont(getActivity(), startIconTxt);
		ToolUtil.setFont(getActivity(), locationTxt);
		ToolUtil.setFont(getActivity(), endIconTxt);
		ToolUtil.setFont(getActivity(), planeIconTxt);
		ToolUtil.setFont(getActivity(), nameIconTxt);
		ToolUtil.setFont(getActivity(), timeIconTxt);
		
		locationTxt.setOnClickListener(this);
		startTxt.setOnClickListener(this);
		endTxt.setOnClickListener(this);
		planeTxt.setOnClickListener(this);
		nameTxt.setOnClickListener(this);
		timeTxt.setOnClickListener(this);
		
		carListview=(HorizontalListView) view.findViewById(R.id.carListview);
		carAdapter=new CarAdapter(getActivity());
		carListview.setAdapter(carAdapter);
		
		// Picking a car redraws the highlight, then plans the route again when both ends are
		// known, since price and line depend on the car.
		carListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectCar(position);
				if (poAddr!=null && poAirport!=null) {
					LatLng stLocation=new LatLng(Double.parseDouble(poAddr.getLatitude()), Double.parseDouble(poAddr.getLongitude()));
					LatLng enLocation=new LatLng(Double.parseDouble(poAirport.getLatitude()), Double.parseDouble(poAirport.getLongitude()));
					getPlanRoute(stLocation, enLocation);
				}		
			}
        });
		breakfastLayout=(LinearLayout) view.findViewById(R.id.breakfastLayout);
		bagLayout=(LinearLayout) view.findViewById(R.id.bagLayout);
		bagIconTxt=(TextView) view.findViewById(R.id.bagIconTxt);
		bagPriceTxt=(TextView) view.findViewById(R.id.bagPriceTxt);
		bagTxt=(TextView) view.findViewById(R.id.bagTxt);
		// The whole bag row toggles the service; the breakfast text opens the picker, and rightTxt
		// clears the breakfast choice.
		bagLayout.setOnClickListener(this);
		ToolUtil.setFont(getActivity(), bagIconTxt);
		
		
		breakfastIconTxt=(TextView) view.findViewById(R.id.breakfastIconTxt);
		breakfastTxt =(TextView) view.findViewById(R.id.breakfastTxt);
		priceTxt=(TextView) view.findViewById(R.id.priceTxt);
		rightTxt=(TextView) view.findViewById(R.id.rightTxt);
		breakfastTxt.setOnClickListener(this);
		rightTxt.setOnClickListener(this);
		ToolUtil.setFont(getActivity(), breakfastIconTxt);
		ToolUtil.setFont(getActivity(), rightTxt);
		
		orderBtn=(Button) view.findViewById(R.id.orderBtn);
		orderBtn.setOnClickListener(this);
		
		distanceTxt=(TextView) view.findViewById(R.id.distanceTxt);
		durationTxt=(TextView) view.findViewById(R.id.durationTxt);
		feeTxt=(TextView) view.findViewById(R.id.feeTxt);
	}	
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.nameTxt:
			Intent intent=new Intent(getActivity(), ContactActivity.class);
			startActivityForResult(intent, REQUEST_CONTACT);
			break;
		case R.id.startTxt:
			Intent addrIntent=new Intent(getActivity(), AddrActivity.class);
			startActivityForResult(addrIntent, REQUEST_ADDR);
			break;
		case R.id.endTxt:
			Intent airportIntent=new Intent(getActivity(), AirportActivity.class);
			startActivityForResult(airportIntent, REQUEST_AIRPORT);
			break;
		case R.id.timeTxt:
			// The selector allows any minute from now up to "2099-12-31 00:00". Its result string
			// is stored in poTime as it comes back.
			DateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String now=format.format(new Date());
			TimeSelector timeSelector=new TimeSelector(getActivity(), new TimeSelector.ResultHandler() {
				@Override
				public void handle(String time) {
					poTime=time;
					timeTxt.setText(time);
				}
			}, now, "2099-12-31 00:00");
			timeSelector.show(Calendar.getInstance().getTime());
			break;
		case R.id.planeTxt:
			Intent planeIntent=new Intent(getActivity(), PlaneActivity.class);
			startActivityForResult(planeIntent, REQUEST_PLANE);
			break;
		case R.id.locationTxt:
			// Restarts location; the listener stops it again after the next fix that has an
			// address.
			mLocationClient.start();
			break;
		case R.id.bagLayout:
			// Flips bagFlag, then adds or subtracts the bag price from the running fee. Example:
			// fee 125 with a bag at 10 becomes 135 when ticked and 125 again when unticked.
			bagFlag=!bagFlag?true:false;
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
			
		case R.id.breakfastTxt:
			Intent breakfastIntent=new Intent(getActivity(), FoodActivity.class);
			// Sends the loaded breakfast list as a serializable extra. The chosen item comes back
			// under "breakfastSupport" in REQUEST_FOOD.
			breakfastIntent.putExtra("dataList", breakfastList);
			startActivityForResult(breakfastIntent, REQUEST_FOOD);
			break;
			
		case R.id.rightTxt:
			// Only acts when a breakfast is chosen: it takes its price off fee, resets the row to
			// its default look, and clears breakfastSupport.
			if (breakfastSupport!=null) {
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
		case R.id.orderBtn:
			// Ordering starts with the district check in getCity; reservePo runs only from that
			// check's callback.
			getCity(poAddr);
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each branch only acts on RESULT_OK and reads its values from the result extras.
		switch (requestCode) {
		case REQUEST_ADDR:
			getActivity();
			if (resultCode == getActivity().RESULT_OK) {
				// A new pickup triggers route planning only if the airport is already chosen; the
				// airport branch below mirrors this.
				poAddr = (Addr) data.getExtras().getSerializable("addr");
				startTxt.setText(poAddr.getLocation());
				if (poAirport!=null) {
					LatLng stLocation=new LatLng(Double.parseDouble(poAddr.getLatitude()), Double.parseDouble(poAddr.getLongitude()));
					LatLng enLocation=new LatLng(Double.parseDouble(poAirport.getLatitude()), Double.parseDouble(poAirport.getLongitude()));
					getPlanRoute(stLocation, enLocation);
				}
			}
			break;

		case REQUEST_AIRPORT:
			getActivity();
			if (resultCode == getActivity().RESULT_OK) {
				poAirport = (Airport) data.getExtras().getSerializable("airport");
				endTxt.setText(poAirport.getName());
				if (poAddr!=null) {
					LatLng stLocation=new LatLng(Double.parseDouble(poAddr.getLatitude()), Double.parseDouble(poAddr.getLongitude()));
					LatLng enLocation=new LatLng(Double.parseDouble(poAirport.getLatitude()), Double.parseDouble(poAirport.getLongitude()));
					getPlanRoute(stLocation, enLocation);
				}
			}
			break;
		case REQUEST_PLANE:
			getActivity();
			if (resultCode == getActivity().RESULT_OK) {
				Bundle b=data.getExtras();
				flightNo=b.getString("plane");
				flightTime=b.getString("date");
				// The flight label is shown only when a flight number came back. Both values are
				// stored either way and sent with the order.
				if (flightNo!=null && flightNo.length()>0) {
					planeTxt.setText(flightNo+" | "+flightTime);
				}
				
			}
			break;
		case REQUEST_CONTACT:
			getActivity();
			if (resultCode == getActivity().RESULT_OK) {
				Bundle b=data.getExtras();
				contact=b.getString("name");
				contactMobile=b.getString("moblie");
				// Spaces are stripped from the phone number, so "138 0000 0000" is stored as
				// "13800000000".
				contactMobile = contactMobile.replaceAll(" ", "");
				nameTxt.setText(contact);
			}
			break;
		case REQUEST_FOOD:
			getActivity();
			if (resultCode == getActivity().RESULT_OK) {
				Bundle b=data.getExtras();
				// The old breakfast price is removed before the new one is added, so replacing
				// does not count twice. Example: fee 140 with breakfast 15, replaced by 20,
				// becomes 125 and then 145.
				if (breakfastSupport!=null) {
					fee-=breakfastSupport.getPrice();
				}
				breakfastSupport=(SupportDetail) b.getSerializable("breakfastSupport");
				breakfastTxt.setText(breakfastSupport.getName());
				priceTxt.setText(breakfastSupport.getPrice()+"元");
				rightTxt.setTextColor(getResources().getColor(R.color.themecolor));
				rightTxt.setText(getResources().getString(R.string.fa_remove));
				ToolUtil.setFont(getActivity(), rightTxt);
				fee+=breakfastSupport.getPrice();
				feeTxt.setText(ToolUtil.formatMoney(fee));
			}
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * Stores the index and redraws the list so that getView recolours the selected item.
	 */
	private void selectCar(int index){
		selectCar=index;
		carAdapter.notifyDataSetChanged();
	}
	
	/**
	 * High-accuracy mode with bd09ll coordinates. Address and location description are turned on
	 * because the listener needs hasAddr and getLocationDescribe.
	 */
	private void  initLocation(){
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
	    option.setOpenGps(true);
	    option.setLocationNotify(false);
	    option.setIsNeedLocationDescribe(true);
	    option.setIsNeedLocationPoiList(false);
	    option.setIgnoreKillProcess(false);
	    option.SetIgnoreCacheException(false);
	    option.setEnableSimulateGps(false);
		mLocationClient.setLocOption(option);
	}
	
	/**
	 * POSTs with no parameters and fills the line setups, car categories, add-on services and fee
	 * rules from the response. It also hides the bag or breakfast rows when the server offers
	 * nothing for them.
	 */
	private void initData(){
		String url=ToolUtil.generateURL(Constants.ADDR_findPORelatedInfo);
		PostJsonObjectRequest request=new PostJsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// Only status 1 is parsed; any other status shows a failure toast and leaves
					// the lists as they were.
					int status=response.optInt("status");
					if (status==1) {
						JSONObject data=response.optJSONObject("data");
						JSONArray lineSetup=data.optJSONArray("lineSetup");
						// Each list is cleared just before it is refilled, so a repeat load
						// replaces entries and does not duplicate them.
						lineSetupList.clear();
						for (int i=0; i<lineSetup.length(); i++) {
							JSONObject jo=lineSetup.getJSONObject(i);
							LineSetup l=new LineSetup();
							l.setId(jo.optString("id"));
							l.setCity(jo.optString("city"));
							l.setAirportId(jo.optString("airportId"));
							l.setCarCategory(jo.optString("carCategory"));
							l.setEstimationLoopTime(jo.optDouble("estimationLoopTime"));
							l.setEstimationPickTime(jo.optDouble("estimationPickTime"));
							l.setEstimationSendTime(jo.optDouble("estimationSendTime"));
							l.setLoopPrice(ToolUtil.parseDouble(jo.optString("loopPrice")));
							l.setMiles(ToolUtil.parseDouble(jo.optString("miles")));
							l.setPrice(ToolUtil.parseDouble(jo.optString("price")));
							lineSetupList.add(l);
						}
						JSONArray carCategory=data.optJSONArray("carCategory");
						carList.clear();
						for (int i=0; i<carCategory.length(); i++) {
							JSONObject jo=carCategory.getJSONObject(i);
							CarCategory c=new CarCategory();
							c.setName(jo.optString("category"));
							carList.add(c);
						}
						// Selects the first car. With an empty category list, later lookups
						// through carList.get(selectCar) would throw.
						selectCar(0);
						JSONArray support=data.optJSONArray("support");
						for (int i=0; i<support.length(); i++) {
							JSONObject jo=support.getJSONObject(i);
							String id=jo.optString("id");
							String serviceStatus=jo.optString("status");
							// A service counts only when its own status is "in-service". Id
							// support001 fills the breakfast list, and support002 supplies the bag
							// service.
							if ("support001".equals(id) && "in-service".equals(serviceStatus)) {
								JSONArray supportDetailList=jo.optJSONArray("supportDetailList");
								if (supportDetailList.length()>0) {
									breakfastList.clear();
									for (int j=0; j<supportDetailList.length(); j++) {
										JSONObject detail=supportDetailList.getJSONObject(j);
										String detailStatus=detail.optString("status");
										// Breakfast details are also filtered one by one, so a
										// list of only disabled items hides the breakfast row
										// below.
										if ("in-service".equals(detailStatus)) {
											SupportDetail d=new SupportDetail();
											d.setId(detail.optString("id"));
											d.setName(detail.optString("name"));
											d.setPrice(detail.optDouble("price"));
											d.setPic(detail.optString("pic"));
											breakfastList.add(d);
										}
										
									}
								}
									
							}else if ("support002".equals(id) && "in-service".equals(serviceStatus)) {
								JSONArray supportDetailList=jo.optJSONArray("supportDetailList");
								if (supportDetailList.length()>0) {
									// Only the first detail of the bag service is used, and it
									// keeps just its name and price.
									JSONObject detail=supportDetailList.getJSONObject(0);
									String detailStatus=detail.optString("status");
									if ("in-service".equals(detailStatus)) {
										bagSupport=new SupportDetail();
										bagSupport.setName(detail.optString("name"));
										bagSupport.setPrice(detail.optDouble("price"));
										bagTxt.setText(bagSupport.getName());
										bagPriceTxt.setText(bagSupport.getPrice()+"元");
									}
								}									
							}
						}
						// Checks run after all services are read. Rows for services the server did
						// not offer are removed from the layout.
						if(bagSupport==null){
							bagLayout.setVisibility(View.GONE);
						}
						if(breakfastList.size()==0){
							breakfastLayout.setVisibility(View.GONE);
						}
						JSONArray addtionalFeeConfig=data.optJSONArray("addtionalFeeConfig");
						addtionalFeeConfigList.clear();
						for (int i=0; i<addtionalFeeConfig.length(); i++) {
							JSONObject jo=addtionalFeeConfig.getJSONObject(i);
							AddtionalFeeConfig a=new AddtionalFeeConfig();
							a.setId(jo.optString("id"));
							a.setCarCategory(jo.optString("carCategory"));
							a.setPoCategory(jo.optString("poCategory"));
							a.setFreeTime(jo.optDouble("freeTime"));
							a.setExtraFeePerHour(jo.optDouble("extraFeePerHour"));
							a.setExtraFeePerMile(jo.optDouble("extraFeePerMile"));
							addtionalFeeConfigList.add(a);
						}
					}else{
						PreferenceHelper.toast("请求失败");
					}
				} catch (Exception e) {
					// optJSONArray returns null for a missing key, so a response lacking any of
					// these arrays ends up here after some lists may already have been refilled.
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
	 * Checks poAddr for null, but geocodes the addr argument, which the order button passes as
	 * poAddr.
	 */
	public void getCity(final Addr addr) {
		if (poAddr==null) {
			PreferenceHelper.toast("请选择上车地址");
		}else {
			try {
				double latitude = Double.parseDouble(addr.getLatitude());
				double longitude = Double.parseDouble(addr.getLongitude());
				// Reverse-geocodes the pickup coordinates. The callback destroys the geocoder and
				// goes on to reservePo only when the district name contains "昆山".
				GeoCoder geocoder = GeoCoder.newInstance();
				LatLng ll = new LatLng(latitude, longitude);
				ReverseGeoCodeOption options = new ReverseGeoCodeOption()
						.location(ll);
				geocoder.reverseGeoCode(options);
				// Any exception while parsing the coordinates or setting up the geocoder is caught
				// with no message, and no order is placed.
				geocoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
					@Override
					public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
						geocoder.destroy();
						if (result != null
								&& result.error == SearchResult.ERRORNO.NO_ERROR) {
							if (result != null
									&& result.error == SearchResult.ERRORNO.NO_ERROR) {
								String city = result.getAddressDetail().district;
								if (city.contains("昆山")) {
									reservePo();
								} else {
									PreferenceHelper.toast("所选上车地址不在昆山范围内");
								}								
							}
						}
					}
					@Override
					public void onGetGeoCodeResult(GeoCodeResult result) {	
					}
				});	
			} catch (Exception e) {}
		}
	}
	
	
	/**
	 * Checks the fields in order: pickup, airport, then contact, time and line. It stops at the
	 * first missing one, then POSTs the order and routes the reply.
	 */
	private void reservePo(){
		if (poAddr==null) {
			PreferenceHelper.toast("请选择上车地址");
			return ;
		}
		if (poAirport==null) {
			PreferenceHelper.toast("请选择机场");
			return ;
		}
		// When no contact was picked, the stored profile name and username are used; an empty name
		// falls back to the username.
		if (contact==null || contactMobile==null) {
			contact=PreferenceHelper.getName();
			contactMobile=PreferenceHelper.getUsername();
			if (contact.length()==0) {
				contact=contactMobile;
			}
		}
		if (poTime==null) {
			PreferenceHelper.toast("请选择上车时间");
			return ;
		}
		// A null line means the last route search failed or found no line for this airport and
		// car.
		if (lineSetupId==null) {
			PreferenceHelper.toast("本线路无"+carList.get(selectCar).getName());
			return ;
		}
		String url=ToolUtil.generateURL(Constants.ADDR_reservePo);
		Map<String , String> param = new HashMap<String ,String>();
		param.put("peCategory", poCategory);
		param.put("customerId", PreferenceHelper.getCustomerId());
		// Hours as a decimal: a 2700 s duration is sent as "0.75".
		param.put("estimatedHour", duration/3600.0+"");
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");  
		Date now    = new Date();
		Date date   = now;
		// If poTime cannot be parsed, date stays at the current time, and the arrival estimate is
		// based on now.
		try {
			date = formatter.parse(poTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Arrival is the pickup time plus the route duration. For example, 08:00 plus 2700 s gives
		// 08:45, sent as epoch milliseconds.
		cal.add(Calendar.SECOND, duration);
		
		param.put("estimatedArriveTime", cal.getTimeInMillis()+"");
		param.put("deviceType", "android");
		param.put("poTime", ToolUtil.StringTimeToLong(poTime, "yyyy-MM-dd HH:mm")+"");
		param.put("contact", contact);
		param.put("contactMobile", contactMobile);
		param.put("departure", poAddr.getLocation());
		param.put("departureLon", poAddr.getLongitude());
		param.put("departureLat", poAddr.getLatitude());
		param.put("destination", poAirport.getName());
		param.put("destinationLon", poAirport.getLongitude());
		param.put("destinationLat", poAirport.getLatitude());
		param.put("carCategory", carList.get(selectCar).getName());
		param.put("estimatedMile", distance/1000.0+"");
		param.put("estimatedPrice", fee+"");
		param.put("lineSetupId", lineSetupId);
		param.put("packagePrice", packagePrice);
		
		param.put("flight.flightNo", flightNo);
		param.put("flight.flightTime", ToolUtil.StringTimeToLong(flightTime, "yyyy-MM-dd")+"");
		
		// Add-ons are numbered in the order they appear. With both, the bag is index 0 and
		// breakfast index 1; with breakfast only, breakfast is index 0.
		int p=0;
		if (bagFlag) {
			param.put("paymentDetailList["+p+"].item", bagSupport.getName());
			param.put("paymentDetailList["+p+"].price", bagSupport.getPrice()+"");
			p++;
		}
		if (breakfastSupport!=null) {
			param.put("paymentDetailList["+p+"].item", breakfastSupport.getName());
			param.put("paymentDetailList["+p+"].price", breakfastSupport.getPrice()+"");
		}
		progressDialog = ProgressDialog.show(getActivity(), "", 
				"请求中", true, true);
		PostJsonObjectRequest request=new PostJsonObjectRequest(url, param, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (progressDialog.isShowing() && progressDialog!=null) {
					progressDialog.dismiss();
				}
				try {
					int status=response.optInt("status");
					// On status 1, the new order number and an unfinished status are stored, then
					// OrderActivity opens and the host activity finishes.
					if (status==1) {
						JSONObject data=response.optJSONObject("data");
						JSONObject dataPoNo=data.optJSONObject("poNo");
						String poNo=dataPoNo.optString("poNo");
						PreferenceHelper.setPoNo(poNo);
						PreferenceHelper.setPoStatus("unfinished");
						Intent intent=new Intent(getActivity(),OrderActivity.class);
						startActivity(intent);
						getActivity().finish();
					}else{
						String code=response.optString("code");
						// Code 300002 carries a phone number in data, and the alert's button dials
						// it.
						if ("300002".equals(code)) {
							final String tel=response.optString("data");
							MyAlert.alert(getActivity(), "派单失败", "联系客服",
									new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											MyAlert.dismiss();
											Intent intent = new Intent(
													Intent.ACTION_DIAL, Uri
															.parse("tel:" + tel));
											// Adds the new-task flag to the dial intent.
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											startActivity(intent);
										}
									});
						}else if ("300006".equals(code)) {
							PreferenceHelper.toast(response.optString("message"));
							String poNo=response.optString("data");
							PreferenceHelper.setPoNo(poNo);
							PreferenceHelper.setPoStatus("unfinished");
							Intent intent=new Intent(getActivity(),OrderActivity.class);
							startActivity(intent);
							getActivity().finish();
						}else {
							PreferenceHelper.toast(response.optString("message"));
						}
					}
				} catch (Exception e) {
					PreferenceHelper.toast("服务器错误");
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (progressDialog.isShowing() && progressDialog!=null) {
					progressDialog.dismiss();
				}
				error.printStackTrace();
				PreferenceHelper.toast("网络错误");
			}
		});
		MyVolley.addRequest(request);
	}
	
	/**
	 * Draws carList horizontally and colours the row at selectCar with the theme colour and every
	 * other row grey.
	 */
	private class CarAdapter extends BaseAdapter{
		private LayoutInflater mInflater = null;  
		private Context mContext;
        private CarAdapter(Context context){  
            mContext=context;
            mInflater = LayoutInflater.from(context);  
        }  
        @Override  
        public int getCount() {
            return carList.size();  
        }  
        @Override  
        public Object getItem(int position) {  
            // Returns the position itself, not the CarCategory; callers read carList directly.
            return position;  
        }  
        @Override  
        public long getItemId(int position) {  
            return position;  
        }  
        @Override  
        public View getView(int position, View convertView, ViewGroup parent) {  
        	final ViewHolder holder;  
              
            // Reuses a recycled row through its ViewHolder tag, so findViewById runs only when a
            // row is first inflated.
            if(convertView == null){  
                holder = new ViewHolder();     
                convertView = mInflater.inflate(R.layout.listitem_car, null);   
                holder.iconTxt = (TextView)convertView.findViewById(R.id.iconTxt);  
                holder.nameTxt = (TextView)convertView.findViewById(R.id.nameTxt); 
                convertView.setTag(holder);  
            }else{
                holder = (ViewHolder)convertView.getTag();  
            }  
            CarCategory car=(CarCategory) carList.get(position);
            holder.nameTxt.setText(car.getName());   
            ToolUtil.setFont(mContext, holder.iconTxt);
            // The colour is set on both branches because recycled rows keep the colour from their
            // previous position.
            if(position==selectCar){
            	holder.iconTxt.setTextColor(getResources().getColor(R.color.themecolor));
            	holder.nameTxt.setTextColor(getResources().getColor(R.color.themecolor));
            }else{
            	holder.iconTxt.setTextColor(getResources().getColor(R.color.gray));
            	holder.nameTxt.setTextColor(getResources().getColor(R.color.gray));
            }
                  
            return convertView;  
        }        
        class ViewHolder {   
            public TextView iconTxt;   
            public TextView nameTxt;   
        } 
	}
	
	
	
	/**
	 * Turns the first location fix that carries an address into the pickup point and fills in the
	 * start text.
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Only fixes that include an address are taken. Taking one replaces poAddr and, once
			// the airport is known, plans the route again.
			if (location.hasAddr()) {
				poAddr=new Addr();
				poAddr.setLocation(location.getLocationDescribe());
				poAddr.setLatitude(location.getLatitude()+"");
				poAddr.setLongitude(location.getLongitude()+"");
				
				startTxt.setText(location.getLocationDescribe());
				System.out.println(location.getLocationDescribe() + "==" + location.getAddrStr()
						+ "==" + location.getLongitude() + "=="
						+ location.getLatitude());
				// Stops after the first fix it accepts, so later fixes do not overwrite a pickup.
				// Tapping locationTxt starts it again.
				mLocationClient.stop();
				if (poAirport!=null) {
					LatLng stLocation=new LatLng(Double.parseDouble(poAddr.getLatitude()), Double.parseDouble(poAddr.getLongitude()));
					LatLng enLocation=new LatLng(Double.parseDouble(poAirport.getLatitude()), Double.parseDouble(poAirport.getLongitude()));
					getPlanRoute(stLocation, enLocation);
				}
			}
		}
	}
}
