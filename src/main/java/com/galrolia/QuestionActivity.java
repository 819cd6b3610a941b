/*
 * Shows a sequence of exam questions, one page at a time, in a ViewSwitcher; their ids arrive as a
 * comma-separated intent extra. Each page is fetched through _api.DicQuestion with this activity
 * as the listener. onResponseReceived stores the QuestionInfo in qinfo and builds the page for
 * currentIndex with prepareView. A page holds two WebViews, question and answer, that a button
 * toggles between, and a horizontal swipe calls moveNext or movePrev. Those methods slide out the
 * current page, remove it and request the neighbouring id, so the response builds the new page
 * from the updated qinfo and currentIndex.
 */
package com.galrolia;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStroke;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galrolia.adapter.Api;
import com.galrolia.adapter.OnResponseListener;
import com.galrolia.common.IntentModelActivity;
import com.galrolia.common.UITools;
import com.galrolia.common.Util;
import com.galrolia.container.QuestionInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QuestionActivity extends IntentModelActivity implements
		OnResponseListener {
	OnResponseListener callback;
	Context context;
	private int currentIndex;

	private ViewSwitcher switcher;

	private List<Map> list = new ArrayList<Map>();

	String prevQuestion = "";
	QuestionInfo qinfo;
	String[] questions;
	int total = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The intent must carry the "prevQuestion" extra; without extras getExtras returns null
		// and this line throws.
		prevQuestion = getIntent().getExtras().getString("prevQuestion");
		callback = this;
		context = this;

		loadQuestions();

		// initialize switcher
		this.switcher = new ViewSwitcher(this);

		// The switcher starts empty; the first page is added only when the first DicQuestion
		// response arrives.
		setContentView(this.switcher);

	}

	private View prepareView(final int index) {
		// create the View based on the layout file
		View view = View.inflate(this, R.layout.question, null);
		TextView tv = (TextView) view.findViewById(R.id.tv_apptitle);
		// The title counts from one, for example "3/5" for index 2 of five ids.
		tv.setText("기출문제 " + (index + 1) + "/" + total);

		view.findViewById(R.id.btn_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();

					}
				});

		final ViewSwitcher vs = (ViewSwitcher) view
				.findViewById(R.id.answerSwitcher);
		WebView wv = new WebView(this);

		// Escaped slashes from the response are turned back into plain ones before loading.
		wv.loadUrl(qinfo.questionURL.replace("\\/", "/"));

		// Only the question WebView gets this id, which is how the answer button tells which page
		// is in front.
		wv.setId(R.id.webView);
		vs.addView(wv);
		WebView wv2 = new WebView(this);
		wv2.loadUrl(qinfo.answerURL.replace("\\/", "/"));
		vs.addView(wv2);

		vs.setInAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in));
		vs.setOutAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out));
		// toggles between the question page and the answer page
		view.findViewById(R.id.btn_answer).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Util.debug("sw:" + vs.getCurrentView());
						if (vs.getCurrentView().getId() == R.id.webView) {
							vs.showNext();
						} else {
							vs.showPrevious();
						}

					}
				});

		// The root of the question layout is cast directly, so it must be a GestureOverlayView or
		// this line throws ClassCastException.
		GestureOverlayView gv = (GestureOverlayView) view;
		gv.setGestureColor(Color.GREEN);
		gv.setUncertainGestureColor(Color.TRANSPARENT);
		gv.addOnGesturePerformedListener(new GestureOverlayView.OnGesturePerformedListener() {

			@Override
			public void onGesturePerformed(GestureOverlayView overlay,
					Gesture gesture) {
				float minDistance = 100;
				// Only the first stroke of the gesture is used.
				GestureStroke stroke = gesture.getStrokes().get(0);
				// horizontal distance between the first and the last point
				float diff = stroke.points[0]
						- stroke.points[stroke.points.length - 2];

				// GestureStroke.points holds x,y pairs, so the length-2 entry is the last x. A
				// swipe from x 400 to x 250 gives diff 150 and moves forward; from 250 to 400
				// gives -150 and moves back. Anything within 100 either way is ignored.
				if (diff > minDistance)
					moveNext(index);
				else if (diff < -minDistance)
					movePrev(index);
			}
		});

		return view;
	}

	private void loadQuestions() {
		// An extra of "12,15,20" gives total 3. An empty extra still splits into one empty id, so
		// total is never zero.
		questions = prevQuestion.split(",");
		total = questions.length;

		_api.DicQuestion(questions[currentIndex], context, callback);
	}

	private void movePrev(final int index) {

		// The first page ignores a backward swipe.
		if (index == 0) {
			return;
		}
		// set the animation type to ViewSwitcher
		this.switcher.setInAnimation(UITools.slideFromLeftAnimation());
		this.switcher.setOutAnimation(UITools.slideToRightAnimation());
		this.switcher.showNext();
		// remove the current view
		this.switcher.removeViewAt(0);
		// request the question; its view is added when the response arrives
		_api.DicQuestion(questions[index - 1], context, callback);
		// update the current displayed index
		this.currentIndex = index - 1;
	}

	// When a next View is needed
	private void moveNext(final int index) {
		// Likewise, the last page ignores a forward swipe, which keeps index + 1 inside the
		// questions array.
		if (index == total - 1) {
			return;
		}
		// set the animation type to ViewSwitcher
		this.switcher.setInAnimation(UITools.slideFromRightAnimation());
		this.switcher.setOutAnimation(UITools.slideToLeftAnimation());
		// show next view
		this.switcher.showNext();
		// remove the current view
		this.switcher.removeViewAt(0);
		// request the question; its view is added when the response arrives
		_api.DicQuestion(questions[index + 1], context, callback);
		// update the current displayed index
		this.currentIndex = index + 1;
	}

	@Override
	public void onResponseReceived(int requestId, Object data) {
		Util.debug("Login result    :   " + data);

		// Responses to other requests, and a null question, add no page.
		if (requestId == Api.DICQUESTION) {
			if (data != null) {
				qinfo = (QuestionInfo) data;

				// The page uses currentIndex as it stands when the response arrives, and the
				// gesture listener keeps that index for its later moves.
				View view = this.prepareView(currentIndex);
				this.switcher.addView(view);

			}
		}

	}
}
