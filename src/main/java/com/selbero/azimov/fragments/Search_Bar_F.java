/*
 * Provides the search text box and forwards what the user types to other components as an
 * INTENT_TEXT_SEARCH broadcast that carries the text. An argument decides whether text is sent on
 * every edit or only when the keyboard's search or enter action fires. Either way, sending goes
 * through sendTextToHandler, which debounces through mHandler. handleMessage then stores the text
 * in the static mText before broadcasting it. The static mText lets a list created later pick up
 * the last query, and it is cleared when this view is destroyed.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selbero.azimov.R;

public class Search_Bar_F extends Azimov_F {

	/**
	 * Extra for search list fragment which indicates if search should be performed
	 * on text change or on done press.   
	 */
	public static final String EXTRA_SEARCH_ON_TEXT_CHANGE = "com.selbero.azimov.fragments.Search_Bar_F.EXTRA_SEARCH_ON_TEXT_CHANGE";
	
	public EditText mSearchEdit;
	private final int mHintTextSize = 15;
	private final int mRealTextSize = 18;
	/**
	 * False unless the arguments carry EXTRA_SEARCH_ON_TEXT_CHANGE; it is read in onCreate, so it
	 * is fixed before onActivityCreated decides which listeners to attach.
	 */
	private boolean mSearchOnTextChange = false;
	/**
	 * Instance field, so focus is requested only on the first onResume of this fragment instance,
	 * not on each return to it.
	 */
	private boolean mHasShownKeyboard;

    /*autocomplete stuff*/
    private static final int AUTOCOMPLETE_DELAY_MS = 300;
    private static final int MESSAGE_TEXT_CHANGED = 0;
    /**
     * Static and public: shared by all instances and read by Search_List_F.initDataset; holds the
     * last text actually broadcast, not the current contents of the box.
     */
    public static String mText = "";

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            FragmentActivity activity = getActivity();
            // The message is delayed, so the fragment may be detached or its activity finishing by
            // the time it runs; in that case the text is dropped and nothing is broadcast.
            if (activity != null && !activity.isFinishing()) {
                switch (msg.what) {
                    case MESSAGE_TEXT_CHANGED:
                        mText = (String) msg.obj;
                        Intent intent = new Intent(Search_List_F.INTENT_TEXT_SEARCH);
                        intent.putExtra(Search_List_F.INTENT_TEXT_SEARCH, mText);
                        activity.sendBroadcast(intent);
                        break;
                    default:
                        break;
                }
            }
        }
    };

	public Search_Bar_F(){
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getArguments();
		if(bundle != null && bundle.containsKey(EXTRA_SEARCH_ON_TEXT_CHANGE))
			mSearchOnTextChange = bundle.getBoolean(EXTRA_SEARCH_ON_TEXT_CHANGE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_searchbar, container, false);
	}
    	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
		mSearchEdit = (EditText)getView().findViewById(R.id.search_edit);
		// Starts at the smaller hint size; only the text-change watcher below switches between 15
		// sp when empty and 18 sp when not.
		mSearchEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, mHintTextSize);
		if (mSearchOnTextChange){
			mSearchEdit.addTextChangedListener(new TextWatcher() {
	
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if (s.length() == 0 ){
						mSearchEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, mHintTextSize);
					} else {
						mSearchEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, mRealTextSize);
					}
					sendTextToHandler();
				}
	
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
	
				}
	
				public void afterTextChanged(Editable s) {
	
				}
			});
		}
		mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// The IME_NULL and Enter key checks cover hardware keyboards and input methods
				// that do not report the search action; returning true consumes the event, while
				// false lets others handle it.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
				        || actionId == EditorInfo.IME_NULL
				        || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					in.hideSoftInputFromWindow(getView().getWindowToken(), 0);
					// In text-change mode the watcher has already queued the text, so sending
					// again here would only restart the delay.
					if(!mSearchOnTextChange) {
                        sendTextToHandler();
                    }
					return true;
				}
				return false;
			}
		});
		
        ImageButton search_clear =(ImageButton) getView().findViewById(R.id.search_clear);
        search_clear.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // In text-change mode this fires the watcher, so an empty query is broadcast after
                // the delay; in done-press mode nothing is sent until the action key is pressed.
                mSearchEdit.setText("");
            }
        });

		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	private void sendTextToHandler(){
        final String newText = mSearchEdit.getText().toString();

        // Dropping any pending message before queuing a new one makes this a debounce: typing a, b
        // and c less than 300 ms apart yields one broadcast of "abc", 300 ms after the last key.
        mHandler.removeMessages(MESSAGE_TEXT_CHANGED);

        Message msg = Message.obtain(mHandler, MESSAGE_TEXT_CHANGED, newText);
        mHandler.sendMessageDelayed(msg, AUTOCOMPLETE_DELAY_MS);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    if (!mHasShownKeyboard) {
            // Show the keyboard since this fragment will be used for querying
            mHasShownKeyboard = true;
            mSearchEdit.requestFocus();
	    }
	}
	
	
	
	@Override
	public void onDestroyView() {
		// Cleared so that a search list created afterwards starts with empty text instead of this
		// bar's last query.
		mText = "";
		super.onDestroyView();
	}
}
