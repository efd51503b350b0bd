/*
 * Implements StaticDatabase as a Room database over the single table moon_placemark.
 * createOpenHelper hands the open helper a delegate that creates the table and its five indexes,
 * drops it on destructive migration, records the database and starts invalidation tracking on
 * open, and checks the live schema against the expected columns and indexes. getPlacemarkDao
 * lazily builds one PlacemarkDaoImpl per database object, and clearAllTables deletes every row and
 * compacts the file. The remaining overrides name moon_placemark as the only tracked table, list
 * the converters PlacemarkDao needs, and declare no auto-migrations.
 */
package app.dravaza.map;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;

import androidx.room.DatabaseConfiguration;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;

import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import data.PlacemarkDao;
import data.PlacemarkDaoImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Database class for static data (lunar features). */
public final class StaticDatabase_Impl extends StaticDatabase {

	/**
	 * Double-checked locking: the unlocked check skips the lock once the DAO exists, and the
	 * second check inside the lock stops two racing threads from each building one.
	 */
	@Override
	public PlacemarkDao getPlacemarkDao() {
		if (this.placemarkDao != null)
			return this.placemarkDao;
		else {
			synchronized (this) {
				if(this.placemarkDao == null) {
					this.placemarkDao = new PlacemarkDaoImpl (this);
				}
				return this.placemarkDao;
			}
		}
	}
	/**
	 * volatile makes a DAO published by one thread fully visible to others that read it without
	 * the lock.
	 */
	private volatile PlacemarkDao placemarkDao;

