/*
 * Runs a remote search against a MySQL database. search turns the incoming XML expression into SQL
 * with SQLSearchParser, opens a JDBC connection to the context's server, runs the query and copies
 * every row into a ResultModel. layoutContent then shows that model in a scrolling JTable. Parsing
 * comes first, so an unsupported expression fails before any connection exists, and its error is
 * rethrown with localized text. main prints the SQL for a sample expression without touching a
 * database.
 */
package acme.search;

import com.avid.extensions.workgroup.federatedsearch.AbstractRemoteSearchPlugin;
import com.avid.extensions.workgroup.federatedsearch.RemoteSearchContext;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Remote search plugin that translates the XML search expression into SQL
 * and runs it against a MySQL table, showing the rows in a table.
 */
public class AcmeRemoteSearch extends AbstractRemoteSearchPlugin {
	
	private String dbName = "wg";
	/**
	 * Table that every generated query selects from; it is handed to the parser and placed after
	 * FROM.
	 */
	private String tableName = "interplay";
	
	/**
	 * The argument must be a TableModel; search in this class always returns a ResultModel, so the
	 * cast holds for its results.
	 */
	@Override
    protected JComponent layoutContent(Object searchResult) {
		return new JScrollPane(new JTable((TableModel) searchResult));
	}

	@Override
    protected Object search(RemoteSearchContext context) throws Exception {
		try {
			// The parser runs before connect, so a NotSupportedException is raised with no
			// connection open and is caught below.
			String sqlSearch = new SQLSearchParser().parse(context.getSearchExpression(), tableName);

			setProgressMessage(SearchLocalization.getInstance().getString("acme.search.AcmeRemoteSearch.connecting"));

			// The finally below closes this connection on every path, including when the query or
			// the row copying throws.
			Connection con = connect(context);
			try {
				// Each of the two sleeps adds one second to every search, and an interrupt during
				// either ends the search with InterruptedException.
				Thread.sleep(1000);
				setProgressMessage(SearchLocalization.getInstance().getString("acme.search.AcmeRemoteSearch.searching"));

				Statement stmt = con.createStatement();

				ResultSet result = stmt.executeQuery(sqlSearch);
				
				Thread.sleep(1000);
				// ResultModel copies all rows while the connection is still open; once the finally
				// closes it, the model no longer needs the result set.
				return new ResultModel(result);
			} finally {
				con.close();
			}
		} catch (SQLSearchParser.NotSupportedException ex) {
			// rethrow with a localized message, keeping the original as cause
			SQLSearchParser.NotSupportedException ex2 = 
				new SQLSearchParser.NotSupportedException(
						SearchLocalization.getInstance().getString("acme.search.AcmeRemoteSearch.errorMessage.noSearchSupport"));
			// The user sees the localized message, while the parser's own message, naming the
			// unsupported type or operator, stays reachable as the cause.
			ex2.initCause(ex);
			throw ex2;
		}
	}
	
	/**
	 * Class.forName loads the driver class so that DriverManager can find it. User and password
	 * come from the system properties acme.search.user and acme.search.password, and the user
	 * falls back to root when unset.
	 */
	private Connection connect(RemoteSearchContext context) throws Exception {
		String host = context.getServerName();
		Class.forName("com.mysql.jdbc.Driver");
		String url = "jdbc:mysql://" + host + "/" + dbName;
		System.out.println("URL: " + url);
		return DriverManager.getConnection(url, System.getProperty("acme.search.user", "root"), System.getProperty("acme.search.password", ""));
	}
	
	/**
	 * Nothing to release, because search closes its connection before returning.
	 */
	@Override
    protected void cleanUp() {
	}


	@Override
    public String getName() {
		return SearchLocalization.getInstance().getString("acme.search.AcmeRemoteSearch.getName");
	}
	
	/**
	 * Holds a full copy of one query result as strings, so the table stays usable after the result
	 * set and connection are closed. Each row list is parallel to columnNames and has the same
	 * length.
	 */
	class ResultModel extends AbstractTableModel {
		
		private final List<String> columnNames;
		private final List<List<Object>> content = new ArrayList<List<Object>>();
		
