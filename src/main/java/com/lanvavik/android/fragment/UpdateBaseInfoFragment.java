/*
 * Lets the user edit their profile: avatar, nickname, signature, age, gender and province/city.
 * The avatar comes from the camera or gallery through a context menu. It is scaled into a working
 * file, cropped by the CropImage activity to 300x300, shown, and handed to requestuploadImage; an
 * ACTION_ADD_IMAGE success stores the returned image_url in uploadedUrl. Picking a province
 * rebuilds the city spinner. Submit reads the form, falls back to the cached image URL and posts
 * USER_UPDATE_PROFILE. When the result is 1, it sets RESULT_OK on the activity and writes the new
 * image URL and nickname to the cache and preferences.
 */
package com.lanvavik.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvavik.android.R;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.response.BaseResponseEntity;
import com.lanvavik.android.network.response.UploadImageEntity;
import com.lanvavik.android.network.response.UserProfileEntity;
import com.lanvavik.android.tools.CityManager;
import com.lanvavik.android.tools.D;
import com.lanvavik.android.tools.FileUtils;
import com.lanvavik.android.tools.PreferenceSettings;
import com.lanvavik.android.tools.SystemInfo;
import com.lanvavik.android.tools.UiUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.keyboardsurfer.android.widget.crouton.Style;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateBaseInfoFragment extends BaseHttpFragment {
	
	private static final String DEF_CAPTURE_NAME = "imgsource.jpg";
	private static final String DEF_ZOOM_NAME = "imgzoom.jpg";
	/**
	 * Item ids for the two avatar-source entries in the context menu built in onCreateContextMenu.
	 */
	private static final int ITEM1 = Menu.FIRST;
	private static final int ITEM2 = Menu.FIRST + 1;
	/**
	 * Request codes that onActivityResult uses to tell camera, gallery and crop results apart.
	 */
	private final int REQ_CAMERA = 100;
	private final int REQ_GALLERY = 101;
	private final int REQ_CROP_3RD = 103;
	
	private ArrayAdapter<String> provinceAdapter; 
	private ArrayAdapter<String> cityAdapter;
	/**
	 * Fixed file the camera writes into; built in onViewCreated from the cache directory.
	 */
	private String mCapturedImg;
	/**
	 * Scaled copy of the picked or captured image that is handed to the crop activity.
	 */
	private String mDestPath;
	private String mImgDir;
	private ImageView imageView;
	private String selProvince , selCity;
	/**
	 * Server URL of the newly uploaded avatar; stays empty until an upload succeeds.
	 */
	private String uploadedUrl;
	/**
	 * Kept from the last submit so the success handler can store it in the cache and preferences.
	 */
	private String nickName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_edit_baseinfo, null);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// mImgDir must be set before the capture path is built and before any picker starts,
		// because every image path is built on it.
		mImgDir = FileUtils.getFileCachePath(getActivity());
		mCapturedImg = mImgDir + DEF_CAPTURE_NAME;
		
		// getView() is already non-null here, so refreshView and bindClickEvent can look up child
		// views.
		refreshView();
		bindClickEvent();
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(getString(R.string.title_select_image));
		menu.add(Menu.NONE, ITEM1, Menu.NONE, getString(R.string.select_from_camera));
		menu.add(Menu.NONE, ITEM2, Menu.NONE, getString(R.string.select_from_gallery));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;
		// ITEM1 opens the camera and ITEM2 the gallery; other items go to the superclass.
		if (item.getItemId() == ITEM1) {
			selectImageFromCamera(mCapturedImg);
		} else if (item.getItemId() == ITEM2) {
			selectImageFromGallery();
		} else {
			ret = super.onContextItemSelected(item);
		}
		return ret;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// A camera result carries no data to read; the photo is already at mCapturedImg
			// because of EXTRA_OUTPUT.
			if (requestCode == REQ_CAMERA) {
				// 照相
				mDestPath = mImgDir + DEF_ZOOM_NAME;
				// Scales the capture into mDestPath and returns true on success; cropping only
				// starts when this succeeds.
				boolean result = SystemInfo.zoomImageAuto(mCapturedImg, mDestPath, 800);
				if(result){
					runCropImage(mDestPath, 300, 300);
				}
			}
			if (requestCode == REQ_GALLERY && data != null) {
				// 相册
		        // Get the Uri of the selected file 
		        Uri uri = data.getData();
		        // Resolves the content Uri to a file path; a null path short-circuits the check
		        // below, so no crop starts.
		        String filePath = FileUtils.getPickedImagePath(getActivity(), uri);
		        mDestPath = mImgDir + DEF_ZOOM_NAME;
		        boolean result = filePath != null && SystemInfo.zoomImageAuto(filePath, mDestPath, 800);
		        if(result){
		        	runCropImage(mDestPath, 300, 300);
		        }
		        
			} else if (requestCode == REQ_CROP_3RD) {
				// CropImage reports the cropped file under "image-path"; a null path means the
				// crop failed.
				String imgPath = data.getStringExtra("image-path");
				if(imgPath == null){
					UiUtils.showCrouton(getActivity(), R.string.failed_crop_image, Style.ALERT);
				}else{
					Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
					// The image is shown and uploaded only when the file decodes to a bitmap.
					if (bitmap != null) {
			            imageView.setImageBitmap(bitmap);
			            requestuploadImage(imgPath);
			        }
				}
			}
		}
	}
	
	/**
	 * Opens the gallery to pick an image
	 */
	private void selectImageFromGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		startActivityForResult(intent, REQ_GALLERY);
	}
	
	/**
	 * Starts android build-in image capture
	 */
	private void selectImageFromCamera(String path) {

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		File file = new File(path);
		// EXTRA_OUTPUT makes the camera write the full image to this file instead of returning a
		// thumbnail in the result intent.
		Uri outputFileUri = Uri.fromFile(file);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

		startActivityForResult(intent, REQ_CAMERA);
	}
	
	private void runCropImage(String path, int width, int height) {

		Intent intent = new Intent(getActivity(), CropImage.class);

		intent.putExtra("image-path", path);
		intent.putExtra("scale", true);

		// Equal aspect values ask for a square crop, which is then saved at width x height
		// (300x300 from both callers).
		intent.putExtra("aspectX", 2);
		intent.putExtra("aspectY", 2);
		
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);

		startActivityForResult(intent, REQ_CROP_3RD);
	}
	
	private void bindClickEvent(){
		View rootView = getView();
		// Registering the avatar layout and opening the menu on click shows the camera/gallery
		// choice on a normal tap, not only on a long press.
		FrameLayout avatarLayout = (FrameLayout)rootView.findViewById(R.id.layout_avatar);
        registerForContextMenu(avatarLayout);
        avatarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().openContextMenu(v);
			}});
        
        TextView btnSubmit = (TextView)rootView.findViewById(R.id.btn_modify);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestUpdateProfile();
			}});
        
        // The province list is captured as final so the listener can map a position back to its
        // name.
        final List<String> provinces = CityManager.getInstance(getActivity()).getProSet();
        provinceAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, provinces);
        provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner provinceSpinner = (Spinner)rootView.findViewById(R.id.spinner_province);
        provinceSpinner.setAdapter(provinceAdapter);
        // Selecting index 0 lets the spinner report that province when it is laid out, which in
        // turn fills the city spinner.
        provinceSpinner.setSelection(0); //default province index
        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// simple_spinner_item inflates a TextView, so the selected view can be cast and
				// its text centred.
				TextView tv = (TextView) view;
				tv.setGravity(Gravity.CENTER);
				
				// selProvince stays null until this listener fires at least once.
				selProvince = provinces.get(position);
				updateCityAdapter(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}});
    }
	
	private void updateCityAdapter(int position){
		View rootView = getView();
		if(rootView == null){
			return;
		}
		
		
		// Builds a new adapter over the cities of the province at this position each time the
		// province changes.
		final List<String> cities = CityManager.getInstance(getActivity()).getCitSet(position);
        cityAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, cities);
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cityAdapter.notifyDataSetChanged();
        
        Spinner citySpinner = (Spinner)rootView.findViewById(R.id.spinner_city);
        // When the province has a single city entry, the city spinner is hidden and that entry is
        // sent as the city.
        if(cities.size() == 1){
        	citySpinner.setVisibility(View.GONE);
        }else{
        	citySpinner.setVisibility(View.VISIBLE);
        }
        citySpinner.setAdapter(cityAdapter);
        // A hidden spinner reports no pick, so the first city is taken until one is picked.
        selCity = cities.get(0);
        citySpinner.setSelection(0); //default city index
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tv = (TextView) view;
				tv.setGravity(Gravity.CENTER);
				
				selCity = cities.get(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}});
	}
	
	private void refreshView(){
		View rootView = getView();
		imageView = (ImageView)rootView.findViewById(R.id.user_photo);
		UserProfileEntity userEntity = UserProfileCache.getInstance().getUserProfile();
		// The stored image_url is relative and is joined to the default image host.
		String imgUrl = Protocol.DEFAULT_IMAGE_HOST + userEntity.image_url;
		ImageLoader.getInstance().displayImage(imgUrl, imageView, UserProfileCache.getInstance().getFemaleImgOptions());
		
		EditText nickNameEdit = (EditText)rootView.findViewById(R.id.nickname_edit);
		nickNameEdit.setText(userEntity.nikename);
		// Putting the cursor after the existing text lets the user append to it; the same holds
		// for the signature and age below.
		nickNameEdit.setSelection(userEntity.nikename.length());
		
		EditText signatureEdit = (EditText)rootView.findViewById(R.id.signature_edit);
		signatureEdit.setText(userEntity.personallable);
		signatureEdit.setSelection(userEntity.personallable.length());
			
		EditText ageEdit = (EditText)rootView.findViewById(R.id.age_edit);
		ageEdit.setText(userEntity.age);
		ageEdit.setSelection(userEntity.age.length());
		
		// Gender 1 checks Male; any other value checks Female.
		if(userEntity.gender == 1){
			RadioButton btnMale = (RadioButton)rootView.findViewById(R.id.btn_male);
			btnMale.setChecked(true);
		}else{
			RadioButton btnFemale = (RadioButton)rootView.findViewById(R.id.btn_female);
			btnFemale.setChecked(true);
		}
	}
	
	private void requestUpdateProfile(){
		String mobile = UserProfileCache.getInstance().getMobile();
		String pwd = UserProfileCache.getInstance().getPwd();
		String userId = UserProfileCache.getInstance().getUid();
		
		View rootView = getView();
		if(rootView != null){
			RadioButton btnMale = (RadioButton)rootView.findViewById(R.id.btn_male);
			EditText editText = (EditText) rootView.findViewById(R.id.nickname_edit);
			// The trimmed nickname is required; a blank one shows an alert and nothing is sent.
			nickName = editText.getText().toString().trim();
			if(TextUtils.isEmpty(nickName)){
				UiUtils.showCrouton(getActivity(), R.string.input_yout_nickname, Style.ALERT);
			}else{
				editText = (EditText) rootView.findViewById(R.id.signature_edit);
				String personallable = editText.getText().toString().trim();
				
				// Sent as "1" when Male is checked, otherwise "2", which matches the mapping in
				// refreshView.
				String gender = "2";
				if(btnMale.isChecked()){
					gender = "1";
				}
				
				// Province and city are joined with a dot unless the city equals the province
				// ignoring case. For example, province "A" with city "B" sends "A.B", while "A"
				// with "a" sends just "A".
				String city = selProvince;
				if(!TextUtils.isEmpty(selCity) && !city.equalsIgnoreCase(selCity)){
					city = city + "." + selCity;
				}
				
				// Without a new upload, the current cached avatar URL is sent so the request keeps
				// the existing picture.
				if(TextUtils.isEmpty(uploadedUrl)){
					uploadedUrl = UserProfileCache.getInstance().getUserProfile().image_url;
				}
				
				editText = (EditText) rootView.findViewById(R.id.age_edit);
				String age = editText.getText().toString().trim();
				Map<String,String> requestParams=new HashMap<String, String>();
				// The account mobile, password, token and user id come from UserProfileCache,
				// together with the edited fields.
				requestParams.put("member.mobile", mobile);
				requestParams.put("member.password", pwd);
				requestParams.put("member.token", UserProfileCache.getInstance().getToken());
				requestParams.put("member.user_id", userId);
				
				requestParams.put("member.nikename", nickName);
				requestParams.put("member.personallable", personallable);
				requestParams.put("member.gender", gender);
				requestParams.put("member.city", city);
				requestParams.put("member.age", age);
				requestParams.put("member.image_url", uploadedUrl);
				
				requestHttpPost(Protocol.ProtocolService.USER_UPDATE_PROFILE, requestParams, null);
			}
		}
	}
	
	@Override
	protected void onHttpSuccess(Protocol.ProtocolService urlType, Object responseObj){
		// Handles replies that arrive as parsed objects; only the image-upload reply is used, to
		// remember the new avatar URL.
		super.onHttpSuccess(urlType, responseObj);
		if(urlType == Protocol.ProtocolService.ACTION_ADD_IMAGE){
			UploadImageEntity responseEntity = (UploadImageEntity)responseObj;
			uploadedUrl = responseEntity.image_url;
			D.loge("image_url:" + uploadedUrl);
		}
	}
	
	@Override
	protected void onHttpSuccess(Protocol.ProtocolService protocolType, String responseBody){
		super.onHttpSuccess(protocolType, responseBody);
		if(protocolType == Protocol.ProtocolService.USER_UPDATE_PROFILE){
			BaseResponseEntity response = new BaseResponseEntity();
			// The raw body is parsed with the MEMBER_UPDATE format, and result 1 means the update
			// was accepted.
			response.parseFromJson(responseBody, BaseResponseEntity.MEMBER_UPDATE);
			if(response.result == 1){
				// RESULT_OK tells the activity that started this screen that the profile changed.
				getActivity().setResult(Activity.RESULT_OK);
				UiUtils.showCrouton(getActivity(), R.string.success_update_profile, Style.CONFIRM);
				finishAfterCrouton();
				// The cache and the saved preferences get the same URL and nickname, so the next
				// start shows the edited values.
				UserProfileCache.getInstance().setImageUrl(uploadedUrl);
				UserProfileCache.getInstance().setNikename(nickName);
				PreferenceSettings.setSettingString(getActivity(), PreferenceSettings.SettingsField.IMAGE_URL, uploadedUrl);
				PreferenceSettings.setSettingString(getActivity(), PreferenceSettings.SettingsField.USER_NAME, nickName);
			}else{
				UiUtils.showCrouton(getActivity(), R.string.error_update_profile, Style.ALERT);
			}
		}
	}
}