	@Override
	@SuppressWarnings({"SynthesizedAccessor", "synthetic-access"})
	protected SupportSQLiteOpenHelper createOpenHelper (@NonNull DatabaseConfiguration configuration)
	{
		// Create OpenHelper
		final RoomOpenHelper _openCallback =
				new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
					@SuppressWarnings("SyntheticAccessor")
					@Override
					public void createAllTables(SupportSQLiteDatabase _db) {
						// patronymic_lon is the only nullable column, matching the nullable Float
						// in Placemark; the column types, defaults and primary key here must match
						// onValidateSchema exactly or opening fails.
						_db.execSQL("CREATE TABLE IF NOT EXISTS `moon_placemark` (`_id` INTEGER NOT NULL, `name` TEXT NOT NULL, `clean_name` TEXT NOT NULL, `approval_dt` TEXT NOT NULL, `origin` TEXT NOT NULL, `text_transform` INTEGER NOT NULL DEFAULT 1, `zoom` REAL NOT NULL DEFAULT 99, `diameter` REAL NOT NULL, `center_lon` REAL NOT NULL, `center_lat` REAL NOT NULL, `code` TEXT NOT NULL, `min_lon` REAL NOT NULL, `max_lon` REAL NOT NULL, `min_lat` REAL NOT NULL, `max_lat` REAL NOT NULL, `link` TEXT NOT NULL, `patronymic_lon` REAL, PRIMARY KEY(`_id`))");
						_db.execSQL("CREATE INDEX IF NOT EXISTS `moon_placemark_center` ON `moon_placemark` (`center_lat`, `center_lon`)");
						_db.execSQL("CREATE INDEX IF NOT EXISTS `moon_placemark_diameter` ON `moon_placemark` (`diameter` DESC)");
						_db.execSQL("CREATE INDEX IF NOT EXISTS `moon_placemark_name` ON `moon_placemark` (`name`)");
						_db.execSQL("CREATE INDEX IF NOT EXISTS `moon_placemark_zoom_code` ON `moon_placemark` (`zoom`, `code`)");
						_db.execSQL("CREATE INDEX IF NOT EXISTS `moon_placemark_zoom_name` ON `moon_placemark` (`zoom` ASC, `name` DESC)");
						_db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
						// Records the schema identity hash that the helper reads back on later
						// opens; it must equal the first hash string passed to RoomOpenHelper
						// below.
						_db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd362b4e1649854a13c0d6ac6e5cbbf88')");
					}

					@SuppressWarnings("SyntheticAccessor")
					@Override
					public void dropAllTables(SupportSQLiteDatabase _db) {
						_db.execSQL("DROP TABLE IF EXISTS `moon_placemark`");
						// mCallbacks may be null when no callbacks were registered, hence the
						// guard before each loop.
						if (mCallbacks != null)
							for (final @SuppressWarnings("rawtypes")
							RoomDatabase.Callback _cb: mCallbacks) {
								_cb.onDestructiveMigration(_db);
							}
					}

					@SuppressWarnings("SyntheticAccessor")
					@Override
					public void onCreate(SupportSQLiteDatabase _db) {
						if (mCallbacks != null)
							for (final @SuppressWarnings("rawtypes")
							RoomDatabase.Callback _cb: mCallbacks) {
								_cb.onCreate(_db);
							}
					}

					@SuppressWarnings("SyntheticAccessor")
					@Override
					public void onOpen(SupportSQLiteDatabase _db) {
						// Keeps the opened database and sets up invalidation tracking before
						// notifying callbacks, so tracking is already in place when callback code
						// runs.
						mDatabase = _db;
						internalInitInvalidationTracker(_db);
						if (mCallbacks != null)
							for (final @SuppressWarnings("rawtypes")
							RoomDatabase.Callback _cb: mCallbacks) {
								_cb.onOpen(_db);
							}
					}

					@Override
					public void onPostMigrate(SupportSQLiteDatabase _db) {
					}

					@Override
					public void onPreMigrate(SupportSQLiteDatabase _db) {
						// Removes full-text-search sync triggers before migrations alter tables.
						DBUtil.dropFtsSyncTriggers(_db);
					}

					@SuppressWarnings("SyntheticAccessor")
					@Override
					public RoomOpenHelper.ValidationResult onValidateSchema(
							SupportSQLiteDatabase _db)
					{
						// Builds the expected schema of all 17 columns. Each Column takes name,
						// type, notNull, primary key position (1 only for _id, 0 elsewhere) and
						// default value; the defaults "1" and "99" must be written exactly as in
						// the CREATE TABLE text.
						final HashMap<String, TableInfo.Column>
								_columnsMoonPlacemark =
								new HashMap<String, TableInfo.Column>(17);
						_columnsMoonPlacemark.put(
								"_id",
								new TableInfo.Column(
										"_id",
										"INTEGER",
										true,
										1,
										null,
										TableInfo.CREATED_FROM_ENTITY));
						_columnsMoonPlacemark.put(
								"name",
								new TableInfo.Column(
										"name",
										"TEXT",
										true,
										0,
										null,
										TableInfo.CREATED_FROM_ENTITY));
						_columnsMoonPlacemark.put(
								"clean_name",
								new TableInfo.Column(
										"clean_name",
										"TEXT",
										true,
										0,
										null,
										TableInfo.CREATED_FROM_ENTITY));
						_columnsMoonPlacemark.put(
								"approval_dt",
								new TableInfo.Column(
										"approval_dt",
										"TEXT",
										true,
										0,
										null,
										TableInfo.CREATED_FROM_ENTITY));
						_columnsMoonPlacemark.put(
								"origin",
								new TableInfo.Column(
										"origin",
										"TEXT",
										true,
										0,
										null,
										TableInfo.CREATED_FROM_ENTITY));
						_columnsMoonPlacemark.put(
								"text_transform",
								new TableInfo.Column(
										"text_transform",
										"INTEGER",
										true,
										0,
										"1",
										TableInfo.CREATED_FROM_ENTITY));
						_columnsMoonPlacemark.put(
								"zoom",
								new TableInfo.Column(
										"zoom",
										"REAL",
										true,
										0,
										"99",
										TableInfo.CREATED_FROM_ENTITY));
						_columnsMoonPlacemark.put(
								"diameter",
								new TableInfo.Column(
										"diameter",
										"REAL",
										true,
										0,
										null,
										TableInfo.CREATED_FROM_ENTITY));
						_columnsMoonPlacemark.put(
								"center_lon",
								new TableInfo.Column(
										"center_lon",
										"REAL",
										true,
										0,
										null,
										TableInfo.CREATED_FROM_ENTITY));
						_columnsMoonPlacemark.put(
								"center_lat",
								new TableInfo.Column(
										"center_lat",
										"REAL",
										true,
										0,
										null,
										TableInfo.CREATED_FROM_ENTITY));
						_columnsMoonPlacemark.put(
								"code",
								new TableInfo.Column(
										"code",
										"TEXT",
										true,
										0,
										null,
										TableInfo.CREATED_FROM_ENTITY));
						_columnsMoonPlacemark.put(
								"min_lon",
								new TableInfo.Column(
										"min_lon",
										"REAL",
										true,
										0,
										null,
										TableInfo.CREATED_FROM_ENTITY));
						_columnsMoonPlacemark.put(
								"max_lon",
								new TableInfo.Column(
										"max_lon",
										"REAL",
										true,
										0,
										null,
										TableInfo.CREATED_FROM_ENTITY));
						_columnsMoonPlacemark.put(
								"min_lat",
								new TableInfo.Column(
										"min_lat",
										"REAL",
										true,
										0,
										null,
										TableInfo.CREATED_FROM_ENTITY));
						_columnsMoonPlacemark.put(
								"max_lat",
								new TableInfo.Column(
										"max_lat",
										"REAL",
										true,
										0,
										null,
										TableInfo.CREATED_FROM_ENTITY));
						_columnsMoonPlacemark.put(
								"link",
								new TableInfo.Column(
										"link",
										"TEXT",
										true,
										0,
										null,
										TableInfo.CREATED_FROM_ENTITY));
						_columnsMoonPlacemark.put(
								"patronymic_lon",
								new TableInfo.Column(
										"patronymic_lon",
										"REAL",
										false,
										0,
										null,
										TableInfo.CREATED_FROM_ENTITY));
						// An empty set, because the expected schema has no foreign keys and the
						// comparison must match what is read from the file.
						final HashSet<TableInfo.ForeignKey>
								_foreignKeysMoonPlacemark =
								new HashSet<TableInfo.ForeignKey>(0);
						final HashSet<TableInfo.Index> _indicesMoonPlacemark =
								new HashSet<TableInfo.Index>(5);
						// Each index gives its columns in order with one sort order per column;
						// for example moon_placemark_zoom_name lists zoom ASC and name DESC, as in
						// its CREATE INDEX statement.
						_indicesMoonPlacemark.add(
								new TableInfo.Index(
										"moon_placemark_center",
										false,
										Arrays.asList("center_lat", "center_lon"),
										Arrays.asList("ASC", "ASC")));
						_indicesMoonPlacemark.add(
								new TableInfo.Index(
										"moon_placemark_diameter",
										false,
										Arrays.asList("diameter"),
										Arrays.asList("DESC")));
						_indicesMoonPlacemark.add(
								new TableInfo.Index(
										"moon_placemark_name",
										false,
										Arrays.asList("name"),
										Arrays.asList("ASC")));
						_indicesMoonPlacemark.add(
								new TableInfo.Index(
										"moon_placemark_zoom_code",
										false,
										Arrays.asList("zoom", "code"),
										Arrays.asList("ASC", "ASC")));
						_indicesMoonPlacemark.add(
								new TableInfo.Index(
										"moon_placemark_zoom_name",
										false,
										Arrays.asList("zoom", "name"),
										Arrays.asList("ASC", "DESC")));
						final TableInfo _infoMoonPlacemark =
								new TableInfo(
										"moon_placemark",
										_columnsMoonPlacemark,
										_foreignKeysMoonPlacemark,
										_indicesMoonPlacemark);
						// Reads the columns, foreign keys and indexes that actually exist in the
						// opened file.
						final TableInfo _existingMoonPlacemark =
								TableInfo.read(
										_db,
										"moon_placemark");
						// Any difference fails validation and makes the open fail; the message
						// prints both schemas to show what differs.
						if (!_infoMoonPlacemark.equals(_existingMoonPlacemark)) {
							return new RoomOpenHelper.ValidationResult(
									false,
									"moon_placemark(app.dravaza.map.Placemark).\n"
											+ " Expected:\n"
											+ _infoMoonPlacemark
											+ "\n"
											+ " Found:\n"
											+ _existingMoonPlacemark);
						}
						return new RoomOpenHelper.ValidationResult(
								true,
								null);
					}
				}, "d362b4e1649854a13c0d6ac6e5cbbf88",
						"a30e87477360450add74fc893087a82d");
		final SupportSQLiteOpenHelper.Configuration _sqliteConfig =
				SupportSQLiteOpenHelper.Configuration
						.builder(configuration.context)
						.name(configuration.name)
						.callback(_openCallback)
						.build();
		// Creating the helper through the factory from the configuration lets the builder choose
		// the SQLite implementation.
		return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
	}

	@Override
	public void clearAllTables() {
		// Throws when called on the main thread, since the delete, checkpoint and VACUUM all
		// block.
		super.assertNotMainThread();
		final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
		try {
			// The delete runs in a transaction and is marked successful only if execSQL does not
			// throw; otherwise endTransaction rolls it back.
			super.beginTransaction();
			_db.execSQL("DELETE FROM `moon_placemark`");
			super.setTransactionSuccessful();
		} finally {
			// Runs whether or not the delete succeeded, so the transaction is always closed before
			// the cleanup that follows.
			super.endTransaction();
			// A full checkpoint writes the write-ahead log back into the main file; the cursor is
			// closed at once because only the side effect matters.
			_db.query("PRAGMA wal_checkpoint(FULL)").close();
			// SQLite cannot VACUUM inside a transaction, so it is skipped when an outer
			// transaction is still open.
			if (!_db.inTransaction()) {
				_db.execSQL("VACUUM");
			}
		}
	}

	@SuppressWarnings("RedundantSuppression")
	@Override
	protected InvalidationTracker createInvalidationTracker() {
		// Both maps are empty because there are no shadow tables or views, leaving moon_placemark
		// as the only table whose changes are tracked.
		final HashMap<String, String> _shadowTablesMap =
				new HashMap<String, String>(0);
		final HashMap<String, Set<String>> _viewTables =
				new HashMap<String, Set<String>>(0);
		return new InvalidationTracker(
				this,
				_shadowTablesMap,
				_viewTables,
				"moon_placemark");
	}

	@SuppressWarnings("RedundantSuppression")
	@NonNull
	@Override
	protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
		// Maps each DAO class to the type converter classes it requires, here only PlacemarkDao.
		final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap =
				new HashMap<Class<?>, List<Class<?>>>();
		_typeConvertersMap.put(
				PlacemarkDao.class,
				PlacemarkDaoImpl.getRequiredConverters());
		return _typeConvertersMap;
	}

	@SuppressWarnings("RedundantSuppression")
	@NonNull
	@Override
	public Set getRequiredAutoMigrationSpecs() {
		// Returns an empty set: no auto-migration specs are required.
		final HashSet<Class<?>> _autoMigrationSpecsSet =
				new HashSet<Class<?>>();
		return _autoMigrationSpecsSet;
	}

	@SuppressWarnings("RedundantSuppression")
	@NonNull
	@Override
	public List getAutoMigrations(
			@NonNull Map autoMigrationSpecsMap) {
		// Returns an empty list: no automatic migrations are defined.
		return new ArrayList<>();
	}
}
