/*
 * Shows a list of time-based courses with a summary of the user's coupon time, and lets the user
 * sort or filter that list. onCreateView binds the views and a TimeAdapter over timeList. onResume
 * then asks the Adapter for the course list. When that reply reaches onResponseReceived, it fills
 * the shared StaticVars.timecourseItems, copies it into timeList and chains a coupon request,
 * whose reply fills the time summary. The tab buttons sort timeList in place, the search box
 * rebuilds it from the shared list, and tapping a row opens a detail screen with that item's
 * fields as extras.
 */
package com.galrolia;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galrolia.adapter.Adapter;
import com.galrolia.adapter.AdapterItemManager;
import com.galrolia.adapter.Api;
import com.galrolia.adapter.DBmanager;
import com.galrolia.adapter.OnResponseListener;
import com.galrolia.adapter.TimeAdapter;
import com.galrolia.common.CUser;
import com.galrolia.common.IntentModelFragment;
import com.galrolia.common.StaticVars;
import com.galrolia.common.Util;
import com.galrolia.container.CouponInfo;
import com.galrolia.container.TimeCourseItem;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TimeFragment extends IntentModelFragment implements OnResponseListener, View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    Context context;
    Adapter _api;
    TimeAdapter tAdapter;
    /**
     * The list the adapter shows and that item taps index into. After a course reply it is a
     * shallow copy of StaticVars.timecourseItems, so sorting or filtering it leaves the shared
     * list's order intact.
     */
    ArrayList<TimeCourseItem> timeList;
    ArrayList<TimeCourseItem> search_timeList;
    ListView listView;
    ImageView iv_timenext;
    TextView tv_hourtime, tv_usetime;
    LinearLayout layout_search, layout_timetab, layout_timeinfo;
    EditText edit_search;
    /**
     * True while the search bar replaces the tab bar; the right menu button flips it.
     */
    boolean mode_search = false;
    private InputMethodManager imm;
    OnResponseListener callback;
    String remainedText = "", boughtText = "";
    /**
     * Coupon time totals summed over all coupons, in seconds as secondTohour treats them; both are
     * reset before each coupon reply is summed.
     */
    int remained = 0, bought = 0;
    SQLiteDatabase db;
    DBmanager db_manager;

    public TimeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TimeFragment.
     */
    public static TimeFragment newInstance(String param1, String param2) {
        TimeFragment fragment = new TimeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public void onResume() {
        // Reloads the user when no id is held, since the coupon request chained after the course
        // reply passes CUser.userid.
        if (CUser.userid.length() == 0) {
            loadUserInfo();
        }
        if (_api == null) {
            _api = new Adapter();
        }
        // Skips refetching while search text is present, so returning to this screen keeps the
        // filtered list instead of replacing it with the full course list.
        if (edit_search.getText().toString().trim().length() == 0)
            _api.MyTimeCourse(getActivity(), this);
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timeclass, container, false);
        _api = new Adapter();
        context = getActivity();
        // Kept so the coupon request can be issued from inside the response callback with this
        // fragment as its listener.
        callback = this;
        loadUserInfo();
        TextView tv_title = (TextView) view.findViewById(R.id.tv_apptitle);
        tv_title.setText("시간제강의");
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        timeList = new ArrayList<TimeCourseItem>();
        search_timeList = new ArrayList<TimeCourseItem>();
        listView = (ListView) view.findViewById(R.id.list_time);
        // The adapter starts on the empty timeList and is replaced once the course reply arrives.
        tAdapter = new TimeAdapter(context, timeList);
        listView.setAdapter(tAdapter);
        ImageButton btn_timetab = (ImageButton) view.findViewById(R.id.btn_timetab_position);
        btn_timetab.setOnClickListener(this);
        btn_timetab = (ImageButton) view.findViewById(R.id.btn_timetab_all);
        btn_timetab.setOnClickListener(this);
        btn_timetab = (ImageButton) view.findViewById(R.id.btn_timetab_lecture);
        btn_timetab.setOnClickListener(this);
        btn_timetab = (ImageButton) view.findViewById(R.id.btn_timetab_professor);
        btn_timetab.setOnClickListener(this);
        ImageView btn_rightmenu = (ImageView) view.findViewById(R.id.btn_rightmenu);
        btn_rightmenu.setVisibility(View.VISIBLE);
        btn_rightmenu.setImageResource(R.drawable.btn_t_lecsearch);
        btn_rightmenu.setOnClickListener(this);
        ImageView btn_back = (ImageView) view.findViewById(R.id.btn_back);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setImageResource(R.drawable.btn_t_downmanage);
        btn_back.setOnClickListener(this);

        iv_timenext = (ImageView) view.findViewById(R.id.iv_timenext);
        tv_hourtime = (TextView) view.findViewById(R.id.tv_hourtime);
        tv_usetime = (TextView) view.findViewById(R.id.tv_usetime);
        layout_timeinfo = (LinearLayout) view.findViewById(R.id.layout_timeinfo);
        layout_timeinfo.setOnClickListener(this);
        ImageButton btn_search = (ImageButton) view.findViewById(R.id.btn_t_search);
        btn_search.setOnClickListener(this);
        layout_search = (LinearLayout) view.findViewById(R.id.layout_search);
        layout_timetab = (LinearLayout) view.findViewById(R.id.layout_timetab);
        edit_search = (EditText) view.findViewById(R.id.edit_search);
        edit_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                switch (actionId) {
                    // Only the keyboard's search action is handled; returning false for any other
                    // action leaves it to the default handling.
                    case EditorInfo.IME_ACTION_SEARCH:
                        searchLecture(edit_search.getText().toString());
                        imm.hideSoftInputFromWindow(edit_search.getWindowToken(), 0);
                        return true;
                }
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int idx,
                                    long id) {
                // Positions map onto timeList because the adapter is always given that same list,
                // so the filtered or sorted order is what gets opened.
                TimeCourseItem item = timeList.get(idx);
                startActivity(new Intent(getActivity(), TimeLectureDetailActivity.class)
                        .putExtra("teacher", item.getTeacher()).putExtra("title", item.getTitle()).putExtra("beginDate", item.getBeginDate())
                        .putExtra("lectureCount", String.valueOf(item.getLectureCount())).putExtra("status", item.getStatus())
                        .putExtra("category", item.getCategory()).putExtra("couponType", item.getCouponType())
                        .putExtra("totalTime", item.getTotalTime()).putExtra("subject", item.getSubject())
                        .putExtra("book", item.getBook()).putExtra("price", item.getPrice())
                        .putExtra("etc", item.getEtc()).putExtra("days", item.getDays())
                        .putExtra("course", item.getUid()));
            }
        });
        return view;
    }

    @Override
    public void onResponseReceived(int api_id, Object result) {
        // Every reply is logged here under the same label, whichever request it answers.
        Util.debug("Login result    :   " + result);
        switch (api_id) {
            // time course list
            case Api.TIMECOURSE:
                // A null reply leaves the current list untouched, but the coupon request below is
                // still sent, so the summary refreshes either way.
                if (result != null) {
                    AdapterItemManager.AddTimeCourseList((List) result);
                    if (StaticVars.timecourseItems.size() > 0) {
                        // ArrayList.clone is shallow: the items are shared, but later sorts and
                        // clears of timeList neither reorder nor empty the shared list.
                        timeList = (ArrayList<TimeCourseItem>) StaticVars.timecourseItems.clone();
                        tAdapter = new TimeAdapter(context,
                                timeList);
                        listView.setAdapter(tAdapter);
                    }
                }
                // Chaining the coupon request here means the summary is always loaded after the
                // course reply has been handled.
                _api.MyCoupon(CUser.userid, context, callback);
                break;
            // coupon list
            case Api.COUPON:
                // A null coupon reply returns early and leaves the previous summary on screen.
                if (result == null)
                    return;
                List<CouponInfo> infos = (List<CouponInfo>) result;

                // Totals are zeroed first so repeated resumes do not add onto the previous reply's
                // sums.
                remained = 0;
                bought = 0;
                if (infos.size() > 0) {
                    for (CouponInfo c : infos) {
                        remained += c.remainedTime;
                        bought += c.boughtTime;
                    }

                    layout_timeinfo.setVisibility(View.VISIBLE);
                    layout_timeinfo.setEnabled(true);

                    // Example: coupons with remaining 3600 and 1800 and bought 7200 and 0 give
                    // remained 5400 and bought 7200, and the hour text shows 2 from secondTohour.
                    tv_usetime.setText(Util.secondToTime(remained) + "/" + Util.secondToTime(bought));
                    tv_hourtime.setText(secondTohour(bought) + "시간");
                    iv_timenext.setVisibility(View.VISIBLE);
                } else {
                    // With no coupons the info row is disabled, so tapping it opens no usage
                    // screen, and the arrow hint is hidden; the row's visibility is left as it
                    // was.
                    tv_hourtime.setText("이 없습니다.");
                    layout_timeinfo.setEnabled(false);
                    iv_timenext.setVisibility(View.GONE);
                }
                break;

            default:
                break;
        }
    }

    public void searchLecture(String s) {
        // Rebuilds from the full shared list each time, so a new search does not narrow an earlier
        // result. Matching is a case-sensitive substring test on title or teacher, and an empty
        // string matches every item because String.contains returns true for it.
        timeList.clear();
        for (TimeCourseItem item : StaticVars.timecourseItems) {
            if (item.getTitle().contains(s) || item.getTeacher().contains(s)) {
                timeList.add(item);
            }
        }
        tAdapter.setList(timeList);
        tAdapter.notifyDataSetChanged();
    }

    /**
     * Each comparator orders by a Collator for the default locale, so text sorts by locale rules
     * rather than raw char codes; the instances are static and shared by all fragments.
     */
    private static final Comparator<TimeCourseItem> categoryComparator = new Comparator<TimeCourseItem>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(TimeCourseItem first, TimeCourseItem second) {
            return collator.compare(first.getCategory(), second.getCategory());
        }
    };
    private static final Comparator<TimeCourseItem> lecComparator = new Comparator<TimeCourseItem>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(TimeCourseItem first, TimeCourseItem second) {
            return collator.compare(first.getSubject(), second.getSubject());
        }
    };
    private static final Comparator<TimeCourseItem> profComparator = new Comparator<TimeCourseItem>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(TimeCourseItem first, TimeCourseItem second) {
            return collator.compare(first.getTeacher(), second.getTeacher());
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // 강좌다운 목록 view
                startActivity(new Intent(getActivity(), DownLectureActivity.class)
                        .putExtra("mode", "timeclass"));
                break;
            // Restores the full list, which also undoes any search filter.
            case R.id.btn_timetab_all:
                timeList.clear();
                timeList.addAll(StaticVars.timecourseItems);
                tAdapter.setList(timeList);
                tAdapter.notifyDataSetChanged();
                break;
            case R.id.btn_timetab_lecture:
                // Sorting works on timeList in place, so after a search only the filtered items
                // are reordered; Collections.sort is stable, so ties keep their earlier order.
                tAdapter.setList(timeList);
                Collections.sort(timeList, lecComparator);
                tAdapter.notifyDataSetChanged();
                break;
            case R.id.btn_timetab_position:
                Collections.sort(timeList, categoryComparator);
                tAdapter.setList(timeList);
                tAdapter.notifyDataSetChanged();
                break;
            case R.id.btn_timetab_professor:
                Collections.sort(timeList, profComparator);
                tAdapter.setList(timeList);
                tAdapter.notifyDataSetChanged();
                break;
            case R.id.btn_t_search:
                searchLecture(edit_search.getText().toString());
                imm.hideSoftInputFromWindow(edit_search.getWindowToken(), 0);
                break;
            case R.id.btn_rightmenu:
                // Toggles between the sort tabs and the search bar. Leaving search hides the
                // keyboard but keeps the typed text and the filtered list.
                if (mode_search) {
                    layout_timetab.setVisibility(View.VISIBLE);
                    layout_search.setVisibility(View.GONE);
                    imm.hideSoftInputFromWindow(edit_search.getWindowToken(), 0);
                } else {
                    layout_timetab.setVisibility(View.GONE);
                    layout_search.setVisibility(View.VISIBLE);
                }
                mode_search = !mode_search;
                break;
            case R.id.layout_timeinfo:
                // 이용내역 view
                startActivity(new Intent(getActivity(), TimeDetailActivity.class));
                break;
            default:
                break;
        }
        // The click is passed on to the superclass after the handling above, for every view id.
        super.onClick(v);
    }

    public String secondTohour(int seconds) {
        // Integer division truncates, so 5399 seconds gives 1.
        int hour = seconds / 3600;
        return String.valueOf(hour);
    }
}
