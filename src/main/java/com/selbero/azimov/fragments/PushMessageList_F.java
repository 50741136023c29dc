/*
 * Lists stored push messages. A tap on one marks it read in storage, cancels its system
 * notification under the same id, rebuilds the whole list so the new state appears, and then opens
 * a dialog with the row's title and the message's optional link. Each rebuild opens its own
 * storage instance, wraps its cursor in a new adapter and closes that instance afterwards. The
 * nested dialog fragment gets title, message and URL only through its arguments bundle, written by
 * newInstance and read back in onCreateDialog.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.WebView_Activity;
import com.selbero.azimov.adapter.PushMessageAdapter;
import com.selbero.azimov.model.PersistentStorage;

public class PushMessageList_F extends AzimovList_F {

	@Override
	protected void initListView() {
		super.initListView();

		setEmptyText("No Notifications");

		// no choice mode
		getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);

		// on message select
		getListView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> list, View view,
							int positionView, long rowId) {
						// mark as read
						int messageId = (Integer) view.getTag();
						PersistentStorage storage = new PersistentStorage();
						storage.open(view.getContext());
						storage.setPushMessageState(messageId,
								PersistentStorage.PushMessageState.READ);

						NotificationManager mNotificationManager = (NotificationManager) getActivity()
								.getSystemService(Context.NOTIFICATION_SERVICE);
						mNotificationManager.cancel(messageId);

						// re-init the list
						initDataset();

						// show dialog
						TextView titleTV = (TextView) view
								.findViewById(R.id.title);
						// The URL is read through the storage handle opened for this click, not
						// the separate instance that initDataset opens and closes.
						String url = storage.getMessageExtraUrl(messageId);
						// The dialog title is a fixed word, and the row's visible title text
						// becomes the dialog body.
						PushDialog newFragment = PushDialog.newInstance(
								"Message", titleTV.getText().toString(), url);
						newFragment.show(getActivity()
								.getSupportFragmentManager(), "dialog");
					}
				});

	}

	@Override
	protected void initDataset() {

		// open store to get all the messages
		PersistentStorage storage = new PersistentStorage();
		storage.open(getActivity());
		final Cursor c = storage.pushMessagesCursor(true);
		final PushMessageAdapter pushMessagesAdapter = new PushMessageAdapter(
				getActivity(), c);
		Cursor oldCursor = pushMessagesAdapter.swapCursor(c);
		if (oldCursor != null) {
			oldCursor.close();
		}

		// set list adapter
		setListAdapter(pushMessagesAdapter);

		storage.close();

	}

	public static class PushDialog extends AzimovDialog_F {

		/**
		 * Title, message and url all go into the arguments; url may be null, which later means the
		 * dialog gets no buttons.
		 */
		public static PushDialog newInstance(String title, String message,
				String url) {
			PushDialog frag = new PushDialog();
			Bundle args = new Bundle();
			args.putString("title", title);
			args.putString("message", message);
			args.putString("url", url);
			frag.setArguments(args);
			return frag;
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle
		 *      )
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = null;
			// Title and message must both be present to build the alert; otherwise the parent
			// dialog fragment's own dialog is returned. The url key is optional.
			if (getArguments() != null && getArguments().containsKey("title")
					&& getArguments().containsKey("message")) {

				String title = getArguments().getString("title");
				String message = getArguments().getString("message");
				final String url = getArguments().getString("url");

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(title).setMessage(message);
				// With a null or empty URL the alert has no buttons at all; only when a URL exists
				// are a cancel button and an open button added, the latter launching the web view
				// activity with that URL.
				if (!TextUtils.isEmpty(url)) {
					builder.setNegativeButton(R.string.cancel, null);
					builder.setPositiveButton("Open full message",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {

									WebView_Activity.launch(getActivity(), url);
								}
							});
				}

				dialog = builder.create();
			} else {
				dialog = super.onCreateDialog(savedInstanceState);
			}

			return dialog;
		}

	}

}
