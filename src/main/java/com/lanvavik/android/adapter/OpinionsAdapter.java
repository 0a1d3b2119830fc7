/*
 * Binds square opinion items to list rows. Each row shows the opinion text, like and comment
 * counts, the poster's name, avatar and up to three tags, and up to six picture thumbnails in two
 * rows of three. createViewHolder looks up all row views once, and bindView fills them from the
 * item at the given position. Each thumbnail gets a click listener that builds the item's full
 * list of image URLs and passes it to the parent fragment through toImagePreviewActivity.
 * setParentFragment must be called with a SquareOpinionsFragment for those clicks to open
 * anything.
 */
package com.lanvavik.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavik.android.R;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.fragment.BaseFragment;
import com.lanvavik.android.fragment.SquareOpinionsFragment;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.response.OpinionsEntity;
import com.lanvavik.android.tools.D;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/***
 * 广场观点列表
 * 
 */
public class OpinionsAdapter<T> extends BaseCommonAdapter<T> {

	public OpinionsAdapter(Context context, int layoutId, List<T> array) {
		super(context, layoutId, array);
	}

	/**
	 * Parent fragment that receives preview requests; it stays null until setParentFragment is
	 * called, and thumbnail clicks then do nothing.
	 */
	private BaseFragment mFragment;

	public OpinionsAdapter(Context context, List<T> array) {
		super(context, R.layout.list_item_opinion, array);
	}

	public void setParentFragment(BaseFragment fragment) {
		this.mFragment = fragment;
	}

	/**
	 * Cached views of one row: a top and a bottom picture row with three slots each, the two
	 * counts, the avatar, the name, and three tag labels inside tagsLayout.
	 */
	class ViewHolder {
		TextView contentView;
		ImageView topImgView1;
		ImageView topImgView2;
		ImageView topImgView3;
		ImageView botImgView1;
		ImageView botImgView2;
		ImageView botImgView3;
		TextView zanCountView;
		TextView pingCountView;
		ImageView userImgView;
		TextView userTag1;
		TextView userTag2;
		TextView userTag3;
		TextView userName;
		LinearLayout topImgLayout;
		LinearLayout botImgLayout;
		LinearLayout tagsLayout;
	}

	@Override
	protected Object createViewHolder(View view, Object data) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.topImgLayout = (LinearLayout) view.findViewById(R.id.img_layout1);
		viewHolder.botImgLayout = (LinearLayout) view.findViewById(R.id.img_layout2);
		viewHolder.contentView = (TextView) view.findViewById(R.id.opionion_content);
		viewHolder.topImgView1 = (ImageView) view.findViewById(R.id.top_img1);
		viewHolder.topImgView2 = (ImageView) view.findViewById(R.id.top_img2);
		viewHolder.topImgView3 = (ImageView) view.findViewById(R.id.top_img3);
		viewHolder.botImgView1 = (ImageView) view.findViewById(R.id.bot_img1);
		viewHolder.botImgView2 = (ImageView) view.findViewById(R.id.bot_img2);
		viewHolder.botImgView3 = (ImageView) view.findViewById(R.id.bot_img3);
		viewHolder.zanCountView = (TextView) view.findViewById(R.id.opionion_zan);
		viewHolder.pingCountView = (TextView) view.findViewById(R.id.opionion_ping);
		viewHolder.userImgView = (ImageView) view.findViewById(R.id.user_head);
		viewHolder.tagsLayout = (LinearLayout) view.findViewById(R.id.user_tags_layout);
		viewHolder.userTag1 = (TextView) view.findViewById(R.id.user_tag1);
		viewHolder.userTag2 = (TextView) view.findViewById(R.id.user_tag2);
		viewHolder.userTag3 = (TextView) view.findViewById(R.id.user_tag3);
		viewHolder.userName = (TextView) view.findViewById(R.id.user_name);

