/*
 * Runs the manager's command once with "true" to build the databases and tables of the shipped
 * config, then checks the result through the manager's own connections. The tests cover where each
 * of the 8 tables lives, reaching a table by index or by key, rerunning with and without drop,
 * name padding, the sizes read from the config, and the calls that must be refused. The tests
 * share the sample databases.
 */
package com.tortanix.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs from bin/ against the shipped etc/dbconfig.xml: router task_list (itemlist, 8 tables over
 * task_db0 and task_db1) and single task_conf (task_db0).
 */
public class DBShardingManagerTest {

	/**
	 * Getting the instance loads the config when the class is set up, before createAll runs.
	 */
	private static final DBShardingManager DSM = DBShardingManager.getInstance();
	/**
	 * Mixed case and a key full of punctuation, to check that any string maps to a valid table.
	 */
	private static final List<String> KEYS = Arrays.asList("abc", "key1", "KEY2", "key3",
			"Cdida_http://wuxi.deals.example/1_1");

	@BeforeClass
	public static void createAll() {
		// The "true" run rebuilds everything. The no-argument run in a later test keeps existing
		// tables.
		DBShardingManager.main(new String[] { "true" });
	}

	/** database.table of every table in the sample databases */
	private static Set<String> tables() throws SQLException {
		Connection conn = DSM.getConnection("task_conf");
		PreparedStatement stmt = conn.prepareStatement(
				"select table_schema, table_name from information_schema.tables where table_schema like ?");
		// The backslash escapes the underscore in LIKE, so it matches only a literal "_" and not
		// any character.
		stmt.setString(1, "tortanix\\_task%");
		ResultSet rs = stmt.executeQuery();
		Set<String> names = new HashSet<String>();
		while (rs.next())
			names.add(rs.getString(1) + "." + rs.getString(2));
		DSM.freeConnection("task_conf", conn, stmt, rs);
		return names;
	}

	private static int rowsOf(int tableIndex) throws SQLException {
		// The same index picks both the database connection and the table name, so the count runs
		// where the table lives.
		Connection conn = DSM.getConnection("task_list", tableIndex);
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery("select count(*) from " + DSM.getTableName("itemlist", tableIndex));
		rs.next();
		int rows = rs.getInt(1);
		DSM.freeConnection("task_list", tableIndex, conn, stmt, rs);
		return rows;
	}

	private static void update(int tableIndex, String sql) throws SQLException {
		Connection conn = DSM.getConnection("task_list", tableIndex);
		Statement stmt = conn.createStatement();
		stmt.executeUpdate(sql);
		DSM.freeConnection("task_list", tableIndex, conn, stmt);
	}

	@Test
	public void commandCreatesEachTableOnlyInItsRouteDatabaseAndTheSingleSchema() throws SQLException {
		Set<String> tables = tables();
		for (int i = 0; i < 8; i++) {
			// Table i lives only in database i % 2: itemlist_003 is in tortanix_task1 and not in
			// tortanix_task0.
			assertTrue(tables.contains("tortanix_task" + (i % 2) + ".itemlist_00" + i));
			assertFalse(tables.contains("tortanix_task" + ((i + 1) % 2) + ".itemlist_00" + i));
		}
		assertTrue(tables.contains("tortanix_task0.crawl_site"));
		// 8 sharded tables plus crawl_site make 9, so no extra table was created anywhere.
		assertEquals(9, tables.size());
	}

	@Test
	public void commandWithoutDropKeepsExistingTablesAndCreatesMissingOnes() throws SQLException {
		// The row put in table 0 survives a run without drop, and the dropped table 3 comes back
		// empty.
		update(0, "insert into itemlist_000 (listurl) values ('kept')");
		update(3, "drop table itemlist_003");
		DBShardingManager.main(new String[0]);
		assertEquals(1, rowsOf(0));
		assertEquals(0, rowsOf(3));
	}

	@Test
	public void checkAndCreateWithDropRecreatesDatabasesAndTables() throws SQLException {
		// With drop, the row put in table 2 is gone and the table count is back to 9.
		update(2, "insert into itemlist_002 (listurl) values ('dropped')");
		DSM.checkAndCreateDatabases(true);
		DSM.checkAndCreateTables(true);
		assertEquals(0, rowsOf(2));
		assertEquals(9, tables().size());
	}

