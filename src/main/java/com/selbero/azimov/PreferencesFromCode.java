/*
 * Builds the whole filter settings screen in code instead of from XML, and keeps it in step with
 * the default shared preferences. The stored counter "Filters_count" hands out filter numbers that
 * only grow, so a deleted filter leaves a gap that later loops must skip. Each filter N stores its
 * name under "FilterName_N" and its on/off state under "pref_myfilterN_enable". Its category
 * checkboxes are stored under "N_<category id>". The create, clear and delete actions write to the
 * preferences and then change the live screen through createPreferenceHierarchy and
 * addFilterOnScreen. Category summaries come from countCheckedElements, which reads the stored
 * checkbox values back.
 */
package com.selbero.azimov;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import java.util.ArrayList;

import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.model.TopFilter;

public class PreferencesFromCode extends PreferenceActivity{

	/**
	 * Kept so that the anonymous listeners can read and write the same preferences after onCreate
	 * returns.
	 */
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The hierarchy reads prefs while it is built, so prefs must be set before this call.
		setPreferenceScreen(createPreferenceHierarchy());
	}

	@SuppressWarnings("deprecation")
	private PreferenceScreen createPreferenceHierarchy() {

		// -------------------
		// 'Your Filters'
		// -------------------

		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

//		if there is no record for the number of filters, create it !
		if(prefs.getInt("Filters_count", -1)== -1){
			// The counter is written once with 0 so that later reads find a stored value, and the
			// first filter created gets number 1.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("Filters_count", 0);
			editor.commit();
		}
		// Inline preferences
		PreferenceCategory catPref_newFilter = new PreferenceCategory(this);
		catPref_newFilter.setTitle("Create a New Filter");
		root.addPreference(catPref_newFilter);

		// Creating a filter button in the new filter section
		EditTextPreference editTextPref_createNewFilter = new EditTextPreference(this);
		editTextPref_createNewFilter.setDialogTitle("Name your Filter");
		editTextPref_createNewFilter.setTitle("Create a New Filter");
		editTextPref_createNewFilter.setSummary("Choose a name");
		// Proposes the next number as the name. For example, with a stored count of 2 the dialog
		// offers the string formatted with 3.
		editTextPref_createNewFilter.setDefaultValue(getString(R.string.editTextPrefDialogDefault_MyFilter_x, prefs.getInt("Filters_count", 0)+1));
		editTextPref_createNewFilter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			// Runs on each tap, before the dialog opens, and rebuilds the default text from the
			// counter as it is stored at that moment.
			public boolean onPreferenceClick(Preference preference) {
				int filterIdx = prefs.getInt("Filters_count", 1);
				((EditTextPreference) preference).setDefaultValue(getString(R.string.editTextPrefDialogDefault_MyFilter_x, filterIdx));
				return true;
			}
		});
		editTextPref_createNewFilter.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SharedPreferences.Editor editor = prefs.edit();
				// The counter is raised before any key is written, so a new filter never reuses a
				// number, including the number of a deleted filter.
				int filterIdx = prefs.getInt("Filters_count", 0)+1 ;
				editor.putInt("Filters_count", filterIdx);
				editor.putString("FilterName_" +filterIdx, (String) newValue);
				// A new filter starts enabled, which is why addFilterOnScreen titles its checkbox
				// "Filter Active".
				editor.putBoolean("pref_myfilter" + filterIdx + "_enable", true);
				editor.commit();
				// The root already exists, so the new filter's category is added at the end of the
				// screen without rebuilding the rest.
				addFilterOnScreen(root, filterIdx, (String) newValue);
				return true;
			}
		});
		catPref_newFilter.addPreference(editTextPref_createNewFilter);

