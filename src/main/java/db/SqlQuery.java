package db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A statement with named markers such as :key. Markers inside quoted literals, like the MI in
 * 'HH24:MI:SS', and :: casts are left alone. Closing it closes the statement, not the connection.
 */
public class SqlQuery implements AutoCloseable {

	private final PreparedStatement statement;
	/** Marker name of each ? in order. */
	private final List<String> names = new ArrayList<>();

	public SqlQuery(String sql, Connection connection) throws SQLException {
		StringBuilder plain = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			}
			if (!quoted && c == ':' && i + 1 < sql.length() && sql.charAt(i + 1) == ':') {
				plain.append("::");
				i++;
			} else if (!quoted && c == ':' && i + 1 < sql.length() && Character.isJavaIdentifierStart(sql.charAt(i + 1))) {
				int end = i + 1;
				while (end < sql.length() && Character.isJavaIdentifierPart(sql.charAt(end))) {
					end++;
				}
				names.add(sql.substring(i + 1, end));
				plain.append('?');
				i = end - 1;
			} else {
				plain.append(c);
			}
		}
		statement = connection.prepareStatement(plain.toString());
	}

	/** Binds the value to every marker of that name. */
	public void setParameter(String name, Object value) throws SQLException {
		boolean found = false;
		for (int i = 0; i < names.size(); i++) {
			if (names.get(i).equals(name)) {
				statement.setObject(i + 1, value);
				found = true;
			}
		}
		if (!found) {
			throw new SQLException("Нет параметра :" + name);
		}
	}

	public ResultSet executeQuery() throws SQLException {
		return statement.executeQuery();
	}

	public int executeUpdate() throws SQLException {
		return statement.executeUpdate();
	}

	@Override
	public void close() throws SQLException {
		statement.close();
	}
}
