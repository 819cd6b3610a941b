/*
 * Shows a course's details (professor, title, period, count, state, kind, type, total and
 * subject), all read as strings from the intent extras. Nothing is fetched; the back button
 * finishes the screen.
 */
package com.galrolia;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galrolia.common.IntentModelActivity;

/**
 * Course information. Every value comes from the extras that LectureDetailActivity puts.
 */
public class LectureInfoActivity extends IntentModelActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.lecture_info);
		((TextView) findViewById(R.id.tv_apptitle)).setText("강좌정보");
		((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(this);

		// getExtras() must not be null. Each value is read with getString, so a missing key gives
		// null.
		Bundle extras = getIntent().getExtras();
		((TextView) findViewById(R.id.tv_prof)).setText(extras.getString("prof"));
		((TextView) findViewById(R.id.tv_course_title)).setText(extras.getString("course_title"));
		((TextView) findViewById(R.id.tv_class_period)).setText(extras.getString("class_period"));
		((TextView) findViewById(R.id.tv_class_cnt)).setText(extras.getString("class_cnt"));
		((TextView) findViewById(R.id.tv_class_state)).setText(extras.getString("class_state"));
		((TextView) findViewById(R.id.tv_class_kind)).setText(extras.getString("class_kind"));
		((TextView) findViewById(R.id.tv_class_type)).setText(extras.getString("class_type"));
		((TextView) findViewById(R.id.tv_class_total)).setText(extras.getString("class_total"));
		((TextView) findViewById(R.id.tv_class_subject)).setText(extras.getString("class_subject"));

		// As in the app's other screens, the base onCreate runs only after the views are bound.
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
		super.onClick(v);
	}
}
