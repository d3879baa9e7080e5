/*
 * Manages the app's single SQLite database through one shared SQLiteOpenHelper instance, and gives
 * the rest of the app query, insert, update and delete helpers. getDBAdapterInstance builds the
 * instance once. Its constructor works out the file path and calls createDataBase, which checks
 * for the file with checkDataBase and opens the shared myDataBase connection. getWritableDatabase
 * then makes the helper call onUpgrade whenever the stored version is below DATABASE_VERSION.
 * onUpgrade backs the file up, then runs every missing versionN.sql asset and its data fixes in
 * ascending order, and points myDataBase at the helper's connection. Every other helper reads and
 * writes through myDataBase, so it must be open first (openDataBase).
 */
package com.t2.t2expense.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.t2.t2expense.MyApplication;
import com.t2.t2expense.R;
import com.t2.t2expense.common.Constant;
import com.t2.t2expense.common.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * The helper compares DATABASE_VERSION with the version stored in the file to decide whether
 * onUpgrade runs. The public methods share the single myDataBase field rather than opening their
 * own connections.
 */
public class DBAdapter extends SQLiteOpenHelper {

	/** Declaration ***********************************/
	private final Context myContext;
	//The Android's default system path of your application database
	public static String DB_PATH = "";
	/**
	 * The file name is used both by the helper and by the direct openDatabase calls, which build
	 * DB_PATH + DB_NAME.
	 */
	public static final String DB_NAME = "t2expense.db";
	/**
	 * Raising this number makes the next open run onUpgrade, and each step there guarded by
	 * oldVersion0 < N below this value applies.
	 */
	public static final int DATABASE_VERSION = 14;
	/**
	 * This is the connection every query helper uses. It is null until createDataBase finds an
	 * existing file or openDataBase opens one, and onUpgrade swaps it for the helper's connection.
	 */
	private SQLiteDatabase myDataBase; 
	private static final String LOG_TAG = "com.t2.t2expense.DBAdapter";
	/**
	 * The process-wide instance, created lazily by getDBAdapterInstance.
	 */
	public static DBAdapter mDBConnection;
	private MyApplication appState;
	private SharedPreferences preferences;
	/**
	 * Holds the schema version that checkDataBase read from an existing file.
	 */
	private int oldVersion;
	/**
	 * These are the alias suffixes that getMapList and getRecord recognise: a column aliased as
	 * "amount[double]" is read as a double and stored under the key "amount".
	 */
	private static final String[] DATA_TYPES = new String[] { "[double]","[int]"};


	/** Constructor *************************************/
	/**
	 * Constructor Takes and keeps a reference of the passed context in order to access to the application assets and resources.
	 * @param context
	 */
	private DBAdapter(Context context) {		
		// Passes the name and version to the helper but opens nothing yet; the first
		// getReadableDatabase or getWritableDatabase call does that.
		super(context, DB_NAME, null, DATABASE_VERSION);		
		this.myContext = context;				
		this.appState = (MyApplication)myContext.getApplicationContext();
		this.preferences = PreferenceManager.getDefaultSharedPreferences(myContext);
		// The file is where the helper keeps it.
		DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
		// Opening happens inside the constructor, so the first getDBAdapterInstance call may
		// already run a full upgrade and its backup. An IOException is only logged, and the
		// instance is still returned.
		try {
			createDataBase();
		} catch (IOException e) {
			Log.e("Could not create Database.", e.getMessage());	       
		}	
	}	

    //Create single instance of the class (Singleton)
	public synchronized static DBAdapter getDBAdapterInstance(Context context) {
		// Only the first caller's context is kept; contexts passed on later calls are ignored
		// because the instance already exists.
		if (mDBConnection == null) {  
			//to avoid multithreaded access line below needs to be synchronized
			mDBConnection = new DBAdapter(context);  			
		}  
		return mDBConnection;  
	}

