/*
 * Runs a complete injector test session on a Swing background thread and reports the outcome on
 * the event thread. The constructor reads device and database settings, orders the selected test
 * plans (ISA, then LT, then the rest), clears old results and resets the progress bars.
 * doInBackground walks every plan for every selected position, with an optional purge and warm-up,
 * and measures each injection through runInjection; done then shows the outcome and may write a
 * results file. All steps share the errors buffer and the cancelled flag: once either is set,
 * pause stops sleeping and every loop winds down. pollDevice throttles status requests by time so
 * the many wait loops can call it freely.
 */
package ui.filling;

import device.DeviceController;

import db.DBManual;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ui.Injector;
import ui.Rounder;
import ui.TestPlan;
import ui.gaure.Power;

public class FillTestWorker extends SwingWorker<Object, Object> {
	private static final Logger log = LoggerFactory.getLogger(FillTestWorker.class);

	private final DeviceController controller;
	private final Injector injector;
	/**
	 * Marks which injector positions take part; index b stands for position b + 1 and for bit b of
	 * channelMask. Several loops index entries 0 to 3 directly, so the array needs at least four
	 * entries.
	 */
	private final boolean[] fillers;
	private final PlanBar[] bars;
	private final JButton startButton;
	/**
	 * Voltages tried in this order during ISA detection. An empty array makes every plan whose
	 * name contains "ISA" be skipped, and it names the session "TEST" instead of "ISA".
	 */
	private final int[] isa;
	private final AbstractTableModel tableModel;
	/**
	 * Common injector voltage, read once when the worker is built. It is used whenever a position
	 * has no stored ISA voltage, and it is restored in the finally block of doInBackground.
	 */
	private final Integer power;
	private final Power powerIndicator;
	/**
	 * Indices into TestPlan.data in run order. The indexOf checks in the constructor keep each
	 * index only once.
	 */
	private final LinkedList<Integer> planOrder;

	/**
	 * When true, pause stops sleeping, the loops and waits end, and done leaves the start button
	 * disabled.
	 */
	boolean cancelled = false;

	/**
	 * Collects error text for the whole run and is also passed into controller calls. Any content
	 * counts as failure: loops stop, pause skips its sleep, and done shows the text in an error
	 * dialog instead of writing results.
	 */
	final StringBuilder errors;

	/**
	 * Set once a purge or warm-up has finished, so that later plans do not repeat it. blowDone is
	 * cleared again after piezo ST plans and after purgeByTest.
	 */
	private boolean blowDone;
	private boolean warmDone;
	/**
	 * True once the common settings are on the device. It is cleared whenever a purge, a warm-up
	 * or a piezo ST plan has run, so the settings are sent again before the next measurement.
	 */
	private boolean settingsSent = false;

	/**
	 * Either 4 or 1, taken from the CHANEL_COUNT setting. It decides how many channel requests
	 * pollDevice sends, and whether a vacuum measurement also switches on the back pressure valve.
	 */
	private final int channelCount;

	/**
	 * How long runInjection and purgeByTest wait after a preparation drain before measuring the
	 * level again.
	 */
	private final int runoffWaitMs;

	/**
	 * When set, outlet results are multiplied by frequency / 1000 before they are stored.
	 */
	private final boolean checkOutletByTime;

	/**
	 * When set, an outlet result above filling plus variation ends the run with an error.
	 */
	private final boolean breakOutlet;

	/**
	 * Either 1 or 0. It serves both as the fast-test flag and as the tolerance in runInjection:
	 * successive results must differ by less than this value to count as stable.
	 */
	private final double fastTest;

	/**
	 * When true, LL plans warm up inside runInjection, and the warm-up in doInBackground skips
	 * them; warmingVE does the same for VE plans.
	 */
	private final boolean warmingLL;

	private final boolean warmingVE;

	/**
	 * Taken in the constructor, so the duration that done reports also covers the setup before
	 * execute.
	 */
	private long startTime;

	/**
	 * Timestamps used by pollDevice to spread the level, pressure, settings and valve requests
	 * over time.
	 */
	private long nextLevelTime = 0;
	private long nextValveTime = 0;

	private long nextPollTime = 0;

	/**
	 * Level reading taken just before injection; every level rise is measured against it. It is
	 * overwritten when no cycle has been counted yet.
	 */
	private double startLevel = 0;

	/**
	 * maxPressure is the highest pressure among the selected plans. pressureLimit is the sensor
	 * limit times 100, for example 16 gives 1600; a value of zero turns the check off.
	 */
	private int maxPressure = 0;
	private int pressureLimit = 0;

	/**
	 * One reading during injection: cycles completed and level rise, cut to an int. runInjection
	 * collects these readings and only logs them at the end.
	 */
	private final class CycleSample {
		int cycles;
		int levelDelta;

		public CycleSample(int cycles, int levelDelta) {
			this.cycles = cycles;
			this.levelDelta = levelDelta;
		}
	}

	/**
	 * Конструктор {@code FillTestWorker}.
	 * @param controller {@link DeviceController}
	 * @param powerIndicator {@link Power}
	 * @param injector {@link Injector}
	 * @param fillers {@code boolean[]}
	 * @param bars {@link PlanBar}[]
	 * @param start {@link JButton}
	 * @param model {@link AbstractTableModel}
	 * @param isa {@code int[]}
	 */
	public FillTestWorker(final DeviceController controller, final Power powerIndicator, final Injector injector, final boolean[] fillers, final PlanBar[] bars, final JButton start,
			final AbstractTableModel model, final int[] isa) {
		// Measured here, so the reported duration includes the time between construction and
		// execute.
		startTime = System.currentTimeMillis();

		// Settings must be loaded before sensorLimits is read on the next line.
		controller.loadSettings();
		pressureLimit = controller.sensorLimits[1] * 100;

		this.errors = new StringBuilder();

		this.controller = controller;
		this.injector = injector;
		this.bars = bars;
		this.startButton = start;
		this.tableModel = model;
		this.power = injector.getPower();
		this.fillers = fillers;
		this.powerIndicator = powerIndicator;
		this.isa = isa;
		planOrder = new LinkedList<Integer>();

		// ISA tests run first, then LT tests, then the rest of the selected plans
		for (int i = 0; i < TestPlan.data.size(); i++) {
			// This first pass also gathers maxPressure over every selected plan, counting a null
			// pressure as 0. An ISA plan is queued only when isa is non-empty. It clears the
			// stored ISA voltage and the ISA result of each selected position among the first
			// four.
			if (TestPlan.data.get(i).isSelected()) {
				maxPressure = Math.max(maxPressure,
						TestPlan.data.get(i).getPressure() == null ? 0 : TestPlan.data.get(i).getPressure().intValue());
				if (TestPlan.data.get(i).getName().contains("ISA") && isa.length > 0) {
					for (int b = 0; b < 4; b++) {
						if (fillers[b]) {
							injector.setISAPower(b + 1, null);
							TestPlan.data.get(i).setResult(b + 1, null);
						}
					}
					if (isa.length > 0 && planOrder.indexOf(i) < 0) {
						planOrder.add(i);
					}
				}
			}
		}
		// Second pass: selected plans whose name contains "LT". A plan whose name contains both
		// "ISA" and "LT" already joined in the first pass, and indexOf keeps it from being queued
		// twice.
		for (int i = 0; i < TestPlan.data.size(); i++) {
			if (TestPlan.data.get(i).isSelected() && TestPlan.data.get(i).getName().contains("LT") && planOrder.indexOf(i) < 0) {
				planOrder.add(i);
			}
		}
		for (int i = 0; i < TestPlan.data.size(); i++) {
			if (TestPlan.data.get(i).isSelected() && planOrder.indexOf(i) < 0) {
				planOrder.add(i);
			}
		}

		// Clears the results of selected non-ISA plans for every selected position, so that values
		// from an earlier run do not show as current ones.
		for (final TestPlan ve : TestPlan.data) {
			for (int b = 0; b < 4; b++) {
				if (!ve.getName().contains("ISA") && fillers[b] && ve.isSelected()) {
					ve.setResult(b + 1, null);
				}
			}
		}
		// The table is refreshed first, then every bar is reset, including those of positions that
		// are not selected.
		model.fireTableDataChanged();
		for (final PlanBar b : bars) {
			b.progressBar.setValue(0);
			b.progressBar.setIndeterminate(false);
			b.progressBar.setString("...");
			b.setInjectionFact(0);
			b.setInjectionRange(0, 0);
			b.setOutletFact(0);
			b.setOutletRange(0, 0);
			b.setExtraValue(0);
		}

		// Stored ISA voltages below 70 are dropped, for example 65 becomes null, so those
		// positions fall back to the common power.
		for (int i = 1; i <= 4; i++) {
			if (injector.getISAPower(i) != null && injector.getISAPower(i) < 70) {
				injector.setISAPower(i, null);
			}
		}

		// A non-empty value without the character "1" gives 4 channels. For example, "4" gives 4,
		// while "1", "14", an empty value or no setting gives 1.
		if (DBManual.getSetting("CHANEL_COUNT") != null && !DBManual.getSetting("CHANEL_COUNT").isEmpty() && !DBManual.getSetting("CHANEL_COUNT").contains("1")) {
			channelCount = 4;
		} else {
			channelCount = 1;
		}

		// The setting is in seconds, for example "8" gives 8000 ms. A value that cannot be parsed
		// is logged, and the 5000 ms default stays.
		int waitMs = 5000;
		if (DBManual.getSetting("TEST_WAIT_RUNOFF") != null && !DBManual.getSetting("TEST_WAIT_RUNOFF").isEmpty()) {
			try {
				waitMs = Integer.valueOf(DBManual.getSetting("TEST_WAIT_RUNOFF")) * 1000;
			} catch (Exception e) {
				log.error("", e);
			}
		}
		runoffWaitMs = waitMs;

		// Only the exact value "1" enables this; any other value, or no setting, leaves it off.
		if (DBManual.getSetting("TEST_BREAK_OUTLET") != null && !DBManual.getSetting("TEST_BREAK_OUTLET").isEmpty()) {
			breakOutlet = DBManual.getSetting("TEST_BREAK_OUTLET").equals("1");
		} else {
			breakOutlet = false;
		}

		if (DBManual.getSetting("TEST_CHECK_OUTLET_BY_TIME") != null && !DBManual.getSetting("TEST_CHECK_OUTLET_BY_TIME").isEmpty()) {
			checkOutletByTime = DBManual.getSetting("TEST_CHECK_OUTLET_BY_TIME").equals("1");
		} else {
			checkOutletByTime = false;
		}

		if (DBManual.getSetting("TEST_FAST_TEST") != null && !DBManual.getSetting("TEST_FAST_TEST").isEmpty() && DBManual.getSetting("TEST_FAST_TEST").equals("1")) {
			fastTest = 1;
		} else {
			fastTest = 0;
		}

		// Unlike the settings above, these two warm-up flags default to on: they are on when the
		// setting is absent or equal to "1".
		if ((DBManual.getSetting("TEST_WARMING_LL") == null) || (DBManual.getSetting("TEST_WARMING_LL").equals("1"))) {
			warmingLL = true;
		} else {
			warmingLL = false;
		}

		if ((DBManual.getSetting("TEST_WARMING_VE") == null) || (DBManual.getSetting("TEST_WARMING_VE").equals("1"))) {
			warmingVE = true;
		} else {
			warmingVE = false;
		}

		// The message recorded here makes doInBackground return before any device command, and
		// done shows it in the error dialog.
		if ((pressureLimit > 0) && (maxPressure > pressureLimit)) {
			errors.append("Заказанное давление превышает предел датчика давления!");
		}
	}