//		clear filter button
		PreferenceScreen pref_clearFilters = getPreferenceManager().createPreferenceScreen(this);
		pref_clearFilters.setTitle("Clear Filters");
		pref_clearFilters.setSummary("Disable active filters");
		pref_clearFilters.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Walks every number ever handed out. Numbers whose enable key is gone belong to
				// deleted filters and are passed over.
				for( int filterIdx = 1; filterIdx <= prefs.getInt("Filters_count", 0); filterIdx++){
					if (prefs.contains("pref_myfilter" + filterIdx + "_enable")){
						// When the checkbox is on screen, setChecked also saves false under its
						// key. The else branch writes false directly for a filter that has no
						// checkbox on screen.
						CheckBoxPreference screenPref_myFilter1_enable = (CheckBoxPreference) findPreference("pref_myfilter" + filterIdx + "_enable");
						if (screenPref_myFilter1_enable != null){
							screenPref_myFilter1_enable.setChecked(false);
							screenPref_myFilter1_enable.setTitle("Filter Disabled");
						} else {
							prefs.edit().putBoolean("pref_myfilter" + filterIdx + "_enable", false).commit();
						}
					}
				}
				Toast.makeText(PreferencesFromCode.this, "Filters are now disabled", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		catPref_newFilter.addPreference(pref_clearFilters);
		
//		delete filter button
		PreferenceScreen pref_deleteFilter = getPreferenceManager().createPreferenceScreen(this);
		pref_deleteFilter.setTitle("Delete a Filter...");
		pref_deleteFilter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				final ArrayList<String> filter_names = new ArrayList<String>();
				String filter_idx = "";
				// Gathers the names and indexes of filters that still exist, in parallel
				// lists (names in a list, indexes comma-joined). After the conversion below,
				// position i of both arrays refers to the same filter.
				for( int filterIdx = 1; filterIdx <= prefs.getInt("Filters_count", 0); filterIdx++){
					if (prefs.contains("FilterName_"+filterIdx)){
						filter_names.add(prefs.getString("FilterName_"+filterIdx, ""));
						filter_idx += filterIdx+",";
					}
				}
				
				// Names are kept as a list, so a comma inside a name does not break the pairing.
				// Trailing empty entries are dropped by split.
				final String [] filter_names_tab = filter_names.toArray(new String[0]);
				// With filters 1, 3 and 4 still present, filter_idx is "1,3,4," and splits to
				// {"1","3","4"}, matching the three names at the same positions.
				final String [] filter_idx_tab = filter_idx.split(",");
				
				AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesFromCode.this);
				builder.setTitle("Delete a filter");
				builder.setItems(filter_names_tab, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
    					// The tapped row's position maps back, through the parallel array, to the
    					// filter's stored number.
    					int selected_filterIdx = Integer.parseInt(filter_idx_tab[item]);
				    	SharedPreferences.Editor editor = prefs.edit();

						// The category keyed "_title" holds the filter's checkbox and settings
						// screen, so it is looked up on the live screen and detached from root.
						Preference pref_title = getPreferenceScreen().findPreference("pref_myfilter" + selected_filterIdx + "_title");
						if( pref_title != null ){
							root.removePreference(pref_title);
						}
						
						Preference pref_enable = getPreferenceScreen().findPreference("pref_myfilter" + selected_filterIdx + "_enable");
						if( pref_enable != null ){
							root.removePreference(pref_title);
						}
						
						Preference pref_settings = getPreferenceScreen().findPreference("pref_myfilter" + selected_filterIdx + "_settings");
						if( pref_settings != null ){
							root.removePreference(pref_title);
						}
				    	
//				    	remove all data associated to the selected filter
						editor.remove("FilterName_" + selected_filterIdx);
						editor.remove("pref_myfilter" + selected_filterIdx + "_title");
						editor.remove("pref_myfilter" + selected_filterIdx + "_enable");
						editor.remove("pref_myfilter" + selected_filterIdx + "_settings");
						editor.commit();
				    }
				});
				AlertDialog alert = builder.create();
				alert.show();
				return true;
			}
		});
		catPref_newFilter.addPreference(pref_deleteFilter);

