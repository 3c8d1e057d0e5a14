package com.tortanix.jdbc;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A properties file with no drivers entry, read by the singleton in a JVM of its own: the pools
 * still come up, on the driver that registers itself.
 */
public class DBConnectionManagerNoDriversTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void aFileWithoutDriversStillGivesItsPools() throws Exception {
		File props = dir.newFile("db.properties");
		Files.write(props.toPath(), ("file.url=" + DBConnectionManagerTest.URL + "\nfile.user="
				+ DBConnectionManagerTest.USER + "\nfile.password=" + DBConnectionManagerTest.PASSWORD + "\n")
				.getBytes(StandardCharsets.UTF_8));
		DBConnectionManager dbm = DBConnectionManager.getInstance(props.getPath());
		Connection con = dbm.getConnection("file");
		assertNotNull(con);
		dbm.freeConnection("file", con);
	}

}
