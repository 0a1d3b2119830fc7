/*
 * Shows one opinion, taken from the user profile cache, as a list header with the author, tags,
 * text, like count and up to six thumbnails, and pages that opinion's comments below it. Comments
 * load only by pulling from the end. currentPage is shared by requestRefresh, requestLoadMore and
 * the String onHttpSuccess: page 1 replaces the accumulated comments, and later pages append to
 * them. Liking and writing a comment both send the user to the login screen when no uid is cached.
 * Comment pages come back as raw strings, while a like comes back as a parsed FeedBackEntity, so
 * two onHttpSuccess overloads split the work.
 */
package com.lanvavik.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavik.android.R;
import com.lanvavik.android.activity.GeneralSubActivity;
import com.lanvavik.android.activity.ImgPreviewActivity;
import com.lanvavik.android.activity.UserLoginActivity;
import com.lanvavik.android.adapter.OpinionCommentAdapter;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.response.FeedBackEntity;
import com.lanvavik.android.network.response.OpinionCommentsEntity;
import com.lanvavik.android.network.response.OpinionsEntity;
import com.lanvavik.android.tools.D;
import com.lanvavik.android.tools.UiUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpinionDetailsFragment extends BaseRefreshListFragment
{
	/**
	 * Set in onViewCreated and read by the header, the requests and the like handler, so it must
	 * be assigned before any of them run.
	 */
	private OpinionsEntity.UserOpinionItem opinionItem;
	/**
	 * Accumulates comments across pages and is handed to each new adapter built in
	 * refreshListView.
	 */
	private List<OpinionCommentsEntity.OpinionComment> comments;
	private View headerView;
	private TextView zanCountView;

	/**
	 * One-based page index; the success handler clears the list only when this is 1.
	 */
	private int currentPage = 1;
	private int pageSize = 10;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_opinion_details, null);
		initPullRefreshListView(view);
		// Only a pull at the bottom is enabled, so the gesture triggers requestLoadMore and the
		// header stays above the list.
		pullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// The opinion is read from the cache, not from fragment arguments; addListHeader and
		// requestNetwork both dereference it, so this line must come first.
		opinionItem = UserProfileCache.getInstance().getCurrentOpinion();
		comments = new ArrayList<OpinionCommentsEntity.OpinionComment>();
		// The header is added here, before refreshListView ever sets an adapter on listView.
		addListHeader();
		requestNetwork(true);
		bindClickEvent();
	}

	private void bindClickEvent()
	{
		getView().findViewById(R.id.btn_write_reply).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String uid = UserProfileCache.getInstance().getUid();
				// A null or empty uid counts as not logged in.
				if (TextUtils.isEmpty(uid))
				{
					Intent intent = new Intent(getActivity(), UserLoginActivity.class);
					UiUtils.startActivity(getActivity(), intent);
				}
				else
				{
					// The compose screen is described only through the title and fragment class
					// name passed as extras.
					Intent intent = new Intent(getActivity(), GeneralSubActivity.class);
					intent.putExtra("key_title", getString(R.string.title_write_comment));
					intent.putExtra("key_class", WriteCommentsFragment.class.getName());
					UiUtils.startActivity(getActivity(), intent);
				}
			}
		});
	}

	private void addListHeader()
	{
		headerView = LayoutInflater.from(getActivity()).inflate(R.layout.header_opinion_details, null);
		listView.addHeaderView(headerView);

		ImageView userImgView = (ImageView) headerView.findViewById(R.id.user_head);
		LinearLayout topImgLayout = (LinearLayout) headerView.findViewById(R.id.img_layout1);
		LinearLayout botImgLayout = (LinearLayout) headerView.findViewById(R.id.img_layout2);

		LinearLayout tagsLayout = (LinearLayout) headerView.findViewById(R.id.user_tags_layout);
		TextView userTag1 = (TextView) headerView.findViewById(R.id.user_tag1);
		TextView userTag2 = (TextView) headerView.findViewById(R.id.user_tag2);
		TextView userTag3 = (TextView) headerView.findViewById(R.id.user_tag3);
		TextView contentView = (TextView) headerView.findViewById(R.id.opionion_content);

		ImageView topImgView1 = (ImageView) headerView.findViewById(R.id.top_img1);
		ImageView topImgView2 = (ImageView) headerView.findViewById(R.id.top_img2);
		ImageView topImgView3 = (ImageView) headerView.findViewById(R.id.top_img3);

		ImageView botImgView1 = (ImageView) headerView.findViewById(R.id.bot_img1);
		ImageView botImgView2 = (ImageView) headerView.findViewById(R.id.bot_img2);
		ImageView botImgView3 = (ImageView) headerView.findViewById(R.id.bot_img3);

		zanCountView = (TextView) headerView.findViewById(R.id.opionion_zan);
		TextView shareView = (TextView) headerView.findViewById(R.id.opionion_share);
		TextView commentsView = (TextView) headerView.findViewById(R.id.all_comments);
		TextView userName = (TextView) headerView.findViewById(R.id.user_name);

		// Each of the three tags is hidden when its source field is null or empty; otherwise it
		// shows that text.
		if (TextUtils.isEmpty(opinionItem.specialty_info))
			userTag1.setVisibility(View.GONE);
		else
			userTag1.setText(opinionItem.specialty_info);
		if (TextUtils.isEmpty(opinionItem.profession))
			userTag2.setVisibility(View.GONE);
		else
			userTag2.setText(opinionItem.profession);
		if (TextUtils.isEmpty(opinionItem.person_label))
			userTag3.setVisibility(View.GONE);
		else
			userTag3.setText(opinionItem.person_label);
		
		userName.setText(opinionItem.nikename);
		String imgUrl = null;

		// For anonymous posts the tag row is hidden, the name is replaced by a fixed string in
		// grey, and a random default avatar is shown instead of loading the author's image.
		if (opinionItem.anonymous == 1)
		{
			tagsLayout.setVisibility(View.GONE);
			userName.setText(R.string.str_niming_fabu);
			userName.setTextColor(getResources().getColor(R.color.common_grey));
			// Math.random() lies in [0,1), so random is 0 to 9; for example, 0.73 * 10 = 7.3
			// truncates to 7.
			int random = (int) (Math.random() * 10);
			// ten consecutive default avatar drawables start at man1
			userImgView.setImageResource(R.drawable.man1 + random);
		}
		else
		{
			if (!TextUtils.isEmpty(opinionItem.image_url))
			{
				// Absolute URLs starting with "http" are used as is, and relative paths get
				// DEFAULT_IMAGE_HOST prepended; an empty image_url leaves imgUrl null when it is
				// passed to the loader.
				if (opinionItem.image_url.startsWith("http"))
					imgUrl = opinionItem.image_url;
				else
					imgUrl = Protocol.DEFAULT_IMAGE_HOST + opinionItem.image_url;
			}
			ImageLoader.getInstance().displayImage(imgUrl, userImgView, UserProfileCache.getInstance().getFemaleImgOptions());
		}

		contentView.setText(opinionItem.content);

		// The like-count format string is filled with zan_num; the same format is reused after a
		// successful like.
		zanCountView.setText(String.format(getString(R.string.str_opinion_zan), opinionItem.zan_num));

		zanCountView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				requestAddZan();
			}
		});

		shareView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//TODO 点击分享				
			}
		});
		// pin_num fills the comment-count label once; it is not updated when more comment pages
		// load.
		commentsView.setText(String.format(getString(R.string.all_remarks_fmt), opinionItem.pin_num));

		// All six slots start invisible rather than gone, so empty slots in a shown row still keep
		// their space.
		botImgLayout.setVisibility(View.VISIBLE);
		topImgLayout.setVisibility(View.VISIBLE);
		topImgView1.setVisibility(View.INVISIBLE);
		topImgView2.setVisibility(View.INVISIBLE);
		topImgView3.setVisibility(View.INVISIBLE);
		botImgView1.setVisibility(View.INVISIBLE);
		botImgView2.setVisibility(View.INVISIBLE);
		botImgView3.setVisibility(View.INVISIBLE);

		D.loge("image size:" + opinionItem.imgurls.size());
		// With no images, both rows are hidden; with 1 to 3 images, only the top row is used; with
		// 4 or more, the top row fills first and then the bottom row, up to six thumbnails.
		if (opinionItem.imgurls.size() == 0)
		{
			botImgLayout.setVisibility(View.GONE);
			topImgLayout.setVisibility(View.GONE);
		}
		else if (opinionItem.imgurls.size() < 4)
		{
			// Example with 2 images: index 0 fills top1, ++index becomes 1 (< 2) and fills top2,
			// ++index becomes 2 (not < 2), so top3 stays invisible.
			botImgLayout.setVisibility(View.GONE);
			int index = 0;
			imgUrl = Protocol.DEFAULT_IMAGE_HOST + opinionItem.imgurls.get(index);
			displayImageView(topImgView1, imgUrl, opinionItem.imgurls);
			if (++index < opinionItem.imgurls.size())
			{
				imgUrl = Protocol.DEFAULT_IMAGE_HOST + opinionItem.imgurls.get(index);
				displayImageView(topImgView2, imgUrl, opinionItem.imgurls);
			}
			if (++index < opinionItem.imgurls.size())
			{
				imgUrl = Protocol.DEFAULT_IMAGE_HOST + opinionItem.imgurls.get(index);
				displayImageView(topImgView3, imgUrl, opinionItem.imgurls);
			}
		}
		else
		{
			// Example with 5 images: top1 to top3, then bot1 and bot2 fill, and bot3 stays
			// invisible; entries past the sixth get no thumbnail.
			int index = 0;
			imgUrl = Protocol.DEFAULT_IMAGE_HOST + opinionItem.imgurls.get(index);
			displayImageView(topImgView1, imgUrl, opinionItem.imgurls);
			if (++index < opinionItem.imgurls.size())
			{
				imgUrl = Protocol.DEFAULT_IMAGE_HOST + opinionItem.imgurls.get(index);
				displayImageView(topImgView2, imgUrl, opinionItem.imgurls);
			}
			if (++index < opinionItem.imgurls.size())
			{
				imgUrl = Protocol.DEFAULT_IMAGE_HOST + opinionItem.imgurls.get(index);
				displayImageView(topImgView3, imgUrl, opinionItem.imgurls);
			}
			if (++index < opinionItem.imgurls.size())
			{
				imgUrl = Protocol.DEFAULT_IMAGE_HOST + opinionItem.imgurls.get(index);
				displayImageView(botImgView1, imgUrl, opinionItem.imgurls);
			}
			if (++index < opinionItem.imgurls.size())
			{
				imgUrl = Protocol.DEFAULT_IMAGE_HOST + opinionItem.imgurls.get(index);
				displayImageView(botImgView2, imgUrl, opinionItem.imgurls);
			}
			if (++index < opinionItem.imgurls.size())
			{
				imgUrl = Protocol.DEFAULT_IMAGE_HOST + opinionItem.imgurls.get(index);
				displayImageView(botImgView3, imgUrl, opinionItem.imgurls);
			}
		}
	}

	/**
	 * Receives url already prefixed with the host, while urls holds the raw paths; tapping any
	 * thumbnail opens the preview with the whole list.
	 */
	private void displayImageView(ImageView imgView, String url, final List<String> urls)
	{
		D.loge(url);
		imgView.setVisibility(View.VISIBLE);
		ImageLoader.getInstance().displayImage(url, imgView, UserProfileCache.getInstance().getFemaleImgOptions());
		imgView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ArrayList<String> imgUrls = new ArrayList<String>();
				for (int i = 0; i < urls.size(); ++i)
				{
					// Each raw path gets the same host prefix as the thumbnails, so the preview
					// gets full URLs.
					imgUrls.add(Protocol.DEFAULT_IMAGE_HOST + urls.get(i));
				}
				//点击预览 需要定位当前的图片
				Intent intent = new Intent(getActivity(), ImgPreviewActivity.class);
				intent.putStringArrayListExtra("image_urls", imgUrls);
				UiUtils.startActivity(getActivity(), intent);
			}
		});

	}

	@Override
	protected void requestRefresh()
	{
		// Restarting at page 1 makes the success handler replace the list instead of appending.
		currentPage = 1;
		requestNetwork(false);
	}

	@Override
	protected void requestLoadMore()
	{
		// The page is advanced before the request is sent, so the response is handled as the next
		// page and appended.
		currentPage++;
		requestNetwork(false);
	}

	private void requestAddZan()
	{
		String uid = UserProfileCache.getInstance().getUid();
		if (TextUtils.isEmpty(uid))
		{
			Intent intent = new Intent(getActivity(), UserLoginActivity.class);
			UiUtils.startActivity(getActivity(), intent);
		}
		else
		{
			// The like is sent for this opinion's id and the cached uid; passing
			// FeedBackEntity.class routes the parsed reply to the Object overload of
			// onHttpSuccess.
			Map<String, String> requestParams = new HashMap<String, String>();
			requestParams.put("returnType", "UPDATE");
			requestParams.put("coffeeid", String.valueOf(opinionItem.id));
			requestParams.put("userid", uid);
			requestHttpPost(Protocol.ProtocolService.OPINION_ADD_ZAN, requestParams, FeedBackEntity.class);
			setProgressShown(true);
		}
	}

	private void requestNetwork(boolean showProgress)
	{
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("currentPage", String.valueOf(currentPage));
		requestParams.put("pageSize", String.valueOf(pageSize));
		requestParams.put("returnType", "LIST");
		requestParams.put("coffeeid", String.valueOf(opinionItem.id));
		// With no response class, the reply arrives as a raw string in the String overload of
		// onHttpSuccess.
		requestHttpPost(Protocol.ProtocolService.GET_OPINION_REMARKS, requestParams, null);
		setProgressShown(showProgress);
	}

	private void refreshListView(List<OpinionCommentsEntity.OpinionComment> opinionComments)
	{
		// A new adapter is built over the whole accumulated list on every successful page.
		OpinionCommentAdapter<OpinionCommentsEntity.OpinionComment> adapter = new OpinionCommentAdapter<OpinionCommentsEntity.OpinionComment>(getActivity(), opinionComments);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
			}
		});
	}

	@Override
	protected void onHttpSuccess(Protocol.ProtocolService protocolType, String responseBody)
	{
		super.onHttpSuccess(protocolType, responseBody);
		// Replies of two characters or fewer are ignored without parsing.
		if (protocolType == Protocol.ProtocolService.GET_OPINION_REMARKS && responseBody.length() > 2)
		{
			OpinionCommentsEntity entity = new OpinionCommentsEntity();
			entity.parseFromJson(responseBody);
			// An empty page leaves the current list and adapter unchanged.
			if (entity.comments.size() > 0)
			{
				if (currentPage == 1)
					comments.clear();
				comments.addAll(entity.comments);
				refreshListView(comments);
			}
		}
	}

	@Override
	protected void onHttpSuccess(Protocol.ProtocolService protocolType, Object responseObj)
	{
		super.onHttpSuccess(protocolType, responseObj);
		if (protocolType == Protocol.ProtocolService.OPINION_ADD_ZAN)
		{
			FeedBackEntity entity = (FeedBackEntity) responseObj;
			// The count is raised locally only when Result matches the literal case-insensitively,
			// for example from 5 to 6; it is not re-read from the server.
			if (entity.Result.equalsIgnoreCase("sucess"))
			{
				opinionItem.zan_num += 1;
				zanCountView.setText(String.format(getString(R.string.str_opinion_zan), opinionItem.zan_num));
			}
		}
	}
}
