/*
 * Books an airport pickup ride: the fragment collects a start address (from the device location or
 * a picker screen), an airport, a flight, a contact, a time, a car type and optional luggage and
 * breakfast extras, then sends them as one order. initData loads price lines, car types, extras
 * and extra-mileage rules from the server into shared lists. Whenever both endpoints are known,
 * getPlanRoute asks the map SDK for a driving route, and the route callback fills in distance,
 * duration and fee from those lists. fee is a running total that extras change in place and that
 * each route result rebuilds. The order button runs getCity, which reverse-geocodes the address
 * and only then calls reservePo to post the order.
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
 * Handles its own clicks through onClick, which dispatches on view id; picker screens answer
 * through onActivityResult using the REQUEST_ codes below.
 */
public class PickFragment extends Fragment implements View.OnClickListener {
    // 航班相关
    private String flightNo = "";
    /**
     * Both flight fields start empty, so an order placed without picking a flight sends an empty
     * flight number and hands an empty string to the yyyy-MM-dd time conversion.
     */
    private String flightTime = "";
    //联系人
    private String contact;
    /**
     * contact and contactMobile stay null until the contact picker returns; reservePo fills both
     * from stored profile values if either is still null.
     */
    private String contactMobile;

    private View view;
    /**
     * Request codes given to startActivityForResult; onActivityResult switches on them, so each
     * must stay distinct.
     */
    private static final int REQUEST_ADDR = 0;
    private static final int REQUEST_AIRPORT = 1;
    private static final int REQUEST_PLANE = 2;
    private static final int REQUEST_CONTACT = 3;
    private static final int REQUEST_FOOD = 4;

    /**
     * Order category sent as peCategory and matched against each AddtionalFeeConfig's poCategory;
     * the route callback also compares it with Constants.loopPlane to choose between the loop
     * price and the normal price.
     */
    private static final String poCategory = Constants.pickPlane;
    // 接机头部的布局
    private TextView startTxt, locationTxt;
    private TextView endTxt;
    private TextView planeTxt;
    private ProgressDialog progressDialog;

    private Button orderBtn;
    private TextView startIconTxt, endIconTxt,  nameIconTxt;
    private TextView planeIconTxt;
    private TextView timeIconTxt;
    //联系人
    private TextView nameTxt;
    //时间
    private TextView timeTxt;

    // 数据源
    private Addr poAddr;
    /**
     * Text from the time selector; reservePo refuses to order while it is null and parses it with
     * the pattern yyyy-MM-dd HH:mm.
     */
    private String poTime;
    /**
     * Chosen airport; its id selects the LineSetup row, and its coordinates are the end point of
     * every route search.
     */
    private Airport poAirport;

    private HorizontalListView carListview;
    private CarAdapter carAdapter;
    private List<CarCategory> carList = new ArrayList<CarCategory>();
    /**
     * Index into carList of the highlighted car type. initData resets it to 0 on each load, and
     * the adapter, the route callback and reservePo all read it.
     */
    private int selectCar;

    /**
     * Stays null unless the server offers an in-service luggage detail; bagFlag records whether
     * the user ticked it, and the route callback adds its price only while both hold.
     */
    private SupportDetail bagSupport;
    private TextView bagIconTxt, bagPriceTxt, bagTxt;
    private boolean bagFlag;
    private LinearLayout breakfastLayout, bagLayout;

    /**
     * In-service breakfast options handed to FoodActivity; breakfastSupport is the chosen one, or
     * null when none is chosen.
     */
    private ArrayList<SupportDetail> breakfastList = new ArrayList<SupportDetail>();
    private SupportDetail breakfastSupport;

    private TextView breakfastIconTxt, breakfastTxt, priceTxt, rightTxt;

    /**
     * Price lines keyed by airport id and car category name; the route callback scans them to find
     * lineSetupId and the base price.
     */
    private List<LineSetup> lineSetupList = new ArrayList<LineSetup>();
    private List<AddtionalFeeConfig> addtionalFeeConfigList = new ArrayList<AddtionalFeeConfig>();
    /**
     * Null until a route result finds a matching price line, and set back to null by a failed or
     * unmatched route; reservePo sends no order while it is null.
     */
    private String lineSetupId;
    /**
     * Base price of the matched line as text, before extra mileage and extras, sent with the order
     * beside the full estimate.
     */
    private String packagePrice;

    private TextView distanceTxt, durationTxt, feeTxt;

