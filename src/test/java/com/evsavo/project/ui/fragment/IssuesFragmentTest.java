/*
 * Sends feedback from the issues screen to a local GreenMail SMTP server. The test checks the
 * toasts, the mail's body and log attachment, and that a send started just before the screen is
 * destroyed still arrives without an uncaught exception. The server listens on a free loopback
 * port, and the test points mail.smtp.host and mail.smtp.port at it. stopServer undoes the crash
 * handler, the server and both properties after each test.
 */
package com.evsavo.project.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.evsavo.project.AppHost;
import com.evsavo.project.R;
import com.evsavo.project.ui.MainActivity;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

public class IssuesFragmentTest extends AppHost {

	/**
	 * Port 0 lets the system choose a free port, which is read from getSmtp after start.
	 */
	private final GreenMail server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

	@After
	public void stopServer() {
		Thread.setDefaultUncaughtExceptionHandler(null);
		server.stop();
		System.clearProperty("mail.smtp.host");
		System.clearProperty("mail.smtp.port");
	}

	@Test
	public void feedbackIsMailedWithTheLog() throws Exception {
		server.start();
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(server.getSmtp().getPort()));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = main.get();
		idle();
		// The log file is written into the activity's files directory before the screen opens, and
		// the mail's second part is expected to carry it by name and content.
		Files.write(new File(activity.getFilesDir(), "log.txt").toPath(), "app log".getBytes(StandardCharsets.UTF_8));
		activity.showOrHideMenu();
		activity.findViewById(R.id.menu_issues).performClick();
		idle();
		View screen = fragment(activity, IssuesFragment.class).getView();
		((EditText) screen.findViewById(R.id.etIssuesDeatil)).setText("The probe reads 3 degrees low");

		assertEquals(activity.getString(R.string.send_success), submit(screen));
		MimeMessage[] mails = server.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("feedback@mail.example", mails[0].getAllRecipients()[0].toString());
		MimeMultipart parts = (MimeMultipart) mails[0].getContent();
		assertEquals("The probe reads 3 degrees low", GreenMailUtil.getBody(parts.getBodyPart(0)));
		assertEquals("log.txt", parts.getBodyPart(1).getFileName());
		assertEquals("app log", GreenMailUtil.getBody(parts.getBodyPart(1)));

		// With the server down, the same submit must end in the failure toast.
		server.stop();
		assertEquals(activity.getString(R.string.send_fail), submit(screen));

		// the user leaves while the mail goes out: it still goes, and the app does not crash
		server.start();
		// A restart on port 0 may take a different port, so the property is set again.
		System.setProperty("mail.smtp.port", String.valueOf(server.getSmtp().getPort()));
		List<Throwable> crashes = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		screen.findViewById(R.id.btnSubmit).performClick();
		// The activity is destroyed right after the tap, while the send is still in progress.
		main.pause().stop().destroy();
		assertTrue(server.waitForIncomingEmail(30000, 1));
		// The short sleep and idle let work posted after the send run, so a crash from it would be
		// recorded in crashes before the check.
		Thread.sleep(200);
		idle();
		assertEquals(Collections.emptyList(), crashes);
	}

	/** Taps submit; the dialog shows while the mail goes out on its own thread, then the toast. */
	private static String submit(View screen) throws Exception {
		int toasts = ShadowToast.shownToastCount();
		screen.findViewById(R.id.btnSubmit).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Polls up to 1500 × 20 ms = 30 s for the toast count to rise, then expects the dialog to
		// be gone and returns the new toast's text.
		for (int i = 0; i < 1500 && ShadowToast.shownToastCount() == toasts; i++) {
			Thread.sleep(20);
			idle();
		}
		assertFalse(dialog.isShowing());
		return ShadowToast.getTextOfLatestToast();
	}
}
