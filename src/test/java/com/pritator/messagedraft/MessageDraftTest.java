/*
 * Drives the MessageDraft activity under Robolectric and checks both its visible rows and the data
 * file it writes to internal storage after each action. The helpers build a fresh activity, write
 * data files in the activity's text format, read them back, click menu items, and press the newest
 * alert dialog's buttons after choosing spinner positions. Each start() reads whatever file an
 * earlier step in the same test left, so several tests write a file and then start again to check
 * loading. The SMS tests depend on the counting shadow registered in @Config and on the contacts
 * provider being registered before the activity starts.
 */
package com.pritator.messagedraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import contacts.ContactsStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MessageDraftTest.CountingSmsManager.class)
public class MessageDraftTest {

	/** Robolectric's SMS manager keeps only the last message; this also counts them. */
	@Implements(SmsManager.class)
	public static class CountingSmsManager extends ShadowSmsManager {
		/**
		 * Static so the test can read it even though the framework creates the shadow instance.
		 * Nothing resets it between sends, so each test sets it to 0 just before the sends it
		 * counts.
		 */
		static int sent;

		@Implementation
		@Override
		protected void sendTextMessage(String to, String sc, String text, PendingIntent sentIntent, PendingIntent delivered) {
			sent++;
			// Passing the call on keeps Robolectric's record of the last message, which the SMS
			// test reads for its destination and text.
			super.sendTextMessage(to, sc, text, sentIntent, delivered);
		}
	}

	/**
	 * The same file name is used both in internal storage and in the public Downloads folder.
	 */
	static final String FILE = "MessageDraftDataFile.txt";

	static MessageDraft start() {
		// setup() runs the activity through create, start and resume. Each call builds a new
		// instance that loads whatever data file exists at that moment.
		return Robolectric.buildActivity(MessageDraft.class).setup().get();
	}

	static File internal() {
		return RuntimeEnvironment.getApplication().getFilesDir();
	}

