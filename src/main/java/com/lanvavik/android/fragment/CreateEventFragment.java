/*
 * Collects the first step of creating an event (a subject, an address, a date and start and end
 * times) and passes them to CreateEventFragment2 hosted in GeneralSubActivity. A radio group
 * switches which group of subject shortcuts is visible and clears the subject. A shortcut tap
 * either fills the subject from subjectMap or opens a tag picker. The date and time rows open
 * pickers whose results return through onActivityResult under the REQ_ codes. The address starts
 * from MapLocationProxy and can be replaced by EventBus string events. When the next step returns
 * OK, the hosting activity finishes.
 */
package com.lanvavik.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanvavik.android.R;
import com.lanvavik.android.activity.GeneralSubActivity;
import com.lanvavik.android.activity.PoiAroundSearchActivity;
import com.lanvavik.android.tools.MapLocationProxy;
import com.lanvavik.android.tools.UiUtils;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CreateEventFragment extends BaseHttpFragment implements RadioGroup.OnCheckedChangeListener,
        View.OnClickListener {
    /**
     * Prefix that marks an EventBus string as an address. onEvent strips it and puts the remaining
     * text into the address field.
     */
    public static final String EVENT_ADDR_FMT = "ADDR:";
    /**
     * Request codes that route picker results in onActivityResult. They must stay distinct from
     * one another.
     */
    private int REQ_SUBJECT_TITLE = 101;
    private int REQ_PICK_START_TIME = 102;
    private int REQ_PICK_END_TIME = 103;
    private int REQ_PICK_DATE  = 104;
    private int REQ_ADD_ACTION = 105;

    LinearLayout subTypeLayout1;
    LinearLayout subTypeLayout2;
    LinearLayout subTypeLayout3;
    EditText subjectEditText;
    EditText addrEditText;
    TextView dateTextView;
    TextView startTimeView;
    TextView endTimeView;
    /**
     * Maps the view ids of the ten fixed subject shortcuts to the label written into the subject
     * field. It is filled in bindClickEvent.
     */
    Map<Integer, String> subjectMap;
    /**
     * The date, start and end strings sent to the next step. They start as "yyyy-MM-dd" and
     * "HH:00", then take whatever the pickers return.
     */
    private String selectDate;
    private String startTime;
    private String endTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration spans onCreate to onDestroy, so events can arrive while no view exists.
        // onEvent therefore checks the field before using it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Strings without the ADDR: prefix are ignored.
     */
    public void onEvent(String event) {
        if (event.startsWith(EVENT_ADDR_FMT)) {
            String addr = event.substring(EVENT_ADDR_FMT.length());
            if (addrEditText != null) {
                addrEditText.setText(addr);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_event, null);
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        radioGroup.setOnCheckedChangeListener(this);

        subTypeLayout1 = (LinearLayout) view.findViewById(R.id.layout_subtype1);
        subTypeLayout2 = (LinearLayout) view.findViewById(R.id.layout_subtype2);
        subTypeLayout3 = (LinearLayout) view.findViewById(R.id.layout_subtype3);
        subjectEditText = (EditText) view.findViewById(R.id.event_edit);
        addrEditText = (EditText) view.findViewById(R.id.addr_edit);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindClickEvent();
        initValues();
    }

    private void initValues() {
        View view = getView();
        // The "yyyy-MM-dd HH" format lets the first 10 characters serve as the date and the last 2
        // as the current hour.
        SimpleDateFormat localDateFmt = new SimpleDateFormat("yyyy-MM-dd HH", Locale.CHINA);
        Date date = new Date(System.currentTimeMillis());
        String strDate = localDateFmt.format(date);

        //initial date
        selectDate = strDate.substring(0, 10);
        // Start is the next hour and end is two hours later, capped at 24. At 14:xx the values are
        // 15:00 and 17:00. At 22:xx they are 23:00 and 24:00, and at 23:xx both are 24:00.
        int timeStart = Integer.parseInt(strDate.substring(strDate.length() - 2));
        int timeEnd;
        timeStart += 1;
        timeEnd = timeStart + 2;
        if (timeEnd > 24) {
            timeEnd = 24;
        }

        dateTextView = (TextView) view.findViewById(R.id.event_date);
        dateTextView.setText(selectDate);

        //initial start time
        startTimeView = (TextView) view.findViewById(R.id.event_start_time);
        startTime = String.format("%02d:00", timeStart);
        startTimeView.setText(startTime);

        //initial end time
        endTimeView = (TextView) view.findViewById(R.id.event_end_time);
        endTime = String.format("%02d:00", timeEnd);
        endTimeView.setText(endTime);

        // The address field is prefilled with the last address known to MapLocationProxy.
        addrEditText.setText(MapLocationProxy.getInstance().getGeoAddr());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results are applied, so a cancelled picker keeps the previous value.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_SUBJECT_TITLE) {
                String subject = data.getStringExtra("tag_name");
                subjectEditText.setText(subject);
                // The cursor is placed after the chosen tag so typing continues at the end.
                subjectEditText.setSelection(subject.length());
            } else if (requestCode == REQ_PICK_START_TIME) {
                startTime = data.getStringExtra("time");
                startTimeView.setText(startTime);
            } else if (requestCode == REQ_PICK_END_TIME) {
                endTime = data.getStringExtra("time");
                endTimeView.setText(endTime);
            } else if (requestCode == REQ_PICK_DATE) {
                selectDate = data.getStringExtra("day");
                dateTextView.setText(selectDate);
            } else if (requestCode == REQ_ADD_ACTION) {
                // An OK result from the next step ends the whole flow by closing the hosting
                // activity.
                getActivity().finish();
            }
        }
    }

    private void bindClickEvent() {
        View view = getView();
        // Thirteen shortcut ids share this fragment as click listener. Ten of them have labels in
        // subjectMap, and the other three open the tag picker in onClick.
        int[] subViewIds = new int[] {
                R.id.sub_bangong,
                R.id.sub_dake,
                R.id.sub_gongyu,
                R.id.sub_jiudian,
                R.id.sub_peilian,
                R.id.sub_pinche,
                R.id.sub_suv,
                R.id.sub_xiaoke,
                R.id.sub_xuexi,
                R.id.sub_yuefan,
                R.id.sub_zhongba,
                R.id.sub_zhuzhai,
                R.id.sub_zixun};
        for (int i = 0; i < subViewIds.length; i++) {
            view.findViewById(subViewIds[i]).setOnClickListener(this);
        }

        view.findViewById(R.id.layout_date).setOnClickListener(this);
        view.findViewById(R.id.layout_start_time).setOnClickListener(this);
        view.findViewById(R.id.layout_end_time).setOnClickListener(this);
        view.findViewById(R.id.btn_next).setOnClickListener(this);
        view.findViewById(R.id.btn_select_addr).setOnClickListener(this);

        subjectMap = new HashMap<Integer, String>();
        subjectMap.put(R.id.sub_pinche, "拼车");
        subjectMap.put(R.id.sub_yuefan, "约饭");
        subjectMap.put(R.id.sub_suv, "SUV出租");
        subjectMap.put(R.id.sub_xiaoke, "小客出租");
        subjectMap.put(R.id.sub_zhongba, "中巴出租");
        subjectMap.put(R.id.sub_dake, "大客出租");
        subjectMap.put(R.id.sub_zhuzhai, "住宅出租");
        subjectMap.put(R.id.sub_gongyu, "公寓出租");
        subjectMap.put(R.id.sub_jiudian, "酒店出租");
        subjectMap.put(R.id.sub_bangong, "办公出租");
    }

    /**
     * Started without a request code, so no result reaches onActivityResult. The address field
     * changes otherwise only through onEvent.
     */
    private void toSelectAddrFragment() {
        Intent intent = new Intent(getActivity(), PoiAroundSearchActivity.class);
        intent.putExtra("lat", MapLocationProxy.getInstance().getGeoLat());
        intent.putExtra("lng", MapLocationProxy.getInstance().getGeoLng());
        intent.putExtra("addr", MapLocationProxy.getInstance().getGeoAddr());
        UiUtils.startActivity(getActivity(), intent);
    }

    /**
     * valType is passed as "type" to SubjectTagsFragment. The chosen tag returns under
     * REQ_SUBJECT_TITLE in the "tag_name" extra.
     */
    private void toSubjectTagFragment(String valType) {
        Intent intent = new Intent(getActivity(), GeneralSubActivity.class);
        intent.putExtra("key_title", "分类");
        intent.putExtra("key_class", SubjectTagsFragment.class.getName());
        intent.putExtra("type", valType);
        startActivityForResult(intent, REQ_SUBJECT_TITLE);
    }

    /**
     * GeneralSubActivity hosts the fragment class named in key_class under the given title. The
     * picked time returns in the "time" extra.
     */
    private void toSelectTimeFragment(String title, int reqCode) {
        Intent intent = new Intent(getActivity(), GeneralSubActivity.class);
        intent.putExtra("key_title", title);
        intent.putExtra("key_class", SelectTimeFragment.class.getName());
        startActivityForResult(intent, reqCode);
    }

    /**
     * Same hosting pattern as the time picker. The picked date returns in the "day" extra.
     */
    private void toSelectDateFragment(String title, int reqCode) {
        Intent intent = new Intent(getActivity(), GeneralSubActivity.class);
        intent.putExtra("key_title", title);
        intent.putExtra("key_class", SelectDayFragment.class.getName());
        startActivityForResult(intent, reqCode);
    }

    @Override
    public void onClick(View view) {
        String subject;
        switch (view.getId()) {
            case R.id.sub_xuexi:
                toSubjectTagFragment("study");
                break;
            case R.id.sub_peilian:
                toSubjectTagFragment("practise");
                break;
            case R.id.sub_zixun:
                toSubjectTagFragment("consult");
                break;
            case R.id.sub_pinche:
            case R.id.sub_yuefan:
            case R.id.sub_suv:
            case R.id.sub_xiaoke:
            case R.id.sub_zhongba:
            case R.id.sub_dake:
            case R.id.sub_zhuzhai:
            case R.id.sub_gongyu:
            case R.id.sub_jiudian:
            case R.id.sub_bangong:
                // Every id in this case group has an entry in subjectMap, so subject is non-null
                // here for the length call.
                subject = subjectMap.get(view.getId());
                subjectEditText.setText(subject);
                subjectEditText.setSelection(subject.length());
                break;
            case R.id.btn_select_addr:
                toSelectAddrFragment();
                break;
            case R.id.layout_date:
                toSelectDateFragment("选择日期", REQ_PICK_DATE);
                break;
            case R.id.layout_start_time:
                toSelectTimeFragment("选择开始时间", REQ_PICK_START_TIME);
                break;
            case R.id.layout_end_time:
                toSelectTimeFragment("选择结束时间", REQ_PICK_END_TIME);
                break;
            case R.id.btn_next:
                // Subject and address are trimmed and checked in that order. The first empty one
                // raises an alert crouton and stops before anything is launched.
                subject = subjectEditText.getText().toString().trim();
                if (TextUtils.isEmpty(subject)) {
                    UiUtils.showCrouton(getActivity(), R.string.action_empty_subject, Style.ALERT);
                    return;
                }

                String addr = addrEditText.getText().toString().trim();
                if (TextUtils.isEmpty(addr)) {
                    UiUtils.showCrouton(getActivity(), R.string.action_empty_address, Style.ALERT);
                    return;
                }

                // The subject doubles as the next screen's title. All collected values go as
                // extras, and the result returns under REQ_ADD_ACTION.
                Intent intent = new Intent(getActivity(),
                        GeneralSubActivity.class);
                intent.putExtra("key_title", subject);
                intent.putExtra("key_class", CreateEventFragment2.class.getName());
                intent.putExtra("addr", addr);
                intent.putExtra("subject", subject);
                intent.putExtra("date", selectDate);
                intent.putExtra("start", startTime);
                intent.putExtra("end", endTime);
                startActivityForResult(intent, REQ_ADD_ACTION);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.radio_button0:
                subTypeLayout1.setVisibility(View.VISIBLE);
                subTypeLayout2.setVisibility(View.GONE);
                subTypeLayout3.setVisibility(View.GONE);

                subjectEditText.setText("");
                subjectEditText.setHint(R.string.event_hint_type1);
                break;
            case R.id.radio_button1:
                subTypeLayout1.setVisibility(View.GONE);
                subTypeLayout2.setVisibility(View.VISIBLE);
                subTypeLayout3.setVisibility(View.GONE);

                subjectEditText.setText("");
                subjectEditText.setHint(R.string.event_hint_type2);
                break;
            case R.id.radio_button2:
                subTypeLayout1.setVisibility(View.GONE);
                subTypeLayout2.setVisibility(View.GONE);
                subTypeLayout3.setVisibility(View.VISIBLE);

                subjectEditText.setText("");
                subjectEditText.setHint(R.string.event_hint_type3);
                break;
            case R.id.radio_button3:
                subTypeLayout1.setVisibility(View.GONE);
                subTypeLayout2.setVisibility(View.GONE);
                subTypeLayout3.setVisibility(View.GONE);

                subjectEditText.setText("");
                subjectEditText.setHint(R.string.event_hint_type4);
                break;
            default:
                break;
        }
    }
}
