/*
 * Shows a month calendar grid above a list of the user's events for that month. Year and month
 * start from today. The previous/next buttons move them with year wrap, rebuild the grid, clear
 * the list and request that month. A successful response replaces the list, is cached as raw text
 * and becomes a date-to-count map that the grid adapter uses to mark days. Cached data is shown
 * first when the view opens. A "login_ok" String event posted on EventBus triggers a fresh
 * request. Tapping a day opens CalendarDayFragment in GeneralSubActivity, and tapping a list item
 * opens EventDetailsActivity.
 */
package com.lanvavik.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavik.android.R;
import com.lanvavik.android.activity.EventDetailsActivity;
import com.lanvavik.android.activity.GeneralSubActivity;
import com.lanvavik.android.adapter.CalendarActionAdapter;
import com.lanvavik.android.adapter.CalendarDateAdapter;
import com.lanvavik.android.cache.HttpRawResponseCache;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.data.CalendarItemEntity;
import com.lanvavik.android.network.response.MyCalendarsEntity;
import com.lanvavik.android.tools.CalendarUnits;
import com.lanvavik.android.tools.D;
import com.lanvavik.android.tools.UiUtils;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的日程界面
 * 上方显示可左右翻月的日历，下方显示日程列表；日历可收起
 * @ClassName: TabCalenderFragment
 */
