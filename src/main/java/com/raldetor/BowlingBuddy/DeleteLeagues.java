/*
 * Lists the leagues other than the one with _id 1 in a multiple-choice list backed by a Cursor
 * from BowlingBuddyDbAdapter, and on confirmation deletes each checked league with all averages
 * recorded for it. onCreate opens the adapter and calls fillData. Delete raises a confirmation
 * dialog whose Yes deletes the rows, returns RESULT_OK and finishes; Cancel returns
 * RESULT_CANCELED. The item click listener prunes unchecked positions from the ListView's
 * checked-position array, so its size and keys count only checked rows when deleteLeagues reads
 * them.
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
 * Get list of leagues to delete, delete them
 * 
 */

public class DeleteLeagues extends ListActivity {
	ListView listView;
    Button btnDelete;
    Button btnCancel;
    /**
     * Taken when Delete is pressed and read later inside the dialog's Yes handler.
     */
    SparseBooleanArray checkedItems;
    BowlingBuddyDbAdapter mDbDeleteLeagueHelper;
    Cursor deleteLeagueCursor;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete_view);
        
        
      //Get references to buttons
        btnDelete = (Button) findViewById(R.id.btnDelete);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        
        //Set listeners for buttons
        btnDelete.setOnClickListener(deleteButtonListener);
        btnCancel.setOnClickListener(cancelButtonListener);
        
        //Initialize data handler
        	mDbDeleteLeagueHelper = new BowlingBuddyDbAdapter(this);
    		mDbDeleteLeagueHelper.open();
    		
    		fillData();
        }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is closed as the activity is destroyed; the managed league cursor reads from
        // this database.
        mDbDeleteLeagueHelper.close();
    }
    
    
    private AdapterView.OnItemClickListener listViewListener =
		 new AdapterView.OnItemClickListener()
{
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		// The check has already toggled when this runs. Removing an unchecked position keeps it
		// from being counted in the dialog message or deleted in the loop.
		Boolean checked = listView.isItemChecked(position);
		
		// Drop unchecked positions so only checked items remain in the array
		if(!checked){
			listView.getCheckedItemPositions().delete(position);
		}
	}
};
	    
	    
	    public void fillData() {
	    	
	    	//Fill list with all leagues from database except the one with id 1
	    	deleteLeagueCursor = mDbDeleteLeagueHelper.fetchDeleteLeaguesList();
	        // List positions follow the cursor's name order one to one, so a checked position can
	        // be turned back into a cursor row; the activity manages the cursor's lifecycle.
	        startManagingCursor(deleteLeagueCursor);
	        deleteLeagueCursor.moveToFirst();
	        
	        String[] fromLeague = new String[]{BowlingBuddyDbAdapter.KEY_LEAGUE_NAME};

	        int[] toLeague = new int[]{android.R.id.text1};
	        
	        SimpleCursorAdapter leagues = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_multiple_choice, deleteLeagueCursor, fromLeague, toLeague);
	        setListAdapter(leagues);
	        
	        listView = getListView();
	        listView.setItemsCanFocus(false);
	        // Multiple-choice mode keeps a checked state for each position, which deleteLeagues
	        // reads back.
	        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	        listView.setOnItemClickListener(listViewListener);
	    }
	    
	    /**
	     * These methods answer false for position 0 and true for any other position, and
	     * areAllItemsEnabled answers false.
	     */
	    public boolean areAllItemsEnabled(){
	        return false;
	    }
	    
	    public boolean isEnabled(int position) {
	        if(position == 0){
	            return false;
	        }else{
	                return true;
	        }
	    }
	    
	    public void deleteLeagues(){
	    	checkedItems = listView.getCheckedItemPositions();
	    	
	    	new AlertDialog.Builder(this)
	    	.setMessage("Are you sure you would like to delete " + checkedItems.size() + " league(s)?")
	    	.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
	    		@Override
	    		public void onClick(DialogInterface dialog, int which){
	    			for(int i=0; i<checkedItems.size(); i++){
	    				// Each checked key is a list position, so the cursor moves there. Column 0
	    				// is the league _id, used to delete the league and then every average with
	    				// that league id.
	    				deleteLeagueCursor.moveToPosition(checkedItems.keyAt(i));
	    				mDbDeleteLeagueHelper.deleteLeague(deleteLeagueCursor.getInt(0));
	    				mDbDeleteLeagueHelper.deleteAverageForLeague(deleteLeagueCursor.getInt(0));
	    			}
	    			Toast.makeText(getApplicationContext(), checkedItems.size() + " league(s) deleted!", Toast.LENGTH_SHORT).show();
					// RESULT_OK tells the caller that leagues were removed. Choosing No closes the
					// dialog and keeps the current checks.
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
	        	deleteLeagues();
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
