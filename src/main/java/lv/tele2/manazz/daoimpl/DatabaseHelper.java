/*
 * Opens the app's SQLite database through ORMLite, seeding it on first use by copying a prebuilt
 * file from the app's assets to the database path. The copy happens in the constructor, before the
 * open helper first opens the file, so the platform's create or upgrade callbacks run against the
 * copied data. The six entity tables are created together and, on any version change, dropped
 * together and recreated. Other classes reach the helper only through the lazily built shared
 * instance.
 */
package lv.tele2.manazz.daoimpl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;

import lv.tele2.manazz.ManaZZApplication;
import lv.tele2.manazz.domain.Message;
import lv.tele2.manazz.domain.Notification;
import lv.tele2.manazz.domain.NotificationOffer;
import lv.tele2.manazz.domain.Offer;
import lv.tele2.manazz.domain.Rest;
import lv.tele2.manazz.domain.Setting;
import lv.tele2.manazz.util.IOUtil;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String TAG = DatabaseHelper.class.getSimpleName();

	public static final String DATABASE_NAME = "manaZZ.db";
	// any time you make changes to your database objects, you may have to increase the database version
	private static final int DATABASE_VERSION = 6;
	private Context context;
	/**
	 * Shared instance, built on the first getHelper call and reused afterwards.
	 */
	private static DatabaseHelper databaseHelper = null;

	protected DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;

		// pre-create database
		try {
			// Copy failures are only logged, so construction still succeeds.
			copyDatabaseToDevice();
		} catch (IOException e) {
			Log.e(TAG, "failed to copy database from assets", e);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			Log.i(TAG, "onCreate");
			TableUtils.createTable(connectionSource, Rest.class);
			TableUtils.createTable(connectionSource, Offer.class);
			TableUtils.createTable(connectionSource, Message.class);
			TableUtils.createTable(connectionSource, Setting.class);
			TableUtils.createTable(connectionSource, Notification.class);
			TableUtils.createTable(connectionSource, NotificationOffer.class);

		} catch (SQLException e) {
			Log.e(TAG, "Can't create database", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			Log.i(TAG, "onUpgrade");
			// The true flag ignores errors from tables that do not exist, so a partly built schema
			// can still be reset.
			TableUtils.dropTable(connectionSource, Rest.class, true);
			TableUtils.dropTable(connectionSource, Offer.class, true);
			TableUtils.dropTable(connectionSource, Message.class, true);
			TableUtils.dropTable(connectionSource, Setting.class, true);
			TableUtils.dropTable(connectionSource, Notification.class, true);
			TableUtils.dropTable(connectionSource, NotificationOffer.class, true);

			onCreate(db, connectionSource);
		} catch (SQLException e) {
			Log.e(TAG, "Can't drop databases", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void close() {
		super.close();
	}

	public static DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			// Uses the application context, so the helper does not hold on to any shorter-lived
			// context.
			databaseHelper = new DatabaseHelper(ManaZZApplication.getContext());
		}
		return databaseHelper;
	}

	public void copyDatabaseToDevice() throws IOException {
		File database = getDatabaseFile();
		// An existing file, whether copied earlier or created by SQLite, is never overwritten.
		if (database.exists()) {
			Log.i(TAG, "Database already copied to device");
		} else {
			// create database директорию
			database.getParentFile().mkdirs();
			// new empty file
			database.createNewFile();
			// copy file from assets to device
			IOUtil.copy(context.getAssets().open(DATABASE_NAME), new FileOutputStream(database));
			Log.i(TAG, "Database copied to device");
		}
	}

	public File getDatabaseFile() throws IOException {
		return context.getDatabasePath(DATABASE_NAME);
	}
}
