package ui.filling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import db.DBManual;
import standin.BenchStandIn;
import testsupport.TestBench;
import ui.TestPlan;

class FillingBenchTest {

	private static final String DONE = "Тестирование завершено успешно, проверте результаты!";

	private BenchStandIn bench;
	private FrMainFilling window;
	/** Simulated time of the bench stand-in against real time. */
	private double speed = 5;

	@BeforeAll
	static void database() throws Exception {
		TestBench.freshDatabase();
		TestBench.setSetting("TEST_WAIT_RUNOFF", "0");
	}

	@AfterEach
	void close() throws Exception {
		if (bench != null) {
			bench.close();
		}
		SwingUtilities.invokeAndWait(window::dispose);
	}

	/** The window for the injector with a bench stand-in (or none) on its line, plans and positions chosen. */
	private void open(String injector, boolean withBench, String plans, int... positions) throws Exception {
		String[] pty = TestBench.ptyPair("filling");
		if (withBench) {
			bench = new BenchStandIn(pty[1], speed);
			bench.start();
		}
		TestBench.setSetting("BENCH_PORT", pty[0]);
		SwingUtilities.invokeAndWait(() -> {
			try {
				window = FrMainFilling.open(injector);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// Positions are 1-based, so position p is at index p - 1; only index 0 is cleared
			// first, then each listed position is ticked.
			window.positions[0].setSelected(false);
			for (int p : positions) {
				window.positions[p - 1].setSelected(true);
			}
			for (TestPlan plan : TestPlan.data) {
				// Names are matched with a comma on each side, so ",VE,LL," selects VE and LL but
				// not a plan named E, since ",E," does not occur; the string must start and end
				// with a comma for its first and last names to match.
				plan.setSelected(plans.contains("," + plan.getName() + ","));
			}
			window.setVisible(true);
		});
	}

	private String press(JButton button, long timeoutMs) throws Exception {
		SwingUtilities.invokeAndWait(button::doClick);
		return TestBench.closeMessage(timeoutMs);
	}

	private static int logRows() throws Exception {
		ResultSet rs = DBManual.getConnection().createStatement().executeQuery("SELECT count(*) FROM tb_test_log");
		rs.next();
		return rs.getInt(1);
	}

	@Test
	void twoPlansOnTwoPositionsGiveResultsAndLogTheSession() throws Exception {
		int rows = logRows();
		open("SOL-04701D", true, ",VE,LL,", 1, 3);
		assertEquals(DONE, press(window.startButton, 120_000));
		for (TestPlan plan : TestPlan.data) {
			for (int position : new int[] { 1, 3 }) {
				if (plan.isSelected()) {
					Double result = plan.getResult(position);
					assertNotNull(result, plan.getName() + " on " + position);
					assertTrue(Math.abs(result - plan.getFilling()) <= plan.getVariation(), plan.getName() + " on " + position + ": " + result);
				} else {
					assertEquals(null, plan.getResult(position));
				}
			}
			// Position 2 was never ticked, so no plan may have a result there.
			assertEquals(null, plan.getResult(2));
		}
		assertEquals(rows + 2, logRows());
		assertTrue(window.startButton.isEnabled());
	}

	@Test
	void theReportWritesABlankForAPlanThatWasNotRun() throws Exception {
		Path folder = Files.createDirectory(Paths.get("testData"));
		try {
			open("SOL-04701D", true, ",VE,", 1);
			assertEquals(DONE, press(window.startButton, 120_000));
			List<String> lines;
			try (Stream<Path> files = Files.walk(folder)) {
				lines = Files.readAllLines(files.filter(Files::isRegularFile).findFirst().orElseThrow());
			}
			for (TestPlan plan : TestPlan.data) {
				String line = lines.stream().filter(l -> l.startsWith(plan.getName() + "\t")).findFirst().orElseThrow();
				// Locale.ROOT keeps a dot as the decimal separator, e.g. 45.26 prints as "45.3"; a
				// plan that was not run must end with a tab and one space.
				String last = plan.isSelected() ? String.format(Locale.ROOT, "%.1f", plan.getResult1()) : " ";
				assertTrue(line.endsWith("\t" + last), line);
			}
		} finally {
			try (Stream<Path> files = Files.walk(folder)) {
				// Reverse order puts each file before its folder, since a folder can be deleted
				// only once it is empty; this also lets createDirectory succeed on the next run.
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}

	@Test
	void pressureControlTwoStartsTheTestAtThePlanPressure() throws Exception {
		Statement sql = DBManual.getConnection().createStatement();
		sql.execute("UPDATE tb_injectors SET pressure_control = 2 WHERE id = 1");
		// a slow bench: its pressure takes seconds to come near the set point
		speed = 0.3;
		open("SOL-04701D", true, ",VE,", 1);
		sql.execute("UPDATE tb_injectors SET pressure_control = 1 WHERE id = 1");
		SwingUtilities.invokeAndWait(window.startButton::doClick);
		for (int i = 0; i < 6000 && window.controller.testState != 35; i++) {
			Thread.sleep(10);
		}
		int pressure = window.controller.pressure;
		SwingUtilities.invokeAndWait(window.stopButton::doClick);
		TestBench.closeMessage(60_000);
		// With a delta of 50, any read pressure from 1550 to 1650 passes.
		assertEquals(1600, pressure, 50);
	}

	@Test
	void isaDetectionStoresTheLowestFullVoltage() throws Exception {
		open("PZ2-03101D", true, ",ISA,", 2);
		assertEquals(DONE, press(window.isaButton, 120_000));
		// the stand-in's injection falls off below 100 V
		assertEquals(100, window.injector.getISAPower(2));
		assertNotNull(TestPlan.data.get(0).getResult(2));
		assertEquals(null, window.injector.getISAPower(1));
	}

	@Test
	void aPressureAboveTheSensorLimitIsRefused() throws Exception {
		int rows = logRows();
		open("SOL-04701D", true, ",VE,", 1);
		TestPlan.data.get(1).setPressure(2000);
		assertEquals("Заказанное давление превышает предел датчика давления!", press(window.startButton, 20_000));
		assertEquals(rows, logRows());
	}

	@Test
	void aSilentBenchEndsInAnError() throws Exception {
		open("SOL-04701D", false, ",VE,", 1);
		assertEquals("Не удалось установить режим тестирования форсунок!", press(window.startButton, 60_000));
	}
}
