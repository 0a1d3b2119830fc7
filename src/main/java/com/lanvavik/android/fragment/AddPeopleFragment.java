/*
 * Shows four ways to add people. Mobile and nickname open an input dialog, and its keyword is
 * passed to SearchPeopleFragment under "mobile" or "nickname". Nearby and contacts open
 * NearbyUserFragment or ConatctPeoplesFragment directly. Every screen opens as GeneralSubActivity
 * with a title under "key_title" and the fragment class name under "key_class".
 */
package com.lanvavik.android.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvavik.android.R;
import com.lanvavik.android.activity.GeneralSubActivity;
import com.lanvavik.android.tools.UiUtils;

public class AddPeopleFragment extends BaseHttpFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_add_people, null);
		
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Listeners are bound here rather than in onCreateView because bindClickEvent reads
		// getView, which only returns the view once onCreateView has returned it.
		super.onViewCreated(view, savedInstanceState);
		
		bindClickEvent();
	}

	private void bindClickEvent(){
		View view=getView();
		// With no view, no listener is bound and the rows do nothing.
		if(view!=null){
			view.findViewById(R.id.add_from_mobile).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The row's id is carried through the dialog so the search knows which field
					// the keyword belongs to.
					showInputDialog(getString(R.string.dlg_input_mobile), R.id.add_from_mobile);
				}
			});
			view.findViewById(R.id.add_from_nickname).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showInputDialog(getString(R.string.dlg_input_nickname), R.id.add_from_nickname);
				}
			});
			view.findViewById(R.id.add_from_nearby).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(getActivity(),GeneralSubActivity.class);
					intent.putExtra("key_title", getString(R.string.add_from_nearby));
					intent.putExtra("key_class", NearbyUserFragment.class.getName());
					UiUtils.startActivity(getActivity(), intent);
				}
			});
			view.findViewById(R.id.add_from_contacts).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(getActivity(),GeneralSubActivity.class);
					intent.putExtra("key_title", getString(R.string.add_from_contacts));
					intent.putExtra("key_class", ConatctPeoplesFragment.class.getName());
					UiUtils.startActivity(getActivity(), intent);
				}
			});
		}
	}
	
	private void switchToSearchPeople(String keyWord,int fromId){
		Intent intent=new Intent(getActivity(),GeneralSubActivity.class);
		intent.putExtra("key_title", getString(R.string.title_search_result));
		intent.putExtra("key_class", SearchPeopleFragment.class.getName());
		// Any id other than add_from_mobile is sent as a nickname search.
		if(fromId==R.id.add_from_mobile){
			intent.putExtra("mobile", keyWord);
		}else{
			intent.putExtra("nickname", keyWord);
		}
		UiUtils.startActivity(getActivity(), intent);
	}
	
	/**
	 * ask for a search keyword, then open the search results
	 */
	private void showInputDialog(String dlgTitle,final int fromId) {
        // A themed dialog without a system title; the layout's own title view shows the prompt
        // instead.
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_input_dialog);
        TextView titleView = (TextView) dialog.findViewById(R.id.title);
        titleView.setText(dlgTitle);
        final EditText dlgEdit = (EditText) dialog.findViewById(R.id.dialog_edit);
        final TextView btnDlgOk = (TextView) dialog.findViewById(R.id.dlg_ok);
        TextView btnDlgCancel = (TextView) dialog.findViewById(R.id.dlg_cancel);

        btnDlgOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is passed as typed, with no trimming or emptiness check, so an empty
                // keyword still opens the results screen.
                String input = dlgEdit.getText().toString();
                // The dialog is dismissed before the new activity starts.
                dialog.dismiss();
                switchToSearchPeople(input, fromId);
            }
        });

        btnDlgCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               dialog.dismiss();
            }
        });
        dialog.show();
    }

}