	static File downloads() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	}

	/** A data file with the given head lines and n messages "M1".."Mn" / "T1".."Tn". */
	static void writeData(File dir, String head, int n) throws IOException {
		StringBuilder s = new StringBuilder(head);
		// The head is written as given, so it may disagree with n. For head "Total Msgs 2\n" and n
		// = 2, the head is followed by seven lines per message: Msg No. 1, Msg Abstract Start, M1,
		// Msg Abstract End, Msg Text Start, T1, Msg Text End, then the same for 2.
		for (int i = 1; i <= n; i++)
			s.append("Msg No. " + i + "\nMsg Abstract Start\nM" + i + "\nMsg Abstract End\nMsg Text Start\nT" + i + "\nMsg Text End\n");
		// Files.write throws if the parent folder is absent, and the Downloads folder is not
		// guaranteed to exist in the test environment.
		dir.mkdirs();
		Files.write(new File(dir, FILE).toPath(), s.toString().getBytes());
	}

	static String read(File dir) throws IOException {
		return new String(Files.readAllBytes(new File(dir, FILE).toPath()));
	}

	static int rowCount(MessageDraft a) {
		return a.msgsLayout.getChildCount();
	}

	static String row(MessageDraft a, int i) {
		// Each row is a ViewGroup whose second child is the button showing the message abstract.
		return ((Button) ((ViewGroup) a.msgsLayout.getChildAt(i)).getChildAt(1)).getText().toString();
	}

	static void menu(MessageDraft a, int id) {
		// The shadow calls onOptionsItemSelected with an item carrying this id, so no real menu
		// has to be inflated.
		shadowOf(a).clickMenuItem(id);
	}

	static void idle() {
		// Runs the main-looper tasks posted by click handlers, so the saves and toasts they
		// trigger are finished before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the latest AlertDialog's button, first picking spinner positions where given. */
	static void press(MessageDraft a, int which, int... positions) {
		// The spinners are set before the click because the dialog's positive handler reads their
		// selected indices, which count from 0.
		if (positions.length > 0) a.msgsList1.setSelection(positions[0]);
		if (positions.length > 1) a.msgsList2.setSelection(positions[1]);
		// Only the most recently shown dialog can be pressed this way, so callers must open the
		// dialog they mean just before calling.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	static void editorButton(MessageDraft a, int id) {
		a.msgDraftDialog.findViewById(id).performClick();
	}

	static void settings(MessageDraft a, boolean toggleRepeat, String count) {
		menu(a, a.MENU_SETTINGS_ID);
		// performClick toggles the box, so true flips its current state rather than setting it to
		// checked.
		if (toggleRepeat) a.settingsDialogRepeatMsgCheckBox.performClick();
		a.settingsDialogRepeatMsgCount.setText(count);
		press(a, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void startShowsDefaultsThenTheSavedFile() throws IOException {
		MessageDraft a = start();
		assertEquals(10, rowCount(a));
		for (int i = 0; i < 10; i++) {
			assertEquals("Msg " + (i + 1), row(a, i));
			assertEquals("Draft Message " + (i + 1), a.msgsList[i].msgText);
		}
		// Starting alone has already saved the ten defaults to the file.
		assertTrue(read(internal()).startsWith("Total Msgs 10\n"));
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertEquals(9, menu.size());
		assertEquals("Restore", menu.findItem(R.id.action_load).getTitle());

		// Overwrites the file the first activity saved, so the second start must load 12 rows
		// instead of the defaults.
		writeData(internal(), "Total Msgs 12\n", 12);
		a = start();
		assertEquals(12, rowCount(a));
		assertEquals("M12", row(a, 11));
		assertEquals("T12", a.msgsList[11].msgText);
	}

	@Test
	public void tapSharesTheMessageText() {
		MessageDraft a = start();
		// With repeat mode off, a plain tap shares the text through a chooser rather than sending
		// an SMS.
		a.msgsList[2].msgButton.performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Draft Message 3", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void editSavesAbstractAndMultiLineText() throws IOException {
		MessageDraft a = start();
		// A long click opens the editor, prefilled with that row's abstract and text.
		a.msgsList[0].msgButton.performLongClick();
		assertTrue(a.msgDraftDialog.isShowing());
		assertEquals("Msg 1", a.msgDraftDialogAbstract.getText().toString());
		assertEquals("Draft Message 1", a.msgDraftDialogMessage.getText().toString());
		a.msgDraftDialogAbstract.setText("Hello");
		a.msgDraftDialogMessage.setText("line one\nline two");
		editorButton(a, a.MSG_DFT_DIALOG_SAVE_ID);
		assertFalse(a.msgDraftDialog.isShowing());
		assertEquals("Hello", row(a, 0));
		// The two lines of the message are stored as they are between the text markers, and the
		// next start reads them back intact.
		assertTrue(read(internal()).contains("Hello\nMsg Abstract End\nMsg Text Start\nline one\nline two\n"));

		a = start();
		assertEquals("Hello", row(a, 0));
		assertEquals("line one\nline two", a.msgsList[0].msgText);
	}

	@Test
	public void editorSameAsMessageClearAndCancel() {
		MessageDraft a = start();
		a.msgsList[1].msgButton.performLongClick();
		a.msgDraftDialogMessage.setText("Body");
		// Ticking the box makes the abstract follow the message text, so the row shows "Body".
		a.msgDraftDialogCheckBox.performClick();
		editorButton(a, a.MSG_DFT_DIALOG_SAVE_ID);
		assertEquals("Body", row(a, 1));

		a.msgsList[2].msgButton.performLongClick();
		// Clear empties both fields but leaves the editor open. Cancel then closes it without
		// touching row 3.
		editorButton(a, a.MSG_DFT_DIALOG_CLEAR_ID);
		assertEquals("", a.msgDraftDialogAbstract.getText().toString());
		assertEquals("", a.msgDraftDialogMessage.getText().toString());
		editorButton(a, a.MSG_DFT_DIALOG_CANCEL_ID);
		assertFalse(a.msgDraftDialog.isShowing());
		assertEquals("Msg 3", row(a, 2));
		assertEquals("Draft Message 3", a.msgsList[2].msgText);
	}

	@Test
	public void editorSurvivesRecreation() {
		ActivityController<MessageDraft> c = Robolectric.buildActivity(MessageDraft.class).setup();
		c.get().msgsList[4].msgButton.performLongClick();
		c.get().msgDraftDialogMessage.setText("typed");
		// recreate() destroys the activity and builds a new one, so c.get() must be called again.
		// The old reference would still point at the destroyed instance.
		c.recreate();
		MessageDraft a = c.get();
		assertTrue(a.msgDraftDialog.isShowing());
		assertEquals("typed", a.msgDraftDialogMessage.getText().toString());
		editorButton(a, a.MSG_DFT_DIALOG_SAVE_ID);
		assertEquals("typed", a.msgsList[4].msgText);
	}

	@Test
	public void addInsertsAtPositionAndStopsAtHundred() throws IOException {
		MessageDraft a = start();
		menu(a, R.id.action_add);
		// Choosing index 3 leaves a copy of the fourth row at indices 3 and 4, both reading Msg 4,
		// and every later row moves down one, so Msg 10 ends at index 10.
		press(a, DialogInterface.BUTTON_POSITIVE, 3);
		assertEquals(11, rowCount(a));
		String[] expected = {"Msg 1", "Msg 2", "Msg 3", "Msg 4", "Msg 4", "Msg 5", "Msg 6", "Msg 7", "Msg 8", "Msg 9", "Msg 10"};
		for (int i = 0; i < 11; i++)
			assertEquals(expected[i], row(a, i));
		assertEquals("Draft Message 4", a.msgsList[3].msgText);
		assertEquals("Draft Message 10", a.msgsList[10].msgText);
		assertTrue(read(internal()).startsWith("Total Msgs 11\n"));

		// With 100 messages loaded, add refuses: it shows a toast and opens no dialog.
		writeData(internal(), "Total Msgs 100\n", 100);
		a = start();
		// Clearing the dialog record lets the null check prove that this add opened nothing.
		ShadowAlertDialog.reset();
		menu(a, R.id.action_add);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("maximum limit of 100"));
	}

	@Test
	public void deleteMovesRowsUpAndStopsAtTen() throws IOException {
		writeData(internal(), "Total Msgs 11\n", 11);
		MessageDraft a = start();
		menu(a, R.id.action_delete);
		// Deleting index 3 from M1..M11 removes M4, so M5 moves up to index 3 and T11 ends at
		// index 9.
		press(a, DialogInterface.BUTTON_POSITIVE, 3);
		assertEquals(10, rowCount(a));
		assertEquals("M3", row(a, 2));
		assertEquals("M5", row(a, 3));
		assertEquals("T11", a.msgsList[9].msgText);
		assertTrue(read(internal()).startsWith("Total Msgs 10\n"));

		// At ten rows, delete is refused before any dialog appears.
		ShadowAlertDialog.reset();
		menu(a, R.id.action_delete);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("cannot delete the last 10"));
	}

	@Test
	public void swapExchangesTwoMessages() throws IOException {
		MessageDraft a = start();
		menu(a, R.id.action_swap);
		// Indices 1 and 4 are Msg 2 and Msg 5. Both the abstract and the text trade places, and
		// the file's second block is rewritten.
		press(a, DialogInterface.BUTTON_POSITIVE, 1, 4);
		assertEquals("Msg 5", row(a, 1));
		assertEquals("Draft Message 5", a.msgsList[1].msgText);
		assertEquals("Msg 2", row(a, 4));
		assertEquals("Draft Message 2", a.msgsList[4].msgText);
		assertTrue(read(internal()).contains("Msg No. 2\nMsg Abstract Start\nMsg 5\n"));
	}

	@Test
	public void copyOverwritesTheTarget() {
		MessageDraft a = start();
		menu(a, R.id.action_copy);
		// Copies row 0 over row 5. The source row keeps its content.
		press(a, DialogInterface.BUTTON_POSITIVE, 0, 5);
		assertEquals("Msg 1", row(a, 5));
		assertEquals("Draft Message 1", a.msgsList[5].msgText);
		assertEquals("Msg 1", row(a, 0));
	}

	@Test
	public void backupWritesToDownloads() throws IOException {
		MessageDraft a = start();
		menu(a, R.id.action_backup);
		// The backup in Downloads must match the internal file exactly.
		assertEquals(read(internal()), read(downloads()));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved messages to file"));
	}

	@Test
	public void restoreLoadsTheBackupOrKeepsTheList() throws IOException {
		MessageDraft a = start();
		// With no backup in Downloads, restore shows a failure toast and keeps the ten default
		// rows.
		menu(a, R.id.action_load);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to load messages from file"));
		assertEquals(10, rowCount(a));
		assertEquals("Msg 1", row(a, 0));

		writeData(downloads(), "Total Msgs 12\n", 12);
		menu(a, R.id.action_load);
		assertEquals("Messages loaded", ShadowToast.getTextOfLatestToast());
		assertEquals(12, rowCount(a));
		assertEquals("M1", row(a, 0));
		assertEquals("T12", a.msgsList[11].msgText);
		// A successful restore also saves the loaded list to internal storage.
		assertTrue(read(internal()).startsWith("Total Msgs 12\n"));
	}

	@Test
	public void helpLoadsTheBundledPageAndAboutShowsItsText() throws IOException {
		MessageDraft a = start();
		menu(a, R.id.action_help);
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		WebView page = (WebView) help.findViewById(R.id.help_webview);
		assertEquals("file:///android_asset/help_page.htm", shadowOf(page).getLastLoadedUrl());
		// read() returns the first byte, or -1 for an empty file, so a value above 0 shows the
		// asset exists and has content.
		assertTrue(a.getAssets().open("help_page.htm").read() > 0);

		menu(a, R.id.action_about);
		TextView about = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
		assertTrue(about.getText().toString().startsWith("Message Draft is"));
	}

	@Test
	public void exitSavesAndFinishes() {
		MessageDraft a = start();
		// Deleting the file first means that its existence afterwards proves exit saved it.
		new File(internal(), FILE).delete();
		a.exitButton.performClick();
		assertTrue(a.isFinishing());
		assertTrue(new File(internal(), FILE).exists());
	}

	@Test
	public void loaderRules() throws IOException {
		// The head claims 5 messages and a count of 25, over ten message blocks. The asserts
		// expect a toast, ten messages, repeat mode off and a count of 20.
		writeData(internal(), "Total Msgs 5\nRepeat Msgs Mode: true\nRepeat Msgs Count: 25\n", 10);
		MessageDraft a = start();
		assertTrue(ShadowToast.showedToast("Invalid number found for Total Msgs"));
		assertEquals(10, a.currentNumMsgs);
		assertFalse(a.repeatMsgMode);
		assertEquals(20, a.repeatMsgCount);

		ShadowToast.reset();
		// A non-numeric total gives the same toast and keeps ten messages.
		writeData(internal(), "Total Msgs abc\n", 10);
		a = start();
		assertTrue(ShadowToast.showedToast("Invalid number found for Total Msgs"));
		assertEquals(10, a.currentNumMsgs);
	}

	@Test
	public void settingsSetRepeatModeAndCount() throws IOException {
		MessageDraft a = start();
		// The first call ticks the box and sets the count to 5. Both are saved to the file at
		// once.
		settings(a, true, "5");
		assertTrue(a.repeatMsgMode);
		assertEquals(5, a.repeatMsgCount);
		assertTrue(read(internal()).contains("Repeat Msgs Mode: true\nRepeat Msgs Count: 5\n"));

		// Without a toggle, the box stays ticked. A count of 25 is limited to 20, and a toast
		// reports the limit.
		settings(a, false, "25");
		assertTrue(a.settingsDialogRepeatMsgCheckBox.isChecked());
		assertEquals(20, a.repeatMsgCount);
		assertEquals("Repeat mode: true, Repeat Count limited to 20", ShadowToast.getTextOfLatestToast());

		// A non-numeric count leaves the previous value, 20, in place.
		settings(a, false, "abc");
		assertEquals(20, a.repeatMsgCount);
		assertEquals("Invalid value entered for SMS repeat count", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repeatedSmsGoesToThePickedContact() {
		// Must run before start() so that the contact queries made after a pick reach this
		// provider.
		Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts");
		MessageDraft a = start();
		settings(a, true, "5");
		// In repeat mode, a tap first asks for the SEND_SMS permission instead of sharing.
		a.msgsList[2].msgButton.performClick();
		assertEquals(Manifest.permission.SEND_SMS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).getNextStartedActivity().getAction());

		// Robolectric does not deliver the permission result by itself, so the grant is recorded
		// and the callback is called directly with request code 1.
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
		a.onRequestPermissionsResult(1, new String[] {Manifest.permission.SEND_SMS}, new int[] {PackageManager.PERMISSION_GRANTED});
		ContentValues ann = new ContentValues();
		ann.put(Phone.DISPLAY_NAME, "Ann");
		ann.put(Phone.NUMBER, "5550101");
		// The provider returns contacts/1 under Contacts.CONTENT_URI, the same form a picker hands
		// back.
		Uri annUri = a.getContentResolver().insert(Contacts.CONTENT_URI, ann);
		pick(a, annUri);
		Dialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm dialog shows "name (number)", the message text, and a count prefilled from
		// the repeat setting.
		assertEquals("Ann (5550101)", ((TextView) confirm.findViewById(R.id.textView3)).getText().toString());
		assertEquals("Draft Message 3", ((TextView) confirm.findViewById(R.id.textView5)).getText().toString());
		TextView count = (TextView) confirm.findViewById(R.id.editText1);
		assertEquals("5", count.getText().toString());
		count.setText("3");
		CountingSmsManager.sent = 0;
		press(a, DialogInterface.BUTTON_POSITIVE);
		// Lowering the count to 3 sends exactly three messages.
		assertEquals(3, CountingSmsManager.sent);
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertEquals("5550101", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("Draft Message 3", sms.getLastSentTextMessageParams().getText());

		// The permission is already granted, so this tap goes straight to the contact picker.
		a.msgsList[2].msgButton.performClick();
		pick(a, annUri);
		((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editText1)).setText("9");
		CountingSmsManager.sent = 0;
		press(a, DialogInterface.BUTTON_POSITIVE);
		// Asking for 9 still sends only 5, the count chosen in settings.
		assertEquals(5, CountingSmsManager.sent);
	}

	static void pick(MessageDraft a, Uri contact) {
		Intent picker = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		assertEquals(Contacts.CONTENT_URI, picker.getData());
		// Delivers the picked contact's URI to the activity's result handler as if the picker had
		// returned it.
		shadowOf(a).receiveResult(picker, MessageDraft.RESULT_OK, new Intent().setData(contact));
	}

	@Test
	public void refusedSmsPermissionStartsNoPicker() {
		MessageDraft a = start();
		settings(a, true, "5");
		a.msgsList[0].msgButton.performClick();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).getNextStartedActivity().getAction());
		// A denied result shows a toast and starts no picker.
		a.onRequestPermissionsResult(1, new String[] {Manifest.permission.SEND_SMS}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("Permission NOT Granted. Cannot send repeated SMSs.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
