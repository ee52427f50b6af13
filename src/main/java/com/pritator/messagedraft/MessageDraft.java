/*
 * Keeps a list of 10 to 100 draft messages and lets the user edit, add, delete, swap, copy, share
 * or repeatedly text them. Each message is a numbered row: its button shows a short abstract, and
 * the full text is stored beside it. Every change is written to one plain-text file in the app's
 * files directory; onCreate seeds that file with defaults when it is absent and reads it back into
 * msgsList, which all other methods index by position. One click listener and one dialog listener
 * serve every button and dialog, telling them apart by view ID or by lastMainButtonPressed.
 */
package com.pritator.messagedraft;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class MessageDraft extends 	FragmentActivity
									implements  View.OnClickListener,
												View.OnLongClickListener,
												DialogInterface.OnClickListener {

	/**
	 * One on-screen row: the number label, the button whose text is the message abstract, and the
	 * full message text that is shared or sent.
	 */
	public class MessageStruct {
		TextView		msgNum;
		Button			msgButton;
		String			msgText;
	}
	
	/**
	 * Bounds on the number of rows. Delete is refused at 10 and Add at 100, and a Total Msgs value
	 * read from the file outside 10..100 is ignored.
	 */
	int MIN_MSGS_AT_START	=  10;
	int MAX_MSGS_ALLOWED	= 100;

	/**
	 * Ceiling for the SMS repeat count. It is applied when Settings is confirmed, when the file is
	 * read, and in the send confirmation dialog.
	 */
	int MAX_MSGS_REPEAT_COUNT = 20;

	int MSG_NUM_ID_BASE		=  100;
	/**
	 * Message buttons get IDs 200 + row index (100 + 100), so their IDs run from 200 to 299.
	 * onClick maps an ID back to a row by subtracting 200, so every other ID used with the shared
	 * listener must stay outside that range. Example: ID 203 is row index 3, shown as number 4.
	 */
	int MSG_BUTTON_ID_BASE	=  MSG_NUM_ID_BASE + MAX_MSGS_ALLOWED;
	int MAIN_EXIT_ID		=   10;
	int MAIN_ADD_ID			=   11;
	int MAIN_DEL_ID			=   12;
	int MAIN_SWAP_ID		=   13;
	int MAIN_COPY_ID		=   14;
	int MENU_SETTINGS_ID	=   22;
	static final int MSG_DFT_DIALOG_CHECKBOX_ID = 23;
	static final int SETTINGS_DIALOG_REPEAT_MSG_CHECKBOX_ID = 24;
	int MSG_DFT_DIALOG_SAVE_ID = 20;
	int MSG_DFT_DIALOG_CLEAR_ID = 21;
	int MSG_DFT_DIALOG_CANCEL_ID = 22;
	
	String MSG_NUM_STR		= "Msg No.";
	String MSG_ABS_STR		= "Msg Abstract";
	String MSG_TXT_STR		= "Msg Text";

	/**
	 * Records which dialog was opened last. The shared dialog callback uses it to decide what OK
	 * means, so it must be set before each swap, copy, add, delete or settings dialog is shown.
	 */
	int lastMainButtonPressed;

	/**
	 * Number of rows in use. Only indices below it are saved, listed in the spinners or shifted by
	 * add and delete.
	 */
	int currentNumMsgs		= MIN_MSGS_AT_START;
	/**
	 * Row being edited or sent by SMS. It is set on a long-click or a repeat-mode click, then read
	 * later by the Save branch and by onActivityResult once the contact picker returns.
	 */
	int selectedMsgIndex;
	/**
	 * Sized for 100 rows. Slots at or past currentNumMsgs can still hold a row left by a delete;
	 * the next add overwrites that slot through createNewMsg.
	 */
	MessageStruct[] msgsList;

	LinearLayout	mainLayout;
	LinearLayout	topRowLayout;
	LinearLayout 	msgsLayout;
	LinearLayout	textRowLayout;
	ScrollView		msgsScrollView;

	Button			exitButton;
	Button			addMsgButton;
	Button			delMsgButton;
	Button			swapMsgButton;
	Button			copyMsgButton;
	TextView		textRowMsg;

	Dialog			msgDraftDialog;
	TextView		msgDraftDialogAbstractText;
	TextView		msgDraftDialogMessageText;
	EditText		msgDraftDialogAbstract;
	EditText		msgDraftDialogMessage;
	CheckBox		msgDraftDialogCheckBox;

	CheckBox		settingsDialogRepeatMsgCheckBox;
	EditText		settingsDialogRepeatMsgCount;

	/**
	 * Rebuilt by every swap, copy, add or delete dialog and read back in the dialog callback. Add
	 * and delete use only the first spinner.
	 */
	Spinner msgsList1;
	Spinner msgsList2;

	/**
	 * Relative file name. It is resolved against getFilesDir() for the working copy and against
	 * the public Downloads folder for backup and restore.
	 */
	String dataFile = "MessageDraftDataFile.txt";
	
	/**
	 * Toggled by the settings checkbox and written to the file, but reading the file always leaves
	 * it false.
	 */
	boolean repeatMsgMode = false;
	int repeatMsgCount = 10;
	final int PICK_CONTACT = 1;
	/**
	 * Pause in milliseconds before each repeated SMS.
	 */
	int repeatMsgDelay = 100;
	static final int MY_PERMISSIONS_REQUEST_SEND_SMS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_draft);
		
		// Order matters here. The seed file must exist before createMsgsLayout reads it, and the
		// scroll view and heading row must exist before createMainLayout adds them.
		// createTextRowLayout also creates the checkbox that the Settings dialog reuses.
		createDummyDraftMsgsFile();
		createTopRowLayout();
		createMsgsLayout();
		createTextRowLayout();
		createMainLayout();
		
		// If the edit dialog was open when the activity was recreated, it is reopened for the same
		// row with the text as it was typed, not as it was last saved.
		if ((savedInstanceState != null) && 
			 savedInstanceState.getBoolean("isCustomDialogShowing")) {
			selectedMsgIndex = savedInstanceState.getInt("selMsgIndex");
			showCustomDialog(savedInstanceState.getString("msgDraftAbs"),
							 savedInstanceState.getString("msgDraftMsg"));
		}
	}

	@Override
	protected void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Stores the dialog's row and unsaved text, then dismisses it so its window is not left
		// attached to the activity being destroyed. onCreate reopens it from these same keys.
		if (msgDraftDialog != null && msgDraftDialog.isShowing()) {
			outState.putBoolean("isCustomDialogShowing", true);
			outState.putInt("selMsgIndex", selectedMsgIndex);
			outState.putString("msgDraftAbs", msgDraftDialogAbstract.getText().toString());
			outState.putString("msgDraftMsg", msgDraftDialogMessage.getText().toString()); 
			msgDraftDialog.dismiss();
		}
		else 
			outState.putBoolean("isCustomDialogShowing", false);
	}
	
	/**
	 * Builds the top-level vertical layout holding the heading row and the scrolling list. Setting
	 * it as the content view replaces the resource layout set earlier in onCreate.
	 */
	private boolean createMainLayout() {
		mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setWeightSum(100.0f);

		LinearLayout.LayoutParams mainParams =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
											  LinearLayout.LayoutParams.MATCH_PARENT);
		mainLayout.setLayoutParams(mainParams);

		mainLayout.addView(textRowLayout);
		mainLayout.addView(msgsScrollView);
		
		setContentView(mainLayout, mainParams);
		return true;
	}

	/**
	 * Builds a horizontal row of five equal-weight buttons labelled Exit, Add, Delete, Swap and
	 * Copy. Each is routed to onClick by its fixed ID.
	 */
	private boolean createTopRowLayout() {
		topRowLayout = new LinearLayout(this);
		topRowLayout.setOrientation(LinearLayout.HORIZONTAL);
		topRowLayout.setWeightSum(2.0f);

		LinearLayout.LayoutParams topRowParams = 
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
											  LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		topRowLayout.setLayoutParams(topRowParams);

		exitButton = new Button(getApplicationContext());
		exitButton.setText("Exit");
		exitButton.setId(MAIN_EXIT_ID);
		exitButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					 							  			     LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		exitButton.setOnClickListener(this);
		
		addMsgButton = new Button(getApplicationContext());
		addMsgButton.setText("Add");
		addMsgButton.setId(MAIN_ADD_ID);
		addMsgButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
								  			     	 			   LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		addMsgButton.setOnClickListener(this);

		delMsgButton = new Button(getApplicationContext());
		delMsgButton.setText("Delete");
		delMsgButton.setId(MAIN_DEL_ID);
		delMsgButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
								  			   					   LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		delMsgButton.setOnClickListener(this);

		swapMsgButton = new Button(getApplicationContext());
		swapMsgButton.setText("Swap");
		swapMsgButton.setId(MAIN_SWAP_ID);
		swapMsgButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				   	   											    LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		swapMsgButton.setOnClickListener(this);

		copyMsgButton = new Button(getApplicationContext());
		copyMsgButton.setText("Copy");
		copyMsgButton.setId(MAIN_COPY_ID);
		copyMsgButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
																	LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		copyMsgButton.setOnClickListener(this);

		topRowLayout.addView(exitButton);
		topRowLayout.addView(addMsgButton);
		topRowLayout.addView(delMsgButton);
		topRowLayout.addView(swapMsgButton);
		topRowLayout.addView(copyMsgButton);

		return true;
	}

	/**
	 * Builds the heading row, and also creates the repeat-mode checkbox. The checkbox is not added
	 * here; it is kept in a field so showSettingsDialog can attach it each time that dialog opens.
	 */
	private boolean createTextRowLayout() {
		textRowLayout = new LinearLayout(this);
		textRowLayout.setOrientation(LinearLayout.HORIZONTAL);
		textRowLayout.setWeightSum(3.0f);

		LinearLayout.LayoutParams textRowParams = 
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
											  LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		textRowLayout.setLayoutParams(textRowParams);

		textRowMsg = new TextView(getApplicationContext());
		textRowMsg.setText(" Draft Messages List:");
		textRowMsg.setGravity(Gravity.CENTER_VERTICAL);
		textRowMsg.setTextColor(Color.BLACK);
		textRowMsg.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 3.0f));
		
		settingsDialogRepeatMsgCheckBox = new CheckBox(this);
		// The box starts from the current repeatMsgMode value, which is false at creation time.
		settingsDialogRepeatMsgCheckBox.setChecked(repeatMsgMode);
		settingsDialogRepeatMsgCheckBox.setText("Send repeated messages");
		settingsDialogRepeatMsgCheckBox.setTextSize(13.0f);
		settingsDialogRepeatMsgCheckBox.setId(SETTINGS_DIALOG_REPEAT_MSG_CHECKBOX_ID);
		settingsDialogRepeatMsgCheckBox.setOnClickListener(this);
		textRowLayout.addView(textRowMsg);
		
		return true;
	}
	
	/**
	 * Creates row i and appends it at the end of msgsLayout, so rows must be created in index
	 * order for screen order to match the array. The label shows i+1, and the button gets ID 200 +
	 * i with both the click and the long-click handler.
	 */
	private void createNewMsg(int i, String msgButtonText, String msgText) {
		LinearLayout msgRowLayout = new LinearLayout(this);

		LinearLayout.LayoutParams msgRowParams =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
											  LinearLayout.LayoutParams.WRAP_CONTENT);
		msgRowLayout.setLayoutParams(msgRowParams);
		msgRowLayout.setWeightSum(100.0f);
		
		msgsList[i] = new MessageStruct();

		msgsList[i].msgNum = new TextView(this);
		msgsList[i].msgNum.setText(" " + (i+1));
		msgsList[i].msgNum.setGravity(Gravity.CENTER);
		// The label and button split the row 7:93 of a weight sum of 100.
		msgsList[i].msgNum.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 7.0f));

		msgsList[i].msgText = msgText;

		msgsList[i].msgButton = new Button(this);
		msgsList[i].msgButton.setText(msgButtonText);
		msgsList[i].msgButton.setLayoutParams(
		   			new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 93.0f));
		msgsList[i].msgButton.setId(MSG_BUTTON_ID_BASE + i);
		msgsList[i].msgButton.setOnClickListener(this);
		msgsList[i].msgButton.setOnLongClickListener(this);

		msgRowLayout.addView(msgsList[i].msgNum);
		msgRowLayout.addView(msgsList[i].msgButton);

		msgsLayout.addView(msgRowLayout);
	}

	/**
	 * Wraps a vertical list in a scroll view and fills it from the working file. msgsList must be
	 * allocated first, because reading calls createNewMsg for each stored message.
	 */
	private boolean createMsgsLayout() {
		msgsScrollView = new ScrollView(this);
		msgsScrollView.setVerticalScrollBarEnabled(true);
		
		LinearLayout.LayoutParams msgsScrollParams =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				  							  LinearLayout.LayoutParams.WRAP_CONTENT, 98.0f);
		msgsScrollView.setLayoutParams(msgsScrollParams);
		
		msgsLayout = new LinearLayout(this);
		msgsLayout.setOrientation(LinearLayout.VERTICAL);
		msgsLayout.setWeightSum(80.0f);
		
		LinearLayout.LayoutParams msgsParams =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
											  LinearLayout.LayoutParams.MATCH_PARENT, 80.0f);
		msgsLayout.setLayoutParams(msgsParams);

		msgsList = new MessageStruct[MAX_MSGS_ALLOWED];
		// With showResult false the rows go into the still-empty layout, and nothing is written
		// back.
		readDraftMsgsFromFile(getFilesDir(), dataFile, false);
		
		msgsScrollView.addView(msgsLayout);

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.message_draft, menu);
		menu.add(Menu.NONE, MENU_SETTINGS_ID, Menu.NONE, "Settings");
		return true;
	}

	@SuppressLint("ResourceType")
	@Override
	public boolean onLongClick(View v) {
		// Only message buttons open the edit dialog. The abstract field starts with the button
		// text and the message field with the stored text. Returning true consumes the long press,
		// so no click is delivered after it.
		if (v.getId() >= MSG_BUTTON_ID_BASE && v.getId() < MSG_BUTTON_ID_BASE + MAX_MSGS_ALLOWED) {		
			selectedMsgIndex = v.getId() - MSG_BUTTON_ID_BASE;
			showCustomDialog(msgsList[selectedMsgIndex].msgButton.getText(),
							 msgsList[selectedMsgIndex].msgText);
		}
		return true;
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() >= MSG_BUTTON_ID_BASE && v.getId() < MSG_BUTTON_ID_BASE + MAX_MSGS_ALLOWED) {
			if (v.getRootView() != null) {
				// In repeat mode the row index is kept for use after the contact picker. If
				// SEND_SMS is not yet granted, checkSMSPermission requests it, and
				// onRequestPermissionsResult continues on to the picker.
				if(repeatMsgMode) {
					selectedMsgIndex = v.getId() - MSG_BUTTON_ID_BASE;
					if(checkSMSPermission()){
						pickContactForRepeatedSMS();	
					}			
				} else {
					int selectedMsg = v.getId() - MSG_BUTTON_ID_BASE;
					// Outside repeat mode the stored text is shared as plain text through a
					// chooser. The three-argument createChooser fires the given PendingIntent,
					// here a broadcast to MyBroadcastReceiver, when the user picks a target.
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(Intent.EXTRA_TEXT, msgsList[selectedMsg].msgText);

					Intent i = new Intent(this, MyBroadcastReceiver.class);
					i.putExtra("test", "test");
					PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

					final Intent chooser = Intent.createChooser(sharingIntent, "Send message using ...", pi.getIntentSender());
					startActivity(chooser);
				}
		}
		}
		else if (v.getId() == MSG_DFT_DIALOG_SAVE_ID) { // "Save"
			// Save always takes the stored text from the message field. The button shows the
			// message text when "Same as message" is ticked, and the abstract field otherwise. The
			// file is rewritten right away.
			msgsList[selectedMsgIndex].msgText = msgDraftDialogMessage.getText().toString();
			if (msgDraftDialogCheckBox.isChecked())
				msgsList[selectedMsgIndex].msgButton.setText(msgsList[selectedMsgIndex].msgText);
			else 
				msgsList[selectedMsgIndex].msgButton.setText(msgDraftDialogAbstract.getText());
			msgDraftDialog.dismiss();
			writeDraftMsgsToFile(getFilesDir(), dataFile, false);
		}
		else if (v.getId() == MSG_DFT_DIALOG_CANCEL_ID) { // "Cancel"
			msgDraftDialog.dismiss();
		}
		else if (v.getId() == MSG_DFT_DIALOG_CLEAR_ID) { // "Clear"
			// Clear only empties the two fields; nothing is stored until Save.
			msgDraftDialogAbstract.setText("");
			msgDraftDialogMessage.setText("");
		}
		else if (v.getId() == MAIN_EXIT_ID) {
			// The list is saved to the working file before the activity finishes.
			writeDraftMsgsToFile(getFilesDir(), dataFile, false);
			finish();
		}
		else if (v.getId() == MAIN_SWAP_ID) {
			lastMainButtonPressed = MAIN_SWAP_ID;
			showSwapCopyDialog(MAIN_SWAP_ID);
		}
		else if (v.getId() == MAIN_COPY_ID) {
			lastMainButtonPressed = MAIN_COPY_ID;
			showSwapCopyDialog(MAIN_COPY_ID);
		}
		else if (v.getId() == MAIN_ADD_ID) {
			// At 100 rows a toast is shown instead of the dialog. The same guard is repeated for
			// the menu item in onOptionsItemSelected.
			if (currentNumMsgs == MAX_MSGS_ALLOWED) {
				Toast.makeText(getApplicationContext(), "Sorry, you have already reached the maximum limit of " + MAX_MSGS_ALLOWED + " draft messages. Cannot add more.", Toast.LENGTH_LONG).show();
			}
			else {
				lastMainButtonPressed = MAIN_ADD_ID;
				showAddDelDialog(MAIN_ADD_ID);
			}
		}
		else if (v.getId() == MAIN_DEL_ID) {
			// At 10 rows deletion is refused, so the count never drops below the minimum that the
			// reader accepts from the file.
			if (currentNumMsgs == MIN_MSGS_AT_START){
				Toast.makeText(getApplicationContext(), "Sorry, you cannot delete the last " + MIN_MSGS_AT_START + " draft messages. You may blank them out.", Toast.LENGTH_LONG).show();
			}
			else {
				lastMainButtonPressed = MAIN_DEL_ID;
				showAddDelDialog(MAIN_DEL_ID);
			}
		}
		else if (v.getId() == MSG_DFT_DIALOG_CHECKBOX_ID) {
			CheckBox dialogCheckBox = (CheckBox) v;
			// When ticked, the abstract field stops taking focus, since Save ignores it. When
			// unticked, setFocusableInTouchMode(true) makes the field focusable again as well.
			if (dialogCheckBox.isChecked())
				msgDraftDialogAbstract.setFocusable(false);
			else
				msgDraftDialogAbstract.setFocusableInTouchMode(true);
		}
		else if (v.getId() == SETTINGS_DIALOG_REPEAT_MSG_CHECKBOX_ID) {
			// The mode is applied and saved as soon as the box is clicked, so pressing Cancel in
			// the Settings dialog does not undo it.
			repeatMsgMode = ((CheckBox) v).isChecked();
			writeDraftMsgsToFile(getFilesDir(), dataFile, false);
		}
	}

	/**
	 * Builds a fresh edit dialog on each call and stores its widgets in fields. The Save, Clear
	 * and Cancel branches of onClick and onSaveInstanceState read those fields, and
	 * reorientCustomDialog sizes them once the dialog is shown.
	 */
	public void showCustomDialog(CharSequence msgAbstract, CharSequence msgMessage) {
		msgDraftDialog = new Dialog(this);
		msgDraftDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		msgDraftDialogAbstract = new EditText(this);
		msgDraftDialogMessage = new EditText(this);
		msgDraftDialogCheckBox = new CheckBox(this);
		msgDraftDialogCheckBox.setChecked(false);
		msgDraftDialogCheckBox.setText("Same as message");
		msgDraftDialogCheckBox.setTextSize(13.0f);
		msgDraftDialogCheckBox.setId(MSG_DFT_DIALOG_CHECKBOX_ID);
		msgDraftDialogCheckBox.setOnClickListener(this);

		msgDraftDialogAbstract.setText(msgAbstract);
		msgDraftDialogMessage.setText(msgMessage);
		msgDraftDialogAbstract.setBackgroundColor(Color.LTGRAY);
		msgDraftDialogMessage.setBackgroundColor(Color.LTGRAY);
		msgDraftDialogMessage.setGravity(Gravity.LEFT);

		LinearLayout abstractRowLayout = new LinearLayout(this);
		abstractRowLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		
		msgDraftDialogAbstractText = new TextView(this);
		msgDraftDialogAbstractText.setText(" Abstract:           ");
		msgDraftDialogMessageText = new TextView(this);
		msgDraftDialogMessageText.setText(" Message:");
		
		LinearLayout msgDraftDialogButtonsLayout = new LinearLayout(this);
		msgDraftDialogButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
		msgDraftDialogButtonsLayout.setWeightSum(3.0f);
		
		Button msgDraftDialogCancelButton = new Button(this);
		msgDraftDialogCancelButton.setText("Cancel");
		msgDraftDialogCancelButton.setId(MSG_DFT_DIALOG_CANCEL_ID);
		msgDraftDialogCancelButton.setOnClickListener(this);
		msgDraftDialogCancelButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				 			  			     										 LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		
		Button msgDraftDialogSaveButton = new Button(this);
		msgDraftDialogSaveButton.setText("Save");
		msgDraftDialogSaveButton.setId(MSG_DFT_DIALOG_SAVE_ID);
		msgDraftDialogSaveButton.setOnClickListener(this);
		msgDraftDialogSaveButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
															     			   LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		
		Button msgDraftDialogClearButton = new Button(this);
		msgDraftDialogClearButton.setText("Clear");
		msgDraftDialogClearButton.setId(MSG_DFT_DIALOG_CLEAR_ID);
		msgDraftDialogClearButton.setOnClickListener(this);
		msgDraftDialogClearButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
																			    LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

		// Buttons appear in the order Save, Clear, Cancel, each with an equal weight of 1 out of
		// 3.
		msgDraftDialogButtonsLayout.addView(msgDraftDialogSaveButton);
		msgDraftDialogButtonsLayout.addView(msgDraftDialogClearButton);
		msgDraftDialogButtonsLayout.addView(msgDraftDialogCancelButton);

		abstractRowLayout.addView(msgDraftDialogAbstractText);
		abstractRowLayout.addView(msgDraftDialogCheckBox);
		abstractRowLayout.setWeightSum(2.0f);

		dialogLayout.addView(abstractRowLayout);
		dialogLayout.addView(msgDraftDialogAbstract);
		dialogLayout.addView(msgDraftDialogMessageText);
		dialogLayout.addView(msgDraftDialogMessage);
		dialogLayout.addView(msgDraftDialogButtonsLayout);
		
		msgDraftDialog.setContentView(dialogLayout);
		msgDraftDialog.show();
		reorientCustomDialog();
	}

	/**
	 * Makes the edit dialog a square with the length of the shorter screen side. Its height is
	 * split in thirtieths: 2 for each label, 4 for the abstract field and 14 for the message
	 * field, leaving 8 unassigned.
	 */
	private void reorientCustomDialog() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		Point size = new Point();
		display.getSize(size);
		int x = size.x;
		int y = size.y;
		
		// Square dialog sized to the shorter screen side
		int width, height;
		if (x < y) width = x; else width = y;
		height = width;

		// The window size is set after show(), using the same value for width and height.
		msgDraftDialog.getWindow().setLayout(width, height);
		
		// Example: a 1080 by 1920 screen gives a 1080 square, so the four heights are 72, 144, 72
		// and 504 pixels.
		msgDraftDialogAbstractText.setHeight(height * 2 / 30);
		msgDraftDialogAbstract.setHeight(height * 4 / 30);
		msgDraftDialogMessageText.setHeight(height * 2 / 30);
		msgDraftDialogMessage.setHeight(height * 14 / 30);
	}
	
	/**
	 * One callback serves the swap, copy, add, delete and settings dialogs, and
	 * lastMainButtonPressed picks the branch. Spinner positions equal array indices because each
	 * list starts at "1". Any button other than OK only dismisses the dialog.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancel only dismisses.
		if (lastMainButtonPressed == MAIN_SWAP_ID) {
			if (which == DialogInterface.BUTTON_POSITIVE) {	// "OK"
				int msgNum1 = msgsList1.getSelectedItemPosition();
				int msgNum2 = msgsList2.getSelectedItemPosition();
				// Swap exchanges both the abstract and the text through temporaries. Picking the
				// same number twice leaves that row unchanged.
				String tempButtonText = msgsList[msgNum1].msgButton.getText().toString();
				String tempMsgText = msgsList[msgNum1].msgText;
				msgsList[msgNum1].msgButton.setText(msgsList[msgNum2].msgButton.getText());
				msgsList[msgNum1].msgText = msgsList[msgNum2].msgText;
				msgsList[msgNum2].msgButton.setText(tempButtonText);
				msgsList[msgNum2].msgText = tempMsgText;
				writeDraftMsgsToFile(getFilesDir(), dataFile, false);
			}
			dialog.dismiss();
		}
		else if (lastMainButtonPressed == MAIN_COPY_ID) {
			if (which == DialogInterface.BUTTON_POSITIVE) {	// "OK"
				int msgNum1 = msgsList1.getSelectedItemPosition();
				int msgNum2 = msgsList2.getSelectedItemPosition();
				// Copy overwrites the second row's abstract and text with the first's; the first
				// row keeps its content.
				msgsList[msgNum2].msgButton.setText(msgsList[msgNum1].msgButton.getText());
				msgsList[msgNum2].msgText = msgsList[msgNum1].msgText;
				writeDraftMsgsToFile(getFilesDir(), dataFile, false);
			}
			dialog.dismiss();
		}
		else if (lastMainButtonPressed == MAIN_ADD_ID) {
			if (which == DialogInterface.BUTTON_POSITIVE) {	// "OK"
				// A blank row is appended first, so the array and the layout gain the extra slot
				// before shifting. Rows from the chosen position onward then move down one, copied
				// from the end backwards so nothing is overwritten before it is moved.
				createNewMsg(currentNumMsgs, "", "");
				int msgNum = msgsList1.getSelectedItemPosition() + 1;
				for (int i = currentNumMsgs; i >= msgNum; i--) {
					msgsList[i].msgButton.setText(msgsList[i-1].msgButton.getText());
					msgsList[i].msgText = msgsList[i-1].msgText;
				}
				// Example: with 10 rows and position 3 chosen, indices 2..9 move to 3..10, and
				// index 2 gets "Msg 3" and "Draft Message 3". Choosing 11 skips the loop and fills
				// the new last row.
				msgsList[msgNum-1].msgButton.setText("Msg "+msgNum);
				msgsList[msgNum-1].msgText = "Draft Message "+msgNum;
				// The count is raised only after the loop, because the loop starts from the old
				// count, which is the new row's index.
				currentNumMsgs++;
				writeDraftMsgsToFile(getFilesDir(), dataFile, false);
			}
			dialog.dismiss();
		}
		else if (lastMainButtonPressed == MAIN_DEL_ID) {
			if (which == DialogInterface.BUTTON_POSITIVE) {	// "OK"
				int msgNum = msgsList1.getSelectedItemPosition() + 1;
				// Rows after the chosen one move up by one, then the last row's view is removed.
				// Example: with 12 rows and position 5, indices 5..11 copy into 4..10, view 11
				// goes, and the count becomes 11.
				for (int i = msgNum; i < currentNumMsgs; i++) {
					msgsList[i-1].msgButton.setText(msgsList[i].msgButton.getText());
					msgsList[i-1].msgText = msgsList[i].msgText;
				}
				msgsLayout.removeViewAt(currentNumMsgs-1);
				currentNumMsgs--;
				writeDraftMsgsToFile(getFilesDir(), dataFile, false);
			}
			dialog.dismiss();
		}
		else if (lastMainButtonPressed == MENU_SETTINGS_ID) {
			if (which == DialogInterface.BUTTON_POSITIVE) {	// "OK"
				try {
					// A non-numeric or empty entry leaves repeatMsgCount unchanged, because
					// parseInt throws before the assignment. Values above 20 are cut to 20, and
					// the toast reports the already-applied mode.
					repeatMsgCount = Integer.parseInt(settingsDialogRepeatMsgCount.getText().toString());
					if (repeatMsgCount > MAX_MSGS_REPEAT_COUNT) {
						repeatMsgCount = MAX_MSGS_REPEAT_COUNT;
						Toast.makeText(getApplicationContext(), "Repeat mode: " + repeatMsgMode + ", Repeat Count limited to " + repeatMsgCount, Toast.LENGTH_SHORT).show();
					}
					else
						Toast.makeText(getApplicationContext(), "Repeat mode: " + repeatMsgMode + ", Repeat Count: " + repeatMsgCount, Toast.LENGTH_SHORT).show();
					writeDraftMsgsToFile(getFilesDir(), dataFile, false);
				}catch(NumberFormatException nfe) {
	                Toast.makeText(getBaseContext(), "Invalid value entered for SMS repeat count", Toast.LENGTH_LONG).show();
	             }
			}
			dialog.dismiss();
		}
	}

	public void showSwapCopyDialog(final int invokingButton) {
		AlertDialog.Builder attachMsgsDialogBuilder = new AlertDialog.Builder(this);
		String dialogTitle;
		if (invokingButton == MAIN_SWAP_ID)
			dialogTitle = "Swap";
		else
			dialogTitle = "Copy";
		attachMsgsDialogBuilder.setTitle(dialogTitle + " Messages");

		// Items "1" to currentNumMsgs; both spinners use the same list.
		ArrayList<String> msgsNumsList = new ArrayList<String>();
		for (int i = 1; i <= currentNumMsgs; i++)
			msgsNumsList.add("" + i);

		msgsList1 = new Spinner(this);
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
																 android.R.layout.simple_spinner_dropdown_item,
																 msgsNumsList);
		msgsList1.setAdapter(adapter1);

		msgsList2 = new Spinner(this);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
																 android.R.layout.simple_spinner_dropdown_item,
																 msgsNumsList);
		msgsList2.setAdapter(adapter2);
	
		LinearLayout baseLayout = new LinearLayout(this);
		baseLayout.setWeightSum(10.0f);

		msgsList1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f));
		msgsList2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f));

		TextView swapMsgsMsgText1 = new TextView(this);
		swapMsgsMsgText1.setText(dialogTitle + " Msg #");
		swapMsgsMsgText1.setGravity(Gravity.CENTER);
		swapMsgsMsgText1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 4.0f));
		TextView swapMsgsMsgText2 = new TextView(this);
		if (invokingButton == MAIN_SWAP_ID)
			swapMsgsMsgText2.setText(" with ");
		else
			swapMsgsMsgText2.setText(" to ");
		swapMsgsMsgText2.setGravity(Gravity.CENTER);
		swapMsgsMsgText2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f));
		
		baseLayout.addView(swapMsgsMsgText1);
		baseLayout.addView(msgsList1);
		baseLayout.addView(swapMsgsMsgText2);
		baseLayout.addView(msgsList2);
		
		attachMsgsDialogBuilder.setView(baseLayout);
		attachMsgsDialogBuilder.setPositiveButton("Ok", this);
		attachMsgsDialogBuilder.setNegativeButton("Cancel", this);
		attachMsgsDialogBuilder.show();
	}

	public void showAddDelDialog(final int invokingButton) {
		AlertDialog.Builder attachMsgsDialogBuilder = new AlertDialog.Builder(this);
		String dialogMsg;
		if (invokingButton == MAIN_ADD_ID) {
			dialogMsg = "Add new message at position ";
			attachMsgsDialogBuilder.setTitle("Add New Message");
		}
		else {
			dialogMsg = "Delete message at position ";
			attachMsgsDialogBuilder.setTitle("Delete Message");
		}

		ArrayList<String> msgsNumsList = new ArrayList<String>();
		for (int i = 1; i <= currentNumMsgs; i++)
			msgsNumsList.add("" + i);
		// Add offers one extra position, currentNumMsgs + 1, so a message can be appended after
		// the last one. Delete offers only existing rows.
		if (invokingButton == MAIN_ADD_ID) {
			msgsNumsList.add("" + (currentNumMsgs+1));
		}

		msgsList1 = new Spinner(this);
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
																 android.R.layout.simple_spinner_dropdown_item,
																 msgsNumsList);
		msgsList1.setAdapter(adapter1);

		LinearLayout baseLayout = new LinearLayout(this);
		baseLayout.setWeightSum(10.0f);

		msgsList1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f));

		TextView addDelMsgText = new TextView(this);
		addDelMsgText.setText(dialogMsg);
		addDelMsgText.setGravity(Gravity.CENTER);
		addDelMsgText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 8.0f));
		
		baseLayout.addView(addDelMsgText);
		baseLayout.addView(msgsList1);
		 
		attachMsgsDialogBuilder.setView(baseLayout);
		attachMsgsDialogBuilder.setPositiveButton("Ok", this);
		attachMsgsDialogBuilder.setNegativeButton("Cancel", this);
		attachMsgsDialogBuilder.show();
	}

	/**
	 * Reads the format that writeDraftMsgsToFile writes, one line at a time. A line starting with
	 * a marker prefix is a marker; any other line is content. Example: the default abstract "Msg
	 * 1" does not start with "Msg No." or "Msg Abstract", so it is read as content.
	 */
	private void readDraftMsgsFromFile(File path, String filename, boolean showResult) {
		// Abstract and text blocks share one accumulator; a block's lines are joined with newlines.
	 	File file = new File(path, filename);
	 	// Counts "Msg No." lines instead of parsing their number, so messages are placed in the
	 	// order they appear in the file.
	 	int msgNumber = 0;
	 	try {
			FileReader fr = new FileReader(file);
			BufferedReader in = new BufferedReader(fr);
		 	// On restore the rows are cleared first, so the file's messages replace them rather
		 	// than being appended.
		 	if (showResult)
		 		msgsLayout.removeAllViews();
		 	String localStr = "";
		 	String tempMsgAbs = "", tempMsgTxt = "";
		 	boolean appendNewLine = false;
		 	while((localStr = in.readLine()) != null) {
				if (localStr.startsWith("Total Msgs")) {
					try{
						// "Total Msgs " is 11 characters long, so substring(11) is the number that
						// follows it.
						int totalMsgs = Integer.parseInt(localStr.substring(11));
						if (totalMsgs >= MIN_MSGS_AT_START && totalMsgs <= MAX_MSGS_ALLOWED)
							currentNumMsgs = totalMsgs;
						else
							Toast.makeText(getBaseContext(), "Invalid number found for Total Msgs", Toast.LENGTH_LONG).show();
                    }catch(NumberFormatException nfe) {
                        Toast.makeText(getBaseContext(), "Invalid number found for Total Msgs", Toast.LENGTH_LONG).show();
                    }
				}
				else if (localStr.startsWith("Repeat Msgs Mode")) {
					try{
						// Repeat mode is not restored from the file; it always starts disabled
						repeatMsgMode = false;
                    }catch(NumberFormatException nfe) {
                    }
				}
				else if (localStr.startsWith("Repeat Msgs Count")) {
					try{
						// "Repeat Msgs Count: " is 19 characters long, so the value starts at
						// index 19.
						repeatMsgCount = Integer.parseInt(localStr.substring(19));
						if (repeatMsgCount > MAX_MSGS_REPEAT_COUNT)
							repeatMsgCount = MAX_MSGS_REPEAT_COUNT;
                    }catch(NumberFormatException nfe) {
                        Toast.makeText(getBaseContext(), "Invalid number found for Repeat Msgs Count", Toast.LENGTH_LONG).show();
                    }
				}
				else if (localStr.startsWith(MSG_NUM_STR)) {
					msgNumber++;
				}
				else if (localStr.startsWith(MSG_ABS_STR+" Start")) {
					appendNewLine = false;
					tempMsgTxt = "";
				}
				else if (localStr.startsWith(MSG_TXT_STR+" Start")) {
					appendNewLine = false;
					tempMsgTxt = "";
				}
				else if (localStr.startsWith(MSG_ABS_STR+" End")) {
					// Both blocks collect into tempMsgTxt, so the abstract is moved aside here
					// before the text block's Start marker resets it.
					tempMsgAbs = tempMsgTxt;
				}
				else if (localStr.startsWith(MSG_TXT_STR+" End")) {
					// A row is created only when a text block ends, using the most recent
					// abstract. Blocks numbered above 100 are skipped.
					if (msgNumber >= 1 && msgNumber <= MAX_MSGS_ALLOWED)
						createNewMsg(msgNumber - 1, tempMsgAbs, tempMsgTxt);
				}
				else {
					if (appendNewLine)
						tempMsgTxt += "\n";
					tempMsgTxt += localStr;
					appendNewLine = true;
				}
			}
			// Fills any gaps below the declared count with blank rows. Example: a file declaring
			// 12 with only 10 blocks gets blank rows 11 and 12.
			for (int i = 0; i < currentNumMsgs; i++) {
				if (msgsList[i] == null)
					createNewMsg(i, "", "");
			}
            in.close();
            // After a restore, the loaded list is also written to the working file so it survives
            // a restart.
            if (showResult) {
                writeDraftMsgsToFile(getFilesDir(), dataFile, false);

                Toast.makeText(getApplicationContext(),
                        "Messages loaded",
                        Toast.LENGTH_SHORT).show();
            }
		} catch (IOException ex) {
			// On a read error, rows created before the failure stay in place and the list is not
			// completed up to the count.
			Log.e("TAG", "Could not read file " + ex.getMessage());
			Toast.makeText(getApplicationContext(),
		                   "Failed to load messages from file " + path + "/" + filename,
		                   Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Writes three header lines, then seven lines per row. The button text is saved as the
	 * abstract. Multi-line text spans several lines, which the reader joins back with newlines.
	 */
	private void writeDraftMsgsToFile(File path, String filename, boolean showResult) {
	 	File file = new File(path, filename);
		// Removing the old file first lets the append-mode writer start from an empty file.
		file.delete();
	 	try {
			file.createNewFile();
			FileWriter fw = new FileWriter(file, true);
			BufferedWriter out = new BufferedWriter(fw);
			out.write("Total Msgs " + currentNumMsgs + "\n");
			out.write("Repeat Msgs Mode: " + repeatMsgMode + "\n");
			out.write("Repeat Msgs Count: " + repeatMsgCount + "\n");
			for (int i = 0; i < currentNumMsgs; i++) {
				out.write(MSG_NUM_STR+" "+(i+1)+"\n");
				out.write(MSG_ABS_STR+" Start\n");
				out.write(msgsList[i].msgButton.getText().toString()+"\n");
				out.write(MSG_ABS_STR+" End\n");
				out.write(MSG_TXT_STR+" Start\n");
				out.write(msgsList[i].msgText+"\n");
				out.write(MSG_TXT_STR+" End\n");
			}
			out.close();
			if (showResult)
				Toast.makeText(getApplicationContext(),
							   "Saved messages to file " + path + "/" + filename,
							   Toast.LENGTH_LONG).show();
		} catch (IOException ex) {
			Log.e("TAG", "Could not write file " + ex.getMessage());
			Toast.makeText(getApplicationContext(),
		                   "Failed to save messages to file " + path + "/" + filename,
		                   Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Seeds the file only when it is absent. It writes currentNumMsgs default messages, "Msg k"
	 * and "Draft Message k" (10 at this point in onCreate), plus the default header values, in the
	 * same layout the writer uses.
	 */
	private void createDummyDraftMsgsFile() {
		File filesDirPath = new File(getFilesDir(), dataFile);
		if (filesDirPath.exists())
			return;
	 	try {
			filesDirPath.createNewFile();
			FileWriter fw = new FileWriter(filesDirPath, true);
			BufferedWriter out = new BufferedWriter(fw);
			out.write("Total Msgs " + currentNumMsgs + "\n");
			out.write("Repeat Msgs Mode: " + repeatMsgMode + "\n");
			out.write("Repeat Msgs Count: " + repeatMsgCount + "\n");
			for (int i = 0; i < currentNumMsgs; i++) {
				out.write(MSG_NUM_STR+" "+(i+1)+"\n");
				out.write(MSG_ABS_STR+" Start\n");
				out.write("Msg "+(i+1)+"\n");
				out.write(MSG_ABS_STR+" End\n");
				out.write(MSG_TXT_STR+" Start\n");
				out.write("Draft Message "+(i+1)+"\n");
				out.write(MSG_TXT_STR+" End\n");
			}
			out.close();
		} catch (IOException ex) {
			Log.e("TAG", "Could not write file " + ex.getMessage());
		}
	}
	
	private void showAbout() {
		// A plain dialog with fixed text; Ok has no listener, so it only closes the dialog.
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(" About Message Draft");
		String aboutText = "Message Draft is a simple, yet powerful, App that allows you to create and save draft messages on your Android device. The draft messages can later be sent to any number of recipients, any number of times, using various available Apps on the device.\n\nYou can create and save upto 100 messages.\n\nVersion 2.0 onwards you can Backup and Restore the draft messages to/from a file.This helps in backing up messages to avoid data loss and also when changing phones.\n\nVersion 3.0 onwards you can repeatedly send a draft messages to a recipient using SMS. Use Help option in Menu to get complete details on the App usage.\n\nDesigned and developed by:\n   Alex Sample\n   developer@mail.example";
		b.setMessage(aboutText);
		b.setPositiveButton("Ok", null);
		b.show();
	}
	
	private void showHelp() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);

		LayoutInflater li = getLayoutInflater();
		// Shows a help page from the app's assets in a WebView with JavaScript enabled; OK just
		// closes the dialog.
		View dialogLayout = li.inflate(R.layout.help, null);
		b.setView(dialogLayout)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		AlertDialog dialog = b.create();
		WebView myWebView = dialogLayout.findViewById(R.id.help_webview);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.loadUrl("file:///android_asset/help_page.htm");
		dialog.show();
	}

	/**
	 * Shows a numeric count field prefilled with settingStringVal and the shared repeat-mode
	 * checkbox. The count is read only in the dialog callback when OK is pressed.
	 */
	public void showSettingsDialog(Boolean setting, String settingStringVal) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Settings");

		LinearLayout dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout repeatCountLayout = new LinearLayout(this);
		repeatCountLayout.setOrientation(LinearLayout.HORIZONTAL);
		dialogLayout.setWeightSum(2.0f);
		TextView repeatCountText = new TextView(this);
		repeatCountText.setText("  SMS repeat count (max " + MAX_MSGS_REPEAT_COUNT + "):");
		repeatCountText.setGravity(Gravity.CENTER);

		settingsDialogRepeatMsgCount = new EditText(this);
		settingsDialogRepeatMsgCount.setText(settingStringVal);
		settingsDialogRepeatMsgCount.setHeight(150);
		settingsDialogRepeatMsgCount.setWidth(200);
		settingsDialogRepeatMsgCount.setBackgroundColor(Color.LTGRAY);
		settingsDialogRepeatMsgCount.setGravity(Gravity.RIGHT);
		settingsDialogRepeatMsgCount.setInputType(InputType.TYPE_CLASS_NUMBER);
		repeatCountLayout.addView(repeatCountText);
		repeatCountLayout.addView(settingsDialogRepeatMsgCount);
		dialogLayout.addView(repeatCountLayout);
		settingsDialogRepeatMsgCheckBox.setChecked(setting);
		// A view can have only one parent, and addView fails on a child that already has one. The
		// checkbox is therefore detached from the previous dialog's layout before reuse.
		if (settingsDialogRepeatMsgCheckBox.getParent() != null)
			((ViewGroup) settingsDialogRepeatMsgCheckBox.getParent()).removeView(settingsDialogRepeatMsgCheckBox);
		dialogLayout.addView(settingsDialogRepeatMsgCheckBox);

		b.setView(dialogLayout);
		b.setPositiveButton("Ok", this);
		b.setNegativeButton("Cancel", this);
		b.show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Settings is added in code with ID 22, so it is checked before the resource menu IDs.
		if (id == MENU_SETTINGS_ID) {
			lastMainButtonPressed = MENU_SETTINGS_ID;
			showSettingsDialog(repeatMsgMode, "" + repeatMsgCount);
			return true;
		}

		switch(id) {
		case R.id.action_add:
            if (currentNumMsgs == MAX_MSGS_ALLOWED) {
                Toast.makeText(getApplicationContext(), "Sorry, you have already reached the maximum limit of " + MAX_MSGS_ALLOWED + " draft messages. Cannot add more.", Toast.LENGTH_LONG).show();
                return true;
            }
			lastMainButtonPressed = MAIN_ADD_ID;
			showAddDelDialog(MAIN_ADD_ID);
			return true;
	        
		case R.id.action_delete:
            if (currentNumMsgs == MIN_MSGS_AT_START) {
                Toast.makeText(getApplicationContext(), "Sorry, you cannot delete the last " + MIN_MSGS_AT_START + " draft messages. You may blank them out.", Toast.LENGTH_LONG).show();
                return true;
            }
			lastMainButtonPressed = MAIN_DEL_ID;
			showAddDelDialog(MAIN_DEL_ID);
			return true;

		case R.id.action_swap:
			lastMainButtonPressed = MAIN_SWAP_ID;
			showSwapCopyDialog(MAIN_SWAP_ID);
			return true;
			
		case R.id.action_copy:
			lastMainButtonPressed = MAIN_COPY_ID;
			showSwapCopyDialog(MAIN_COPY_ID);
			return true;

		case R.id.action_backup:
			// Backup writes the working list to the public Downloads folder under the same file
			// name, and shows a toast on success.
			File myDir = Environment.getExternalStoragePublicDirectory(
				    Environment.DIRECTORY_DOWNLOADS);
		    Toast.makeText(getApplicationContext(),
			                   "Saving ...", 
			                   Toast.LENGTH_SHORT).show();
		    writeDraftMsgsToFile(myDir, dataFile, true);
		    return true;
	        
		case R.id.action_load:
			File myDirLoad = Environment.getExternalStoragePublicDirectory(
				    Environment.DIRECTORY_DOWNLOADS);
			Toast.makeText(getApplicationContext(),
		                   "Loading messages from file " + myDirLoad + "/" + dataFile, 
		                   Toast.LENGTH_LONG).show();
			
			// Restore reads that file, replaces the rows, then saves them to the working copy.
			readDraftMsgsFromFile(myDirLoad, dataFile, true);
			return true;
			
		case R.id.action_help:
	        showHelp();
	        return true;

		case R.id.action_about:
	        showAbout();
	        return true;
	        
    	default:
            return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    // Runs on every focus change, whether focus is gained or lost. It sets padding to 2 and
	    // each text size to a tenth of a button width, in scaled pixels. Example: a 216-pixel
	    // width gives 21 by integer division.
	    exitButton.setPadding(2, 2, 2, 2);
	    addMsgButton.setPadding(2, 2, 2, 2);
	    delMsgButton.setPadding(2, 2, 2, 2);
	    swapMsgButton.setPadding(2, 2, 2, 2);
	    copyMsgButton.setPadding(2, 2, 2, 2);

	    exitButton.setTextSize(delMsgButton.getWidth() / 10);
	    addMsgButton.setTextSize(addMsgButton.getWidth() / 10);
	    delMsgButton.setTextSize(delMsgButton.getWidth() / 10);
	    swapMsgButton.setTextSize(swapMsgButton.getWidth() / 10);
	    copyMsgButton.setTextSize(copyMsgButton.getWidth() / 10);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles the contact picker's result. It looks up the contact's ID and whether it has a
		// phone, queries that contact's phone rows, and confirms sending to the first number only.
		if (requestCode == PICK_CONTACT) {
			if (resultCode == RESULT_OK) {
				Uri contactData = data.getData();

				Cursor c = getContentResolver().query(contactData, null, null, null, null);
				if (c.moveToFirst()) {

					String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));

					String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

					// The contacts provider stores "1" here when the contact has at least one
					// number.
					if (Integer.valueOf(hasPhone).intValue() == 1) {
						Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
						String phoneNumber;
						String name;
						String msgToSend = msgsList[selectedMsgIndex].msgText;
						// Only the first phone number of the contact is used
						Boolean okPressed = false;
						// okPressed turns true in the first pass, so the loop ends after one phone
						// row.
						while (phones.moveToNext() && (!okPressed)) {
							okPressed = true;
							phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
							Toast.makeText(getBaseContext(), "Number=" + phoneNumber + ", Name=" + name, Toast.LENGTH_LONG).show();
							// Passes the current Settings count and delay as defaults to the
							// confirmation dialog.
							confirmAndSendRepeatMsgs(repeatMsgCount, repeatMsgDelay, phoneNumber, name, msgToSend);
						}
					}

				}
			}
		}
	}
	
	// Shows a confirmation dialog and sends the repeated SMSs when OK is pressed
	void confirmAndSendRepeatMsgs(int inRepeatMsgCount, int inRepeatMsgDelay, 
							      String inPhoneId, String inContactName, String inMsg) {
		// Builds a confirmation dialog from a layout, showing the contact name, number and
		// message, with the count field prefilled.
		AlertDialog.Builder repeatMsgConfirmDialogBuilder = new AlertDialog.Builder(this);
		LayoutInflater li = getLayoutInflater();
		View dialogLayout = li.inflate(R.layout.dialog_confirm_repeat_send, null);
		final EditText et = dialogLayout.findViewById(R.id.editText1);  
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		repeatMsgConfirmDialogBuilder
			.setView(dialogLayout)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {  
					@Override  
					public void onClick(DialogInterface dialog, int id) {
						try{
							int repeatCount = Integer.parseInt(et.getText().toString());
	    	                // The typed count is capped at the current Settings value. Non-numeric
	    	                // input sends nothing.
	    	                if (repeatCount > repeatMsgCount) {
	    	                	Toast.makeText(getBaseContext(), 
	    	                				  "Number of times to repeat cannot be more than the Settings value of " + repeatMsgCount + ". So limiting repeatitions to Settings value", 
	    	                				  Toast.LENGTH_LONG).show();
	                    		repeatCount = repeatMsgCount;
	    	                }
	                    	// Sending starts directly inside this click handler.
	                    	sendRepeatMsgs(repeatCount, repeatMsgDelay, inPhoneId, inContactName, inMsg);
	                    }catch(NumberFormatException nfe) {
	                        Toast.makeText(getBaseContext(), 
	                        			   "Invalid value entered for number of repeatitions", 
	                        			   Toast.LENGTH_LONG).show();
	                     }
					}
				}
			)
			.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
		               @Override
		               public void onClick(DialogInterface dialog, int id) {
		               }
	           }
		);
		AlertDialog confirmRepeatSendsDialog = repeatMsgConfirmDialogBuilder.create();
		TextView tv;
		tv = dialogLayout.findViewById(R.id.textView3);
		tv.setText(inContactName + " (" + inPhoneId + ")");
		
		tv = dialogLayout.findViewById(R.id.textView5);
		tv.setText(inMsg);

		et.setText(Integer.toString(inRepeatMsgCount));
		confirmRepeatSendsDialog.show();
	}
	
	void pickContactForRepeatedSMS() {	
		Intent intent = new Intent(Intent.ACTION_PICK,
				    ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, PICK_CONTACT);
	}
	
	void sendRepeatMsgs(int inRepeatMsgCount, int inRepeatMsgDelay, 
			 		    String inPhoneId, String inContactName, String inMsg) {
		// Sends inMsg inMsgCount times through the default SmsManager, sleeping inRepeatMsgDelay
		// ms before each send on the calling thread. Example: 10 sends at 100 ms take at least one
		// second of sleep. An interrupted sleep is logged and sending continues.
		SmsManager smsManager = SmsManager.getDefault();

		for(int i=0; i<inRepeatMsgCount; i++) {
			try {
				Thread.sleep(inRepeatMsgDelay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			smsManager.sendTextMessage(inPhoneId, null, inMsg, null, null);
		}
	}

	public boolean checkSMSPermission() {
		// Returns true only if SEND_SMS is already granted. Otherwise it starts the request and
		// returns false, and the answer arrives in onRequestPermissionsResult with code 1.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.SEND_SMS)
				!= PackageManager.PERMISSION_GRANTED) {

			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.SEND_SMS},
					MY_PERMISSIONS_REQUEST_SEND_SMS);
			return false;
		}
		else {
			Toast.makeText(getApplicationContext(),"Permission granted for sending SMSs",
					Toast.LENGTH_LONG).show();
			return true;
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_SEND_SMS: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(getApplicationContext(),"Permission Granted for sending SMSs",
							Toast.LENGTH_LONG).show();
					// The click that asked for permission stopped at the request, so on a grant
					// the flow resumes here with the contact picker. selectedMsgIndex is still set
					// from that click.
					pickContactForRepeatedSMS();

				} else {
					Toast.makeText(getApplicationContext(),"Permission NOT Granted. Cannot send repeated SMSs.",
							Toast.LENGTH_LONG).show();
				}
				return;
			}
		}
	}
}
