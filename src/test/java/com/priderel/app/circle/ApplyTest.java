/*
 * Robolectric tests of two application forms against the test backend: a column application
 * started from the circle page, and an enterprise application opened directly. picture plays the
 * gallery and crop apps by answering the intents the form starts; submit presses the title's
 * right-hand text after clearing toasts. Local checks refuse missing pictures before any request;
 * the server refuses a wrong code or a second application, and those answers arrive later, so the
 * tests wait on them with Backend.await.
 */
package com.priderel.app.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Model.Captcha;

import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.EnterpriseEnteringActivity;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

/**
 * Applications: a column (开设专栏 on the circle page) read back through apply/applyState, and a company
 * (EnterpriseEnteringActivity, started directly: the circle page's 企业入驻 says 建设中). Pictures come from the
 * gallery through the crop screen, both played here as the device's apps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class ApplyTest {
	@Test
	public void aColumnApplicationIsThenUnderReview() throws Exception {
		// A new member signed in on the circle page; the argument is the password.
		Activity circle = Circle.signedInPage("apply1");
		Circle.tap(circle, R.id.infox_circle_openColumn);
		// The tap only starts an intent; the form is opened from the intent that awaitStarted
		// returns.
		Activity form = App.open(Circle.awaitStarted());
		type(form, R.id.applyForColumnTruenName, "周明");
		type(form, R.id.applyForColumnphoneNumber, "13712345678");
		type(form, R.id.applyForColumnCardNumber, "410102198003150011");
		type(form, R.id.applyForColumnName, "老周说农机");
		type(form, R.id.inputColumnAbstract, "农机使用与保养");
		Circle.tap(form, R.id.getCode);
		// The code button stops being clickable once the code is sent, so the test waits for that
		// before reading the captcha.
		Backend.await("the code", () -> !((android.widget.TextView) form.findViewById(R.id.getCode)).isClickable());
		// A wrong code first: whichever of 000000 and 111111 differs from the real one.
		type(form, R.id.columnVerificationCode, "000000".equals(code("13712345678")) ? "111111" : "000000");
		// Clearing toasts lets the check below prove that the cancelled camera showed none.
		ShadowToast.reset();
		form.findViewById(R.id.applyForColumncardImgFrontage).performClick(); // 拍照, then the camera closed without a photo
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Backend.settle();
		// The camera returns RESULT_CANCELED with no data.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertNull("nothing to crop", shadowOf(form).getNextStartedActivity());
		assertNull(ShadowToast.getTextOfLatestToast());
		picture(form, R.id.applyForColumncardImgFrontage);

		// refused in order: a missing picture (here), then a wrong code (server)
		submit(form, R.id.applyForColumnActivityTitle);
		// With only the front picture chosen, the back picture is the first one reported missing.
		assertEquals("请选择身份证反面照片", ShadowToast.getTextOfLatestToast());
		picture(form, R.id.applyForColumncardImgBack);
		picture(form, R.id.columnLogo);
		submit(form, R.id.applyForColumnActivityTitle);
		// The wrong code is refused by the server, so the toast is awaited instead of read at
		// once.
		Backend.await("the refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(form.isFinishing());

		type(form, R.id.columnVerificationCode, code("13712345678"));
		submit(form, R.id.applyForColumnActivityTitle);
		Backend.await("the application", form::isFinishing);

		ShadowToast.reset();
		Circle.tap(circle, R.id.infox_circle_openColumn);
		// Tapping again asks for the application's state; the answer is a toast, and no screen is
		// started.
		Backend.await("the state", () -> "您的申请正在审核".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, Circle.started());
	}

	@Test
	public void aCompanyApplicationNeedsItsLicenceAndIsTakenOnce() throws Exception {
		Circle.signedInPage("apply2");
		Activity form = enterpriseForm();
		picture(form, R.id.businessLogo);
		// The enterprise route is replaced for this submit only, so that a request reaching the
		// server would not be taken as an application.
		Backend.server().replaced.put("apply/enterprise", c -> null); // not to be asked
		try {
			submit(form, R.id.enterpriseEnteringActivityTitle);
		} finally {
			Backend.server().replaced.remove("apply/enterprise");
		}
		assertEquals("请选择营业执照", ShadowToast.getTextOfLatestToast()); // a logo is no licence
		assertFalse(form.isFinishing());
		picture(form, R.id.businessLicenseImgFrontage);
		submit(form, R.id.enterpriseEnteringActivityTitle);
		Backend.await("the application", form::isFinishing);

		// A second application by the same member is refused as under review.
		form = enterpriseForm();
		picture(form, R.id.businessLicenseImgFrontage);
		submit(form, R.id.enterpriseEnteringActivityTitle);
		Backend.await("the refusal", () -> "您的申请正在审核".equals(ShadowToast.getTextOfLatestToast()));

		form = enterpriseForm(); // the logo's picture is sent with the form
		picture(form, R.id.businessLogo);
		picture(form, R.id.businessLicenseImgFrontage);
		// A one-element array lets the lambda hand back the logo's size.
		int[] logo = { 0 };
		Backend.server().replaced.put("apply/enterprise", c -> {
			// The LOGO file part must hold bytes.
			logo[0] = c.file("LOGO").bytes.length;
			return c.ok();
		});
		try {
			submit(form, R.id.enterpriseEnteringActivityTitle);
		} finally {
			Backend.server().replaced.remove("apply/enterprise");
		}
		assertTrue(logo[0] > 0);
	}

	private static Activity enterpriseForm() throws Exception {
		Activity form = App.open(new Intent(RuntimeEnvironment.getApplication(), EnterpriseEnteringActivity.class));
		type(form, R.id.edt_enterpriseName, "丰收农资有限公司");
		type(form, R.id.edt_enterpriseType, "农资经销");
		type(form, R.id.edt_enterpriseLegalPerson, "陈立");
		type(form, R.id.edt_enterpriseBusinessScope, "化肥、农药、种子");
		type(form, R.id.edt_enterpriseSlogan, "放心农资到田头");
		type(form, R.id.edtInformation, "县级农资经销商");
		// The founding date comes from the date dialog; DatePicker months count from 0, so 4 is
		// May.
		form.findViewById(R.id.edt_enterpriseCreateDate).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2008, 4, 20);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Backend.settle();
		return form;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Toasts are cleared first, so any toast read afterwards comes from this submit.
	 */
	private static void submit(Activity form, int titleId) {
		ShadowToast.reset();
		((ActivityTitle) form.findViewById(titleId)).rightText.performClick();
		Backend.settle();
	}

	/** Taps the picture `id`, picks 相册, and has the gallery and then the crop screen return a picture. */
	private static void picture(Activity form, int id) throws Exception {
		form.findViewById(id).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Backend.settle();
		// getNextStartedActivity takes intents off the queue in the order they started, so the
		// pick comes before the crop.
		Intent pick = shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(form).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// A 16 by 10 bitmap filled with one opaque colour gives the upload real pixel bytes.
		Bitmap cropped = Bitmap.createBitmap(16, 10, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(0xFF2E9E3E);
		shadowOf(form).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
	}

	/** The code the server sent to `phone` (by SMS, which is not here). */
	private static String code(String phone) {
		// Returns the first "columnist" captcha for this phone; unlike smsCode it does not compare
		// expiries.
		synchronized (Backend.server().state()) {
			for (Captcha c : Backend.server().state().captchas.values()) {
				if (c.phone.equals(phone) && c.type.equals("columnist")) {
					return c.code;
				}
			}
		}
		throw new AssertionError("no code sent to " + phone);
	}
}
