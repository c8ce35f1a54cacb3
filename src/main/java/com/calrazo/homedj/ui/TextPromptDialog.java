/*
 * Builds a text-entry dialog with a message, an input box and a confirmation box, each in a plain
 * and a password variant, all taken from one inflated layout. The private constructor is reached
 * only through the two Create factories and just stores settings. initialize inflates the layout
 * and looks up the views, and create then fills the hints, title and buttons, so create depends on
 * initialize having run first. The isPassword flag decides which pair of boxes is shown and which
 * pair the getters return.
 */
package com.calrazo.homedj.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calrazo.homedjlib.R;

public class TextPromptDialog extends CustomDialog {

	private DialogInterface.OnClickListener _button1Click;
	private DialogInterface.OnClickListener _button2Click;
	private EditText _input;
	private EditText _inputPwd;
	private EditText _confirmInput;
	private EditText _confirmInputPwd;
	private String _message;
	private String _title;
	private TextView _messageView;
	public String Button1Text;
	public String Button2Text;
	private boolean _isPassword;

	private TextPromptDialog(Context context, String title, String message, String button1Text, String button2Text,
			DialogInterface.OnClickListener button1Click, DialogInterface.OnClickListener button2Click, boolean isPassword) {
		super(context);
		// The arguments replace these defaults a few lines below, so a null button text stays
		// null. The "Ok" and "Cancel" texts reach callers only through the shorter Create
		// overload.
		this.Button1Text = "Ok";
		this.Button2Text = "Cancel";
		_isPassword = isPassword;
		_title = title;
		_message = message;
		this.Button1Text = button1Text;
		this.Button2Text = button2Text;
		_button1Click = button1Click;
		_button2Click = button2Click;
	}

	@Override
	boolean initialize(CustomDialog.Builder customBuilder) {
		LayoutInflater factory = LayoutInflater.from(getContext());
		final View textEntryView = factory.inflate(R.layout.alert_prompt_box, null);
		_messageView = (TextView) textEntryView.findViewById(R.id._alert_prompt_msg);
		_input = (EditText) textEntryView.findViewById(R.id._alert_prompt_text);
		_confirmInput = (EditText) textEntryView.findViewById(R.id._alert_prompt_text_confirm);

		_inputPwd = (EditText) textEntryView.findViewById(R.id._alert_prompt_text_pwd);
		_confirmInputPwd = (EditText) textEntryView.findViewById(R.id._alert_prompt_text_confirm_pwd);

		customBuilder.setContentView(textEntryView);
		return false;
	}

	public EditText GetTextBox() {
		// Callers should read input through these getters rather than a fixed view, because the
		// box in use depends on isPassword.
		return _isPassword ? _inputPwd : _input;
	}

	public EditText GetConfirmationTextBox() {
		return _isPassword ? _confirmInputPwd : _confirmInput;
	}

	@Override
	public void create() {
		CustomDialog.Builder customBuilder = getBuilder();
		_messageView.setText(_message);
		_input.setHint(_title);
		// The title doubles as the box hint; for the title "PIN" the confirmation hint reads
		// "Confirm PIN".
		_confirmInput.setHint("Confirm " + _title);
		customBuilder.setTitle(_title);
		// Password mode hides both plain boxes and shows the password box. The plain hints set
		// above stay in place but cannot be seen.
		if (_isPassword) {
			_input.setVisibility(View.GONE);
			_confirmInput.setVisibility(View.GONE);
			_inputPwd.setVisibility(View.VISIBLE);
			_inputPwd.setHint(_title);
			_confirmInputPwd.setHint("Confirm " + _title);
		}
		customBuilder.setPositiveButton(Button1Text, _button1Click);
		customBuilder.setNegativeButton(Button2Text, _button2Click);
		customBuilder.create(this);
	}

	public static TextPromptDialog Create(Context context, String title, String message, String button1Text, String button2Text,
			DialogInterface.OnClickListener button1Click, DialogInterface.OnClickListener button2Click, boolean isPassword) {
		return new TextPromptDialog(context, title, message, button1Text, button2Text, button1Click, button2Click, isPassword);
	}

	public static TextPromptDialog Create(Context context, String title, String message, DialogInterface.OnClickListener button1Click,
			DialogInterface.OnClickListener button2Click, boolean isPassword) {
		return new TextPromptDialog(context, title, message, "Ok", "Cancel", button1Click, button2Click, isPassword);
	}
}