	/**
	 * Opens the existing database, or creates an empty one on the system.
	 * */
	public void createDataBase() throws IOException{
		// Whether the file could be opened decides between opening it directly and letting the
		// helper create it.
		boolean dbExist = checkDataBase();	 	 
		if(dbExist) {	
			// myDataBase is opened before the helper's own connection exists, so when onUpgrade
			// runs during the next call it sees a different, open connection and closes it before
			// replacing it.
			myDataBase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);			
			// This call is what brings on onUpgrade when the stored version is below
			// DATABASE_VERSION.
			this.getWritableDatabase();
		}	  
		// With no file, the helper creates an empty one and calls onCreate, which adds nothing,
		// and myDataBase stays null until openDataBase is called.
		if(!dbExist) {	
			//By calling this method an empty database will be created into the default system path of your application.
			this.getReadableDatabase();
		}
	}
	 /**
     * Check if the database already exists.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase(){
    	SQLiteDatabase checkDB = null;
    	String myPath = DB_PATH + DB_NAME;
    	try{
    		Log.i(DB_NAME, "Access DB" + myPath);
        	// Any SQLiteException, such as a missing file, leaves checkDB null, so the method
        	// reports false.
        	checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        	oldVersion = checkDB.getVersion();
        	Log.i(DB_NAME, "Version = " + oldVersion);
        }catch(SQLiteException e){
        	//database does't exist yet.
        	Log.i(DB_NAME,"Database does't exist yet \n" + myPath);
        }
    	if(checkDB != null){
 
    		// This probe connection is only used to read the version, so it is closed straight
    		// away.
    		checkDB.close();
    	}
 
    	return checkDB != null ? true : false;
    }

	public void openDataBase() throws SQLException{
		// When myDataBase is already open, nothing happens. Otherwise a new read-write connection
		// is opened, whether the field was null or held a closed connection.
		if ((myDataBase == null) || (!myDataBase.isOpen())) {
			if (myDataBase == null) {
				String myPath = DB_PATH + DB_NAME;		
					myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
			}
			if (myDataBase != null && !myDataBase.isOpen()) {
				//Open the database
				String myPath = DB_PATH + DB_NAME;
				myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

			}
		}
	}    

	@Override
	public synchronized void close() {
	    // Closes the directly opened connection first, then lets the helper close its own.
	    if(myDataBase != null) {
		  myDataBase.close();
	    }
	    super.close();	    
	}

	/**
	 * Left empty, so a newly created file gets no tables here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {	

	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion0, int newVersion) {
		// The backup is named from the current time plus both versions, for example
		// "<yyyyMMddHHmmss>_upgrade_13_14.bak", inside the directory that Utils.getBackupDir takes
		// from preferences.
		String fileName = Utils.formatDate(new Date(System.currentTimeMillis()), "yyyyMMddHHmmss");
		fileName += "_upgrade_" + oldVersion0 + "_" + newVersion; 
		String filePath = Utils.getBackupDir(preferences) + "/" + fileName + ".bak";
		int isDone =  Utils.doBackupDB(myContext, new File(filePath), false);
		// doBackupDB returns 0 on success, which brings on the success notification. Any other
		// value brings on the failure notification with the file name formatted into its message.
		// Either way, the upgrade goes on.
		if (isDone == 0) {
			//Notification message
			Utils.showNotificationMessage(myContext,
					            12321,
					            myContext.getResources().getString(R.string.auto_backup), 
					            fileName,
					            null, true,true,
					            R.drawable.ic_statusbar_icon);
		} else {
			String msg = String.format(myContext.getResources().getString(R.string.db_backup_failed), fileName);
			Utils.showNotificationMessage(myContext,
		            12322,
		            myContext.getResources().getString(R.string.auto_backup),
		            msg,
		            null, true,true,
		            R.drawable.ic_statusbar_icon_red);
		}		
		try { 
			// The steps are cumulative: starting from version 11, for example, the steps for 12,
			// 13 and 14 run in that order.
			if (oldVersion0 < newVersion) {
				// executeSQLInAssets and the other helpers use myDataBase, so it is pointed at the
				// helper's db for the upgrade; the previously opened connection is closed so that
				// only one connection stays in use.
				if (this.myDataBase != null && this.myDataBase != db && this.myDataBase.isOpen()) {
					this.myDataBase.close();
				}
				this.myDataBase = db;
				if (oldVersion0 == 0) {
					executeSQLInAssets("version0.sql");
				}
				if (oldVersion0 < 3) {
					executeSQLInAssets("version3.sql");
				}
				if (oldVersion0 < 4) {
					executeSQLInAssets("version4.sql");

					//Update colors for the categories
					int colorList[] = new int[] { -65536, -12355504, -7929856, -16711725, -65326,
							-8583576, -11048704, -65792, -22528, -3896706, 
							-6780476, -16773121, -12442109, -13433757, -16775078, -6822764, -6750464, 
							-11378309, -11534081, -16740609, -46592, -16759199, -5592406, -16628930, 
							-16134891, -1, -8608862, -9768059, -65307, -14583287, -10752, 
							-16734721, -1, -10668233, -6982551};

					// Collects every category id above 0 so that each one can be given a colour
					// from the list below.
					Cursor cursor = db.query("category", new String[]{"id"}, "id>0", new String[]{}, null, null, null);
					ArrayList<Integer> cats = new ArrayList<Integer> ();
					if (cursor.moveToFirst()) {
						do {							
							cats.add(cursor.getInt(0));
						} while (cursor.moveToNext());
					}

					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
					// The colours are given out in row order and wrap round: with 35 colours, the
					// 36th category gets colorList[0] again.
					int k=0;
					for (Integer cat: cats) {
						int color = colorList[k++];
						if (k >= colorList.length) {
							k = 0;
						}
						String sql = "update category set color=" + color + " where id = " + cat; 
						db.execSQL(sql);
					}
				}
				if (oldVersion0 < 5) {

					executeSQLInAssets("version5.sql");
					//Get the default user
					String sql = "select * from user order by id, is_default limit 1";
					HashMap<String, Object> user = this.getRecord(sql, null);					
					sql = "update account set user_id = " + user.get("id");
					execute(sql);

					//Abandon transactions
					sql = "select t.id, t.user, t.account, a.name from transactions t inner join account a on t.account = a.id where a.user_id != t.user";
					ArrayList<HashMap<String, Object>> abandonTrans = this.getMapList(sql, null);
					if (abandonTrans.size() > 0) {
						for (HashMap<String, Object> map : abandonTrans) {
							sql = "select * from account where name = ? and user_id = ?";
							//Check name of the account is exist for the target user
							HashMap<String, Object> acc = this.getRecord(sql, new String[]{Utils.toString(map.get("name")), Utils.toString(map.get("user"))});
							long targetAccountId = 0;
							if (acc != null && !acc.isEmpty()) {
								targetAccountId = Utils.toLong(acc.get("id"));
							} else {
								// With no such account, the transaction's current account is
								// copied under the transaction's user, and the new row id becomes
								// the target.
								sql = "select * from account where id = " + map.get("account");
								HashMap<String, Object> currentAccount = this.getRecord(sql, null);
								ContentValues initialValues = new ContentValues();
								initialValues.put("name",Utils.toString(currentAccount.get("name")));
								initialValues.put("user_id", Utils.toString(map.get("user")));
								initialValues.put("description", Utils.toString(currentAccount.get("description")));
								initialValues.put("is_default", Utils.toInteger(currentAccount.get("is_default")));
								initialValues.put("order_no", Utils.toInteger(currentAccount.get("order_no")));
								targetAccountId = insertRecordsInDB("account", "user_id, name, description, is_default, order_no", initialValues);
							}
							ContentValues initialValues = new ContentValues();
							initialValues.put("account",targetAccountId);
							// Points the transaction at the account found or created above.
							this.updateRecordInDB("transactions", initialValues, "id = ?", new String[]{map.get("id").toString()});
						}
					}	            
		            
				}
				if (oldVersion0 < 6) {
					this.executeSQLInAssets("version6.sql");
				}
				if (oldVersion0 < 7) {
					this.executeSQLInAssets("version7.sql");
					boolean isVietnamese = false;
					// The Vietnamese-name branch is chosen when any name in
					// Constant.DEFAULT_CATEGORIES_VI exists as a category. The loop stops at the
					// first match.
					for (int i = 0; i < Constant.DEFAULT_CATEGORIES_VI.length; i++) {
						String query = "select count(*) from category where name = ?";
						double count = this.queryForDouble(query, new String[]{Constant.DEFAULT_CATEGORIES_VI[i]});
						if (count > 0) {
							isVietnamese = true;
							break;
						}
					}
					if (isVietnamese) {
						// Each of the two named categories gets its return_type set if it exists,
						// or is inserted with that return_type if not. The two payment categories,
						// one expense and one income, are then always inserted.
						String query = "select count(*) as total from category where name = ?";
						HashMap<String, Object> data = this.getRecord(query, new String[]{"Cho vay"});
						if (Utils.toInteger(data.get("total")) > 0) {
							query = "UPDATE category SET return_type = 12 WHERE name = 'Cho vay'";
							this.execute(query);
						} else {
							query = "INSERT INTO category (name, description, type, order_no, return_type, color) VALUES ('Cho vay','','expense',20,12,-12442109)";
							this.execute(query);
						}
						
						query = "select count(*) as total from category where name = ?";
						data = this.getRecord(query, new String[]{"Vay nợ"});
						if (Utils.toInteger(data.get("total")) > 0) {
							query = "UPDATE category SET return_type = 11 WHERE name = 'Vay nợ'";
							this.execute(query);
						} else {
							query = "INSERT INTO category (name, description, type, order_no, return_type, color) VALUES ('Vay nợ','','income',20,11,-16734721)";
							this.execute(query);
						}
						query = "INSERT INTO category (name, description, type, order_no, return_type, color) VALUES ('Trả nợ','','expense',7,22,-6982551)";
						this.execute(query);

						query = "INSERT INTO category (name, description, type, order_no, return_type, color) VALUES ('Trả nợ','','income',7,21,-16134891)";
						this.execute(query);
						
						// Sets is_loans on every transaction whose category has one of the two
						// names handled above.
						query = "update transactions set is_loans = 1 where id in (select b.id from transactions b inner join category c on c.id = b.category where c.name in ('Cho vay', 'Vay nợ'))";
						this.execute(query);
						
						// This runs after the is_loans update, so that update still matches the
						// category by its earlier name.
						query = "UPDATE category SET name = 'Nợ' WHERE return_type = 11";
						this.execute(query);
					} else {
						// Does the same as the other branch, using the English category names.
						String query = "select count(*) as total from category where name = ?";
						HashMap<String, Object> data = this.getRecord(query, new String[]{"Loans"});
						if (Utils.toInteger(data.get("total")) > 0) {
							query = "UPDATE category SET return_type = 12 WHERE name = 'Loans'";
							this.execute(query);
						} else {
							query = "INSERT INTO category (name, description, type, order_no, return_type, color) VALUES ('Loans','','expense',20,12,-12442109)";
							this.execute(query);
						}
						
						query = "select count(*) as total from category where name = ?";
						data = this.getRecord(query, new String[]{"Borrow"});
						if (Utils.toInteger(data.get("total")) > 0) {
							query = "UPDATE category SET return_type = 11 WHERE name = 'Borrow'";
							this.execute(query);
						} else {
							query = "INSERT INTO category (name, description, type, order_no, return_type, color) VALUES ('Borrow','','income',20,11,-16734721)";
							this.execute(query);
						}
						query = "INSERT INTO category (name, description, type, order_no, return_type, color) VALUES ('Debt payment','','expense',7,22,-6982551)";
						this.execute(query);

						query = "INSERT INTO category (name, description, type, order_no, return_type, color) VALUES ('Debt payment','','income',7,21,-16134891)";
						this.execute(query);
						
						query = "update transactions set is_loans = 1 where id in (select b.id from transactions b inner join category c on c.id = b.category where c.name in ('Loans', 'Borrow'))";
						this.execute(query);
					}
				}
				if (oldVersion0 < 8) {
					this.executeSQLInAssets("version8.sql");
				}
				if (oldVersion0 < 9) {
					this.executeSQLInAssets("version9.sql");
				}
				if (oldVersion0 < 10) {
					this.executeSQLInAssets("version10.sql");
				}
				if (oldVersion0 < 11) {
					this.executeSQLInAssets("version11.sql");
				}
				if (oldVersion0 < 12) {
					this.executeSQLInAssets("version12.sql");
					// Copies the currency preference, "USD" when unset, into every account row;
					// the null where clause matches all rows.
					String currency = preferences.getString("pref_currency", "USD");
					ContentValues initialValues = new ContentValues();
					initialValues.put("currency",currency);
					this.updateRecordInDB("account", initialValues, null, null);
				}
				if (oldVersion0 < 13) {
					this.executeSQLInAssets("version13.sql");
					// When the reminder preference is set, its value is written into return_time
					// on every transaction; when it is unset, the column is left as the script
					// leaves it.
					String loansReminderTime = preferences.getString("pref_loans_reminder", null);
					if (loansReminderTime != null) {
						String sql0 = "UPDATE transactions SET return_time = '" + loansReminderTime + "'";
						this.execute(sql0);
					}
				}
				if (oldVersion0 < 14) {
					this.executeSQLInAssets("version14.sql");
					// Columns may already exist; failures are ignored
					try {
						// Each ALTER has its own try, so one column that already exists does not
						// stop the later columns from being added.
						db.execSQL("ALTER TABLE \"transactions\" ADD COLUMN \"odometer\" NUMERIC");
					} catch (Exception e) {
					}
					try {
						db.execSQL("ALTER TABLE \"transactions\" ADD COLUMN \"tripmeter\" NUMERIC");
					} catch (Exception e) {
					}
					try {
						db.execSQL("ALTER TABLE \"transactions\" ADD COLUMN \"fuel_price\" NUMERIC");
					} catch (Exception e) {
					}
					try {
						db.execSQL("ALTER TABLE \"transactions\" ADD COLUMN \"volume\" NUMERIC");
					} catch (Exception e) {
					}
					try {
						db.execSQL("ALTER TABLE \"transactions\" ADD COLUMN \"full_tank\"  BOOL DEFAULT false");
					} catch (Exception e) {
					}
				}
				Log.i(DB_NAME, "Database onUpgrade");
			}
		} catch(Exception e) {
			// Thrown on, so the helper rolls the upgrade back, keeps the old version and retries
			// it at the next open.
			throw new RuntimeException("Database upgrade failed", e);
		}
	}
	
	public Cursor selectRecordsFromDB(String tableName, String[] tableColumns,String whereClase, String whereArgs[],String groupBy, String having,String orderBy) {		
		// Returns the open cursor; the caller must close it.
		return myDataBase.query(tableName, tableColumns, whereClase, whereArgs, groupBy, having, orderBy);				

	}

	public ArrayList<ArrayList<String>> selectRecordsFromDBList(String tableName, String[] tableColumns,String whereClase, String whereArgs[],String groupBy, String having,String orderBy) {
		ArrayList<ArrayList<String>> retList = new ArrayList<ArrayList<String>>();		
		ArrayList<String> list = new ArrayList<String>();
		// Every value is read as a string, one inner list per row; with no rows, the outer list is
		// empty.
		Cursor thingCursor = myDataBase.query(tableName, tableColumns, whereClase, whereArgs, groupBy, having, orderBy);
		if (thingCursor.moveToFirst()) {
			do {
				list = new ArrayList<String>();
				for(int i=0; i < thingCursor.getColumnCount();i++){
					list.add(thingCursor.getString(i));    				
				}
				retList.add(list);
			} while (thingCursor.moveToNext());
		}
		if (thingCursor != null && !thingCursor.isClosed()) {
			thingCursor.close();
		}
		return retList;
	}

	public long insertRecordsInDB(String tableName,String nullColumnHack, ContentValues initialValues){
		// SQLiteDatabase.insert returns the new row id, or -1 on failure; callers such as
		// bulkInsertTransaction count only ids above 0.
		return myDataBase.insert(tableName, nullColumnHack, initialValues);
	}

	public boolean updateRecordInDB(String tableName, ContentValues initialValues,String whereClause, String[] whereArgs) {
		// True when at least one row changed; updateRecordsInDB below returns the count instead.
		return myDataBase.update(tableName, initialValues, whereClause, whereArgs) > 0;		
	}
	
	public int updateRecordsInDB(String tableName, ContentValues initialValues,String whereClause, String[] whereArgs) {
		return myDataBase.update(tableName, initialValues, whereClause, whereArgs);		
	}

	public int deleteRecordInDB(String tableName, String whereClause,String whereArgs[]) {
		// Returns the number of rows deleted.
		return myDataBase.delete(tableName, whereClause, whereArgs);		
	}

	public Cursor selectRecordsFromDB(String query, String[] selectionArgs) {
		// Returns a raw cursor that the caller must close.
		return myDataBase.rawQuery(query, selectionArgs);	
	}

	public ArrayList<ArrayList<String>> selectRecordsFromDBList(String query, String[] selectionArgs) {
		ArrayList<ArrayList<String>> retList = new ArrayList<ArrayList<String>>();		
		ArrayList<String> list = new ArrayList<String>();
		// Same row-to-string-list conversion as the table-based overload, but driven by a raw SQL
		// string.
		Cursor thingCursor = myDataBase.rawQuery(query, selectionArgs);
		if (thingCursor.moveToFirst()) {
			do {
				list = new ArrayList<String>();
				for(int i=0; i < thingCursor.getColumnCount();i++){
					list.add(thingCursor.getString(i));
				}
				retList.add(list);
			} while (thingCursor.moveToNext());
		}
		if (thingCursor != null && !thingCursor.isClosed()) {
			thingCursor.close();
		}
		return retList;
	}
	
	public ArrayList<HashMap<String, Object>> getMapList(String query, String[] selectionArgs) {
		ArrayList<HashMap<String, Object>> retList = new ArrayList<HashMap<String, Object>>();		
		// Each row becomes a map keyed by column name. Columns with a type suffix are read as that
		// type; all others are read as strings.
		Cursor cursor = myDataBase.rawQuery(query, selectionArgs);
		if (cursor.moveToFirst()) {
			do {				
				HashMap<String, Object> map = new HashMap<String, Object>();
				for (int i=0; i < cursor.getColumnCount(); i++) {
					//A column alias may carry a type suffix such as [double] or [int]
					String type = null;
					String colName = cursor.getColumnName(i);
					for (int k = 0; k < DATA_TYPES.length; k++) {
						int start = colName.indexOf(DATA_TYPES[k]);
						// The check needs start > 0, so a suffix at position 0 of the name is not
						// treated as a type. For "total[int]", start is 5 and the key becomes
						// "total".
						if (start > 0) {
							colName = colName.substring(0, start);
							type = DATA_TYPES[k];
						}
					}
					
					if (type != null) {
						if (DATA_TYPES[0].equals(type)) {
							double dVal = cursor.getDouble(i);  
							map.put(colName, dVal);
						} else if (DATA_TYPES[1].equals(type)) {
							int iVal = cursor.getInt(i);
							map.put(colName, iVal);
						} else {
							String sVal = cursor.getString(i);
							map.put(colName, sVal);
						}						
					} else {
						String sVal = cursor.getString(i);
						map.put(colName, sVal);
					}
				}
				retList.add(map);
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return retList;
	}

	/**
	 * types gives one read type per column by position, for example {"int","string"}. Unknown type
	 * names fall back to strings.
	 */
	public ArrayList<HashMap<String, Object>> getMapList(String query, String[] selectionArgs, String[] types) {
		ArrayList<HashMap<String, Object>> retList = new ArrayList<HashMap<String, Object>>();		
		Cursor cursor = myDataBase.rawQuery(query, selectionArgs);
		int columnCount = cursor.getColumnCount();
		if (cursor.moveToFirst()) {
			do {				
				HashMap<String, Object> map = new HashMap<String, Object>();
				for (int i=0; i < columnCount; i++) {
					// The types only apply when their count equals the column count; otherwise
					// every column is read as a string.
					if (types != null && types.length == columnCount) {
						if ("int".equals(types[i])) {
							int val = cursor.getInt(i);
							map.put(cursor.getColumnName(i), val);
						} else if ("float".equals(types[i])) {
							float val = cursor.getFloat(i);
							map.put(cursor.getColumnName(i), val);
						} else if ("double".equals(types[i])) {							
							double val = cursor.getDouble(i);
							map.put(cursor.getColumnName(i), val);						
						} else if ("long".equals(types[i])) {
							long val = cursor.getLong(i);
							map.put(cursor.getColumnName(i), val);						
						} else if ("short".equals(types[i])) {
							short val = cursor.getShort(i);
							map.put(cursor.getColumnName(i), val);						
						} else if ("string".equals(types[i])) {
							String val = cursor.getString(i);
							map.put(cursor.getColumnName(i), val);						
						} else {
							String val = cursor.getString(i);
							map.put(cursor.getColumnName(i), val);						
						}	
					} else {
						String val = cursor.getString(i);
						map.put(cursor.getColumnName(i), val);
					}
					
				}
				retList.add(map);
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return retList;
	}

	/**
	 * Get a record
	 * @param sql
	 * @param selectionArgs
	 * @return HashMap<String, Object>
	 */
	public HashMap<String, Object> getRecord(String sql, String[] selectionArgs) {
		// Reads only the first row, using the same suffix rules as getMapList.
		Cursor cursor = myDataBase.rawQuery(sql, selectionArgs);		
		HashMap<String, Object> map = null;
		
		if (cursor.moveToFirst()) {
				map = new HashMap<String, Object>();
				for (int i=0; i < cursor.getColumnCount(); i++) {
					String type = null;
					String colName = cursor.getColumnName(i);
					for (int k = 0; k < DATA_TYPES.length; k++) {
						int start = colName.indexOf(DATA_TYPES[k]);
						if (start > 0) {
							colName = colName.substring(0, start);
							type = DATA_TYPES[k];
						}
					}
					
					if (type != null) {
						if (DATA_TYPES[0].equals(type)) {
							double dVal = cursor.getDouble(i); 
							map.put(colName, dVal);
						} else if (DATA_TYPES[1].equals(type)) {
							int iVal = cursor.getInt(i);
							map.put(colName, iVal);
						} else {
							String sVal = cursor.getString(i);
							map.put(colName, sVal);
						}						
					} else {
						String sVal = cursor.getString(i);
						map.put(colName, sVal);
					}
				}		
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		// Returns null, not an empty map, when the query gives no row; the version 5 step tests
		// for both.
		return map;
	}	
	
	public Double queryForDouble(String query, String[] selectionArgs) {
		Cursor cursor = myDataBase.rawQuery(query, selectionArgs);	
		Double value = null;
		if (cursor.moveToFirst()) {
			// Reads the first column of the first row. The result stays null when there is no row.
			value = cursor.getDouble(0); 
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return value;		
	}
	
	public int queryForInt(String query, String[] selectionArgs) {
		Cursor cursor = myDataBase.rawQuery(query, selectionArgs);	
		int value = 0;
		if (cursor.moveToFirst()) {
			// Returns 0 both for a missing row and for a real 0.
			value = cursor.getInt(0); 
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return value;		
	}

	/**
	 * Returns the first row's columns as strings, or an empty list when there is no row.
	 */
	public ArrayList<String> selectRecordFromDB(String query, String[] selectionArgs) {
		ArrayList<String> retList = new ArrayList<String>();		
		
		Cursor thingCursor = myDataBase.rawQuery(query, selectionArgs);
		if (thingCursor.moveToFirst()) {
		    retList = new ArrayList<String>();
		    
    		for(int i=0; i < thingCursor.getColumnCount();i++){
    			retList.add(thingCursor.getString(i));    			
    		}

		}
		if (thingCursor != null && !thingCursor.isClosed()) {
			thingCursor.close();
		}
		return retList;
	}		
	
	/**
	 * Flattens all rows into one list, with each row's columns added from last to first: rows
	 * (a,b) and (c,d) give b, a, d, c.
	 */
	public ArrayList<String> getList(String sql, String[] selectionArgs) {
		ArrayList<String> list = new ArrayList<String>();
		Cursor cursor = this.selectRecordsFromDB(sql, selectionArgs);		
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String[] columns = cursor.getColumnNames();
				//Get data of each row
				for (int i=columns.length-1; i >= 0; i--) {					
					list.add(cursor.getString(i));					
				}			
			} while (cursor.moveToNext());
		}	
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	public String[] getStringArray(String sql, String[] selectionArgs) {		
		ArrayList<String> list = this.getList(sql, selectionArgs);
		// Keeps getList's order: rows in query order, columns reversed within each row.
		String contents[] = new String[list.size()];
		list.toArray(contents);
		return contents;
	}
	
	public void execute(String sql) {
		myDataBase.execSQL(sql);
	}	
	
	/**
	 * Pairs with endTransaction, which always commits.
	 */
	public void beginTransaction() {
		myDataBase.beginTransaction();
	}
	
	public void endTransaction() throws SQLException {
		// Marks the transaction successful before ending it, so every call commits whatever ran
		// since beginTransaction.
		myDataBase.setTransactionSuccessful();
		myDataBase.endTransaction();
	}

	/**
	 * Bulk Insert transaction in the seriese
	 * @param instanceList
	 * @param transactionDetail
	 * @param context
	 * @return long (number of recods is inserted)
	 */
	public long  bulkInsertTransaction(ArrayList<Date> instanceList, HashMap<String, Object> transactionDetail, Context context) {
		
		// n counts the rows inserted with an id above 0, one per date in instanceList.
		long n = 0;
		try {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// All inserts share one transaction. A SQLException skips setTransactionSuccessful, so
			// the finally block ends the transaction without committing.
			myDataBase.beginTransaction();
			// One ContentValues is reused for every row; only "date" is overwritten in each pass
			// of the loop.
			ContentValues initialValues = new ContentValues();
			initialValues.put("reason", Utils.toString(transactionDetail.get("reason")));
			initialValues.put("amount", Utils.formatDouble(Utils.toDouble(transactionDetail.get("amount"))));
			initialValues.put("category", Utils.toString(transactionDetail.get("category")));
			initialValues.put("tags", Utils.toString(transactionDetail.get("tags")));
			initialValues.put("user", Utils.toString(transactionDetail.get("user")));
			initialValues.put("account", Utils.toString(transactionDetail.get("account")));
			initialValues.put("payment_status", Utils.toString(transactionDetail.get("payment_status")));
			initialValues.put("time", Utils.toString(transactionDetail.get("time")));
			initialValues.put("description", Utils.toString(transactionDetail.get("description")));
			initialValues.put("type", Utils.toString(transactionDetail.get("type")));
			initialValues.put("repeat_id", Utils.toString(transactionDetail.get("repeat_id")));
			initialValues.put("is_repeat", 1); //yes
			initialValues.put("status", 1); //yes
			
			for (Date date : instanceList) {
				initialValues.put("date", Utils.formatDateToSQLStyle(date));				
				long id = this.insertRecordsInDB("transactions", null, initialValues);
	    		if (id > 0) {
	    			n++;
		    		boolean syncEnabled = preferences.getBoolean("pref_calendar_sync", false);
		    		if (syncEnabled) {
		    			Calendar cal = Calendar.getInstance();
		    			cal.setTime(date);
		    			// Expects "time" as "HH:mm". The hour and minute are set on the calendar
		    			// only when calendar sync is enabled.
		    			String[] timeStr = Utils.toString(initialValues.get("time")).split(":");
		    			cal.set(Calendar.HOUR_OF_DAY, Utils.toInteger(timeStr[0]));
		    			cal.set(Calendar.MINUTE, Utils.toInteger(timeStr[1]));
		    		}
	    		}				
		    }	
			myDataBase.setTransactionSuccessful();
		} catch (SQLException sqle) {
			Log.e("t2expense", sqle.getMessage());
		} finally {		
			myDataBase.endTransaction();
		}
		
	    return n;
	}
	
	/**
	 * Bulk Insert transfer in the seriese
	 * @param instanceList
	 * @param transactionDetail
	 * @param context
	 * @param fromUserId -- From user Id
	 * @param toUserId -- To user Id
	 * @param fromAccountId -- From account Id
	 * @param toAccountId -- To account Id
	 * @return long (number of recods is inserted)
	 */
	public long  bulkInsertTransfer(ArrayList<Date> instanceList, HashMap<String, Object> transactionDetail, Context context, int fromUserId, int toUserId, int fromAccountId, int toAccountId) {
		
		long n = 0;
		try {
			
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);		
			
			// The amount for the receiving side is the source amount times rate: 100 at rate 0.5
			// gives 50.
			Double fromAmount = Utils.toDouble(transactionDetail.get("amount"));
			Double rate = Utils.toDouble(transactionDetail.get("rate"));
			Double toAmount = fromAmount * rate;
			
			myDataBase.beginTransaction();
			ContentValues initialValuesTransfer = new ContentValues();
			initialValuesTransfer.put("from_user", fromUserId);
			initialValuesTransfer.put("to_user", toUserId);
			initialValuesTransfer.put("from_account", fromAccountId);
			initialValuesTransfer.put("to_account", toAccountId);
			// The source amount is stored formatted, while the transfer row's to_amount is also
			// formatted but the income leg below stores toAmount unformatted.
			initialValuesTransfer.put("from_amount", Utils.formatDouble(fromAmount));
			initialValuesTransfer.put("to_amount", Utils.formatDouble(toAmount));			
			initialValuesTransfer.put("description", Utils.toString(transactionDetail.get("reason")));
			initialValuesTransfer.put("status", 1);		
			
			ContentValues initialValuesFrom = new ContentValues();
			initialValuesFrom.put("amount", Utils.formatDouble(Utils.toDouble(transactionDetail.get("amount"))));
			initialValuesFrom.put("type", "expense");
			initialValuesFrom.put("user", fromUserId);
			initialValuesFrom.put("account", fromAccountId);
			initialValuesFrom.put("reason", Utils.toString(transactionDetail.get("reason")));
			initialValuesFrom.put("payment_status", Utils.toString(transactionDetail.get("payment_status")));
			// Category 0 is used for both legs.
			initialValuesFrom.put("category", 0);
			initialValuesFrom.put("time", Utils.toString(transactionDetail.get("time")));
			initialValuesFrom.put("repeat_id", Utils.toString(transactionDetail.get("repeat_id")));
			initialValuesFrom.put("is_repeat", 1); //yes			
			

			ContentValues initialValuesTo = new ContentValues();
			initialValuesTo.put("amount", toAmount);
			initialValuesTo.put("type", "income");
			initialValuesTo.put("user", toUserId);
			initialValuesTo.put("account", toAccountId);
			initialValuesTo.put("reason", Utils.toString(transactionDetail.get("reason")));
			initialValuesTo.put("payment_status", Utils.toString(transactionDetail.get("payment_status")));
			initialValuesTo.put("category", 0);
			initialValuesTo.put("time", Utils.toString(transactionDetail.get("time")));
			initialValuesTo.put("repeat_id", Utils.toString(transactionDetail.get("repeat_id")));
			initialValuesTo.put("is_repeat", 1); //yes		
			
			// Each date inserts one transfer row, then an expense leg and an income leg that both
			// carry its transfer_id.
			for (Date date : instanceList) {
				initialValuesTransfer.put("transfer_date", Utils.formatDateToSQLStyle(date));
				long transferId = this.insertRecordsInDB("transfer", null, initialValuesTransfer);
	    		
	    		initialValuesFrom.put("transfer_id", transferId);
	    		initialValuesFrom.put("date", Utils.formatDateToSQLStyle(date));
	    		long idFrom = this.insertRecordsInDB("transactions", null, initialValuesFrom);

	    		initialValuesTo.put("transfer_id", transferId);
	    		initialValuesTo.put("date", Utils.formatDateToSQLStyle(date));
	    		long idTo = this.insertRecordsInDB("transactions", null, initialValuesTo);
	    		// A date counts only when all three inserts returned ids above 0.
	    		if (transferId > 0 && idFrom > 0 && idTo > 0) {
	    			n++;
	    		}                
		    }    	
			 			
			myDataBase.setTransactionSuccessful();
		} catch (SQLException sqle) {
			Log.e("t2expense", sqle.getMessage());
		} finally {		
			myDataBase.endTransaction();
		}
		
	    return n;
	}
	 

	public SQLiteDatabase getMyDataBase() {
		return myDataBase;
	}

	public void setMyDataBase(SQLiteDatabase myDataBase) {
		// Replaces the connection that every helper method uses; the previous one is not closed
		// here.
		this.myDataBase = myDataBase;
	}
	
	public void executeSQLInAssets(String fileName) {
		BufferedReader br = null;
		try {
			InputStream is = myContext.getAssets().open(fileName);
			br = new BufferedReader (new InputStreamReader(is));
			String line = null;
			StringBuffer command = new StringBuffer();
			boolean isEnd = false;
			// Trimmed lines are gathered, skipping blank lines and lines starting with "--".
			// Whenever a line ends with ";", the gathered text runs as one statement: "CREATE
			// TABLE t (" then "a INT);" run together.
			while((line = br.readLine()) != null) {
				if (line != null) {
					line = line.trim();
					if (line.length() > 0 && !line.startsWith("--")) {
						command.append(line + "\n");
						if (line.endsWith(";")) {		
							isEnd = true;
						}
					}
				}				
				if (isEnd) {
					// SQL errors are not caught here, so they reach the caller; inside onUpgrade
					// they end in its catch and the upgrade fails.
					myDataBase.execSQL(command.toString());
					isEnd = false;
					command = new StringBuffer();
				}				
			}	
		} catch (IOException ie) {
			ie.printStackTrace();
		} finally {
			Utils.closeQuietly(br);
		}
	}
	
	public void executeCSVDataInAssets(String fileName, String temp) {
		BufferedReader br = null;
		try {
			InputStream is = myContext.getAssets().open(fileName);
			br = new BufferedReader (new InputStreamReader(is));
			String line = null;
			while((line = br.readLine()) != null) {
				// Each line is split on ';' and the pieces fill the template's format specifiers
				// in order: template "insert into t values('%s','%s')" with line "a;b" runs insert
				// into t values('a','b').
				String[] lineArr = line.trim().split(";");
				String command = String.format(temp, lineArr);
				myDataBase.execSQL(command);
			}
		} catch (IOException ie) {
			ie.printStackTrace();
		} finally {
			Utils.closeQuietly(br);
		}
	}
	
	public int count(String query, String[] selectionArgs) {
		Cursor cursor = myDataBase.rawQuery(query, selectionArgs);
		// This counts the result rows, not a count(*) value: "select count(*) from t" always gives
		// 1.
		int total = cursor.getCount();
		cursor.close();
		return total;
	}
	
}
