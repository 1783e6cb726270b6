/*
 * Collects helpers the screens share. They turn server text (times, amounts, statuses, sexes) into
 * display text, check user input, and add the stored token to request URLs. The parsing helpers do
 * not throw on bad input; they fall back to 0, "" or the text itself, and their text fallbacks go
 * through formatString so that null and "null" show as empty.
 */
package com.meldera.kycar.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.widget.TextView;

import com.meldera.kycar.R;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ToolUtil {

	/**
	 * The font is loaded on first use and kept for the process, so later calls reuse the same
	 * Typeface whatever context they pass.
	 */
	private static Typeface iconFont;

	/**
	 * Adds the stored token as the "token" query parameter, by which the server knows the customer.
	 */
	public static String generateURL(String url) {
		// The token is URL-encoded so that characters such as + or & cannot break the query. A URL
		// that already has a query gets "&token=", and a bare URL gets "?token=".
		String token = URLEncoder.encode(PreferenceHelper.getToken(), StandardCharsets.UTF_8);
		return url + (url.contains("?") ? "&" : "?") + "token=" + token;
	}

	/**
	 * Shows the view's text in the FontAwesome icon font from the assets.
	 */
	public static void setFont(Context context, TextView textView) {
		if (iconFont == null) {
			iconFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
		}
		textView.setTypeface(iconFont);
	}

	/**
	 * Parses a time text such as "2016-05-01 10:30" with the pattern into epoch ms; 0 when it
	 * does not parse (an empty flight date, for example).
	 */
	public static long StringTimeToLong(String time, String pattern) {
		try {
			// Parsing uses the device's default time zone and is lenient, so month 13 rolls into
			// the next year, and any text after the matched part is ignored. A null or unmatched
			// time lands in the catch and gives 0.
			return new SimpleDateFormat(pattern, Locale.CHINA).parse(time).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Epoch ms (as text, the way the server sends times) to "yyyy-MM-dd HH:mm".
	 */
	public static String TimeToString(String time) {
		return TimeToString(time, "yyyy-MM-dd HH:mm");
	}

	/**
	 * Epoch ms to text in the pattern. A missing time gives "", text that is not a number is
	 * shown as it is.
	 */
	public static String TimeToString(String time, String pattern) {
		// formatString turns null into "", which Long.parseLong rejects, so a missing time comes
		// back through the catch. The trim lets digits surrounded by spaces still parse.
		time = formatString(time).trim();
		try {
			// The date is formatted in the device's default time zone.
			return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(Long.parseLong(time)));
		} catch (NumberFormatException e) {
			return time;
		}
	}

	/**
	 * The driver's sex, "male" or "female", as 男 or 女.
	 */
	public static String StringToSex(String sex) {
		if ("male".equalsIgnoreCase(sex)) {
			return "男";
		} else if ("female".equalsIgnoreCase(sex)) {
			return "女";
		}
		// Any other value is returned unchanged, except that null and "null" show as "".
		return formatString(sex);
	}

	/**
	 * A number text with one decimal, e.g. "25.43" gives "25.4"; other text is kept.
	 */
	public static String formatOneDecimal(String number) {
		try {
			// formatKm does the rounding. A null number throws NullPointerException inside the try
			// and comes back as "".
			return formatKm(Double.parseDouble(number));
		} catch (Exception e) {
			return formatString(number);
		}
	}

	/**
	 * A number text with two decimals, e.g. "120" gives "120.00"; other text is kept.
	 */
	public static String formatTwoDecimals(String number) {
		try {
			return formatMoney(Double.parseDouble(number));
		} catch (Exception e) {
			return formatString(number);
		}
	}

	/**
	 * A text from the server for display: null and "null" (a JSON null) become "".
	 */
	public static String formatString(String text) {
		if (text == null || "null".equals(text)) {
			return "";
		}
		return text;
	}

	/**
	 * An amount text as money, e.g. "120" gives "￥120.00元"; a missing amount shows 0.00.
	 */
	public static String getMoney(String money) {
		return "￥" + formatMoney(money) + "元";
	}

	public static String getPoStatus(String status) {
		if ("dispatch-waiting".equals(status)) {
			return "等待派车";
		} else if ("dispatched".equals(status)) {
			return "已派车";
		} else if ("pay-waiting".equals(status)) {
			return "待支付";
		} else if ("payoff".equals(status)) {
			return "已支付";
		} else if ("commented".equals(status)) {
			return "已评价";
		} else if ("cancelled".equals(status)) {
			return "已取消";
		}
		// null and any value not listed above give the unknown-status text.
		return "未知状态";
	}

	/**
	 * Theme colour while the order runs, blue while it waits for payment, gray once it ended.
	 */
	public static int getPoStatusColor(Resources res, String status) {
		if ("dispatch-waiting".equals(status) || "dispatched".equals(status)) {
			return res.getColor(R.color.themecolor);
		} else if ("pay-waiting".equals(status)) {
			return res.getColor(R.color.blue);
		}
		// payoff, commented, cancelled and any unknown status all fall through to gray.
		return res.getColor(R.color.gray);
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Kilometres with one decimal, e.g. 25.43 gives "25.4" (callers pass metres / 1000).
	 */
	public static String formatKm(double km) {
		// Locale.US keeps a dot as the decimal separator on devices whose locale writes a comma.
		return String.format(Locale.US, "%.1f", km);
	}

	/**
	 * An amount with two decimals, e.g. 115.5 gives "115.50"; NaN shows "0.00".
	 */
	public static String formatMoney(double money) {
		// Double.parseDouble accepts the text "NaN", so formatMoney("NaN") reaches this branch and
		// gives "0.00".
		if (Double.isNaN(money)) {
			money = 0;
		}
		return String.format(Locale.US, "%.2f", money);
	}

	public static String formatMoney(String money) {
		// parseDouble turns null, "null" or other unreadable text into 0, so formatMoney(null)
		// gives "0.00".
		return formatMoney(parseDouble(money));
	}

	/**
	 * A nickname: 1 to 16 characters, not only spaces.
	 */
	public static boolean nameValidation(String name) {
		// length counts UTF-16 units, so a character outside the Basic Multilingual Plane counts
		// as two. Leading and trailing spaces count toward the 16, but a name of spaces only
		// fails.
		return name != null && name.trim().length() > 0 && name.length() <= 16;
	}

	/**
	 * A mainland mobile number: 11 digits starting with 1.
	 */
	public static boolean phoneValidation(String phone) {
		// matches needs the whole text to fit, so spaces, a leading +86 or a twelfth digit fail.
		// \d matches ASCII digits only.
		return phone != null && phone.matches("1\\d{10}");
	}

	/**
	 * The number in the text, or 0 when it does not parse (a missing or "null" value).
	 */
	public static double parseDouble(String number) {
		try {
			return Double.parseDouble(number);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * A duration in seconds as hours and minutes, e.g. 3900 gives "1小时5分钟"; minutes round up.
	 */
	public static String secToTime(int seconds) {
		// Adding 59 before dividing rounds any part minute up. 61 s gives 120 / 60 = 2 minutes,
		// and 3600 s gives 3659 / 60 = 60 minutes, shown as "1小时0分钟".
		int minutes = (seconds + 59) / 60;
		if (minutes < 60) {
			return minutes + "分钟";
		}
		return minutes / 60 + "小时" + minutes % 60 + "分钟";
	}
}