//		create filters on screen on OnCreate 
		for( int filterIdx = 1; filterIdx <= prefs.getInt("Filters_count", 0); filterIdx++){
			String filterName = prefs.getString("FilterName_" + filterIdx, "");
			//skip filters that have been deleted
			if(!filterName.equals("")){
				addFilterOnScreen(root, filterIdx, filterName);
			}
		}
		return root;

	}

	/*
	 * Add one filter and all associated data on the screen
	 * @params: 
	 * root is the PreferenceScreen element on which the filter must be added 
	 * filterIdx is the number by which the filter is associated with in the preferences 
	 * filterName is the name of the filter
	 */
	@SuppressWarnings("deprecation")
	private void addFilterOnScreen(PreferenceScreen root, int filterIdx, String filterName) {
//		create the category and add it to the view hierarchy
		PreferenceCategory catPref_yourFilters = new PreferenceCategory(this);
		// These keys follow the pattern that the clear and delete handlers look up with
		// findPreference.
		catPref_yourFilters.setKey("pref_myfilter" + filterIdx + "_title");
		catPref_yourFilters.setTitle(filterName);
		root.addPreference(catPref_yourFilters);

//		enable filter
		final CheckBoxPreference screenPref_myFilter_enable = new CheckBoxPreference(this);
		screenPref_myFilter_enable.setKey("pref_myfilter" + filterIdx + "_enable");
		// The title reflects the stored state. A filter without a stored value is shown as
		// disabled.
		if(prefs.getBoolean("pref_myfilter" + filterIdx + "_enable", false)){
			screenPref_myFilter_enable.setTitle("Filter Active");
		}else{
		screenPref_myFilter_enable.setTitle("Filter Disabled");
		}
		screenPref_myFilter_enable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The title follows the value being applied, because the stored value has not
				// changed yet when the listener runs.
				if((Boolean)newValue)
				{screenPref_myFilter_enable.setTitle("Filter Active");
				}
				else{screenPref_myFilter_enable.setTitle("Filter Disabled");
				}
				return true;
			}
		});
		catPref_yourFilters.addPreference(screenPref_myFilter_enable);


//		select categories
		PreferenceScreen screenPref_myFilter = getPreferenceManager().createPreferenceScreen(this);
		screenPref_myFilter.setKey("pref_myfilter" + filterIdx + "_settings");
		screenPref_myFilter.setTitle("Select Categories...");
		catPref_yourFilters.addPreference(screenPref_myFilter);

		// Each call of addFilterOnScreen gets its own EventCategory. The listeners below capture
		// it to run fresh queries later.
		final EventCategory event_category = new EventCategory();
		
//		create top categories
		final SQLiteCursor cursor_topcat = event_category.event_categories_top();
		while( cursor_topcat.moveToNext()){
			// Reads the top-level cursor by column position: 0 is the group name, 1 is its
			// category count and 2 is the top filter serial passed to getTopFilterString.
			final String topcat_name = cursor_topcat.getString(0);
			final int topcat_count = cursor_topcat.getInt(1);
			final String topfilter = getTopFilterString(cursor_topcat.getInt(2));

			PreferenceScreen screenPref_myFilter_cat = getPreferenceManager().createPreferenceScreen(this);
			screenPref_myFilter_cat.setKey("pref_myfilter" + filterIdx + "_" + topcat_name);
			screenPref_myFilter_cat.setTitle(topcat_name);
			final int cat_name_checked = countCheckedElements(event_category, topcat_name, filterIdx);
			// Builds a summary such as "3 categories (2 selected)". The plural "s" is added only
			// above one, and the selected part appears only when at least one is checked. The
			// summary starts with the top filter prefix when there is one.
			screenPref_myFilter_cat.setSummary(topfilter + topcat_count + " categorie" + ((topcat_count>1)?"s":"") + ((cat_name_checked>0)?" ("+cat_name_checked+" selected)":""));
			screenPref_myFilter.addPreference(screenPref_myFilter_cat);


//			creating cat_names
			final SQLiteCursor cursor_cat_name = event_category.event_categories_name(topcat_name);
			
//			check if there is more than one cat_name to be shown (otherwise, don't show 'select all')
			CheckBoxPreference togglePref_All = null;
			if( cursor_cat_name.getCount() > 1){
				togglePref_All = new CheckBoxPreference(this);
				// This key holds no filter number, so all filters share one stored "Select All"
				// value for the same group.
				togglePref_All.setKey(topcat_name+"_All");
				togglePref_All.setTitle("Select All:");
				togglePref_All.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
					public boolean onPreferenceChange(Preference preference, Object newValue) {

						// Read before the change is stored, so this is the old state, and the
						// children are set to its opposite, the new state.
						final boolean all_checked = ((CheckBoxPreference) preference).isChecked(); 
						final SQLiteCursor cursor_cat_name = event_category.event_categories_name(topcat_name);
	
						while( cursor_cat_name.moveToNext()){
							// Finds the checkboxes built in the loop below through the same
							// "N_<column 1>" key.
							final CheckBoxPreference cat_namePref = (CheckBoxPreference) findPreference(filterIdx + "_" + cursor_cat_name.getString(1));
							cat_namePref.setChecked(!all_checked);
						}

						// The children were saved by setChecked, so this count already includes
						// the new state.
						final int cat_name_checked = countCheckedElements(event_category, topcat_name, filterIdx);
						screenPref_myFilter_cat.setSummary(topfilter + topcat_count + " categorie" + ((topcat_count>1)?"s":"") + ((cat_name_checked>0)?" ("+cat_name_checked+" selected)":""));
						cursor_cat_name.close();
						return true;
					}
				});
				screenPref_myFilter_cat.addPreference(togglePref_All);
			}

