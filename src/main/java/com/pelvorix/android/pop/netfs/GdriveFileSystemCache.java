/*
 * Keeps a local SQLite cache of remote drive listings. One table maps account names to numeric
 * ids, and another holds one row per cached file or folder, keyed by account id and linked to its
 * folder through parent_id. setPath must run before instance(), which opens or creates the
 * database file, builds the tables and hands out one shared object. Until then, or after an open
 * failure, instance() returns an object with no database, on which most methods return 0, null or
 * nothing. Callers turn a name into an id with getServerId, then read and write rows by that id,
 * and updateFiles merges a freshly fetched folder listing into the rows already stored. Paths
 * longer than one character lose a trailing slash before they are stored or looked up.
 */
package com.pelvorix.android.pop.netfs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GdriveFileSystemCache {
	private static final String dbname = "Gdrive_cachedb";

	private static final String COLUMN_ID = "id";
	private static final String COLUMN_SERVER_ID = "server_id";
	private static final String COLUMN_SERVER = "server";
	private static final String COLUMN_PATH = "path";
	private static final String COLUMN_PID = "parent_id";
	private static final String COLUMN_ISDIR = "isdir";
	private static final String COLUMN_HASH = "hash";
	private static final String COLUMN_MTIME = "mtime";
	private static final String COLUMN_SIZE = "size";
	private static final String COLUMN_CHECKTIME = "checktime";
	private static final String COLUMN_DIR_TYPE = "dir_type";
	private static final String COLUMN_PRESENT = "present";
	private static final String COLUMN_URL_ID = "urlid";
	private static final String COLUMN_URL = "url";
	private static final String COLUMN_ETAG = "etag";
	private static final String COLUMN_META_URL = "murl";
	private static final String COLUMN_CONTENT_URL = "curl";
	private static final String COLUMN_ENTRY_ID = "entry_id";
	private static final String COLUMN_THUMB_URL = "thumb_url";
	private static final String COLUMN_WEB_URL = "web_url";

	private static final String COLUMN_DB_VERSION = "dbver";

	private static final String server_table = "server_id";
	private static final String filecache_table = "file_cache";
	/**
	 * Holds a single row with the schema version, written by getDBVersion the first time the
	 * database is created.
	 */
	private static final String version_table = "cachedb_version";

	/**
	 * Stays null when no database could be opened; most public methods test it first and return
	 * early.
	 */
	private SQLiteDatabase db = null;
	/**
	 * The shared object, set only by instance() and reset to null when opening fails so that the
	 * next call tries again.
	 */
	private static GdriveFileSystemCache inst = null;
	/**
	 * Name-to-id cache shared by every instance. getServerId fills it and delServer drops entries,
	 * so a name added by addServer appears here only after its first lookup.
	 */
	private static HashMap<String, Integer> server_ids = new HashMap<String, Integer>();

	private GdriveFileSystemCache() {
	}

	private static String dbpath = null;

	/**
	 * Appends a slash so that dbpath + dbname names a file inside the given directory. This must
	 * be called before the instance() call that is meant to open the database.
	 */
	public static void setPath(String path) {
		dbpath = path + "/";
	}

	private static final int DB_VERSION = 1;

	/**
	 * Reads the stored schema version. On a fresh database the table is empty, so DB_VERSION is
	 * inserted and 0 is returned; later opens read back the stored 1. Any error is printed and
	 * also gives 0.
	 */
	private static int getDBVersion() {
		int version = 0;
		Cursor cursor = null;
		try {
			cursor = inst.db.query(version_table, new String[] { COLUMN_DB_VERSION },
					null, null, null, null, null);
			if (cursor == null || cursor.getCount() == 0) {
				String sql = "INSERT INTO " + version_table + " (" + COLUMN_DB_VERSION + ") values("
						+ DB_VERSION + ")";
				inst.db.execSQL(sql);
				return version;
			}
			cursor.moveToFirst();
			version = cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return version;
	}

	private static void updateDatabase(int v) {

	}

	/**
	 * IF NOT EXISTS lets this run on every open without touching existing rows. The version table
	 * is created before getDBVersion queries it.
	 */
	private static void createFileCacheTables() {
		String sql = "CREATE TABLE IF NOT EXISTS " + server_table + " ("
				+ COLUMN_ID + " INTEGER PRIMARY KEY," + COLUMN_SERVER + " TEXT UNIQUE"
				+ ")";
		inst.db.execSQL(sql);

		// server_id holds an id from the server table, and parent_id holds the id of another row
		// in this same table. No foreign keys are declared, so removing a folder's children is
		// done by hand in deleteEntry.
		sql = "CREATE TABLE IF NOT EXISTS " + filecache_table + " (" 
				+ COLUMN_ID + " INTEGER PRIMARY KEY," 
				+ COLUMN_SERVER_ID + " INTEGER," 
				+ COLUMN_PATH + " TEXT," 
				+ COLUMN_ISDIR + " INTEGER," 
				+ COLUMN_HASH + "  TEXT," 
				+ COLUMN_MTIME + "  INTEGER," 
				+ COLUMN_PID + "  INTEGER," 
				+ COLUMN_CHECKTIME + " INTEGER," 
				+ COLUMN_SIZE + " INTEGER," 
				+ COLUMN_DIR_TYPE + " TEXT,"
				+ COLUMN_PRESENT + " INTEGER,"
				+ COLUMN_URL_ID + " TEXT,"
				+ COLUMN_URL + " TEXT,"
				+ COLUMN_ETAG + " TEXT,"
				+ COLUMN_META_URL + " TEXT,"
				+ COLUMN_CONTENT_URL + " TEXT,"
				+ COLUMN_ENTRY_ID + " TEXT,"
				+ COLUMN_THUMB_URL + " TEXT,"
				+ COLUMN_WEB_URL + " TEXT"
				+ ")";

		inst.db.execSQL(sql);

		sql = "CREATE TABLE IF NOT EXISTS " + version_table + " ("
				+ COLUMN_DB_VERSION + " INTEGER UNIQUE" 
				+ ")";

		inst.db.execSQL(sql);

		int db_version = getDBVersion();
		updateDatabase(db_version);
	}

	/**
	 * Synchronized so that two threads cannot both open the database file; once inst is set, every
	 * call returns the same object.
	 */
	public synchronized static GdriveFileSystemCache instance() {
		if (inst == null) {
			// With no path set, the object is not stored, so a later call after setPath still
			// opens the real database.
			if (dbpath == null)
				return new GdriveFileSystemCache();
			try {
				File dir = new File(dbpath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				inst = new GdriveFileSystemCache();
				inst.db = SQLiteDatabase.openOrCreateDatabase(dbpath + dbname,
						null);
				// If the first open gives no database, the file is deleted and opened once more; a
				// second failure leaves inst null and returns null.
				if(inst.db == null) {
					new File(dbpath + dbname).delete();
					inst.db = SQLiteDatabase.openOrCreateDatabase(dbpath + dbname, null);
					if(inst.db == null) {
						inst = null;
						return inst;
					}
				}
				createFileCacheTables();

			} catch (SQLiteDiskIOException e) {
				if(inst.db != null) {
					inst.db.close();
					inst.db = null;
				}
				inst = null;
				new File(dbpath + dbname).delete();
				e.printStackTrace();
				return new GdriveFileSystemCache();
			} catch (Exception e) {
				if(inst.db != null) {
					inst.db.close();
					inst.db = null;
				}
				inst = null;
				e.printStackTrace();
				return new GdriveFileSystemCache();
			}

		}
		return inst;

	}

	// Value bound to a query parameter; null is matched as an empty string
	private String qstring(String str) {
		if (str == null)
			return "";
		return str;
	}

	/**
	 * Deletes the account's row and then every cached file row carrying its id. An unknown name
	 * (id 0) does nothing. The name's cached id is forgotten, so getServerId gives 0 again.
	 */
	public void delServer(String name) {
		if (db == null)
			return;
		int id = getServerId(name);
		if (id == 0)
			return;
		try {
			String sql = "DELETE FROM " + server_table + " WHERE " + COLUMN_ID
					+ "=" + id;
			db.execSQL(sql);

			sql = "DELETE FROM " + filecache_table + " WHERE "
					+ COLUMN_SERVER_ID + "=" + id;
			db.execSQL(sql);
			synchronized (server_ids) {
				server_ids.remove(name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The server column is UNIQUE, so adding a name a second time fails inside SQLite. The
	 * exception is printed, and the existing row keeps its id.
	 */
	public void addServer(String name) {
		if (db == null)
			return;
		try {
			String sql = "INSERT INTO " + server_table + " (" + COLUMN_SERVER
					+ ") values(?)";
			db.execSQL(sql, new Object[] { name });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the account's row id, or 0 when the name is not stored or the query fails. Found ids
	 * are cached in server_ids, so later calls skip the database.
	 */
	public int getServerId(String name) {
		if (db == null)
			return 0;
		// The map is read without a lock, while writes are made inside synchronized blocks.
		Integer server_id = server_ids.get(name);
		if (server_id == null) {
			Cursor cursor = null;
			try {
				cursor = db
						.query(server_table, new String[] { COLUMN_ID },
								COLUMN_SERVER + "=?", new String[] { qstring(name) }, null, null,
								null);
				// Unknown names are not cached, so each later lookup queries the table again.
				if (cursor == null || cursor.getCount() == 0) {
					return 0;
				}
				cursor.moveToFirst();
				server_id = cursor.getInt(0);
				synchronized (server_ids) {
					server_ids.put(name, server_id);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return server_id;
	}

	/**
	 * Returns the id of a row whose path matches, or 0. For example, "/docs/" is looked up as
	 * "/docs", while "/" stays as it is because of the length check.
	 */
	public int getPathId(int server_id, String path) {
		if (db == null)
			return 0;
		if (path.length() > 1 && path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		path = qstring(path);
		Cursor cursor = null;
		try {
			cursor = db.query(filecache_table, new String[] { COLUMN_ID },
					COLUMN_SERVER_ID + "=" + server_id + " AND " + COLUMN_PATH
					+ "=?", new String[] { path }, null, null, null);
			if (cursor == null || cursor.getCount() == 0) {
				return 0;
			}
			cursor.moveToFirst();
			return cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * One file_cache row held as public fields. addFile does not write the generated id back, so
	 * an entry keeps id 0 until it is read again through listFile or getFile.
	 */
	public static class GdriveFileCacheEntry {
		public int id = 0;
		public int serverId = 0;
		public int parentId = 0;
		public String path = null;
		public int isDir = 0;
		public String hash = null;
		public int mtime = 0;
		public int size = 0;
		public int checktime = 0;
		public int dir_type = 0;
		public int present = 0;
		/**
		 * These fields default to an empty string rather than null, so the equals calls in
		 * updateFiles can be made on a newly built entry.
		 */
		public String url_id = "";
		public String url = "";
		public String etag = "";
		public String murl = "";
		public String curl = "";
		public String entry_id = "";
		public String thumb_url = "";
		public String web_url = "";
	}

	/**
	 * Inserts a new row without checking for an existing one. Adding the same server and path
	 * twice stores two rows, and getPathId then returns the id of one of them.
	 */
	public void addFile(GdriveFileCacheEntry entry) {
		if (db == null)
			return;
		if (entry == null)
			return;
		if (entry.path == null)
			return;
		// The trailing slash is removed from the caller's own entry object, not from a copy.
		if (entry.path.length() > 1 && entry.path.endsWith("/")) {
			entry.path = entry.path.substring(0, entry.path.length() - 1);
		}
		try {
			// The 18 placeholders are bound in the order of the Object array below, which puts url
			// before present. Both lists must stay in step.
			String sql = "INSERT INTO "
					+ filecache_table
					+ " ("
					+ COLUMN_SERVER_ID
					+ ","
					+ COLUMN_PATH
					+ ","
					+ COLUMN_ISDIR
					+ ","
					+ COLUMN_HASH
					+ ","
					+ COLUMN_MTIME
					+ ","
					+ COLUMN_SIZE
					+ ","
					+ COLUMN_PID
					+ ","
					+ COLUMN_CHECKTIME
					+ ","
					+ COLUMN_DIR_TYPE
					+ "," 
					+ COLUMN_URL
					+ "," 
					+ COLUMN_PRESENT
					+ "," 
					+ COLUMN_URL_ID
					+ "," 
					+ COLUMN_ETAG
					+ "," 
					+ COLUMN_META_URL
					+ "," 
					+ COLUMN_CONTENT_URL
					+ "," 
					+ COLUMN_ENTRY_ID
					+ "," 
					+ COLUMN_THUMB_URL
					+ "," 
					+ COLUMN_WEB_URL
					+ ") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			db.execSQL(
					sql,
					new Object[] {
							entry.serverId,
							entry.path,
							entry.isDir,
							entry.hash,
							entry.mtime,
							entry.size,
							entry.parentId,
							entry.checktime,
							entry.dir_type,
							entry.url,
							entry.present,
							entry.url_id,
							entry.etag,
							entry.murl,
							entry.curl,
							entry.entry_id,
							entry.thumb_url,
							entry.web_url});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a folder's direct children keyed by path, or null when there are none or the query
	 * fails. Callers must test for null rather than for an empty map.
	 */
	public HashMap<String, GdriveFileCacheEntry> listFile(int serverid,
			int parentId) {
		if (db == null)
			return null;
		Cursor cursor = null;
		try {
			cursor = db.query(filecache_table, new String[] {
					COLUMN_ID,
					COLUMN_PATH,
					COLUMN_ISDIR,
					COLUMN_HASH,
					COLUMN_MTIME,
					COLUMN_SIZE,
					COLUMN_CHECKTIME,
					COLUMN_DIR_TYPE,
					COLUMN_URL,
					COLUMN_PRESENT,
					COLUMN_URL_ID,
					COLUMN_ETAG,
					COLUMN_META_URL,
					COLUMN_CONTENT_URL,
					COLUMN_ENTRY_ID,
					COLUMN_THUMB_URL,
					COLUMN_WEB_URL
			}, COLUMN_SERVER_ID + "=" + serverid + " AND " + COLUMN_PID + "="
					+ parentId, null, null, null, null);
			if (cursor == null || cursor.getCount() == 0) {
				return null;
			}
			HashMap<String, GdriveFileCacheEntry> files = new HashMap<String, GdriveFileCacheEntry>();
			boolean hasnext = cursor.moveToFirst();
			while (hasnext) {
				GdriveFileCacheEntry entry = new GdriveFileCacheEntry();
				entry.id = cursor.getInt(0);
				entry.serverId = serverid;
				entry.parentId = parentId;
				entry.path = cursor.getString(1);
				entry.isDir = cursor.getInt(2);
				entry.hash = cursor.getString(3);
				entry.mtime = cursor.getInt(4);
				entry.size = cursor.getInt(5);
				entry.checktime = cursor.getInt(6);
				entry.dir_type = cursor.getInt(7);
				entry.url = cursor.getString(8);
				entry.present = cursor.getInt(9);
				entry.url_id = cursor.getString(10);
				entry.etag = cursor.getString(11);
				entry.murl = cursor.getString(12);
				entry.curl = cursor.getString(13);
				entry.entry_id = cursor.getString(14);
				entry.thumb_url = cursor.getString(15);
				entry.web_url = cursor.getString(16);
				// Rows that share a path collapse into one entry, and the row read last wins.
				files.put(entry.path, entry);
				hasnext = cursor.moveToNext();
			}
			return files;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Rewrites a stored row, found by entry.serverId and entry.id, so entry.id must hold a real
	 * row id, as updateFiles sets it from the old entry. isDir is not written, so a change between
	 * file and folder needs a delete and a fresh add.
	 */
	public void udpateFile(GdriveFileCacheEntry entry) {
		if (db == null) {
			return;
		}
		if (entry == null)
			return;
		if (entry.path == null)
			return;
		if (entry.path.length() > 1 && entry.path.endsWith("/")) {
			entry.path = entry.path.substring(0, entry.path.length() - 1);
		}
		try {
			String sql = "UPDATE "
					+ filecache_table
					+ " SET "
					+ COLUMN_MTIME
					+ "=?,"
					+ COLUMN_SIZE
					+ "=?,"
					+ COLUMN_HASH
					+ "=?,"
					+ COLUMN_CHECKTIME
					+ "=?,"
					+ COLUMN_PID
					+ "=?,"
					+ COLUMN_PATH
					+ "=?,"
					+ COLUMN_URL
					+ "=?,"
					+ COLUMN_DIR_TYPE
					+ "=?,"
					+ COLUMN_PRESENT
					+ "=?,"
					+ COLUMN_URL_ID
					+ "=?,"
					+ COLUMN_ETAG
					+ "=?,"
					+ COLUMN_META_URL
					+ "=?," 
					+ COLUMN_CONTENT_URL
					+ "=?," 
					+ COLUMN_ENTRY_ID
					+ "=?," 
					+ COLUMN_THUMB_URL
					+ "=?," 
					+ COLUMN_WEB_URL
					+ "=?"
					+ " WHERE " + COLUMN_SERVER_ID + "=" + entry.serverId
					+ " AND " + COLUMN_ID + "=" + entry.id;

			db.execSQL(
					sql,
					new Object[] {
							entry.mtime,
							entry.size,
							entry.hash,
							entry.checktime,
							entry.parentId,
							entry.path,
							entry.url,
							entry.dir_type,
							entry.present,
							entry.url_id,
							entry.etag,
							entry.murl,
							entry.curl,
							entry.entry_id,
							entry.thumb_url,
							entry.web_url});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads one row by its id. The returned entry takes its id and serverId from the arguments
	 * rather than from the row.
	 */
	public GdriveFileCacheEntry getFile(int serverid, int pathid) {
		if (db == null)
			return null;
		Cursor cursor = null;
		try {
			cursor = db.query(filecache_table, new String[] {
					COLUMN_PATH,
					COLUMN_PID,
					COLUMN_ISDIR,
					COLUMN_HASH,
					COLUMN_MTIME,
					COLUMN_SIZE,
					COLUMN_CHECKTIME,
					COLUMN_DIR_TYPE,
					COLUMN_URL,
					COLUMN_PRESENT,
					COLUMN_URL_ID,
					COLUMN_ETAG,
					COLUMN_META_URL,
					COLUMN_CONTENT_URL,
					COLUMN_ENTRY_ID,
					COLUMN_THUMB_URL,
					COLUMN_WEB_URL
			}, COLUMN_SERVER_ID + "=" + serverid + " AND " + COLUMN_ID + "="
					+ pathid, null, null, null, null);
			if (cursor == null || cursor.getCount() == 0) {
				return null;
			}
			boolean hasnext = cursor.moveToFirst();
			if (!hasnext) {
				return null;
			}
			GdriveFileCacheEntry entry = new GdriveFileCacheEntry();
			entry.id = pathid;
			entry.serverId = serverid;
			entry.path = cursor.getString(0);
			entry.parentId = cursor.getInt(1);
			entry.isDir = cursor.getInt(2);
			entry.hash = cursor.getString(3);
			entry.mtime = cursor.getInt(4);
			entry.size = cursor.getInt(5);
			entry.checktime = cursor.getInt(6);
			entry.dir_type = cursor.getInt(7);
			entry.url = cursor.getString(8);
			entry.present = cursor.getInt(9);
			entry.url_id = cursor.getString(10);
			entry.etag = cursor.getString(11);
			entry.murl = cursor.getString(12);
			entry.curl = cursor.getString(13);
			entry.entry_id = cursor.getString(14);
			entry.thumb_url = cursor.getString(15);
			entry.web_url = cursor.getString(16);
			return entry;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * Loads a row by its trimmed path. The returned entry's path is the trimmed argument, which
	 * equals the stored value because the query matches on it.
	 */
	public GdriveFileCacheEntry getFile(int serverid, String path) {
		if (db == null)
			return null;
		if (path.length() > 1 && path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		Cursor cursor = null;
		try {
			cursor = db.query(filecache_table, new String[] {
					COLUMN_ID,
					COLUMN_PID,
					COLUMN_ISDIR,
					COLUMN_HASH,
					COLUMN_MTIME,
					COLUMN_SIZE,
					COLUMN_CHECKTIME,
					COLUMN_DIR_TYPE,
					COLUMN_URL,
					COLUMN_PRESENT,
					COLUMN_URL_ID,
					COLUMN_ETAG,
					COLUMN_META_URL,
					COLUMN_CONTENT_URL,
					COLUMN_ENTRY_ID,
					COLUMN_THUMB_URL,
					COLUMN_WEB_URL
			}, COLUMN_SERVER_ID + "=" + serverid + " AND " + COLUMN_PATH + "=?",
					new String[] { qstring(path) }, null, null, null);
			if (cursor == null || cursor.getCount() == 0) {
				return null;
			}
			boolean hasnext = cursor.moveToFirst();
			if (!hasnext) {
				return null;
			}
			GdriveFileCacheEntry entry = new GdriveFileCacheEntry();
			entry.id = cursor.getInt(0);
			entry.serverId = serverid;
			entry.path = path;
			entry.parentId = cursor.getInt(1);
			entry.isDir = cursor.getInt(2);
			entry.hash = cursor.getString(3);
			entry.mtime = cursor.getInt(4);
			entry.size = cursor.getInt(5);
			entry.checktime = cursor.getInt(6);
			entry.dir_type = cursor.getInt(7);
			entry.url = cursor.getString(8);
			entry.present = cursor.getInt(9);
			entry.url_id = cursor.getString(10);
			entry.etag = cursor.getString(11);
			entry.murl = cursor.getString(12);
			entry.curl = cursor.getString(13);
			entry.entry_id = cursor.getString(14);
			entry.thumb_url = cursor.getString(15);
			entry.web_url = cursor.getString(16);
			return entry;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Removes an entry and, for a folder, its whole subtree. top decides whether the entry's own
	 * row is deleted. In recursion its row was already removed by the parent_id delete of the
	 * level above.
	 */
	public void deleteEntry(int serverid, GdriveFileCacheEntry entry,
			boolean top) {
		if (top) {
			String sql = "DELETE FROM " + filecache_table + " WHERE "
					+ COLUMN_SERVER_ID + "=" + serverid + " AND " + COLUMN_ID
					+ "=" + entry.id;
			db.execSQL(sql);
		}
		// Files have no children, so only folders (isDir 1) go on to clear their children.
		if (entry.isDir != 1)
			return;
		// The children are listed before they are deleted, because once the rows are gone their
		// ids, needed to go down into subfolders, can no longer be read.
		HashMap<String, GdriveFileCacheEntry> subs = listFile(serverid,
				entry.id);

		String sql = "DELETE FROM " + filecache_table + " WHERE "
				+ COLUMN_SERVER_ID + "=" + serverid + " AND " + COLUMN_PID
				+ "=" + entry.id;
		db.execSQL(sql);

		if (subs == null)
			return;
		Iterator<Map.Entry<String, GdriveFileCacheEntry>> iterator = subs
				.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, GdriveFileCacheEntry> mapEntry = iterator.next();
			GdriveFileCacheEntry child = mapEntry.getValue();
			// Only subfolders recurse. File children were already removed by the parent_id delete
			// above.
			if (child.isDir == 1) {
				deleteEntry(serverid, child, false);
			}
		}

	}

	/**
	 * Deletes the row at this path, together with its subtree when it is a folder. Nothing happens
	 * when the path is not cached.
	 */
	public void deleteFile(int serverid, String path) {
		GdriveFileCacheEntry entry = getFile(serverid, path);
		if (entry == null)
			return;
		deleteEntry(serverid, entry, true);
	}

	/**
	 * Merges a fresh listing of one folder into the stored rows. old holds the stored children by
	 * path and is emptied of every path found in newEntries. What is left afterwards is stale and
	 * gets deleted unless append is set.
	 */
	public void updateFiles(int serverid, int parentid,
			HashMap<String, GdriveFileCacheEntry> old,
			HashMap<String, GdriveFileCacheEntry> newEntries, boolean append) {
		if (newEntries != null) {
			Iterator<Map.Entry<String, GdriveFileCacheEntry>> iterator = newEntries
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, GdriveFileCacheEntry> mapEntry = iterator.next();
				String path = mapEntry.getKey();
				GdriveFileCacheEntry entry = mapEntry.getValue();
				// Each new entry is stamped with this folder's server and parent ids before it is
				// stored, which changes the caller's objects.
				entry.serverId = serverid;
				entry.parentId = parentid;

				GdriveFileCacheEntry oe = null;
				if (old != null)
					oe = old.get(path);
				if (oe == null) {
					addFile(entry);
				} else {
					// A path that turned from file into folder, or the reverse, is deleted with
					// its subtree and added again. For example, a stored folder "/a" with
					// children, listed now as a file, loses the children and gets a new file row.
					if (oe.isDir != entry.isDir) {
						deleteEntry(oe.serverId, oe, true);
						addFile(entry);
					} else {
						// hash, etag and checktime are not compared, so a change in only those
						// fields leaves the stored row as it was.
						if (entry.size != oe.size
								|| !entry.url_id.equals(oe.url_id)
								|| !entry.url.equals(oe.url)
								|| !entry.entry_id.equals(oe.entry_id)
								|| !entry.murl.equals(oe.murl)
								|| !entry.curl.equals(oe.curl)
								|| !entry.web_url.equals(oe.web_url)
								|| !entry.thumb_url.equals(oe.thumb_url)
								|| entry.present != oe.present 
								|| entry.dir_type != oe.dir_type
								|| entry.mtime != oe.mtime) {
							// The stored row id is copied over because udpateFile selects the row
							// by id.
							entry.id = oe.id;
							udpateFile(entry);
						}
					}
					// old is non-null here because oe was found in it. Removing the path marks it
					// as still present, so the cleanup below keeps it.
					old.remove(path);
				}
			}
		}
		// With append set, rows missing from newEntries survive. This suits a listing fetched in
		// parts, where later parts add to earlier ones.
		if (old != null && !append) {
			Iterator<Map.Entry<String, GdriveFileCacheEntry>> iterator = old
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, GdriveFileCacheEntry> mapEntry = iterator.next();
				GdriveFileCacheEntry entry = mapEntry.getValue();
				deleteEntry(entry.serverId, entry, true);
			}
		}
	}

	/**
	 * Reads the folder's stored children into a fresh map and passes it to the five-argument
	 * updateFiles. If that read fails, nothing is changed.
	 */
	public void updateFiles(int serverid, int parentid,
			HashMap<String, GdriveFileCacheEntry> entries, boolean append) {
		if (db == null)
			return;
		HashMap<String, GdriveFileCacheEntry> old = new HashMap<String, GdriveFileCacheEntry>();
		Cursor cursor = null;
		try {
			cursor = db.query(filecache_table, new String[] {
					COLUMN_ID,
					COLUMN_PATH,
					COLUMN_ISDIR,
					COLUMN_HASH,
					COLUMN_MTIME,
					COLUMN_SIZE,
					COLUMN_CHECKTIME,
					COLUMN_DIR_TYPE,
					COLUMN_URL,
					COLUMN_PRESENT,
					COLUMN_URL_ID,
					COLUMN_ETAG,
					COLUMN_META_URL,
					COLUMN_CONTENT_URL,
					COLUMN_ENTRY_ID,
					COLUMN_THUMB_URL,
					COLUMN_WEB_URL
			}, COLUMN_SERVER_ID + "=" + serverid + " AND " + COLUMN_PID + "="
					+ parentid, null, null, null, null);
			// An empty folder leaves old empty, so every entry in entries is inserted as new.
			if (cursor != null && cursor.getCount() != 0) {
				boolean hasnext = cursor.moveToFirst();
				while (hasnext) {
					GdriveFileCacheEntry entry = new GdriveFileCacheEntry();
					entry.id = cursor.getInt(0);
					entry.serverId = serverid;
					entry.parentId = parentid;
					entry.path = cursor.getString(1);
					entry.isDir = cursor.getInt(2);
					entry.hash = cursor.getString(3);
					entry.mtime = cursor.getInt(4);
					entry.size = cursor.getInt(5);
					entry.checktime = cursor.getInt(6);
					entry.dir_type = cursor.getInt(7);
					entry.url = cursor.getString(8);
					entry.present = cursor.getInt(9);
					entry.url_id = cursor.getString(10);
					entry.etag = cursor.getString(11);
					entry.murl = cursor.getString(12);
					entry.curl = cursor.getString(13);
					entry.entry_id = cursor.getString(14);
					entry.thumb_url = cursor.getString(15);
					entry.web_url = cursor.getString(16);
					old.put(entry.path, entry);
					hasnext = cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		updateFiles(serverid, parentid, old, entries, append);
	}
	
	/**
	 * Counts the rows under parentId that match the SQL filter, across all depths. It recurses
	 * into each matching row. For example, folder 5 holding folders 7 and 8, with 7 holding folder
	 * 9, gives 2 + (1 + 0) + 0 = 3 for countSubFolders.
	 */
	public int countSubsNumber(int serverid, int parentId, String filter) {
		Cursor cursor = null;
		try {
			cursor = db.query(filecache_table, new String[] {COLUMN_ID},
					COLUMN_SERVER_ID + "=" + serverid + " AND " + filter + " AND " + 
					COLUMN_PID + "=" + parentId,
					null, null, null, null);
			if (cursor == null || cursor.getCount() == 0) {
				return 0;
			}
			int count = 0;
			boolean hasnext = cursor.moveToFirst();
			while (hasnext) {
				count += countSubsNumber(serverid, cursor.getInt(0), filter);
				hasnext = cursor.moveToNext();
			}
			// The rows at this level are added after their descendants' counts.
			count += cursor.getCount();
			return count;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	public int countSubFolders(int serverid, int parentId) {
		return countSubsNumber(serverid, parentId, COLUMN_ISDIR + "=1");
	}
	
	/**
	 * The isdir=0 filter is also applied when the search goes down, so only rows that match it are
	 * searched for children.
	 */
	public int countSubFiles(int serverid, int parentId) {
		return countSubsNumber(serverid, parentId, COLUMN_ISDIR + "=0");
	}

}
