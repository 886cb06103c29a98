/*
 * Keeps the injector's test plans in one shared static list that load refills from tb_test_plans
 * and the filling window's table model reads row by row. Each plan carries its set-up values, two
 * flags the table shows (selected as the checkbox, working as a "> " prefix on the name), and a
 * result slot per position filled through setResult.
 */
package ui;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import db.DBManual;
import db.SqlQuery;

/**
 * One test plan row of the injector under test; results are kept per position 1..8.
 */
public class TestPlan {

	/** The plans of the loaded injector, in table order. */
	public static final ArrayList<TestPlan> data = new ArrayList<TestPlan>();

	private String name;
	private Integer pressure;
	private Integer duration;
	private Double filling;
	private Double variation;
	private Integer valve;
	private Integer cyclesIdle;
	private Integer cyclesWork;
	private Integer frequency;
	private boolean outlet;
	private boolean selected;
	private boolean working;
	/**
	 * Slot n-1 holds position n; all start null, and the filling window reads only positions 1..4
	 * through its columns 6..9.
	 */
	private final Double[] results = new Double[8];

	public TestPlan(String name, Integer pressure, Integer duration, Double filling, Double variation, Integer valve, Integer cyclesIdle, Integer cyclesWork,
			Integer frequency, boolean outlet) {
		this.name = name;
		this.pressure = pressure;
		this.duration = duration;
		this.filling = filling;
		this.variation = variation;
		this.valve = valve;
		this.cyclesIdle = cyclesIdle;
		this.cyclesWork = cyclesWork;
		this.frequency = frequency;
		this.outlet = outlet;
	}

	/** Replaces data with the plans of the injector, in their order. */
	public static void load(long injectorId) throws SQLException {
		// Clearing comes first, so when the query fails data is left empty or holding only the
		// rows read before the failure.
		data.clear();
		// ORDER BY pos fixes the table's row order, which is also the index the model's setValueAt
		// uses to mark a plan selected.
		try (SqlQuery query = new SqlQuery("SELECT * FROM tb_test_plans WHERE injector_id = :id ORDER BY pos", DBManual.getConnection())) {
			query.setParameter("id", injectorId);
			ResultSet rs = query.executeQuery();
			while (rs.next()) {
				// Numeric columns go through getObject so that an SQL NULL reaches the plan as
				// null rather than 0; outlet uses getBoolean, which gives false for NULL.
				data.add(new TestPlan(rs.getString("name"), (Integer) rs.getObject("pressure"), (Integer) rs.getObject("duration"), (Double) rs.getObject("filling"),
						(Double) rs.getObject("variation"), (Integer) rs.getObject("valve"), (Integer) rs.getObject("cycles_idle"),
						(Integer) rs.getObject("cycles_work"), (Integer) rs.getObject("frequency"), rs.getBoolean("outlet")));
			}
		}
	}

	public String getName() {
		return name;
	}

	public Integer getPressure() {
		return pressure;
	}

	public void setPressure(int p) {
		pressure = p;
	}

	public Integer getDuration() {
		return duration;
	}

	public void setDuration(int d) {
		duration = d;
	}

	public Double getFilling() {
		return filling;
	}

	public void setFilling(double f) {
		filling = f;
	}

	public Double getVariation() {
		return variation;
	}

	public void setVariation(double v) {
		variation = v;
	}

	public Integer getValve() {
		return valve;
	}

	public Integer getCyclesIdle() {
		return cyclesIdle;
	}

	public Integer getCyclesWork() {
		return cyclesWork;
	}

	public Integer getFrequency() {
		return frequency;
	}

	public boolean isOutlet() {
		return outlet;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean s) {
		selected = s;
	}

	public boolean isWorking() {
		return working;
	}

	public void setWorking(boolean w) {
		working = w;
	}

	/** Position n is 1..8. */
	public Double getResult(int n) {
		return results[n - 1];
	}

	public void setResult(int n, Double v) {
		results[n - 1] = v;
	}

	/**
	 * Same as getResult(1).
	 */
	public Double getResult1() {
		return results[0];
	}

	@Override
	public String toString() {
		// e.g. name A, 1600, 500, 10.0 and 0.5 give "A 1600 bar, 500, 10.0 ± 0.5".
		return name + " " + pressure + " bar, " + duration + ", " + filling + " ± " + variation;
	}
}
