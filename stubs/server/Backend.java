// Stand-in for the app's own back end, its logic and state (see BackendServer): accounts, sessions, addresses,
// passengers, orders and their life, costs, coupons, invoices and pushed messages, all in memory and computed from
// the requests; airports, cars, lines, fees, services, flights, ads and hotlines come from stubs/server/seed.json.
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import server.BackendServer.Reply;
import server.BackendServer.Req;

class Backend {
	static final String SEED = "stubs/server/seed.json";
	static final int PAGE_SIZE = 10;
	static final String EXPIRED = "400000";

	// Order statuses. /getPoStatus groups the first two as "unfinished" and PAY_WAITING as "WaitingPay".
	static final String DISPATCH_WAITING = "dispatch-waiting";
	static final String DISPATCHED = "dispatched";
	static final String PAY_WAITING = "pay-waiting";
	static final String PAYOFF = "payoff";
	static final String COMMENTED = "commented";
	static final String CANCELLED = "cancelled";

	interface Handler {
		Object handle(Req r, Account a);
	}

	static class Account {
		String id, customerId, phone, name;
		int points;
		boolean couponRemind;
	}

	static class Addr {
		String id, customerId, location, latitude, longitude;
	}

	static class Passenger {
		String id, customerId, name, mobile;
	}

	static class Coupon {
		String id, accountId, name;
		double money;
		long validEnd;
		boolean used;
	}

	static class Order {
		String id, poNo, customerId, peCategory, status, contact, contactMobile, carCategory;
		String departure, departureLat, departureLon, destination, destinationLat, destinationLon;
		String returnDestination, returnLat, returnLon, flightNo, flightTime;
		long poTime;
		Long cancelTime;
		double estimatedMile, estimatedPrice, packagePrice;
		List<String[]> supports = new ArrayList<>();
		JsonObject driver, car;
		String virtualMobile;
		boolean costed;
		double tolls, parking, other, driveFee, supportFee, couponPrice;
		String receiptId;

		double total() {
			return tolls + parking + other + driveFee + supportFee;
		}

		double actual() {
			return costed ? Math.max(0, total() - couponPrice) : 0;
		}
	}

	static class Receipt {
		String id, customerId, receiptTitle;
		double price;
		long applyDate;
		List<Order> orders = new ArrayList<>();
	}

	static class Msg {
		String id, customerId, title, content;
		long createTime;
	}

	final JsonObject seed;
	final Random random = new Random();
	final Map<String, Handler> routes = new HashMap<>();
	final Map<String, Boolean> needsCustomer = new HashMap<>();
	final Map<String, String> smsCodes = new HashMap<>();
	final Map<String, Account> accountsByPhone = new HashMap<>();
	final Map<String, Account> sessions = new HashMap<>();
	final List<Addr> addrs = new ArrayList<>();
	final List<Passenger> passengers = new ArrayList<>();
	final List<Coupon> coupons = new ArrayList<>();
	final List<Order> orders = new ArrayList<>();
	final List<Receipt> receipts = new ArrayList<>();
	final List<Msg> msgs = new ArrayList<>();
	int seq;

