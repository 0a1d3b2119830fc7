/*
 * Robolectric tests for the self-profile screen: its shown fields and tag groups, deleting a tag,
 * adding skill, job and hobby tags, and editing base info and the avatar. Each test registers a
 * member on the test server with post, stores it as the local user, and opens SelfProfileActivity
 * through openProfile. The test then drives the views and checks two things: what the screen
 * shows, through tags and text, and what the server holds, through member. A sub-screen is built
 * from the intent the profile started for result. The sub-screen must finish before its result
 * code is handed back with receiveResult, because the profile's lists are checked only after that
 * hand-back.
 */
package com.lanvavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvavik.android.activity.GeneralSubActivity;
import com.lanvavik.android.activity.SelfProfileActivity;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.fragment.AddProfileTagFragment;
import com.lanvavik.android.fragment.EditBaseInfoFragment;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.tools.CityManager;
import com.lanvavik.android.tools.PreferenceSettings;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import eu.janmuller.android.simplecropimage.CropImage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J33 my profile, J34 add profile tags, J35 edit base info. */
public class ProfileJobsTest extends AppTestBase {

	private static SelfProfileActivity openProfile() {
		// setup runs create, start and resume. The wait then polls until root_layout turns
		// visible, so callers read fields only from a screen that has finished loading.
		SelfProfileActivity profile = Robolectric.buildActivity(SelfProfileActivity.class).setup()
				.get();
		waitFor(() -> profile.findViewById(R.id.root_layout).getVisibility() == View.VISIBLE);
		return profile;
	}

	/** The tag names a profile group shows; none when the group is hidden. */
	private static List<String> tags(Activity activity, int hint, int group) {
		List<String> names = new ArrayList<String>();
		ViewGroup rows = (ViewGroup) activity.findViewById(group);
		// The hint check sits in the loop condition, so a hidden hint yields an empty list even
		// when the group still holds rows. The empty-group assertions in addsSkillJobAndHobbyTags
		// depend on this.
		for (int i = 0; activity.findViewById(hint).isShown() && i < rows.getChildCount(); i++) {
			names.add(((TextView) rows.getChildAt(i).findViewById(R.id.tag_name)).getText().toString());
		}
		return names;
	}

	/** The member as GET_FRIEND_INFO answers it. */
	private static JSONObject member(String uid) throws Exception {
		// The mobile and nikename parameters are fixed and user_id picks the member. Only the
		// first element of the returned array is read, so the field values checked are that
		// member's stored strings.
		return new JSONArray(post("member_getMemberList.jspx", "member.mobile", "10000000000",
				"member.nikename", "友约", "member.user_id", uid)).getJSONObject(0);
	}

	@Test
	public void profileShowsTagGroupsAndDeletesOne() throws Exception {
		String uid = register("13800000031", "secret", "小陈");
		// Tag fields are stored as comma-prefixed joins. ",摄影,游泳" shows as the two skill rows [摄影,
		// 游泳], ",教师" as one job row and ",跑步" as one hobby row.
		post("member_upMember.jspx", "member.user_id", uid, "member.specialty_info", ",摄影,游泳",
				"member.profession", ",教师", "member.person_label", ",跑步", "member.age", "28",
				"member.personallable", "你好");
		storeUser(uid, "小陈");
		SelfProfileActivity profile = openProfile();
		assertEquals("小陈", text(profile, R.id.user_name));
		assertEquals("签名: 你好", text(profile, R.id.user_signature));
		// Sex and address are not part of the update above, so these two lines check what the
		// screen shows for values the test left unchanged.
		assertEquals("男", text(profile, R.id.user_sex));
		assertEquals("28", text(profile, R.id.user_age));
		assertEquals("北京", text(profile, R.id.user_addr));
		assertEquals(Arrays.asList("摄影", "游泳"),
				tags(profile, R.id.layout_skill_hint, R.id.layout_skill_groups));
		assertEquals(Arrays.asList("教师"), tags(profile, R.id.layout_job_hint, R.id.layout_job_groups));
		assertEquals(Arrays.asList("跑步"),
				tags(profile, R.id.layout_hobby_hint, R.id.layout_hobby_groups));

		ViewGroup skills = (ViewGroup) profile.findViewById(R.id.layout_skill_groups);
		// Deleting the first skill row writes the shortened list back to the server. ",摄影,游泳"
		// becomes ",游泳", and the job and hobby fields keep their values.
		skills.getChildAt(0).findViewById(R.id.btn_delete_tag).performClick();
		waitFor(() -> skills.getChildCount() == 1);
		assertEquals(Arrays.asList("游泳"),
				tags(profile, R.id.layout_skill_hint, R.id.layout_skill_groups));
		assertEquals(",游泳", member(uid).getString("specialty_info"));
		assertEquals(",教师", member(uid).getString("profession"));
		assertEquals(",跑步", member(uid).getString("person_label"));
	}

