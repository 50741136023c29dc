/*
 * Shows an AlertDialog holding the sync_login layout, which has username, password and
 * confirmation-code fields and an optional message line. The login button checks the fields and
 * reports the result to an OnLoginDialogListener. A filled code is sent on its own. Otherwise a
 * username is required while mCheckUsername is on, and a password is always required. Failed
 * checks show a toast when enabled and call onEmptyUsernameOrPassword. setUsernameVisible switches
 * the username check and its container together.
 */
package com.selbero.azimov.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selbero.azimov.R;

public class LoginDialog extends AlertDialog {

	/**
	 * Every call below is guarded by a null check, so the dialog works without a listener.
	 */
	public interface OnLoginDialogListener {
		public void onEmptyUsernameOrPassword();

		/**
		 * Called either with username and password and a null code, or with null username and
		 * password and only the code.
		 */
		public void onLoginClick(String username, String password, String resetCode);

		public void onCancelClick();

		public void onCreateAccountClick();

		public void onResetPasswordClick();
	}

	private EditText mUsernameET;
	private EditText mPasswordET;
	private EditText mTokenET;

	/**
	 * When false, an empty username passes the check and only the password is required.
	 */
	private boolean mCheckUsername;
	/**
	 * Affects only the toast; the listener is notified of empty input regardless.
	 */
	private boolean mShowEmptyPasswordToast;

	private OnLoginDialogListener mListener;
	private View mCustomView;
	
	public LoginDialog(final Activity activity, OnLoginDialogListener listener) {
		super(activity);

		mListener = listener;
		mCheckUsername = true;
		mShowEmptyPasswordToast = true;

		LayoutInflater factory = LayoutInflater.from(activity);

		// Inflated with no parent; setView makes it the dialog's content.
		mCustomView = factory.inflate(R.layout.sync_login, null);
		setView(mCustomView);

		mUsernameET = (EditText) mCustomView.findViewById(R.id.sync_username);
		mPasswordET = (EditText) mCustomView.findViewById(R.id.sync_password);
		mTokenET = (EditText) mCustomView.findViewById(R.id.sync_conf_code);
		
		setTitle(R.string.login_to_your_account);

		setButton(activity.getString(R.string.login), new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				String username = mUsernameET.getText().toString();
				String password = mPasswordET.getText().toString();
				String token = mTokenET.getText().toString();

				// A non-empty code wins even if username and password are also filled in.
				if (!TextUtils.isEmpty(token)) {
					if (mListener != null)
						mListener.onLoginClick(null, null, token);
				} else if ((!TextUtils.isEmpty(username) && mCheckUsername) || !mCheckUsername) {
					if (!TextUtils.isEmpty(password)) {
						if (mListener != null)
							mListener.onLoginClick(username, password, null);
					} else {
						if (mShowEmptyPasswordToast) {
							Toast.makeText(activity, R.string.login_password_error, Toast.LENGTH_SHORT).show();
						}
						if (mListener != null)
							mListener.onEmptyUsernameOrPassword();
					}
				} else {
					if (mShowEmptyPasswordToast) {
						Toast.makeText(activity, R.string.login_password_error, Toast.LENGTH_SHORT).show();
					}
					if (mListener != null)
						mListener.onEmptyUsernameOrPassword();
				}
			}

		});
		setButton2(activity.getString(R.string.cancel), new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (mListener != null)
					mListener.onCancelClick();
			}

		});

	}

	public void setShowAllMessages(boolean show) {
		mShowEmptyPasswordToast = show;
	}

	public void setUsernameVisible(boolean visible) {
		// The flag and the container visibility change together, so a hidden username field is
		// never required.
		mCheckUsername = visible;
		View container = mCustomView.findViewById(R.id.username_container);
		container.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setMessage(CharSequence message) {
		TextView messageTv = (TextView) mCustomView.findViewById(R.id.message);
		// Only null hides the message; an empty string keeps the view visible.
		if (message == null) {
			messageTv.setVisibility(View.GONE);
		} else
			messageTv.setVisibility(View.VISIBLE);

		messageTv.setText(message);
	}
}
