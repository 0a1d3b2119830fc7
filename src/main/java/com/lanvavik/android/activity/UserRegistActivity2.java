/*
 * Runs the second registration step: it collects a nickname, an avatar, a career, gender,
 * interests, specialty and province/city, then posts them with the cached mobile, password, token
 * and coordinates to USER_UPDATE_PROFILE. To get the avatar, the user picks camera or gallery from
 * a context menu; the image is resized into the cache directory, cropped by the CropImage screen
 * and uploaded, and the ACTION_ADD_IMAGE reply stores its URL in uploadedUrl, which registration
 * requires. onCreate first posts a coordinates-only update to the same service, and the submitted
 * flag keeps that reply from being read as the registration result. On success the profile is
 * cached and saved to preferences, "login_ok" is posted on EventBus, and the main screen replaces
 * this one.
 */
package com.lanvavik.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvavik.android.CCTXPriApplication;
import com.lanvavik.android.R;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.fragment.ProfessionsFragment;
import com.lanvavik.android.network.Protocol.ProtocolService;
import com.lanvavik.android.network.response.BaseResponseEntity;
import com.lanvavik.android.network.response.UploadImageEntity;
import com.lanvavik.android.tools.CityManager;
import com.lanvavik.android.tools.D;
import com.lanvavik.android.tools.FileUtils;
import com.lanvavik.android.tools.MapLocationProxy;
import com.lanvavik.android.tools.PreferenceSettings;
import com.lanvavik.android.tools.PreferenceSettings.SettingsField;
import com.lanvavik.android.tools.SystemInfo;
import com.lanvavik.android.tools.UiUtils;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Style;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserRegistActivity2 extends BaseHttpActivity {
	
	/**
	 * Context menu item ids: ITEM1 is the camera choice and ITEM2 the gallery choice, matched in
	 * onContextItemSelected.
	 */
	private static final int ITEM1 = 1;
	private static final int ITEM2 = 2;
	/**
	 * Request codes that onActivityResult uses to tell apart the camera, gallery, crop and career
	 * results, so each must be distinct.
	 */
	private final int REQ_CAMERA = 100;
	private final int REQ_GALLERY = 101;
	private final int REQ_CROP_3RD = 103;
	private final int REQ_CAREER = 104;
	
	/**
	 * Both files are written into mImgDir. Every camera shot overwrites the capture file and every
	 * resize overwrites the zoom file.
	 */
	private static final String DEF_ZOOM_NAME = "imgzoom.jpg";
	private static final String DEF_CAPTURE_NAME = "imgsource.jpg";
	private ImageView imageView;
	private String mImgDir;
	private String mCapturedImg;
	/**
	 * Path of the resized copy that is handed to the cropper.
	 */
	private String mDestPath;
	
	private ArrayAdapter<String> provinceAdapter;
	private ArrayAdapter<String> cityAdapter;
	/**
	 * Set by the spinner listeners and joined into member.city by requestUserRegist.
	 */
	private String selProvince;
	private String selCity;
	
	private String nickName;
	/**
	 * Stays null until an ACTION_ADD_IMAGE reply arrives. requestUserRegist refuses to post while
	 * it is empty.
	 */
	private String uploadedUrl;
	private String career;
	private TextView careerView;
	/**
	 * Becomes true once the full registration post is sent. Until then, USER_UPDATE_PROFILE
	 * replies are ignored.
	 */
	private boolean submitted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_regist2);
		// No later call in this class changes this result, so the caller receives RESULT_CANCELED
		// however this screen closes.
		setResult(RESULT_CANCELED);
		setActionBarTitle(getString(R.string.title_user_regist2));
		mImgDir = FileUtils.getFileCachePath(mContext);
		// The file name is appended directly to the cache path; no separator is added here.
		mCapturedImg = mImgDir + DEF_CAPTURE_NAME; 
		bindClickEvent();
		String userId = UserProfileCache.getInstance().getUid();
		// Sends coordinates before the user has entered anything. The reply is dropped because
		// submitted is still false.
		updateUserGPS(userId);
	}
	
	/**
	 * Sends only the user id and current coordinates, through the same USER_UPDATE_PROFILE service
	 * as the final registration post. Its reply reaches onHttpSuccess under that same type, where
	 * it is passed over until the final post has been sent.
	 */
	private void updateUserGPS(String userId) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("member.token", UserProfileCache.getInstance().getToken());
		parameters.put("member.user_id", userId);
		parameters.put("member.lat", String.valueOf(MapLocationProxy.getInstance().getGeoLat()));
		parameters.put("member.lon", String.valueOf(MapLocationProxy.getInstance().getGeoLng()));
		requestHttpPost(ProtocolService.USER_UPDATE_PROFILE, parameters, null);
		setProgressShown(false);
	}
	
	private void bindClickEvent() {
		TextView btnRegist = (TextView) findViewById(R.id.btn_regist);
		btnRegist.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Validation runs first and may only show a message. The keyboard is hidden either
				// way.
				requestUserRegist();
				SystemInfo.hideIME(v);
			}
		});
		
		careerView = (TextView) findViewById(R.id.user_career);
		careerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserRegistActivity2.this, GeneralSubActivity.class);
				intent.putExtra("key_title", getString(R.string.title_select_career));
				intent.putExtra("key_class", ProfessionsFragment.class.getName());
				// The career picker's answer comes back to onActivityResult under REQ_CAREER in
				// the "selected_career" extra.
				UiUtils.startActivityForResult(UserRegistActivity2.this, intent, REQ_CAREER);
			}
		});
		
		imageView = (ImageView) findViewById(R.id.user_avatar);
		// Registering the avatar and also opening the menu on click lets a plain tap, not only a
		// long press, offer camera or gallery.
		registerForContextMenu(imageView);
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openContextMenu(v);
			}
		});
		
		final List<String> provinces = CityManager.getInstance(mContext).getProSet();
		
		provinceAdapter= new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, provinces);
		provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner sProvince = (Spinner) findViewById(R.id.spinner_province);
		sProvince.setAdapter(provinceAdapter);
		// Android reports the initial selection to the listener after layout, so selProvince and
		// the city spinner are filled without any user action.
		sProvince.setSelection(0);
		sProvince.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				((TextView) view).setGravity(Gravity.CENTER);
				selProvince = provinces.get(position);
				// The city list is fetched with the province's index in getProSet's list, not with
				// its name.
				updateCityAdapter(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Builds a new adapter and listener for each province change. The listener captures this
	 * call's list, so selCity always indexes the current province's cities.
	 */
	private void updateCityAdapter(int index) {
		final List<String> cities = CityManager.getInstance(mContext).getCitSet(index);
		cityAdapter = new ArrayAdapter<String>(mContext,
				android.R.layout.simple_spinner_item, cities);
		cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cityAdapter.notifyDataSetChanged();
		Spinner sCity = (Spinner) findViewById(R.id.spinner_city);
		sCity.setAdapter(cityAdapter);
		// Resetting to the first city means selCity follows a province change once the listener
		// reports the new selection.
		sCity.setSelection(0);
		sCity.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				((TextView)view).setGravity(Gravity.CENTER);
				selCity = cities.get(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// The avatar and the dialog's OK button share this menu. Its item ids decide camera or
		// gallery in onContextItemSelected.
		menu.setHeaderTitle(getString(R.string.title_select_image));
		menu.add(Menu.NONE, ITEM1, Menu.NONE, getString(R.string.select_from_camera));
		menu.add(Menu.NONE, ITEM2, Menu.NONE, getString(R.string.select_from_gallery));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = false;
		if(item.getItemId() == ITEM1) {
			selectImageFromCamera(mCapturedImg);
			ret = true;
		} else if(item.getItemId() == ITEM2) {
			selectImageFromGallery();
			ret = true;
		} else {
			// Items other than the two built here fall through to the default handling.
			ret = super.onContextItemSelected(item);
		}
		return ret;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled. A cancelled camera, gallery, crop or career screen leaves all
		// state as it was.
		if (resultCode == RESULT_OK) {
			if(requestCode == REQ_CAMERA) {
				// The camera wrote its full image to mCapturedImg through EXTRA_OUTPUT, so the
				// intent data is not read here. The crop starts only if zoomImageAuto reports
				// success.
				mDestPath =  mImgDir + DEF_ZOOM_NAME;
				if(SystemInfo.zoomImageAuto(mCapturedImg, mDestPath, 800)) {
					runCropImage(mDestPath, 300, 300);
				}
			} else if(requestCode == REQ_GALLERY) {
				// A gallery result without data ends here with nothing changed.
				if(data == null) {
					return;
				}
				Uri selectedImage = data.getData();
				// The content URI is resolved to a file path through the MediaStore DATA column,
				// because zoomImageAuto works on paths.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
				mDestPath =  mImgDir + DEF_ZOOM_NAME;
				if(SystemInfo.zoomImageAuto(picturePath, mDestPath, 800)) {
					runCropImage(mDestPath, 300, 300);
				}
			} else if(requestCode == REQ_CROP_3RD) {
				// The cropper returns the saved file path in "image-path". A missing path shows a
				// crop-failure alert.
				String path = data.getStringExtra("image-path");
				if(path == null) {
					UiUtils.showCrouton(this, R.string.failed_crop_image, Style.ALERT);
				} else {
					Bitmap bitmap = BitmapFactory.decodeFile(path);
					// If the cropped file cannot be decoded, both the preview and the upload are
					// skipped.
					if(bitmap != null) {
						imageView.setImageBitmap(bitmap);
						// 上传图片
						requestuploadImage(path);
					}
				}
			} else if(requestCode == REQ_CAREER) {
				// The chosen career is kept for the post and shown on the career view.
				career = data.getStringExtra("selected_career");
				D.loge(career);
				careerView.setText(career);
			}
		}		
	}
	
	private void selectImageFromGallery() {
		// ACTION_PICK on the external images URI; the result carries a content URI that
		// onActivityResult resolves.
		Intent galleryIntent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(galleryIntent, REQ_GALLERY);
	}
	
	private void selectImageFromCamera(String path) {
		Intent cameraIntent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		File file = new File(path);
		Uri outputUri = Uri.fromFile(file);
		// EXTRA_OUTPUT makes the camera app save the picture at mCapturedImg, where REQ_CAMERA
		// handling reads it back.
		cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outputUri);
		startActivityForResult(cameraIntent, REQ_CAMERA);
	}
	
	/**
	 * Starts CropImage on the resized file. aspectX and aspectY of 2 and 2 give a square frame,
	 * and outputx by outputy sets the output size (300 by 300 from both callers). The result
	 * returns under REQ_CROP_3RD.
	 */
	private void runCropImage(String filePath, int outputx, int outputy) {
		Intent i = new Intent(mContext, CropImage.class); 
		i.putExtra("image-path", filePath);
		i.putExtra("scale", true);
		i.putExtra("aspectX", 2);
		i.putExtra("aspectY", 2);
		i.putExtra("outputX", outputx);
		i.putExtra("outputY", outputy);
		startActivityForResult(i, REQ_CROP_3RD);
	}
	
	/**
	 * Checks run in this order: nickname, uploaded avatar URL, career, specialty. The first
	 * failure shows its message and returns without posting. Interests are optional.
	 */
	private void requestUserRegist() {
		String mobile = UserProfileCache.getInstance().getMobile();
		String userPwd = UserProfileCache.getInstance().getPwd();
		String userId = UserProfileCache.getInstance().getUid();
		RadioButton radioMale = (RadioButton) findViewById(R.id.btn_male);
		EditText  editName = (EditText) findViewById(R.id.nick_name);
		nickName = editName.getText().toString().trim();
		if(TextUtils.isEmpty(nickName)) {
			UiUtils.showCrouton(this, R.string.input_yout_nickname, Style.ALERT);
			return;
		}
		
		// A dialog is shown instead of an alert. This also happens when an avatar was chosen but
		// its upload reply has not arrived yet.
		if(TextUtils.isEmpty(uploadedUrl)) {
			// 没有上传头像
			showNeedImgInfoDialog();
			return;
		}
		
		if(TextUtils.isEmpty(career)) {
			UiUtils.showCrouton(this, R.string.select_your_career, Style.ALERT);
			return;
		}
		
		EditText textInteresting = (EditText) findViewById(R.id.interesting_edit);
		String interesting = textInteresting.getText().toString().trim();
		
		// "2" is sent unless the male button is checked, which sends "1".
		String gender = "2";
		if(radioMale.isChecked()) {
			gender = "1";
		}
		EditText textSpecialty = (EditText) findViewById(R.id.resource);
		String specialtyString = textSpecialty.getText().toString().trim();
		if(TextUtils.isEmpty(specialtyString)) {
			UiUtils.showCrouton(this, R.string.input_your_specialty_info, Style.ALERT);
			return;
		}
		// Province X with city X gives "X"; province X with city Y gives "X.Y". The comparison
		// ignores case.
		String city = selProvince;
		if(!city.equalsIgnoreCase(selCity)) {
			city += ("." + selCity);	// 如果不是相同名城市才取交集的名字
		}
		// USER_UPDATE_PROFILE
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("member.mobile", mobile);
		parameters.put("member.password", userPwd);
		parameters.put("member.token", UserProfileCache.getInstance().getToken());
		parameters.put("member.user_id", userId);
		parameters.put("member.nikename", nickName);
		parameters.put("member.personallable", interesting);
		parameters.put("member.gender", gender);
		parameters.put("member.city", city);
		parameters.put("member.specialty_info", specialtyString);
		parameters.put("member.profession", career);
		parameters.put("member.lat", String.valueOf(MapLocationProxy.getInstance().getGeoLat()));
		parameters.put("member.lon", String.valueOf(MapLocationProxy.getInstance().getGeoLng()));
		if(TextUtils.isEmpty(uploadedUrl)) {
			uploadedUrl = "";
		}
		parameters.put("member.image_url", uploadedUrl);
		
		// Set before posting, so that onHttpSuccess treats USER_UPDATE_PROFILE replies from now on
		// as the registration result.
		submitted = true;
		requestHttpPost(ProtocolService.USER_UPDATE_PROFILE, parameters, null);
	}
	
	@Override
	protected void onHttpSuccess(ProtocolService urlType, String response) {
		super.onHttpSuccess(urlType, response);
		// The coordinates update and the registration share this service type, and only the
		// submitted flag tells their replies apart.
		if(urlType == ProtocolService.USER_UPDATE_PROFILE && submitted) {
			BaseResponseEntity entity = new BaseResponseEntity();
			entity.parseFromJson(response, BaseResponseEntity.MEMBER_UPDATE);
			// Only result 1 counts as success. Any other value keeps the user here with the form
			// intact so they can submit again.
			if(entity.result == 1) {
				// 更新昵称和头像地址到缓存区
				UserProfileCache.getInstance().setNikename(nickName);
				UserProfileCache.getInstance().setImageUrl(uploadedUrl);
				PreferenceSettings.setSettingString(mContext, SettingsField.USER_NAME, nickName);
				// 登录成功，保存个人信息
				PreferenceSettings.setSettingString(mContext, SettingsField.IMAGE_URL, uploadedUrl);
				PreferenceSettings.setSettingString(mContext, SettingsField.USER_ID, UserProfileCache.getInstance().getUid());
				PreferenceSettings.setSettingString(mContext, SettingsField.USER_MOBILE, UserProfileCache.getInstance().getMobile());

				// 更新Token,发布事件
				CCTXPriApplication.getApplication().requestUserToken();
				EventBus.getDefault().post("login_ok");
				// 打开主页面
				Intent it = new Intent(mContext, YouKongMainActivity.class);
				UiUtils.startActivity(this, it);
				// Finishing removes this screen, so Back from the main screen does not return to
				// registration.
				finish();
			} else {
				 UiUtils.showCrouton(this, R.string.error_update_profile, Style.ALERT);
			}
		}
	}
	
	@Override
	protected void onHttpSuccess(ProtocolService urlType, Object object) {
		super.onHttpSuccess(urlType, object);
		if(urlType == ProtocolService.ACTION_ADD_IMAGE) {
			// The object overload receives the already-parsed entity. For ACTION_ADD_IMAGE it is
			// cast to UploadImageEntity, and its URL unlocks registration.
			UploadImageEntity entity = (UploadImageEntity) object;
			uploadedUrl = entity.image_url;
			D.loge("image_url:" + uploadedUrl);
		}
	}
	
	/**
	 * Prompts for an avatar. OK dismisses the dialog and opens the avatar's camera/gallery menu,
	 * just as tapping the avatar does.
	 */
	private void showNeedImgInfoDialog() {
		final Dialog dialog = new Dialog(mContext, R.style.DialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_info_dialog);

		((TextView) dialog.findViewById(R.id.title))
				.setText(R.string.dialog_title);

		((TextView) dialog.findViewById(R.id.dialog_message))
				.setText("选择自己头像提高颜值");
		
		TextView btnOk = (TextView) dialog.findViewById(R.id.dlg_ok);
		// The OK button is registered for the context menu too, so a long press on it also shows
		// the camera/gallery menu.
		registerForContextMenu(btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				openContextMenu(imageView);
			}
		});
		
		dialog.show();
	}
}