public class TabCalenderFragment extends BaseRefreshListFragment implements CalendarDateAdapter.CalendarItemClickListener {
	private TextView calendarTitle;
	private TextView btnPullPush;
	private GridView calendarGrid;
	private View topCalendarLayout;
	private CalendarDateAdapter calendarAdapter;
	/**
	 * Year of the month currently shown; prev/next change it only when the month wraps.
	 */
	private int currentYear;
	/**
	 * Month 1–12 as parsed from the "M" pattern; it is also the value sent in act.act_date.
	 */
	private int currentMonth;
	/**
	 * Event count per act_date, built by convertListToMap and handed to the grid adapter.
	 */
	private Map<String, Integer> eventMap;
	/**
	 * Events of the shown month. Prev/next clear it in place, while onHttpSuccess replaces it with
	 * the parsed list.
	 */
	private List<CalendarItemEntity> calendarItemEntities;
	/**
	 * Stays true until a cache hit or a successful response, and decides whether the opening
	 * request shows progress.
	 */
	private boolean firstRequest=true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering in onCreate and unregistering in onDestroy keeps the subscription for the
		// fragment's whole life, not just its view's.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	//用户登陆之后，刷新日历等数据
	public void onEvent(String event){
		if(event.equalsIgnoreCase("login_ok")){
			requestRefresh();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_month_calendars, null);
		btnPullPush = (TextView) view.findViewById(R.id.btn_pull_push);
		topCalendarLayout = view.findViewById(R.id.top_calendar_layout);
		initPullRefreshListView(view);
		// initDate must run before initCalendarView, because updateCalendar builds the grid and
		// title from currentYear and currentMonth.
		calendarItemEntities = loadItemsFromDBCache();
		initDate();
		initCalendarView(view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A month is fetched in a single request with no paging, so pull-up loading stays off.
		pullFromEndEnable(false);
		// Cached events fill the list and mark the grid before the network request, and
		// firstRequest turns false so that request shows no progress.
		if(calendarItemEntities!=null && !calendarItemEntities.isEmpty()){
			firstRequest=false;
			refreshListView(calendarItemEntities);
			eventMap= convertListToMap();
			if(eventMap!=null){
				calendarAdapter.updateCalendarEvent(eventMap);
			}
			requestNetwork(firstRequest);
		}else{
			requestNetwork(firstRequest);
		}
		bindClickEvent();
	}

	private List<CalendarItemEntity> loadItemsFromDBCache() {
		String rawResponse = HttpRawResponseCache.getInstance().getHttpDataResponse(Protocol.ProtocolService.GET_MY_CALENDAR.toString());
        D.loge(rawResponse);
		MyCalendarsEntity entity=new MyCalendarsEntity();
		if (!TextUtils.isEmpty(rawResponse)) {
			entity.parseFromJson(rawResponse);
		}
		return entity.calendarItems;
	}

	private void bindClickEvent(){
		btnPullPush.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(topCalendarLayout.getVisibility()==View.VISIBLE){
					hideTopCalendar();
				}else{
					showTopCalendar();
				}
			}
		});
	}

	/**
	 * The calendar is collapsed and the toggle icon switched to push_down right away in this
	 * method.
	 */
	private void hideTopCalendar(){
		Animation outtoAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f);
		outtoAnimation.setDuration(500);
		outtoAnimation.setInterpolator(new AccelerateInterpolator());
		outtoAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				topCalendarLayout.setVisibility(View.GONE);
				btnPullPush.setBackgroundResource(R.drawable.push_down);
			}
		});
		topCalendarLayout.setVisibility(View.GONE);
		btnPullPush.setBackgroundResource(R.drawable.push_down);
	}

	/**
	 * The calendar is shown and the toggle icon switched to push_up right away in this method.
	 */
	private void showTopCalendar() {
		Animation outtoAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		outtoAnimation.setDuration(500);
		outtoAnimation.setInterpolator(new AccelerateInterpolator());
		outtoAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				topCalendarLayout.setVisibility(View.VISIBLE);
				btnPullPush.setBackgroundResource(R.drawable.push_up);
			}
		});
		topCalendarLayout.setVisibility(View.VISIBLE);
		btnPullPush.setBackgroundResource(R.drawable.push_up);
	}

	@Override
	protected void requestRefresh() {
		// Reloads the month currently shown; there is no page state to reset.
		requestNetwork(false);
	}

	private void initDate() {
		Date date = new Date();
		// "yyyy-M-d" does not pad, so a March date formats its month field as "3", and
		// split("-")[1] parses to 3.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
		String currentDate = sdf.format(date);
		currentYear = Integer.parseInt(currentDate.split("-")[0]);
		currentMonth = Integer.parseInt(currentDate.split("-")[1]);
	}

	private void initCalendarView(View view) {
		calendarGrid = (GridView) view.findViewById(R.id.calander_grid);
		ImageView prevMonth = (ImageView) view.findViewById(R.id.btn_prex_month);
		prevMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stepping back from month 1 gives 0, which becomes month 12 of the previous year.
				int stepMonth = currentMonth - 1;
				int stepYear = currentYear;
				if (stepMonth == 0) {
					stepYear = stepYear - 1;
					stepMonth = 12;
				}
				currentMonth = stepMonth;
				currentYear = stepYear;
				updateCalendar();
				// The old month's events are dropped at once so they do not show while the new
				// request, with progress, is pending.
				calendarItemEntities.clear();
				refreshListView(calendarItemEntities);
				requestNetwork(true);
			}
		});
		ImageView nextMonth = (ImageView) view.findViewById(R.id.btn_next_month);
		nextMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stepping forward from month 12 gives 13, which becomes month 1 of the next year.
				int stepMonth = currentMonth + 1;
				int stepYear = currentYear;
				if (stepMonth > 12) {
					stepMonth = 1;
					stepYear = stepYear + 1;
				}
				currentMonth = stepMonth;
				currentYear = stepYear;
				updateCalendar();
				calendarItemEntities.clear();
				refreshListView(calendarItemEntities);
				requestNetwork(true);
			}
		});
		calendarTitle = (TextView) view.findViewById(R.id.calander_title);
		updateCalendar();
	}

	private void updateCalendar() {
		// Each month gets a new adapter, so the click listener is set again. Day marks are not
		// carried over and come from the next response's updateCalendarEvent.
		CalendarUnits calendarUnits = new CalendarUnits();
		calendarUnits.updateCalendar(currentYear, currentMonth);
		calendarAdapter = new CalendarDateAdapter(getActivity(),
				calendarUnits.getCalendarItems(), calendarUnits.getDaysOfMonth(),
				calendarUnits.getDayOfWeek());
		calendarGrid.setAdapter(calendarAdapter);
		calendarAdapter.setCalendarItemClickListener(this);
		calendarTitle.setText(String.format("%d年%d月", currentYear, currentMonth));
	}

	private void requestNetwork(boolean showProgress) {
		// Always the first day of the month. For example, month 3 gives "<year>-03-01", because
		// %02d pads the month to two digits.
		String actDate=String.format("%d-%02d-01", currentYear,currentMonth);
		// The user id is read when the request is made, so a refresh after login_ok sends the
		// current user's id.
		String userId=UserProfileCache.getInstance().getUid();
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("act.user_id", userId);
		requestParams.put("dateType", "month");
		requestParams.put("act.act_date", actDate);
		requestParams.put("isValid", "0");
		requestHttpPost(Protocol.ProtocolService.GET_MY_CALENDAR,requestParams,null);
		setProgressShown(showProgress);
	}

	private void refreshListView(List<CalendarItemEntity> calendarItems) {
		// Nothing is done once the fragment has no activity or view, since the adapter needs a
		// context and the list.
		if(getActivity()==null || getView()==null){
			return;
		}

		CalendarActionAdapter<CalendarItemEntity> adapter = new CalendarActionAdapter<CalendarItemEntity>(
				getActivity(), R.layout.list_item_calendars, calendarItems);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CalendarItemEntity itemEntity = (CalendarItemEntity) parent
						.getAdapter().getItem(position);
				Intent intent = new Intent(getActivity(),
						EventDetailsActivity.class);
				// The event and its owner are passed as the extras eventId and userId.
				intent.putExtra("eventId", itemEntity.act_id);
				intent.putExtra("userId", itemEntity.user_id);
				UiUtils.startActivity(getActivity(), intent);
			}
		});

	}

	@Override
	protected void onHttpSuccess(Protocol.ProtocolService protocolType, String response) {
		super.onHttpSuccess(protocolType, response);
		// Every successful response handled here is parsed as a calendar response, without
		// checking protocolType.
		MyCalendarsEntity entity = new MyCalendarsEntity();
		entity.parseFromJson(response);
		firstRequest=false;
		// An empty month shows the no-data hint, an empty list and a cleared map so the grid drops
		// its marks. The cache keeps the last non-empty response.
		if(entity.calendarItems.size()==0){
			showNoDatasHint(getString(R.string.no_data_hint));
			refreshListView(new ArrayList<CalendarItemEntity>());
            if(eventMap!=null){
			    eventMap.clear();
            }
			calendarAdapter.updateCalendarEvent(eventMap);
		}else{
			setNoDatasLayoutVisibility(View.GONE);
			// The field is swapped for the parsed list, so later clear() calls act on this new
			// list.
			calendarItemEntities = entity.calendarItems;
			refreshListView(calendarItemEntities);
			eventMap = convertListToMap();
			calendarAdapter.updateCalendarEvent(eventMap);
			HttpRawResponseCache.getInstance().updateHttpResponseCache(
					protocolType.toString(), response);
		}
	}

	/**
	 * Counts events per act_date. Example: three events, two on day A and one on day B, give {A:
	 * 2, B: 1}.
	 */
	private Map<String, Integer> convertListToMap() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (CalendarItemEntity entity : calendarItemEntities) {
			String day = entity.act_date;
			if (map.containsKey(day)) {
				int count = map.get(day);
				map.put(day, count + 1);
			} else {
				map.put(day, 1);
			}
		}
		return map;
	}

	@Override
	public void onCalendarItemClicked(String date, int eventCount) {
		Intent activityIntent=new Intent(getActivity(),GeneralSubActivity.class);
		activityIntent.putExtra("key_title",date);
		activityIntent.putExtra("key_class",CalendarDayFragment.class.getName());
		activityIntent.putExtra("calendar_day",date);
		activityIntent.putExtra("event_count",eventCount);
		UiUtils.startActivity(getActivity(), activityIntent);
	}
}
