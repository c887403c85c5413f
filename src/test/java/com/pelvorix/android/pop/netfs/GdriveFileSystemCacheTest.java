/*
 * Tests each job of the cache against a real database: accounts, storing and rewriting an entry,
 * path normalizing, unknown lookups, child listing, merging a fetched listing, subtree deletes and
 * counts. All tests share one database file and one static cache, so each test makes its own named
 * account and only looks at rows under it.
 */
package com.pelvorix.android.pop.netfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.pelvorix.android.pop.netfs.GdriveFileSystemCache.GdriveFileCacheEntry;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs of the cache on one database under target/, each test with an account of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class GdriveFileSystemCacheTest {
	/**
	 * The nanoTime suffix gives each run a fresh directory, so rows left by an earlier run cannot
	 * change ids or counts.
	 */
	private static final String DIR = "target/cache-" + System.nanoTime();
	private static GdriveFileSystemCache cache;

	@Before
	public void open() {
		GdriveFileSystemCache.setPath(DIR);
		cache = GdriveFileSystemCache.instance();
	}

	private static int account(String name) {
		cache.addServer(name);
		return cache.getServerId(name);
	}

	private static GdriveFileCacheEntry entry(int server, int parent, String path, int isDir) {
		GdriveFileCacheEntry e = new GdriveFileCacheEntry();
		e.serverId = server;
		e.parentId = parent;
		e.path = path;
		e.isDir = isDir;
		return e;
	}

	private static int add(int server, int parent, String path, int isDir) {
		cache.addFile(entry(server, parent, path, isDir));
		return cache.getPathId(server, path);
	}

	/**
	 * Joins every field into one string so a single assertEquals compares the whole row and shows
	 * any column that differs.
	 */
	private static String fields(GdriveFileCacheEntry e) {
		return e.id + " " + e.serverId + " " + e.parentId + " " + e.path + " " + e.isDir + " "
				+ e.hash + " " + e.mtime + " " + e.size + " " + e.checktime + " " + e.dir_type + " "
				+ e.present + " " + e.url_id + " " + e.url + " " + e.etag + " " + e.murl + " "
				+ e.curl + " " + e.entry_id + " " + e.thumb_url + " " + e.web_url;
	}

	/**
	 * Builds the map that updateFiles takes, keyed by each entry's path; a repeated path keeps the
	 * last entry.
	 */
	private static HashMap<String, GdriveFileCacheEntry> listing(GdriveFileCacheEntry... entries) {
		HashMap<String, GdriveFileCacheEntry> map = new HashMap<String, GdriveFileCacheEntry>();
		for (GdriveFileCacheEntry e : entries)
			map.put(e.path, e);
		return map;
	}

	@Test
	public void accountsGetIdsAndDeleteTakesTheirRows() {
		int id = account("accounts");
		assertNotEquals(0, id);
		// An unknown account gives id 0, and a second addServer of the same name keeps the first
		// id instead of adding a row.
		assertEquals(0, cache.getServerId("nobody"));
		cache.addServer("accounts");
		assertEquals(id, cache.getServerId("accounts"));
		int other = account("accounts-other");
		add(id, 0, "/mine", 0);
		int kept = add(other, 0, "/theirs", 0);

		// Deleting an account removes its file rows too, while the other account's row keeps its
		// id.
		cache.delServer("accounts");
		assertEquals(0, cache.getServerId("accounts"));
		assertEquals(0, cache.getPathId(id, "/mine"));
		assertEquals(kept, cache.getPathId(other, "/theirs"));
	}

	@Test
	public void entryIsStoredReadAndRewritten() {
		int s = account("entry");
		GdriveFileCacheEntry e = entry(s, 7, "/doc.txt", 0);
		e.hash = "hash";
		e.mtime = 11;
		e.size = 12;
		e.checktime = 13;
		e.dir_type = 14;
		e.present = 15;
		e.url_id = "url_id";
		e.url = "url";
		e.etag = "etag";
		e.murl = "murl";
		e.curl = "curl";
		e.entry_id = "entry_id";
		e.thumb_url = "thumb_url";
		e.web_url = "web_url";
		cache.addFile(e);
		// The id is read back from the database so that fields(e) can be compared with the stored
		// row, id included.
		e.id = cache.getPathId(s, "/doc.txt");
		assertNotEquals(0, e.id);
		assertEquals(fields(e), fields(cache.getFile(s, e.id)));
		assertEquals(fields(e), fields(cache.getFile(s, "/doc.txt")));

		e.path = "/renamed.txt";
		e.size = 99;
		e.web_url = "moved";
		// udpateFile rewrites the row with this id, path included, so the new path now finds the
		// same id.
		cache.udpateFile(e);
		assertEquals(fields(e), fields(cache.getFile(s, e.id)));
		assertEquals(e.id, cache.getPathId(s, "/renamed.txt"));
	}

	@Test
	public void trailingSlashIsDroppedButRootStays() {
		int s = account("slash");
		// A path stored with a trailing slash is kept as /dir, and both spellings find the same
		// row; the root / is not cut down by this rule.
		cache.addFile(entry(s, 0, "/dir/", 1));
		int id = cache.getPathId(s, "/dir/");
		assertNotEquals(0, id);
		assertEquals(id, cache.getPathId(s, "/dir"));
		assertEquals("/dir", cache.getFile(s, id).path);
		assertEquals(id, cache.getFile(s, "/dir/").id);

		int root = add(s, 0, "/", 1);
		assertNotEquals(0, root);
		assertEquals("/", cache.getFile(s, root).path);
	}

	@Test
	public void unknownPathFindsNothingAndDeletesNothing() {
		int s = account("unknown");
		int dir = add(s, 0, "/d", 1);
		add(s, dir, "/d/f", 0);
		assertEquals(0, cache.getPathId(s, "/nope"));
		assertNull(cache.getFile(s, "/nope"));
		// An id 1000 past a real one finds no row, and deleting an unknown path must leave both
		// counts at 1.
		assertNull(cache.getFile(s, dir + 1000));
		cache.deleteFile(s, "/nope");
		assertEquals(1, cache.countSubFolders(s, 0));
		assertEquals(1, cache.countSubFiles(s, dir));
	}

	@Test
	public void listFileGivesChildrenByPath() {
		int s = account("list");
		int dir = add(s, 0, "/l", 1);
		int a = add(s, dir, "/l/a", 0);
		int b = add(s, dir, "/l/b", 1);
		HashMap<String, GdriveFileCacheEntry> files = cache.listFile(s, dir);
		assertEquals(2, files.size());
		assertEquals(a, files.get("/l/a").id);
		assertEquals(b, files.get("/l/b").id);
		assertEquals(1, files.get("/l/b").isDir);
		// A folder with no children gives null, not an empty map.
		assertNull(cache.listFile(s, b));
	}

	@Test
	public void updateFilesInsertsRewritesAndDeletes() {
		int s = account("merge");
		int dir = add(s, 0, "/m", 1);
		int keep = add(s, dir, "/m/keep", 0);
		int change = add(s, dir, "/m/change", 0);
		int gone = add(s, dir, "/m/gone", 1);
		add(s, gone, "/m/gone/inner", 0);

		GdriveFileCacheEntry changed = entry(0, 0, "/m/change", 0);
		changed.size = 5;
		// With false, the call makes dir's children match the listing: keep and change keep their
		// ids, change takes the new size, new gets a row, and gone goes with everything under it.
		cache.updateFiles(s, dir, listing(entry(0, 0, "/m/keep", 0), changed,
				entry(0, 0, "/m/new", 0)), false);

		HashMap<String, GdriveFileCacheEntry> files = cache.listFile(s, dir);
		assertEquals(3, files.size());
		assertEquals(keep, files.get("/m/keep").id);
		assertEquals(change, files.get("/m/change").id);
		assertEquals(5, files.get("/m/change").size);
		assertNotEquals(0, cache.getPathId(s, "/m/new"));
		assertEquals(0, cache.getPathId(s, "/m/gone"));
		assertEquals(0, cache.getPathId(s, "/m/gone/inner"));

		// With true the call only adds, so the three existing children stay and other makes four.
		cache.updateFiles(s, dir, listing(entry(0, 0, "/m/other", 0)), true);
		assertEquals(4, cache.listFile(s, dir).size());
	}

	@Test
	public void updateFilesReplacesAPathThatChangedKind() {
		int s = account("kind");
		int dir = add(s, 0, "/k", 1);
		int x = add(s, dir, "/k/x", 1);
		add(s, x, "/k/x/inner", 0);

		// x turns from folder to file, so its row becomes a file and the rows under it are
		// dropped.
		cache.updateFiles(s, dir, listing(entry(0, 0, "/k/x", 0)), false);
		assertEquals(0, cache.getFile(s, "/k/x").isDir);
		assertEquals(0, cache.getPathId(s, "/k/x/inner"));
	}

	@Test
	public void updateFilesIgnoresHashEtagAndChecktime() {
		int s = account("hash");
		int dir = add(s, 0, "/h", 1);
		GdriveFileCacheEntry old = entry(s, dir, "/h/f", 0);
		old.hash = "old";
		cache.addFile(old);

		GdriveFileCacheEntry fresh = entry(0, 0, "/h/f", 0);
		fresh.hash = "new";
		fresh.etag = "new";
		fresh.checktime = 9;
		// The merge leaves hash, etag and checktime as stored: hash stays old, and etag and
		// checktime are not taken from fresh.
		cache.updateFiles(s, dir, listing(fresh), false);
		GdriveFileCacheEntry stored = cache.getFile(s, "/h/f");
		assertEquals("old", stored.hash);
		assertEquals("", stored.etag);
		assertEquals(0, stored.checktime);
	}

	@Test
	public void deleteFileTakesTheWholeSubtree() {
		int s = account("delete");
		int top = add(s, 0, "/d", 1);
		int a = add(s, top, "/d/a", 1);
		int b = add(s, a, "/d/a/b", 1);
		add(s, b, "/d/a/b/f", 0);
		int sibling = add(s, 0, "/e", 0);

		// Deleting /d must reach three levels down, while /e, a sibling at the root, keeps its id.
		cache.deleteFile(s, "/d");
		for (String path : new String[] { "/d", "/d/a", "/d/a/b", "/d/a/b/f" })
			assertEquals(path, 0, cache.getPathId(s, path));
		assertEquals(sibling, cache.getPathId(s, "/e"));
	}

	@Test
	public void countsFoldersAtEveryDepthAndDirectFiles() {
		int s = account("count");
		int top = add(s, 0, "/c", 1);
		for (int i = 0; i < 2; i++) {
			int sub = add(s, top, "/c/" + i, 1);
			for (int j = 0; j < 3; j++)
				add(s, sub, "/c/" + i + "/" + j, 1);
			add(s, sub, "/c/" + i + "/file", 0);
		}
		add(s, top, "/c/f1", 0);
		add(s, top, "/c/f2", 0);

		// Folders count at every depth: 2 direct ones plus 3 under each gives 8. Files count only
		// directly in top, so the two /c/i/file entries are left out of the 2.
		assertEquals(8, cache.countSubFolders(s, top));
		assertEquals(2, cache.countSubFiles(s, top));
	}
}