	/** {@inheritDoc} */
	@Override
	protected Object doInBackground() {

		// Returning here skips startSession and both session log entries.
		if (errors.length() > 0) {
			return null;
		}

		log.debug("START TEST");

		controller.startSession();

		// ch counts the selected positions; it is used only for the session log.
		int ch = 0;
		for (final boolean q : fillers) {
			if (q) {
				ch++;
			}
		}

		String testName = "TEST";
		if (isa.length > 0) {
			testName = "ISA";
		}

		// An ISA session is logged as a single test; otherwise the count is the number of selected
		// plans.
		int testCount = 1;
		if (testName.equals("TEST")) {
			testCount = 0;
			for (final TestPlan p : TestPlan.data) {
				if (p.isSelected()) {
					testCount++;
				}
			}
		}

		// Logs the session start with flag 1; the finally block logs the matching end with flag 0.
		DBManual.logSession(1, testName, 1, injector.getID(), injector.isExt() ? 1 : 0, injector.getName(), ch, testCount);

		log.debug("Форсунка - {}", injector);

		try {
			// The button is re-enabled in done, and only if the run was not cancelled.
			startButton.setEnabled(false);

			waitIdle();

			// The steps up to the plan loop run only while no error has been recorded: first test
			// mode 1, then the motor after a short pause.
			if (!cancelled && errors.length() == 0 && !controller.setMode(1)) {
				errors.append("Не удалось установить режим тестирования форсунок!");
			}

			if (!cancelled && errors.length() == 0) {
				pause(50);
				final boolean started = controller.startMotor();
				if (!started) {
					errors.append("Не удалось запустить двигатель!");
				}
			}

			if (!cancelled && errors.length() == 0) {
				// Plans form the outer loop and positions the inner loop, so each plan is measured
				// on every selected position before the next plan starts.
				out: for (final int t : planOrder) {

					// Skips plans deselected since construction, ISA plans when there are no ISA
					// voltages, and every plan whose name contains "C2I".
					if (!TestPlan.data.get(t).isSelected() || (TestPlan.data.get(t).getName().contains("ISA") && isa.length == 0)) {
						continue;
					}

					if (TestPlan.data.get(t).getName().contains("C2I")) {
						continue;
					}

					if (cancelled || errors.length() != 0) {
						break out;
					}

					waitIdle();

					// Resets the bars of all selected positions for the new plan.
					for (int b = 0; b < fillers.length; b++) {
						if (fillers[b]) {
							bars[b].setOutletRange(0, 0);
							bars[b].setOutletFact(0);
							bars[b].setInjectionFact(0);
							bars[b].progressBar.setValue(0);
							bars[b].progressBar.setString(TestPlan.data.get(t).getName());
							bars[b].setForeground(Color.BLACK);
						}
					}

					// Each break nextZero leaves only this position loop. The plan loop then stops
					// at its check above only if errors or cancelled is set; otherwise the next
					// plan runs.
					nextZero: for (int b = 0; b < fillers.length; b++) {
						// Positions that are not selected are skipped, as are all positions once
						// an error or cancel has occurred.
						if (cancelled || errors.length() != 0 || !fillers[b]) {
							continue;
						}

						waitIdle();

						// Common settings are sent once and again only after settingsSent is cleared.
						// Piezo injectors use the per-position ISA voltage when known, and the
						// common power otherwise.
						if (!settingsSent) {
							pause(50);

							final boolean openValuesSet = controller.sendCommonSettings(errors, injector.getInjectorType(), injector.getPiezo(), injector.getOpenTypeID(),
									injector.getPiezo() == 1 && injector.getISAPower(b + 1) != null ? injector.getISAPower(b + 1) : power, channelMask(),
									injector.getPressureControl(), 1000);
							if (!openValuesSet) {
								if (!cancelled && errors.length() == 0) {
									errors.append("Не удалось отправить команду общих установок теста.");
								}
								break nextZero;
							}

							pause(100);
							settingsSent = true;
						}

						waitIdle();

						pause(50);
						bars[b].progressBar.setString("Подготовка");
						// Resets this position and every later one; earlier positions keep the
						// values they showed for this plan.
						for (int q = 0; q < fillers.length; q++) {
							if (fillers[q] && q >= b) {
								bars[q].setOutletRange(0, 0);
								bars[q].setOutletFact(0);
								bars[q].setInjectionFact(0);
								bars[q].progressBar.setValue(0);
								bars[q].progressBar.setString(TestPlan.data.get(t).getName());
								bars[q].setForeground(Color.BLACK);
							}
						}

						waitIdle();

						pause(50);

						// Sends the plan's variable parameters before the optional purge. A false
						// return without an error message skips the remaining positions for this
						// plan.
						boolean prepared = prepareTest(errors, TestPlan.data.get(t));
						if (!prepared) {
							break nextZero;
						}

						// blow-in-progress
						if (errors.length() == 0 && injector.isBlowing() && !blowDone) {

							if (injector.getInjectorType() == 1 && injector.getPiezo() == 1) {
								if (!purgeByTest(b)) {
									break nextZero;
								}
								blowDone = false;
								settingsSent = false;
							}
							if (errors.length() != 0) {
								break nextZero;
							}
							if (injector.getPiezo() == 1) {
								controller.setPressure(300);
							} else {
								controller.setPressure(800);
							}

							pause(50);
							if (errors.length() == 0 && !controller.setVacuumValve(false)) {
								errors.append("Не удалось выключить клапан разрежения!");
								break nextZero;
							}
							pause(50);

							if (injector.getInjectorType() == 1 && injector.getPiezo() == 1) {
								if (!controller.setVoltage(errors, 125) && !cancelled && errors.length() == 0) {
									errors.append("Не удалось установить напряжение форсунки!");
									break nextZero;
								}
								if (errors.length() == 0 && !controller.setBackpressureValve(true)) {
									errors.append("Не удалось включить клапан подпора!");
									break nextZero;
								}
							} else if (errors.length() == 0 && !controller.setBackpressureValve(false)) {
								errors.append("Не удалось отключить клапан подпора!");
								break nextZero;
							}
							if (errors.length() == 0 && !controller.setFrequency(1000)) {
								errors.append("Не удалось установить частоту врысков!");
								break nextZero;
							}
							if (errors.length() == 0 && !controller.startPurge()) {
								errors.append("Не удалось запустить продувку!");
								break nextZero;
							}

							settingsSent = false;
							final boolean blownOff = runPurge();
							if (!blownOff) {
								break nextZero;
							}

							blowDone = true;
							if (!cancelled && errors.length() != 0) {
								break nextZero;
							}
							for (int q = 0; q < fillers.length; q++) {
								if (fillers[q]) {
									bars[q].setOutletRange(0, 0);
									bars[q].setOutletFact(0);
									bars[q].setInjectionFact(0);
									bars[q].progressBar.setValue(0);
									bars[q].progressBar.setString(TestPlan.data.get(t).getName());
									bars[q].setForeground(Color.BLACK);
								}
							}

						}

						// The plan parameters are sent again here, because purgeByTest sends its
						// own test parameters.
						prepared = prepareTest(errors, TestPlan.data.get(t));

						if (!prepared) {
							break nextZero;
						}
						// Warm-up runs once per session, and never before an LT plan. LL and VE
						// plans skip it here while their warming flag is on, since runInjection
						// warms them itself. For example, plan "LL1" with warmingLL true skips
						// this block; with warmingLL false it warms here.
						if (injector.isWarming() && !warmDone && !TestPlan.data.get(t).getName().contains("LT") && (!warmingLL || !TestPlan.data.get(t).getName().contains("LL"))
								&& (!warmingVE || !TestPlan.data.get(t).getName().contains("VE"))) {
							controller.setPressure(1350);

							pause(50);
							if (errors.length() == 0 && !controller.setVacuumValve(false)) {
								errors.append("Не удалось выключить клапан разрежения!");
								break nextZero;
							}
							pause(50);
							if (injector.getInjectorType() == 1 && injector.getPiezo() == 1) {
								if (!controller.setVoltage(errors, 125)) {
									if (!cancelled && errors.length() == 0) {
										errors.append("Не удалось установить напряжение форсунки!");
									}
									break nextZero;
								}
								if (errors.length() == 0 && !controller.setBackpressureValve(true)) {
									errors.append("Не удалось включить клапан подпора!");
									break nextZero;
								}
							} else if (errors.length() == 0 && !controller.setBackpressureValve(false)) {
								errors.append("Не удалось отключить клапан подпора!");
								break nextZero;
							}
							if (errors.length() == 0 && !controller.setFrequency(1000)) {
								errors.append("Не удалось установить частоту врысков!");
								break nextZero;
							}
							if (errors.length() == 0 && !controller.startWarmup()) {
								errors.append("Не удалось запустить прогрев!");
								break nextZero;
							}

							settingsSent = false;
							final boolean warmedUp = runWarmup();
							if (!warmedUp) {
								break nextZero;
							}

							warmDone = true;
							for (int q = 0; q < fillers.length; q++) {
								if (fillers[q]) {
									bars[q].setOutletRange(0, 0);
									bars[q].setOutletFact(0);
									bars[q].setInjectionFact(0);
									bars[q].progressBar.setValue(0);
									bars[q].progressBar.setString(TestPlan.data.get(t).getName());
									bars[q].setForeground(Color.BLACK);
								}
							}

						}
						// The bar turns indeterminate while this position is measured.
						bars[b].setForeground(Color.BLACK);
						bars[b].progressBar.setIndeterminate(true);
						bars[b].progressBar.setValue(100);
						bars[b].progressBar.setString(TestPlan.data.get(t).getName());

						// Sends the common settings again when a purge or warm-up cleared
						// settingsSent.
						if (!settingsSent) {
							final boolean openValuesSet = controller.sendCommonSettings(errors, injector.getInjectorType(), injector.getPiezo(), injector.getOpenTypeID(),
									injector.getPiezo() == 1 && injector.getISAPower(b + 1) != null ? injector.getISAPower(b + 1) : power, channelMask(),
									injector.getPressureControl(), 1000);
							if (!openValuesSet) {
								if (!cancelled && errors.length() == 0) {
									errors.append("Не удалось отправить команду общих установок теста.");
								}
								break nextZero;
							}
							pause(100);
						}

						if (!controller.selectPosition(b + 1)) {
							errors.append("Не удалость указать позицию форсунки!");
							break nextZero;
						}

						if (TestPlan.data.get(t).getName().contains("ISA")) {
							// ISA detection is only allowed for piezo injectors; for any other
							// injector it ends the run with an error.
							if (injector.getPiezo() != 1) {
								errors.append("ISA Detection, доступен только для PIEZO-форсунок!");
								break nextZero;
							}

							// voltage optimization loop begin
							if (isa.length > 0) {
								// Resets the bars of this position and later ones. It also clears
								// non-ISA results for every selected position.
								for (int q = 0; q < fillers.length; q++) {
									if (fillers[q] && q >= b) {
										bars[q].setOutletRange(0, 0);
										bars[q].setOutletFact(0);
										bars[q].setInjectionFact(0);
										bars[q].progressBar.setValue(0);
										bars[q].progressBar.setString(TestPlan.data.get(t).getName());
										bars[q].setForeground(Color.BLACK);
									}
									for (final TestPlan ve : TestPlan.data) {
										if (ve.getName().contains("ISA")) {
											continue;
										}
										if (fillers[q]) {
											ve.setResult(q + 1, null);
										}
									}
								}
								// each entry: pass number, voltage, measured result
								final List<List<Object>> isaPowerTest = new ArrayList<>();
								// Detection starts from a target filling of 99.9 with a variation
								// of a fifth, 19.98 rounded to 20.0. These values are sent to the
								// device through prepareTest.
								TestPlan.data.get(t).setFilling(99.9);
								TestPlan.data.get(t).setVariation(Rounder.round(TestPlan.data.get(t).getFilling() / 5.00, 1));
								log.info("Передача переменных для ISA Detection.");
								final boolean isaPrepared = prepareTest(errors, TestPlan.data.get(t));

								if (!isaPrepared) {
									break nextZero;
								}

								// lastResult and bestResult start at 5, so a first result above
								// 4.25 is accepted.
								int veCount = 0;
								double lastResult = 5;
								double bestResult = 5;
								outer: for (final int v : isa) {
									++veCount;

									// Each pass selects the position, applies voltage v, runs a
									// full injection and records the pass number, the voltage and
									// the result.
									boolean selectedOk = controller.selectPosition(b + 1);
									if (!selectedOk) {
										errors.append("Не удалость указать позицию форсунки!");
										break outer;
									}
									controller.setVoltage(errors, v);
									log.warn("{} проход ISA Detection, форсунка №{}. напряжение {}V", veCount, b + 1, v);
									TestPlan.data.get(t).setWorking(true);
									tableModel.fireTableRowsUpdated(t, t);
									boolean ran = runInjection(t, b);
									if (!ran) {
										break outer;
									}
									TestPlan.data.get(t).setWorking(false);
									tableModel.fireTableDataChanged();

									List<Object> pass = new ArrayList<>();
									pass.add(veCount);
									pass.add(v);
									pass.add(TestPlan.data.get(t).getResult(b + 1));
									isaPowerTest.add(pass);
									log.warn("{} проход ISA Detection, форсунка №{}. напряжение {}V", veCount, b + 1, v);
									// keep lowering while the result stays above 85% of the last and 75% of the best result
									if (TestPlan.data.get(t).getResult(b + 1) == null || TestPlan.data.get(t).getResult(b + 1) > (lastResult / 100.00 * 85.00)
											|| TestPlan.data.get(t).getResult(b + 1) > (bestResult / 100.00 * 75.00)) {

										// Trace: results of 30 and then 24 are accepted, since 24
										// > 22.5, which is 75% of the best 30. A third result of
										// 20 is below both 25.5 and 22.5, so the loop stops. A
										// null result is also accepted and sets lastResult to 0.
										lastResult = TestPlan.data.get(t).getResult(b + 1) == null ? 0 : TestPlan.data.get(t).getResult(b + 1).doubleValue();
										bestResult = Math.max(bestResult, lastResult);
										TestPlan.data.get(t).setFilling(lastResult);
										TestPlan.data.get(t).setVariation(Rounder.round(TestPlan.data.get(t).getFilling() / 5.00, 1));

										// When every voltage is accepted, the last one is stored
										// for the position.
										if (veCount == isa.length) {
											injector.setISAPower(b + 1, v);
										}

										tableModel.fireTableRowsUpdated(t, t);

										controller.setVoltage(errors, v);
										log.trace("isaPowerTest {}", isaPowerTest);
										continue outer;
									}
									// On the first rejection, veCount 1 means no voltage passed,
									// which is an error. Otherwise the voltage of the previous
									// pass is stored, for example isa[1] when the third pass
									// fails, and the result of that pass is written back.
									int test;
									if (veCount <= 1) {
										errors.append("Тест \"ISA Detection\" не прошел!");
										test = isa[0];
										injector.setISAPower(b + 1, null);
									} else {
										test = isa[veCount - 2];
										injector.setISAPower(b + 1, test);
										TestPlan.data.get(t).setResult(b + 1, (Double) isaPowerTest.get(veCount - 2).get(2));
									}
									log.warn("ISA DETECTED {}V step {}", test, veCount);

									break outer;
								}
								// An error during detection stops this position loop only when the
								// run was not cancelled.
								if (!cancelled && errors.length() > 0) {
									break nextZero;
								}
							}
							// voltage optimization loop end
						} else {
							log.info("Передача переменных для тест-плана");
							prepared = prepareTest(errors, TestPlan.data.get(t));
							if (!prepared) {
								break nextZero;
							}
							if (!controller.selectPosition(b + 1)) {
								errors.append("Не удалость указать позицию форсунки!");
								break nextZero;
							}
							// Voltage choice: the common power, or for piezo injectors the stored
							// ISA voltage when present. Plans at 1600 or more may raise it through
							// boostedVoltage, for example 120 becomes 130 if that returns 130.
							// Piezo type 1 ST plans always use 110.
							int bs = power;
							if (injector.getPiezo() == 1) {
								if (injector.getISAPower(b + 1) != null) {
									bs = injector.getISAPower(b + 1);
								}
								String voltage = Rounder.describeVoltage(injector, String.valueOf(bs));
								if (!voltage.isEmpty() && !voltage.equals("-")) {
									powerIndicator.showText(String.format("%s (%s)", bs, voltage));
								}
								if (TestPlan.data.get(t).getPressure() >= 1600) {
									if (Rounder.boostedVoltage(injector, bs) > bs) {
										bs = Rounder.boostedVoltage(injector, bs);
									}
								}

							}
							if (injector.getInjectorType() == 1 && injector.getPiezo() == 1) {
								if (TestPlan.data.get(t).getName().contains("ST")) {
									bs = 110;
								}
							}

							boolean voltageSet = controller.setVoltage(errors, bs);

							if (!voltageSet) {
								if (!cancelled && errors.length() == 0) {
									errors.append("Не удалось установить напряжение форсунки!");
								}
								break nextZero;
							}
							// The plan is flagged as working while it is measured, and the flag is
							// cleared afterwards. The finally block clears every flag again in
							// case the run fails part way.
							TestPlan.data.get(t).setWorking(true);
							tableModel.fireTableRowsUpdated(t, t);
							boolean ran = runInjection(t, b);

							if (!ran) {
								break nextZero;
							}
							TestPlan.data.get(t).setWorking(false);
							tableModel.fireTableDataChanged();
						}

						if (bars[b].isEnabled()) {
							bars[b].progressBar.setIndeterminate(false);
							bars[b].progressBar.setValue(100);
						}

						// After a piezo type 1 ST plan, the purge, if requested, and the common
						// settings are repeated before the next position.
						if (injector.getInjectorType() == 1 && injector.getPiezo() == 1) {
							if (TestPlan.data.get(t).getName().contains("ST")) {
								blowDone = false;
								settingsSent = false;
							}
						}
					}
				}
			}

			if (!cancelled && errors.length() == 0) {
				// Covers a purge or warm-up still pending after the plan loop, for example when no
				// plan ran. It sends the common settings with the injector's own power, followed
				// by the fixed parameters 1.0, 250, 0, 50 and 1.
				if ((injector.isBlowing() && !blowDone) || (injector.isWarming() && !warmDone)) {
					if (!settingsSent) {
						boolean openValuesSet = controller.sendCommonSettings(errors, injector.getInjectorType(), injector.getPiezo(), injector.getOpenTypeID(), injector.getPower(), channelMask(),
								injector.getPressureControl(), 1000);

						if (!openValuesSet && !cancelled && errors.length() == 0) {
							errors.append("Не удалось отправить команду общих установок теста.");
						}

						pause(100);
					}

					if (!cancelled && errors.length() == 0) {
						controller.sendTestParameters(errors, 1.0, 250, 0, 50, 1);
					}
				}

				// A pending purge runs at 350 for piezo injectors and 800 otherwise, with the same
				// valve, voltage and frequency steps as before a plan.
				if (injector.isBlowing() && !blowDone) {
					if (injector.getPiezo() == 1) {
						controller.setPressure(350);
					} else {
						controller.setPressure(800);
					}

					pause(50);
					if (errors.length() == 0 && !controller.setVacuumValve(false)) {
						errors.append("Не удалось выключить клапан разрежения!");
					}
					pause(50);
					if (injector.getInjectorType() == 1 && injector.getPiezo() == 1) {
						if (!controller.setVoltage(errors, 125) && !cancelled && errors.length() == 0) {
							errors.append("Не удалось установить напряжение форсунки!");
						}

						if (errors.length() == 0 && !controller.setBackpressureValve(true)) {
							errors.append("Не удалось включить клапан подпора!");
						}

					} else if (errors.length() == 0 && !controller.setBackpressureValve(false)) {
						errors.append("Не удалось отключить клапан подпора!");
					}
					if (!cancelled && errors.length() == 0) {
						pause(50);
						if (errors.length() == 0 && !controller.setFrequency(1000)) {
							errors.append("Не удалось установить частоту врысков!");
						}
						final boolean purgeStarted = controller.startPurge();
						if (!purgeStarted) {
							errors.append("Не удалось запустить продувку!");
						} else {
							blowDone = !runPurge();
						}
					}
				}
			}

			// The final warm-up runs only if it is still pending and nothing has failed; it uses
			// pressure 1350 and the same valve and voltage steps.
			if (cancelled || errors.length() != 0 || !(injector.isWarming() && !warmDone)) {
				return null;
			}

			controller.setPressure(1350);

			pause(50);
			if (errors.length() != 0 || controller.setVacuumValve(false)) {
				pause(50);
				if (errors.length() == 0 && injector.getInjectorType() == 1 && injector.getPiezo() == 1) {
					if (!controller.setVoltage(errors, 125) && !cancelled && errors.length() == 0) {
						errors.append("Не удалось установить напряжение форсунки!");
					}
					if (errors.length() == 0 && !controller.setBackpressureValve(true)) {
						errors.append("Не удалось включить клапан подпора!");
					}

				} else if (errors.length() == 0 && !controller.setBackpressureValve(false)) {
					errors.append("Не удалось отключить клапан подпора!");
				}
				if (!cancelled && errors.length() == 0) {
					waitIdle();
					pause(50);
					if (errors.length() == 0 && !controller.setFrequency(1000)) {
						errors.append("Не удалось установить частоту врысков!");
					}
					if (!controller.startWarmup()) {
						errors.append("Не удалось запустить прогрев!");
					} else {
						warmDone = runWarmup();
					}
				}
			} else {
				errors.append("Не удалось выключить клапан разрежения!");
				return false;
			}
		} catch (Exception x) {
			log.error("", x);
			errors.append("Непредвиденная ошибка интерфейса!");
		} finally {

			// The finally block always returns the device to rest, whatever happened. The voltage
			// reset gets a throwaway buffer, so failures here add nothing to errors. pause does
			// not sleep once errors holds text, so after a failure these commands are sent back to
			// back.
			for (final TestPlan t : TestPlan.data) {
				t.setWorking(false);
			}
			tableModel.fireTableDataChanged();
			// Calls controller.stop only while the controller state is 35.
			if (controller.getState() == 35) {
				controller.stop();
			}

			controller.setVoltage(new StringBuilder(), power);
			powerIndicator.showText("");
			powerIndicator.showValue(0.0);
			pause(20);
			controller.setPressure(100);
			pause(20);
			controller.setIdleMode(3);
			pause(20);
			controller.setVacuumValve(false);
			pause(20);
			controller.setBackpressureValve(false);
			pause(20);
			controller.setIdleFrequency(1000);
			pause(20);
			controller.stopMotor();
			controller.setBusy(false);

			DBManual.logSession(1, testName, 0, injector.getID(), injector.isExt() ? 1 : 0, injector.getName(), ch, testCount);

		}
		return null;

	}