		return viewHolder;
	}

	@Override
	protected void bindView(Object holder, int position, View view) {
		// Items must be OpinionsEntity.UserOpinionItem whatever T is; any other type throws
		// ClassCastException here.
		OpinionsEntity.UserOpinionItem opinionItem = (OpinionsEntity.UserOpinionItem) mListDatas.get(position);

		ViewHolder viewHolder = (ViewHolder) holder;
		viewHolder.contentView.setText(opinionItem.content);
		// Each format string takes the count as its argument, so a zan_num of 12 is substituted
		// into str_opinion_zan.
		viewHolder.zanCountView.setText(String.format(mContext.getString(R.string.str_opinion_zan), opinionItem.zan_num));
		viewHolder.pingCountView.setText(String.format(mContext.getString(R.string.str_opinion_ping),
				opinionItem.pin_num));
		// Both rows and all six slots are reset first, and the branches below only reveal what
		// this item needs. This keeps slots shown for an earlier item bound to the same holder
		// from carrying over.
		viewHolder.botImgLayout.setVisibility(View.VISIBLE);
		viewHolder.topImgLayout.setVisibility(View.VISIBLE);
		viewHolder.topImgView1.setVisibility(View.INVISIBLE);
		viewHolder.topImgView2.setVisibility(View.INVISIBLE);
		viewHolder.topImgView3.setVisibility(View.INVISIBLE);
		viewHolder.botImgView1.setVisibility(View.INVISIBLE);
		viewHolder.botImgView2.setVisibility(View.INVISIBLE);
		viewHolder.botImgView3.setVisibility(View.INVISIBLE);

		// display user tags
		if (TextUtils.isEmpty(opinionItem.specialty_info)) {
			viewHolder.userTag1.setVisibility(View.GONE);
		} else {
			viewHolder.userTag1.setText(opinionItem.specialty_info);
			viewHolder.userTag1.setVisibility(View.VISIBLE);
		}
		// An empty tag is GONE, so the remaining tags close up; a filled one is made VISIBLE again
		// in case an earlier bind hid it.
		if (TextUtils.isEmpty(opinionItem.profession)) {
			viewHolder.userTag2.setVisibility(View.GONE);
		} else {
			viewHolder.userTag2.setText(opinionItem.profession);
			viewHolder.userTag2.setVisibility(View.VISIBLE);
		}
		if (TextUtils.isEmpty(opinionItem.person_label)) {
			viewHolder.userTag3.setVisibility(View.GONE);
		} else {
			viewHolder.userTag3.setText(opinionItem.person_label);
			viewHolder.userTag3.setVisibility(View.VISIBLE);
		}

		// An anonymous value of 1 hides the tags, shows the anonymous label in grey and picks a
		// random local avatar. Any other value shows the real nickname and loads the remote
		// avatar.
		if (opinionItem.anonymous == 1) {
			viewHolder.tagsLayout.setVisibility(View.GONE);
			viewHolder.userName.setText(R.string.str_niming_fabu);
			viewHolder.userName.setTextColor(mContext.getResources().getColor(R.color.common_grey));
			// Math.random() lies in [0, 1), so random is 0 to 9; for example, 0.734 gives 7.
			int random = (int) (Math.random() * 10);
			// one of ten consecutive default avatar drawables
			viewHolder.userImgView.setImageResource(R.drawable.man1 + random);
		} else {
			viewHolder.tagsLayout.setVisibility(View.VISIBLE);
			viewHolder.userName.setText(opinionItem.nikename);
			// A value starting with "http" is used as is, and any other non-empty value is treated
			// as a path on DEFAULT_IMAGE_HOST. An empty value leaves imgUrl null, and null is what
			// the loader receives.
			String imgUrl = null;
			if (!TextUtils.isEmpty(opinionItem.image_url)) {
				if (opinionItem.image_url.startsWith("http")) {
					imgUrl = opinionItem.image_url;
				} else {
					imgUrl = Protocol.DEFAULT_IMAGE_HOST + opinionItem.image_url;
				}
			}
			ImageLoader.getInstance().displayImage(imgUrl, viewHolder.userImgView,
					UserProfileCache.getInstance().getFemaleImgOptions());
		}

		D.loge("image size:" + opinionItem.imgurls.size());
		// The layout depends on the picture count. None hides both rows, one to three fill only
		// the top row, and four or more fill the top row and then the bottom row. Pictures past
		// the sixth are not shown.
		if (opinionItem.imgurls.size() == 0) {
			viewHolder.botImgLayout.setVisibility(View.GONE);
			viewHolder.topImgLayout.setVisibility(View.GONE);

		} else if (opinionItem.imgurls.size() < 4) {
			viewHolder.botImgLayout.setVisibility(View.GONE);

			// i walks the slots, and each pre-increment checks the next index before it is read. A
			// list of two fills topImgView1 and topImgView2 and leaves the third slot invisible.
			int i = 0;
			// Picture paths are always prefixed with DEFAULT_IMAGE_HOST, unlike the avatar, which
			// keeps full http URLs.
			String imgUrl = Protocol.DEFAULT_IMAGE_HOST + opinionItem.imgurls.get(i);
			displayImageView(viewHolder.topImgView1, imgUrl, opinionItem.imgurls);
			if (++i < opinionItem.imgurls.size()) {
				imgUrl = Protocol.DEFAULT_IMAGE_HOST + opinionItem.imgurls.get(i);
				displayImageView(viewHolder.topImgView2, imgUrl, opinionItem.imgurls);
			}
			if (++i < opinionItem.imgurls.size()) {
				imgUrl = Protocol.DEFAULT_IMAGE_HOST + opinionItem.imgurls.get(i);
				displayImageView(viewHolder.topImgView3, imgUrl, opinionItem.imgurls);
			}
		} else {
			// With four or more pictures the bottom row stays visible. For five pictures, top
			// slots 1 to 3 and bottom slots 1 and 2 are filled, and bottom slot 3 stays INVISIBLE,
			// so it keeps its space.
			int i = 0;
			String imgUrl = Protocol.DEFAULT_IMAGE_HOST + opinionItem.imgurls.get(i);
			displayImageView(viewHolder.topImgView1, imgUrl, opinionItem.imgurls);

			if (++i < opinionItem.imgurls.size()) {
				imgUrl = Protocol.DEFAULT_IMAGE_HOST + opinionItem.imgurls.get(i);
				displayImageView(viewHolder.topImgView2, imgUrl, opinionItem.imgurls);
			}

			if (++i < opinionItem.imgurls.size()) {
				imgUrl = Protocol.DEFAULT_IMAGE_HOST + opinionItem.imgurls.get(i);
				displayImageView(viewHolder.topImgView3, imgUrl, opinionItem.imgurls);
			}

			if (++i < opinionItem.imgurls.size()) {
				imgUrl = Protocol.DEFAULT_IMAGE_HOST + opinionItem.imgurls.get(i);
				displayImageView(viewHolder.botImgView1, imgUrl, opinionItem.imgurls);
			}

			if (++i < opinionItem.imgurls.size()) {
				imgUrl = Protocol.DEFAULT_IMAGE_HOST + opinionItem.imgurls.get(i);
				displayImageView(viewHolder.botImgView2, imgUrl, opinionItem.imgurls);
			}

			if (++i < opinionItem.imgurls.size()) {
				imgUrl = Protocol.DEFAULT_IMAGE_HOST + opinionItem.imgurls.get(i);
				displayImageView(viewHolder.botImgView3, imgUrl, opinionItem.imgurls);
			}
		}
	}

	/**
	 * urls is the item's whole picture list, not just this slot's picture. Tapping any thumbnail
	 * therefore previews every picture, each prefixed with DEFAULT_IMAGE_HOST when the click
	 * happens.
	 */
	private void displayImageView(ImageView imgView, String url, final List<String> urls) { 
		D.loge(url);
		imgView.setVisibility(View.VISIBLE);
		ImageLoader.getInstance().displayImage(url, imgView, UserProfileCache.getInstance().getFemaleImgOptions());
		// The new listener replaces one set in an earlier bind, so a visible slot opens only the
		// current item's pictures.
		imgView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ArrayList<String> imgUrls = new ArrayList<String>();
				for (int i = 0; i < urls.size(); i++) {
					imgUrls.add(Protocol.DEFAULT_IMAGE_HOST + urls.get(i));
				}
				toImagePreviewActivity(imgUrls);
			}
		});
	}

	/**
	 * The parent is cast to SquareOpinionsFragment, so any other BaseFragment subclass makes this
	 * throw ClassCastException; a null parent drops the request.
	 */
	private void toImagePreviewActivity(ArrayList<String> imageUrls) {
		if (mFragment != null) {
			SquareOpinionsFragment fragment = (SquareOpinionsFragment) mFragment;
			fragment.toImagePreviewActivity(imageUrls);

		}
	}
}
