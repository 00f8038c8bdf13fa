/*
 * Runs the main screen of a bowling score keeper: the user types three game scores, sees their
 * average, and can store them with a date against the currently selected bowler and league through
 * BowlingBuddyDbAdapter. The selected bowler and league are flagged "true" in the database and
 * mirrored in fields. fillData reads those fields to load the history list and refresh the running
 * average, high game and high series. Menus open dialogs built in onCreateDialog or separate
 * delete screens, and most changes end by calling fillData. The database file can also be copied
 * to and from external storage.
 */
package com.raldetor.BowlingBuddy;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** 
 * BowlingBuddy is a simple bowler's score keeping application intended
 * to keep track of a bowler's averages per  a specific period of time.  
 */
public class BowlingBuddy extends ListActivity {
	
/**
 * Each ID starts at Menu.FIRST (1), and one value can serve as a menu item id, a managed dialog id
 * and an activity request code at once. For example, ADD_BOWLER_ID is both the menu item and the
 * dialog it opens. DATE_DIALOG_ID is 0, so it cannot collide with these.
 */
private static final int CLEARdb_ID = Menu.FIRST;
private static final int ABOUT_ID = Menu.FIRST + 1;
private static final int DELETE_ID = Menu.FIRST + 2;
private static final int ADD_BOWLER_ID = Menu.FIRST + 3;
private static final int SELECT_BOWLER_ID = Menu.FIRST + 4;
private static final int DELETE_BOWLER_ID = Menu.FIRST + 5;
private static final int ADD_LEAGUE_ID = Menu.FIRST + 6;
private static final int SELECT_LEAGUE_ID = Menu.FIRST + 7;
private static final int DELETE_LEAGUE_ID = Menu.FIRST + 8;
private static final int ADD_INITIAL_BOWLER_ID = Menu.FIRST + 9;
private static final int BACKUP_DB = Menu.FIRST + 10;
private static final int RESTORE_DB = Menu.FIRST + 11;
private static final int EDIT_ID = Menu.FIRST + 12;
Button btnCalcAverageButton, btnAddHistory, btnClear;
TextView tvCalculatedAverage, tvAverage, tvCalculatedRunningAverage, tvDate, tvBowlerName, tvLeagueName, tvHighGame, tvHighSeries, tvRowId;
EditText etBowlerName, etLeagueName, etScore1, etScore2, etScore3, etEditScore1, etEditScore2, etEditScore3;
Double series;
static final int DATE_DIALOG_ID = 0;
private BowlingBuddyDbAdapter mDbHelper;
/**
 * These mirror the bowler and league rows flagged "true" in the database. fillData and addHistory
 * use the IDs to filter and tag rows. They stay at their defaults (null / 0) until
 * setSelectedBowler or setSelectedLeague finds a flagged row.
 */
String selectedLeague, selectedBowler;
int selectedLeagueID, selectedBowlerID;
/**
 * These are kept as fields rather than locals because the Ok listeners in the select dialogs
 * reposition them later to read the id of the checked line.
 */
Cursor listBowlerCursor = null;
Cursor listLeagueCursor = null;
/**
 * Holds the history row chosen for editing between onContextItemSelected and the Save handler of
 * the edit dialog. -1 means no row is pending, and Save resets it to -1.
 */
static long rowID = -1;
private AdView mAdView;
	