	@Test
	public void addsSkillJobAndHobbyTags() throws Exception {
		String uid = register("13800000032", "secret", "小杨");
		storeUser(uid, "小杨");
		// The token set here is the one the server later reports for this member, which shows that
		// the tag requests carried it.
		UserProfileCache.getInstance().setToken("token32");
		SelfProfileActivity profile = openProfile();
		int[] buttons = {R.id.btn_add_skill, R.id.btn_add_job, R.id.btn_add_hobby};
		int[] hints = {R.id.layout_skill_hint, R.id.layout_job_hint, R.id.layout_hobby_hint};
		int[] groups = {R.id.layout_skill_groups, R.id.layout_job_groups, R.id.layout_hobby_groups};
		String[] fields = {"specialty_info", "profession", "person_label"};
		// Index i pairs a button, hint, group and server field. The add screen gets key_type 100 +
		// i, so skill is 100, job 101 and hobby 102. Adding "甲i", "乙i" and then "甲i" again keeps
		// the repeated tag once. For i = 1 this leaves job rows [甲1, 乙1] and profession ",甲1,乙1".
		for (int i = 0; i < 3; i++) {
			// An empty group shows no tag.
			assertEquals(0, tags(profile, hints[i], groups[i]).size());
			profile.findViewById(buttons[i]).performClick();
			IntentForResult add = shadowOf(profile).getNextStartedActivityForResult();
			assertEquals(100 + i, add.intent.getIntExtra("key_type", 0));
			GeneralSubActivity sub = Robolectric.buildActivity(GeneralSubActivity.class, add.intent)
					.setup().get();
			EditText edit = (EditText) sub.findViewById(R.id.new_tag_edit);
			for (String tag : new String[] {"甲" + i, "乙" + i, "甲" + i}) {
				edit.setText(tag);
				sub.findViewById(R.id.btn_add).performClick();
			}
			sub.findViewById(R.id.btn_submit).performClick();
			waitFor(sub::isFinishing);
			// Only the sub-screen's result code is passed back, with null data.
			shadowOf(profile).receiveResult(add.intent, shadowOf(sub).getResultCode(), null);
			assertEquals(Arrays.asList("甲" + i, "乙" + i), tags(profile, hints[i], groups[i]));
			assertEquals(",甲" + i + ",乙" + i, member(uid).getString(fields[i]));
		}
		// The requests carry the user's own token.
		assertEquals("token32", server.memberToken(Integer.parseInt(uid)));
	}

	@Test
	public void tagAndBaseInfoFormsRefuseEmptyInput() throws Exception {
		String uid = register("13800000034", "secret", "小罗");
		storeUser(uid, "小罗");
		openProfile();
		// key_type 100 opens the skill form. Pressing add with an empty edit shows
		// tags_empty_hint. The submit button is visible once one tag exists and becomes invisible
		// again after that tag is deleted.
		GeneralSubActivity add = startSub(AddProfileTagFragment.class,
				new Intent().putExtra("key_type", 100));
		View submit = add.findViewById(R.id.btn_submit);
		add.findViewById(R.id.btn_add).performClick();
		waitFor(() -> shownText(add, add.getString(R.string.tags_empty_hint)));
		((EditText) add.findViewById(R.id.new_tag_edit)).setText("甲");
		add.findViewById(R.id.btn_add).performClick();
		assertEquals(View.VISIBLE, submit.getVisibility());
		add.findViewById(R.id.btn_delete_tag).performClick();
		assertEquals(View.INVISIBLE, submit.getVisibility());

		GeneralSubActivity edit = startSub(EditBaseInfoFragment.class, new Intent());
		((EditText) edit.findViewById(R.id.nickname_edit)).setText(" ");
		// A nickname of one space counts as empty: the hint appears and the screen stays open.
		edit.findViewById(R.id.btn_modify).performClick();
		waitFor(() -> shownText(edit, edit.getString(R.string.input_yout_nickname)));
		assertFalse(edit.isFinishing());
		// A gallery pick that the provider finds no file for is dropped.
		edit.findViewById(R.id.layout_avatar).performClick();
		// Item 1 of the avatar dialog starts the gallery pick. The returned media URI has no file
		// behind it, so nothing further is started and the server nickname is still the registered
		// one.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
		shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/404")));
		assertNull(shadowOf(edit).getNextStartedActivityForResult());
		assertEquals("小罗", member(uid).getString("nikename"));
	}