//			add the 'cat_name' elements to the 'top_cat' elements
			while( cursor_cat_name.moveToNext()){

//				get the layout resource in order to display a 'tab' for the pref  
				final TypedArray styleAttrs = obtainStyledAttributes(R.styleable.TogglePrefAttrs);

				final CheckBoxPreference togglePref = new CheckBoxPreference(this);
				// Column 1 of the category cursor makes the storage key that countCheckedElements
				// reads. Column 0 is only the visible title.
				togglePref.setKey(filterIdx+"_" + cursor_cat_name.getString(1));
				togglePref.setTitle(cursor_cat_name.getString(0));
//				if cursor has more than one elem <=> some checkboxes have been created <=> add the 'tab' 
				if(togglePref_All != null){
					// Falls back to resource id 0 when the theme does not define the attribute.
					togglePref.setLayoutResource(styleAttrs.getResourceId(0,0));
				}
				togglePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						final boolean newValue_ = (Boolean) newValue;
						
						final int cat_name_checked = countCheckedElements(event_category, topcat_name, filterIdx);
						// The stored value is still the old one here, so the count is adjusted by
						// one. For example, with 2 checked and a box being checked, the count
						// returns 2 and the summary shows 3 selected.
						screenPref_myFilter_cat.setSummary(topfilter + topcat_count + " categorie" + ((topcat_count>1)?"s":"") + ((newValue_?cat_name_checked + 1:cat_name_checked - 1)>0?" (" + (newValue_?cat_name_checked + 1:cat_name_checked - 1) +" selected)":""));
						
						return true;
					}
				});
				screenPref_myFilter_cat.addPreference(togglePref);
				// A new TypedArray is obtained on each pass, so each one is recycled in the same
				// pass.
				styleAttrs.recycle();
			}
			// The "Select All" listener opens its own cursor, so closing this one does not affect
			// that listener.
			cursor_cat_name.close();	
		}
		cursor_topcat.close();
	}
	
	/*
	 * counts the number of checked cat_name per top_cat and filter
	 */
	private int countCheckedElements(EventCategory event_category, String topcat_name, int filterIdx){

		int cat_name_checked = 0;
		// Runs a new query on each call. An empty group returns 0.
		final SQLiteCursor cursor_cat_name_checked = event_category.event_categories_name(topcat_name);
		while( cursor_cat_name_checked.moveToNext()){
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Unset keys count as unchecked.
			if(prefs.getBoolean(filterIdx + "_" + cursor_cat_name_checked.getString(1), false)){
				cat_name_checked++;
			}
		}
		cursor_cat_name_checked.close();
		return cat_name_checked;
	}
	
	/*
	 * returns the top filter name followed by ": " for serials 1 to 3, an empty string otherwise
	 */
	private String getTopFilterString(int topfilter){
		String s = "";
		switch(topfilter){
		case 1:
		case 2:
		case 3:
			s = TopFilter.getTopFilterNameBySerial(this, topfilter) + ": ";
			break;
		}
		return s;
	}
}
