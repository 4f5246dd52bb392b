/*
 * Tests registration by email: a missing name stops the first attempt with a toast, and a second
 * registration from the same device has to pass a captcha before it goes on. The Registration
 * controller is kept so the test can pause it while Captcha is current and resume it afterwards.
 */
package com.talbevan.meet;

import static org.junit.Assert.assertEquals;

import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A3: register, with the server's REG_* errors and its captcha. */
public class SessionRegistrationTest extends JobTest {

	@Test
	public void registrationShowsRegErrorsAndGoesOnOnceTheCaptchaIsSolved() {
		launch();
		next(LogReg.class).findViewById(R.id.registration_btn).performClick();
		next(RegistrationMain.class).findViewById(R.id.email_btn).performClick();
		// The controller is kept so Registration can be paused and resumed around the captcha.
		final ActivityController<Registration> regController = start(started(Registration.class));
		final Registration reg = regController.get();
		type(reg, R.id.email_edit, "eve@example.com");
		type(reg, R.id.password_edit, "secret");
		((RadioButton) reg.findViewById(R.id.woman_btn)).setChecked(true);
		reg.findViewById(R.id.register_btn).performClick();
		// The first attempt has no name and is refused with this toast.
		waitUntil(() -> "Enter your name".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		type(reg, R.id.name_edit, "Eve");
		reg.findViewById(R.id.register_btn).performClick();
		next(SelectLocation.class);
		// The new user's name is the one typed on the second attempt.
		assertEquals("Eve", app.getCurrentUser().getName());

		// a second registration from this device needs a captcha
		type(reg, R.id.email_edit, "fay@example.com");
		type(reg, R.id.name_edit, "Fay");
		reg.findViewById(R.id.register_btn).performClick();
		final Captcha captcha = next(Captcha.class);
		regController.pause();
		// The test server gives the answer for the captcha URL in the screen's intent.
		type(captcha, R.id.text, server.captchaCode(captcha.getIntent().getStringExtra("captchaUrl")));
		captcha.findViewById(R.id.send_btn).performClick();
		waitUntil(captcha::isFinishing);
		// Resuming Registration after Captcha finishes goes on to SelectLocation as Fay.
		regController.resume();
		next(SelectLocation.class);
		assertEquals("Fay", app.getCurrentUser().getName());
	}
}
