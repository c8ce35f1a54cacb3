/*
 * Builds the dialog's view once from a Builder. The constructor builds at once when initialize()
 * returns true; otherwise onCreate builds it the first time the dialog is created. _isCreated, set
 * at the end of Builder.create, keeps onCreate from building a second time. A message set before
 * building is kept in _message and applied when the message view appears.
 */
package com.calrazo.homedj.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.calrazo.homedjlib.R;

/**
 * Dialog in the app's own look: a title, an optional message, a content view and two buttons,
 * put together by its Builder. Subclasses fill the builder in initialize() and create().
 */
public class CustomDialog extends Dialog {

	private final Builder _builder;
	/**
	 * Null until Builder.create finds it in the inflated layout; setMessage updates the view only
	 * once it exists.
	 */
	private TextView _messageView;
	private String _message;
	private boolean _isCreated;

	public CustomDialog(Context context) {
		super(context);
		// Window features must be requested before any content view is set, which is why this
		// comes before building.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		_builder = new Builder(context);
		// A subclass that has everything it needs already returns true and is built at once;
		// otherwise building waits until the dialog is first created.
		if (initialize(_builder))
			create();
	}

	/**
	 * Fills the builder (content view etc.). Returns true when the dialog can be built right away.
	 */
	boolean initialize(CustomDialog.Builder builder) {
		return false;
	}

	protected CustomDialog.Builder getBuilder() {
		return _builder;
	}

	/**
	 * Builds the dialog's views from the builder.
	 */
	@Override
	public void create() {
		// Calling this again inflates a new layout and replaces the current content.
		_builder.create(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!_isCreated)
			create();
	}

	public void setMessage(String message) {
		_message = message;
		if (_messageView != null) {
			_messageView.setText(message);
			// An empty or null message hides the view.
			_messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
		}
	}

	public static class Builder {
		private final Context _context;
		private String _title;
		private View _contentView;
		private String _positiveText;
		private String _negativeText;
		private DialogInterface.OnClickListener _positiveClick;
		private DialogInterface.OnClickListener _negativeClick;

		public Builder(Context context) {
			_context = context;
		}

		public Builder setContentView(View view) {
			_contentView = view;
			return this;
		}

		public Builder setTitle(String title) {
			_title = title;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			_positiveText = text;
			_positiveClick = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			_negativeText = text;
			_negativeClick = listener;
			return this;
		}

		/**
		 * Lays out title, content and buttons (positive on the left, negative on the right) as the
		 * dialog's content.
		 */
		public CustomDialog create(final CustomDialog dialog) {
			// Inflated with no parent; the dialog's setContentView attaches it below.
			View layout = LayoutInflater.from(_context).inflate(R.layout.custom_dialog, null);

			TextView title = (TextView) layout.findViewById(R.id._custom_dialog_title);
			title.setText(_title);
			title.setVisibility(TextUtils.isEmpty(_title) ? View.GONE : View.VISIBLE);

			if (_contentView != null) {
				// A view can have only one parent, so the content is detached first; that also
				// lets create run again on the same builder.
				if (_contentView.getParent() != null)
					((ViewGroup) _contentView.getParent()).removeView(_contentView);
				((ViewGroup) layout.findViewById(R.id._custom_dialog_content)).addView(_contentView);
			}

			setupButton(dialog, (Button) layout.findViewById(R.id._custom_dialog_positive), _positiveText, _positiveClick,
					DialogInterface.BUTTON_POSITIVE);
			setupButton(dialog, (Button) layout.findViewById(R.id._custom_dialog_negative), _negativeText, _negativeClick,
					DialogInterface.BUTTON_NEGATIVE);

			dialog.setContentView(layout);
			dialog._messageView = (TextView) layout.findViewById(R.id._custom_dialog_message);
			// Applies a message that was set before the view existed.
			dialog.setMessage(dialog._message);
			dialog._isCreated = true;
			return dialog;
		}

		/**
		 * A button without text is hidden; one without a listener just closes the dialog.
		 */
		private void setupButton(final CustomDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// Only null hides the button; an empty string still shows it.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When a listener is given, closing is left to it; the dialog is dismissed
					// only when none was given.
					if (listener != null)
						listener.onClick(dialog, which);
					else
						dialog.dismiss();
				}
			});
		}
	}
}
