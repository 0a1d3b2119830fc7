/*
 * Shows the signed-in user's friend list beneath a header row that opens the instant-messaging
 * conversation list. When the view is created, the list is first filled from the raw
 * GET_MY_FRIENDS response kept in HttpRawResponseCache. The server is then asked again, with a
 * progress indicator only when nothing was cached. Each successful reply is parsed into
 * MyFriendsItem rows, pushed to UserProfileCache and saved back as the raw cache text. Two string
 * events on the default EventBus drive it from outside: one opens the add-people screen, and the
 * other, posted by NearbyUserFragment after a sent request, triggers a quiet reload.
 */
package com.lanvavik.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lanvavik.android.R;
import com.lanvavik.android.activity.GeneralSubActivity;
import com.lanvavik.android.adapter.MyFriendsAdapter;
import com.lanvavik.android.cache.HttpRawResponseCache;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.data.MyFriendsItem;
import com.lanvavik.android.network.response.BaseResponseEntity;
import com.lanvavik.android.network.response.MyFriendsEntity;
import com.lanvavik.android.tools.D;
import com.lanvavik.android.tools.UiUtils;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Style;

import io.rong.imkit.RongIM;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyFriendsFragment extends BaseRefreshListFragment {

    /**
     * Event strings are compared by value in onEvent, so posters must send exactly these texts.
     */
    public static final String EVENT_ADD_PEOPLES = "add_peoples";
    public static final String EVENT_UPDATE_FRIENDS = "update_friends";
    /**
     * Holds the last non-empty list shown, first from the cache and later from the server; an
     * empty reply leaves it unchanged.
     */
    private List<MyFriendsItem> friendItemEntities;
    TextView requestCountView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration must pair with the unregister in onDestroy, or the bus keeps a reference to
        // a destroyed fragment and goes on delivering events to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this for every String posted on the default bus while the fragment is
     * registered; strings other than the two constants are ignored.
     */
    public void onEvent(String event) {

        if (event.equals(EVENT_ADD_PEOPLES)) {
            Intent intent = new Intent(getActivity(), GeneralSubActivity.class);
            intent.putExtra("key_title", getString(R.string.title_add_peoples));
            intent.putExtra("key_class", AddPeopleFragment.class.getName());
            UiUtils.startActivity(getActivity(), intent);
        } else if (event.equals(EVENT_UPDATE_FRIENDS)) {
            // No progress indicator is shown, since the current rows stay visible while the reload
            // runs.
            requestNetwork(false);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Read here, before onViewCreated, so that method can decide whether to show cached rows
        // or a progress indicator.
        friendItemEntities = loadItemsFromDBCache();
        // The header is added before any adapter is set in onViewCreated; older ListView versions
        // refuse addHeaderView after setAdapter.
        addListHeader();
        return view;
    }

    /**
     * Returns the friend rows from the last saved raw response. With no saved text the entity
     * stays unparsed, so the result is whatever an empty MyFriendsEntity holds, and onViewCreated
     * treats both null and empty as no cache.
     */
    private List<MyFriendsItem> loadItemsFromDBCache() {
        String httpResponse = HttpRawResponseCache.getInstance().getHttpDataResponse(Protocol.ProtocolService.GET_MY_FRIENDS.toString());
        D.loge(httpResponse);
        MyFriendsEntity friendsEntity = new MyFriendsEntity();
        if (!TextUtils.isEmpty(httpResponse)) {
            friendsEntity.parseFromJson(httpResponse);
        }
        return friendsEntity.friendItems;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The friend list comes in one request, so loading more from the end of the list is turned
        // off.
        pullFromEndEnable(false);
        if (friendItemEntities != null && !friendItemEntities.isEmpty()) {
            refreshListView(friendItemEntities);
            requestNetwork(false);
        } else {
            requestNetwork(true);
        }
    }

    @Override
    protected void requestRefresh() {
        requestNetwork(false);
    }

    private void addListHeader() {
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.list_conversation_header, null);
        requestCountView = (TextView) headerView.findViewById(R.id.request_count);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RongIM.getInstance() != null)
                    RongIM.getInstance().startConversationList(getActivity());
            }
        });
        listView.addHeaderView(headerView);
    }

    /**
     * Builds the agree request with the requester's id in myself.user_id and the signed-in user's
     * id in friendMember.user_id, the reverse of the order NearbyUserFragment uses when sending a
     * request; the reply is handled in onHttpSuccess as FRIEND_AGREE_ADD.
     */
    public void acceptFriendRequest(int friendId) {
        String uid = UserProfileCache.getInstance().getUid();
        Map<String, String> params = new HashMap<String, String>();
        params.put("myself.user_id", String.valueOf(friendId));
        params.put("friendMember.user_id", uid);
        params.put("friend.friend_status", "1");
        requestHttpPost(Protocol.ProtocolService.FRIEND_AGREE_ADD, params, null);
        setProgressShown(true);
    }

    /**
     * Requests the whole friend list for the signed-in user as one LIST reply, which is handled in
     * onHttpSuccess.
     */
    private void requestNetwork(boolean showProgress) {
        String uid = UserProfileCache.getInstance().getUid();
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", uid);
        params.put("returnType", "LIST");
        requestHttpPost(Protocol.ProtocolService.GET_MY_FRIENDS, params, null);
        setProgressShown(showProgress);
    }

    private void refreshListView(List<MyFriendsItem> friendEntities) {
        // This also runs from network callbacks, which can arrive after the view is gone; without
        // a view nothing is touched, not even UserProfileCache.
        if (getView() != null) {
            UserProfileCache.getInstance().updateMyFriends(friendEntities);
            // A new adapter is built on every refresh rather than updating the old one.
            MyFriendsAdapter<MyFriendsItem> adapter = new MyFriendsAdapter<MyFriendsItem>(getActivity(), R.layout.list_item_friends, friendEntities);
            adapter.setParentFragment(this);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // parent's adapter includes the header, so position counts it; getItem resolves
                    // that position to the friend row.
                    MyFriendsItem itemEntity = (MyFriendsItem) parent.getAdapter().getItem(position);

                    Intent intent = new Intent(getActivity(), GeneralSubActivity.class);
                    intent.putExtra("key_title", getString(R.string.title_user_profile));
                    intent.putExtra("key_class", UserProfileFragment.class.getName());
                    intent.putExtra("frined_id", itemEntity.user_id);
                    intent.putExtra("friend_status", itemEntity.friend_status);
                    intent.putExtra("request_type", itemEntity.jointype);
                    intent.putExtra("frined_num", itemEntity.friendnum);

                    UiUtils.startActivity(getActivity(), intent);
                }
            });

            // This only hides the no-data layout; the empty case is shown by showNoDatasHint in
            // onHttpSuccess.
            if (friendEntities.size() > 0) {
                setNoDatasLayoutVisibility(View.GONE);
            }

        }
    }

    @Override
    protected void onHttpSuccess(Protocol.ProtocolService protocolType, String responseText) {
        super.onHttpSuccess(protocolType, responseText);

        if (protocolType == Protocol.ProtocolService.GET_MY_FRIENDS) {
            MyFriendsEntity data = new MyFriendsEntity();
            data.parseFromJson(responseText);

            // On an empty reply the previous rows and friendItemEntities stay as they were, and
            // only the hint is shown.
            if (data.friendItems.size() == 0) {
                showNoDatasHint(getString(R.string.no_data_hint));
            } else {
                friendItemEntities = data.friendItems;
                refreshListView(friendItemEntities);
            }
            // Saved even when the list is empty, so the next view creation reads an empty cache
            // and requests with a progress indicator.
            HttpRawResponseCache.getInstance().updateHttpResponseCache(protocolType.toString(), responseText);
        }

        if (protocolType == Protocol.ProtocolService.FRIEND_AGREE_ADD) {
            BaseResponseEntity data = new BaseResponseEntity();
            data.parseFromJson(responseText, BaseResponseEntity.FRIEND_AGREE_REQUEST);
            // Only result 1 counts as accepted, and any other value shows the failure crouton; on
            // success the list reloads with progress so the new friend appears.
            if (data.result == 1) {
                UiUtils.showCrouton(getActivity(), R.string.friend_request_finished, Style.CONFIRM);
                requestNetwork(true);
            } else {
                UiUtils.showCrouton(getActivity(), R.string.friend_request_failed, Style.ALERT);
            }
        }
    }
}
