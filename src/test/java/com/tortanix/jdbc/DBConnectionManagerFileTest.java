/*
 * Writes a properties file for one pool, "file", with maxconn 1, and builds the singleton from it.
 * It then checks that the pool is closed only when the last of two clients releases it.
 */
package com.tortanix.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The singleton reads its properties file only when first created, so this class holds the one
 * test that does.
 */
public class DBConnectionManagerFileTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Counts the registered copies of the MySQL driver class, so the test can see one of them
	 * deregistered.
	 */
	private static int registered() {
		int n = 0;
		for (Object driver : Collections.list(DriverManager.getDrivers()))
			n += driver.getClass().getName().equals(DBConnectionManagerTest.DRIVER) ? 1 : 0;
		return n;
	}

	@Test
	public void poolsFromAFileAreClosedByTheLastClientsRelease() throws Exception {
		File props = dir.newFile("db.properties");
		Files.write(props.toPath(), ("drivers=" + DBConnectionManagerTest.DRIVER + "\nfile.url="
				+ DBConnectionManagerTest.URL + "\nfile.user=" + DBConnectionManagerTest.USER + "\nfile.password="
				+ DBConnectionManagerTest.PASSWORD + "\nfile.maxconn=1\n").getBytes(StandardCharsets.UTF_8));
		DBConnectionManager dbm = DBConnectionManager.getInstance(props.getPath());
		Connection con = dbm.getConnection("file");
		assertNotNull(con);
		// With maxconn=1 and the only connection still out, a second request gets null.
		assertNull(dbm.getConnection("file"));
		dbm.freeConnection("file", con);

		// A second getInstance call makes a second client. The first release at 279 leaves the
		// pool open, and only the second release closes the connection.
		DBConnectionManager.getInstance();
		// Taken before any release, as the baseline for the one deregistration checked at 283.
		int drivers = registered();
		dbm.release();
		assertFalse(con.isClosed());
		dbm.release();
		assertTrue(con.isClosed());
		assertEquals(drivers - 1, registered());
	}

}
