/*
 * Lists phone numbers stored in the device contacts. onCreateView inflates a shared list layout.
 * onViewCreated loads the contacts synchronously with getPeopleInPhone and hands them to
 * ConatctPeoplesAdapter. Entries are deduplicated by name plus number through
 * ContactPeopleItem.equals.
 */
package com.lanvavik.android.fragment;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanvavik.android.R;
import com.lanvavik.android.adapter.ConatctPeoplesAdapter;

import java.util.ArrayList;
import java.util.List;

public class ConatctPeoplesFragment extends BaseHttpFragment {
    ListView listView;
    List<ContactPeopleItem> peoples;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_common_list, null);
        listView = (ListView) view.findViewById(R.id.common_list);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        peoples = getPeopleInPhone();
        ConatctPeoplesAdapter<ContactPeopleItem> adapter =
                new ConatctPeoplesAdapter<ContactPeopleItem>(getActivity(), peoples);
        listView.setAdapter(adapter);
    }

    /**
     * 通过ContentProvider获得通讯录列表数据
     */
    private List<ContactPeopleItem> getPeopleInPhone() {
        List<ContactPeopleItem> list = new ArrayList<ContactPeopleItem>();
        ContentResolver resolver = getActivity().getContentResolver();
        // Queries the phone-number data table, which has one row per number, with all columns and
        // ordered by the sort_key column. A contact with two numbers therefore yields two items.
        Cursor cursor = resolver
                .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, "sort_key");

        while (cursor.moveToNext()) {
            ContactPeopleItem item = new ContactPeopleItem();
            // 取得联系人名字
            int indexPeopleName = cursor
                    .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            int indexPhoneNum = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            String phoneNum = cursor.getString(indexPhoneNum);
            // Null, empty or short numbers are skipped. "12345" has fewer than 11 characters and
            // is dropped, while "138 0000 0000" has 13 characters including spaces and is kept.
            if (TextUtils.isEmpty(phoneNum) || phoneNum.length() < 11) {
                continue;
            }

            String peopleName = cursor.getString(indexPeopleName);
            item.contactName = peopleName;
            item.contactMobile = phoneNum;
            // contains walks the list with equals, so only exact name-and-number repeats are
            // dropped, at a cost quadratic in the number of rows.
            if (!list.contains(item)) {
                list.add(item);
            }
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }

    /**
     * equals and hashCode agree: equal names and numbers give the same joined string and hence the
     * same hash. A null field joins as "null".
     */
    public class ContactPeopleItem {
        public String contactName;
        public String contactMobile;

        @Override
        public boolean equals(Object o) {
            return o instanceof ContactPeopleItem
                    && TextUtils.equals(contactName, ((ContactPeopleItem) o).contactName)
                    && TextUtils.equals(contactMobile, ((ContactPeopleItem) o).contactMobile);
        }

        @Override
        public int hashCode() {
            return (contactName + "/" + contactMobile).hashCode();
        }
    }
}
