/*
 * Checks that the shared cache, fetched with instance() before any setPath, takes every write call
 * without failing and answers every lookup as an empty store would: ids 0, files and listings
 * null, counts 0.
 */
package com.pelvorix.android.pop.netfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelvorix.android.pop.netfs.GdriveFileSystemCache.GdriveFileCacheEntry;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A cache that was never opened, since setPath was not called in this class's JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class GdriveFileSystemCacheClosedTest {
	@Test
	public void unopenedCacheActsAsAnEmptyOne() {
		GdriveFileSystemCache cache = GdriveFileSystemCache.instance();
		GdriveFileCacheEntry e = new GdriveFileCacheEntry();
		e.path = "/a";
		cache.addServer("someone");
		cache.addFile(e);
		cache.udpateFile(e);
		HashMap<String, GdriveFileCacheEntry> listing = new HashMap<String, GdriveFileCacheEntry>();
		listing.put("/a", e);
		cache.updateFiles(1, 0, listing, false);
		cache.deleteFile(1, "/a");
		cache.delServer("someone");

		// Each write above gave the cache something to store, so these zeros show the writes were
		// dropped, not that the lookups missed a real row.
		assertEquals(0, cache.getServerId("someone"));
		assertEquals(0, cache.getPathId(1, "/a"));
		assertNull(cache.getFile(1, "/a"));
		assertNull(cache.getFile(1, 1));
		assertNull(cache.listFile(1, 0));
		assertEquals(0, cache.countSubFolders(1, 0));
		assertEquals(0, cache.countSubFiles(1, 0));
	}
}
