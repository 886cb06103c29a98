package testsupport;

import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import db.DBManual;
import db.SqlQuery;

/**
 * Test setup: a fresh database of its own from the shipped schema and data, and socat pty pairs
 * for the stand-ins.
 */
public final class TestBench {

	private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";
	/** One database per test JVM, dropped when it ends. */
	private static final String NAME = "injbench_test_" + ProcessHandle.current().pid();
	private static final List<Process> socats = new ArrayList<>();

	private TestBench() {
	}

	/** Recreates the test database from the shipped files and points DBManual at it. */
	public static synchronized void freshDatabase() throws Exception {
		if (System.getProperty("db.url") != null) {
			DBManual.getConnection().close();
		}
		try (Connection c = DriverManager.getConnection(SERVER + "postgres", "postgres", ""); Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS " + NAME + " WITH (FORCE)");
			s.execute("CREATE DATABASE " + NAME);
		}
		System.setProperty("db.url", SERVER + NAME);
		try (Statement s = DBManual.getConnection().createStatement()) {
			s.execute(Files.readString(Paths.get("src/main/resources/db/schema.sql")));
			s.execute(Files.readString(Paths.get("src/main/resources/db/data.sql")));
		}
	}

	public static void setSetting(String name, String value) throws SQLException {
		try (SqlQuery q = new SqlQuery("UPDATE tb_settings SET value = :value WHERE name = :name", DBManual.getConnection())) {
			q.setParameter("value", value);
			q.setParameter("name", name);
			q.executeUpdate();
		}
	}

	/** A socat pty pair; returns the two link paths: the program's end, then the stand-in's. */
	public static synchronized String[] ptyPair(String name) throws IOException, InterruptedException {
		Path a = Paths.get("/tmp/" + name + "-" + ProcessHandle.current().pid() + "-dev");
		Path b = Paths.get("/tmp/" + name + "-" + ProcessHandle.current().pid() + "-sim");
		Files.deleteIfExists(a);
		Files.deleteIfExists(b);
		Process p = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).redirectErrorStream(true).start();
		socats.add(p);
		for (int i = 0; i < 100 && !(Files.exists(a) && Files.exists(b)); i++) {
			Thread.sleep(50);
		}
		if (!Files.exists(a) || !Files.exists(b)) {
			throw new IOException("socat made no pty pair");
		}
		return new String[] { a.toString(), b.toString() };
	}

	/** Waits for a message dialog, closes it and returns its text without the markup. */
	public static String closeMessage(long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					SwingUtilities.invokeAndWait(w::dispose);
					return String.valueOf(pane.getMessage()).replaceAll("<[^>]+>", "");
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no message within " + timeoutMs + " ms");
	}

	static {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			socats.forEach(Process::destroy);
			try (Connection c = DriverManager.getConnection(SERVER + "postgres", "postgres", ""); Statement s = c.createStatement()) {
				s.execute("DROP DATABASE IF EXISTS " + NAME + " WITH (FORCE)");
			} catch (SQLException e) {
				// left for the next run's cleanup
			}
		}));
	}
}
