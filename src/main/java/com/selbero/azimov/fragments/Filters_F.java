/*
 * Base for screens that edit list filters, shown either as a dialog or inside a full activity.
 * initTopFilterTabs and initCategories add a row of top-filter tabs and a category checklist to a
 * MergeAdapter. The category rows come from a cursor loader whose query each subclass supplies.
 * Picking a tab restarts that loader, and ticking a category edits the selected list. In dialog
 * mode each change is saved at once. In activity mode nothing is saved until the apply button is
 * pressed, after which the activity finishes.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.CategoryForTopFilterAdapter;
import com.selbero.azimov.view.HorizontalTabsView;

import java.util.ArrayList;

/**
 * This dialog handles the filters and saving them
 */
public abstract class Filters_F extends AzimovListDialog_F implements LoaderManager.LoaderCallbacks<Cursor>{

	// Loaders
	private static final int LOADER_CATEGORIES_ADAPTER = 0;
	/**
	 * Serial of the selected tab, where -1 is the id given to the "all" tab.
	 */
	private int mTopFilter = -1;
	private ArrayList<Integer> mCategories;
	private CategoryForTopFilterAdapter mCategoriesAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_filters, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		getListView().setPadding(10, 10, 10, 10);
		
		// Get the buttons.
    	final Button clearBtn = (Button) getView().findViewById(R.id.clear_btn);
    	// In dialog mode the cleared filters are shown again through initDataset. In activity mode
    	// the screen simply closes.
    	clearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearFilters();
				if(isDialog()){
					initDataset();
				}else{
					getActivity().finish();
				}
			}
		});
    	
    	final Button applyBtn = (Button) getView().findViewById(R.id.apply_btn);
    	if(isDialog()){
    		// Set the 'Done' text if this is a dialog (as opposed to a full Activity).
    		applyBtn.setText(R.string.done);
    	}
    	
    	applyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A dialog needs no save here, because every change was already saved when it was
				// made.
				if(isDialog()){
					getDialog().dismiss();
				}else{
					saveFilters();
					getActivity().finish();
				}
			}
		});
	}

	public abstract void clearFilters();
	
	protected int getTopFilter() {
		return mTopFilter;
	}

	protected void initTopFilterTabs(MergeAdapter mergeAdapter,boolean showHeader) {

		if(showHeader){
			final View headerCategories = ViewUtil.makeListHeaderItem(getActivity(), R.string.filters_categories);
			mergeAdapter.addView(headerCategories);
		}
		
		final HorizontalTabsView filtersTabs = new HorizontalTabsView(getActivity());
		filtersTabs.setOnTabSelectedListener(new HorizontalTabsView.OnTabSelectedListener() {
			
			@Override
			public void onTabSelected(View v, int tabId) {
				mTopFilter = tabId;

				updateCategories();
				
				if(isDialog()){
					saveFilters();
				}
			}
		});
		
		// Read before the tabs are built, so that the stored selection is the tab marked as
		// selected.
		mTopFilter = TopFilter.getSelected(getActivity());
		
		Cursor c = TopFilter.all();
		if(c!=null){
			// The "all" tab (id -1) is added first, and only when the cursor has at least one row.
			// Each row gives its serial from column 0 and its label from column 1.
			if(c.getCount()>0){
				filtersTabs.addTextTab(-1, getActivity().getString(R.string.all), mTopFilter == -1);
			}
			while(c.moveToNext()){
				final int serial = c.getInt(0);
				filtersTabs.addTextTab(serial, c.getString(1), mTopFilter == serial);
			}
			c.close();
		}
		mergeAdapter.addView(filtersTabs);
	}
	
	protected ArrayList<Integer> getCategories() {
		return mCategories;
	}
	
	protected void setCategories(ArrayList<Integer> categories) {
		this.mCategories = categories;
	}
	
	protected void initCategories(MergeAdapter mergeAdapter) {
		setCategories(getCategoriesSelected());
		
		// Starts with no cursor. onLoadFinished swaps in the loader's cursor, so this adapter must
		// exist before the loader delivers.
		mCategoriesAdapter = new CategoryForTopFilterAdapter(getActivity(),getCategoriesType(),null,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Object tag = v.getTag();
				if(tag!=null && tag instanceof Integer){
					final int categorySerial = (Integer) tag;
					final View ckeckmark = v.findViewById(R.id.checkmark);
					// The row's checkmark view holds the selection state. Toggling it and then
					// updating the list keeps the two in step.
					final boolean selected = ckeckmark.isSelected()?false:true;
					ckeckmark.setSelected(selected);
					
					if(selected){
						getCategories().add(categorySerial);
					}else{
						// Cast to Integer so that remove(Object) is called and the serial is
						// removed by value instead of being treated as a list index.
						getCategories().remove((Integer)categorySerial);
					}
					
					if(isDialog()){
						saveFilters();
					}
				}
			}
		}){
			@Override
			protected boolean isSelected(int serial) {
				return Filters_F.this.getCategories().contains(serial);
			}
		};
		
		mergeAdapter.addAdapter(mCategoriesAdapter);
		
		launchCategoriesLoader();
		
	}

	private void launchCategoriesLoader() {
		getLoaderManager().initLoader(LOADER_CATEGORIES_ADAPTER, null, this);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle params) {

		Loader<Cursor> loader = null;

		switch (loaderId) {
		case Filters_F.LOADER_CATEGORIES_ADAPTER: {
			// Any other loader id yields null.
			loader = getCategoriesCursorLoader();
			break;
		}
		}

		return loader;
	}

	protected abstract SqlCursorLoader getCategoriesCursorLoader();
	
	protected abstract ArrayList<Integer> getCategoriesSelected();
	
	protected abstract String getCategoriesType();

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		this.mCategoriesAdapter.swapCursor(cursor);
	}

	/**
	 * Save the filters.
	 */
	public abstract void saveFilters();
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	protected void updateCategories() {
		// Unlike initLoader, restartLoader discards the old loader and calls onCreateLoader again,
		// so the categories are queried anew after a tab change.
		getLoaderManager().restartLoader(LOADER_CATEGORIES_ADAPTER, null, this);
	}
	
	protected boolean haveTopFiltersChanged(Context context) {
		// Compares the stored selection with the one held here. True means the tab chosen in this
		// screen differs from the stored one.
		return TopFilter.getSelected(context)!=getTopFilter();
	}
	
	protected abstract boolean haveCategoriesChanged(Context context);
	
	public abstract boolean haveFiltersChanged();
	
	public abstract void sendDataChangedBroadcast();
	
}
