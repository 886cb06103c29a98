package testsupport;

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

import db.DBManual;
import db.SqlQuery;

/**
 * Test setup: a fresh database injbench_test from the shipped schema and data, and socat pty pairs
 * for the stand-ins.
 */
public final class TestBench {

	private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";
	private static final List<Process> socats = new ArrayList<>();

	private TestBench() {
	}

	/** Recreates injbench_test from the shipped files and points DBManual at it. */
	public static synchronized void freshDatabase() throws Exception {
		if (System.getProperty("db.url") != null) {
			DBManual.getConnection().close();
		}
		try (Connection c = DriverManager.getConnection(SERVER + "postgres", "postgres", ""); Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS injbench_test WITH (FORCE)");
			s.execute("CREATE DATABASE injbench_test");
		}
		System.setProperty("db.url", SERVER + "injbench_test");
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

	static {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> socats.forEach(Process::destroy)));
	}
}
