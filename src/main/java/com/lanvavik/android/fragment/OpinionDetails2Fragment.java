/*
 * Shows one opinion held as the current opinion in UserProfileCache: the author block, the text, a
 * zan count and up to six image thumbnails. onCreateView inflates the layout, then onViewCreated
 * reads the opinion, fills the views and wires the reply button, in that order, because the fill
 * step dereferences opinionItem and getView(). Tapping the zan count sends a POST through
 * BaseHttpFragment, and onHttpSuccess updates the shared opinionItem and zanCountView once the
 * reply arrives. Both the reply and zan actions send users without a uid to the login screen
 * instead.
 */
package com.lanvavik.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavik.android.R;
import com.lanvavik.android.activity.GeneralSubActivity;
import com.lanvavik.android.activity.ImgPreviewActivity;
import com.lanvavik.android.activity.UserLoginActivity;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.Protocol.ProtocolService;
import com.lanvavik.android.network.response.FeedBackEntity;
import com.lanvavik.android.network.response.OpinionsEntity;
import com.lanvavik.android.tools.D;
import com.lanvavik.android.tools.UiUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpinionDetails2Fragment extends BaseHttpFragment{
	/**
	 * Set in onViewCreated and read by every later step, including the HTTP callback; it is null
	 * until then.
	 */
	private OpinionsEntity.UserOpinionItem opinionItem;
	/**
	 * Kept as a field, unlike the other views, so onHttpSuccess can rewrite the count after a
	 * successful zan request.
	 */
	TextView zanCountView;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A null parent means the root's layout parameters from the XML are not resolved against
		// the container.
		View view = inflater.inflate(R.layout.fragment_opinion_details2,
				null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Must precede updateOpinionView, which reads this object's fields with no null check.
		opinionItem = UserProfileCache.getInstance().getCurrentOpinion();
		updateOpinionView();
		bindClickEvent();
	}

	private void bindClickEvent() {
		// An empty uid opens the login screen; otherwise GeneralSubActivity is started with a
		// title string and the WriteCommentsFragment class name as extras.
		getView().findViewById(R.id.btn_write_reply).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						String uid = UserProfileCache.getInstance().getUid();
						if (TextUtils.isEmpty(uid)) {
							Intent intent = new Intent(getActivity(),
									UserLoginActivity.class);
							UiUtils.startActivity(getActivity(), intent);
						} else {
							Intent intent = new Intent(getActivity(),
									GeneralSubActivity.class);
							intent.putExtra("key_title",
									getString(R.string.title_write_comment));
							intent.putExtra("key_class",
									WriteCommentsFragment.class.getName());
							UiUtils.startActivity(getActivity(), intent);
						}
					}
				});
	}

	private void updateOpinionView() {
		// getView() is non-null here only because this runs from onViewCreated, after onCreateView
		// has returned the layout.
		View headerView = getView();
		LinearLayout topImgLayout = (LinearLayout) headerView
				.findViewById(R.id.img_layout1);
		LinearLayout botImgLayout = (LinearLayout) headerView
				.findViewById(R.id.img_layout2);
		ImageView userImgView = (ImageView) headerView
				.findViewById(R.id.user_head);
		LinearLayout tagsLayout = (LinearLayout) headerView
				.findViewById(R.id.user_tags_layout);
		TextView userTag1 = (TextView) headerView.findViewById(R.id.user_tag1);
		TextView userTag2 = (TextView) headerView.findViewById(R.id.user_tag2);
		TextView userTag3 = (TextView) headerView.findViewById(R.id.user_tag3);
		TextView contentView = (TextView) headerView
				.findViewById(R.id.opionion_content);
		ImageView topImgView1 = (ImageView) headerView
				.findViewById(R.id.top_img1);
		ImageView topImgView2 = (ImageView) headerView
				.findViewById(R.id.top_img2);
		ImageView topImgView3 = (ImageView) headerView
				.findViewById(R.id.top_img3);

		ImageView botImgView1 = (ImageView) headerView
				.findViewById(R.id.bot_img1);
		ImageView botImgView2 = (ImageView) headerView
				.findViewById(R.id.bot_img2);
		ImageView botImgView3 = (ImageView) headerView
				.findViewById(R.id.bot_img3);

		zanCountView = (TextView) headerView.findViewById(R.id.opionion_zan);
		TextView shareView = (TextView) headerView
				.findViewById(R.id.opionion_share);

		TextView userName = (TextView) headerView.findViewById(R.id.user_name);
		// Each of the three tags is hidden when its field is empty. Nothing sets them visible
		// again, so this relies on running once per inflated view.
		if (TextUtils.isEmpty(opinionItem.specialty_info)) {
			userTag1.setVisibility(View.GONE);
		} else {
			userTag1.setText(opinionItem.specialty_info);
		}
		if (TextUtils.isEmpty(opinionItem.profession)) {
			userTag2.setVisibility(View.GONE);
		} else {
			userTag2.setText(opinionItem.profession);
		}
		if (TextUtils.isEmpty(opinionItem.person_label)) {
			userTag3.setVisibility(View.GONE);
		} else {
			userTag3.setText(opinionItem.person_label);
		}
		userName.setText(opinionItem.nikename);
		String imgUrl = null;
		// With anonymous == 1 the tags and real name are replaced. Otherwise the avatar URL is
		// used as is when it starts with "http"; a value such as "u/1.jpg" gets DEFAULT_IMAGE_HOST
		// put in front of it.
		if (opinionItem.anonymous == 1) {
			tagsLayout.setVisibility(View.GONE);
			userName.setText(R.string.str_niming_fabu);
			userName.setTextColor(getResources().getColor(R.color.common_grey));
			int random = (int) (Math.random() * 10);
			// one of ten consecutive default avatar drawables
			userImgView.setImageResource(R.drawable.man1 + random);
		} else {

			if (!TextUtils.isEmpty(opinionItem.image_url)) {
				if (opinionItem.image_url.startsWith("http")) {
					imgUrl = opinionItem.image_url;
				} else {
					imgUrl = Protocol.DEFAULT_IMAGE_HOST
							+ opinionItem.image_url;
				}
			}
			ImageLoader.getInstance().displayImage(imgUrl, userImgView,
					UserProfileCache.getInstance().getFemaleImgOptions());
		}
		contentView.setText(opinionItem.content);

		// The zan number is formatted into the str_opinion_zan pattern. onHttpSuccess repeats this
		// same format after an increment.
		zanCountView.setText(String.format(
				getString(R.string.str_opinion_zan), opinionItem.zan_num));
		zanCountView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				requestAddZan();

			}
		});
		shareView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		
		// Both rows start visible and all six slots INVISIBLE, so an empty slot still keeps its
		// place in the row and the filled ones keep their positions.
		botImgLayout.setVisibility(View.VISIBLE);
		topImgLayout.setVisibility(View.VISIBLE);
		
		topImgView1.setVisibility(View.INVISIBLE);
		topImgView2.setVisibility(View.INVISIBLE);
		topImgView3.setVisibility(View.INVISIBLE);
		botImgView1.setVisibility(View.INVISIBLE);
		botImgView2.setVisibility(View.INVISIBLE);
		botImgView3.setVisibility(View.INVISIBLE);
		
		D.loge("image size:" + opinionItem.imgurls.size());
		// Zero URLs hide both rows, one to three use only the top row, and four or more fill the
		// top row and then the bottom. For example, five URLs fill top1 to top3 with entries 0 to
		// 2 and bot1 and bot2 with 3 and 4, while bot3 stays invisible. Entries past the sixth get
		// no slot.
		if (opinionItem.imgurls.size() == 0) {
			botImgLayout.setVisibility(View.GONE);
			topImgLayout.setVisibility(View.GONE);
		} else if (opinionItem.imgurls.size() < 4) {
			botImgLayout.setVisibility(View.GONE);
			int index = 0;
			// The first slot needs no bounds check because this branch has at least one URL. The
			// post-increment moves index to the next entry, and each later slot is filled only
			// while index is below the size.
			imgUrl = Protocol.DEFAULT_IMAGE_HOST
					+ opinionItem.imgurls.get(index++);
			displayImageView(topImgView1, imgUrl, opinionItem.imgurls);

			if (index < opinionItem.imgurls.size()) {
				imgUrl = Protocol.DEFAULT_IMAGE_HOST
						+ opinionItem.imgurls.get(index++);
				displayImageView(topImgView2, imgUrl, opinionItem.imgurls);
			}
			if (index < opinionItem.imgurls.size()) {
				imgUrl = Protocol.DEFAULT_IMAGE_HOST
						+ opinionItem.imgurls.get(index++);
				displayImageView(topImgView3, imgUrl, opinionItem.imgurls);
			}

		} else {
			int index = 0;
			imgUrl = Protocol.DEFAULT_IMAGE_HOST
					+ opinionItem.imgurls.get(index++);
			displayImageView(topImgView1, imgUrl, opinionItem.imgurls);
			if (index < opinionItem.imgurls.size()) {
				imgUrl = Protocol.DEFAULT_IMAGE_HOST
						+ opinionItem.imgurls.get(index++);
				displayImageView(topImgView2, imgUrl, opinionItem.imgurls);
			}
			if (index < opinionItem.imgurls.size()) {
				imgUrl = Protocol.DEFAULT_IMAGE_HOST
						+ opinionItem.imgurls.get(index++);
				displayImageView(topImgView3, imgUrl, opinionItem.imgurls);
			}
			if (index < opinionItem.imgurls.size()) {
				imgUrl = Protocol.DEFAULT_IMAGE_HOST
						+ opinionItem.imgurls.get(index++);
				displayImageView(botImgView1, imgUrl, opinionItem.imgurls);
			}
			if (index < opinionItem.imgurls.size()) {
				imgUrl = Protocol.DEFAULT_IMAGE_HOST
						+ opinionItem.imgurls.get(index++);
				displayImageView(botImgView2, imgUrl, opinionItem.imgurls);
			}
			if (index < opinionItem.imgurls.size()) {
				imgUrl = Protocol.DEFAULT_IMAGE_HOST
						+ opinionItem.imgurls.get(index++);
				displayImageView(botImgView3, imgUrl, opinionItem.imgurls);
			}

		}

	}

	/**
	 * Without a uid this only opens login. Otherwise it posts the opinion id as coffeeid with the
	 * user id, and asks for the reply to be parsed as FeedBackEntity, which comes back through
	 * onHttpSuccess.
	 */
	private void requestAddZan() {
		String uid = UserProfileCache.getInstance().getUid();
		if (TextUtils.isEmpty(uid)) {
			Intent intent = new Intent(getActivity(), UserLoginActivity.class);
			UiUtils.startActivity(getActivity(), intent);
		} else {
			Map<String, String> requestParams = new HashMap<String, String>();
			requestParams.put("returnType", "UPDATE");
			requestParams.put("coffeeid", String.valueOf(opinionItem.id));
			requestParams.put("userid", uid);
			super.requestHttpPost(Protocol.ProtocolService.OPINION_ADD_ZAN,
					requestParams, FeedBackEntity.class);
			super.setProgressShown(true);
		}
	}

	/**
	 * Makes the slot visible and loads its single URL. A tap opens ImgPreviewActivity with every
	 * URL in urls, each prefixed with DEFAULT_IMAGE_HOST, under "image_urls", whichever slot was
	 * tapped. This includes any entries beyond the six shown.
	 */
	private void displayImageView(ImageView imgView, String url,
			final List<String> urls) {
		D.loge(url);
		imgView.setVisibility(View.VISIBLE);
		ImageLoader.getInstance().displayImage(url, imgView,
				UserProfileCache.getInstance().getFemaleImgOptions());
		imgView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ArrayList<String> imgUrls = new ArrayList<String>();
				for (int i = 0; i < urls.size(); i++) {
					imgUrls.add(Protocol.DEFAULT_IMAGE_HOST + urls.get(i));
				}
				Intent intent = new Intent(getActivity(),
						ImgPreviewActivity.class);
				intent.putStringArrayListExtra("image_urls", imgUrls);
				UiUtils.startActivity(getActivity(), intent);
			}
		});
	}

	@Override
	protected void onHttpSuccess(ProtocolService protocolType, Object responseObj) {
		super.onHttpSuccess(protocolType, responseObj);
		// Only the zan reply is handled here. On a Result equal to "sucess", ignoring case, the
		// count is raised locally instead of being fetched again; for example, 7 becomes 8 and the
		// label is reformatted.
		if (protocolType == ProtocolService.OPINION_ADD_ZAN) {
			FeedBackEntity entity = (FeedBackEntity) responseObj;
			if (entity.Result.equalsIgnoreCase("sucess")) {
				opinionItem.zan_num++;
				zanCountView.setText(String.format(getString(R.string.str_opinion_zan), opinionItem.zan_num));
			}
		}
	}
}
