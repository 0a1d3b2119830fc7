/*
 * Lets the user edit their own profile (avatar, nickname, signature, age, gender, province and
 * city), prefilled from UserProfileCache. An avatar comes from the camera or the gallery through a
 * context menu on the avatar area. It is scaled into mDestPath, cropped to 300x300 by CropImage,
 * shown, and uploaded. The upload's success callback stores the server URL in uploadedUrl. The
 * submit button posts USER_UPDATE_PROFILE built from the form, and on a result of 1 the new avatar
 * URL and nickname are written to the cache and preferences. onViewCreated must set the image
 * paths and fill the form before any click handler can run.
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
import com.lanvavik.android.network.Protocol.ProtocolService;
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

public class EditBaseInfoFragment extends BaseHttpFragment{

	/**
	 * Request codes that tell apart the three activity results handled in onActivityResult, so
	 * they must stay distinct.
	 */
	private final int REQ_CAMERA = 100;
	private final int REQ_GALLERY = 101;
	private final int REQ_CROP_3RD = 103;
	private ImageView imageView;
	/**
	 * Context menu item ids added in onCreateContextMenu and matched in onContextItemSelected.
	 */
	private static final int ITEM1 = 1;
	private static final int ITEM2 = 2;
	
	/**
	 * Cache directory prefix; file names are appended by plain string concatenation with no
	 * separator added.
	 */
	private String mImgDir;
	private static final String DEF_CAPTURE_NAME = "imgsource.jpg";
	private static final String DEF_ZOOM_NAME = "imgzoom.jpg";
	/**
	 * The camera writes its full-size shot to mCapturedImg; mDestPath holds the scaled copy handed
	 * to the cropper.
	 */
	private String mCapturedImg;	
	private String mDestPath;
	
	/**
	 * Set only when an ACTION_ADD_IMAGE upload succeeds, and read when the profile is submitted.
	 */
	private String uploadedUrl;
	/**
	 * Filled by the spinner listeners and joined into the city parameter at submit time.
	 */
	private String selProvince;
	private String selCity;
	private String nickName;
	private ArrayAdapter<String> provinceAdapter;
	private ArrayAdapter<String> cityAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.fragment_edit_baseinfo, null);
		return ret;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Computed here because it needs the attached activity, and the camera path must exist
		// before the menu can be used.
		mImgDir = FileUtils.getFileCachePath(getActivity());
		mCapturedImg = mImgDir + DEF_CAPTURE_NAME;		
		refreshView();	
		bindClickEvent();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(getString(R.string.title_select_image));
		menu.add(Menu.NONE, ITEM1, Menu.NONE, getString(R.string.select_from_camera));   
		menu.add(Menu.NONE, ITEM2, Menu.NONE, getString(R.string.select_from_gallery)); 
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Returns true for this fragment's two items and defers any other item to the superclass.
		boolean ret = true;
		if(item.getItemId()==ITEM1){
			selectImageFromCamera(mCapturedImg);
		}else if(item.getItemId()==ITEM2){
			selectImageFromGallery();
		}else{
			ret = super.onContextItemSelected(item);
		}
		return ret;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		// Cancelled or failed results are ignored, so the previous avatar stays.
		if(resultCode==Activity.RESULT_OK ){
			
			if(requestCode==REQ_CAMERA){
				// Scales the shot with a limit of 800, and only a successful scale moves on to a
				// 300x300 crop.
				mDestPath = mImgDir + DEF_ZOOM_NAME;
				if(SystemInfo.zoomImageAuto(mCapturedImg, mDestPath, 800)){
		    		runCropImage(mDestPath, 300, 300);
		    	}	
			}
			
			// The picked content Uri is resolved to a file path; a null path skips the crop.
			if(requestCode==REQ_GALLERY&&data!=null){
				Uri selectedImage = data.getData();
		        String picturePath = FileUtils.getPickedImagePath(getActivity(), selectedImage);
		        
		        mDestPath = mImgDir + DEF_ZOOM_NAME;
		    	if(picturePath != null && SystemInfo.zoomImageAuto(picturePath, mDestPath, 800)){
		    		runCropImage(mDestPath, 300, 300);
		    	}	
			}else if(requestCode==REQ_CROP_3RD){
				// CropImage returns the cropped file under the same "image-path" key it was given;
				// a null bitmap from decoding shows nothing and uploads nothing.
				String path = data.getStringExtra("image-path");
                if (path == null) {                	
                	UiUtils.showCrouton(getActivity(), R.string.failed_crop_image, Style.ALERT);
                } else {
                	Bitmap bitmap = BitmapFactory.decodeFile(path);
                	if(bitmap!=null){
                		imageView.setImageBitmap(bitmap);
                		// The upload is asynchronous, so uploadedUrl changes only when the server
                		// answers; a submit sent before that carries the old image URL.
                		requestuploadImage(path);
                	}
                }
			}
		}
	}
	
	private void selectImageFromGallery(){
		// The result Uri arrives in data.getData(), which the REQ_GALLERY branch reads.
		Intent intent = new Intent(Intent.ACTION_PICK,  
		android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 
		startActivityForResult(intent, REQ_GALLERY);
	}
	
	private void selectImageFromCamera(String destPath){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(destPath);  
        Uri uri = Uri.fromFile(file);  
        // EXTRA_OUTPUT makes the camera write to this file, which is why the result handler reads
        // mCapturedImg rather than the returned Intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);  
        startActivityForResult(intent, REQ_CAMERA);
	}
	
	private void runCropImage(String orgImgFile, int width, int height){
		 Intent intent = new Intent(getActivity(), CropImage.class);
         intent.putExtra("image-path", orgImgFile);
         intent.putExtra("scale", true);

         // An aspect of 2:2 keeps the crop square; outputX and outputY set the pixel size of the
         // result.
         intent.putExtra("aspectX", 2);
         intent.putExtra("aspectY", 2);

         intent.putExtra("outputX", width);
         intent.putExtra("outputY", height);
         startActivityForResult(intent, REQ_CROP_3RD);
	}
	
	private void bindClickEvent(){
		View view = getView();
		
		FrameLayout avatarLayout = (FrameLayout)view.findViewById(R.id.layout_avatar);
		// Registered for a context menu, and a plain tap also opens it, so one tap is enough to
		// choose the image source.
		registerForContextMenu(avatarLayout);
		avatarLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				getActivity().openContextMenu(v);
			}});
		
		TextView btnSubmit = (TextView)view.findViewById(R.id.btn_modify);
		btnSubmit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				requestUpdateProfile();
			}});
		
		final List<String> provinces = CityManager.getInstance(getActivity()).getProSet();
		provinceAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, provinces);
        provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner provinceSpinner = (Spinner)view.findViewById(R.id.spinner_province);
        provinceSpinner.setAdapter(provinceAdapter);
        // The initial selection fires onItemSelected, which fills the city spinner for the first
        // province.
        provinceSpinner.setSelection(0);
        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		      public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		    	  ((TextView)view).setGravity(Gravity.CENTER);
		    	  selProvince = provinces.get(position);
		    	  // Province position indexes CityManager's city lists, so both lists must stay in
		    	  // the same order.
		    	  updateCityAdapter(position);
		      }
		      public void onNothingSelected(AdapterView<?> parent) {
		    	  
		      }
		    }); 
	}
	
	/**
	 * Builds a new adapter and listener on each province change, and does nothing once the view is
	 * gone.
	 */
	private void updateCityAdapter(int position){
		final View view = getView();
		if(view!=null){
			final List<String> cities = CityManager.getInstance(getActivity()).getCitSet(position);
			cityAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, cities);
			cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			cityAdapter.notifyDataSetChanged();
			Spinner citySpinner = (Spinner)view.findViewById(R.id.spinner_city);
			
			// A province with one city hides the spinner, and that city is still taken as selCity.
			if(cities.size()==1){
				citySpinner.setVisibility(View.GONE);
			}else{
				citySpinner.setVisibility(View.VISIBLE);
			}
			
			citySpinner.setAdapter(cityAdapter);
			// A hidden spinner reports no pick, so the first city is taken until one is picked.
			selCity = cities.get(0);
	        citySpinner.setSelection(0);
	        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			      public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
			    	  ((TextView)view).setGravity(Gravity.CENTER);
			    	  selCity = cities.get(position);
			      }
			      public void onNothingSelected(AdapterView<?> parent) {
			    	  
			      }
			    });
		}
		
	}
	
	/**
	 * Assumes a cached profile and a non-null nickname and signature. The image URL is
	 * DEFAULT_IMAGE_HOST followed by the cached relative image_url, and a gender of 1 checks male
	 * while any other value checks female.
	 */
	private void refreshView(){
		View view = getView();		
		imageView = (ImageView)view.findViewById(R.id.user_photo);
		UserProfileEntity userProfile = UserProfileCache.getInstance().getUserProfile();
		String imgUrl = Protocol.DEFAULT_IMAGE_HOST + userProfile.image_url;
		ImageLoader.getInstance().displayImage(imgUrl, imageView, UserProfileCache.getInstance().getFemaleImgOptions());
		
		EditText editView =(EditText)view.findViewById(R.id.nickname_edit);
		editView.setText(userProfile.nikename);
		editView.setSelection(userProfile.nikename.length());
		
		editView =(EditText)view.findViewById(R.id.signature_edit);
		editView.setText(userProfile.personallable);
		editView.setSelection(userProfile.personallable.length());

		editView =(EditText)view.findViewById(R.id.age_edit);
		editView.setText(userProfile.age);

		RadioButton btnMale = (RadioButton)view.findViewById(R.id.btn_male);
		if(userProfile.gender==1) btnMale.setChecked(true);
		else{
			RadioButton btnFemale = (RadioButton)view.findViewById(R.id.btn_female);
			btnFemale.setChecked(true);
		}
	}
	
	/**
	 * Credentials and token come from the cache. An empty nickname after trimming stops the
	 * request with an alert.
	 */
	private void requestUpdateProfile(){
		final String userMobile = UserProfileCache.getInstance().getMobile();
		final String userPwd = UserProfileCache.getInstance().getPwd();
		final String userId = UserProfileCache.getInstance().getUid();
		
		final View view = getView();
		if(view!=null){
			RadioButton btnMale = (RadioButton)view.findViewById(R.id.btn_male);
			EditText editView =(EditText)view.findViewById(R.id.nickname_edit);
			nickName = editView.getText().toString().trim();
			
			if(TextUtils.isEmpty(nickName)){
				UiUtils.showCrouton(getActivity(), R.string.input_yout_nickname, Style.ALERT);
			}else{
				editView =(EditText)view.findViewById(R.id.signature_edit);
				String signature = editView.getText().toString().trim();
				
				// Gender is sent as "1" for male and "2" otherwise.
				String gender = "2";
				if(btnMale.isChecked()) gender = "1";
				
				String city = selProvince;
				// For example, "Guangdong" with "Shenzhen" becomes "Guangdong.Shenzhen", while a
				// city equal to its province, ignoring case, sends just the province.
				if(!TextUtils.isEmpty(selCity)&&!city.equalsIgnoreCase(selCity)){
					city = city + "." + selCity;
				}
				
				// With no upload finished, the avatar the profile already has is sent and kept.
				if(TextUtils.isEmpty(uploadedUrl)) uploadedUrl = UserProfileCache.getInstance().getUserProfile().image_url;
				
				editView =(EditText)view.findViewById(R.id.age_edit);
				String userAge = editView.getText().toString().trim();
				
				Map<String,String> params = new HashMap<String,String>();
				params.put("member.mobile", userMobile);
				params.put("member.password", userPwd);
				params.put("member.token", UserProfileCache.getInstance().getToken());
				params.put("member.user_id", userId);
				params.put("member.nikename", nickName);
				params.put("member.personallable", signature);
				params.put("member.gender", gender);
				params.put("member.city", city);
				params.put("member.age", userAge);
				params.put("member.image_url", uploadedUrl);				
				// Sent with no response class; the String overload of onHttpSuccess parses the
				// reply.
				requestHttpPost(ProtocolService.USER_UPDATE_PROFILE, params, null);
			}
		}
		
	}
	
	@Override
	protected void onHttpSuccess(ProtocolService urlType, Object resultObject) {
		super.onHttpSuccess(urlType, resultObject);
		// Other protocol types pass through to the superclass only.
		if(urlType==ProtocolService.ACTION_ADD_IMAGE){
			UploadImageEntity uploadEntity = (UploadImageEntity)resultObject;
			uploadedUrl = uploadEntity.image_url;
			D.loge("image_url:" + uploadedUrl);
		}
	}
	
	@Override
	protected void onHttpSuccess(ProtocolService protocolType, String content) {
		super.onHttpSuccess(protocolType, content);
		if(protocolType==ProtocolService.USER_UPDATE_PROFILE){
			BaseResponseEntity result = new BaseResponseEntity();
			result.parseFromJson(content, BaseResponseEntity.MEMBER_UPDATE);
			// The activity result is set before the finish, and the cache and preferences get
			// uploadedUrl, or the old URL kept at submit.
			if(result.result==1){
				getActivity().setResult(Activity.RESULT_OK);
				UiUtils.showCrouton(getActivity(), R.string.success_update_profile, Style.CONFIRM);
				finishAfterCrouton();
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