    /**
     * Created and started in getLocation, started again by tapping locationTxt, and stopped by the
     * listener once an address arrives, or by onDestroyView.
     */
    private LocationClient mLocationClient = null;
    private BDLocationListener myListener = new MyLocationListener();

    private RoutePlanSearch mSearch = null;
    /**
     * duration is in seconds and distance in metres, as the driving route reports them; fee is the
     * running estimate shown in feeTxt.
     */
    private int duration = 0;
    private int distance = 0;
    private double fee = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initView must run first, because the location listener and initData's response both
        // write into the views it looks up. The route search created below is released in
        // onDestroyView.
        view = inflater.inflate(R.layout.fragment_pick, container, false);
        initView();
        getLocation();
        initData();
        mSearch = RoutePlanSearch.newInstance();
        mSearch.setOnGetRoutePlanResultListener(listener);
        return view;
    }

    /**
     * Starts an asynchronous driving search between the two points, and its result arrives in
     * listener.onGetDrivingRouteResult. The progress dialog shown after the call can be cancelled,
     * and the callback dismisses it.
     */
    private void getPlanRoute(LatLng st, LatLng en) {
        PlanNode stNode = PlanNode.withLocation(st);
        PlanNode enNode = PlanNode.withLocation(en);
        mSearch.drivingSearch((new DrivingRoutePlanOption()).from(stNode).to(enNode));
        progressDialog = ProgressDialog.show(getActivity(), "", "计算里程中，请稍等...", true, true);
    }

    @Override
    public void onDestroyView() {
        // Releases the route search and stops location updates before the view is torn down.
        if (mSearch != null) {
            mSearch.destroy();
        }
        mLocationClient.stop();
        super.onDestroyView();
    }

    /**
     * Only driving results are used; the handlers for the other route types are empty.
     */
    private OnGetRoutePlanResultListener listener = new OnGetRoutePlanResultListener() {

        @Override
        public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {
        }

        @Override
        public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {
        }

        @Override
        public void onGetMassTransitRouteResult(MassTransitRouteResult massTransitRouteResult) {
        }

        @Override
        public void onGetDrivingRouteResult(DrivingRouteResult result) {
            // The dialog from getPlanRoute is closed first, whatever the outcome.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Any error or an empty route list leaves the old distance, duration and fee on
            // screen, but drops the old line, so reservePo refuses the order rather than send them.
            if (result.error != SearchResult.ERRORNO.NO_ERROR || result.getRouteLines().size() < 1) {
                lineSetupId = null;
                return;
            }
            // The first route line alone supplies distance, duration and fee.
            DrivingRouteLine drivingRouteLine = result.getRouteLines().get(0);
            distance = drivingRouteLine.getDistance();
            duration = drivingRouteLine.getDuration();

            // Distance is shown in kilometres: 26500 m goes to formatKm as 26.5.
            distanceTxt.setText(ToolUtil.formatKm(distance / 1000.0));
            durationTxt.setText(ToolUtil.secToTime(duration));

            // Each LineSetup whose airport id and car category both match sets lineSetupId and
            // rebuilds fee from scratch; the loop does not stop at the first hit, so the last
            // matching row wins. Example: price 100, miles 20, route 26500 m, extraFeePerMile 3.
            // 26.5 km exceeds 20, so fee = 100 + 6.5 × 3 = 119.5, and a ticked luggage fee of 10
            // plus a breakfast of 15 give 144.5.
            String airportId = poAirport.getId();
            String carCategory = carList.get(selectCar).getName();
            // Cleared before the scan, so a car type with no matching line leaves it null.
            lineSetupId = null;
            for (int i = 0; i < lineSetupList.size(); i++) {
                LineSetup ls = lineSetupList.get(i);
                if (airportId.equals(ls.getAirportId()) && carCategory.equals(ls.getCarCategory())) {
                    lineSetupId = ls.getId();
                    if (Constants.loopPlane.equals(poCategory)) {
                        fee = ls.getLoopPrice();
                    } else {
                        fee = ls.getPrice();
                    }
                    packagePrice = fee + "";
                    double miles = ls.getMiles();
                    // Extra mileage is charged only beyond the line's included miles, once for
                    // every fee rule whose order category and car category both match.
                    if (distance / 1000.0 > miles) {
                        for (int j = 0; j < addtionalFeeConfigList.size(); j++) {
                            AddtionalFeeConfig afc = addtionalFeeConfigList.get(j);
                            if (poCategory.equals(afc.getPoCategory()) && carCategory.equals(afc.getCarCategory())) {
                                double extraFeePerMile = afc.getExtraFeePerMile();
                                fee += (distance / 1000.0 - miles) * extraFeePerMile;
                            }
                        }
                    }
                    // Extras are added again here because assigning the base price above wipes out
                    // the earlier in-place additions.
                    if (bagSupport != null && bagFlag) {
                        fee = fee + bagSupport.getPrice();
                    }
                    if (breakfastSupport != null) {
                        fee = fee + breakfastSupport.getPrice();
                    }
                    feeTxt.setText(ToolUtil.formatMoney(fee));
                }
            }

            // No line exists for this airport and car type: the toast names the car, and the fee
            // shown earlier stays on screen.
            if (lineSetupId == null) {
                PreferenceHelper.toast("本线路无" + carList.get(selectCar).getName());
            }

        }

        @Override
        public void onGetIndoorRouteResult(IndoorRouteResult indoorRouteResult) {
        }

        @Override
        public void onGetBikingRouteResult(BikingRouteResult bikingRouteResult) {

        }
    };

    /**
     * Binds the SDK client to the application context, registers MyLocationListener, applies the
     * options from initLocation, then starts; fixes arrive in onReceiveLocation.
     */
    private void getLocation() {
        mLocationClient = new LocationClient(getActivity().getApplicationContext()); // 声明LocationClient类
        mLocationClient.registerLocationListener(myListener); // 注册监听函数
        initLocation();
        mLocationClient.start();
    }


    /**
     * Looks up every view, applies the icon font to the icon text views, and routes their clicks
     * to onClick.
     */
    private void initView() {

        startTxt = (TextView) view.findViewById(R.id.startTxt);
        startIconTxt = (TextView) view.findViewById(R.id.startIconTxt);
        locationTxt = (TextView) view.findViewById(R.id.locationTxt);

        endTxt = (TextView) view.findViewById(R.id.endTxt);
        endIconTxt = (TextView) view.findViewById(R.id.endIconTxt);
        planeTxt = (TextView) view.findViewById(R.id.planeTxt);
        planeIconTxt = (TextView) view.findViewById(R.id.planeIconTxt);
        nameIconTxt = (TextView) view.findViewById(R.id.nameIconTxt);
        nameTxt = (TextView) view.findViewById(R.id.nameTxt);
        timeIconTxt = (TextView) view.findViewById(R.id.timeIconTxt);
        timeTxt = (TextView) view.findViewById(R.id.timeTxt);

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

        carListview = (HorizontalListView) view.findViewById(R.id.carListview);
        carAdapter = new CarAdapter(getActivity());
        carListview.setAdapter(carAdapter);
        // Picking a car type changes which price line applies, so the route is searched again
        // whenever both endpoints are known; fee is then updated in the route callback.
        carListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                selectCar(position);
                if (poAddr != null && poAirport != null) {
                    // Addr and Airport hold coordinates as strings, so they are parsed back to
                    // doubles for each search.
                    LatLng st = new LatLng(Double.parseDouble(poAddr.getLatitude()), Double.parseDouble(poAddr.getLongitude()));
                    LatLng en = new LatLng(Double.parseDouble(poAirport.getLatitude()), Double.parseDouble(poAirport.getLongitude()));
                    getPlanRoute(st, en);
                }
            }
        });

        // initData hides breakfastLayout and bagLayout when the server offers none of that extra.
        breakfastLayout = (LinearLayout) view.findViewById(R.id.breakfastLayout);
        // 行李费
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

        distanceTxt = (TextView) view.findViewById(R.id.distanceTxt);
        durationTxt = (TextView) view.findViewById(R.id.durationTxt);
        feeTxt = (TextView) view.findViewById(R.id.feeTxt);
    }

    /**
     * Dispatches on view id. Most cases open a picker for a result, while the luggage toggle and
     * breakfast removal change fee in place.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nameTxt:
                Intent intent3 = new Intent(getActivity(), ContactActivity.class);
                startActivityForResult(intent3, REQUEST_CONTACT);
                break;
            case R.id.startTxt:
                Intent intent = new Intent(getActivity(), AddrActivity.class);
                startActivityForResult(intent, REQUEST_ADDR);
                break;
            case R.id.endTxt:
                Intent intent2 = new Intent(getActivity(), AirportActivity.class);
                startActivityForResult(intent2, REQUEST_AIRPORT);
                break;
            case R.id.timeTxt:
                // The selector's allowed range; the chosen string is stored as poTime and shown,
                // and reservePo later parses it as yyyy-MM-dd HH:mm.
                TimeSelector timeSelector = new TimeSelector(getActivity(), new TimeSelector.ResultHandler() {
                    @Override
                    public void handle(String time) {
                        poTime = time;
                        timeTxt.setText(time);
                    }
                }, "2000-01-01 00:00", "2099-12-31 00:00");
                timeSelector.show(Calendar.getInstance().getTime());
                break;
            case R.id.planeTxt:
                Intent intent4 = new Intent(getActivity(), PlaneActivity.class);
                startActivityForResult(intent4, REQUEST_PLANE);
                break;
            case R.id.locationTxt:
                // Restarts location; when an address arrives, the listener replaces the start
                // address and stops the client again.
                mLocationClient.start();
                break;
            case R.id.bagLayout:
                // Toggles the luggage extra and adds its price to, or subtracts it from, the
                // running fee, matching what a later route result would compute. Example: 119.5
                // with a fee of 10 becomes 129.5 when ticked and 119.5 again when unticked.
                bagFlag = !bagFlag;
                if (bagFlag) {
                    bagTxt.setTextColor(getResources().getColor(R.color.themecolor));
                    bagIconTxt.setText(getResources().getString(R.string.fa_check_square_o));
                    bagIconTxt.setTextColor(getResources().getColor(R.color.themecolor));
                    fee += bagSupport.getPrice();
                    feeTxt.setText(ToolUtil.formatMoney(fee));
                } else {
                    bagIconTxt.setTextColor(getResources().getColor(R.color.gray));
                    bagIconTxt.setText(getResources().getString(R.string.fa_square_o));
                    bagTxt.setTextColor(getResources().getColor(R.color.gray));
                    fee = fee - bagSupport.getPrice();
                    feeTxt.setText(ToolUtil.formatMoney(fee));
                }
                break;
            // Hands the current options to FoodActivity; the choice comes back under REQUEST_FOOD.
            case R.id.breakfastTxt:
                Intent intent10 = new Intent(getActivity(), FoodActivity.class);
                intent10.putExtra("dataList", breakfastList);
                startActivityForResult(intent10, REQUEST_FOOD);
                break;
            // rightTxt acts as a remove button only while a breakfast is chosen: it resets the
            // labels, turns the icon back into a chevron and subtracts the price before clearing
            // breakfastSupport.
            case R.id.rightTxt:
                if (breakfastSupport != null) {
                    breakfastTxt.setText("早餐服务");
                    priceTxt.setText("");
                    rightTxt.setTextColor(getResources().getColor(R.color.gray));
                    rightTxt.setText(getResources().getString(R.string.fa_chevron_right));
                    ToolUtil.setFont(getActivity(), rightTxt);
                    fee -= breakfastSupport.getPrice();
                    feeTxt.setText(ToolUtil.formatMoney(fee));
                    breakfastSupport = null;
                }
                break;
            // Ordering starts with the city check in getCity, which calls reservePo only when the
            // address passes.
            case R.id.orderBtn:
                getCity(poAddr);
                break;
        }

    }

    /**
     * Each branch acts only on RESULT_OK; a cancelled picker leaves the earlier choice in place.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ADDR:
                if (resultCode == getActivity().RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    // A new start address needs a new route and fee when an airport is already
                    // chosen; the airport branch below does the same for a new airport.
                    poAddr = (Addr) bundle.getSerializable("addr");
                    startTxt.setText(poAddr.getLocation());
                    if (poAirport != null) {
                        LatLng st = new LatLng(Double.parseDouble(poAddr.getLatitude()), Double.parseDouble(poAddr.getLongitude()));
                        LatLng en = new LatLng(Double.parseDouble(poAirport.getLatitude()), Double.parseDouble(poAirport.getLongitude()));
                        getPlanRoute(st, en);
                    }
                }
                break;
            case REQUEST_AIRPORT:
                if (resultCode == getActivity().RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    poAirport = (Airport) bundle.getSerializable("airport");
                    endTxt.setText(poAirport.getName());

                    if (poAddr != null) {
                        LatLng st = new LatLng(Double.parseDouble(poAddr.getLatitude()), Double.parseDouble(poAddr.getLongitude()));
                        LatLng en = new LatLng(Double.parseDouble(poAirport.getLatitude()), Double.parseDouble(poAirport.getLongitude()));
                        getPlanRoute(st, en);
                    }
                }
                break;
            case REQUEST_PLANE:
                if (resultCode == getActivity().RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    // Flight number and date come back as strings; reservePo later converts the
                    // date with the pattern yyyy-MM-dd.
                    flightNo = bundle.getString("plane");
                    flightTime = bundle.getString("date");
                    planeTxt.setText(flightNo);
                }
                break;
            case REQUEST_CONTACT:
                if (resultCode == getActivity().RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    contact = bundle.getString("name");
                    // The phone number comes back under the key moblie, and its spaces are
                    // removed, so 123 456 7890 is sent as 1234567890.
                    contactMobile = bundle.getString("moblie");
                    contactMobile = contactMobile.replaceAll(" ", "");
                    nameTxt.setText(contact);
                }
                break;
            case REQUEST_FOOD:
                if (resultCode == getActivity().RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    // The old breakfast price is taken off before the new one is added, so
                    // swapping choices changes fee by the difference: replacing a breakfast of 15
                    // with one of 20 raises fee by 5.
                    if (breakfastSupport != null) {
                        fee = fee - breakfastSupport.getPrice();
                    }
                    breakfastSupport = (SupportDetail) bundle.getSerializable("breakfastSupport");
                    breakfastTxt.setText(breakfastSupport.getName());
                    priceTxt.setText(breakfastSupport.getPrice() + "元");
                    rightTxt.setTextColor(getResources().getColor(R.color.themecolor));
                    rightTxt.setText(getResources().getString(R.string.fa_remove));
                    ToolUtil.setFont(getActivity(), rightTxt);
                    fee += breakfastSupport.getPrice();
                    feeTxt.setText(ToolUtil.formatMoney(fee));
                }
                break;
            default:
                break;
        }
    }


    /**
     * Stores the index and redraws the list so the adapter recolours the selected item.
     */
    private void selectCar(int index) {
        selectCar = index;
        carAdapter.notifyDataSetChanged();

    }

    /**
     * Uses high-accuracy mode with bd09ll coordinates and turns on address and
     * location-description output. The listener needs the address, because it ignores fixes
     * without one, and it uses the description as the start label.
     */
    private void initLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        // 设置返回的定位结果坐标系
        option.setIsNeedAddress(true);
        // 设置是否需要地址信息
        option.setOpenGps(true);
        // 设置是否使用gps
        option.setLocationNotify(false);
        // 设置是否当gps有效时按照1S/1次频率输出GPS结果
        option.setIsNeedLocationDescribe(true);
        // 设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到
        option.setIsNeedLocationPoiList(false);
        // 设置是否需要POI结果
        option.setIgnoreKillProcess(false);
        // 设置是否在stop的时候杀死定位SDK的服务进程
        option.SetIgnoreCacheException(false);

        option.setEnableSimulateGps(false);
        // 设置是否需要过滤gps仿真结果
        mLocationClient.setLocOption(option);
    }

    /**
     * Posts with no parameters and fills the shared lists only when status is 1. A missing array
     * makes optJSONArray return null and its length call throw; any such exception shows the
     * server-error toast and leaves in place the lists already filled.
     */
    private void initData() {
        String url = ToolUtil.generateURL(Constants.ADDR_findPORelatedInfo);
        PostJsonObjectRequest request = new PostJsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int status = response.optInt("status");
                    if (status == 1) {
                        JSONObject data = response.optJSONObject("data");
                        // 价格数据, 接机和送机所有的组合数据
                        JSONArray lineSetup = data.optJSONArray("lineSetup");
                        // Lists are cleared before filling, so a repeated load replaces their
                        // entries rather than appending to them.
                        lineSetupList.clear();
                        for (int i = 0; i < lineSetup.length(); i++) {
                            JSONObject jo = lineSetup.getJSONObject(i);
                            LineSetup lineSetupItem = new LineSetup();
                            lineSetupItem.setId(jo.optString("id"));
                            lineSetupItem.setCity(jo.optString("city"));
                            lineSetupItem.setAirportId(jo.optString("airportId"));
                            lineSetupItem.setCarCategory(jo.optString("carCategory"));
                            lineSetupItem.setEstimationLoopTime(jo.optDouble("estimationLoopTime"));
                            lineSetupItem.setEstimationPickTime(jo.optDouble("estimationPickTime"));
                            lineSetupItem.setEstimationSendTime(jo.optDouble("estimationSendTime"));
                            // Prices and miles arrive as strings and go through
                            // ToolUtil.parseDouble, while the estimation times are read directly
                            // as doubles.
                            double loopPrice = ToolUtil.parseDouble(jo.optString("loopPrice"));
                            lineSetupItem.setLoopPrice(loopPrice);
                            lineSetupItem.setMiles(ToolUtil.parseDouble(jo.optString("miles")));
                            lineSetupItem.setPrice(ToolUtil.parseDouble(jo.optString("price")));

                            lineSetupList.add(lineSetupItem);
                        }
                        JSONArray carCategory = data.optJSONArray("carCategory");
                        carList.clear();
                        for (int i = 0; i < carCategory.length(); i++) {
                            JSONObject jo = carCategory.getJSONObject(i);

                            CarCategory ctory = new CarCategory();
                            ctory.setName(jo.optString("category"));
                            carList.add(ctory);
                        }
                        // Resetting to the first car type also redraws the list with the new
                        // entries.
                        selectCar(0);

                        // 增值服务
                        JSONArray support = data.optJSONArray("support");
                        for (int i = 0; i < support.length(); i++) {
                            JSONObject jo = support.getJSONObject(i);
                            String id = jo.optString("id");
                            String serviceStatus = jo.optString("status");
                            // The support id picks the extra: support001 feeds breakfastList and
                            // support002 the luggage extra, and each counts only when both its own
                            // status and its detail's status are in-service.
                            if ("support001".equals(id) && "in-service".equals(serviceStatus)) {
                                // 早餐
                                JSONArray supportDetailList = jo.optJSONArray("supportDetailList");
                                // breakfastList is cleared only when new details arrive, and only
                                // in-service details are kept.
                                if (supportDetailList.length() > 0) {
                                    breakfastList.clear();

                                    for (int j = 0; j < supportDetailList.length(); j++) {
                                        JSONObject detail = supportDetailList.getJSONObject(j);
                                        String detailStatus = detail.optString("status");
                                        if ("in-service".equals(detailStatus)) {
                                            SupportDetail sd = new SupportDetail();
                                            sd.setId(detail.optString("id"));
                                            sd.setName(detail.optString("name"));
                                            sd.setPrice(detail.optDouble("price"));
                                            sd.setPic(detail.optString("pic"));

                                            breakfastList.add(sd);
                                        }
                                    }
                                }
                            } else if ("support002".equals(id) && "in-service".equals(serviceStatus)) {
                                // 行李
                                JSONArray supportDetailList = jo.optJSONArray("supportDetailList");
                                if (supportDetailList.length() > 0) {
                                    // Only the first luggage detail is read; it sets bagSupport
                                    // and fills the luggage label and price text.
                                    JSONObject detail = supportDetailList.getJSONObject(0);
                                    String detailStatus = detail.optString("status");
                                    if ("in-service".equals(detailStatus)) {
                                        bagSupport = new SupportDetail();
                                        bagSupport.setName(detail.optString("name"));
                                        bagSupport.setPrice(detail.optDouble("price"));

                                        bagTxt.setText(bagSupport.getName());
                                        bagPriceTxt.setText(bagSupport.getPrice() + "元");
                                    }
                                }
                            }
                        }
                        // Extras the server did not offer are hidden, so their click handlers
                        // cannot be reached.
                        if (bagSupport == null) {
                            bagLayout.setVisibility(View.GONE);
                        }

                        if (breakfastList.size() == 0) {
                            breakfastLayout.setVisibility(View.GONE);
                        }

                        // 加价数据 和价格数据有关系
                        JSONArray addtionalFeeConfig = data.optJSONArray("addtionalFeeConfig");
                        // Fee rules pair an order category with a car category; the route callback
                        // matches on both and reads extraFeePerMile.
                        addtionalFeeConfigList.clear();
                        for (int i = 0; i < addtionalFeeConfig.length(); i++) {
                            JSONObject jo = addtionalFeeConfig.getJSONObject(i);
                            AddtionalFeeConfig feeConfig = new AddtionalFeeConfig();
                            feeConfig.setId(jo.optString("id"));
                            feeConfig.setCarCategory(jo.optString("carCategory"));
                            feeConfig.setPoCategory(jo.optString("poCategory"));
                            feeConfig.setFreeTime(jo.optDouble("freeTime"));
                            feeConfig.setExtraFeePerHour(jo.optDouble("extraFeePerHour"));
                            feeConfig.setExtraFeePerMile(jo.optDouble("extraFeePerMile"));

                            addtionalFeeConfigList.add(feeConfig);
                        }
                    } else {
                        // Any status other than 1 leaves the lists as they were.
                        PreferenceHelper.toast("请求失败");
                    }
                } catch (Exception e) {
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
     * Checks run in this order: address, airport, contact fallback, time, price line. Each failed
     * check shows a toast and sends nothing.
     */
    private void reservePo() {
        if (poAddr == null) {
            PreferenceHelper.toast("请选择目的地地址");
        } else if (poAirport == null) {
            PreferenceHelper.toast("请选择机场");
        } else {
            // If either contact field is missing, both are replaced by the stored profile name and
            // username, and an empty name falls back to the username.
            if (contact == null || contactMobile == null) {
                contact = PreferenceHelper.getName();
                contactMobile = PreferenceHelper.getUsername();
                if (contact.length() == 0) {
                    contact = contactMobile;
                }
            }
            if (poTime == null) {
                PreferenceHelper.toast("请选择上车时间");
            } else if (lineSetupId == null) {
                PreferenceHelper.toast("本线路无" + carList.get(selectCar).getName());
            } else {
                String url = ToolUtil.generateURL(Constants.ADDR_reservePo);
                Map<String, String> param = new HashMap<String, String>();
                param.put("peCategory", poCategory);
                param.put("customerId", PreferenceHelper.getCustomerId());
                // Duration is sent in hours as a decimal: 5400 s becomes 1.5.
                param.put("estimatedHour", (duration / 3600.0) + "");
                // The arrival estimate is the pickup time plus the route duration, in epoch
                // milliseconds: a pickup at 08:00 with 5400 s of driving gives 09:30. If poTime
                // does not parse, the current time is the base.
                SimpleDateFormat formatter = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm");
                Date date = new Date();
                try {
                    date = formatter.parse(poTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                cal.add(Calendar.SECOND, duration);
                param.put("estimatedArriveTime", cal.getTimeInMillis() + "");

                param.put("deviceType", "android");
                param.put("poTime", ToolUtil.StringTimeToLong(poTime, "yyyy-MM-dd HH:mm") + "");
                param.put("contact", contact);
                param.put("contactMobile", contactMobile);
                // For a pickup, the airport is the departure and the chosen address is the
                // destination.
                param.put("departure", poAirport.getName());
                param.put("departureLon", poAirport.getLongitude());
                param.put("departureLat", poAirport.getLatitude());
                param.put("destination", poAddr.getLocation());
                param.put("destinationLon", poAddr.getLongitude());
                param.put("destinationLat", poAddr.getLatitude());
                param.put("carCategory", carList.get(selectCar).getName());
                // Mileage is sent in kilometres; estimatedPrice is the running fee including
                // extras, while packagePrice is the base price alone.
                param.put("estimatedMile", distance / 1000.0 + "");
                // 预估价格
                param.put("estimatedPrice", fee + "");
                param.put("lineSetupId", lineSetupId);
                // 整个数据包的价格
                param.put("packagePrice", packagePrice);

                param.put("flight.flightNo", flightNo);
                param.put("flight.flightTime",
                        ToolUtil.StringTimeToLong(flightTime, "yyyy-MM-dd") + "");

                // Extras are numbered from 0, luggage first and then breakfast, so breakfast takes
                // index 0 when luggage is off and 1 when it is on.
                int index = 0;
                if (bagFlag) {
                    param.put("paymentDetailList[" + index + "].item", bagSupport.getName());
                    param.put("paymentDetailList[" + index + "].price", bagSupport.getPrice() + "");
                    index++;
                }
                if (breakfastSupport != null) {
                    param.put("paymentDetailList[" + index + "].item", breakfastSupport.getName());
                    param.put("paymentDetailList[" + index + "].price", breakfastSupport.getPrice() + "");
                }
                // Both the success and the error callbacks dismiss this dialog.
                progressDialog = ProgressDialog.show(getActivity(), "", "请求中", true, true);
                PostJsonObjectRequest request = new PostJsonObjectRequest(url, param, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        try {
                            int status = response.optInt("status");
                            // On success the order number is stored with status unfinished, the
                            // order screen opens, and the host activity finishes.
                            if (status == 1) {
                                JSONObject data = response.optJSONObject("data");
                                JSONObject poNo = data.optJSONObject("poNo");
                                String poNoStr = poNo.optString("poNo");
                                PreferenceHelper.setPoNo(poNoStr);
                                PreferenceHelper.setPoStatus("unfinished");
                                // 进入订单详情
                                Intent intent = new Intent(getActivity(), OrderActivity.class);
                                startActivity(intent);
                                getActivity().finish();
                            } else {
                                // Code 300002 opens a dialog that dials the phone number carried
                                // in data; code 300006 shows the message, stores the order number
                                // from data and opens the order screen as on success; any other
                                // code shows the server message.
                                String code = response.optString("code");
                                if ("300002".equals(code)) {
                                    final String tel = response.optString("data");
                                    MyAlert.alert(getActivity(), "派单失败", "联系客服", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            MyAlert.dismiss();
                                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri
                                                    .parse("tel:" + tel));
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        }
                                    });
                                } else if ("300006".equals(code)) {
                                    PreferenceHelper.toast(response.optString("message"));
                                    String poNoStr = response.optString("data");
                                    PreferenceHelper.setPoNo(poNoStr);
                                    PreferenceHelper.setPoStatus("unfinished");
                                    // 进入订单详情
                                    Intent intent = new Intent(getActivity(), OrderActivity.class);
                                    startActivity(intent);
                                    getActivity().finish();
                                } else {
                                    PreferenceHelper.toast(response.optString("message"));
                                }

                            }
                        } catch (Exception e) {
                            // Any exception while reading the reply, such as a missing data
                            // object, ends here.
                            PreferenceHelper.toast("服务器错误");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        error.printStackTrace();
                        PreferenceHelper.toast("网络错误");
                    }
                });
                MyVolley.addRequest(request);
            }
        }
    }

    /**
     * 车型列表适配器
     */
    private class CarAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        private Context mContext;

        /**
         * The adapter reads carList and selectCar from the fragment directly, so
         * notifyDataSetChanged must follow any change to either, as selectCar does.
         */
        private CarAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return carList.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem returns the position itself rather than a CarCategory; the click listener
            // uses the position to index carList.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and then reused through the ViewHolder kept in the view's
            // tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.listitem_car, null);

                holder.iconTxt = (TextView) convertView.findViewById(R.id.iconTxt);
                holder.nameTxt = (TextView) convertView.findViewById(R.id.nameTxt);
                // 将设置好的布局保存到缓存中，并将其设置在Tag里，以便后面方便取出Tag
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            CarCategory car = carList.get(position);
            holder.nameTxt.setText(car.getName());
            ToolUtil.setFont(mContext, holder.iconTxt);
            // Only the row at selectCar gets the theme colour; every other row is grey.
            if (position == selectCar) {
                holder.iconTxt.setTextColor(getResources().getColor(R.color.themecolor));
                holder.nameTxt.setTextColor(getResources().getColor(R.color.themecolor));
            } else {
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
     * Reverse-geocodes the address coordinates through the map SDK and returns at once, so booking
     * continues in the listener. When the result arrives, reservePo runs only if the district name
     * contains 昆山; any other district gets a toast saying the address is outside that area.
     */
    public void getCity(Addr addr){
        if(poAddr==null){
            PreferenceHelper.toast("请选择目的地地址");
        }else{
            try {
                double lat=Double.parseDouble(addr.getLatitude());
                double lng=Double.parseDouble(addr.getLongitude());
                GeoCoder geocode=GeoCoder.newInstance();
                LatLng ll=new LatLng(lat, lng);
                ReverseGeoCodeOption options=new ReverseGeoCodeOption().location(ll);
                geocode.reverseGeoCode(options);
                geocode.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {

                    @Override
                    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                        // The geocoder is released as soon as its one result arrives.
                        geocode.destroy();
                        if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
                            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                                return;
                            }
                            String address = result.getAddressDetail().district;
                            if(address.contains("昆山")){
                                reservePo();
                            }else{
                                PreferenceHelper.toast("所选目的地地址不在昆山范围内");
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

    // 百度地图定位回调
    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Results without an address are ignored, and the client keeps running until one
            // arrives. A located address replaces any start address chosen earlier, and its route.
            if (location.hasAddr()) {
                // Coordinates are stored as strings in Addr and parsed back to doubles wherever a
                // route is planned.
                poAddr = new Addr();
                poAddr.setLocation(location.getLocationDescribe());
                poAddr.setLatitude(location.getLatitude() + "");
                poAddr.setLongitude(location.getLongitude() + "");
                startTxt.setText(location.getLocationDescribe());
                // After the first usable address no further fixes replace the start address until
                // locationTxt restarts the client.
                mLocationClient.stop();
                // A new address needs a new route and fee, as a picked one does.
                if (poAirport != null) {
                    LatLng st = new LatLng(Double.parseDouble(poAddr.getLatitude()), Double.parseDouble(poAddr.getLongitude()));
                    LatLng en = new LatLng(Double.parseDouble(poAirport.getLatitude()), Double.parseDouble(poAirport.getLongitude()));
                    getPlanRoute(st, en);
                }
            }
        }
    }
}
