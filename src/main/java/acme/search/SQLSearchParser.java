/*
 * Turns an XML search expression into an SQL SELECT. parse reads the XML with DOM,
 * recurseForCondition walks it into a tree of Fragment objects, and Context.buildCondition renders
 * that tree as the WHERE text. Each operator element becomes a Condition whose type, such as and
 * or or, joins its children. Each property_condition becomes a Statement holding finished SQL for
 * its properties. Other elements are walked but yield nothing, and unsupported types or operators
 * raise NotSupportedException.
 */
package acme.search;

import com.avid.extensions.workgroup.federatedsearch.RemoteSearchConstants;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SQLSearchParser implements RemoteSearchConstants {

	
	/**
	 * Translates an XML search expression into an SQL query on the given table.
	 */
	public String parse(String xmlBlob, String tableName) throws Exception {
		if (xmlBlob == null) throw new NullPointerException("xmlBlob");

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// no external entities or DTDs are resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = factory.newDocumentBuilder();
		Document doc = docBuilder.parse (new InputSource(new StringReader(xmlBlob)));

		// An XML document has exactly one root element, so the Context gets at most one top-level
		// fragment.
		final Context context = recurseForCondition(doc, new Context());
		final String condition = context.buildCondition();

		// An expression holding only anonymous or list conditions yields no condition text, so the
		// query has no WHERE.
		String sql = "SELECT * FROM " + tableName;
		if (condition != null && !condition.isEmpty()) {
			sql += " WHERE " + condition;
		}

		return sql;
	}

	/**
	 * Walks the tree in document order and returns context, so the caller keeps its concrete type.
	 * Other nodes, such as the document node, text, anonymous_property_condition or
	 * list_property_condition, pass context unchanged to their children.
	 */
	private <T extends Fragment> T recurseForCondition(Node node, T context) throws NotSupportedException {
		if (node.getNodeName().equals("operator")) {
			String op = getAttr(node, "type");
			// The Condition is attached before its children are walked, so the SQL keeps the
			// sibling order of the XML.
			Condition fragment = new Condition(op);
			context.addFragment(fragment);

			for (int i = 0; i < node.getChildNodes().getLength(); i++) {
				Node childNode = node.getChildNodes().item(i);
				recurseForCondition(childNode, fragment);
			}
		} else if (node.getNodeName().equals("property_condition")) {
			String op = getAttr(node, "operator");
			String type = getAttr(node, "type");
			// the type of the parent operator joins the conditions of the single properties
			String parentCondition = " " +getAttr(node.getParentNode(), "type") + " ";

			// Any type other than string stops the whole parse.
			if (! type.equals("string")) {
				throw new NotSupportedException("Type not supported (currently supported: 'string'): " + type);
			}

			Node valueNode = findChild(node, "value");
			String condition = "";
			// The value element must exist; an empty one, with no text child, gives the empty
			// string.
			String value = escapeLiteral(valueNode.getChildNodes().getLength() > 0 ? valueNode.getChildNodes().item(0).getNodeValue() : "");

			Iterator<Node> props = findChildren(node, "property").iterator();
			while (props.hasNext()) {
				final Node property = props.next();
				String propName = property.getChildNodes().item(0).getNodeValue();
				// replace dots and spaces, then quote it as one identifier
				propName = propName.replace('.', '_');
				propName = propName.replace(' ', '_');
				// For example, A.b c becomes `A_b_c`, and a backtick inside a name is doubled, so
				// x`y becomes `x``y`.
				propName = "`" + propName.replace("`", "``") + "`";

				// Each property gets one comparison: operator contains, value ab and property Name
				// give `Name` LIKE '%ab%'.
				if (op.equals("equals")) { condition += propName + "=" + "'" + value + "'";
				} else if (op.equals("not_equals")) { condition += propName + " <> " + "'" + value + "'";
				} else if (op.equals("contains")) { condition += propName + " LIKE " + "'%" + value + "%'";
				} else if (op.equals("ends_with")) { condition += propName + " LIKE " + "'%" + value + "'";
				} else if (op.equals("start_with")) { condition += propName + " LIKE " + "'" + value + "%'";
				} else if (op.equals("greather_than")) { condition += propName + " > " + "'" + value + "'";
				} else if (op.equals("greather_than_or_equal_to")) { condition += propName + " >= " + "'" + value + "'";
				} else if (op.equals("less_than")) { condition += propName + " < " + "'" + value + "'";
				} else if (op.equals("less_than_or_equal_to")) { condition += propName + " <= " + "'" + value + "'";
				} else {
					throw new NotSupportedException("Operator not supported (Currently supported: 'contains', 'equals'): " + op);
				}
				
				// Comparisons are joined by the parent operator's type, so two properties under an
				// or give `A` LIKE '%ab%' or `B` LIKE '%ab%', with no joiner after the last.
				if (props.hasNext()) condition  += parentCondition;
			}

			Statement fragment = new Statement(condition);
			context.addFragment(fragment);

			// These children are value and property elements, which add nothing, so a Statement
			// never gets child fragments.
			for (int i = 0; i < node.getChildNodes().getLength(); i++) {
				Node childNode = node.getChildNodes().item(i);
				recurseForCondition(childNode, fragment);
			}
		} else {
			for (int i = 0; i < node.getChildNodes().getLength(); i++) {
				Node childNode = node.getChildNodes().item(i);
				recurseForCondition(childNode, context);
			}
		}

		return context;
	}

	// escapes backslashes and quotes so the value stays one SQL string literal
	private String escapeLiteral(String value) {
		if (value == null) return null;
		// A backslash becomes two backslashes and O'Brien becomes O''Brien.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	private String getAttr(Node node, String name) {
		NamedNodeMap map = node.getAttributes();
		Node attr = map.getNamedItem(name);
		// The attribute must be present: getNamedItem returns null for a missing one, and the next
		// call then throws NullPointerException.
		return attr.getNodeValue();
	}

	private Node findChild(Node node, String name) {
		NodeList list = node.getChildNodes();
		for(int i=0; i < list.getLength(); i++) {
			Node child = list.item(i);

			if (child.getNodeName().equals(name)) return child;
		}
		return null;
	}
	private List<Node> findChildren(Node node, String name) {
		NodeList list = node.getChildNodes();
		List<Node> children = new ArrayList<Node>(list.getLength());
		for(int i=0; i < list.getLength(); i++) {
			Node child = list.item(i);

			if (child.getNodeName().equals(name)) children.add(child);
		}
		return children;
	}

	public static final class NotSupportedException extends Exception {
		public NotSupportedException(String str) {
			super(str);
		}
	}

	/**
	 * Node of the tree that parse renders. value is null for the Context root, the joining word
	 * for a Condition and the finished comparison text for a Statement.
	 */
	private static abstract class Fragment {
		private final String value;
		private List<Fragment> fragments = new ArrayList<Fragment>();

		public Fragment(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		public void addFragment(Fragment fragment) {
			fragments.add(fragment);
		}

		public List<Fragment> getFragments() {
			return fragments;
		}
		
		public boolean notFirst(Fragment fragment) {
			return getFragments().indexOf(fragment) > 0;
		}
		
		public boolean isLast(Fragment fragment) {
			return getFragments().indexOf(fragment) == getFragments().size() -1;
		}
		
		/**
		 * True only if a later sibling will produce output. With children S1, S2 and an empty
		 * Condition E, hasMore(S1) is true and hasMore(S2) is false, so no joiner is left before
		 * E.
		 */
		public boolean hasMore(Fragment fragment) {
			int i = getFragments().indexOf(fragment);
			while (++i < getFragments().size()) {
				if (! getFragments().get(i).isEmpty()) return true;
			}
			return false;
		}
		
		// true when no statement lies below this fragment, so it adds nothing to the SQL
		public boolean isEmpty() {
			for (Fragment fragment : getFragments()) {
				if (! fragment.isEmpty()) return false;
			}
			return true;
		}
		
		public abstract void iterateFragments(Fragment parent, StringBuilder stringBuilder);

		@Override
        public String toString() {
			return "Fragment{" +
					"value='" + value + '\'' +
					'}';
		}
	}

	/**
	 * Root of the tree; it adds no joiner or parentheses of its own.
	 */
	private class Context extends Fragment {

		public Context() {
			super(null);
		}

		public void addCondition(Condition condition) {
			super.addFragment(condition);
		}

		public String buildCondition() {
			final StringBuilder stringBuilder = new StringBuilder();

			iterateFragments(this, stringBuilder);

			return stringBuilder.toString();
		}

		@Override
        public void iterateFragments(Fragment parent, StringBuilder stringBuilder) {
			for (Fragment fragment : getFragments()) {
				// Childless fragments are skipped, so a property_condition that is itself the
				// document root yields no SQL.
				if (! fragment.getFragments().isEmpty()) {
					fragment.iterateFragments(this, stringBuilder);
				}
			}
		}
	}

	private static final class Condition extends Fragment {

		public Condition(String value) {
			super(value);
		}

		@Override
        public void iterateFragments(Fragment parent, StringBuilder stringBuilder) {
			// Every child is put in parentheses and joined by this value. An and holding S1, S2
			// and an or of S3 and S4 gives (S1) and (S2) and ((S3) or (S4)); empty nested
			// Conditions are dropped.
			for (Fragment fragment : getFragments()) {
				if (fragment instanceof Statement) {
					stringBuilder.append("(");
					stringBuilder.append(fragment.getValue());
					stringBuilder.append(")");
					
					if (hasMore(fragment)) {
						stringBuilder.append(" ");
						stringBuilder.append(getValue());
						stringBuilder.append(" ");
					}
					
				} else if (fragment instanceof Condition) {
					if (! fragment.isEmpty()) {
						stringBuilder.append("(");
						fragment.iterateFragments(this, stringBuilder);
						stringBuilder.append(")");
						
						if (hasMore(fragment)) {
							stringBuilder.append(" ");
							stringBuilder.append(getValue());
							stringBuilder.append(" ");
						}
					}
				}
			}
		}
	}

	/**
	 * Leaf holding one property_condition's finished SQL; always counting as non-empty is what
	 * makes its parent Conditions render.
	 */
	private static final class Statement extends Fragment {
		public Statement(String value) {
			super(value);
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
        public void iterateFragments(Fragment parent, StringBuilder stringBuilder) {
			
			stringBuilder.append(getValue());
		}
	}
}
