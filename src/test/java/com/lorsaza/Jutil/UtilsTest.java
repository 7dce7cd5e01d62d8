/*
 * Tests the helpers HashUtils, HtmlTable, IpUtils, Jfile and the Swing IComboBox, with fixed
 * inputs and exact expected output. HashUtils is checked for parsing, round trips through its text
 * form, and typed getters with and without defaults. HtmlTable is checked for padding short rows,
 * sorting and its page head and tail. Jfile is checked for reading whole files and for not keeping
 * them open.
 */
package com.lorsaza.Jutil;

import static org.junit.Assert.*;

import com.lorsaza.Jutil.swing.IComboBox;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void hashUtilsRoundTripsAndReadsTypedValues() {
		// Empty segments and the segment without '=' are expected to be dropped, and only the
		// first '=' splits a pair. So c maps to "x=y" and three entries remain.
		Hashtable hash = HashUtils.fromSimpleString(";;a1=222;b=3.5;c=x=y;noequal;");
		assertEquals(3, hash.size());
		assertEquals("x=y", HashUtils.getString(hash, "c"));
		// Writing the table to text and parsing it back must give an equal table, both with the
		// default separators and with ',' and ':'.
		assertEquals(hash, HashUtils.fromSimpleString(HashUtils.toSimpleString(hash)));
		assertEquals(hash, HashUtils.fromSimpleString(HashUtils.toSimpleString(hash, ",", ":"), ",", ":"));
		assertEquals(222, HashUtils.getInt(hash, "a1"));
		assertEquals(222L, HashUtils.getLong(hash, "a1"));
		assertEquals(3.5, HashUtils.getDouble(hash, "b"), 0);
		assertEquals(3.5f, HashUtils.getFloat(hash, "b"), 0);
		// A getter with a default returns the stored value when the key exists and the default
		// when it is absent.
		assertEquals(222, HashUtils.getInt(hash, "a1", 7));
		assertEquals(7, HashUtils.getInt(hash, "none", 7));
		assertEquals(7L, HashUtils.getLong(hash, "none", 7L));
		assertEquals(1.5, HashUtils.getDouble(hash, "none", 1.5), 0);
		assertEquals(1.5f, HashUtils.getFloat(hash, "none", 1.5f), 0);
		assertEquals("d", HashUtils.getString(hash, "none", "d"));
		// An absent key counts as a null value; a stored one does not.
		assertTrue(HashUtils.isNullValue(hash, "none"));
		assertFalse(HashUtils.isNullValue(hash, "b"));
	}

	@Test
	public void hashUtilsMainPrintsThePairs() {
		// Swaps System.out so that what main prints can be read. The finally block restores it
		// even if main throws.
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			HashUtils.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String printed = out.toString().trim();
		// Either order is accepted because a Hashtable's iteration order is not fixed.
		assertTrue(printed, printed.equals("a1=222;b=323;") || printed.equals("b=323;a1=222;"));
	}

	/**
	 * Builds the raw Vector row type that HtmlTable takes.
	 */
	private static Vector row(String... cells) {
		return new Vector(Arrays.asList(cells));
	}

	@Test
	public void htmlTablePadsRowsAndSortsByNumberOrText() {
		HtmlTable table = new HtmlTable();
		table.setHead(row("name", "num"));
		table.addRow(row("b", "10"));
		table.addRow(row("a"));
		table.addRow(row("c", "2"));
		String html = table.toString();
		assertTrue(html, html.startsWith("<table  border='1'"));
		assertTrue(html, html.contains("<td >name</td> \n        <td >num</td> \n"));
		// Row a has one cell fewer than the head, so its missing cell is expected as &nbsp;.
		assertTrue(html, html.contains("<td >a</td>\n        <td >&nbsp;</td>\n"));
		// A numeric sort must put c (2) before b (10), which a text sort would not, and the padded
		// row a first.
		table.sort(1, HtmlTable.SORT_INT);
		html = table.toString();
		assertTrue(html, html.indexOf(">a<") < html.indexOf(">c<") && html.indexOf(">c<") < html.indexOf(">b<"));
		table.sort(0, HtmlTable.SORT_STRING);
		html = table.toString();
		assertTrue(html, html.indexOf(">a<") < html.indexOf(">b<") && html.indexOf(">b<") < html.indexOf(">c<"));
		if (java.nio.charset.Charset.defaultCharset().newEncoder().canEncode('\u4e2d')) { // compare works on the default encoding's bytes
			// compare is expected to return exactly 1 or -1, and to rank the CJK character after
			// 'z' whichever side it is on.
			assertEquals(1, HtmlTable.compare("\u4e2d", "z"));
			assertEquals(-1, HtmlTable.compare("z", "\u4e2d"));
		}
		assertTrue(table.Htmlhead().startsWith("<html>\n<meta http-equiv='content-type' content='text/html; charset=GB2312'>"));
		assertEquals("</body></html>\n", table.Htmltail());
	}

	@Test
	public void ipFormatNeedsFourPartsOfZeroTo255() {
		// Each of four dot-separated parts must be a number from 0 to 255. 256, a letter or only
		// three parts fail.
		assertTrue(IpUtils.isIpFormat("192.168.0.255"));
		assertFalse(IpUtils.isIpFormat("192.168.0.256"));
		assertFalse(IpUtils.isIpFormat("192.168.a.1"));
		assertFalse(IpUtils.isIpFormat("192.168.1"));
	}

	@Test
	public void jfileReadsAWholeFileOrSaysItCannotOpenIt() throws Exception {
		File file = tmp.newFile();
		// 2000 lines of 5 characters give 10000 characters, a read well past a few kilobytes.
		String text = "line\n".repeat(2000);
		Files.writeString(file.toPath(), text);
		StringBuffer read = new StringBuffer();
		assertEquals(Jfile.NO_ERROR, Jfile.readAllTextFromFile(read, file.getPath()));
		assertEquals(text, read.toString());
		assertEquals(Jfile.ERROR_OPEN_FILE, Jfile.readAllTextFromFile(new StringBuffer(), file.getPath() + ".missing"));
		// Twenty more reads must not leave twenty descriptors open, so each read must close its
		// file. /proc ties this check to Linux.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++)
			Jfile.readAllTextFromFile(new StringBuffer(), file.getPath());
		assertTrue(new File("/proc/self/fd").list().length < open + 20);
	}

	@Test
	public void comboBoxGivesTheSelectedKeyAndShownName() {
		// With one argument, the key is expected to be the shown name as well, and the first item
		// added is expected to be selected.
		IComboBox box = new IComboBox();
		box.addItem("k1");
		box.addItem("k2", "second");
		assertEquals("k1", box.getSelectedKey());
		assertEquals("k1", box.getSelectedViewName());
		box.setSelectedIndex(1);
		assertEquals("k2", box.getSelectedKey());
		assertEquals("second", box.getSelectedViewName());
	}
}
