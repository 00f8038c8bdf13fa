/*
 * Shows every bowler in a multiple-choice list backed by a Cursor from BowlingBuddyDbAdapter, and
 * on confirmation deletes each checked bowler together with all of that bowler's averages.
 * onCreate opens the adapter and calls fillData. The Delete button opens a confirmation dialog
 * whose Yes deletes the rows, returns RESULT_OK and finishes; Cancel returns RESULT_CANCELED. The
 * item click listener keeps the ListView's checked-position array holding only checked entries,
 * which the dialog's count and delete loop rely on.
 */
package com.raldetor.BowlingBuddy;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

/**
 * Get list of bowlers to delete, delete them
 * 
 */

public class DeleteBowlers extends ListActivity {
	ListView listView;
    Button btnDelete;
    Button btnCancel;
    /**
     * A snapshot of checked positions taken when Delete is pressed and read later by the dialog's
     * Yes handler.
     */
    SparseBooleanArray checkedItems;
    BowlingBuddyDbAdapter mDbDeleteBowlerHelper;
    Cursor deleteBowlerCursor;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete_view);
        
        btnDelete = (Button) findViewById(R.id.btnDelete);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        
        btnDelete.setOnClickListener(deleteButtonListener);
        btnCancel.setOnClickListener(cancelButtonListener);
        
        	mDbDeleteBowlerHelper = new BowlingBuddyDbAdapter(this);
    		mDbDeleteBowlerHelper.open();
    		
    		fillData();
        }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is closed as the activity is destroyed; the managed cursor reads from this
        // database.
        mDbDeleteBowlerHelper.close();
    }
    
    private AdapterView.OnItemClickListener listViewListener =
		 new AdapterView.OnItemClickListener()
{
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		// The ListView updates the check before calling this listener, so false means the row was
		// just unchecked. Without the removal below, that position would stay in the array as a
		// false entry, and it would be counted and deleted.
		Boolean checked = listView.isItemChecked(position);
		
		// Drop unchecked positions so only checked items remain in the array
		if(!checked){
			listView.getCheckedItemPositions().delete(position);
		}
	}
};
	    
	    
	    public void fillData() {
	    	
	    	// Rows sorted by name line up one to one with list positions, which lets deleteBowlers
	    	// move this cursor to a checked position. startManagingCursor ties the cursor's
	    	// lifecycle to the activity.
	    	deleteBowlerCursor = mDbDeleteBowlerHelper.fetchAllBowlers();
	        startManagingCursor(deleteBowlerCursor);
	        deleteBowlerCursor.moveToFirst();
	        
	        String[] fromBowler = new String[]{BowlingBuddyDbAdapter.KEY_BOWLER_NAME};

	        int[] toBowler = new int[]{android.R.id.text1};
	        
	        SimpleCursorAdapter bowlers = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_multiple_choice, deleteBowlerCursor, fromBowler, toBowler);
	        setListAdapter(bowlers);
	        
	        listView = getListView();
	        listView.setItemsCanFocus(false);
	        // Multiple-choice mode keeps a checked state for each position, which deleteBowlers
	        // reads back.
	        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	        listView.setOnItemClickListener(listViewListener);
	    }
	    
		
	    public void deleteBowlers(){
	    	checkedItems = listView.getCheckedItemPositions();
	    	
	    	new AlertDialog.Builder(this)
	    	.setMessage("Are you sure you would like to delete " + checkedItems.size() + " bowler(s)?")
	    	.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
	    		@Override
	    		public void onClick(DialogInterface dialog, int which){
	    			// Each checked position moves the cursor to that row. Column 0 is _id, which
	    			// is used to delete the bowler and then every average with that bowler id.
	    			for(int i=0; i<checkedItems.size(); i++){
	    				deleteBowlerCursor.moveToPosition(checkedItems.keyAt(i));
	    				mDbDeleteBowlerHelper.deleteBowler(deleteBowlerCursor.getInt(0));
	    				mDbDeleteBowlerHelper.deleteAverageForBowler(deleteBowlerCursor.getInt(0));
	    			}
	    			Toast.makeText(getApplicationContext(), checkedItems.size() + " bowler(s) deleted!", Toast.LENGTH_SHORT).show();
					// RESULT_OK tells the caller that bowlers were removed. Choosing No leaves the
					// activity open with its checks intact.
					setResult(RESULT_OK);
					finish();
	    		}
	    	})
	    	.setNegativeButton("No", new DialogInterface.OnClickListener(){
	    		@Override
	    		public void onClick(DialogInterface dialog, int which){			
	    		}
	    	})
	    	.show();
	    }
	    
	    private View.OnClickListener deleteButtonListener = new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	deleteBowlers();
		        }
    	};
    	
    	private View.OnClickListener cancelButtonListener = new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			setResult(RESULT_CANCELED);
    			finish();
    		}
    	};
     
}
