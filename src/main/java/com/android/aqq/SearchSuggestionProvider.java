package com.android.aqq;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.android.aqq.provider.DatabaseFactory;

/**
 * Serves search suggestions from the buddy table, limited to the logged-in user's buddies.
 */
public class SearchSuggestionProvider extends ContentProvider {
    
    /**
     * The authority for this content provider.
     */
    static final String AUTHORITY = "com.android.aqq.SuggestionProvider";

    /**
     * The order by clause used when querying the buddy table:
     * by name, or by nick when the name is empty.
     */
    private static final String ORDER_BY =
        "case when name isnull or name='' then nick else name end asc";

    private SQLiteOpenHelper mOpenHelper;
    private String[] mProjection;

    /**
     * The selection string used to query the buddy table.
     */
    private String mSelection;
    
    /**
     * Aliases map buddy columns to the suggestion column names. Name "" or null with nick "Tom"
     * and qq 123 gives "Tom (123)". Choosing a suggestion searches by its number.
     */
    private static final String[] TABLE_COLUMNS = new String[] {
       "0 AS suggest_format",
       "case when name isnull or name='' then nick else name end||' ('|| qq ||')' AS suggest_text_1",
       "signature AS suggest_text_2",
       "qq as suggest_intent_query",
       "_id"
     };
    
    /**
     * Always return true, indicating that the
     * provider loaded correctly.
     */
    @Override
    public boolean onCreate(){
        mOpenHelper = DatabaseFactory.getDatabaseHelper(getContext());
        mProjection = TABLE_COLUMNS;
        // Four placeholders: the owner's number, then the same pattern for name, nick and qq.
        mSelection = "user=? and (name like ? or nick like ? or qq like ?)";
        return true;
    }
    
    /**
     * Returns a Cursor over the current user's buddies whose name, nick
     * or number contains the query text, or over all of them if the
     * query is empty.
     *
     * @param uri The Uri which determines the query
     * @param projection + String[]
     * @param selection + String
     * @param selectionArgs + String[]
     * @param sortOrder + String
     * @return Cursor over all buddies that match.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder){
    	SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        String selString;
        String[] myArgs;
        String qq = String.valueOf(QQService.user.getQQ());
        // selectionArgs must hold at least one element, the typed text. Empty text returns all of
        // this user's buddies.
        if (TextUtils.isEmpty(selectionArgs[0])) {
           selString = "user=?";
           myArgs = new String[] { qq } ;
        } else {
           // Wrapping the text in % makes it a substring match: "12" becomes "%12%" and matches qq
           // 31245. A typed % or _ acts as a wildcard.
           String pattern = "%"+selectionArgs[0]+"%";
           myArgs = new String[] { qq, pattern, pattern, pattern} ;
           selString = mSelection;
        }
        Cursor c = db.query("buddy", mProjection, selString, myArgs, null, null, ORDER_BY, null);
        
        c.setNotificationUri(getContext().getContentResolver(), uri);
    	return c;
    }
    
    /**
     * Returns the MIME type of search suggestion results.
     */
    @Override
    public String getType(Uri uri){
        return "vnd.android.cursor.dir/vnd.android.search.suggest";
    }

    /**
     * The provider is read-only: delete and update report 0 rows, and insert returns null.
     */
    @Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
