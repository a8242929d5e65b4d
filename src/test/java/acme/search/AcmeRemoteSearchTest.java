/*
 * Integration tests that run AcmeRemoteSearch the way the host does and check what the user would
 * see. A one-time setup loads the bundled SQL script into the MariaDB server on localhost and
 * resets wg.interplay to three fixed rows. Each test builds an XML search expression, passes it to
 * search in a RemoteSearchContext, hands the result to layoutContent and reads the JTable model
 * inside the returned pane. The expected row counts and cell values depend on that fixture.
 */
package acme.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.avid.extensions.workgroup.federatedsearch.RemoteSearchContext;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the plug-in as the host does, against the MariaDB server on this machine.
 */
public class AcmeRemoteSearchTest {

	/**
	 * Used both for the JDBC URL in setup and as the server name in every context, so the plug-in
	 * searches the same server that holds the fixture.
	 */
	private static final String SERVER = "localhost";

	@BeforeAll
	public static void createTable() throws Exception {
		String schema;
		// The relative name resolves against the acme/search package; if the resource is missing,
		// in is null and setup fails.
		try (InputStream in = AcmeRemoteSearch.class.getResourceAsStream("interplay.sql")) {
			schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The URL names no database, so the script can create its own schema, and tables are
		// addressed as wg.interplay.
		try (Connection con = DriverManager.getConnection("jdbc:mysql://" + SERVER + "/", "root", "");
				Statement stmt = con.createStatement()) {
			// Splitting on ';' assumes no semicolon inside a literal or comment in the script; the
			// blank piece after the last ';' is skipped.
			for (String sql : schema.split(";")) {
				if (!sql.isBlank()) stmt.execute(sql);
			}
			// Clears rows from earlier runs so the counts asserted below are exact.
			stmt.execute("DELETE FROM wg.interplay");
			try (PreparedStatement insert = con.prepareStatement(
					"INSERT INTO wg.interplay (NXN_Display_Name, Comments, com_avid_workgroup_Property_User_Animal) VALUES (?, ?, ?)")) {
				// Two display names contain "clip" and "Sea view" does not; "Lion clip" has a null
				// Comments value, which the tests expect to appear as "<not set>".
				String[][] rows = { { "Tiger clip", "wild", "tiger" }, { "Lion clip", null, "lion" }, { "Sea view", "calm", null } };
				for (String[] row : rows) {
					// JDBC parameters are 1-based, hence i + 1.
					for (int i = 0; i < row.length; i++) insert.setString(i + 1, row[i]);
					insert.executeUpdate();
				}
			}
		}
	}

	/**
	 * Value and type are pasted in unescaped, so callers must pass XML-safe text;
	 * search("contains", "clip", "string") asks for display names containing clip.
	 */
	private static String search(String operator, String value, String type) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<operator type=\"or\">\n<property_condition operator=\"" + operator
				+ "\" type=\"" + type + "\">\n<value>" + value + "</value>\n<property>NXN_Display_Name</property>\n</property_condition>\n</operator>";
	}

	/**
	 * Fails with ClassCastException unless layoutContent returns a JScrollPane whose viewport
	 * shows a JTable.
	 */
	private static TableModel run(AcmeRemoteSearch plugin, String xml) throws Exception {
		JScrollPane pane = (JScrollPane) plugin.layoutContent(plugin.search(new RemoteSearchContext(SERVER, xml)));
		return ((JTable) pane.getViewport().getView()).getModel();
	}

	@Test
	public void showsMatchingRows() throws Exception {
		TableModel model = run(new AcmeRemoteSearch(), search("contains", "clip", "string"));

		// Relies on the matches coming back in insertion order, Tiger before Lion.
		assertEquals(2, model.getRowCount());
		assertEquals("Tiger clip", model.getValueAt(0, 0));
		assertEquals("Lion clip", model.getValueAt(1, 0));
		assertEquals("<not set>", model.getValueAt(1, 1));
	}

	@Test
	public void showsNoResultsRow() throws Exception {
		// No row is equal to "nothing", so the plug-in is expected to show a single placeholder
		// row, not an empty table.
		TableModel model = run(new AcmeRemoteSearch(), search("equals", "nothing", "string"));

		assertEquals(1, model.getRowCount());
		assertEquals("No results", model.getValueAt(0, 0));
		assertEquals("", model.getValueAt(0, 1));
	}

	@Test
	public void localizesUnsupportedSearch() {
		// The date type is rejected, and the parser's own message survives as the cause under the
		// localized text shown to the user.
		SQLSearchParser.NotSupportedException ex = assertThrows(SQLSearchParser.NotSupportedException.class,
				() -> new AcmeRemoteSearch().search(new RemoteSearchContext(SERVER, search("equals", "1", "date"))));

		assertEquals("This search is not supported by the remote search.", ex.getMessage());
		assertEquals("Type not supported (currently supported: 'string'): date", ex.getCause().getMessage());
	}

	@Test
	public void logsInAsTheSetUser() {
		// A login that does not exist must make the search fail with SQLException, which shows the
		// plug-in takes its user from this property; it is cleared in finally so later tests use
		// the default login.
		System.setProperty("acme.search.user", "nobody_here");
		try {
			assertThrows(SQLException.class, () -> run(new AcmeRemoteSearch(), search("contains", "clip", "string")));
		} finally {
			System.clearProperty("acme.search.user");
		}
	}

	@Test
	public void namesItself() {
		// The host uses this name as its window title.
		assertEquals("Acme Remote Search", new AcmeRemoteSearch().getName());
	}
}
