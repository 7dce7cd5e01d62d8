/*
 * Tests DBConnections against named in-memory H2 databases. h2() registers a connection under a
 * name and fetches the instance kept for it. The tests check statements, how the query helpers
 * give back NULL, what failures return, and how getRandomIns hands out instances.
 */
package com.lorsaza.Jutil;

import static org.junit.Assert.*;

import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;
import org.junit.Test;

public class DBConnectionsTest {
	private static DBConnections h2(String name) {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
		// so tables created by one statement are still there for the next.
		DBConnections.add(name, "org.h2.Driver", "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1", "sa", "", null);
		return DBConnections.getInstance(name);
	}

	@Test
	public void statementsAndQueriesRunOnANamedConnection() throws Exception {
		DBConnections db = h2("main");
		assertSame(db, DBConnections.getInstance("main"));
		// The test expects the update count: 0 for DDL and 3 for the copied rows below.
		assertEquals(0, db.executequery("create table item(id int, name varchar(20), n bigint)"));
		assertEquals(0, db.executequery("create table copy(id int, name varchar(20), n bigint)"));
		PreparedStatement insert = db.getConnection().prepareStatement("insert into item values(?,?,?)");
		Object[][] rows = { { 1, "one", 10L }, { 2, null, null }, { 3, "three", 30L } };
		for (Object[] row : rows) {
			for (int i = 0; i < 3; i++)
				insert.setObject(i + 1, row[i]);
			insert.executeUpdate();
		}
		assertEquals(3, db.executequery("insert into copy select * from item"));

		// With index 0 the test expects one row, as a map of upper-case column names to strings;
		// ordering by id desc makes it the row with id 3.
		Hashtable first = db.query("select * from copy order by id desc", 0);
		assertEquals("3", first.get("ID"));
		assertEquals("three", first.get("NAME"));
		Vector all = db.query("select id, name from copy order by id");
		assertEquals(3, all.size());
		// A SQL NULL is expected as the string "null" in row maps and string lists, but as 0 in
		// the long list.
		assertEquals("null", ((Hashtable) all.get(1)).get("NAME"));
		assertEquals("[10, 0, 30]", db.queryListLong("select n from copy order by id").toString());
		assertEquals("[one, null, three]", db.queryListString("select name from copy order by id").toString());
		assertEquals("", db.getLastError());
	}

	@Test
	public void failuresGiveMinusOneOrNullWithTheLastError() {
		DBConnections db = h2("failing");
		assertEquals(-1, db.executequery("create tabel x(id int)"));
		assertNotEquals("", db.getLastError());
		assertNull(db.query("select * from missing", 0));
		assertNull(db.query("select * from missing"));
		assertNull(db.queryListLong("select * from missing"));
		assertNull(db.queryListString("select * from missing"));

		DBConnections.add("nodriver", "no.such.Driver", "jdbc:none", "sa", "", null);
		DBConnections none = DBConnections.getInstance("nodriver");
		assertEquals(-1, none.executequery("create table x(id int)"));
		// A driver class that can't be loaded is expected to give -1 and the message "no connect".
		assertEquals("no connect", none.getLastError());
	}

	@Test
	public void randomInstanceHandsEveryInstanceOutInTurn() {
		h2("one");
		h2("two");
		int n = DBConnections.all_ins.size();
		Set<DBConnections> seen = new HashSet<>();
		// One call per registered instance must return every instance, so the test requires
		// getRandomIns to go round them in turn.
		for (int i = 0; i < n; i++)
			seen.add(DBConnections.getRandomIns());
		assertEquals(new HashSet<>(DBConnections.all_ins), seen);
	}
}
