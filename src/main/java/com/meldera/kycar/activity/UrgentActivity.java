/*
 * Edits the emergency contact stored in local preferences; nothing is sent to the server. The
 * stored name and phone fill the fields on open, and save() writes both back after checking the
 * phone.
 */
package com.meldera.kycar.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meldera.kycar.R;
import com.meldera.kycar.util.PreferenceHelper;
import com.meldera.kycar.util.ToolUtil;

/**
 * 紧急联系人, kept on the phone only.
 */
public class UrgentActivity extends Activity implements View.OnClickListener {

	private TextView backTxt;
	private EditText nameEdt;
	private EditText phoneEdt;
	private Button saveBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_urgent);
		initView();
		// Fields are filled after initView, since the EditTexts are only found there.
		nameEdt.setText(PreferenceHelper.getUrgentName());
		phoneEdt.setText(PreferenceHelper.getUrgentPhone());
	}

	private void initView() {
		backTxt = (TextView) findViewById(R.id.backTxt);
		ToolUtil.setFont(this, backTxt);
		backTxt.setOnClickListener(this);

		nameEdt = (EditText) findViewById(R.id.nameEdt);
		phoneEdt = (EditText) findViewById(R.id.phoneEdt);
		saveBtn = (Button) findViewById(R.id.saveBtn);
		saveBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backTxt:
			finish();
			break;
		case R.id.saveBtn:
			save();
			break;
		default:
			break;
		}
	}

	private void save() {
		String phone = phoneEdt.getText().toString().trim();
		// Only the phone is validated; an empty name is accepted and saved as the empty string.
		if (!ToolUtil.phoneValidation(phone)) {
			PreferenceHelper.toast("请输入正确的手机号");
			return;
		}
		// Both values are written only after the phone passes, so a bad number leaves the stored
		// contact untouched.
		PreferenceHelper.setUrgentName(nameEdt.getText().toString().trim());
		PreferenceHelper.setUrgentPhone(phone);
		PreferenceHelper.toast("保存成功");
		// The screen closes after a successful save, so a failed check keeps the user on it.
		finish();
	}
}