	Backend() {
		try (Reader in = new FileReader(SEED, StandardCharsets.UTF_8)) {
			seed = JsonParser.parseReader(in).getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException(SEED, e);
		}
		on("/aliMessage/sendMessage", false, this::sendMessage);
		on("/applogin", false, this::login);
		on("/applogout", true, (r, a) -> {
			sessions.values().removeIf(s -> s == a);
			return ok(null);
		});
		on("/findCustomerAndLeaguer", true, this::customerAndLeaguer);
		on("/updateCustomer", true, this::updateCustomer);
		on("/findPORelatedInfo", false, (r, a) -> ok(map("lineSetup", seed.get("lineSetup"),
				"carCategory", seed.get("carCategory"), "support", seed.get("support"),
				"addtionalFeeConfig", seed.get("addtionalFeeConfig"))));
		on("/findAllAirport", false, (r, a) -> ok(seed.get("airport")));
		on("/juhe/inquiryFlight", false, this::inquiryFlight);
		on("/findAdvertisement", false, this::findAdvertisement);
		on("/findRandomAdvertisement", false, this::randomAdvertisement);
		on("/findPic", false, this::findPic);
		on("/findSupportPic", false, this::findSupportPic);
		on("/findCommonAddress", true, this::findCommonAddress);
		on("/saveCommonAddress", true, this::saveCommonAddress);
		on("/removeCommonAddress", true, this::removeCommonAddress);
		on("/findPassenger", true, this::findPassenger);
		on("/savePassenger", true, this::savePassenger);
		on("/removePassenger", true, this::removePassenger);
		on("/reservePo", true, this::reservePo);
		on("/getPoStatus", true, this::getPoStatus);
		on("/findPoByPoNo", true, (r, a) -> {
			Order o = own(a, r.get("poNo"));
			return o == null ? fail("订单不存在") : ok(po(o));
		});
		on("/customerCancelPo", true, this::cancel);
		on("/findRelatedPhone", true, this::relatedPhone);
		on("/findAllCostByPoNo", true, this::costs);
		on("/pingPay/charge", true, this::charge);
		on("/updatePoStatusFindPoByPoNo", true, this::paid);
		on("/saveDriverEvaluation", true, this::evaluate);
		on("/saveComplaint", true, this::complain);
		on("/findCustomerHistoryPagePo", true, this::history);
		on("/findPoForReceipt", true, this::poForReceipt);
		on("/saveReceipt", true, this::saveReceipt);
		on("/findPageReceipt", true, this::pageReceipt);
		on("/findNewCouponRemind", true, (r, a) -> ok(map("couponRemind", a.couponRemind ? "yes" : "no")));
		on("/findCouponForCustomer", true, this::allCoupons);
		on("/findUnUsedCouponForCustomer", true, this::unusedCoupons);
		on("/baiduPush/queryHistoryPush", true, this::pushHistory);
		// The channel id is ignored here, so nothing is pushed to a device. Messages exist only in
		// msgs, and /baiduPush/queryHistoryPush reads them from there.
		on("/baiduPush/saveChannelId", true, (r, a) -> ok(null));
		// This stub always answers with null data, so the client is never offered a newer version.
		on("/apk/findNewVersion", false, (r, a) -> ok(null));
		// No newer version exists (see /apk/findNewVersion), so there is nothing to download.
		on("/apk/download", false, (r, a) -> Reply.text(404, "没有可下载的新版本"));
		on("/pointsMall/index", false, this::pointsMall);
		on("/pointsMall/exit", true, (r, a) -> ok(null));
		on("/stub/sms", false, (r, a) -> {
			String code = smsCodes.get(r.get("phone"));
			return code == null ? Reply.text(404, "没有发给该号码的验证码") : Reply.text(200, code);
		});
		on("/stub/dispatch", false, this::dispatch);
		on("/stub/finish", false, this::finish);
	}

	void on(String path, boolean customer, Handler h) {
		routes.put(path, h);
		needsCustomer.put(path, customer);
	}

	Object call(Req r) {
		Handler h = routes.get(r.path);
		if (h == null) {
			return Reply.text(404, "接口不存在");
		}
		Account a = sessions.get(r.get("token"));
		if (a == null && needsCustomer.get(r.path)) {
			return fail(EXPIRED, "登录已过期，请重新登录");
		}
		try {
			return h.handle(r, a);
		} catch (NumberFormatException e) {
			return fail("参数格式不正确");
		}
	}

	// ---- envelope and JSON helpers ----

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static Map<String, Object> ok(Object data) {
		return map("status", 1, "data", data);
	}

	static Map<String, Object> ok(Object data, String message) {
		return map("status", 1, "message", message, "data", data);
	}

	static Map<String, Object> fail(String code, String message) {
		return map("status", 0, "code", code, "message", message);
	}

	static Map<String, Object> fail(String message) {
		return fail("300000", message);
	}

	static String money(double d) {
		return String.format(Locale.ROOT, "%.2f", d);
	}

	static boolean isPhone(String s) {
		return s.matches("1\\d{10}");
	}

	String id(String prefix) {
		return prefix + (++seq);
	}

	JsonObject find(String array, String key, String value) {
		for (JsonElement e : seed.getAsJsonArray(array)) {
			JsonObject o = e.getAsJsonObject();
			if (o.has(key) && o.get(key).getAsString().equals(value)) {
				return o;
			}
		}
		return null;
	}

	/** The in-service support detail with that name, or null. */
	JsonObject supportDetail(String name) {
		for (JsonElement s : seed.getAsJsonArray("support")) {
			if (!"in-service".equals(s.getAsJsonObject().get("status").getAsString())) {
				continue;
			}
			for (JsonElement d : s.getAsJsonObject().getAsJsonArray("supportDetailList")) {
				JsonObject o = d.getAsJsonObject();
				if (o.get("name").getAsString().equals(name) && "in-service".equals(o.get("status").getAsString())) {
					return o;
				}
			}
		}
		return null;
	}

	String hotline(String key) {
		return seed.getAsJsonObject("hotline").get(key).getAsString();
	}

