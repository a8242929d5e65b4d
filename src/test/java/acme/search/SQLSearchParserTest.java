/*
 * Unit tests that check SQLSearchParser.parse on its own, with no database: nested operator XML
 * must become one SELECT on the given table, and an unsupported type or operator must raise
 * NotSupportedException.
 */
package acme.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

public class SQLSearchParserTest {

	private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

	@Test
	public void translatesNestedOperators() throws Exception {
		String xml = HEADER + "<operator type=\"and\">\n"
				+ "<property_condition operator=\"equals\" type=\"string\">\n<value>it's a\\b</value>\n<property>Comments</property>\n</property_condition>\n"
				+ "<property_condition operator=\"greather_than_or_equal_to\" type=\"string\">\n<value>1</value>\n<property>SMOT</property>\n<property>Tom`s</property>\n</property_condition>\n"
				+ "<operator type=\"or\">\n"
				+ "<property_condition operator=\"contains\" type=\"string\">\n<value>ra</value>\n<property>com.avid.workgroup.Property.User.UNC Path</property>\n</property_condition>\n"
				+ "<property_condition operator=\"start_with\" type=\"string\">\n<value>x</value>\n<property>NXN_Display_Name</property>\n</property_condition>\n"
				+ "<anonymous_property_condition flag=\"0\" operator=\"contains\">\n<value>ra</value>\n</anonymous_property_condition>\n"
				+ "</operator>\n"
				+ "<operator type=\"or\">\n<operator type=\"and\">\n<list_property_condition delimiter=\",\" operator=\"contains\">\n<value></value>\n<property>Category</property>\n</list_property_condition>\n</operator>\n</operator>\n"
				+ "</operator>";

		// Quotes and backslashes in values are doubled, backticks in names are doubled, and dots
		// and spaces in names become underscores. Several property elements in one condition are
		// joined with "and", contains becomes LIKE '%ra%' and start_with becomes LIKE 'x%'. The
		// anonymous condition is dropped, and so is the nest holding only an empty list condition,
		// which leaves no empty parentheses behind.
		assertEquals("SELECT * FROM interplay WHERE (`Comments`='it''s a\\\\b') and (`SMOT` >= '1' and `Tom``s` >= '1') and "
				+ "((`com_avid_workgroup_Property_User_UNC_Path` LIKE '%ra%') or (`NXN_Display_Name` LIKE 'x%'))",
				new SQLSearchParser().parse(xml, "interplay"));
	}

	@Test
	public void rejectsUnsupportedTypeAndOperator() {
		// Each case changes one attribute: a valid operator with type date, then type string with
		// the unknown operator between.
		String condition = "<operator type=\"and\"><property_condition operator=\"%s\" type=\"%s\"><value>1</value><property>SMOT</property></property_condition></operator>";

		assertThrows(SQLSearchParser.NotSupportedException.class,
				() -> new SQLSearchParser().parse(HEADER + String.format(condition, "equals", "date"), "interplay"));
		assertThrows(SQLSearchParser.NotSupportedException.class,
				() -> new SQLSearchParser().parse(HEADER + String.format(condition, "between", "string"), "interplay"));
	}
}
