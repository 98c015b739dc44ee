/*
 * Singleton SQLiteOpenHelper for one language's database file, medabbrev_<language>.db. Init must
 * run before Instance, and Open before Select; otherwise Instance returns null or Select
 * dereferences a null database. When the file does not exist yet, opening it calls onCreate, which
 * creates table ICD and inserts every non-empty line of the language's TSV asset. A higher schema
 * version than the stored one goes through onUpgrade, which drops the table and refills it the
 * same way.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The abbreviation database of one language. On first use it is created and filled from the
 * asset "<language>.tsv": one ICD row a line, its columns separated by tabs.
 */
public class DatabaseAdapter extends SQLiteOpenHelper {
	private static final String CREATE_TABLE = "create table ICD (ID1 integer, ID2 integer, ID3 integer, "
			+ "ID4 integer, ID5 integer, ID6 integer, NODE_TYPE integer, NODE_NAME text, IS_LEAF integer, "
			+ "FAVOURITE integer, URL text)";
	private static final String INSERT_ROW = "insert into ICD values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	private static DatabaseAdapter instance = null;

	private final Context context;
	private final String language;
	private SQLiteDatabase database = null;

	private DatabaseAdapter(Context context, String language) {
		// The helper runs onCreate only for a new file, and onUpgrade when the stored version is
		// lower than 1.
		super(context, "medabbrev_" + language + ".db", null, 1);
		this.context = context;
		this.language = language;
	}

	/**
	 * Keeps one adapter: a new one only for another language or application.
	 */
	public static void Init(Context context, String language) {
		// The adapter holds the application context rather than the calling activity, so the
		// singleton can outlive that screen.
		Context appContext = context.getApplicationContext();
		// Contexts are compared by identity; a different language gives a new adapter that points
		// at a different file.
		if (instance == null || instance.context != appContext || !instance.language.equals(language))
			instance = new DatabaseAdapter(appContext, language);
	}

	public static DatabaseAdapter Instance() {
		return instance;
	}

	public void Open() {
		// The database is opened writable because the first open may need to create and fill it.
		database = getWritableDatabase();
	}

	public Cursor Select(String query) {
		// The SQL text runs as given, with no bind arguments.
		return database.rawQuery(query, null);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(context.getAssets().open(language + ".tsv"), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Empty lines, such as one left by a trailing newline, are skipped. The -1
					// limit keeps trailing empty columns: "a\tb\t\t" splits into "a", "b", "", "",
					// whereas without the limit it would give only "a" and "b".
					if (line.length() > 0)
						db.execSQL(INSERT_ROW, line.split("\t", -1));
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// An unreadable asset makes the whole open fail, and the exception propagates out of
			// Open.
			throw new RuntimeException("Cannot read the data of language " + language, e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists ICD");
		onCreate(db);
	}
}
