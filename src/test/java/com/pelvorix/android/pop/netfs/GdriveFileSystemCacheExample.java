/*
 * Walks one account through the cache and prints each result: register the account, add a folder,
 * merge a listing into it, list and count, delete the folder, then drop the account. setPath comes
 * before instance() so the cache opens its database in the app's files directory.
 */
package com.pelvorix.android.pop.netfs;

import com.pelvorix.android.pop.netfs.GdriveFileSystemCache.GdriveFileCacheEntry;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An example, not a test: uses the cache as an app would and prints what each call gives.
 * Robolectric is only its Android host. Run it with
 * mvn -B -q test -Dtest=GdriveFileSystemCacheExample
 */
@RunWith(RobolectricTestRunner.class)
public class GdriveFileSystemCacheExample {
	@Test
	public void run() {
		GdriveFileSystemCache.setPath(RuntimeEnvironment.getApplication().getFilesDir().getPath());
		GdriveFileSystemCache cache = GdriveFileSystemCache.instance();

		cache.addServer("someone@example.com");
		int serverid = cache.getServerId("someone@example.com");
		System.out.println("account id: " + serverid);

		GdriveFileCacheEntry folder = entry("/Photos", 1, 0);
		folder.serverId = serverid;
		cache.addFile(folder);
		int photos = cache.getPathId(serverid, "/Photos");
		System.out.println("folder /Photos has id " + photos);

		HashMap<String, GdriveFileCacheEntry> listing = new HashMap<String, GdriveFileCacheEntry>();
		listing.put("/Photos/beach.jpg", entry("/Photos/beach.jpg", 0, 2048));
		listing.put("/Photos/cat.png", entry("/Photos/cat.png", 0, 512));
		listing.put("/Photos/2026", entry("/Photos/2026", 1, 0));
		// The listing entries leave serverId and parentId unset; updateFiles files them under the
		// given server and folder, and with false it also removes cached children missing from the
		// map.
		cache.updateFiles(serverid, photos, listing, false);

		HashMap<String, GdriveFileCacheEntry> files = cache.listFile(serverid, photos);
		for (GdriveFileCacheEntry e : files.values())
			System.out.println("  " + e.path + (e.isDir == 1 ? "/" : " (" + e.size + " bytes)"));
		// Expect 2 and 2: /Photos and /Photos/2026 are folders at any depth under the root, and
		// beach.jpg and cat.png are the direct files.
		System.out.println("folders below /: " + cache.countSubFolders(serverid, 0)
				+ ", files in /Photos: " + cache.countSubFiles(serverid, photos));

		// Deleting a folder removes its whole subtree, so both counts then drop to 0.
		cache.deleteFile(serverid, "/Photos");
		System.out.println("after deleting /Photos: folders below /: "
				+ cache.countSubFolders(serverid, 0) + ", files in /Photos: "
				+ cache.countSubFiles(serverid, photos));

		cache.delServer("someone@example.com");
		System.out.println("account removed");
	}

	private static GdriveFileCacheEntry entry(String path, int isDir, int size) {
		GdriveFileCacheEntry e = new GdriveFileCacheEntry();
		e.path = path;
		e.isDir = isDir;
		e.size = size;
		return e;
	}
}