	@Test
	public void editBaseInfoSavesAvatarAndFields() throws Exception {
		String uid = register("13800000033", "secret", "小林");
		storeUser(uid, "小林");
		SelfProfileActivity profile = openProfile();
		profile.findViewById(R.id.btn_edit_baseinfo).performClick();
		IntentForResult edit = shadowOf(profile).getNextStartedActivityForResult();
		GeneralSubActivity sub = Robolectric.buildActivity(GeneralSubActivity.class, edit.intent)
				.setup().get();

		// The avatar: the camera writes its picture, the app zooms it, crops it and uploads it.
		sub.findViewById(R.id.layout_avatar).performClick();
		// Item 0 starts the camera. The test itself writes a 1600x1200 JPEG to the EXTRA_OUTPUT
		// path and returns RESULT_OK with no data, as a camera app that saved to that path would.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult camera = shadowOf(sub).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(sub).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(sub).getNextStartedActivityForResult();
		assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
		// The cropper is only created, not started. Its result code and intent are copied back
		// into the edit screen, which then uploads the crop. The progress container going GONE
		// marks the end of the upload.
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).create().get();
		shadowOf(sub).receiveResult(crop.intent, shadowOf(cropper).getResultCode(),
				shadowOf(cropper).getResultIntent());
		View progress = sub.findViewById(R.id.progress_container);
		waitFor(() -> progress.getVisibility() == View.GONE);

		((EditText) sub.findViewById(R.id.nickname_edit)).setText("林林");
		((EditText) sub.findViewById(R.id.age_edit)).setText("30");
		((RadioButton) sub.findViewById(R.id.btn_female)).setChecked(true);
		pickCity(sub, "广东", "深圳");
		sub.findViewById(R.id.btn_modify).performClick();
		waitFor(sub::isFinishing);

		shadowOf(profile).receiveResult(edit.intent, shadowOf(sub).getResultCode(), null);
		waitFor(() -> text(profile, R.id.user_name).equals("林林"));
		assertEquals("女", text(profile, R.id.user_sex));
		assertEquals("30", text(profile, R.id.user_age));
		// The address shows province and city joined by a dot, so "广东" and "深圳" show as "广东.深圳".
		assertEquals("广东.深圳", text(profile, R.id.user_addr));
		ImageView head = (ImageView) profile.findViewById(R.id.user_head);
		waitFor(() -> head.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
		String image = member(uid).getString("image_url");
		// The server stores the avatar under an "/upload/" path. The same path is copied into the
		// user cache, together with the new nickname.
		assertTrue(image.startsWith("/upload/"));
		assertEquals(image, UserProfileCache.getInstance().getImageUrl());
		assertEquals("林林", UserProfileCache.getInstance().getNikename());
		// The uploaded avatar is the 300x300 crop of the zoomed picture.
		try (InputStream in = new URL(Protocol.DEFAULT_IMAGE_HOST + image).openStream()) {
			byte[] data = in.readAllBytes();
			Bitmap avatar = BitmapFactory.decodeByteArray(data, 0, data.length);
			assertEquals(300, avatar.getWidth());
			assertEquals(300, avatar.getHeight());
		}

		// A second edit that picks no new avatar keeps the uploaded one, here and on the server;
		// a city picked before a province with a single city is dropped.
		GeneralSubActivity again = startSub(EditBaseInfoFragment.class, new Intent());
		((EditText) again.findViewById(R.id.age_edit)).setText("31");
		// The province is switched after 广东/深圳 is picked. The wait ensures the city spinner has
		// moved to "北京" before saving, so the saved city is "北京" and not "深圳".
		pickCity(again, "广东", "深圳");
		Spinner towns = (Spinner) again.findViewById(R.id.spinner_city);
		((Spinner) again.findViewById(R.id.spinner_province)).setSelection(
				CityManager.getInstance(again).getProSet().indexOf("北京"));
		waitFor(() -> "北京".equals(towns.getSelectedItem()));
		again.findViewById(R.id.btn_modify).performClick();
		waitFor(again::isFinishing);
		assertEquals("31", member(uid).getString("age"));
		assertEquals("北京", member(uid).getString("city"));
		// The image_url is checked in three places: the server record, the user cache and the
		// stored settings. All three must keep the first upload, because this edit picked no
		// avatar.
		assertEquals(image, member(uid).getString("image_url"));
		assertEquals(image, UserProfileCache.getInstance().getImageUrl());
		assertEquals(image, stored(PreferenceSettings.SettingsField.IMAGE_URL));
	}
}
