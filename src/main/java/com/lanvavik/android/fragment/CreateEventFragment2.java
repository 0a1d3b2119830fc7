/*
 * Collects the second step of event creation: head count, description, pay type and amount, and
 * photos. On publish it adds the subject, address, date and times from the fragment arguments,
 * plus the current location and user id, and posts them as PUBLISH_ACTION. Each photo from the
 * camera or gallery is scaled into one cache file, shown as the camera layout's background and
 * passed to requestuploadImage. Each ACTION_ADD_IMAGE response appends its URL to a comma list
 * sent with the publish. The shared menuType field decides which context menu is built and how its
 * item ids are read, so a click must set it before openContextMenu.
 */
package com.lanvavik.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanvavik.android.R;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.network.Protocol.ProtocolService;
import com.lanvavik.android.network.response.CreateEventEntity;
import com.lanvavik.android.network.response.UploadImageEntity;
import com.lanvavik.android.tools.D;
import com.lanvavik.android.tools.FileUtils;
import com.lanvavik.android.tools.MapLocationProxy;
import com.lanvavik.android.tools.SystemInfo;
import com.lanvavik.android.tools.UiUtils;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class CreateEventFragment2 extends BaseHttpFragment {

	//接收参数addr、date、start、end、subject
	public static final String KEY_ADDR = "addr";
	public static final String KEY_DATE = "date";
	public static final String KEY_START_TIME = "start";
	public static final String KEY_END_TIME = "end";
	public static final String KEY_SUBJECT = "subject";
	
	/**
	 * Every capture overwrites the same source file and every scaled result overwrites the same
	 * zoom file, so the preview shows only the latest pick.
	 */
	private static final String DEF_CAPTURE_NAME = "imgsource.jpg";
	private static final String DEF_ZOOM_NAME = "imgzoom.jpg";
	
	/**
	 * Both context menus reuse these ids, so an id means a pay type or an image source depending
	 * on menuType.
	 */
	private static final int ITEM1 = Menu.FIRST;
	private static final int ITEM2 = Menu.FIRST + 1;
	private static final int ITEM3 = Menu.FIRST + 2;
	private static final int ITEM4 = Menu.FIRST + 3;
	
	private static final int MENU_TYPE_CHARGE = 100;
	private static final int MENU_TYPE_IMAGE = 101;
	
	private static final boolean IS_FOR_ZHUAN = false;
	
	//0--免费，1--收费，2--AA，3--我付费
	private int payType = 0;
	private TextView btnChargeType;
	private String mImgDir;
	private String mCapturedImg;
	private String mDestPath;
	private EditText peopleEdit;
	private EditText infoEdit;
	private int menuType = 0;
	/**
	 * Holds the last number accepted by the amount dialog and stays 0 until one parses; it is sent
	 * as payamount whatever payType is.
	 */
	private int chargeCount;
	private FrameLayout cameraLayout;
	
	/**
	 * Counts upload responses, not picks, so a photo whose upload never answers does not count
	 * toward the limit.
	 */
	private int imageCount;
	private String uploadedUrl;
	private RadioButton shimingRadioButton;
	
	private final int REQ_CAMERA = 100;
	private final int REQ_GALLERY = 101;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_create_event2, null);
		
		peopleEdit = (EditText)v.findViewById(R.id.people_edit);
		infoEdit = (EditText)v.findViewById(R.id.details_edit);
		
		shimingRadioButton = (RadioButton)v.findViewById(R.id.btn_shiming);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The file names are appended to this directory with no separator added here.
		mImgDir = FileUtils.getFileCachePath(getActivity());
		mCapturedImg = mImgDir + DEF_CAPTURE_NAME;
		// bindClickEvent looks views up through getView(), which returns the inflated root only
		// once onCreateView has returned, so it runs here.
		bindClickEvent();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed picks leave the preview, mDestPath and the uploads unchanged.
		if (Activity.RESULT_OK == resultCode) {
			//手机拍照
			if(requestCode == REQ_CAMERA){
				mDestPath = mImgDir + DEF_ZOOM_NAME;
				//缩放图片
				if(SystemInfo.zoomImageAuto(mCapturedImg, mDestPath, 400)){
					Bitmap bmImg = BitmapFactory.decodeFile(mDestPath);
					if(bmImg != null){
						//设置背景位图
						cameraLayout.setBackground(new BitmapDrawable(getResources(), bmImg));
						//发送网络请求
						requestuploadImage(mDestPath);
					}
				}
			}
			
			//从图库中选择照片
			if(requestCode == REQ_GALLERY){
				// A gallery result with no data intent carries no URI to resolve, so it is
				// ignored.
				if(data == null)
					return;
				Uri selectedImage = data.getData();
				String picturePath = FileUtils.getPickedImagePath(getActivity(), selectedImage);
				mDestPath = mImgDir + DEF_ZOOM_NAME;
				// A null resolved path short-circuits before scaling, so nothing is shown or
				// uploaded.
				if(picturePath != null && SystemInfo.zoomImageAuto(picturePath, mDestPath, 400)){
					Bitmap bmImg = BitmapFactory.decodeFile(mDestPath);
					if(bmImg != null){
						//设置背景位图
						cameraLayout.setBackground(new BitmapDrawable(getResources(), bmImg));
						//发送网络请求
						requestuploadImage(mDestPath);
					}
				}
			}
		}
	}
	
	private void selectImageFromGallery(){
		Intent i = new Intent(
				Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, REQ_GALLERY);
	}
	
	//拍照
	private void selectImageFromCamera(String capturedImg){
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File image = new File(capturedImg);
		// The file URI goes in EXTRA_OUTPUT so the camera app writes the full image to
		// mCapturedImg, which onActivityResult then reads back for scaling.
		Uri imgUri = Uri.fromFile(image);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
		startActivityForResult(intent, REQ_CAMERA);
	}
	
	private void bindClickEvent(){
		View root = getView();
		//添加活动
		root.findViewById(R.id.btn_add).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				reqPublishAction();
			}
		});
		
		//收费类型按钮
		btnChargeType = (TextView)root.findViewById(R.id.charge_btn);
		// Registering lets the tap handler open the menu; a long press opens it too, but then
		// menuType keeps whatever value it last held.
		registerForContextMenu(btnChargeType);
		btnChargeType.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				menuType = MENU_TYPE_CHARGE;
				getActivity().openContextMenu(v);
			}
		});
		
		cameraLayout = (FrameLayout) root.findViewById(R.id.layout_bg_camera);
		registerForContextMenu(cameraLayout);
		cameraLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//上传的图片超过3张后，就不能再次上传
				if(imageCount > 3){
					UiUtils.showCrouton(getActivity(), R.string.image_max_count, Style.ALERT);
					return;
				}
				menuType = MENU_TYPE_IMAGE;
				getActivity().openContextMenu(v);
			}
		});
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		
		// While menuType is still 0, neither branch runs and the menu gets no items.
		if(menuType == MENU_TYPE_CHARGE){
			menu.setHeaderTitle(getString(R.string.select_pay_type));
			menu.add(Menu.NONE, ITEM1, Menu.NONE, getString(R.string.pay_type0));
			menu.add(Menu.NONE, ITEM2, Menu.NONE, getString(R.string.pay_type1));
			menu.add(Menu.NONE, ITEM3, Menu.NONE, getString(R.string.pay_type2));
			menu.add(Menu.NONE, ITEM4, Menu.NONE, getString(R.string.pay_type3));
		}else if(menuType == MENU_TYPE_IMAGE) {
			menu.setHeaderTitle(getString(R.string.title_select_image));
			menu.add(Menu.NONE, ITEM1, Menu.NONE, getString(R.string.select_from_camera));
			menu.add(Menu.NONE, ITEM2, Menu.NONE, getString(R.string.select_from_gallery));
		}
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Any menuType other than MENU_TYPE_IMAGE reads the ids as pay types.
		if(menuType == MENU_TYPE_IMAGE){
			if (item.getItemId() == ITEM1) {
				selectImageFromCamera(mCapturedImg);
			}
			if (item.getItemId() == ITEM2) {
				selectImageFromGallery();
			}
		}else {
			if (item.getItemId() == ITEM1) {
				btnChargeType.setText(R.string.pay_type0);
				payType = 0;
			}
			if (item.getItemId() == ITEM2) {
				btnChargeType.setText(R.string.pay_type1);
				// show returns at once, so payType is set before any amount is typed; cancelling
				// keeps this payType and the earlier chargeCount.
				showInputDialog(getString(R.string.title_input_money), 2);
				payType = 1;
			}
			if (item.getItemId() == ITEM3) {
				btnChargeType.setText(R.string.pay_type2);
				showInputDialog(getString(R.string.title_input_money), 3);
				payType = 2;
			}
			if (item.getItemId() == ITEM4) {
				btnChargeType.setText(R.string.pay_type3);
				showInputDialog(getString(R.string.title_input_money), 4);
				payType = 3;
			}
		}
		return true;
	}
	
	@Override
	protected void onHttpSuccess(ProtocolService protocolType, String json) {
		super.onHttpSuccess(protocolType, json);
		//如果是发布活动的回调
		if(protocolType == ProtocolService.PUBLISH_ACTION){
			CreateEventEntity cee = new CreateEventEntity();
			cee.parseFromJson(json);
			if(cee.success){
				//创建活动成功
				UiUtils.showCrouton(getActivity(), "活动发布成功", Style.CONFIRM);
				// The result is set before finishing so the launching activity receives RESULT_OK.
				getActivity().setResult(Activity.RESULT_OK);
				finishAfterCrouton();
			}else {
				//创建活动失败
				UiUtils.showCrouton(getActivity(), "活动发布失败", Style.ALERT);
			}
		}
	}
	
	@Override
	protected void onHttpSuccess(ProtocolService urlType, Object objResp) {
		super.onHttpSuccess(urlType, objResp);
		if(urlType == ProtocolService.ACTION_ADD_IMAGE){
			UploadImageEntity uie = (UploadImageEntity)objResp;
			// The first URL "a" becomes "a"; a second "b" makes "a,b".
			if(TextUtils.isEmpty(uploadedUrl)){
				uploadedUrl = uie.image_url;
			}else {
				uploadedUrl = uploadedUrl + "," + uie.image_url;
			}
			imageCount += 1;
			D.loge("image_url:" + uploadedUrl);
		}
	}
	
	private void showInputDialog(String dlgTitle, final int menuId) {
		final Dialog dialog = new Dialog(getActivity(), R.style.DialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_input_dialog);
		
		TextView title = (TextView)dialog.findViewById(R.id.title);
		title.setText(dlgTitle);
		
		final EditText dlgEdit = (EditText)dialog.findViewById(R.id.dialog_edit);
		// Number input limits typing to digits, yet parseInt still fails on an empty field or a
		// value above 2147483647, and then the handler returns.
		dlgEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		TextView btnDlgOk = (TextView)dialog.findViewById(R.id.dlg_ok);
		TextView btnDlgCancel = (TextView)dialog.findViewById(R.id.dlg_cancel);
		
		btnDlgOk.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String strEditInput = dlgEdit.getText().toString();
				// Dismissing before parsing closes the dialog even when the input is rejected,
				// leaving the label set by the menu.
				dialog.dismiss();
				try {
					chargeCount = Integer.parseInt(strEditInput);
				} catch (NumberFormatException e) {
					//输入为空或不是有效数字
					return;
				}
				if(menuId == 2){
					// An input of 50 shows "收费(50)"; menuId follows the order of the pay type
					// items, 2 to 4.
					btnChargeType.setText(String.format("%s(%s)", "收费",  strEditInput));
				}
				if(menuId == 3){
					btnChargeType.setText(String.format("%s(%s)", "AA",  strEditInput));
				}
				if(menuId == 4){
					btnChargeType.setText(String.format("%s(%s)", "我付费",  strEditInput));
				}
			}
		});
		
		btnDlgCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	private void reqPublishAction() {
		// getArguments() must be non-null here; a missing key yields null, which String.format
		// below prints as "null".
		String subject = getArguments().getString(KEY_SUBJECT);
		String addr = getArguments().getString(KEY_ADDR);
		String date = getArguments().getString(KEY_DATE);
		String startTime = getArguments().getString(KEY_START_TIME);
		String endTime = getArguments().getString(KEY_END_TIME);
		
		Editable peopleEditable = peopleEdit.getEditableText();
		String peopleCount = peopleEditable.toString();		//活动人数
		
		Editable infoEditable = infoEdit.getEditableText();
		String infoDetail = infoEditable.toString();		//活动信息
		
		// Location is read at publish time, not when the screen opened.
		String lat = String.valueOf(MapLocationProxy.getInstance().getGeoLat());
		String lng = String.valueOf(MapLocationProxy.getInstance().getGeoLng());
		String userId = UserProfileCache.getInstance().getUid();
		
		Map<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("act.user_id", userId);				//发起人
		mapParams.put("act.subject", subject);				//活动主题
		mapParams.put("act.address", addr);					//活动地点
		mapParams.put("act.info", infoDetail);				//活动详细信息
		mapParams.put("act.label", infoDetail);				//活动标签
		
		// When checked the key is fixed; otherwise nextInt(20) gives 0 to 19, plus 1 gives 1 to
		// 20, plus 2200 gives 2201 to 2220.
		if(shimingRadioButton.isChecked()){
			mapParams.put("act.key", "1111");
		}else {
			int number = new SecureRandom().nextInt(20) + 1;
			mapParams.put("act.key", String.valueOf(number + 2200));	//活动暗号
		}
		
		mapParams.put("act.paytype", String.valueOf(payType));				//付费类型 0: 免费，1: 收费，2: AA，3: 我付费.
		mapParams.put("act.payamount", String.valueOf(chargeCount));		//付费金额
		mapParams.put("act.scale", peopleCount);							//活动规模
		// image_url is left out entirely until at least one upload has succeeded.
		if(!TextUtils.isEmpty(uploadedUrl)){
			mapParams.put("act.image_url", uploadedUrl);						//图片地址
		}
		mapParams.put("act.lat", lat);										//纬度
		mapParams.put("act.lon", lng);										//经度			
		mapParams.put("act.expenses", "123");								//默认装备费用
		// A date D with start time T becomes "D T:00", so the times are expected without seconds.
		mapParams.put("act.act_date", String.format("%s %s:00", date, startTime));			//活动时间
		mapParams.put("act.join_date", String.format("%s %s:00", date, endTime));			//参加活动截止时间
		mapParams.put("act.cre_date", String.format("%s %s:00", date, startTime));			//创建时间
		mapParams.put("act.end_date", date);								//活动结束时间
		
		requestHttpPost(ProtocolService.PUBLISH_ACTION, mapParams, null);
		
		// The reply comes back through onHttpSuccess(ProtocolService, String) under
		// PUBLISH_ACTION.
		setProgressShown(true);
	}
}