	@Override
	protected void done() {
		// Example: 3,723,456 ms formats as 01:02:03.456.
		final long end = System.currentTimeMillis();
		final long millis = end - startTime;
		final String duration = String.format("%02d:%02d:%02d.%03d", millis / 3_600_000, millis / 60_000 % 60, millis / 1_000 % 60, millis % 1_000);
		log.warn("DONE {}", duration);
		for (int i = 0; i < fillers.length; i++) {
			if (fillers[i]) {
				bars[i].progressBar.setIndeterminate(false);
			}
		}
		// Runs on the event thread; pollDevice sends nothing if errors holds text.
		pollDevice();
		controller.setBusy(false);
		if (errors.length() > 0) {
			JOptionPane.showMessageDialog(null, String.format("<html><center><b>%s</b></center></html>", errors.toString()), "Тестирование форсунок!", JOptionPane.ERROR_MESSAGE);

		} else {
			// Results are written only after a run without errors, and only when ./testData
			// exists. The path is ./testData/out/year/MM/dd/HHmm_name_serial.txt, with zero
			// padding, so month 3 becomes "03". createFile throws if the file already exists, for
			// example after two runs in the same minute; the IOException is logged and no file is
			// written.
			if (Files.isDirectory(Paths.get("./testData"))) {
				try {
					LocalDateTime localDate = LocalDateTime.now();
					int year = localDate.getYear();
					int month = localDate.getMonthOfYear();
					int day = localDate.getDayOfMonth();
					int hour = localDate.getHourOfDay();
					int minute = localDate.getMinuteOfHour();
					String pathStr = "./testData/out/" + year + "/" + String.format("%2s", month).replaceAll(" ", "0") + "/" + String.format("%2s", day).replaceAll(" ", "0")
							+ "/" + String.format("%2s", hour).replaceAll(" ", "0") + String.format("%2s", minute).replaceAll(" ", "0") + "_" + injector.getName() + "_"
							+ injector.getSerialNumb1() + ".txt";
					Path path = Paths.get(pathStr);
					Files.createDirectories(path.getParent());
					path = Files.createFile(path);
					Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path.toFile()), StandardCharsets.UTF_8));
					StringBuilder text = new StringBuilder();
					// Writes one tab-separated line for every plan, selected or not. Null values
					// become spaces, and commas from locale formatting become dots. Only the first
					// position's result is written.
					for (TestPlan plan : TestPlan.data) {
						text.append(plan.getName());
						text.append("\t");
						text.append(String.valueOf(plan.getPressure()).replaceAll("null", " "));

						text.append("\t");
						text.append(String.valueOf(plan.getDuration()).replaceAll("null", " "));

						text.append("\t");
						text.append(String.format("%.1f", (plan.getFilling())).replaceAll(",", ".").replaceAll("n", " "));

						text.append("\t");
						text.append(String.format("%.1f", (plan.getVariation())).replaceAll(",", ".").replaceAll("n", " "));

						text.append("\t");
						text.append(String.valueOf(plan.getValve()).replaceAll("null", " "));

						text.append("\t");
						text.append(String.valueOf(plan.getCyclesIdle()).replaceAll("null", " "));
						text.append("\t");
						text.append(String.valueOf(plan.getCyclesWork()).replaceAll("null", " "));
						text.append("\t");
						text.append(String.valueOf(plan.getFrequency()).replaceAll("null", " "));

						text.append("\t");
						text.append(String.format("%.1f", (plan.getResult1())).replaceAll(",", ".").replaceAll("n", " "));
						text.append("\n");
					}
					writer.write(text.toString());
					writer.flush();
					writer.close();
				} catch (IOException e) {
					log.error("", e);
				}
			}

			JOptionPane.showMessageDialog(null,
					String.format("<html><center><b>%s</b></center></html>", "Тестирование завершено успешно, проверте результаты!"), "Тестирование форсунок: " + duration, JOptionPane.INFORMATION_MESSAGE);
		}

		// A cancelled run leaves the start button disabled.
		if (!cancelled) {
			startButton.setEnabled(true);
		}

		super.done();
	}

	/**
	 * Sleeps only while no error is recorded and the run is not cancelled; after a failure every
	 * wait in the worker returns at once. An interrupt just ends the sleep early.
	 */
	private void pause(int q) {
		try {
			if (!cancelled && errors.length() == 0) {
				Thread.sleep(q);
			}
		} catch (InterruptedException e) {
			// nop
		}
	}

	/**
	 * Loops for as long as the controller's busy field is true, calling setBusy(true) and pausing
	 * 50 ms on each pass.
	 */
	private void waitIdle() {
		while (controller.busy) {
			controller.setBusy(true);
			pause(50);
		}
	}

	/**
	 * Sends one plan's variable parameters and pauses 100 ms, returning the controller's success
	 * flag.
	 */
	private boolean prepareTest(StringBuilder errors, TestPlan fp) {

		log.info("Передача переменных параметров теста:");
		log.info("Тест {}", fp);
		// Duration adjustment: for open type 1 on TL plans, add the larger of tic / 12 and 40, so
		// 300 becomes 340 and 600 becomes 650. For piezo type 1, 10 is subtracted instead.
		int tic = fp.getDuration();
		if (injector.getOpenTypeID() == 1 && fp.getName().contains("TL")) {
			tic += Math.max(tic / 12, 40);
		} else if (injector.getInjectorType() == 1 && injector.getPiezo() == 1) {
			tic = tic - 10;
		}

		// idle cycle counts of 500..1250 are sent as codes 251..254
		int cycles = fp.getCyclesIdle() == 1250 ? 254 : fp.getCyclesIdle() == 1000 ? 253 : fp.getCyclesIdle() == 750 ? 252 : fp.getCyclesIdle() == 500 ? 251 : fp.getCyclesIdle();

		// LT plans are sent with duration 0 and mode 4. Other plans use mode 2 if they are outlet
		// plans and mode 1 otherwise.
		boolean result = controller.sendTestParameters(errors, fp.getFilling(), fp.getPressure(), fp.getName().toUpperCase().contains("LT") ? 0 : tic, cycles,
				fp.getName().toUpperCase().contains("LT") ? 4 : (fp.isOutlet() ? 2 : 1));

		pause(100);

		return result;

	}

	/**
	 * Waits up to 240 s for the purge started by the caller, polling the device every 50 ms or so.
	 * It returns true only if purgeState has left 35 with no error and no cancel. A timeout adds
	 * its own message only when nothing else has failed.
	 */
	private boolean runPurge() {
		waitIdle();
		log.info("Запущено продувку ...");
		long deadline = System.currentTimeMillis() + 240000L;
		for (int q = 0; q < fillers.length; q++) {
			if (fillers[q]) {
				bars[q].setOutletRange(0, 0);
				bars[q].setOutletFact(0);
				bars[q].setInjectionFact(0);
				bars[q].progressBar.setValue(0);
				bars[q].progressBar.setString("Продувка");
				bars[q].progressBar.setIndeterminate(true);
				bars[q].setForeground(Color.BLACK);
			}
		}
		// state 35: purge still running
		while (!cancelled && errors.length() == 0 && controller.purgeState == 35 && System.currentTimeMillis() < deadline) {
			log.info("Ожидание завершения продувки ...");
			pollDevice();
			pause(50);
		}

		// A device error code takes priority over the timeout message, because the timeout text is
		// added only while errors is still empty.
		if (errors.length() == 0 && controller.errorCode > 0) {
			errors.append("Ошибка: ");
			errors.append(Rounder.errorText(controller.errorData));
		}

		if (!cancelled && errors.length() == 0 && controller.purgeState != 35) {
			for (final PlanBar b : bars) {
				if (b.isEnabled()) {

					b.progressBar.setIndeterminate(false);
				}
			}
			log.info("Продувку завершёно!");
			waitIdle();
			return true;
		}

		if (!cancelled && errors.length() == 0) {
			log.error("Превышено время ожидания продувки!");
			errors.append("Превышено время ожидания продувки!");

		}
		return false;
	}

	/**
	 * Same wait as runPurge, but for the warm-up, watching warmupState with the same 240 s limit.
	 */
	private boolean runWarmup() {
		waitIdle();
		log.info("Запущено прогрев ...");
		long deadline = System.currentTimeMillis() + 240000L;
		for (int q = 0; q < fillers.length; q++) {
			if (fillers[q]) {
				bars[q].setOutletRange(0, 0);
				bars[q].setOutletFact(0);
				bars[q].setInjectionFact(0);
				bars[q].progressBar.setValue(0);
				bars[q].progressBar.setString("Прогрев");
				bars[q].progressBar.setIndeterminate(true);
				bars[q].setForeground(Color.BLACK);
			}
		}
		while (!cancelled && errors.length() == 0 && controller.warmupState == 35 && System.currentTimeMillis() < deadline) {

			log.info("Ожидание завершения прогрева ...");
			pollDevice();
			pause(50);
		}

		if (errors.length() == 0 && controller.errorCode > 0) {
			errors.append("Ошибка: ");
			errors.append(Rounder.errorText(controller.errorData));
		}

		if (!cancelled && errors.length() == 0 && controller.warmupState != 35) {

			for (final PlanBar b : bars) {
				if (b.isEnabled()) {

					b.progressBar.setIndeterminate(false);
				}
			}
			log.info("Прогрев завершён!");
			waitIdle();
			return true;

		}

		if (!cancelled && errors.length() == 0) {
			log.error("Певышено время ожидания прогрева!");
			errors.append("Превышено время ожидания прогрева!");

		}

		return false;
	}

	/**
	 * Measures one plan on position b. It sets the frequency, takes a start level, drains first if
	 * the tank could overflow, applies valves, runs the test while polling, then derives the
	 * result from the level rise per cycle. It may repeat with a larger volume when the tank
	 * overflowed. It returns false after most device failures, with the result set to null.
	 */
	private boolean runInjection(int t, int b) {
		int frequency = TestPlan.data.get(t).getFrequency();
		double prevFact = 0;
		int stableCount = 0;

		List<CycleSample> samples = new ArrayList<>();

		waitIdle();
		pause(50);

		// volume can grow between retries; volumeDiff stays as it is for the whole call.
		double volume = TestPlan.data.get(t).getFilling();
		double volumeDiff = TestPlan.data.get(t).getVariation();

		if (errors.length() == 0 && !controller.setFrequency(frequency)) {
			errors.append("Не удалось установить частоту врысков!");
			return false;
		}

		if (TestPlan.data.get(t).isOutlet()) {
			bars[b].setOutletRange(volume, volumeDiff);
		} else {
			bars[b].setInjectionRange(volume, volumeDiff);
		}
		bars[b].progressBar.setValue(100);
		bars[b].progressBar.setIndeterminate(true);

		// set again to 1 when the test has to be repeated with a larger volume
		int repeat = 1;
		testLoop: while (repeat > 0 && !cancelled && errors.length() == 0) {
			// cyclesFor maps the target volume to a work cycle count; piezo type 1 ST plans always
			// use 10 cycles.
			int workCycles = DeviceController.cyclesFor(volume);
			if (injector.getInjectorType() == 1 && injector.getPiezo() == 1) {
				if (TestPlan.data.get(t).getName().contains("ST")) {
					workCycles = 10;
				}
			}

			if (errors.length() != 0 || controller.setWorkCycles(workCycles)) {
				log.info("{}", "Начальный замер уровня жидкости!");
				if (!cancelled && errors.length() == 0) {
					if (!controller.measureLevel()) {
						errors.append("Произошла ошибка вовремя замера уровня жидкости!");

						TestPlan.data.get(t).setResult(b + 1, null);

						return false;
					}

					startLevel = controller.level;
					// Predicts the level after the test; for example, start 200, volume 50 and
					// diff 10 with 300 cycles gives 200 + 60 / 1000 * 300 * 40 = 920, so no drain.
					// In fast-test mode, a start level of 500 or more also forces a drain.
					if ((startLevel + (volume + volumeDiff) / 1000 * workCycles * 40) >= 950.0 || (fastTest > 0 && startLevel >= 500.0)) {
						log.info("{}", "Необходимо выполнить подготовку!");
						waitIdle();

						bars[b].progressBar.setString("Подготовка");
						bars[b].progressBar.setValue(0);
						bars[b].progressBar.setIndeterminate(true);
						if (!controller.runPreparation()) {
							errors.append("Произошла ошибка во время подготовки!");
							TestPlan.data.get(t).setResult(b + 1, null);

							return false;
						}

						// Plans named LL0 or VE0 cover the runoff time with extra idle cycles
						// instead of waiting. For example, idle 50, frequency 1200 and 5000 ms
						// give 50 + 20 * 5 = 150. Totals are rounded up to 500, 750 or 1000, so
						// 300 becomes 500, which is sent as code 251.
						if (TestPlan.data.get(t).getName().equalsIgnoreCase("LL0") || TestPlan.data.get(t).getName().equalsIgnoreCase("VE0")) {
							// calc idle cycles
							int tc = (int) (TestPlan.data.get(t).getCyclesIdle() + (frequency / 60.00 * runoffWaitMs / 1000.00));
							if (tc > 251 && 500 >= tc) {
								tc = 500;
							} else if (tc > 500 && 750 >= tc) {
								tc = 750;
							} else if (tc > 750) {
								tc = 1000;
							}

							tc = tc == 1250 ? 254 : tc == 1000 ? 253 : tc == 750 ? 252 : tc == 500 ? 251 : tc;
							if (errors.length() == 0 && !controller.setIdleCycles(tc)) {
								errors.append("Не удалось установить количество холостых циклов!");
								break testLoop;
							}

						} else {
							// Other plans wait runoffWaitMs while polling. For ISA plans the
							// deadline is 0, so the do-while loop runs only once.
							long deadline = System.currentTimeMillis() + runoffWaitMs;
							if (TestPlan.data.get(t).getName().contains("ISA")) {
								deadline = 0;
							}
							do {
								log.trace("Pause After Draining {}  - Слив ", deadline - System.currentTimeMillis());
								pollDevice();
								pause(50);
							} while (deadline > System.currentTimeMillis() && !cancelled && errors.length() == 0);

						}

						pollDevice();
						log.info("{}", "Повторный замер уровня жидкости!");

						if (!controller.measureLevel()) {
							errors.append("Произошла ошибка вовремя повторного замера уровня жидкости!");

							TestPlan.data.get(t).setResult(b + 1, null);

							return false;
						}

						startLevel = controller.level;

					}

					pause(50);

					// This warm-up does not test warmDone, so it runs for each LL or VE plan while
					// the matching flag is on. Afterwards the plan parameters, the common settings
					// and the plan frequency are sent again, since the warm-up set the frequency
					// to 1000.
					if (!cancelled && errors.length() == 0 && injector.isWarming() && ((warmingLL && TestPlan.data.get(t).getName().contains("LL"))
							|| (warmingVE && TestPlan.data.get(t).getName().contains("VE")))) {
						controller.setPressure(1350);

						pause(50);
						if (errors.length() == 0 && !controller.setVacuumValve(false)) {
							errors.append("Не удалось выключить клапан разрежения!");
							break testLoop;
						}
						pause(50);
						if (injector.getInjectorType() == 1 && injector.getPiezo() == 1) {
							if (!controller.setVoltage(errors, 125)) {
								if (!cancelled && errors.length() == 0) {
									errors.append("Не удалось установить напряжение форсунки!");
								}
								break testLoop;
							}
							if (errors.length() == 0 && !controller.setBackpressureValve(true)) {
								errors.append("Не удалось включить клапан подпора!");
								break testLoop;
							}
						} else if (errors.length() == 0 && !controller.setBackpressureValve(false)) {
							errors.append("Не удалось отключить клапан подпора!");
							break testLoop;

						}
						if (errors.length() == 0 && !controller.setFrequency(1000)) {
							errors.append("Не удалось установить частоту врысков!");
							break testLoop;
						}
						if (errors.length() == 0 && !controller.startWarmup()) {
							errors.append("Не удалось запустить прогрев!");
							break testLoop;
						}

						settingsSent = false;
						final boolean warmedUp = runWarmup();

						if (!warmedUp) {
							break testLoop;
						}

						warmDone = true;

						for (int q = 0; q < fillers.length; q++) {
							if (fillers[q]) {
								bars[q].setOutletRange(0, 0);
								bars[q].setOutletFact(0);
								bars[q].setInjectionFact(0);
								bars[q].progressBar.setValue(0);
								bars[q].progressBar.setString(TestPlan.data.get(t).getName());
								bars[q].setForeground(Color.BLACK);
							}
						}
						boolean varCheck = prepareTest(errors, TestPlan.data.get(t));

						if (!varCheck) {
							break testLoop;
						}
						if (!settingsSent) {
							final boolean openValuesSet = controller.sendCommonSettings(errors, injector.getInjectorType(), injector.getPiezo(), injector.getOpenTypeID(),
									injector.getPiezo() == 1 && injector.getISAPower(b + 1) != null ? injector.getISAPower(b + 1) : power, channelMask(),
									injector.getPressureControl(), 1000);
							if (!openValuesSet) {
								if (!cancelled && errors.length() == 0) {
									errors.append("Не удалось отправить команду общих установок теста.");
								}
								break testLoop;
							}
							pause(100);
						}
						if (errors.length() == 0 && !controller.setFrequency(frequency)) {
							errors.append("Не удалось установить частоту врысков!");

							return false;
						}

					}

					// Waits at most 50 polls, 100 ms apart, for pressure strictly within ±50 of the
					// target, e.g. 951 to 1049 for a target of 1000. The test starts even if the
					// pressure never settles.
					if (!cancelled && errors.length() == 0 && injector.getPressureControl() == 2) {
						int pmIt = 0;
						pollDevice();
						while (pmIt < 50 && !cancelled && errors.length() == 0
								&& !(TestPlan.data.get(t).getPressure() - 50 < controller.pressure && controller.pressure < (TestPlan.data.get(t).getPressure() + 50))) {
							log.info(" ожидание стабилизации давления № {}", pmIt);
							pmIt++;
							pause(100);
							pollDevice();
						}

					}

					// Valve mode 2 opens back pressure; any other mode closes it.
					if (TestPlan.data.get(t).getValve() == 2) {

						if (errors.length() == 0 && !controller.setBackpressureValve(true)) {
							errors.append("Не удалось включить клапан подпора!");

							return false;
						}

					} else {

						if (errors.length() == 0 && !controller.setBackpressureValve(false)) {
							errors.append("Не удалось отключить клапан подпора!");
							return false;
						}

					}

					// Non-piezo, non-outlet plans with valve mode 1 measure under vacuum. With
					// four channels they also turn back pressure on; every other case turns vacuum
					// off.
					if (injector.getPiezo() == 0 && (TestPlan.data.get(t).getValve() == 1) && !TestPlan.data.get(t).isOutlet()) {

						if (errors.length() == 0 && !controller.setVacuumValve(true)) {
							errors.append("Не удалось вклюить клапан разрежения!");

							return false;
						}

						if (channelCount == 4 && errors.length() == 0 && !controller.setBackpressureValve(true)) {
							errors.append("Не удалось включить клапан подпора!");

							return false;
						}

					} else {

						if (errors.length() == 0 && !controller.setVacuumValve(false)) {
							errors.append("Не удалось выключить клапан разрежения!");
							return false;
						}
					}

					if (!cancelled && errors.length() == 0) {

						if (!controller.startTest(errors)) {
							errors.append("Не удалость отправить комманду запуска теста!");

							TestPlan.data.get(t).setResult(b + 1, null);

							return false;
						}

						log.info("Запуск теста {}, напряжение {}", TestPlan.data.get(t).getName(),
								injector.getPiezo() == 1 && injector.getISAPower(b + 1) != null ? injector.getISAPower(b + 1) : power);
						bars[b].progressBar.setString(TestPlan.data.get(t).getName());
						bars[b].progressBar.setIndeterminate(false);
						bars[b].progressBar.setValue(100);
						bars[b].progressBar.setIndeterminate(true);

						// Runs while testState is 35. Each pass takes a level reading, then waits
						// up to 1 s, leaving that wait early once the test state changes.
						testExecution: while (controller.testState == 35 && errors.length() == 0) {
							waitIdle();
							pollDevice();
							if (cancelled || errors.length() != 0) {
								break testExecution;
							}

							log.info("проверка состояния выполнения теста ...");
							pause(50);
							if (!controller.measureLevel()) {
								log.error("{}", "Произошла ошибка вовремя замера уровня жидкости!");
							} else {
								// When no cycle has been counted yet, the current level becomes
								// the new baseline.
								int cyclesDone = workCycles - controller.restCycles;
								if (cyclesDone == 0) {
									log.info("{} [{}] LiquidLevel: old = {}, new = {}", b, TestPlan.data.get(t).getName(), startLevel, controller.level);
									startLevel = controller.level;

								}
								double levelRise = controller.level - startLevel;

								samples.add(new CycleSample(cyclesDone, (int) levelRise));

								log.info("0 Уровень жидкости: начальный {}, текущий {}, разница {} ({})", startLevel, controller.level, levelRise, levelRise / 40);
								// Per-cycle volume: for example, a rise of 40 over 100 cycles
								// gives 40 / 100 / 0.04 = 10. It is shown only once the rise is at
								// least 2 and more than 77 cycles are done.
								double v = levelRise / cyclesDone / 0.04;
								if (TestPlan.data.get(t).isOutlet() && checkOutletByTime) {
									v = v * frequency / 1000;
								}
								double fact = Rounder.round(v, 1);
								if (levelRise >= 2 && cyclesDone > 77 && cyclesDone > 0) {
									TestPlan.data.get(t).setResult(b + 1, fact);
									tableModel.fireTableRowsUpdated(t, t);
									if (TestPlan.data.get(t).isOutlet()) {
										// The bar shows the rate scaled by the share of cycles
										// done, so it climbs towards the final value. For example,
										// 10 after 100 of 400 cycles shows 2.5.
										bars[b].setOutletFact(Rounder.round((levelRise / cyclesDone / 0.04) / workCycles * cyclesDone, 1));
									} else {
										bars[b].setInjectionFact(Rounder.round((levelRise / cyclesDone / 0.04) / workCycles * cyclesDone, 1));
									}
								}

								bars[b].progressBar.setIndeterminate(true);

								// Injection is stopped early once the absolute level reaches 950.
								if (controller.level >= 950) {
									log.error("stop injection by level: result {}, level {}, cycles {} rest {}", fact, levelRise, cyclesDone, controller.restCycles);
									controller.stopInjection();
								}

								// fast test: stop once the result has stayed stable for three readings
								if (fastTest > 0 && fact > 0 && (Math.abs(prevFact - fact) < fastTest)) {
									stableCount = stableCount + 1;

									if (stableCount > 2) {
										log.debug("stop injection: result {}, level {}, cycles {} rest {}", fact, levelRise, cyclesDone, controller.restCycles);

										controller.stopInjection();
										pause(20);
										pollDevice();

									}

								} else {
									log.debug("reset injection {}", Math.abs(prevFact - fact));
									stableCount = 0;
								}

								// Fast-test mode also stops once the level has risen by 500 since
								// the baseline.
								if (fastTest > 0 && levelRise >= 500) {

									log.debug("stop injection: result {}, level {}, cycles {} rest {} maxLevel {}", fact, levelRise, cyclesDone, controller.restCycles, 500);

									controller.stopInjection();

								}
								prevFact = fact;
								pause(50);
							}

							if (!cancelled && errors.length() != 0) {
								break testExecution;
							}

							final long dPause = System.currentTimeMillis() + 1000L;
							while (dPause > System.currentTimeMillis() && controller.testState == 35 && !cancelled && errors.length() == 0) {
								log.trace("Pause waitTest {} - проверка состояния выполнения теста", dPause - System.currentTimeMillis());

								if (controller.testState != 35) {
									break;
								}
								pollDevice();
								pause(50);
							}

						}

						if (errors.length() == 0 && controller.errorCode > 0) {
							errors.append("Ошибка: ");
							errors.append(Rounder.errorText(controller.errorData));
						}

						if (!cancelled && errors.length() == 0) {

							log.info("{}", "Окончательный замер уровня жидкости!");
							// The final reading waits 1 s, which is skipped for ISA plans. It
							// measures once with a check, then twice more, and uses the last level
							// reading.
							long dPause = System.currentTimeMillis() + 1000L;
							if (TestPlan.data.get(t).getName().contains("ISA")) {
								dPause = 0;
							}

							waitIdle();

							while (!cancelled && errors.length() == 0 && dPause > System.currentTimeMillis()) {
								long remaining = dPause - System.currentTimeMillis();

								log.trace("Pause After  End Test {} - Окончательный замер уровня жидкости ", remaining);
								pollDevice();
								pause(50);
							}
							if (!controller.measureLevel()) {
								errors.append("Произошла ошибка вовремя окончательного замера уровня жидкости!");
								TestPlan.data.get(t).setResult(b + 1, null);

								return false;
							}
							for (int o = 0; o < 2; o++) {
								controller.measureLevel();
								log.debug("Филальный замер № {} - результат - {}", o, controller.level);
								pause(50);
							}
							double levelRise = controller.level - startLevel;
							int cyclesDone = workCycles - controller.restCycles;
							samples.add(new CycleSample(cyclesDone, (int) levelRise));

							double rate = levelRise / cyclesDone / 0.04;
							log.info("Уровень жидкости: начальный {}, текущий {}, разница {} ({})", startLevel, controller.level, levelRise, rate);

							// Negative rates are stored as 0.
							double a1 = Math.max(rate, 0);

							if (TestPlan.data.get(t).isOutlet() && checkOutletByTime) {
								a1 = a1 * frequency / 1000;
							}

							double volumeValue = Rounder.round(a1, 1);
							TestPlan.data.get(t).setResult(b + 1, volumeValue);
							tableModel.fireTableRowsUpdated(t, t);

							if (TestPlan.data.get(t).isOutlet()) {
								bars[b].setOutletFact(volumeValue);

								if (breakOutlet && volumeValue > TestPlan.data.get(t).getFilling() + TestPlan.data.get(t).getVariation()) {
									errors.append("Уровень замера \"обратки\" превысил допустимый предел!");
								}

							} else {
								bars[b].setInjectionFact(volumeValue);
							}

							// tank overflowed: retry with a volume that needs fewer work cycles
							if (errors.length() == 0 && controller.level > Math.max(950, 1000) && volume > 0) {
								double newFact = volume;
								log.warn("Требуется повторное тестирование!");

								// Raises the volume one step at a time until cyclesFor returns
								// fewer cycles. The search stops when the count is 10 or less. If
								// fewer cycles are found, the test repeats with the new volume;
								// otherwise the loop ends with the result already stored.
								while (!cancelled && errors.length() == 0 && DeviceController.cyclesFor(newFact) == DeviceController.cyclesFor(volume) && DeviceController.cyclesFor(newFact) > 10) {
									newFact = newFact + 1;
								}

								if (!cancelled && errors.length() == 0 && (DeviceController.cyclesFor(newFact) < DeviceController.cyclesFor(volume))) {
									volume = newFact;
									repeat = 1;
									continue testLoop;
								}
								repeat = 0;
								continue testLoop;
							}
							repeat = 0;
							continue testLoop;

						}

						// Reached when an error or cancel interrupts the test after it started;
						// the result is cleared and false is returned.
						TestPlan.data.get(t).setResult(b + 1, null);
						return false;
					} else {

						TestPlan.data.get(t).setResult(b + 1, null);
						return false;

					}
				} else {

					TestPlan.data.get(t).setResult(b + 1, null);
					return false;
				}

			} else {

				errors.append("Не удалось установить количество рабочих циклов!");
				break testLoop;
			}

		}

		// The samples are only logged. Q is the truncated level rise per cycle divided by 40 times
		// 1000, the same formula as the live result.
		for (CycleSample s : samples) {

			double test = s.cycles == 0 ? 0 : ((double) s.levelDelta / s.cycles);
			log.debug("Q={}", test / 40 * 1000);
		}

		// Leaving through break testLoop also ends here and returns true; in that case the failure
		// shows only through errors.
		return true;
	}

	/**
	 * Sends requests at most on a timed schedule: status every 500 ms, level and pressure 250 ms
	 * after the status request and then every 500 ms. Each status request resets nextValveTime to
	 * 0, so settings, valve and channel requests follow it in the same call; the 3000 ms gap only
	 * applies until the next status request. Nothing is sent after an error or cancel.
	 */
	private void pollDevice() {
		if (System.currentTimeMillis() >= nextPollTime && !cancelled && errors.length() == 0) {
			controller.requestStatus();
			nextPollTime = System.currentTimeMillis() + 500L;
			nextLevelTime = nextPollTime - 250;
			nextValveTime = 0;
			pause(50);

		}
		if (System.currentTimeMillis() >= nextLevelTime && !cancelled && errors.length() == 0) {
			controller.requestLevel();
			pause(50);
			controller.requestPressure();
			pause(50);
			nextLevelTime = System.currentTimeMillis() + 500L;
		}
		if (System.currentTimeMillis() >= nextValveTime && !cancelled && errors.length() == 0) {

			if (!cancelled && errors.length() == 0) {
				controller.requestSettings();
				pause(100);
			}

			if (!cancelled && errors.length() == 0) {
				controller.requestValves();
				pause(50);
			}

			// channelCount 1 requests only channel 1; 4 requests all four.
			if (!cancelled && errors.length() == 0 && channelCount > 0) {
				controller.requestChannel1();
				pause(50);
			}
			if (!cancelled && errors.length() == 0 && channelCount > 1) {
				controller.requestChannel2();
				pause(50);
			}
			if (!cancelled && errors.length() == 0 && channelCount > 2) {
				controller.requestChannel3();
				pause(50);
			}
			if (!cancelled && errors.length() == 0 && channelCount > 3) {
				controller.requestChannel4();
				pause(50);
			}
			nextValveTime = System.currentTimeMillis() + 3000L;
		}
	}

	/**
	 * Purges piezo type 1 injectors by running a test at position b. It turns back pressure on and
	 * vacuum off, sends parameters 0.0, 300, 2500, 50 and 2, and uses frequency 600 and 125 V. As
	 * in runInjection, it drains first when the level is high. It then waits while the controller
	 * state is 35, stopping injection once the level has risen by 50. It returns true even when a
	 * device error code was appended after the wait.
	 */
	private boolean purgeByTest(final int b) {
		waitIdle();
		log.info("Запущено продувку BOSCH PIEZO... ");

		for (int q = 0; q < fillers.length; q++) {
			if (fillers[q]) {
				bars[q].setOutletRange(0, 0);
				bars[q].setOutletFact(0);
				bars[q].setInjectionFact(0);
				bars[q].progressBar.setValue(0);
				bars[q].progressBar.setString("Продувка");
				bars[q].progressBar.setIndeterminate(true);
				bars[q].setForeground(Color.BLACK);
			}
		}

		if (errors.length() == 0 && !controller.setBackpressureValve(true)) {
			errors.append("Не удалось включить клапан подпора!");
			return false;
		}
		if (errors.length() == 0 && !controller.setVacuumValve(false)) {
			errors.append("Не удалось выключить клапан разрежения!");
			return false;
		}
		if (errors.length() == 0 && !controller.selectPosition(b + 1)) {
			errors.append("Не удалость указать позицию форсунки!");
			return false;
		}
		if (errors.length() == 0 && !controller.sendTestParameters(errors, 0.0, 300, 2500, 50, 2) && !cancelled && errors.length() == 0) {
			errors.append("Не удалось установить переменные параметры форсунки!");
			return false;
		}
		if (errors.length() == 0 && !controller.setFrequency(600)) {
			errors.append("Не удалось установить частоту врысков!");
			return false;
		}
		if (!controller.setVoltage(errors, 125) && !cancelled && errors.length() == 0) {
			errors.append("Не удалось установить напряжение форсунки!");
			return false;
		}
		if (errors.length() == 0 && !controller.startTest(errors)) {
			errors.append("Не удалость отправить комманду запуска теста!");
			return false;
		}

		log.info("{}", "Начальный замер уровня жидкости!");
		if (cancelled || errors.length() != 0) {
			return false;
		}
		if (!controller.measureLevel()) {
			errors.append("Произошла ошибка вовремя замера уровня жидкости!");
			return false;
		}
		startLevel = controller.getLevel();
		if (startLevel >= 950.0 || fastTest > 0.0 && startLevel >= 500.0) {
			log.info("{}", "Необходимо выполнить подготовку!");
			waitIdle();
			bars[b].progressBar.setString("Подготовка");
			bars[b].progressBar.setValue(0);
			bars[b].progressBar.setIndeterminate(true);
			if (!controller.runPreparation()) {
				errors.append("Произошла ошибка во время подготовки!");
				return false;
			}
			// Unlike runInjection, this wait always lasts runoffWaitMs; there is no ISA shortcut
			// here.
			long deadline = System.currentTimeMillis() + runoffWaitMs;
			do {
				log.trace("Pause After Draining {}  - Слив ", deadline - System.currentTimeMillis());
				pollDevice();
				pause(50);
			} while (deadline > System.currentTimeMillis() && !cancelled && errors.length() == 0);
			pollDevice();
			log.info("{}", "Повторный замер уровня жидкости!");
			if (!controller.measureLevel()) {
				errors.append("Произошла ошибка вовремя повторного замера уровня жидкости!");
				return false;
			}
			startLevel = controller.getLevel();
		}
		pause(50);

		while (!cancelled && errors.length() == 0 && controller.getState() == 35) {
			log.info("Ожидание завершения продувки ...");
			pollDevice();
			if (!cancelled && errors.length() == 0) {
				log.info("проверка состояния выполнения теста ...");
				pause(50);
				if (!controller.measureLevel()) {
					log.error("{}", "Произошла ошибка вовремя замера уровня жидкости!");
				} else {
					// all 2000 purge cycles still pending: take the current level as the start
					if (2000 - controller.getRestCycles() == 0) {
						log.info("{} [{}] LiquidLevel: old = {}, new = {}", b, "Продувка ", startLevel, controller.getLevel());
						startLevel = controller.getLevel();
					}
					double diff = controller.getLevel() - startLevel;
					log.info("0 Уровень жидкости: начальный {}, текущий {}, разница {} ({})", startLevel, controller.getLevel(), diff, diff / 40.0);
					if (diff >= 50.0) {
						controller.stopInjection();
					}
					pause(50);
				}
			}
		}

		if (errors.length() == 0 && controller.getErrorCode() > 0) {
			errors.append("Ошибка: ");
			errors.append(Rounder.errorText(controller.getErrorData()));
		}

		for (final PlanBar bar : bars) {
			if (bar.isEnabled()) {
				bar.progressBar.setIndeterminate(false);
			}
		}
		log.info("Продувку завершёно!");
		waitIdle();
		return true;
	}

	/**
	 * One bit per selected position among the first four; for example, positions 1 and 3 give 1 +
	 * 4 = 5.
	 */
	private int channelMask() {
		return (fillers[0] ? 1 : 0) + (fillers[1] ? 2 : 0) + (fillers[2] ? 4 : 0) + (fillers[3] ? 8 : 0);
	}

}
