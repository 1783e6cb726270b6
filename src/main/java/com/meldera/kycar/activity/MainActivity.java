/*
 * Runs the app's home screen: a left sliding menu, a three-page fragment pager switched by swipes
 * or by three segment buttons, and an auto-advancing banner of advertisement images with one
 * indicator dot per image. onCreate builds the menu and views and requests the banner list once.
 * Each onResume checks GPS, asks the server for the account's order status and coupon reminder,
 * and may leave for the order screen or offer the coupon screen. Server calls go through MyVolley
 * with PostJsonObjectRequest, and their listeners act on the UI. The banner lists, dot layout,
 * handler and runnable are shared between getAd, the two banner classes and the auto-scroll step.
 */
package com.meldera.kycar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.meldera.kycar.R;
import com.meldera.kycar.fragment.LoopFragment;
import com.meldera.kycar.fragment.MenuFragment;
import com.meldera.kycar.fragment.MenuFragment.MenuManager;
import com.meldera.kycar.fragment.PickFragment;
import com.meldera.kycar.fragment.SendFragment;
import com.meldera.kycar.util.Constants;
import com.meldera.kycar.util.GPSUtil;
import com.meldera.kycar.util.MyVolley;
import com.meldera.kycar.util.PostJsonObjectRequest;
import com.meldera.kycar.util.PreferenceHelper;
import com.meldera.kycar.util.ToolUtil;
import com.meldera.kycar.view.MyAlert;
import com.meldera.kycar.view.MyViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements OnClickListener,MenuManager{
	private ViewPager pager;
	private MyAdapter myAdapter;
    private SlidingMenu menu;
    private TextView menuTxt,msgTxt;
    /**
     * Static, so this pending-exit flag is shared by every instance and outlives this activity; it
     * stays true for 2 seconds after the first back press.
     */
    private static Boolean isExit = false;
    private Button sendBtn,roundBtn,pickupBtn;
    /**
     * Created once here and handed out by MyPagerAdapter.getItem for pages 0, 1 and 2.
     */
    private SendFragment sendFragment=new SendFragment();
    private PickFragment pickFragment=new PickFragment();
    private LoopFragment loopFragment=new LoopFragment();
    /**
     * Index of the banner dot that is currently enabled, so MyListener can disable it before
     * enabling the next one.
     */
    private int previousPointEnale=0;
    /**
     * Banner views built by getAd, one per advertisement; MyAdapter reuses them for the first pass
     * of pages.
     */
    private List<ImageView> mImageList=new ArrayList<ImageView>();
    /**
     * URLs kept index-aligned with mImageList, used to load fresh views for positions past the
     * first pass.
     */
    private List<String> mImageUrlList=new ArrayList<String>();
    private LinearLayout pointLayout;
    private MyViewPager mViewPager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initMenu();
		initView();
		getAd();
	}
	
	@Override
	protected void onDestroy() {
		// The banner's self-reposting step would otherwise outlive the screen.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		// Runs on every return to the screen, so order status and coupons are rechecked each time,
		// not only at creation.
		GPSUtil.openGPSSetting(MainActivity.this);//打开GPS检查
		getPoStatus();
		getQuan();
		super.onResume();
	}
	
	/**
	 * Fetches the account's current order. On status 1 it stores the order status, id and number,
	 * or clears the status and number when data is absent. The redirect is decided by whatever is
	 * stored afterwards, so a failed or non-1 response still redirects on a value kept from an
	 * earlier call.
	 */
	private void getPoStatus(){
		String url=ToolUtil.generateURL(Constants.ADDR_getPoStatus);
		Map<String, String> param=new HashMap<String, String>();
		param.put("id", PreferenceHelper.getAccountId());
		PostJsonObjectRequest request=new PostJsonObjectRequest(url, param, new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Any exception while parsing is swallowed, and the values not yet stored are left
				// unchanged.
				try {
					int status=response.optInt("status");
					if(status==1){
						JSONObject data=response.optJSONObject("data");
						if(data!=null){
							String poStatus=data.optString("status");
							PreferenceHelper.setPoStatus(poStatus);
							JSONObject po=data.optJSONObject("poNo");
							// A response without a poNo object throws here; the catch then leaves
							// poId and poNo as before, while poStatus is already updated.
							String poNo=po.optString("poNo");
							String poId=po.optString("id");
							PreferenceHelper.setPoId(poId);
							PreferenceHelper.setPoNo(poNo);
						}else{
							PreferenceHelper.setPoNo("");
							PreferenceHelper.setPoStatus("");
						}
					}
				} catch (Exception e) {
				}
				String poStatus=PreferenceHelper.getPoStatus();
				// Either of these statuses sends the user to OrderActivity and finishes this
				// screen, so back does not return here.
				if("unfinished".equals(poStatus) || "WaitingPay".equals(poStatus)){
					//有未完成订单,跳转订单界面
					Intent intent=new Intent(MainActivity.this, OrderActivity.class);
					startActivity(intent);
					MainActivity.this.finish();
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		MyVolley.addRequest(request);
	}
	/**
	 * Requests small advertisements once per creation and rebuilds the banner with one ImageView
	 * and one dot per entry, in server order.
	 */
	private void getAd(){
		String url=Constants.ADDR_findAdvertisement;
		Map<String, String> param=new HashMap<String, String>();
		param.put("category", "ad-small");
		PostJsonObjectRequest request=new PostJsonObjectRequest(url, param, new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					int status=response.optInt("status");
					if(status==1 ){
						JSONArray data=response.optJSONArray("data");
						// Cleared before refilling so the lists and dots stay index-aligned with
						// the response; a missing data array throws in the loop and is swallowed,
						// leaving them empty.
						mImageList.clear();
						mImageUrlList.clear();
						pointLayout.removeAllViews();//移除底部圆点
						for (int i = 0; i < data.length(); i++) {
							String id=data.optJSONObject(i).optString("id");
							ImageView mImageView=new ImageView(MainActivity.this);
							mImageView.setScaleType(ScaleType.CENTER_CROP);//居中裁剪
							String url=ToolUtil.generateURL(Constants.ADDR_findPic);
							// The advertisement id is appended to the picture address as an extra
							// query parameter.
							url +="&id="+id;
							MyVolley.getLocalImage(url, mImageView);
							mImageList.add(mImageView);
							mImageUrlList.add(url);
							
							View point = new View(MainActivity.this);
							point.setBackgroundResource(R.drawable.point_background);
							// Sizes are in pixels: a 10 by 10 dot with 10 pixels of space to its
							// left.
							LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(10, 10);
							params.leftMargin=10;
							point.setLayoutParams(params);
							// All dots start disabled; only the selected one is enabled, below and
							// by MyListener.
							point.setEnabled(false);//设置默认状态
							pointLayout.addView(point);	
						}
						if(mImageList.size()>0){
							myAdapter=new MyAdapter();
							mViewPager.setAdapter(myAdapter);
							mViewPager.setOnPageChangeListener(new MyListener());
							// Page 0 is shown first, so dot 0 is enabled to match.
							pointLayout.getChildAt(0).setEnabled(true);
							// With a single image there is nothing to rotate, so the 5-second
							// auto-advance only starts when there are two or more images.
							if(mImageList.size()>1){
								handler.postDelayed(runnable, 5000);
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		MyVolley.addRequest(request);
	}
	/**
	 * Asks whether the account has coupons waiting. When data.couponRemind is "yes" in any letter
	 * case, it shows an alert whose button opens QuanActivity and dismisses the alert. A missing
	 * data object throws and is swallowed, so no alert appears.
	 */
	private void getQuan(){
		String url=ToolUtil.generateURL(Constants.ADDR_quantishi);
		Map<String, String> param=new HashMap<String, String>();
		param.put("id", PreferenceHelper.getAccountId());
		PostJsonObjectRequest request=new PostJsonObjectRequest(url, param, new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					int status=response.optInt("status");
					if(status==1){
						JSONObject data=response.optJSONObject("data");
						String couponRemind=data.optString("couponRemind");
						if("yes".equalsIgnoreCase(couponRemind)){
							//还有未领取的礼券
							MyAlert.alert(MainActivity.this, "您有新的优惠券，马上查看", new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent=new Intent(MainActivity.this, QuanActivity.class);
									startActivity(intent);
									MyAlert.dismiss();
								}
							});
						}
					}
				} catch (Exception e) {
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		MyVolley.addRequest(request);
	}
	
	
    /**
     * Attaches a left sliding menu over the content and fills its menu_frame with a MenuFragment
     * that calls back into closeMenu through MenuManager.
     */
    private void initMenu() {
    	menu = new SlidingMenu(this);
    	menu.setMode(SlidingMenu.LEFT);//设置模式为左侧菜单
    	menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);//设置全屏都能打开
    	menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);//设置菜单偏移量
    	menu.setShadowWidthRes(R.dimen.shadow_width);//设置阴影宽度 
    	menu.setShadowDrawable(R.drawable.shadow);//设置阴影图片
    	menu.setFadeEnabled(true);//设置淡入淡出
    	menu.setFadeDegree(0.35f);//设置渐变
    	menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);//附加到Activity
    	menu.setMenu(R.layout.menu_frame);//设置菜单为frame布局
    	MenuFragment menuFragment=new MenuFragment();
    	menuFragment.setMenuManager(this);
    	getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, menuFragment).commit();
    }
    @Override
    public void closeMenu(){
    	menu.toggle();
    }
    /**
     * Binds views, wires all five click targets to onClick, and sets up the three-page pager
     * starting on page 0.
     */
    private void initView() {
    	mViewPager=(MyViewPager) findViewById(R.id.viewpager);
    	pointLayout=(LinearLayout) findViewById(R.id.pointLayout);
    	
    	menuTxt=(TextView) findViewById(R.id.menuTxt);
    	msgTxt=(TextView) findViewById(R.id.msgTxt);
    	ToolUtil.setFont(this, menuTxt);
    	ToolUtil.setFont(this, msgTxt);
    	sendBtn=(Button) findViewById(R.id.sendBtn);
    	pickupBtn=(Button) findViewById(R.id.pickupBtn);
    	roundBtn=(Button) findViewById(R.id.roundBtn);
    	menuTxt.setOnClickListener(this);
    	msgTxt.setOnClickListener(this);
    	sendBtn.setOnClickListener(this);
    	pickupBtn.setOnClickListener(this);
    	roundBtn.setOnClickListener(this);
    	
    	pager = (ViewPager)findViewById(R.id.pager);
    	// Keeps one page on each side alive, so with three pages the neighbours of the visible
    	// page stay created.
    	pager.setOffscreenPageLimit(1);
    	pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
    	pager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				changePage(position);
				switch (position) {
				case 0:
					// On the first page the whole screen can drag the menu open; on later pages
					// only the edge can, so horizontal swipes go to the pager instead.
					menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);//设置全屏都能打开
					break;
				default:
					menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);//设置只有边缘才能打开
					break;
				}
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
    	// Styles the buttons directly, since selecting the page the pager already shows does not
    	// fire onPageSelected.
    	changePage(0);
    	pager.setCurrentItem(0, true);
    }

    @Override
	public void onClick(View v) {
		// Segment buttons restyle first and then move the pager; the pager's listener calls
		// changePage again with the same index when the page actually changes.
		switch (v.getId()) {
		case R.id.menuTxt:
			menu.toggle(true);
			break;
		case R.id.sendBtn:
			changePage(0);
	    	pager.setCurrentItem(0, true);
			break;
		case R.id.pickupBtn:
			changePage(1);
	    	pager.setCurrentItem(1, true);
			break;
		case R.id.roundBtn:
			changePage(2);
	    	pager.setCurrentItem(2, true);
			break;
		case R.id.msgTxt:
			Intent intent=new Intent(this, MsgActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	/**
	 * Gives the button at index 0, 1 or 2 the filled background and white text, and the other two
	 * the outlined background and theme-colour text; any other index changes nothing.
	 */
	private void changePage(int index) {
		switch (index) {
		case 0://送
			sendBtn.setBackgroundResource(R.drawable.red_left);
			pickupBtn.setBackgroundResource(R.drawable.red_o_middle);
			roundBtn.setBackgroundResource(R.drawable.red_o_right);
			sendBtn.setTextColor(getResources().getColor(R.color.white));
			pickupBtn.setTextColor(getResources().getColor(R.color.themecolor));
			roundBtn.setTextColor(getResources().getColor(R.color.themecolor));
			break;
		case 1://取
			sendBtn.setBackgroundResource(R.drawable.red_o_left);
			pickupBtn.setBackgroundResource(R.drawable.red_middle);
			roundBtn.setBackgroundResource(R.drawable.red_o_right);
			sendBtn.setTextColor(getResources().getColor(R.color.themecolor));
			pickupBtn.setTextColor(getResources().getColor(R.color.white));
			roundBtn.setTextColor(getResources().getColor(R.color.themecolor));
			break;
		case 2:
			sendBtn.setBackgroundResource(R.drawable.red_o_left);
			pickupBtn.setBackgroundResource(R.drawable.red_o_middle);
			roundBtn.setBackgroundResource(R.drawable.red_right);
			sendBtn.setTextColor(getResources().getColor(R.color.themecolor));
			pickupBtn.setTextColor(getResources().getColor(R.color.themecolor));
			roundBtn.setTextColor(getResources().getColor(R.color.white));
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean aBoolean;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(menu.isMenuShowing()){
				menu.showContent();
			}else{
				exitBy2Click();
			}
			aBoolean = true;
		} else {
			aBoolean = super.onKeyDown(keyCode, event);
		}
		return aBoolean;
		
	}
	/**
	 * The first press sets isExit and shows a hint, and a timer clears the flag after 2000 ms. A
	 * second press inside that window finishes the activity and ends the process with
	 * System.exit(0).
	 */
	private void exitBy2Click() {  
        final Timer tExit;  
        if (isExit == false) {  
            isExit = true; // 准备退出  
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();   
            tExit = new Timer();  
            tExit.schedule(new TimerTask() {  
                 @Override  
                 public void run() {  
                     isExit = false; // 取消退出  
                     tExit.cancel(); // its one task ran: the timer's thread ends
                 }  
            }, 2000); // 2秒后取消退出状态  
        } else {  
        	finish();  
            System.exit(0);  
        }  
    } 
	//自定义适配器
	private class MyAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			if(mImageList.size()==0){
				return 0;
			}else{
				return Integer.MAX_VALUE;//方便无限滑动
			}
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;//view==当前页面显示的对象；object==instantiateItem()方法return的对象
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			//作用：销毁container children中指定位置的View
			container.removeView( (View) object);
        }
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			//作用：实例化一个Object
			ImageView iv;
			// The first mImageList.size() positions reuse the prebuilt views. Any later position
			// loads a new view from the URL at position modulo size; for example, with 3 images
			// position 4 uses URL 1. A new view is needed because one View cannot be added to the
			// container twice.
			if(position>mImageList.size()-1){
				iv=new ImageView(MainActivity.this);
				iv.setScaleType(ScaleType.CENTER_CROP);//居中裁剪
				String url=mImageUrlList.get(position % mImageUrlList.size());
				MyVolley.getLocalImage(url, iv);
			}else{
				// Here position is already below the size, so the modulo leaves it unchanged.
				iv=mImageList.get(position % mImageList.size());
			}
			container.addView(iv);
			return iv;
		}
	}
	//监听页面的改变,改变底部圆点
	private class MyListener implements OnPageChangeListener{
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		@Override
		public void onPageSelected(int position) {
			// Maps the unbounded page position back to a dot index; for example, page 7 with 3
			// images selects dot 1.
			position=position % mImageList.size();
			pointLayout.getChildAt(previousPointEnale).setEnabled(false);//先把上一个点设置默认
			pointLayout.getChildAt(position).setEnabled(true);  //把当前点设置选中状态
			previousPointEnale = position;
		}
	}
	/**
	 * Shared by getAd, the auto-advance step and onDestroy, which removes pending posts.
	 */
	Handler handler=new Handler();
	Runnable runnable=new Runnable() {
		@Override
		public void run() {
			try {
				// Moves one page forward and schedules itself again 5 seconds later; an exception
				// skips the repost, which stops the loop.
				mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
				handler.postDelayed(this, 5000);
			} catch (Exception e) {
			}
		}
	};
	
    /**
     * Supplies the three fixed pages: the send, pick and loop fragments held in this activity's
     * fields.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter{
        public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public int getCount() {
			return 3;
		}
		@Override
		public Fragment getItem(int arg0) {
			// Stays null for any position other than 0, 1 or 2; getCount keeps requests within
			// that range.
			Fragment fra = null;
			switch (arg0) {
			case 0:
				if(sendFragment==null){
					sendFragment=new SendFragment();
				}
				fra=sendFragment;
				break;
			case 1:
				if(pickFragment==null){
					pickFragment=new PickFragment();
				}
				fra=pickFragment;
				break;
			case 2:
				if(loopFragment==null){
					loopFragment=new LoopFragment();
				}
				fra=loopFragment;
				break;
			}
			return fra;
		}
	}
}
