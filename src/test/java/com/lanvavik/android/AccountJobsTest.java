/*
 * Each test builds real screens with Robolectric and drives them as a user would, through type,
 * click and fill. It then waits for the message, the started activity or the result it expects,
 * and checks the member record the server returns through member. An activity started for a result
 * is taken with nextForResult, and the test plays that screen itself, as pickCareer does for the
 * career list, then hands the result back with answer. Register and find-password screens share
 * getCode, which reads the code from the server's last SMS to that mobile. waitShown cancels each
 * message once it is seen, so one screen can be checked for several messages in turn.
 */
package com.lanvavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.sharesdk.tencent.qq.QQ;

import com.lanvavik.android.activity.FindMyPwdActivity;
import com.lanvavik.android.activity.GeneralSubActivity;
import com.lanvavik.android.activity.UserLoginActivity;
import com.lanvavik.android.activity.UserRegistActivity;
import com.lanvavik.android.activity.UserRegistActivity2;
import com.lanvavik.android.activity.YouKongMainActivity;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.fragment.UpdateSpecialtyFragment;
import com.lanvavik.android.tools.PreferenceSettings.SettingsField;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import eu.janmuller.android.simplecropimage.CropImage;

import io.rong.imkit.RongIM;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** J4-J10: QQ and Weibo sign-in, register in two steps, find password, specialty, chat token. */
public class AccountJobsTest extends AppTestBase {

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * performClick runs the click listener at once on the test thread. Any reply that follows from
	 * it still has to be waited for.
	 */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Waits for a message on the screen, then clears it so that the next one shows at once. */
	private static void waitShown(Activity a, String text) {
		// Crouton queues its messages. Without the cancel, the next message in a loop such as the
		// cases in registerRefusesWrongCodeBadPasswordsAndTakenMobile would wait behind this one
		// and not be on screen.
		waitFor(() -> shownText(a, text));
		Crouton.cancelAllCroutons();
	}

	/** The server's public profile of the member with this mobile, or null. */
	private static JSONObject member(String mobile) throws Exception {
		// Only the first entry of the result is used. The sign-in tests pass the QQ or Weibo
		// account id here, so those accounts are found by their mobile field.
		JSONArray found = new JSONArray(post("member_getMemberList.jspx", "member.mobile", mobile,
				"member.nikename", "友约", "member.user_id", "1"));
		return found.length() == 0 ? null : found.getJSONObject(0);
	}

	private static IntentForResult nextForResult(Activity a) {
		// Peeking leaves the intent queued until the wait succeeds. The get then takes it off the
		// shadow's queue, so each call yields the next activity started for a result only once.
		waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		return shadowOf(a).getNextStartedActivityForResult();
	}

	/** Hands a started activity's result back under the request code it was started with. */
	private static void answer(Activity a, IntentForResult started, int code, Intent data) {
		// Because the request code comes from the original start, this also works on a recreated
		// activity, as in loginRecreatedDuringSpecialtyStepStillOpensMain.
		shadowOf(a).callOnActivityResult(started.requestCode, code, data);
	}

	/** How many times the activity opened the main screen. */
	private static int mainScreensOpened(Activity a) {
		int n = 0;
		// The loop drains nextStarted until it returns null, so it also consumes every other
		// started intent; a second call counts from zero.
		for (Intent i; (i = nextStarted(a)) != null;) {
			n += new ComponentName(a, YouKongMainActivity.class).equals(i.getComponent()) ? 1 : 0;
		}
		return n;
	}

	/** Asks the screen for a code; answers the code in the text the server was given to send. */
	private String getCode(Activity a, String mobile) {
		type(a, R.id.regist_mobile, mobile);
		click(a, R.id.btn_get_capcode);
		waitShown(a, "验证码已发出, 请注意查收");
		// The code is the last four characters of the text, which holds only while the message
		// ends with the four-digit code.
		String sms = server.lastSms(mobile);
		return sms.substring(sms.length() - 4);
	}

