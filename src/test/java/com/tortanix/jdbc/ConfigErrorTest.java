package com.tortanix.jdbc;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A config error fails DBShardingManager's class initialisation, so each case runs the command in
 * a JVM of its own, from bin/ of a folder whose etc/dbconfig.xml is the shipped one with one change.
 */
public class ConfigErrorTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** The command's output with from replaced by to in the config; null from: no config at all. */
	private String run(String from, String to) throws Exception {
		File root = dir.newFolder();
		File bin = new File(root, "bin");
		File etc = new File(root, "etc");
		assertTrue(bin.mkdir() && etc.mkdir());
		if (from != null) {
			String config = new String(Files.readAllBytes(Paths.get("../etc/dbconfig.xml")), StandardCharsets.UTF_8);
			assertTrue(config.contains(from));
			Files.write(new File(etc, "dbconfig.xml").toPath(), config.replace(from, to).getBytes(StandardCharsets.UTF_8));
		}
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), DBShardingManager.class.getName()).directory(bin)
				.redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		assertNotEquals(0, p.waitFor());
		return out.toString("UTF-8");
	}

	@Test
	public void brokenConfigStopsWithItsMessage() throws Exception {
		assertThat(run("<route db=\"task_db1\"", "<route db=\"no_such_db\""), containsString("<route> param is invalid"));
		assertThat(run("type=\"single\"", "type=\"singel\""), containsString("invalid instance type"));
		assertThat(run("charset=\"utf8\"", "charset=\"\""), containsString("some fields are empty"));
		assertThat(run("tablesize=\"8\"", "tablesize=\"\""), containsString("table or size is empty"));
		assertThat(run(null, null), containsString("<driver/> config is empty"));
	}

}