	@Test
	public void connectionByIndexReachesTheDatabaseOfItsTable() throws SQLException {
		// twice, so that a connection freed to the wrong pool is handed out again
		for (int round = 0; round < 2; round++) {
			for (int i = 0; i < 8; i++) {
				Connection conn = DSM.getConnection("task_list", i);
				Statement stmt = conn.createStatement();
				// The catalog shows which database the pool connected to, and it must match the
				// table's database, i % 2.
				assertEquals("tortanix_task" + (i % 2), conn.getCatalog());
				stmt.executeQuery("select count(*) from " + DSM.getTableName("itemlist", i)).close();
				DSM.freeConnection("task_list", i, conn, stmt);
			}
		}
	}

	@Test
	public void connectionByKeyReachesTheDatabaseOfTheKeysTable() throws SQLException {
		for (int round = 0; round < 2; round++) {
			for (String key : KEYS) {
				Connection conn = DSM.getConnection("task_list", key);
				Statement stmt = conn.createStatement();
				// The key picks the table name and the connection, so both must land in the same
				// database.
				ResultSet rs = stmt.executeQuery("select count(*) from " + DSM.getTableName("itemlist", key));
				DSM.freeConnection("task_list", key, conn, stmt, rs);
			}
		}
	}

	@Test
	public void singleInstanceConnectionReachesItsSchema() throws SQLException {
		Connection conn = DSM.getConnection("task_conf");
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery("select count(*) from crawl_site");
		DSM.freeConnection("task_conf", conn, stmt, rs);
	}

	@Test
	public void tableNamesArePaddedAndKeysIgnoreCase() {
		// The index is zero-padded to three digits, so 7 becomes 007.
		assertEquals("itemlist_007", DSM.getTableName("itemlist", 7));
		// key1 and KEY1 reach the same table, itemlist_004, so case does not change the table.
		assertEquals("itemlist_004", DSM.getTableName("itemlist", "key1"));
		assertEquals("itemlist_004", DSM.getTableName("itemlist", "KEY1"));
		// For 1000, index 42 gets one zero and index 123 gets none.
		assertEquals("0", DBShardingManager.replenishSuffixWith0(1000, 42));
		assertEquals("", DBShardingManager.replenishSuffixWith0(1000, 123));
	}

	@Test
	public void configAndSizes() {
		assertEquals(new HashSet<String>(Arrays.asList("task_list", "task_conf")), DSM.getBbInstanceMap().keySet());
		// The second route of task_list carries index 1.
		assertEquals(1, DSM.getBbInstanceMap().get("task_list").getRoutes().get(1).getIndex().intValue());
		// 8 tables spread over 2 databases in the shipped config.
		assertEquals(8, DSM.getShardingTableSize("task_list"));
		assertEquals(2, DSM.getShardingDBSize("task_list"));
	}

	@Test
	public void wrongIndexesKindsAndNamesAreRefused() {
		// With 8 tables, the valid indexes are 0 to 7, so index 8 is refused both for a connection
		// and for a name.
		assertThrows(RuntimeException.class, () -> DSM.getConnection("task_list", 8));
		assertThrows(RuntimeException.class, () -> DSM.getTableName("itemlist", 8));
		// A router instance needs an index or key, and a single instance accepts neither. Unknown
		// instance names are refused too.
		assertThrows(RuntimeException.class, () -> DSM.getConnection("task_list"));
		assertThrows(RuntimeException.class, () -> DSM.freeConnection("task_list", (Connection) null));
		assertThrows(RuntimeException.class, () -> DSM.getConnection("task_conf", 1));
		assertThrows(RuntimeException.class, () -> DSM.getConnection("task_conf", "key1"));
		assertThrows(RuntimeException.class, () -> DSM.getConnection("nope"));
		assertThrows(RuntimeException.class, () -> DSM.getConnection("nope", "key1"));
		assertThrows(RuntimeException.class, () -> DSM.getShardingTableSize("nope"));
		assertThrows(RuntimeException.class, () -> DSM.getShardingDBSize("nope"));
	}

	@Test
	public void md5AsLowerCaseHex() {
		// MD5 of "abc" as lowercase hex. Each byte gives two digits, so -1, 0 and 16 give ff, 00
		// and 10.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", DBShardingManager.calcMD5("abc"));
		assertEquals("ff0010", DBShardingManager.toHexString(new byte[] { -1, 0, 16 }));
	}

}