		public ResultModel(ResultSet result) throws Exception {
			ResultSetMetaData metaData = result.getMetaData();
			columnNames = new ArrayList<String>();
            // JDBC columns are numbered from 1, so the loop runs up to getColumnCount inclusive,
            // while columnNames is indexed from 0.
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
            	columnNames.add(metaData.getColumnName(i));
            }
            while (result.next()) {
            	List<Object> row = new ArrayList<Object>(columnNames.size());
            	for (String columnName : columnNames) {
            		// Every value is read as text by column name, so numbers and dates appear in
            		// their string form.
            		String value = result.getString(columnName);
            		// SQL NULL becomes the localized not-set label, so no cell holds null.
            		if (value == null) value = SearchLocalization.getInstance().getString("net.nxn.GUI.PreviewDialog.NotSetLabel");

					row.add(value);
            	}
            	content.add(row);
            }
            // With no matching rows, one placeholder row is added: the no-results label in the
            // first column and empty strings elsewhere. A three-column result thus shows label,
            // blank, blank, and getRowCount never returns 0.
            if (content.isEmpty()) {
            	List<Object> row = new ArrayList<Object>();
                for (int i = 0; i < columnNames.size(); i++) {
                	String value = "";
                	if (i == 0) value = SearchLocalization.getInstance().getString("acme.search.AcmeRemoteSearch.noResultsLabel");
					row.add(value);
				}
            	content.add(row);
            }
            
            result.close();
		}

		@Override
        public int getColumnCount() {
			return columnNames.size();
		}
		
		@Override
        public String getColumnName(int column) {
			return columnNames.get(column);
		}
		
		@Override
        public int getRowCount() {
			return content.size();
		}
		