	/**
	 * The register and find-password screens both have these three fields, so fill serves either
	 * screen.
	 */
	private static void fill(Activity a, String code, String password, String again) {
		type(a, R.id.regist_capcode, code);
		type(a, R.id.regist_password, password);
		type(a, R.id.regist_re_password, again);
	}

	/** Register step 1 through its screen; answers the intent of the step it opens next. */
	private Intent registerStep1(String mobile, String password) {
		// setup() runs the activity through create, start and resume, so its views exist before
		// anything is typed.
		UserRegistActivity a = Robolectric.buildActivity(UserRegistActivity.class).setup().get();
		fill(a, getCode(a, mobile), password, password);
		click(a, R.id.btn_regist);
		// Step 2 is started only after the server answers the register request, hence the wait.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return nextStarted(a);
	}

	/** Picks a job in the career list that intent opens; answers the list's result. */
	private static Intent pickCareer(IntentForResult started, int group, int child) {
		// The list runs on the very intent that was started, so it gets the extras the screen
		// under test sent.
		GeneralSubActivity sub = Robolectric.buildActivity(GeneralSubActivity.class, started.intent)
				.setup().get();
		ExpandableListView list = (ExpandableListView) sub.findViewById(R.id.expandable_list_view);
		list.expandGroup(group);
		// Expanding changes only the adapter data. Idling the main looper lets the list lay out
		// the new rows before their positions are read.
		shadowOf(Looper.getMainLooper()).idle();
		// The packed position turns group and child into a flat row index. Subtracting the first
		// visible position turns that into an index among the list's current child views. For
		// example, group 0 child 0 with the list at the top is flat position 1, which is child
		// view 1.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
		// A pick must finish the list with RESULT_OK. Its result intent is what callers pass on to
		// answer.
		assertTrue(sub.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(sub).getResultCode());
		return shadowOf(sub).getResultIntent();
	}

