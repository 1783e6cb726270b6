// Stand-in for the TimeSelector library (org.feezu.liuli.timeselector): a Dialog with a day picker
// (every day from startDate to endDate) and, unless MODE.YMD, hour and minute pickers. show(date)
// preselects date clamped into the range. The confirm button ("确定", tag "confirm") hands
// "yyyy-MM-dd HH:mm" (clamped into the range) to the ResultHandler; in MODE.YMD it hands
// "yyyy-MM-dd 00:00". The pickers carry the tags "day", "hour" and "minute", the cancel button "cancel".
package org.feezu.liuli.timeselector;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TimeSelector {
	public enum MODE {
		YMD, YMDHM
	}

	public interface ResultHandler {
		void handle(String time);
	}

	private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm";
	private static final String DAY_PATTERN = "yyyy-MM-dd";

	private Context context;
	private ResultHandler handler;
	private Calendar start;
	private Calendar end;
	private MODE mode = MODE.YMDHM;

	/** startDate and endDate are "yyyy-MM-dd HH:mm". */
	public TimeSelector(Context context, ResultHandler handler, String startDate, String endDate) {
		this.context = context;
		this.handler = handler;
		start = parse(startDate);
		end = parse(endDate);
	}

	private static Calendar parse(String text) {
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new SimpleDateFormat(TIME_PATTERN, Locale.CHINA).parse(text));
			return calendar;
		} catch (ParseException e) {
			throw new IllegalArgumentException("时间格式应为 yyyy-MM-dd HH:mm: " + text, e);
		}
	}

	public void setMode(MODE mode) {
		this.mode = mode;
	}

	/** Shows the dialog with the given date (clamped into the range) selected. */
	public void show(Date date) {
		if (start.after(end)) {
			Toast.makeText(context, "开始时间晚于结束时间", Toast.LENGTH_SHORT).show();
			return;
		}
		Calendar preset = Calendar.getInstance();
		preset.setTime(date);
		if (preset.before(start)) {
			preset = (Calendar) start.clone();
		} else if (preset.after(end)) {
			preset = (Calendar) end.clone();
		}

		final SimpleDateFormat dayFormat = new SimpleDateFormat(DAY_PATTERN, Locale.CHINA);
		final List<String> days = new ArrayList<String>();
		Calendar day = dayStart(start);
		Calendar lastDay = dayStart(end);
		String presetDay = dayFormat.format(preset.getTime());
		int presetIndex = 0;
		while (!day.after(lastDay)) {
			String text = dayFormat.format(day.getTime());
			if (text.equals(presetDay)) {
				presetIndex = days.size();
			}
			days.add(text);
			day.add(Calendar.DAY_OF_MONTH, 1);
		}

		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		int pad = dp(8);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		root.setPadding(pad, pad, pad, pad);

		TextView titleTxt = new TextView(context);
		titleTxt.setText(mode == MODE.YMD ? "选择日期" : "选择时间");
		titleTxt.setTextSize(18);
		titleTxt.setTextColor(Color.BLACK);
		titleTxt.setGravity(Gravity.CENTER);
		root.addView(titleTxt);

		LinearLayout pickerLayout = new LinearLayout(context);
		pickerLayout.setOrientation(LinearLayout.HORIZONTAL);
		pickerLayout.setGravity(Gravity.CENTER);
		root.addView(pickerLayout);

		// Standard Android NumberPickers stand in for the library's own PickerView wheels.
		final NumberPicker dayPicker = picker(days.toArray(new String[days.size()]), presetIndex, "day");
		pickerLayout.addView(dayPicker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3));
		final NumberPicker hourPicker = picker(numbers(24), preset.get(Calendar.HOUR_OF_DAY), "hour");
		final NumberPicker minutePicker = picker(numbers(60), preset.get(Calendar.MINUTE), "minute");
		if (mode != MODE.YMD) {
			pickerLayout.addView(hourPicker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			TextView colonTxt = new TextView(context);
			colonTxt.setText(":");
			colonTxt.setTextColor(Color.BLACK);
			pickerLayout.addView(colonTxt);
			pickerLayout.addView(minutePicker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}

		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		root.addView(buttonLayout);
		Button cancelBtn = new Button(context);
		cancelBtn.setText("取消");
		cancelBtn.setTag("cancel");
		buttonLayout.addView(cancelBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		Button confirmBtn = new Button(context);
		confirmBtn.setText("确定");
		confirmBtn.setTag("confirm");
		buttonLayout.addView(confirmBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String dayText = days.get(dayPicker.getValue());
				String result;
				if (mode == MODE.YMD) {
					result = dayText + " 00:00";
				} else {
					Calendar chosen = parse(dayText + " 00:00");
					chosen.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
					chosen.set(Calendar.MINUTE, minutePicker.getValue());
					if (chosen.before(start)) {
						chosen = start;
					} else if (chosen.after(end)) {
						chosen = end;
					}
					result = new SimpleDateFormat(TIME_PATTERN, Locale.CHINA).format(chosen.getTime());
				}
				dialog.dismiss();
				handler.handle(result);
			}
		});

		dialog.setContentView(root);
		// The dialog spans the screen's width, so all three pickers fit.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.show();
	}

	private static Calendar dayStart(Calendar calendar) {
		Calendar day = (Calendar) calendar.clone();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day;
	}

	private static String[] numbers(int count) {
		String[] values = new String[count];
		for (int i = 0; i < count; i++) {
			values[i] = String.format(Locale.CHINA, "%02d", i);
		}
		return values;
	}

	private NumberPicker picker(String[] values, int value, String tag) {
		NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(0);
		picker.setMaxValue(values.length - 1);
		picker.setDisplayedValues(values);
		picker.setValue(value);
		picker.setWrapSelectorWheel(false);
		picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		picker.setTag(tag);
		return picker;
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
	}
}