		@Override
        public Object getValueAt(int rowIndex, int columnIndex) {
			return content.get(rowIndex).get(columnIndex);
		}
	}
	
	
	/**
	 * Debug helper that puts every XML tag of a search expression on its own line.
	 */
	static String toHumanReadable(String xmlSearch) {
		// For example, <a><b/></a> becomes three lines: <a>, <b/> and </a>. Text that already has
		// a newline between tags comes back unchanged.
		return xmlSearch.replace("><", ">\n<");
	}
	
	/**
	 * Debug entry point that prints one sample in readable form and then the SQL the parser builds
	 * from it.
	 */
	public static void main(String[] arg) throws Exception {
		String xmlSearch = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><operator type=\"and\"><property_condition operator=\"not_equals\" type=\"string\"><value></value><property>com.avid.workgroup.ResolutionList.</property></property_condition><property_condition operator=\"equals\" type=\"string\"><value>Mon, 05 Oct 2009 15:33:38 +0200</value><property>SMOT</property><property>SIMT</property></property_condition><property_condition operator=\"equals\" type=\"string\"><value></value><property>InUse</property></property_condition><operator type=\"or\"><list_property_condition delimiter=\",\" operator=\"contains\"><value></value><property>com.avid.workgroup.Property.Category</property></list_property_condition></operator><operator type=\"or\"><property_condition operator=\"contains\" type=\"string\"><value></value><property>NXN_Display_Name</property><property>Comments</property><property>com.avid.workgroup.Property.System.TapeID</property><property>com.avid.workgroup.Property.System.Tape</property><property>com.avid.workgroup.Property.User.Animal</property><property>com.avid.workgroup.Property.User.UNC Path</property></property_condition><anonymous_property_condition flag=\"0\" operator=\"contains\"><value>ra</value></anonymous_property_condition><anonymous_property_condition flag=\"1\" operator=\"contains\"><value>ra</value></anonymous_property_condition></operator></operator>";
		String xmlSearch2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<operator type=\"or\">\n<operator type=\"and\">\n<operator type=\"or\">\n<property_condition operator=\"contains\" type=\"string\">\n<value>blubla</value>\n<property>NXN_Display_Name</property>\n<property>Comments</property>\n<property>com.avid.workgroup.Property.System.TapeID</property>\n<property>com.avid.workgroup.Property.System.Tape</property>\n<property>com.avid.workgroup.Property.User._OMM_MOB_COMPLETE</property>\n<property>com.avid.workgroup.Property.User.Animal</property>\n<property>com.avid.workgroup.Property.User.NXN_Display_Name</property>\n<property>com.avid.workgroup.Property.User.UNC Path</property>\n</property_condition>\n<anonymous_property_condition flag=\"0\" operator=\"contains\">\n<value>blubla</value>\n</anonymous_property_condition>\n<anonymous_property_condition flag=\"1\" operator=\"contains\">\n<value>blubla</value>\n</anonymous_property_condition>\n</operator>\n</operator>\n<operator type=\"and\">\n<property_condition operator=\"equals\" type=\"string\">\n<value>testcommne</value>\n<property>Comments</property>\n</property_condition>\n</operator>\n</operator>";
		String xmlSearch3 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<operator type=\"or\">\n<operator type=\"and\">\n<operator type=\"or\">\n<property_condition operator=\"contains\" type=\"string\">\n<value>t</value>\n<property>NXN_Display_Name</property>\n<property>Comments</property>\n<property>com.avid.workgroup.Property.System.TapeID</property>\n<property>com.avid.workgroup.Property.System.Tape</property>\n<property>com.avid.workgroup.Property.User._OMM_MOB_COMPLETE</property>\n<property>com.avid.workgroup.Property.User.Animal</property>\n<property>com.avid.workgroup.Property.User.NXN_Display_Name</property>\n<property>com.avid.workgroup.Property.User.UNC Path</property>\n</property_condition>\n<anonymous_property_condition flag=\"0\" operator=\"contains\">\n<value>t</value>\n</anonymous_property_condition>\n<anonymous_property_condition flag=\"1\" operator=\"contains\">\n<value>t</value>\n</anonymous_property_condition>\n</operator>\n</operator>\n</operator>";
		String xmlSearch4 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<operator type=\"and\">\n<property_condition operator=\"not_equals\" type=\"string\">\n<value></value>\n<property>com.avid.workgroup.ResolutionList.</property>\n</property_condition>\n<property_condition operator=\"greather_than\" type=\"string\">\n<value>Wed, 14 Oct 2009 12:13:37 +0200</value>\n<property>SMOT</property>\n<property>SIMT</property>\n</property_condition>\n<property_condition operator=\"equals\" type=\"string\">\n<value></value>\n<property>InUse</property>\n</property_condition>\n<operator type=\"or\">\n<list_property_condition delimiter=\",\" operator=\"contains\">\n<value></value>\n<property>com.avid.workgroup.Property.Category</property>\n</list_property_condition>\n</operator>\n<operator type=\"or\">\n<property_condition operator=\"contains\" type=\"string\">\n<value>bla</value>\n<property>NXN_Display_Name</property>\n<property>Comments</property>\n<property>com.avid.workgroup.Property.System.TapeID</property>\n<property>com.avid.workgroup.Property.System.Tape</property>\n<property>com.avid.workgroup.Property.User._OMM_MOB_COMPLETE</property>\n<property>com.avid.workgroup.Property.User.Animal</property>\n<property>com.avid.workgroup.Property.User.NXN_Display_Name</property>\n<property>com.avid.workgroup.Property.User.UNC Path</property>\n</property_condition>\n<anonymous_property_condition flag=\"0\" operator=\"contains\">\n<value>bla</value>\n</anonymous_property_condition>\n<anonymous_property_condition flag=\"1\" operator=\"contains\">\n<value>bla</value>\n</anonymous_property_condition>\n</operator>\n</operator>";
		
		// change here the query to test
		String tableName = "BLA_TABLE_NAME";
		// Pick xmlSearch2, xmlSearch3 or xmlSearch4 here to test another sample; only xmlSearch
		// lacks newlines, so it is the one toHumanReadable reshapes.
		String used = xmlSearch;
		System.out.println(toHumanReadable(used));
		System.out.println("result:");
		// The anonymous and list conditions in the samples add no SQL, so the printed query shows
		// only the property conditions.
		System.out.println(new SQLSearchParser().parse(used, tableName));
	}
}