	/** Waits until the AsyncTasks started so far are through and their replies are in. */
	private static void awaitTasks() throws InterruptedException {
		// The serial executor runs tasks in submission order. Once the latch task runs, every task
		// queued before it has finished its background part, and a wait longer than ten seconds
		// fails the test.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Idling the main looper then runs the tasks' onPostExecute, so their replies are applied
		// to the screens.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A sign-in registered the account as a man and opened the specialty step for its member. */
	private static void assertSpecialtyStepFor(Activity login, String account, String nickname,
			String image, String city) throws Exception {
		Intent step = nextForResult(login).intent;
		assertEquals(UpdateSpecialtyFragment.class.getName(), step.getStringExtra("key_class"));
		JSONObject m = member(account);
		assertEquals(m.getString("user_id"), step.getStringExtra("key_userid"));
		assertEquals(nickname, m.getString("nikename"));
		assertEquals(image, m.getString("image_url"));
		assertEquals(city, m.getString("city"));
		// Gender 1 holds for both sign-ins: the QQ profile gives "男" and the Weibo profile "m".
		assertEquals(1, m.getInt("gender"));
	}

	@Test
	public void qqSignInRegistersTheAccountAndLogsIn() throws Exception {
		// The nickname, avatar and province set here must reach the member record, with the
		// province as its city.
		QQ.setTestAccount("QQOPEN01", "qqtoken01", "企鹅", "http://qzapp.qlogo.cn/q/100", "男", "广东");
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		click(login, R.id.btn_qq_login);
		assertSpecialtyStepFor(login, "QQOPEN01", "企鹅", "http://qzapp.qlogo.cn/q/100", "广东");
	}

	@Test
	public void weiboSignInRegistersTheAccountAndLogsIn() throws Exception {
		// The server knows this user only with wbtoken01, so the first sign-in, with wbexpired, is
		// refused.
		server.weiboUser("5500001", "wbtoken01", "微博客", "m", "浙江 杭州", "http://tp1.sinaimg.cn/5500001/50/1");
		SsoHandler.setTestAccount("5500001", "wbexpired", 3600);
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		click(login, R.id.btn_weibo_login);
		// These are the same preferences file and key that AccessTokenKeeper writes, so the
		// refused token can still be seen here.
		SharedPreferences kept = login.getSharedPreferences("com_weibo_sdk_android", 0);
		View progress = login.findViewById(R.id.progress_container);
		// The token is kept and the progress shown in one step; the refusal hides the progress.
		waitFor(() -> "wbexpired".equals(kept.getString("access_token", null))
				&& progress.getVisibility() == View.GONE);
		// After the refusal, the login screen stays open, nothing is started and no member is
		// registered.
		assertFalse(login.isFinishing());
		assertNull(nextStarted(login));
		assertNull(member("5500001"));

		// The second attempt uses the token the server accepts. This time the account is
		// registered and the uid is kept.
		SsoHandler.setTestAccount("5500001", "wbtoken01", 3600);
		click(login, R.id.btn_weibo_login);
		assertSpecialtyStepFor(login, "5500001", "微博客", "http://tp1.sinaimg.cn/5500001/50/1", "浙江 杭州");
		assertEquals("5500001", kept.getString("uid", null));
		// The public uid is no password for the plain login form.
		UserLoginActivity plain = login("5500001", "5500001");
		waitFor(() -> shownText(plain, plain.getString(R.string.error_user_login)));
	}

	@Test
	public void registerStep1SendsCodeRegistersAndLogsIn() throws Exception {
		// Step 1 must both open step 2 and leave the new member signed in. The uid in the profile
		// cache and in the stored settings must match the server's, and the cached password must
		// be the one typed.
		Intent next = registerStep1("13800000011", "pw11");
		assertEquals(UserRegistActivity2.class.getName(), next.getComponent().getClassName());
		String uid = member("13800000011").getString("user_id");
		assertEquals(uid, UserProfileCache.getInstance().getUid());
		assertEquals(uid, stored(SettingsField.USER_ID));
		assertEquals("pw11", UserProfileCache.getInstance().getPwd());
	}

	@Test
	public void registerRefusesWrongCodeBadPasswordsAndTakenMobile() throws Exception {
		// The mobile is already taken before the screen opens, so the last case passes every local
		// check and fails only at the server.
		register("13800000012", "old", "老王");
		UserRegistActivity a = Robolectric.buildActivity(UserRegistActivity.class).setup().get();
		String code = getCode(a, "13800000012");
		// All cases run in order on one screen with one code: a code sure to differ from the real
		// one, empty passwords, passwords that do not match, then valid input. Each case must show
		// its own message.
		String[][] cases = {
				{ code.equals("0000") ? "1111" : "0000", "pw", "pw", a.getString(R.string.chacode_error) },
				{ code, "", "", a.getString(R.string.account_pwd_empty) },
				{ code, "pw", "px", a.getString(R.string.account_pwd_not_equal) },
				{ code, "pw", "pw", "注册失败, 请检查手机号" } };
		for (String[] c : cases) {
			fill(a, c[0], c[1], c[2]);
			click(a, R.id.btn_regist);
			waitShown(a, c[3]);
		}
		// None of the attempts may open step 2 or rename the member registered first.
		assertNull(nextStarted(a));
		assertEquals("老王", member("13800000012").getString("nikename"));
	}

	@Test
	public void codeHoldsOnlyForTheNumberItWasSentTo() throws Exception {
		register("13800000014", "old", "小吴");
		UserRegistActivity regist = Robolectric.buildActivity(UserRegistActivity.class).setup().get();
		// The code was sent for one number, then the mobile field is changed. Registration must
		// refuse the code and create no member for the new number.
		fill(regist, getCode(regist, "13800000015"), "pw", "pw");
		type(regist, R.id.regist_mobile, "13800000016");
		click(regist, R.id.btn_regist);
		waitShown(regist, regist.getString(R.string.chacode_error));
		assertNull(member("13800000016"));

		// The find-password screen refuses the same way. The member keeps its old password, shown
		// by a login with that password still starting the next step.
		FindMyPwdActivity find = Robolectric.buildActivity(FindMyPwdActivity.class).setup().get();
		fill(find, getCode(find, "13800000015"), "new", "new");
		type(find, R.id.regist_mobile, "13800000014");
		click(find, R.id.btn_change_pwd);
		waitShown(find, find.getString(R.string.chacode_error));
		assertNotNull(nextForResult(login("13800000014", "old")));
	}

	@Test
	public void loginRecreatedDuringSpecialtyStepStillOpensMain() throws Exception {
		String uid = register("13800000022", "pw", "小孙");
		ActivityController<UserLoginActivity> controller = Robolectric
				.buildActivity(UserLoginActivity.class).setup();
		type(controller.get(), R.id.user_name, "13800000022");
		type(controller.get(), R.id.user_password, "pw");
		click(controller.get(), R.id.btn_login);
		IntentForResult step = nextForResult(controller.get());
		// The login screen is recreated while the step it started is still open. The result goes
		// to the new instance under the old request code, which must still finish, open the main
		// screen once and keep the uid.
		UserLoginActivity again = controller.recreate().get();
		answer(again, step, Activity.RESULT_OK, null);
		assertTrue(again.isFinishing());
		assertEquals(1, mainScreensOpened(again));
		assertEquals(uid, stored(SettingsField.USER_ID));
	}

	@Test
	public void registerStep2UploadsAvatarAndSubmitsProfile() throws Exception {
		// Step 2 is started with the intent step 1 launched, so it gets what step 1 put in it.
		UserRegistActivity2 a = Robolectric.buildActivity(UserRegistActivity2.class,
				registerStep1("13800000013", "pw13")).setup().get();

		// Avatar: camera, then zoom and crop, then the upload.
		click(a, R.id.user_avatar);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 0 of the avatar menu starts the camera for a result. The test writes a 1600 by 1200
		// JPEG to the file named in the camera intent, then reports success.
		shadowOf(menu).clickOnItem(0);
		IntentForResult camera = nextForResult(a);
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		answer(a, camera, Activity.RESULT_OK, null);
		IntentForResult crop = nextForResult(a);
		// The crop screen runs on the intent it was started with, and its result and code go back
		// to step 2. The saved image must then be 300 pixels wide.
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
		answer(a, crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		assertEquals(300, BitmapFactory.decodeFile(crop.intent.getStringExtra("image-path")).getWidth());
		// Lets the upload's task finish and its reply arrive before the rest of the form is
		// filled.
		awaitTasks();

		// A province other than the first, then a city in it.
		pickCity(a, "浙江", "宁波");
		type(a, R.id.nick_name, "小周");
		click(a, R.id.user_career);
		IntentForResult careers = nextForResult(a);
		// Group 0 child 0 is shown as group and job joined by a space.
		answer(a, careers, Activity.RESULT_OK, pickCareer(careers, 0, 0));
		assertEquals("IT/互联网 软件工程师", ((TextView) a.findViewById(R.id.user_career)).getText());
		type(a, R.id.resource, "摄影");
		type(a, R.id.interesting_edit, "爬山");
		// The location update sent on opening has not ended the screen.
		assertFalse(a.isFinishing());

		click(a, R.id.btn_regist);
		waitFor(a::isFinishing);
		assertEquals(1, mainScreensOpened(a));
		// The server keeps career and specialty with a leading comma, and the city as province and
		// city joined by a dot.
		JSONObject m = member("13800000013");
		assertEquals("小周", m.getString("nikename"));
		assertEquals(1, m.getInt("gender"));
		assertEquals("浙江.宁波", m.getString("city"));
		assertEquals(",IT/互联网 软件工程师", m.getString("profession"));
		assertEquals(",摄影", m.getString("specialty_info"));
		assertEquals("爬山", m.getString("personallable"));
		assertTrue(m.getString("image_url").startsWith("/upload/"));
		assertEquals(m.getString("image_url"), stored(SettingsField.IMAGE_URL));
		assertEquals("小周", stored(SettingsField.USER_NAME));
		// Chat is connected after registration too, which shows as RongIM having an instance.
		waitFor(() -> RongIM.getInstance() != null);
	}

	@Test
	public void findPasswordSetsNewPasswordForTheLogin() throws Exception {
		String uid = register("13800000031", "old", "小赵");
		FindMyPwdActivity a = Robolectric.buildActivity(FindMyPwdActivity.class).setup().get();
		fill(a, getCode(a, "13800000031"), "new31", "new31");
		click(a, R.id.btn_change_pwd);
		waitFor(() -> shownText(a, a.getString(R.string.reset_pwd_success)));
		waitFor(a::isFinishing);
		// The new password logs in to the same member, since the step it starts carries that
		// member's user_id.
		Intent step = nextForResult(login("13800000031", "new31")).intent;
		assertEquals(uid, step.getStringExtra("key_userid"));
	}

	@Test
	public void specialtyStepAfterLoginSavesTagsAndCareerThenOpensMain() throws Exception {
		String uid = register("13800000021", "pw", "小陈");
		UserLoginActivity login = login("13800000021", "pw");
		IntentForResult step = nextForResult(login);
		GeneralSubActivity sub = Robolectric.buildActivity(GeneralSubActivity.class, step.intent)
				.setup().get();
		assertEquals(View.VISIBLE, sub.findViewById(R.id.career_layout).getVisibility());
		for (String tag : new String[] { "摄影", "吉他" }) {
			type(sub, R.id.new_tag_edit, tag);
			click(sub, R.id.btn_add);
		}
		click(sub, R.id.user_career);
		IntentForResult careers = nextForResult(sub);
		answer(sub, careers, Activity.RESULT_OK, pickCareer(careers, 1, 3));
		click(sub, R.id.btn_submit);
		waitFor(sub::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(sub).getResultCode());

		// Answering the step with RESULT_OK must finish login and open the main screen exactly
		// once.
		answer(login, step, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
		assertEquals(1, mainScreensOpened(login));
		assertEquals(uid, stored(SettingsField.USER_ID));
		// Both tags and group 1 child 3 come back from the server, each field with a leading
		// comma.
		JSONObject m = member("13800000021");
		assertEquals(",摄影,吉他", m.getString("specialty_info"));
		assertEquals(",金融 会计", m.getString("profession"));
		waitFor(() -> RongIM.getInstance() != null);
	}

	@Test
	public void specialtyStepNeedsATagAndACareerFromLogin() {
		// With from_login set and no career chosen: submit shows only once a tag exists and hides
		// again when the tag is deleted. A submit without a career shows a hint and leaves the
		// screen open.
		GeneralSubActivity sub = startSub(UpdateSpecialtyFragment.class,
				new Intent().putExtra("key_userid", "2").putExtra("from_login", true));
		View submit = sub.findViewById(R.id.btn_submit);
		assertEquals(View.INVISIBLE, submit.getVisibility());
		click(sub, R.id.btn_add);
		waitShown(sub, sub.getString(R.string.tags_empty_hint));
		type(sub, R.id.new_tag_edit, "摄影");
		click(sub, R.id.btn_add);
		assertEquals(View.VISIBLE, submit.getVisibility());
		submit.performClick();
		waitShown(sub, sub.getString(R.string.select_your_career));
		click(sub, R.id.btn_delete_tag);
		assertEquals(View.INVISIBLE, submit.getVisibility());
		assertFalse(sub.isFinishing());
	}

	@Test
	public void loginFetchesChatTokenAndConnectsChat() throws Exception {
		String uid = register("13800000041", "pw", "小钱");
		post("member_upMember.jspx", "member.user_id", uid, "member.specialty_info", "摄影");
		login("13800000041", "pw");
		waitFor(() -> RongIM.getInstance() != null);
		// The token is asked of the server again after login. The same value must be both stored
		// in the settings and held in the profile cache.
		String token = new JSONObject(post("portal_appBaseQuery.jspx?project=CHARTOKEN",
				"user_id", uid)).getString("token");
		assertEquals(token, stored(SettingsField.CHAT_TOKEN));
		assertEquals(token, UserProfileCache.getInstance().getToken());
	}
}
