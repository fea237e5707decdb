/*
 * Shows a title-less dialog with one text field preloaded from text, with the soft keyboard forced
 * open. The Done action hides the keyboard, closes the dialog and hands the typed text to
 * SDLMain.mcOnTextInput; Back closes it without sending anything.
 */
package com.elravo.mycountry2020;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TextInputDialog  extends Dialog
{
	public final FrameLayout.LayoutParams FILL   = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	public String text;
	EditText textInput;

	public TextInputDialog(Context context) 
	{
		super(context);
		IntLog.v("MC", "TextInputDialog TextInputDialog");
	}
	@Override
	public void onBackPressed() 
	{
		// Back closes the dialog without passing the text on.
		super.dismiss();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		IntLog.v("MC", "TextInputDialog onCreate");

		// Has to come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		setContentView(R.layout.input_mode);

		textInput = (EditText) findViewById(R.id.MC2020SimpleInput);
		textInput.requestFocus();
		// text must be set before the dialog is first shown, since its length is read here and
		// null fails.
		textInput.setText(text);

		if(text.length() != 0)
			textInput.setSelection(textInput.getText().length());

		int options = textInput.getImeOptions();
		IntLog.v("MC", "TextInputDialog old input ime options: " + options);
		// Clearing the low byte, the IME action bits, replaces the layout's action with Done while
		// keeping the other IME flags.
		options = options & ~0xFF;
		options = options | EditorInfo.IME_ACTION_DONE;
		textInput.setImeOptions(options);
		textInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
					stopDialog();
				} else {
					Log.v("MC","onEditorAction :" + actionId);
				}
				// Done and the unspecified action both submit; returning true consumes every
				// action, including ones that are only logged.
				return true;
			}
		});

		this.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				IntLog.v("MC", "onShow");

				InputMethodManager imm = (InputMethodManager) SDLActivity.mSingleton.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(textInput, InputMethodManager.SHOW_FORCED);
			}
		});
	}


	public void stopDialog()
	{
		InputMethodManager imm = (InputMethodManager) SDLActivity.mSingleton.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden while the field's window is still attached, before dismissing.
		imm.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
		super.dismiss();
		// The typed text reaches SDLMain only once mainInit is set; otherwise it is dropped with
		// the closed dialog.
		if (SDLMain.mainInit)
		{
			SDLMain.mcOnTextInput(textInput.getText().toString());
		}
	}
}
