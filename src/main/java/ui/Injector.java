/*
 * Holds one tb_injectors row, read by load through a named-marker query, plus two four-slot arrays
 * for ISA voltage and C2I code that start null and are set per position through setISAPower and
 * setC2iCode; FrMainFilling.showCodes reads them back after each run.
 */
package ui;

import java.sql.ResultSet;
import java.sql.SQLException;

import db.DBManual;
import db.SqlQuery;

/**
 * The injector under test, with the ISA voltage and the C2I code found for each position 1..4.
 */
public class Injector {

	private final long id;
	private final String name;
	private final boolean ext;
	private final Integer injectorType;
	private final Integer piezo;
	private final Integer openTypeID;
	private final Integer pressureControl;
	private final boolean blowing;
	private final boolean warming;
	private final Integer power;
	private final String serialNumb1;
	/**
	 * Slot n-1 holds position n, so index 0 is position 1; an unset position stays null, which
	 * showCodes treats as nothing to show.
	 */
	private final Integer[] isaPower = new Integer[4];
	private final String[] c2iCode = new String[4];

	public Injector(long id, String name, boolean ext, Integer injectorType, Integer piezo, Integer openTypeID, Integer pressureControl, boolean blowing,
			boolean warming, Integer power, String serialNumb1) {
		this.id = id;
		this.name = name;
		this.ext = ext;
		this.injectorType = injectorType;
		this.piezo = piezo;
		this.openTypeID = openTypeID;
		this.pressureControl = pressureControl;
		this.blowing = blowing;
		this.warming = warming;
		this.power = power;
		this.serialNumb1 = serialNumb1;
	}

	/** The injector of that name, or null when there is none. */
	public static Injector load(String name) throws SQLException {
		// Try-with-resources closes the statement, and with it the result set, whether the
		// injector is found or not; an SQLException passes to the caller.
		try (SqlQuery query = new SqlQuery("SELECT * FROM tb_injectors WHERE name = :name", DBManual.getConnection())) {
			query.setParameter("name", name);
			ResultSet rs = query.executeQuery();
			if (!rs.next()) {
				return null;
			}
			// Only the first matching row is used; any further rows of the same name are ignored.
			return new Injector(rs.getLong("id"), rs.getString("name"), rs.getBoolean("ext"), rs.getInt("injector_type"), rs.getInt("piezo"),
					rs.getInt("open_type"), rs.getInt("pressure_control"), rs.getBoolean("blowing"), rs.getBoolean("warming"), rs.getInt("power"),
					rs.getString("serial_numb"));
		}
	}

	public long getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isExt() {
		return ext;
	}

	public Integer getInjectorType() {
		return injectorType;
	}

	public Integer getPiezo() {
		return piezo;
	}

	public Integer getOpenTypeID() {
		return openTypeID;
	}

	public Integer getPressureControl() {
		return pressureControl;
	}

	public boolean isBlowing() {
		return blowing;
	}

	public boolean isWarming() {
		return warming;
	}

	/** The common voltage. */
	public Integer getPower() {
		return power;
	}

	public String getSerialNumb1() {
		return serialNumb1;
	}

	/** Position n is 1..4. */
	public Integer getISAPower(int n) {
		// An n outside 1..4 throws ArrayIndexOutOfBoundsException; the same n-1 mapping holds for
		// setISAPower, getC2iCode and setC2iCode.
		return isaPower[n - 1];
	}

	public void setISAPower(int n, Integer v) {
		isaPower[n - 1] = v;
	}

	public String getC2iCode(int n) {
		return c2iCode[n - 1];
	}

	public void setC2iCode(int n, String code) {
		c2iCode[n - 1] = code;
	}

	@Override
	public String toString() {
		// e.g. name X with id 7 gives "X (7)".
		return name + " (" + id + ")";
	}
}
