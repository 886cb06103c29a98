package db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database access: one shared connection to PostgreSQL. The system properties db.url, db.user
 * and db.password choose the server; by default the local database injbench as postgres.
 */
public final class DBManual {

	private static final Logger log = LoggerFactory.getLogger(DBManual.class);

	private static Connection connection;

	private DBManual() {
	}

	public static synchronized Connection getConnection() throws SQLException {
		if (connection == null || connection.isClosed()) {
			connection = DriverManager.getConnection(System.getProperty("db.url", "jdbc:postgresql://127.0.0.1:5432/injbench"),
					System.getProperty("db.user", "postgres"), System.getProperty("db.password", ""));
		}
		return connection;
	}

	/** The setting's value, or null when it is absent or the database cannot be read. */
	public static String getSetting(String name) {
		try (SqlQuery query = new SqlQuery("SELECT value FROM tb_settings WHERE name = :name", getConnection())) {
			query.setParameter("name", name);
			ResultSet rs = query.executeQuery();
			return rs.next() ? rs.getString("value") : null;
		} catch (SQLException e) {
			log.error("", e);
			return null;
		}
	}

	/** One row of the test log: started is 1 at the session's start and 0 at its end. */
	public static void logSession(int kind, String testName, int started, long injectorId, int ext, String injectorName, int positions, int plans) {
		try (SqlQuery query = new SqlQuery("INSERT INTO tb_test_log (kind, test_name, started, injector_id, ext, injector_name, positions, plans) "
				+ "VALUES (:kind, :testName, :started, :injectorId, :ext, :injectorName, :positions, :plans)", getConnection())) {
			query.setParameter("kind", kind);
			query.setParameter("testName", testName);
			query.setParameter("started", started);
			query.setParameter("injectorId", injectorId);
			query.setParameter("ext", ext);
			query.setParameter("injectorName", injectorName);
			query.setParameter("positions", positions);
			query.setParameter("plans", plans);
			query.executeUpdate();
		} catch (SQLException e) {
			log.error("", e);
		}
	}

	/** Stores a C2I template under the key group/name, where FrdC2I lists it for the group. */
	public static void saveCode(String group, String code, String injectorName, String json) {
		try (SqlQuery query = new SqlQuery("INSERT INTO tb_injector_hist (key, serial_numb, local, value) VALUES (:key, :code, 1, :value)", getConnection())) {
			query.setParameter("key", group + "/" + injectorName);
			query.setParameter("code", code);
			query.setParameter("value", json);
			query.executeUpdate();
		} catch (SQLException e) {
			log.error("", e);
		}
	}
}