	void push(String customerId, String title, String content) {
		Msg m = new Msg();
		m.id = id("msg");
		m.customerId = customerId;
		m.title = title;
		m.content = content;
		m.createTime = System.currentTimeMillis();
		msgs.add(0, m);
	}

	/** A page of items (page numbers from 1) with the number of pages. */
	static Map<String, Object> page(List<?> all, String pageNum) {
		int n = pageNum.isEmpty() ? 1 : Integer.parseInt(pageNum);
		int pages = (all.size() + PAGE_SIZE - 1) / PAGE_SIZE;
		int from = Math.min(Math.max(n - 1, 0) * PAGE_SIZE, all.size());
		return map("pages", pages, "list", new ArrayList<>(all.subList(from, Math.min(from + PAGE_SIZE, all.size()))));
	}

	static Reply png(String color, int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int rgb = Integer.parseInt(color.substring(1), 16);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return new Reply(200, "image/png", out.toByteArray());
	}

	// ---- login and the customer ----

	Object sendMessage(Req r, Account a) {
		// In this stub the verification code is never sent by text message: it is printed to
		// standard output and kept in smsCodes, where /stub/sms hands it out, while the reply
		// still says the code was sent.
		String phone = r.get("phoneNumber");
		if (!isPhone(phone)) {
			return fail("手机号格式不正确");
		}
		int len = 4 + random.nextInt(3);
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < len; i++) {
			code.append(random.nextInt(10));
		}
		smsCodes.put(phone, code.toString());
		System.out.println("SMS " + phone + " " + code);
		return ok(null, "验证码已发送");
	}

	Object login(Req r, Account unused) {
		String phone = r.get("phoneNumber");
		String code = smsCodes.get(phone);
		if (code == null) {
			return fail("请先获取验证码");
		}
		if (!code.equals(r.get("code"))) {
			return fail("验证码错误");
		}
		Account a = accountsByPhone.get(phone);
		if (a == null) {
			a = new Account();
			a.id = id("account");
			a.customerId = id("customer");
			a.phone = phone;
			a.couponRemind = true;
			accountsByPhone.put(phone, a);
			JsonObject w = seed.getAsJsonObject("welcomeCoupon");
			Coupon c = new Coupon();
			c.id = id("coupon");
			c.accountId = a.id;
			c.name = w.get("name").getAsString();
			c.money = w.get("money").getAsDouble();
			c.validEnd = System.currentTimeMillis() + w.get("validDays").getAsLong() * 24 * 3600 * 1000;
			coupons.add(c);
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, a);
		return ok(map("token", token, "systemTimestamp", System.currentTimeMillis(),
				"account", map("id", a.id, "username", a.phone), "customer", customer(a), "leaguer", leaguer(a)));
	}

	static Map<String, Object> customer(Account a) {
		return map("id", a.customerId, "name", a.name, "level", 1 + a.points / 500);
	}

	static Map<String, Object> leaguer(Account a) {
		return map("points", a.points);
	}

	Object customerAndLeaguer(Req r, Account a) {
		return ok(map("customer", customer(a), "leaguer", leaguer(a)));
	}

	Object updateCustomer(Req r, Account a) {
		String name = r.get("name");
		if (name.isEmpty()) {
			return fail("昵称不能为空");
		}
		a.name = name;
		return ok(customer(a), "修改成功");
	}

	Object pointsMall(Req r, Account a) {
		if (a == null) {
			return Reply.html("<html><head><meta charset=\"utf-8\"><title>积分商城</title></head>"
					+ "<body><p>登录已过期，请重新登录</p></body></html>");
		}
		return Reply.html("<html><head><meta charset=\"utf-8\"><title>积分商城</title></head><body>"
				+ "<h2>积分商城</h2><p>" + (a.name == null ? a.phone : a.name) + "</p>"
				+ "<p>我的积分：<b id=\"points\">" + a.points + "</b></p>"
				+ "<p>会员等级：<b id=\"level\">" + (1 + a.points / 500) + "</b></p>"
				+ "<p>每消费1元得1积分，每500积分升一级。</p></body></html>");
	}

	// ---- places, passengers, flights, ads ----

	Object findCommonAddress(Req r, Account a) {
		List<Object> list = new ArrayList<>();
		for (Addr d : addrs) {
			if (d.customerId.equals(a.customerId)) {
				list.add(map("id", d.id, "customerId", d.customerId, "location", d.location,
						"latitude", d.latitude, "longitude", d.longitude));
			}
		}
		return ok(list);
	}

	Object saveCommonAddress(Req r, Account a) {
		if (r.get("location").isEmpty()) {
			return fail("地址不能为空");
		}
		Addr d = new Addr();
		d.latitude = String.valueOf(Double.parseDouble(r.get("latitude")));
		d.longitude = String.valueOf(Double.parseDouble(r.get("longitude")));
		d.id = id("addr");
		d.customerId = a.customerId;
		d.location = r.get("location");
		addrs.add(d);
		return ok(null, "添加成功");
	}

	Object removeCommonAddress(Req r, Account a) {
		boolean removed = addrs.removeIf(d -> d.id.equals(r.get("id")) && d.customerId.equals(a.customerId));
		return removed ? ok(null, "删除成功") : fail("地址不存在");
	}

	Object findPassenger(Req r, Account a) {
		List<Object> list = new ArrayList<>();
		for (Passenger p : passengers) {
			if (p.customerId.equals(a.customerId)) {
				list.add(map("id", p.id, "customerId", p.customerId, "name", p.name, "mobile", p.mobile));
			}
		}
		return ok(list);
	}

	Object savePassenger(Req r, Account a) {
		if (r.get("name").isEmpty()) {
			return fail("姓名不能为空");
		}
		if (!isPhone(r.get("mobile"))) {
			return fail("手机号格式不正确");
		}
		Passenger p = new Passenger();
		p.id = id("passenger");
		p.customerId = a.customerId;
		p.name = r.get("name");
		p.mobile = r.get("mobile");
		passengers.add(p);
		return ok(null, "添加成功");
	}

	Object removePassenger(Req r, Account a) {
		boolean removed = passengers.removeIf(p -> p.id.equals(r.get("id")) && p.customerId.equals(a.customerId));
		return removed ? ok(null, "删除成功") : fail("乘客不存在");
	}

	Object inquiryFlight(Req r, Account a) {
		SimpleDateFormat in = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
		in.setLenient(false);
		String date;
		try {
			date = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(in.parse(r.get("date")));
		} catch (ParseException e) {
			return fail("日期格式不正确");
		}
		// Flights are not looked up on the flight-query service. They come from the fixed list in
		// seed.json, so every well-formed date gives the same stops, with only that date put in
		// front of their clock times.
		JsonObject flight = find("flight", "flightNo", r.get("name").toUpperCase(Locale.ROOT));
		if (flight == null) {
			return fail("未查询到该航班");
		}
		List<Object> stops = new ArrayList<>();
		for (JsonElement e : flight.getAsJsonArray("stops")) {
			JsonObject s = e.getAsJsonObject();
			stops.add(map("dep", s.get("dep").getAsString(), "arr", s.get("arr").getAsString(),
					"dep_time", date + " " + s.get("dep_time").getAsString(),
					"arr_time", date + " " + s.get("arr_time").getAsString()));
		}
		return ok(map("result", map("stops", stops)));
	}

	Object findAdvertisement(Req r, Account a) {
		JsonArray list = new JsonArray();
		for (JsonElement e : seed.getAsJsonArray("advertisement")) {
			if (e.getAsJsonObject().get("category").getAsString().equals(r.get("category"))) {
				list.add(e);
			}
		}
		return ok(list);
	}

	Object randomAdvertisement(Req r, Account a) {
		List<JsonElement> big = new ArrayList<>();
		for (JsonElement e : seed.getAsJsonArray("advertisement")) {
			if ("ad-big".equals(e.getAsJsonObject().get("category").getAsString())) {
				big.add(e);
			}
		}
		return ok(big.isEmpty() ? null : big.get(random.nextInt(big.size())));
	}

	Object findPic(Req r, Account a) {
		JsonObject ad = find("advertisement", "id", r.get("id"));
		if (ad == null) {
			return Reply.text(404, "图片不存在");
		}
		// Ad pictures in this stub are a plain fill of the ad's seeded colour, not stored images.
		// Big ads are 360 by 640 pixels and all others are 360 by 120.
		boolean big = "ad-big".equals(ad.get("category").getAsString());
		return png(ad.get("color").getAsString(), 360, big ? 640 : 120);
	}

	Object findSupportPic(Req r, Account a) {
		for (JsonElement s : seed.getAsJsonArray("support")) {
			for (JsonElement d : s.getAsJsonObject().getAsJsonArray("supportDetailList")) {
				JsonObject o = d.getAsJsonObject();
				if (o.get("id").getAsString().equals(r.get("id"))) {
					// Support pictures in this stub are also a plain 120 by 120 fill of the colour
					// in the detail's pic field.
					return png(o.get("pic").getAsString(), 120, 120);
				}
			}
		}
		return Reply.text(404, "图片不存在");
	}

	// ---- orders ----

	Order byPoNo(String poNo) {
		for (Order o : orders) {
			if (o.poNo.equals(poNo)) {
				return o;
			}
		}
		return null;
	}

	Order own(Account a, String poNo) {
		Order o = byPoNo(poNo);
		return o != null && o.customerId.equals(a.customerId) ? o : null;
	}

	Order ownById(Account a, String id) {
		for (Order o : orders) {
			if (o.id.equals(id) && o.customerId.equals(a.customerId)) {
				return o;
			}
		}
		return null;
	}

	/** The customer's order that is not yet over (waiting, on the way, or waiting for payment), or null. */
	Order current(Account a) {
		for (Order o : orders) {
			if (o.customerId.equals(a.customerId)
					&& (o.status.equals(DISPATCH_WAITING) || o.status.equals(DISPATCHED) || o.status.equals(PAY_WAITING))) {
				return o;
			}
		}
		return null;
	}

	List<Order> ordersOf(Account a) {
		List<Order> list = new ArrayList<>();
		for (Order o : orders) {
			if (o.customerId.equals(a.customerId)) {
				list.add(o);
			}
		}
		return list;
	}

	/** The full order, as /findPoByPoNo answers it. */
	Map<String, Object> po(Order o) {
		List<Object> details = new ArrayList<>();
		for (String[] s : o.supports) {
			details.add(map("type", "support", "item", s[0], "price", s[1]));
		}
		Map<String, Object> m = brief(o);
		m.putAll(map("peCategory", o.peCategory, "carCategory", o.carCategory,
				"departureLat", o.departureLat, "departureLon", o.departureLon,
				"destinationLat", o.destinationLat, "destinationLon", o.destinationLon,
				"returnLat", o.returnLat, "returnLon", o.returnLon,
				"estimatedMile", String.valueOf(o.estimatedMile), "estimatedPrice", money(o.estimatedPrice),
				"packagePrice", money(o.packagePrice),
				"flight", map("flightNo", o.flightNo, "flightTime", o.flightTime),
				"paymentDetailList", details,
				"driver", o.driver == null ? new JsonObject() : o.driver,
				"car", o.car == null ? new JsonObject() : o.car,
				"virtualMobile", o.virtualMobile == null ? "" : o.virtualMobile,
				"cancelTime", o.cancelTime == null ? null : String.valueOf(o.cancelTime),
				"totalPrice", money(o.costed ? o.total() : 0), "couponPrice", money(o.couponPrice)));
		return m;
	}

	/** The order as lists show it. */
	static Map<String, Object> brief(Order o) {
		return map("id", o.id, "poNo", o.poNo, "driverId", o.driver == null ? null : o.driver.get("id").getAsString(),
				"contact", o.contact, "contactMobile", o.contactMobile, "departure", o.departure,
				"destination", o.destination, "returnDestination", o.returnDestination,
				"actualPrice", money(o.actual()), "status", o.status, "poTime", String.valueOf(o.poTime));
	}

	Object reservePo(Req r, Account a) {
		String category = r.get("peCategory");
		boolean loop = "loop-plane".equals(category);
		if (!loop && !"send-plane".equals(category) && !"pick-plane".equals(category)) {
			return fail("订单类型不正确");
		}
		String[] required = {"poTime", "contact", "contactMobile", "carCategory", "lineSetupId", "departure",
				"departureLat", "departureLon", "destination", "destinationLat", "destinationLon"};
		for (String key : required) {
			if (r.get(key).isEmpty()) {
				return fail("订单信息不完整");
			}
		}
		if (loop && (r.get("returnDestination").isEmpty() || r.get("returnLat").isEmpty() || r.get("returnLon").isEmpty())) {
			return fail("请选择返程地址");
		}
		JsonObject line = find("lineSetup", "id", r.get("lineSetupId"));
		JsonObject airport = line == null ? null : find("airport", "id", line.get("airportId").getAsString());
		String airportName = "pick-plane".equals(category) ? r.get("departure") : r.get("destination");
		if (airport == null || !line.get("carCategory").getAsString().equals(r.get("carCategory"))
				|| !airport.get("name").getAsString().equals(airportName)) {
			return fail("该线路不存在");
		}
		Order existing = current(a);
		if (existing != null) {
			return map("status", 0, "code", "300006", "message", "您有未完成的订单", "data", existing.poNo);
		}
		if (find("car", "category", r.get("carCategory")) == null) {
			return map("status", 0, "code", "300002", "message", "派单失败，请致电调度", "data", hotline("dispatch"));
		}
		Order o = new Order();
		for (int i = 0; r.params.containsKey("paymentDetailList[" + i + "].item"); i++) {
			String item = r.get("paymentDetailList[" + i + "].item");
			double price = Double.parseDouble(r.get("paymentDetailList[" + i + "].price"));
			JsonObject detail = supportDetail(item);
			if (detail == null || detail.get("price").getAsDouble() != price) {
				return fail("增值服务" + item + "不可用");
			}
			o.supports.add(new String[] {item, money(price)});
		}
		o.poTime = Long.parseLong(r.get("poTime"));
		o.estimatedMile = r.get("estimatedMile").isEmpty() ? 0 : Double.parseDouble(r.get("estimatedMile"));
		o.estimatedPrice = Double.parseDouble(r.get("estimatedPrice"));
		o.packagePrice = r.get("packagePrice").isEmpty() ? 0 : Double.parseDouble(r.get("packagePrice"));
		o.id = id("po");
		o.poNo = "KY" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(System.currentTimeMillis())
				+ String.format(Locale.ROOT, "%04d", seq);
		o.customerId = a.customerId;
		o.peCategory = category;
		o.status = DISPATCH_WAITING;
		o.contact = r.get("contact");
		o.contactMobile = r.get("contactMobile");
		o.carCategory = r.get("carCategory");
		o.departure = r.get("departure");
		o.departureLat = r.get("departureLat");
		o.departureLon = r.get("departureLon");
		o.destination = r.get("destination");
		o.destinationLat = r.get("destinationLat");
		o.destinationLon = r.get("destinationLon");
		if (loop) {
			o.returnDestination = r.get("returnDestination");
			o.returnLat = r.get("returnLat");
			o.returnLon = r.get("returnLon");
		}
		o.flightNo = r.get("flight.flightNo");
		o.flightTime = r.get("flight.flightTime");
		orders.add(0, o);
		push(a.customerId, "订单已提交", "您的订单" + o.poNo + "已提交，正在为您派车。");
		return ok(map("poNo", map("id", o.id, "poNo", o.poNo)), "下单成功");
	}

	Object getPoStatus(Req r, Account a) {
		Order o = current(a);
		if (o == null) {
			return ok(null);
		}
		return ok(map("status", PAY_WAITING.equals(o.status) ? "WaitingPay" : "unfinished",
				"poNo", map("id", o.id, "poNo", o.poNo)));
	}

	Object dispatch(Req r, Account unused) {
		Order o = byPoNo(r.get("poNo"));
		if (o == null || !DISPATCH_WAITING.equals(o.status)) {
			return fail("订单不存在或已派车");
		}
		JsonObject car = find("car", "category", o.carCategory);
		JsonArray drivers = seed.getAsJsonArray("driver");
		o.car = car;
		// In this stub, dispatch happens only when /stub/dispatch is called. The driver is picked
		// by the order's index in orders modulo the number of seeded drivers. The virtual number
		// is 170 followed by eight random digits, giving eleven digits in all.
		o.driver = drivers.get(orders.indexOf(o) % drivers.size()).getAsJsonObject();
		o.virtualMobile = "170" + String.format(Locale.ROOT, "%08d", random.nextInt(100000000));
		o.status = DISPATCHED;
		push(o.customerId, "司机已接单", o.driver.get("name").getAsString() + "师傅（" + car.get("subCategory").getAsString()
				+ "，" + car.get("carNo").getAsString() + "）将为您服务。");
		return ok(po(o));
	}

	Object finish(Req r, Account unused) {
		Order o = byPoNo(r.get("poNo"));
		if (o == null || !DISPATCHED.equals(o.status)) {
			return fail("订单不存在或不在行程中");
		}
		double supports = 0;
		for (String[] s : o.supports) {
			supports += Double.parseDouble(s[1]);
		}
		// This stub takes the trip costs from the /stub/finish request. A missing drive fee
		// becomes the estimated price minus the booked support prices, and a missing support fee
		// becomes their sum. For example, with an estimate of 200 and supports of 30, the drive
		// fee is 170 and the support fee is 30.
		o.tolls = r.get("tolls").isEmpty() ? 0 : Double.parseDouble(r.get("tolls"));
		o.parking = r.get("parking").isEmpty() ? 0 : Double.parseDouble(r.get("parking"));
		o.other = r.get("other").isEmpty() ? 0 : Double.parseDouble(r.get("other"));
		o.driveFee = r.get("driveFee").isEmpty() ? o.estimatedPrice - supports : Double.parseDouble(r.get("driveFee"));
		o.supportFee = r.get("supportFee").isEmpty() ? supports : Double.parseDouble(r.get("supportFee"));
		o.costed = true;
		o.status = PAY_WAITING;
		push(o.customerId, "行程已结束", "订单" + o.poNo + "的费用为" + money(o.total()) + "元，请尽快支付。");
		return ok(costMap(o));
	}

	static Map<String, Object> costMap(Order o) {
		return map("guolufeiyong", money(o.tolls), "tingchefeiyong", money(o.parking), "qitafeiyong", money(o.other),
				"driveFee", money(o.driveFee), "supportFee", money(o.supportFee), "actualFee", money(o.total()));
	}

	Object costs(Req r, Account a) {
		Order o = own(a, r.get("poNo"));
		if (o == null) {
			return fail("订单不存在");
		}
		return o.costed ? ok(costMap(o)) : fail("行程尚未结束");
	}

	Object cancel(Req r, Account a) {
		Order o = own(a, r.get("poNo"));
		if (o == null) {
			return fail("订单不存在");
		}
		if (DISPATCH_WAITING.equals(o.status)) {
			o.status = CANCELLED;
			o.cancelTime = System.currentTimeMillis();
			push(a.customerId, "订单已取消", "订单" + o.poNo + "已取消。");
			return ok(0, "取消成功");
		}
		if (DISPATCHED.equals(o.status)) {
			double fee = seed.get("cancelFee").getAsDouble();
			o.status = PAY_WAITING;
			o.cancelTime = System.currentTimeMillis();
			o.costed = true;
			o.other = fee;
			push(a.customerId, "订单已取消", "司机已出发，取消订单" + o.poNo + "需支付" + money(fee) + "元。");
			return ok(fee, "取消成功");
		}
		return fail("当前订单不能取消");
	}

	Object relatedPhone(Req r, Account a) {
		Order o = own(a, r.get("poNo"));
		if (o == null) {
			return fail("订单不存在");
		}
		return ok(map("virtual-phone", o.virtualMobile == null ? "" : o.virtualMobile, "control-call", hotline("control")));
	}

	/** The customer's unused coupon with that id that is valid now, or null. */
	Coupon usable(Account a, String id) {
		long now = System.currentTimeMillis();
		for (Coupon c : coupons) {
			if (c.id.equals(id) && c.accountId.equals(a.id) && !c.used && c.validEnd >= now) {
				return c;
			}
		}
		return null;
	}

	Object charge(Req r, Account a) {
		Order o = own(a, r.get("poNo"));
		if (o == null || !PAY_WAITING.equals(o.status)) {
			return fail("订单不需要支付");
		}
		String channel = r.get("channel");
		if (!"wx".equals(channel) && !"alipay".equals(channel) && !"upacp".equals(channel)) {
			return fail("不支持的支付方式");
		}
		double coupon = 0;
		if (!r.get("accountCouponId").isEmpty()) {
			Coupon c = usable(a, r.get("accountCouponId"));
			if (c == null) {
				return fail("优惠券不可用");
			}
			coupon = Math.min(c.money, o.total());
		}
		int amount = Integer.parseInt(r.get("amount"));
		if (Math.abs(amount - Math.round((o.total() - coupon) * 100)) > 1) {
			return fail("支付金额不正确");
		}
		// The charge PayConfirmActivity hands to Ping++, whose stand-in does not read it.
		return ok(map("channel", channel, "amount", amount, "client_ip", r.get("clientIp")));
	}

	Object paid(Req r, Account a) {
		Order o = own(a, r.get("poNo"));
		if (o == null) {
			return fail("订单不存在");
		}
		if (PAY_WAITING.equals(o.status)) {
			String couponId = r.get("poAccountCoupon[0].accountCouponId");
			if (!couponId.isEmpty()) {
				Coupon c = usable(a, couponId);
				if (c == null) {
					return fail("优惠券不可用");
				}
				c.used = true;
				o.couponPrice = Math.min(c.money, o.total());
			}
			o.status = PAYOFF;
			a.points += (int) o.actual();
			push(a.customerId, "支付成功", "订单" + o.poNo + "已支付" + money(o.actual()) + "元，获得" + (int) o.actual() + "积分。");
		} else if (!PAYOFF.equals(o.status) && !COMMENTED.equals(o.status)) {
			return fail("订单尚未结束");
		}
		return ok(po(o));
	}

	Object evaluate(Req r, Account a) {
		Order o = ownById(a, r.get("poId"));
		if (o == null || !PAYOFF.equals(o.status)) {
			return fail(o != null && COMMENTED.equals(o.status) ? "该订单已评价" : "订单不能评价");
		}
		int inTime = Integer.parseInt(r.get("inTime"));
		int attitude = Integer.parseInt(r.get("attitude"));
		int tidy = Integer.parseInt(r.get("tidy"));
		if (inTime < 0 || inTime > 100 || attitude < 0 || attitude > 100 || tidy < 0 || tidy > 100) {
			return fail("评分不正确");
		}
		o.status = COMMENTED;
		push(a.customerId, "评价成功", "感谢您对订单" + o.poNo + "的评价。");
		return ok(null, "评价成功");
	}

	Object complain(Req r, Account a) {
		if (ownById(a, r.get("poId")) == null) {
			return fail("订单不存在");
		}
		return ok(map("dictdataName", hotline("complaint")));
	}

	Object history(Req r, Account a) {
		List<Object> list = new ArrayList<>();
		for (Order o : ordersOf(a)) {
			list.add(brief(o));
		}
		return ok(page(list, r.get("pageNum")));
	}

	boolean receiptable(Order o) {
		return o.receiptId == null && (PAYOFF.equals(o.status) || COMMENTED.equals(o.status)) && o.actual() > 0;
	}

	Object poForReceipt(Req r, Account a) {
		List<Object> list = new ArrayList<>();
		for (Order o : ordersOf(a)) {
			if (receiptable(o)) {
				list.add(brief(o));
			}
		}
		return ok(list);
	}

	Object saveReceipt(Req r, Account a) {
		String[] required = {"receiptTitle", "receiveName", "receiveMobile", "receiveLocation"};
		for (String key : required) {
			if (r.get(key).isEmpty()) {
				return fail("发票信息不完整");
			}
		}
		if (!isPhone(r.get("receiveMobile"))) {
			return fail("手机号格式不正确");
		}
		Receipt b = new Receipt();
		for (int i = 0; r.params.containsKey("poList[" + i + "].id"); i++) {
			Order o = ownById(a, r.get("poList[" + i + "].id"));
			if (o == null || !receiptable(o) || b.orders.contains(o)) {
				return fail("订单不能开票");
			}
			b.orders.add(o);
			b.price += o.actual();
		}
		if (b.orders.isEmpty()) {
			return fail("请选择订单");
		}
		if (Math.abs(b.price - Double.parseDouble(r.get("price"))) > 0.01) {
			return fail("开票金额不正确");
		}
		b.id = id("receipt");
		b.customerId = a.customerId;
		b.receiptTitle = r.get("receiptTitle");
		b.applyDate = System.currentTimeMillis();
		for (Order o : b.orders) {
			o.receiptId = b.id;
		}
		receipts.add(0, b);
		return ok(receipt(b), "申请成功");
	}

	/** The invoice as /findPageReceipt lists it (and /saveReceipt answers it). */
	static Map<String, Object> receipt(Receipt b) {
		List<Object> pos = new ArrayList<>();
		for (Order o : b.orders) {
			pos.add(brief(o));
		}
		return map("id", b.id, "price", money(b.price), "receiptTitle", b.receiptTitle, "applyDate", String.valueOf(b.applyDate),
				"dealDate", null, "deliveryDate", null, "poList", pos);
	}

	Object pageReceipt(Req r, Account a) {
		List<Object> list = new ArrayList<>();
		for (Receipt b : receipts) {
			if (b.customerId.equals(a.customerId)) {
				list.add(receipt(b));
			}
		}
		return ok(page(list, r.get("pageNum")));
	}

	// ---- coupons and messages ----

	static Map<String, Object> quan(Coupon c) {
		return map("id", c.id, "name", c.name, "money", money(c.money), "validEnd", String.valueOf(c.validEnd));
	}

	Object allCoupons(Req r, Account a) {
		List<Object> outDate = new ArrayList<>(), unUsed = new ArrayList<>(), used = new ArrayList<>();
		long now = System.currentTimeMillis();
		for (Coupon c : coupons) {
			if (c.accountId.equals(a.id)) {
				(c.used ? used : c.validEnd < now ? outDate : unUsed).add(quan(c));
			}
		}
		a.couponRemind = false;
		return ok(map("outDateCoupon", outDate, "unUsedCoupon", unUsed, "usedCoupon", used));
	}

	Object unusedCoupons(Req r, Account a) {
		List<Object> list = new ArrayList<>();
		for (Coupon c : coupons) {
			if (usable(a, c.id) != null) {
				list.add(quan(c));
			}
		}
		return ok(list);
	}

	Object pushHistory(Req r, Account a) {
		List<Object> list = new ArrayList<>();
		for (Msg m : msgs) {
			if (m.customerId.equals(a.customerId)) {
				list.add(map("id", m.id, "title", m.title, "content", m.content, "createTime", m.createTime));
			}
		}
		return ok(list);
	}
}