   /** Called when the activity is first created. */
   @Override
   public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.main);
       
       // CREATE existing elements, and new listener items
	   btnCalcAverageButton = (Button)findViewById(R.id.btnCalculateAverage);
	   btnAddHistory = (Button)findViewById(R.id.btnAddHistorical);
	   btnClear = (Button)findViewById(R.id.btnClear);
	   etScore1 = (EditText)findViewById(R.id.etScore1);
	   etScore2 = (EditText)findViewById(R.id.etScore2);
	   etScore3 = (EditText)findViewById(R.id.etScore3);
       tvCalculatedAverage = (TextView)findViewById(R.id.tvCalculatedAverage);
       tvCalculatedRunningAverage = (TextView)findViewById(R.id.tvCalculatedRunningAverage);
       tvDate = (TextView)findViewById(R.id.tvDate);
       tvAverage = (TextView)findViewById(R.id.tvAverage);
       tvHighGame = (TextView)findViewById(R.id.tvHighGame);
       tvHighSeries = (TextView)findViewById(R.id.tvHighSeries);
       tvBowlerName = (TextView)findViewById(R.id.tvBowlerName);
       tvLeagueName = (TextView)findViewById(R.id.tvLeagueName);
       
       // SET onclick listeners to "active" objects
		btnCalcAverageButton.setOnClickListener(calcAverageButtonListener);
		btnAddHistory.setOnClickListener(addHistoryButtonListener);
		btnClear.setOnClickListener(clearButtonListener);
	    tvDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {showDialog(DATE_DIALOG_ID);}
        });
	    
	    // INITIALIZE current date
		final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		final Date date = new Date();
		tvDate.setText(dateFormat.format(date)); 
       
		// INITIALIZE connections to DB, with manage cursors
		mDbHelper = new BowlingBuddyDbAdapter(this);
		mDbHelper.open();	
		Cursor bowlerExistCursor = mDbHelper.fetchAllBowlers();
		startManagingCursor(bowlerExistCursor);
		// League comes before bowler, and both come before fillData, because fillData and the
		// high-score queries filter by selectedBowlerID and selectedLeagueID. If no league is
		// flagged, setSelectedLeague creates one. If no bowler exists, setSelectedBowler opens the
		// first-bowler dialog.
		setSelectedLeague();
		setSelectedBowler();
		
		fillData();
        // Long-pressing a history row opens the Delete/Edit menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
        
        // Load the ad banner
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
   }

   @Override
   protected void onDestroy() {
       super.onDestroy();
       // Releases the connection opened in onCreate.
       mDbHelper.close();
   }
   
   @Override
   protected Dialog onCreateDialog(int id) {
   	Calendar c = Calendar.getInstance();
       int cyear = c.get(Calendar.YEAR);
       int cmonth = c.get(Calendar.MONTH);
       int cday = c.get(Calendar.DAY_OF_MONTH);
       Dialog alert = null;
       
       switch (id) {
       case DATE_DIALOG_ID:    
           // DatePickerDialog takes a zero-based month, the same form Calendar.MONTH returns, so
           // today is preselected.
           alert = new DatePickerDialog(this, mDateSetListener, cyear, cmonth, cday);
           break;
       // Edits the history row in rowID. The fields are read only when Save is pressed, from the
       // inflated view captured by the listener.
       case EDIT_ID: {
               LayoutInflater inflater = LayoutInflater.from(this);
               final View editScoresView = inflater.inflate(R.layout.edit_scores_dialog, null);
               alert = new AlertDialog.Builder(this)
               .setTitle("Edit Scores:")
               .setView(editScoresView)
               .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                   
                       etEditScore1 = (EditText) editScoresView.findViewById(R.id.etEditScoreOne);
                       etEditScore2 = (EditText) editScoresView.findViewById(R.id.etEditScoreTwo);
                       etEditScore3 = (EditText) editScoresView.findViewById(R.id.etEditScoreThree);
                       
                       String scoreOne = etEditScore1.getText().toString();
                       String scoreTwo = etEditScore2.getText().toString();
                       String scoreThree = etEditScore3.getText().toString();
                       
                       int score1, score2, score3;
                       
                       // Any blank or non-numeric field makes parseInt throw. The handler then
                       // shows a toast and returns without touching the database.
                       try{
                           score1 = Integer.parseInt(scoreOne);
                           score2 = Integer.parseInt(scoreTwo);
                           score3 = Integer.parseInt(scoreThree);  
                       }
                       catch(Exception e){
                           Toast.makeText(getApplicationContext(), "One of your scores is either missing or invalid!", Toast.LENGTH_SHORT).show();
                           return;
                       }
                                              
                       // Figure new averages
                       Integer series = score1 + score2 + score3;
                       Double average = ((double)score1 + score2 +score3)/3;
                       Double average_rounded = roundToDecimals(average,1);
                       
                       // Passes new information to the DbAdapter for Editing
                       mDbHelper.editScores(rowID, scoreOne, scoreTwo, scoreThree, average_rounded.toString(), series.toString()); 
                       fillData();
                       rowID = -1;
                       killDialog(EDIT_ID); 
                   }
               })
	               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int whichButton) {
	                       killDialog(EDIT_ID);
	                   }
	               })
	               .create();
           break;
           }
       case ADD_BOWLER_ID: {
               LayoutInflater inflater = LayoutInflater.from(this);
               final View addBowlerView = inflater.inflate(R.layout.add_bowler_dialog, null);
               alert = new AlertDialog.Builder(this)
               .setTitle("Add Bowler Name:")
               .setView(addBowlerView)
               .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                    
                   etBowlerName = (EditText) addBowlerView.findViewById(R.id.etBowlerName);
                   String bowlerName = etBowlerName.getText().toString();
                   mDbHelper.createBowler(bowlerName, "false");
                   fillData();
                   killDialog(ADD_BOWLER_ID);
                   }
               })
               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                       killDialog(ADD_BOWLER_ID);
                   }
                 })
               .create();
           break;
           }
       // Used when no bowler exists yet. It has no Cancel button, and it creates the bowler
       // already flagged "true" so that setSelectedBowler can pick it up at once.
       case ADD_INITIAL_BOWLER_ID: {
           LayoutInflater inflater = LayoutInflater.from(this);
           final View addInitialBowlerView = inflater.inflate(R.layout.add_bowler_dialog, null);
           alert = new AlertDialog.Builder(this)
           .setTitle("Add Bowler Name:")
           .setView(addInitialBowlerView)
           .setPositiveButton("Add", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
               etBowlerName = (EditText) addInitialBowlerView.findViewById(R.id.etBowlerName);
               String bowlerName = etBowlerName.getText().toString();
               // The "true" flag marks this bowler as selected. setSelectedBowler then reads it
               // back into the fields and the name label.
               mDbHelper.createBowler(bowlerName, "true");
               setSelectedBowler();
               fillData();
               killDialog(ADD_INITIAL_BOWLER_ID);
               }
           })
           .create();
       break;
       }
       case ADD_LEAGUE_ID: {
           LayoutInflater inflater = LayoutInflater.from(this);
           final View addLeagueView = inflater.inflate(R.layout.add_league_dialog, null);
           alert = new AlertDialog.Builder(this)
           .setTitle("Add League Name:")
           .setView(addLeagueView)
           .setPositiveButton("Add", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
               etLeagueName = (EditText) addLeagueView.findViewById(R.id.etLeagueName);
               String leagueName = etLeagueName.getText().toString();
               // New leagues start unselected. The Select menu must be used to switch to one.
               mDbHelper.createLeague(leagueName, "false");
               fillData();
               killDialog(ADD_LEAGUE_ID);
               }
           })
           .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
                   killDialog(ADD_LEAGUE_ID);
               }
           })
           .create();
       break;
       }
       // Lists every bowler by the text in column 1. The row whose column 2 reads "true" becomes
       // the preselected radio item. Example: rows A/false, B/true, C/false give the list [A, B,
       // C] with item 1 checked.
       case SELECT_BOWLER_ID:{ 	   
    	   	listBowlerCursor = mDbHelper.fetchAllBowlers();
			startManagingCursor(listBowlerCursor);
			listBowlerCursor.moveToFirst();		
			int cursorCount = listBowlerCursor.getCount();
			int counter = 1;
			int defaultSelected = 0;
			CharSequence selectBowlerArray[] = new CharSequence[cursorCount];
				
			// With no rows, the method returns no managed dialog. It instead shows a plain notice
			// whose OK opens the first-bowler dialog.
			if (listBowlerCursor != null && cursorCount > 0){ 
				selectBowlerArray[0] = listBowlerCursor.getString(1);
					if (listBowlerCursor.getString(2).equalsIgnoreCase("true")){
						defaultSelected = 0;
					}	
				// The cursor was already moved to the first row above, so this loop fills slots 1
				// and up while counter tracks the array index of each row.
				while (listBowlerCursor.moveToNext()){
					selectBowlerArray[counter] = listBowlerCursor.getString(1);
					if (listBowlerCursor.getString(2).equalsIgnoreCase("true")){
						defaultSelected = counter;
					}
					counter++;
				}
				   	
				final CharSequence[] final_selectBowlerArray = selectBowlerArray;
				
				alert = new AlertDialog.Builder(this)
				.setTitle("Select Bowler")
				.setSingleChoiceItems(final_selectBowlerArray, defaultSelected, new DialogInterface.OnClickListener() {
					// The click itself does nothing, because the checked position is read from the
					// list view when Ok is pressed.
					public void onClick(DialogInterface dialog, int which) { 
	    				}
					}) 
			    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int whichButton) {
			    		int selectedLine = ((AlertDialog)dialog).getListView().getCheckedItemPosition();	
			    		// The old selection is unflagged before the new one is flagged, so only
			    		// one bowler ends up marked "true". The cursor is moved to the checked
			    		// line, which has the same index as the array built above, to get that
			    		// bowler's id from column 0.
			    		mDbHelper.updateSelectedBowler(selectedBowlerID, "false");
			    		listBowlerCursor.moveToPosition(selectedLine);
			    		mDbHelper.updateSelectedBowler(listBowlerCursor.getInt(0), "true");
			    		selectedBowlerID = listBowlerCursor.getInt(0);
			    		selectedBowler = final_selectBowlerArray[selectedLine].toString();
			    		tvBowlerName.setText(selectedBowler);
			    		fillData();
			    		killDialog(SELECT_BOWLER_ID);
			    		}
			    	})			    			    
			    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int whichButton) {
			    		killDialog(SELECT_BOWLER_ID);
			    		}
			    	})
			    	.create();
			}
			else{
				new AlertDialog.Builder(BowlingBuddy.this)
				.setTitle("No Bowlers to Select")
				.setMessage("You must first Add a Bowler before you can Select one.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showDialog(ADD_INITIAL_BOWLER_ID);
					}})
				.show();
				killDialog(SELECT_BOWLER_ID);
				alert=null;
			}
			break;
			}
       // Works like the bowler list, with names from column 1 and the "true" flag in column 2.
       // This branch reads the first row without first checking the count.
       case SELECT_LEAGUE_ID:
    	    listLeagueCursor = mDbHelper.fetchAllLeagues();
			startManagingCursor(listLeagueCursor);
			listLeagueCursor.moveToFirst();		
			int cursorCount = listLeagueCursor.getCount();
			int counter = 1;
			int defaultSelected = 0;
			CharSequence selectLeagueArray[] = new CharSequence[cursorCount];
			
			selectLeagueArray[0] = listLeagueCursor.getString(1);
			if (listLeagueCursor.getString(2).equalsIgnoreCase("true")){
				defaultSelected = 0;
			}
			while (listLeagueCursor.moveToNext()){
				selectLeagueArray[counter] = listLeagueCursor.getString(1);
				if (listLeagueCursor.getString(2).equalsIgnoreCase("true")){
					defaultSelected = counter;
				}
				counter++;
			}
			
			final CharSequence[] final_selectLeagueArray = selectLeagueArray;
			
			alert = new AlertDialog.Builder(this)
			.setTitle("Select League")
			.setSingleChoiceItems(final_selectLeagueArray, defaultSelected, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
				}
				}) 
		    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int whichButton) {
		    		int selectedLine = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
		    		// As with bowlers, the old league is unflagged, the checked one is flagged,
		    		// and fillData then reloads the history for the new league.
		    		mDbHelper.updateSelectedLeague(selectedLeagueID, "false");
		    		listLeagueCursor.moveToPosition(selectedLine);
		    		mDbHelper.updateSelectedLeague(listLeagueCursor.getInt(0), "true");
		    		selectedLeagueID = listLeagueCursor.getInt(0);
		    		selectedLeague = final_selectLeagueArray[selectedLine].toString();
		    		tvLeagueName.setText(selectedLeague);
		    		fillData();
		    		killDialog(SELECT_LEAGUE_ID);
		    		}
		    	})			    			    
		    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int whichButton) {
		    		killDialog(SELECT_LEAGUE_ID);
		    		}
		    	})
		    	.create();
       }
       // This is null for any id with no branch, and for the empty-bowler case above.
       return alert;
   }

	private DatePickerDialog.OnDateSetListener mDateSetListener =
	        new DatePickerDialog.OnDateSetListener() {

	    // monthOfYear is zero-based, hence the +1. Each part is zero-padded to match the
	    // yyyy/MM/dd form: 2024, 2 and 5 give month "3", which becomes "03", and day "5" becomes
	    // "05".
	    public void onDateSet(DatePicker view, int selectedYear, int monthOfYear, int dayOfMonth) {
	    	
	    	String day = "" + dayOfMonth;
	    	String month = "" + (monthOfYear+1);
	    	String year = "" + selectedYear;
	    	
	    	if (day.length()==1){
	    		day = "0" + day;
	    	}
	    	if (month.length()==1){
	    		month = "0" + month;
	    	}	
	    	if (year.length()==1){
	    		year = "0" + year;
	    	}
	    
	    	String date_selected = year + "/" + month + "/" + day;
	      tvDate.setText(date_selected);
	    }
	};
	 
	/**
	 * Uses removeDialog rather than a plain dismiss, which also drops the cached instance so that
	 * onCreateDialog runs again on the next showDialog.
	 */
	private void killDialog(int ID) {removeDialog(ID);}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
	    super.onCreateOptionsMenu(menu);
	    SubMenu bowlerMenu = menu.addSubMenu("Bowlers");
	    SubMenu leagueMenu = menu.addSubMenu("Leagues");
	    menu.add(0, BACKUP_DB, 0, "Backup Data");
	    menu.add(0, RESTORE_DB, 0, "Restore Data");
	    menu.add(0,CLEARdb_ID,0,"Wipe Data");
	    menu.add(0, ABOUT_ID, 0, "About");
	    bowlerMenu.add(0, ADD_BOWLER_ID, 0, "Add");
	    bowlerMenu.add(0, DELETE_BOWLER_ID, 0, "Delete");
	    bowlerMenu.add(0, SELECT_BOWLER_ID, 0, "Select");
	    leagueMenu.add(0, ADD_LEAGUE_ID, 0, "Add");
	    leagueMenu.add(0, DELETE_LEAGUE_ID, 0, "Delete");
	    leagueMenu.add(0, SELECT_LEAGUE_ID, 0, "Select");
	    return true;
	}
    
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
        	case CLEARdb_ID:
        		clearDB();
        		return true;
        	case ABOUT_ID:
        		about();
        		return true;
	        case ADD_BOWLER_ID:
	            showDialog(ADD_BOWLER_ID);
	            return true;
	        case SELECT_BOWLER_ID:
	        	showDialog(SELECT_BOWLER_ID);
	        	return true;
	        case DELETE_BOWLER_ID:
	        	Intent deleteBowlersIntent = new Intent(this, DeleteBowlers.class);
	        	startActivityForResult(deleteBowlersIntent, DELETE_BOWLER_ID);
	        	return true;
	        case ADD_LEAGUE_ID:
	            showDialog(ADD_LEAGUE_ID);
	            return true;
	        case SELECT_LEAGUE_ID:
	        	showDialog(SELECT_LEAGUE_ID);
	        	return true;
	        case DELETE_LEAGUE_ID:
	        	Intent deleteLeaguesIntent = new Intent(this, DeleteLeagues.class);
	        	startActivityForResult(deleteLeaguesIntent, DELETE_LEAGUE_ID);
	        	return true;
	        case BACKUP_DB:
	        	backupDB();
	        	return true;
	        case RESTORE_DB:
	        	restoreDB();
	        	return true;
        }

        return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data){
		super.onActivityResult(reqCode, resultCode, data);

		switch (reqCode){
			case (DELETE_LEAGUE_ID):
				if (resultCode==RESULT_OK){
	    			fillData();
	    		}
			case (DELETE_BOWLER_ID):
				if (resultCode==RESULT_OK){
					setSelectedBowler();
				}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	                                ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	    // These ids are the ones handled in onContextItemSelected.
	    menu.add(0, DELETE_ID, 0, "Delete This Weeks Scores");
	    menu.add(0, EDIT_ID, 0, "Edit This Weeks Scores");
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id){
		// id is the row's _id value, which SimpleCursorAdapter takes from the "_id" column, so it
		// can be passed straight to fetchThreeGames.
		showGames(id);
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        switch (item.getItemId()) {
        case DELETE_ID:
	           	// The menu info carries the adapter id of the long-pressed row, which is the same
	           	// _id used by deleteAverage.
	           	info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo(); 
	           	mDbHelper.deleteAverage(info.id);
	           	fillData();
	           	return true;
        case EDIT_ID:
        		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo(); 
        		// Stored in the static field because the edit dialog's Save handler runs later and
        		// reads it from there.
        		rowID = info.id;
        		showDialog(EDIT_ID);
        		return true;
        }
        return super.onContextItemSelected(item);
    }
	
	/**
	 * Reloads the history list and, through calculateRunningAverage, the average, high game and
	 * high series labels. A league id of 1 uses the query that takes only the bowler id, while any
	 * other id adds the league filter.
	 */
	public void fillData() {
		Cursor averageCursor;
		if(selectedLeagueID==1){
			averageCursor = mDbHelper.fetchAllAveragesForBowler(selectedBowlerID);
		}
		else{
			averageCursor = mDbHelper.fetchAllAveragesForBowler(selectedBowlerID, selectedLeagueID);
		}
        startManagingCursor(averageCursor);
        calculateRunningAverage(averageCursor);
        // Each column name in from feeds the view at the same index in to. "_id" must be present
        // because the cursor adapter needs it for row ids.
        String[] from = new String[]{"date", "league", "series", "average", "_id"};
        int[] to = new int[]{R.id.tvRowDate, R.id.tvRowLeagueName, R.id.tvRowSeries, R.id.tvRowAverage, R.id.tvRowId};
        SimpleCursorAdapter averages = new SimpleCursorAdapter(this, R.layout.average_row, averageCursor, from, to);
        setListAdapter(averages);   
	}
	
	/**
	 * Shows the three stored games of one history row as "g1 / g2 / g3".
	 */
	private void showGames(long rowid){
		Cursor gameCursor = mDbHelper.fetchThreeGames(rowid);
		startManagingCursor(gameCursor);
		String game1 = gameCursor.getString(0);
		String game2 = gameCursor.getString(1);
		String game3 = gameCursor.getString(2);
		AlertDialog gameDialog = new AlertDialog.Builder(this)
		.setMessage(game1 + " / " + game2 + " / " + game3)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}})
		.show();
		// The message view is looked up after show(), once the dialog's content exists. Its text
		// is enlarged for reading.
		TextView textView = (TextView) gameDialog.findViewById(android.R.id.message);
		textView.setTextSize(35);
	}
	
	/**
	 * Resets the inputs and date to today. It also hides the result, date and Add/Clear buttons
	 * that calculateAverage makes visible, so a score can only be saved after an average is
	 * calculated again.
	 */
	private void clear(){
		etScore1.setText("");
		etScore2.setText("");
		etScore3.setText("");
		final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		final Date date = new Date();
		tvDate.setText(dateFormat.format(date)); 
		tvCalculatedAverage.setVisibility(TextView.INVISIBLE);
		tvAverage.setVisibility(TextView.INVISIBLE);
		tvDate.setVisibility(TextView.INVISIBLE);
		btnAddHistory.setVisibility(TextView.INVISIBLE);
		btnClear.setVisibility(TextView.INVISIBLE);
	}
	
	private Button.OnClickListener clearButtonListener = new Button.OnClickListener(){	public void onClick(View v) {clear();}};
	
	/**
	 * Parses the fields again, so that text changed after Calculate is still checked. The row is
	 * then tagged with the selected bowler and league names and ids. Example: 200, 180 and 190
	 * store series "570" and average "190.0".
	 */
	private void addHistory(){
			
		int score1,score2,score3;

		try{
			score1 = Integer.parseInt(etScore1.getText().toString());
			score2 = Integer.parseInt(etScore2.getText().toString());
			score3 = Integer.parseInt(etScore3.getText().toString());
		}
		catch(Exception e){
			new AlertDialog.Builder(BowlingBuddy.this)
			.setMessage("One of your scores is either missing or invalid!")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}})
			.show();
			return;
		}
		
		String date = tvDate.getText().toString();
		String average = Double.toString(roundToDecimals(((double)score1 + score2 + score3)/3, 1));
		String bowler = selectedBowler;
		int bowlerID = selectedBowlerID;
		String league = selectedLeague;
		int leagueID = selectedLeagueID;
		String game1 = etScore1.getText().toString();
		String game2 = etScore2.getText().toString();
		String game3 = etScore3.getText().toString();
		Integer series = score1 + score2 + score3;
	
		mDbHelper.createAverage(date, average, bowler, bowlerID, league, leagueID, game1, game2, game3, series.toString());
		fillData();
		clear();
	}
	
	private Button.OnClickListener addHistoryButtonListener = new Button.OnClickListener(){	public void onClick(View v) {addHistory();}};
	
	/**
	 * Sums column 8 over every row and divides by three games per row. Example: two rows holding
	 * 600 and 540 give 1140 / 6 = 190.0. With no rows the loop never reads, 0.0/0 yields NaN, and
	 * roundToDecimals casts that to 0, so "0.0" is shown. Any failed read shows " 0.0" instead.
	 */
	private void calculateRunningAverage(Cursor averageCursor){
		
		averageCursor.moveToFirst();
		int count = averageCursor.getCount();
		int totalGames = count * 3;
		Double seriesTotals = 0.0;
		
    	try {
	    	// The row at the current position is read before stepping to index i. The last step
	    	// moves past the end and is never read.
	    	for (int i=1; i<=count; i++){
	    		seriesTotals += averageCursor.getDouble(8); 
	    		averageCursor.moveToPosition(i);
	    	}
	    	Double runningAverage = seriesTotals / totalGames;
	    	
	    	Double runningAverage_rounded = roundToDecimals(runningAverage,2);
	    	tvCalculatedRunningAverage.setText(runningAverage_rounded.toString());
    	}
    	catch (Exception e) {
    		tvCalculatedRunningAverage.setText(" 0.0");
    	}
    	
    	// The high-score labels are refreshed here, so every fillData call updates them too.
    	calculateHighGame();
    	calculateHighSeries();
	}		
	
	private void calculateHighGame(){
		Cursor highGameCursor;
		// Uses the same league-id-1 rule as fillData, so the stats match the listed rows.
		if(selectedLeagueID==1){
			highGameCursor = mDbHelper.fetchHighGames(selectedBowlerID);
		}
		else{
			highGameCursor = mDbHelper.fetchHighGames(selectedBowlerID, selectedLeagueID);
		}
		startManagingCursor(highGameCursor);
		int game1 = highGameCursor.getInt(0);
		int game2 = highGameCursor.getInt(1);
		int game3 = highGameCursor.getInt(2);
		int highGame;
		// The >= comparisons settle ties toward the earlier game. Example: 210, 245 and 245 fail
		// the first test and pass the second, giving 245.
		if (game1>=game2 && game1>=game3){
			highGame = game1;
		}
		else if (game2>=game1 && game2>=game3){
			highGame = game2;
		}
		else{
			highGame = game3;
		}
		tvHighGame.setText(" " + highGame);
	}
	
	private void calculateHighSeries(){
		Cursor highSeriesCursor;
		// Column 0 of the result is shown as the high series, with the same league filter rule as
		// above.
		if(selectedLeagueID==1){
			highSeriesCursor = mDbHelper.fetchHighSeries(selectedBowlerID);
		}
		else{
			highSeriesCursor = mDbHelper.fetchHighSeries(selectedBowlerID, selectedLeagueID);
		}
		startManagingCursor(highSeriesCursor);
		int highSeries = highSeriesCursor.getInt(0);
		tvHighSeries.setText(" " + highSeries);
	}
	
	private Button.OnClickListener calcAverageButtonListener = new Button.OnClickListener(){	public void onClick(View v) {calculateAverage();}};
	
	/**
	 * Only computes and shows the average. Nothing is stored until the Add History button,
	 * revealed here, is pressed.
	 */
	private void calculateAverage(){
	
		int score1, score2, score3;

		try{
			score1 = Integer.parseInt(etScore1.getText().toString());
			score2 = Integer.parseInt(etScore2.getText().toString());
			score3 = Integer.parseInt(etScore3.getText().toString());
		}
		catch(Exception e){
			new AlertDialog.Builder(BowlingBuddy.this)
			.setMessage("One of your scores is either missing or invalid!")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}})
			.show();
			return;
		}
		// The cast to double keeps the fraction: 200, 201 and 201 give 200.666, which is shown as
		// 200.6.
		Double average = ((double)score1 + score2 +score3)/3;
		Double average_rounded = roundToDecimals(average,1);
		tvCalculatedAverage.setText(average_rounded.toString());
		tvCalculatedAverage.setVisibility(TextView.VISIBLE);
		tvAverage.setVisibility(TextView.VISIBLE);
		tvDate.setVisibility(TextView.VISIBLE);
		btnAddHistory.setVisibility(TextView.VISIBLE);
		btnClear.setVisibility(TextView.VISIBLE);
	}
	
	public void setSelectedBowler() {
		// Reads the bowler row flagged "true". With no such row it asks for a first bowler and
		// leaves the fields unchanged. Otherwise it copies the name from column 1 and the id from
		// column 0.
		Cursor selectedBowlerCursor = mDbHelper.getSelectedBowler();
		startManagingCursor(selectedBowlerCursor);
		selectedBowlerCursor.moveToFirst();
		int rowCount = selectedBowlerCursor.getCount();
	
		if (rowCount<1){
			showDialog(ADD_INITIAL_BOWLER_ID);
			
		}
		else{
			selectedBowler = selectedBowlerCursor.getString(1);
			selectedBowlerID = selectedBowlerCursor.getInt(0);
			tvBowlerName.setText(selectedBowler);
		}
	}
	
	public void setSelectedLeague(){
		Cursor selectedLeagueCursor = mDbHelper.getSelectedLeague();
		startManagingCursor(selectedLeagueCursor);
		selectedLeagueCursor.moveToFirst();
		int rowCount = selectedLeagueCursor.getCount();
		
			// When no league is flagged, it creates "All Leagues" already flagged "true" and calls
			// itself again to read that row back. The recursion ends once the fetch returns a row.
			if (rowCount<1){
				mDbHelper.createLeague("All Leagues", "true");
				setSelectedLeague();
			}
			else{
				selectedLeague = selectedLeagueCursor.getString(1);
				selectedLeagueID = selectedLeagueCursor.getInt(0);
				tvLeagueName.setText(selectedLeague);
			}
	}
	
	/**
	 * Drops and recreates all three tables after confirmation. The two setSelected calls that
	 * follow then create a fresh "All Leagues" row and open the first-bowler dialog, because both
	 * tables are now empty.
	 */
	public void clearDB(){
		 new AlertDialog.Builder(BowlingBuddy.this)
         .setTitle("Wipe ALL Data")
         .setMessage("Are you sure you would like to reset ALL" +
         		" averages, bowlers, and leagues?")
         .setIcon(R.drawable.exclamation_mark_red)
         .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
            	mDbHelper.dropAveragesTable();
 	    		mDbHelper.newAveragesTable();
 	    		mDbHelper.dropBowlersTable();
 	    		mDbHelper.newBowlersTable();
 	    		mDbHelper.dropLeaguesTable();
 	    		mDbHelper.newLeaguesTable();
 	    		fillData();
 	    		Toast.makeText(getApplicationContext(), "Your bowling history was successfully deleted!", Toast.LENGTH_SHORT).show();
 	    		setSelectedLeague();
 	    		setSelectedBowler();
             }
         })
         .setNegativeButton("No", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
             }
         })
         .show(); 	
	}
	
	/**
	 * Copies the database file byte for byte to a fixed folder on external storage. This only
	 * happens when the storage state is mounted read-write, and each other state gets its own
	 * message. Any exception, such as a failed mkdir or write, ends in one error dialog with the
	 * exception's message.
	 */
	public void backupDB(){
		try {
	        File sd = Environment.getExternalStorageDirectory();
	        File data = Environment.getDataDirectory();
	        String state = Environment.getExternalStorageState();

	        if(Environment.MEDIA_MOUNTED.equals(state)) {
		        // java.io.File collapses the doubled separators, so this resolves to the app's
		        // database file under the data directory.
		        String currentDBPath = "//data//com.raldetor.BowlingBuddy//databases//bowling_buddy";
	            File backupDBDirectory = new File(sd+"//BowlingBuddyDataBackup//");
	            // Its return value is ignored, because an existing folder is fine and a real
	            // failure shows up when the output stream opens.
	            backupDBDirectory.mkdir();
		        File currentDB = new File(data, currentDBPath);
		        File backupDB = new File(sd, "//BowlingBuddyDataBackup//bowling_buddy");
	            if (currentDB.exists()) {
		                // Try-with-resources closes both channels even if the transfer throws.
		                // transferFrom copies from offset 0 for the source's full size.
		                try (FileChannel src = new FileInputStream(currentDB).getChannel();
		                		FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
		                	dst.transferFrom(src, 0, src.size());
		                }
		                Toast.makeText(getBaseContext(), "SUCCESS: Data Backup at " + backupDB.toString(), Toast.LENGTH_LONG).show();
	                 }
	                 else{
		                 new AlertDialog.Builder(BowlingBuddy.this)
		                 .setTitle("ERROR")
		                 .setMessage("Unable to find existing database!")
		                 .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                 public void onClick(DialogInterface dialog, int which) {
		 	            	}})
		                 .show();
	                 }
	        }
	        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	                new AlertDialog.Builder(BowlingBuddy.this)
	                .setTitle("ERROR")
	                .setMessage("Unable to write to external storage!")
	                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                }})
	                .show();
	        }
	        else{
	        	new AlertDialog.Builder(BowlingBuddy.this)
                .setTitle("ERROR")
                .setMessage("Unable to read or write external storage. State = " + state)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }})
                .show();
	        }
	     } 
		 catch (Exception e) {
			 new AlertDialog.Builder(BowlingBuddy.this)
             .setTitle("ERROR")
             .setMessage("Unable to backup data. " + e.getMessage())
             .setPositiveButton("OK", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
             }})
             .show();
	     }
	}
	
	/**
	 * Restoring only reads external storage, so a read-only mount is accepted as well as a
	 * writable one.
	 */
	public void restoreDB(){
		String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {	
        	restore();
        } 
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)){
        	restore();
	    }
	    else{
		    new AlertDialog.Builder(BowlingBuddy.this)
		    .setTitle("ERROR")
            .setMessage("Unable to read external storage. State = " + state)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }})
            .show();
	    }
	}
	
	/**
	 * Overwrites the live database file with the backup. The helper is closed first so that no
	 * open connection keeps using the old file, and the finally block reopens it even when the
	 * copy fails.
	 */
	public void restore(){
		File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();
        String currentDBPath = "//data//com.raldetor.BowlingBuddy//databases//bowling_buddy";
        File currentDB = new File(data, currentDBPath);
        File restoreDB = new File(sd, "//BowlingBuddyDataBackup//bowling_buddy"); 
        try{
	        if (restoreDB.exists()){
		        mDbHelper.close();
		        try (FileChannel src = new FileInputStream(restoreDB).getChannel();
		        		FileChannel dst = new FileOutputStream(currentDB).getChannel()) {
		        	dst.transferFrom(src, 0, src.size());
		        }
		        finally {
		        	mDbHelper.open();
		        }
		        // These reloads run only after a successful copy. The restored file may flag a
		        // different bowler and league with other ids, so the fields, labels and list are
		        // all rebuilt from it.
		        setSelectedLeague();
		        setSelectedBowler();
		        fillData();
		        Toast.makeText(getBaseContext(), "SUCCESS: Data Restored!", Toast.LENGTH_LONG).show();
	        }
	        else{
	        	new AlertDialog.Builder(BowlingBuddy.this)
	            .setTitle("ERROR")
	            .setMessage("Cannot find data on external storage! ")
	            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            }})
	            .show();
	         }
	     } 	
        catch (Exception e) {
		 new AlertDialog.Builder(BowlingBuddy.this)
         .setTitle("ERROR")
         .setMessage("Unable to restore data. " + e.getMessage())
         .setPositiveButton("OK", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
         }})
         .show();
	     }
	}
	
	public void about(){
		// The title reads its version from a string resource.
		new AlertDialog.Builder(BowlingBuddy.this)
		.setTitle("Bowling Buddy v" + getString(R.string.version_name))
		.setMessage("Information regarding Bowling Buddy can be found at www.bowlingapp.example. " +
				"If you have any questions or encounter any problems with Bowling Buddy, please " +
				"email us at support@bowlingapp.example!")
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		}})
		.show(); 
	}
	
	/**
	 * Scales by 10^decimals and casts to int, which drops the extra digits instead of rounding
	 * half up. Example: 200.36 with 1 decimal gives 2003.6, which is cast to 2003 and becomes
	 * 200.3. The scaled value must fit in an int, and NaN casts to 0.
	 */
	public static double roundToDecimals(double value, int decimals){
		int temp = (int)(Math.pow(10, decimals) * value);
		return temp / Math.pow(10, decimals);
	}
 }
