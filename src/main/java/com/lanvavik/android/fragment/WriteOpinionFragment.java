/*
 * Lets the user compose a post: required content, optional title, an anonymity flag, a visibility
 * level and photos. The take-photo button starts TakePhotoActivity, and the returned file path
 * goes to requestuploadImage. When the ACTION_ADD_IMAGE response arrives in onHttpSuccess, its
 * server path is added to resultImgUrls and the thumbnail rows are redrawn. Submitting reads the
 * form and joins resultImgUrls into one parameter. It then posts WRITE_OPINION and waits for a
 * FeedBackEntity in onHttpSuccess. resultImgUrls is the state shared by upload, display and
 * submit.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.lanvavik.android.R;
import com.lanvavik.android.activity.TakePhotoActivity;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.Protocol.ProtocolService;
import com.lanvavik.android.network.response.FeedBackEntity;
import com.lanvavik.android.network.response.UploadImageEntity;
import com.lanvavik.android.tools.D;
import com.lanvavik.android.tools.UiUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WriteOpinionFragment extends BaseHttpFragment {
	/**
	 * Request code used for the photo activity and checked again in onActivityResult; the two must
	 * match.
	 */
	private int REQ_PHOTO = 0;
	/**
	 * Rebuilt from scratch on every submit, so values from an earlier submit never leak into the
	 * next.
	 */
	private String imgurls = "";
	/**
	 * Server-relative image paths in upload order; it only grows, one entry per successful upload.
	 */
	private List<String> resultImgUrls = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null parent the root view's layout_* attributes are not applied; the fragment
		// container decides its size.
		View view = inflater.inflate(R.layout.fragment_write_opinion, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Runs here rather than in onCreateView because getView() returns the inflated root only
		// after onCreateView has returned.
		bindClickEvent();
	}

	/**
	 * Lays out at most six thumbnails: three in the top row and three in the bottom row. Each path
	 * is prefixed with Protocol.DEFAULT_IMAGE_HOST. Paths past the sixth are not shown but are
	 * still submitted. Does nothing while the fragment has no view.
	 */
	public void updateImageLayouts() {
		View rootView = this.getView();
		if (rootView != null) {
			LinearLayout topLayout = (LinearLayout) rootView
					.findViewById(R.id.img_layout1);
			LinearLayout botLayout = (LinearLayout) rootView
					.findViewById(R.id.img_layout2);
			ImageView topImageView1 = (ImageView) rootView
					.findViewById(R.id.top_img1);
			ImageView topImageView2 = (ImageView) rootView
					.findViewById(R.id.top_img2);
			ImageView topImageView3 = (ImageView) rootView
					.findViewById(R.id.top_img3);

			ImageView botImageView1 = (ImageView) rootView
					.findViewById(R.id.bot_img1);
			ImageView botImageView2 = (ImageView) rootView
					.findViewById(R.id.bot_img2);
			ImageView botImageView3 = (ImageView) rootView
					.findViewById(R.id.bot_img3);

			int index = 0;
			botLayout.setVisibility(View.VISIBLE);
			topLayout.setVisibility(View.VISIBLE);
			
			String url ;
			// With no uploads, both rows are hidden.
			if (resultImgUrls.size() == 0) {
				botLayout.setVisibility(View.GONE);
				topLayout.setVisibility(View.GONE);
			} else {
				// One to three images fill only the top row, so the bottom row is hidden. With 2
				// images, top_img1 and top_img2 are filled and the index-2 check fails.
				if (resultImgUrls.size() < 4) {
					botLayout.setVisibility(View.GONE);

					index = 0;
					url = Protocol.DEFAULT_IMAGE_HOST + resultImgUrls.get(index) ;	
					displayImageView(topImageView1, url, resultImgUrls);
					
					index = index + 1;
					if (index < resultImgUrls.size()) {
						url = Protocol.DEFAULT_IMAGE_HOST + resultImgUrls.get(index) ;	
						displayImageView(topImageView2, url, resultImgUrls);
					}

					index = index + 1;
					if (index < resultImgUrls.size()) {
						url = Protocol.DEFAULT_IMAGE_HOST + resultImgUrls.get(index) ;	
						displayImageView(topImageView3, url, resultImgUrls);
					}
				} else {
					// Four or more images: for example, 5 fill top_img1..3 with indices 0..2 and
					// bot_img1..2 with 3..4. bot_img3 is left untouched.
					index = 0;
					url = Protocol.DEFAULT_IMAGE_HOST + resultImgUrls.get(index) ;	
					displayImageView(topImageView1, url, resultImgUrls);

					index = index + 1;
					if (index < resultImgUrls.size()) {
						url = Protocol.DEFAULT_IMAGE_HOST + resultImgUrls.get(index) ;	
						displayImageView(topImageView2, url, resultImgUrls);
					}

					index = index + 1;
					if (index < resultImgUrls.size()) {
						url = Protocol.DEFAULT_IMAGE_HOST + resultImgUrls.get(index) ;	
						displayImageView(topImageView3, url, resultImgUrls);
					}

					index = index + 1;
					if (index < resultImgUrls.size()) {
						url = Protocol.DEFAULT_IMAGE_HOST + resultImgUrls.get(index) ;	
						displayImageView(botImageView1, url, resultImgUrls);
					}

					index = index + 1;
					if (index < resultImgUrls.size()) {
						url = Protocol.DEFAULT_IMAGE_HOST + resultImgUrls.get(index) ;	
						displayImageView(botImageView2, url, resultImgUrls);
					}

					index = index + 1;
					if (index < resultImgUrls.size()) {
						url = Protocol.DEFAULT_IMAGE_HOST + resultImgUrls.get(index) ;	
						displayImageView(botImageView3, url, resultImgUrls);
					}

				}
			}
		}
	}

	/**
	 * Makes the view visible before loading, so slots that were never filled keep their layout
	 * visibility. imgUrlList is not read here.
	 */
	private void displayImageView(ImageView imgView, String url,
			List<String> imgUrlList) {
		D.loge(url);
		imgView.setVisibility(View.VISIBLE);
		ImageLoader.getInstance().displayImage(url, imgView,
				UserProfileCache.getInstance().getFemaleImgOptions());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code or a cancelled capture is ignored. On RESULT_OK the intent is
		// assumed non-null and to carry "file_name".
		if (requestCode == REQ_PHOTO && resultCode == Activity.RESULT_OK) {
			final String photoPath = data.getStringExtra("file_name");
			// onActivityResult is already delivered on the main thread, so runOnUiThread runs the
			// upload call immediately rather than queueing it.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					requestuploadImage(photoPath);
				}
			});
		}
	}

	private void bindClickEvent() {
		View rootView = this.getView();
		rootView.findViewById(R.id.btn_submit).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						submitOpinion();
					}
				});
		rootView.findViewById(R.id.btn_take_photo).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								TakePhotoActivity.class);
						// Uses the fragment's startActivityForResult so the result comes back to
						// this fragment's onActivityResult.
						startActivityForResult(intent, REQ_PHOTO);
					}
				});
	}

	private void submitOpinion() {
		View rootView = this.getView();

		EditText editText = (EditText) rootView.findViewById(R.id.edit_content);
		String content = editText.getEditableText().toString().trim();
		// Content is the only required field: whitespace-only input is trimmed to empty and stops
		// the submit before any request.
		if (TextUtils.isEmpty(content)) {
			UiUtils.showCrouton(getActivity(), "请输入咖说内容", Style.ALERT);
			return;
		}

		editText = (EditText) rootView.findViewById(R.id.edit_subject);
		// Title is optional and is sent only when non-empty.
		String title = editText.getEditableText().toString().trim();

		// Sent as "1" when btn_niming is checked, otherwise "0".
		int anonymous = 0;
		RadioButton button = (RadioButton) rootView
				.findViewById(R.id.btn_niming);
		if (button.isChecked()) {
			anonymous = 1;
		}

		// Defaults to 1. btn_visible2 gives 2 and btn_visible3 gives 3; btn_visible3 is checked
		// last, so it wins if both report checked.
		int visible = 1;
		button = (RadioButton) rootView.findViewById(R.id.btn_visible2);
		if (button.isChecked()) {
			visible = 2;
		}
		button = (RadioButton) rootView.findViewById(R.id.btn_visible3);
		if (button.isChecked()) {

			visible = 3;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", UserProfileCache.getInstance().getUid());
		if (!TextUtils.isEmpty(title)) {
			params.put("title", title);
		}
		params.put("content", content);

		// Image paths are joined with "@"
		imgurls = "";
		for (String suffix : resultImgUrls) {
			imgurls = imgurls + suffix;
			imgurls = imgurls + "@";
		}
		// With no uploads "imgurls" is still sent, as an empty string.
		if (!TextUtils.isEmpty(imgurls)) {
			if (imgurls.endsWith("@")) {
				imgurls = imgurls.substring(0, imgurls.length() - 1);
			}
			params.put("imgurls", imgurls);
		} else {
			params.put("imgurls", "");
		}

		params.put("anonymous", String.valueOf(anonymous));
		params.put("visible", String.valueOf(visible));
		params.put("returnType", "UPDATE");

		// The response is parsed as FeedBackEntity and handled in the else branch of
		// onHttpSuccess.
		this.requestHttpPost(ProtocolService.WRITE_OPINION, params,
				FeedBackEntity.class);
		// Shows progress right after queueing the request.
		setProgressShown(true);
	}

	@Override
	protected void onHttpSuccess(ProtocolService urlType, Object responseObj) {
		super.onHttpSuccess(urlType, responseObj);
		// An upload response appends its path and refreshes the thumbnails; the form stays open.
		if (urlType == ProtocolService.ACTION_ADD_IMAGE) {
			UploadImageEntity uploadImageEntity = (UploadImageEntity) responseObj;
			resultImgUrls.add(uploadImageEntity.image_url);
			updateImageLayouts();
			D.loge("image_url:" + uploadImageEntity.image_url);
			
		} else {
			// Every response other than an image upload is cast to FeedBackEntity, so any new
			// request type issued here needs its own branch first.
			FeedBackEntity feedBackEntity = (FeedBackEntity) responseObj;
			// Result is compared to the literal "sucess" ignoring case; any other value, including
			// a differently spelled success, shows the failure alert.
			if (feedBackEntity.Result.equalsIgnoreCase("sucess")) {
				UiUtils.showCrouton(getActivity(), "咖说发布成功",
						Style.CONFIRM);
				// Closes the screen once the confirmation crouton has been shown.
				finishAfterCrouton();
			} else {
				UiUtils.showCrouton(getActivity(), "咖说发布失败",
						Style.ALERT);
			}
		}	
	}
}
