/*
 * Runs an injector test in the background and turns its measurements into a correction code for
 * each selected position. The constructor reads settings, orders the selected plan entries with
 * "LT" entries first, and resets the result rows. doInBackground may first read a 16-digit hex
 * code over the serial link. It then sets the test mode and starts the motor. For each "C2I" plan
 * entry and each selected position, it sends the settings, runs purge and warm-up at most once,
 * and measures every stage of testData. It then sends the derived values to the coder and stores
 * the hex code it returns on the injector. Every loop stops on the shared errors buffer and the
 * cancelled flag. The finally block always returns the device to idle, and done reports the
 * outcome.
 */
package ui.filling;

import device.DeviceController;

import c2i.InjectorCatalog;
import c2i.SerialLink;
import c2i.TestData;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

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

public class InjectorTestWorker extends SwingWorker<Object, Object> {

    private static final Logger LOG = LoggerFactory.getLogger(InjectorTestWorker.class);

    private final DeviceController device;
    private final SerialLink serialLink;
    private final Injector injector;
    /**
     * One flag per position, indexed in step with rows; position k is addressed on the device as
     * k+1, and valveMask reads the first four entries, so the array needs at least four.
     */
    private final boolean[] selected;
    private final PlanBar[] rows;
    private final JButton button;
    private final AbstractTableModel tableModel;
    /**
     * Indexes into TestPlan.data in the order they will run: selected entries whose names contain
     * "LT" first, then the other selected entries, each index at most once.
     */
    private final LinkedList<Integer> planOrder;
    /**
     * Voltage read from the injector when the worker is built; it is the default for the common
     * settings, the fixed voltage for every test, and the value restored in the finally block.
     */
    private final Integer basePower;
    private final Power powerIndicator;

    /**
     * Largest pressure among selected plan entries, with a null pressure counted as 0; compared
     * with sensorLimit in the constructor.
     */
    private int maxPressure = 0;
    /**
     * device.sensorLimits[1] times 100; a value of 0 or below turns the pressure check off.
     */
    private int sensorLimit = 0;

    /**
     * Holds 1 when the fast-test setting is exactly "1", otherwise 0; any value above 0 turns on
     * the early stops in runInjection, and the value is also the largest change between two
     * interim results that still counts as stable.
     */
    private final double fastTest;          // минимальное отличие соседних значений при быстром тестировании
    private final int channelCount;         // количество опрашиваемых каналов
    private final int runoffWaitMs;         // время ожидания после стекания, мс (устанавливается в настройках)

    /**
     * Supplies the optional injector code and the list of stage specs; runInjection results are
     * written back into those specs, and the whole object is serialized to JSON when a code was
     * read.
     */
    private final TestData testData;

    /**
     * Runs before the worker starts and reads all settings once, so changes to them during the run
     * have no effect. A pressure above the sensor limit is only recorded in errors; doInBackground
     * then returns at once and done shows the message.
     */
    public InjectorTestWorker(DeviceController device, Power powerIndicator, Injector injector, boolean[] selected, PlanBar[] rows, JButton button, AbstractTableModel tableModel, SerialLink serialLink, TestData testData) {
        // Set here rather than in doInBackground, so the time shown by done also covers the setup
        // and any wait before the worker ran.
        startTime = System.currentTimeMillis();

        device.loadSettings();
        // Example: a limit of 16 gives 1600, so any selected plan pressure above 1600 blocks the
        // run.
        sensorLimit = device.sensorLimits[1] * 100;

        this.serialLink = serialLink;
        this.errors = new StringBuilder();
        this.testData = testData;

        this.cancelled = false;
        blowDone = false;
        warmDone = false;
        this.nextSensorPoll = 0;
        this.liquidLevel = 0;

        this.device = device;
        this.injector = injector;
        this.rows = rows;
        this.button = button;
        this.tableModel = tableModel;
        this.basePower = injector.getPower();
        this.selected = selected;
        this.powerIndicator = powerIndicator;

        // Анализируем план теста, получаем номера тестов в очереди запуска
        planOrder = new LinkedList<>();
        // находим максимальное давление в тест-плане
        for (int i = 0; i < TestPlan.data.size(); i++) {
            if (TestPlan.data.get(i).isSelected()) {
                maxPressure = Math.max(maxPressure, TestPlan.data.get(i).getPressure() == null ? 0 : TestPlan.data.get(i).getPressure());
            }
        }
        // First pass: selected "LT" entries. Example: with entries 0 "TL", 1 "LT", 2 "VL" all
        // selected, this pass adds 1 and the next pass adds 0 and 2, giving 1, 0, 2.
        for (int i = 0; i < TestPlan.data.size(); i++) {
            // сначала тесты LT
            if (TestPlan.data.get(i).isSelected() && TestPlan.data.get(i).getName().contains("LT")) {
                if (planOrder.indexOf(i) < 0) {
                    planOrder.add(i);
                }
            }
        }
        for (int i = 0; i < TestPlan.data.size(); i++) {
            // затем остальные тесты
            if (TestPlan.data.get(i).isSelected()) {
                // The indexOf check keeps "LT" entries that were already queued from being added a
                // second time.
                if (planOrder.indexOf(i) < 0) {
                    planOrder.add(i);
                }
            }
        }

        tableModel.fireTableDataChanged();
        // Every row is reset here, selected or not, so results from an earlier run do not stay on
        // screen.
        for (PlanBar row : rows) {
            // инициализируем строки таблицы результатов
            row.progressBar.setValue(0);
            row.progressBar.setIndeterminate(false);
            row.progressBar.setString("...");
            row.setInjectionFact(0);
            row.setInjectionRange(0, 0);
            row.setOutletFact(0);
            row.setOutletRange(0, 0);
            row.setExtraValue(0);
        }

        // сбрасываем значения напряжения ISA ниже 70
        for (int i = 1; i <= 4; i++) {
            // ISA values under 70 are cleared so the voltage falls back to basePower.
            if (injector.getISAPower(i) != null && injector.getISAPower(i) < 70) {
                injector.setISAPower(i, null);
            }
        }

        // определяем количество каналов
        if (DBManual.getSetting("CHANEL_COUNT") != null && !DBManual.getSetting("CHANEL_COUNT").isEmpty() && !DBManual.getSetting("CHANEL_COUNT").contains("1")) {
            channelCount = 4;
        } else {
            channelCount = 1;
        }
        // устанавливаем время ожидания замера уровня после стекания (в настройках в секундах)
        int pause = 5000;
        if (DBManual.getSetting("TEST_WAIT_RUNOFF") != null && !DBManual.getSetting("TEST_WAIT_RUNOFF").isEmpty()) {
            try {
                pause = Integer.valueOf(DBManual.getSetting("TEST_WAIT_RUNOFF")) * 1000;
            } catch (Exception e) {
                LOG.error("", e);
            }
        }
        this.runoffWaitMs = pause;

        // режим быстрого тестирования
        double fastTest = 0;
        // Only the exact string "1" turns fast mode on; any other value, such as "2" or "yes",
        // leaves it off.
        if (DBManual.getSetting("TEST_FAST_TEST") != null && !DBManual.getSetting("TEST_FAST_TEST").isEmpty()) {
            if (DBManual.getSetting("TEST_FAST_TEST").equals("1")) {
                fastTest = 1;
            }
        }
        this.fastTest = fastTest;

        // Проверяем давление в тест плане и при нарушении останавливаем выполнение теста
        if (sensorLimit > 0 && maxPressure > sensorLimit) {
            errors.append("Заказанное давление превышает предел датчика давления!");
        }
    }

    /**
     * Checked by every wait loop, by pause and by poll; once it is true, the loops end and the
     * remaining steps are skipped. done then leaves the start button disabled.
     */
    boolean cancelled = false;

    /**
     * Collects user-facing error messages and also works as the stop flag: once it is non-empty,
     * every step is skipped, pause no longer sleeps and poll sends nothing.
     */
    final StringBuilder errors;

    /**
     * Make sure purge and warm-up run at most once per worker, however many plan entries and
     * positions follow.
     */
    private boolean blowDone;
    private boolean warmDone;

    /**
     * True once the common settings were sent; purge and warm-up clear it so the settings are sent
     * again before the next test.
     */
    private boolean commandSent = false;

    private long startTime;

    /**
     * Poll timestamps in milliseconds since the epoch; 0 means the step is due on the next poll
     * call.
     */
    private long nextSensorPoll;
    private long nextStatePoll = 0;
    private long nextKeepAlive = 0;
    /**
     * Baseline reading of the measuring vessel for the current injection; the result is the later
     * device.level minus this value.
     */
    private double liquidLevel;

    /**
     * Empty until a code has been read; a length of exactly 16 switches on code mode, where
     * corrections are computed against the code bytes and saved.
     */
    private int[] codeBytes = new int[0];

    @Override
    protected Object doInBackground() {
        // Errors from the constructor stop the run before the device is marked busy or any command
        // is sent.
        if (errors.length() > 0) {
            return null;
        }

        // проверка наличия уникального кода
        device.setBusy(true);
        // Only a 16-character code is looked up; requestCode parses it as eight hex byte pairs.
        // Any exception, or a reply that is not exactly 16 values long, stops the run with a
        // message.
        if (this.testData.getCode() != null && this.testData.getCode().length() == 16) {
            try {
                codeBytes = requestCode(this.testData.getCode());
            } catch (Exception e) {
                LOG.error("", e);
                errors.append(e.getLocalizedMessage()).append(" ");
            }
            if (codeBytes.length != 16) {
                errors.append("Неудалось определить код!");
                return null;
            }

            // The second reply value is kept as the BIP value; it becomes the first data item sent
            // to the coder in exchangeFrame.
            this.testData.setBIP(codeBytes[1]);
        }

        LOG.debug("START TEST");
        device.startSession();

        // Формируем запись журнала Теста
        int FUESelected = 0;
        for (boolean sel : this.selected) {
            if (sel) FUESelected++;
        }
        String testMode = "c2i";
        int countTestMode = 1;
        if (testMode.equals("TEST")) {
            countTestMode = 0;
            for (TestPlan testPlan : TestPlan.data) {
                if(testPlan.isSelected()) countTestMode++;
            }
        }
        // Opening session entry (third argument 1); the finally block writes the matching closing
        // entry.
        DBManual.logSession(1, testMode,1, injector.getID(), injector.isExt() ? 1 : 0, injector.getName(), FUESelected, countTestMode );
        LOG.debug("Форсунка - {}",  injector);

        try {
            // The button stays disabled for the whole run; done enables it again unless the run
            // was cancelled.
            button.setEnabled(false);
            waitWhilePaused();

            // установка режима тестирования форсунок
            if (!cancelled && errors.length() == 0) {
                if (!device.setMode(1)) {
                    errors.append("Не удалось установить режим тестирования форсунок!");
                }
            }
            if (!cancelled && errors.length() == 0) {
                pause(50);
                if (!device.startMotor()) {
                    errors.append("Не удалось запустить двигатель!");
                }
            }

            if (!cancelled && errors.length() == 0) {
                // Only selected entries whose names contain "C2I" are measured here, in the order
                // built by the constructor.
                for (Integer planIndex : planOrder) {
                    if (TestPlan.data.get(planIndex).isSelected() && (TestPlan.data.get(planIndex).getName().contains("C2I") || testData == null)) {
                        if (!cancelled && errors.length() == 0) {
                            waitWhilePaused();
                            // Before a plan entry starts, every selected row is cleared and
                            // labelled with that entry's name.
                            for (int k = 0; k < selected.length; k++) {
                                if (selected[k]) {
                                    rows[k].setOutletRange(0, 0);
                                    rows[k].setOutletFact(0);
                                    rows[k].setInjectionFact(0);
                                    rows[k].progressBar.setValue(0);
                                    rows[k].progressBar.setString(TestPlan.data.get(planIndex).getName());
                                    rows[k].setForeground(Color.BLACK);
                                }
                            }
                            // A break out of this loop skips the remaining positions of this plan
                            // entry. The outer loops then stop running anything because errors is
                            // non-empty, or because cancelled is set.
                            rowLoop:
                            for (int i = 0; i < selected.length; i++) {
                                // Positions run one after another; each one gets its own settings,
                                // position select, voltage and stage measurements.
                                if (!cancelled && errors.length() == 0 && selected[i]) {
                                    waitWhilePaused();

                                    // передаём общие установки теста (тип форсунки, напряжение, маска каналов)
                                    if (!commandSent) {
                                        pause(50);
                                        // The voltage argument is the position's ISA value for
                                        // piezo injectors when one is set. Otherwise basePower
                                        // is used, which is also the fallback after the
                                        // constructor clears ISA values under 70.
                                        if (!device.sendCommonSettings(errors, injector.getInjectorType(), injector.getPiezo(), injector.getOpenTypeID(),
                                                ((injector.getPiezo() == 1 && injector.getISAPower(i+1) != null) ? injector.getISAPower(i+1) : basePower),
                                                valveMask(), injector.getPressureControl(), 1000)) {
                                            // The generic message is added only when
                                            // sendCommonSettings left errors empty.
                                            if (!cancelled && errors.length() == 0) {
                                                errors.append("Не удалось отправить команду общих установок теста.");
                                            }
                                            break rowLoop;
                                        }
                                        commandSent = true;
                                    }
                                    waitWhilePaused();

                                    pause(50);
                                    rows[i].progressBar.setString("Подготовка");
                                    // все ожидающие тест строки переводим в исходное состояние
                                    for (int k = 0; k < selected.length; k++) {
                                        if (selected[k]) {
                                            if (k >= i) {
                                                rows[k].setOutletRange(0, 0);
                                                rows[k].setOutletFact(0);
                                                rows[k].setInjectionFact(0);
                                                rows[k].progressBar.setValue(0);
                                                rows[k].progressBar.setString(TestPlan.data.get(planIndex).getName());
                                                rows[k].setForeground(Color.BLACK);
                                            }
                                        }
                                    }
                                    waitWhilePaused();

                                    pause(50);
                                    // Plan parameters are sent here, again after purge or warm-up,
                                    // and once more after the position is selected. A false return
                                    // ends the position loop; no message is added at this point.
                                    if (!sendPlanParams(errors, TestPlan.data.get(planIndex))) {
                                        // ошибка связи с устройством
                                        break rowLoop;
                                    }

                                    // продувка
                                    if (errors.length() == 0 && injector.isBlowing() && !blowDone) {
                                        if (errors.length() != 0) {
                                            break rowLoop;
                                        }
                                        // Purge pressure is 300 for piezo injectors and 800 for
                                        // the others.
                                        if (injector.getPiezo() == 1) {
                                            device.setPressure(300);
                                        } else {
                                            device.setPressure(800);
                                        }
                                        pause(50);
                                        if (errors.length() == 0 && !device.setVacuumValve(false)) {
                                            errors.append("Не удалось выключить клапан разрежения!");
                                            break rowLoop;
                                        }
                                        pause(50);
                                        if (errors.length() == 0 && !device.setBackpressureValve(false)) {
                                            errors.append("Не удалось отключить клапан подпора!");
                                            break rowLoop;
                                        }
                                        if (errors.length() == 0 && !device.setFrequency(1000)) {
                                            errors.append("Не удалось установить частоту врысков!");
                                            break rowLoop;
                                        }
                                        if (errors.length() == 0 && !device.startPurge()) {
                                            errors.append("Не удалось запустить продувку!");
                                            break rowLoop;
                                        }
                                        // Cleared so the common settings are sent again before the
                                        // test.
                                        commandSent = false;
                                        // waitForDrain returns false on timeout, on an error or on
                                        // cancellation; a timeout adds its own message.
                                        if (!waitForDrain()) {
                                            break rowLoop;
                                        }
                                        blowDone = true;
                                        if (!cancelled && errors.length() != 0) {
                                            break rowLoop;
                                        }

                                        // после остановки продувки все ожидающие тест строки переводим в исходное состояние
                                        for (int j = 0; j < selected.length; j++) {
                                            if (selected[j]) {
                                                rows[j].setOutletRange(0, 0);
                                                rows[j].setOutletFact(0);
                                                rows[j].setInjectionFact(0);
                                                rows[j].progressBar.setValue(0);
                                                rows[j].progressBar.setString(TestPlan.data.get(planIndex).getName());
                                                rows[j].setForeground(Color.BLACK);
                                            }
                                        }
                                    }

                                    if (!sendPlanParams(errors, TestPlan.data.get(planIndex))) {
                                        // ошибка связи с устройством
                                        break rowLoop;
                                    }

                                    // прогрев
                                    if (injector.isWarming() && !warmDone && !TestPlan.data.get(planIndex).getName().contains("LT")) {
                                        device.setPressure(1350);
                                        pause(50);
                                        if (errors.length() == 0 && !device.setVacuumValve(false)) {
                                            errors.append("Не удалось выключить клапан разрежения!");
                                            break rowLoop;
                                        }
                                        pause(50);
                                        if (errors.length() == 0 && !device.setBackpressureValve(false)) {
                                            errors.append("Не удалось отключить клапан подпора!");
                                            break rowLoop;
                                        }
                                        if (errors.length() == 0 && !device.setFrequency(1000)) {
                                            errors.append("Не удалось установить частоту врысков!");
                                            break rowLoop;
                                        }
                                        if (errors.length() == 0 && !device.startWarmup()) {
                                            errors.append("Не удалось запустить прогрев!");
                                            break rowLoop;
                                        }
                                        commandSent = false;
                                        if (!waitForPreheat()) {
                                            break rowLoop;
                                        }
                                        warmDone = true;

                                        // после остановки прогрева все ожидающие тест строки переводим в исходное состояние
                                        for (int j = 0; j < selected.length; j++) {
                                            if (selected[j]) {
                                                rows[j].setOutletRange(0, 0);
                                                rows[j].setOutletFact(0);
                                                rows[j].setInjectionFact(0);
                                                rows[j].progressBar.setValue(0);
                                                rows[j].progressBar.setString(TestPlan.data.get(planIndex).getName());
                                                rows[j].setForeground(Color.BLACK);
                                            }
                                        }
                                    }

                                    // The row under test shows the plan entry's name with an
                                    // indeterminate bar until its stages finish.
                                    rows[i].setForeground(Color.BLACK);
                                    rows[i].progressBar.setIndeterminate(true);
                                    rows[i].progressBar.setValue(100);
                                    rows[i].progressBar.setString(TestPlan.data.get(planIndex).getName());

                                    // повторно передаём общие установки теста, если они были сброшены продувкой или прогревом
                                    if (!commandSent) {
                                        if (!device.sendCommonSettings(errors, injector.getInjectorType(), injector.getPiezo(), injector.getOpenTypeID(),
                                                ((injector.getPiezo() == 1 && injector.getISAPower(i+1) != null) ? injector.getISAPower(i+1) : basePower),
                                                valveMask(), injector.getPressureControl(), 1000)) {
                                            if (!cancelled && errors.length() == 0) {
                                                errors.append("Не удалось отправить команду общих установок теста.");
                                            }
                                            break rowLoop;
                                        }
                                    }

                                    // указываем позицию форсунки
                                    if (!device.selectPosition(i+1)) {
                                        errors.append("Не удалость указать позицию форсунки!");
                                        break rowLoop;
                                    }
                                    LOG.info("Передача переменных для тест-плана");

                                    if (!sendPlanParams(errors, TestPlan.data.get(planIndex))) {
                                        // ошибка связи с устройством
                                        break rowLoop;
                                    }

                                    if (!device.selectPosition(i+1)) {
                                        errors.append("Не удалость указать позицию форсунки!");
                                        break rowLoop;
                                    }

                                    // задаём напряжение форсунки
                                    int testPower = basePower;
                                    // The injector voltage is always basePower here; ISA values
                                    // are used only in the general settings.
                                    if (!device.setVoltage(errors, testPower)) {
                                        if (!cancelled && errors.length() == 0) {
                                            errors.append("Не удалось установить напряжение форсунки!");
                                        }
                                        break rowLoop;
                                    }

                                    // --- ТЕСТ ---
                                    int[][] parameters = new int[4][2];
                                    // этапы выполнения тестов начиная с последней записи данных
                                    int stage = this.testData.getData().size() - 1;
                                    // Stages are processed from the last data entry down to index
                                    // 0. Each stage writes parameters[stage], so more than four
                                    // entries would overflow parameters. A failed runInjection
                                    // leaves the remaining rows of parameters at {0, 0}.
                                    while (stage >= 0) {
                                        // Results are kept in tenths and durations alongside them;
                                        // they are the points for the regression that guesses the
                                        // next duration. Example: a result of 2.37 is stored as
                                        // 24.
                                        LinkedList<Double> sensValue = new LinkedList<>();
                                        LinkedList<Double> sensTime = new LinkedList<>();
                                        // The same plan entry is reused for every stage; its
                                        // pressure and duration are overwritten per stage, so the
                                        // plan table shows the stage being measured.
                                        TestPlan curTest = TestPlan.data.get(planIndex);
                                        curTest.setWorking(true);
                                        InjectorCatalog.InjectorSpec curInjectorData = this.testData.getData().get(stage);

                                        // получаем данные для конкретного теста
                                        curTest.setPressure(curInjectorData.getTableValue());
                                        curTest.setDuration(curInjectorData.getScaledRawLimit());
                                        tableModel.fireTableRowsUpdated(planIndex, planIndex);

                                        // A failed injection ends the stage loop without
                                        // decrementing stage, so the earlier stages keep their
                                        // zero pairs in parameters.
                                        if (!runInjection(planIndex, i)) {
                                            break;
                                        }
                                        // The result at the raw limit duration, in tenths, becomes
                                        // valueH; the result at the raw value duration becomes
                                        // valueG below.
                                        sensValue.add(Double.valueOf(Math.round(curTest.getResult(i + 1) * 10.0)));
                                        sensTime.add(curTest.getDuration().doubleValue());
                                        curInjectorData.valueH = sensValue.get(sensValue.size() - 1).intValue();

                                        curTest.setDuration(curInjectorData.getScaledRawValue());
                                        tableModel.fireTableRowsUpdated(planIndex, planIndex);

                                        if (!runInjection(planIndex, i)) {
                                            break;
                                        }
                                        sensValue.add(Double.valueOf(Math.round(curTest.getResult(i + 1) * 10.0)));
                                        sensTime.add(curTest.getDuration().doubleValue());
                                        curInjectorData.valueG = sensValue.get(sensValue.size() - 1).intValue();

                                        // Adds an anchor point with result 0 at duration 150, so
                                        // the regression has a low point below the two measured
                                        // ones.
                                        sensValue.add(0.0);
                                        sensTime.add(150.0);
                                        // C/D and E/F are cleared, so the search below starts
                                        // fresh for this stage.
                                        curInjectorData.valueE = curInjectorData.valueC = curInjectorData.valueF = curInjectorData.valueD = 0;

                                        // поиск начала срабатывания и линейного участка
                                        int q = 15;
                                        for (int k = 0; k < 10; k++) {
                                            if (errors.length() != 0) {
                                                break;
                                            }

                                            // предсказываем длительность по линейной регрессии, округляем вверх до десятков
                                            double testedValue = predictLinear(q, toDoubleArray(sensValue.toArray()), toDoubleArray(sensTime.toArray()));
                                            testedValue = Math.max(testedValue, 100);

                                            // Rounds up to the next multiple of 10: 213.75 becomes
                                            // 214, then 215, and so on up to 220; a value that is
                                            // already a multiple of 10 stays as it is.
                                            while (testedValue % 10 != 0) {
                                                testedValue = (int) testedValue + 1;
                                            }
                                            // The first guess gets 20 more, so 220 becomes 240.
                                            if (k == 0) {
                                                testedValue += 20;
                                            }
                                            curTest.setDuration((int) testedValue);
                                            tableModel.fireTableDataChanged();

                                            if (!runInjection(planIndex, i)) {
                                                break;
                                            }
                                            // A null result counts as 0 here, and the value is
                                            // kept in tenths like the other points.
                                            double resValue = Math.round(curTest.getResult(i + 1) == null ? 0.0 : curTest.getResult(i + 1) * 10.0);
                                            double resSpeed = curTest.getDuration();
                                            sensValue.add(resValue);
                                            sensTime.add(resSpeed);

                                            // если началось срабатывание - ищем линейный участок
                                            if (10 < resValue && resValue < 50 && curInjectorData.valueC == 0 && curInjectorData.valueE == 0) {
                                                curInjectorData.valueE = (int) resValue;
                                                curInjectorData.valueC = (int) resSpeed;
                                                q = (int) (resValue + 1);
                                            } else {
                                                // Once the onset is known, a later point with both a
                                                // larger result and a longer duration becomes the
                                                // second point (F, D) and ends the search. Otherwise
                                                // the target rises by one tenth.
                                                if (curInjectorData.valueE > 0 && resValue > curInjectorData.valueE && curInjectorData.valueC > 0 && resSpeed > curInjectorData.valueC) {
                                                    curInjectorData.valueF = (int) resValue;
                                                    curInjectorData.valueD = (int) resSpeed;
                                                    break;
                                                }
                                                q++;
                                            }

                                            // удаляем все точки с почти нулевым результатом
                                            for (int key = sensValue.size() - 1; key >= 0; key--) {
                                                if (sensValue.get(key) < 5) {
                                                    sensValue.remove(key);
                                                    sensTime.remove(key);
                                                }
                                            }

                                            // After a result under 50 tenths, a zero-result point
                                            // at that duration is added as the new low anchor for
                                            // the next prediction.
                                            if (resValue < 50) {
                                                sensValue.add(0.0);
                                                sensTime.add(resSpeed);
                                            }
                                        }

                                        // In code mode A and B are cleared first, so
                                        // buildCommandParams returns the raw pair without
                                        // corrections; the corrections are worked out later from
                                        // this raw pair.
                                        if (codeBytes.length == 16) {
                                            // значения для форсунок со считанным кодом
                                            curInjectorData.valueA = 0;
                                            curInjectorData.valueB = 0;
                                        }

                                        // Row stage of parameters gets this stage's pair; stages
                                        // are filled from the last spec down to index 0.
                                        parameters[stage] = buildCommandParams(curInjectorData.valueC, curInjectorData.valueD, curInjectorData.valueE, curInjectorData.valueF, curInjectorData.getScaledRawValue(), curInjectorData.getScaledRawLimit(), curInjectorData.valueG, curInjectorData.valueH, curInjectorData.valueA, curInjectorData.valueB, curInjectorData.getTableValue());
                                        stage--;
                                    }

                                    // перенос рабочих значений в основное хранилище
                                    if (errors.length() == 0) {
                                        // In code mode each measured value, in tenths, has a
                                        // reference taken from one code byte subtracted, and the
                                        // difference divided by 10 is stored as that stage's A or
                                        // B. Example: a measured 420 gives 4200; a code byte of 70
                                        // at the first place gives (70 - 64) << 4 = 96, so valueA
                                        // = (4200 - 96) / 10 = 410.
                                        if (codeBytes.length == 16) {
                                            // вычисляем поправки относительно считанного кода и сохраняем их

                                            double v;
                                            v = tenths(parameters[0][0]) - ((codeBytes[2] - 64) << 4);
                                            this.testData.getData().get(0).valueA = (int) (v / 10);
                                            v = tenths(parameters[0][1]) - ((codeBytes[3] - 16) << 8);
                                            this.testData.getData().get(0).valueB = (int) (v / 10);
                                            v = tenths(parameters[1][0]) - ((codeBytes[4] - 64) << 4);
                                            this.testData.getData().get(1).valueA = (int) (v / 10);
                                            v = tenths(parameters[1][1]) - ((codeBytes[5] - 16) * 102);
                                            this.testData.getData().get(1).valueB = (int) (v / 10);
                                            v = tenths(parameters[2][0]) - ((codeBytes[6] - 128) << 3);
                                            this.testData.getData().get(2).valueA = (int) (v / 10);
                                            v = tenths(parameters[2][1]) - ((codeBytes[7] - 16) << 6);
                                            this.testData.getData().get(2).valueB = (int) (v / 10);
                                            v = tenths(parameters[3][0]) - ((codeBytes[8] - 128) << 3);
                                            this.testData.getData().get(3).valueA = (int) (v / 10);
                                            v = tenths(parameters[3][1]) - ((codeBytes[9] - 16) << 6);
                                            this.testData.getData().get(3).valueB = (int) (v / 10);

                                            // The whole test data, now holding the corrections, is
                                            // saved as indented JSON under the catalog group in
                                            // upper case, the code and the injector name. A
                                            // serialization failure is only logged, and nothing is
                                            // saved then.
                                            ObjectMapper mapper = new ObjectMapper();
                                            mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
                                            try {
                                                String jsonInjData = mapper.writeValueAsString(this.testData);
                                                DBManual.saveCode(InjectorCatalog.findEntry(injector.getName()).group.toUpperCase(), this.testData.getCode(), injector.getName(), jsonInjData);
                                            } catch (JsonProcessingException e) {
                                                LOG.error("", e);
                                            }
                                        }

                                        // All four pairs are rebuilt from testData. In code mode
                                        // this applies the corrections just stored; otherwise A
                                        // and B are used as they already stand in testData, and
                                        // corrections apply only where one of them is non-zero.
                                        // testData must hold at least four specs here.
                                        for (int index = 0; index < parameters.length; index++)
                                        {
                                            InjectorCatalog.InjectorSpec curInjectorData = this.testData.getData().get(index);
                                            parameters[index] = buildCommandParams(curInjectorData.valueC, curInjectorData.valueD, curInjectorData.valueE, curInjectorData.valueF, curInjectorData.getScaledRawValue(), curInjectorData.getScaledRawLimit(), curInjectorData.valueG, curInjectorData.valueH, curInjectorData.valueA, curInjectorData.valueB, curInjectorData.getTableValue());
                                        }

                                        // Frame data for the coder: the BIP value followed by the
                                        // four stage pairs in stage order.
                                        int[] data = new int[9];
                                        data[0] = this.testData.getBIP();

                                        data[1] = parameters[0][0];
                                        data[2] = parameters[0][1];

                                        data[3] = parameters[1][0];
                                        data[4] = parameters[1][1];

                                        data[5] = parameters[2][0];
                                        data[6] = parameters[2][1];

                                        data[7] = parameters[3][0];
                                        data[8] = parameters[3][1];

                                        // Reply values 1 to 8 become a 16-character hex code, each
                                        // padded to two digits. Example: 0x0A becomes "0A". The
                                        // upper-case code is stored on the injector for position
                                        // i+1.
                                        int[] answer = exchangeFrame(data);
                                        String code = "";
                                        for (int k = 1; k < 9; k++) {
                                            if (Integer.toHexString(answer[k]).length() < 2) {
                                                code += "0";
                                            }
                                            code += Integer.toHexString(answer[k]);
                                        }
                                        injector.setC2iCode(i + 1, code.toUpperCase());
                                    }

                                    // The bar stops spinning only for enabled rows.
                                    if (rows[i].isEnabled()) {
                                        rows[i].progressBar.setIndeterminate(false);
                                        rows[i].progressBar.setValue(100);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in the run ends it with a generic message; the finally block below
            // still puts the device back to idle.
            LOG.error("", e);
            errors.append("Непредвиденная ошибка интерфейса!");
        } finally {
            // прекратить тестирование
            for (TestPlan d : TestPlan.data) {
                d.setWorking(false);
            }
            tableModel.fireTableDataChanged();

            // The test is stopped unless testState is already 36.
            if (device.testState != 36) {
                device.stop();
            }
            StringBuilder sb = new StringBuilder();
            // A separate buffer keeps cleanup failures out of errors, so done shows only the run's
            // own message. After a failure pause does not sleep, so these cleanup commands go out
            // without the 20 ms gaps.
            device.setVoltage(sb, basePower);

            powerIndicator.showText("");
            powerIndicator.showValue(0);
            pause(20);
            // Idle sequence: low pressure, idle mode 3, both valves off, idle frequency 1000,
            // motor off, then busy cleared.
            device.setPressure(100);

            pause(20);
            device.setIdleMode(3);

            pause(20);
            device.setVacuumValve(false);

            pause(20);
            device.setBackpressureValve(false);

            pause(20);
            device.setIdleFrequency(1000);

            pause(20);
            device.stopMotor();
            device.setBusy(false);

            // This closing entry (0) pairs with the opening logSession call (1).
            DBManual.logSession(1, testMode, 0, injector.getID(), injector.isExt() ? 1 : 0, injector.getName(), FUESelected, countTestMode );
        }
        return null;
    }

    // значение параметра в десятых долях
    private static int tenths(int value) {
        return value * 10;
    }

    @Override
    protected void done() {
        long delta = System.currentTimeMillis() - startTime;
        // Formats the time since construction as hours, minutes, seconds and milliseconds.
        // Example: 3723456 ms gives "01:02:03.456".
        String time = String.format("%02d:%02d:%02d.%03d", delta / 3600000L, (delta / 60000L) % 60, (delta / 1000) % 60, delta % 1000);

        LOG.warn("DONE {}", time);

        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                rows[i].progressBar.setIndeterminate(false);
            }
        }

        // A last status refresh; when errors is non-empty or the run was cancelled, poll sends
        // nothing.
        poll();
        device.setBusy(false);

        // The message is wrapped in HTML so the dialog shows it centred and bold.
        if (errors.length() > 0) {
            JOptionPane.showMessageDialog(null, String.format("<html><center><b>%s</b></center></html>", errors.toString()),
                    "Тестирование форсунок!", JOptionPane.ERROR_MESSAGE);
        } else {
            // A report is written only when ./testData exists. Its path is
            // ./testData/out/year/month/day/HHmm_name_serial.txt, where each part below the year
            // is padded to two digits, so month 3 becomes "03".
            if (Files.isDirectory(Paths.get("./testData"))) {
                try {
                    LocalDateTime timeStamp = LocalDateTime.now();
                    Path pathTestFile =
                            Paths.get("./testData/out/"
                                    + timeStamp.getYear() + "/"
                                    + String.format("%2s", timeStamp.getMonthOfYear()).replaceAll(" ", "0") + "/"
                                    + String.format("%2s", timeStamp.getDayOfMonth()).replaceAll(" ", "0") + "/"
                                    + String.format("%2s", timeStamp.getHourOfDay()).replaceAll(" ", "0")
                                    + String.format("%2s", timeStamp.getMinuteOfHour()).replaceAll(" ", "0")
                                    + "_" + injector.getName()
                                    + "_" + injector.getSerialNumb1()
                                    + ".txt");
                    Files.createDirectories(pathTestFile.getParent());
                    // createFile fails with an IOException when the file already exists, as
                    // happens for the same injector and serial within one minute; that failure is
                    // only logged, and the success dialog still appears.
                    Path testReportFile = Files.createFile(pathTestFile);
                    try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(testReportFile.toFile()), StandardCharsets.UTF_8))) {
                        StringBuilder sb = new StringBuilder();
                        // One tab-separated line per plan entry. Null numbers are written as
                        // spaces, and a decimal comma from the default locale is replaced by a
                        // dot.
                        for (TestPlan d : TestPlan.data) {
                            sb.append(d.getName()).append("\t");
                            sb.append(String.valueOf(d.getPressure()).replaceAll("null", " ")).append("\t");
                            sb.append(String.valueOf(d.getDuration()).replaceAll("null", " ")).append("\t");
                            sb.append(String.format("%.1f", d.getFilling()).replaceAll(",", ".").replaceAll("n", " ")).append("\t");
                            sb.append(String.format("%.1f", d.getVariation()).replaceAll(",", ".").replaceAll("n", " ")).append("\t");
                            sb.append(String.valueOf(d.getValve()).replaceAll("null", " ")).append("\t");
                            sb.append(String.valueOf(d.getCyclesIdle()).replaceAll("null", " ")).append("\t");
                            sb.append(String.valueOf(d.getCyclesWork()).replaceAll("null", " ")).append("\t");
                            sb.append(String.valueOf(d.getFrequency()).replaceAll("null", " ")).append("\t");
                            sb.append(String.format("%.1f", d.getResult1()).replaceAll(",", ".").replaceAll("n", " ")).append("\n");
                        }
                        writer.write(sb.toString());
                        writer.flush();
                    }
                } catch (IOException e) {
                    LOG.error("", e);
                }
            }
            JOptionPane.showMessageDialog(null, String.format("<html><center><b>%s</b></center></html>",
                    "Тестирование завершено успешно, проверте результаты!"),
                    "Тестирование форсунок: " + time, JOptionPane.INFORMATION_MESSAGE);
        }
        // After cancellation the button stays disabled.
        if (!cancelled) {
            button.setEnabled(true);
        }
        super.done();
    }

    /**
     * Sleeps only while the run is healthy; after a cancel or an error every pause returns at
     * once, which makes the remaining waits immediate. An interruption ends the sleep early and is
     * ignored.
     */
    private void pause(int time) {
        try {
            if (!cancelled && errors.length() == 0) {
                Thread.sleep(time);
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Blocks for as long as device.paused is true, marking the device busy again every 50 ms;
     * nothing else ends this wait.
     */
    private void waitWhilePaused() {
        // ожидаем, пока контроллер находится в состоянии паузы
        while (device.paused) {
            device.setBusy(true);
            pause(50);
        }
    }

    /**
     * Sends one plan entry's variable parameters, adjusting the duration and encoding the idle
     * cycle count first; returns false only when sendTestParameters fails.
     */
    private boolean sendPlanParams(StringBuilder errors, TestPlan test) {
        LOG.info("Передача переменных параметров теста:");
        LOG.info("Тест {}", test);

        // длительность импульса с учётом типа открытия форсунки
        int endsDuration = test.getDuration();
        // For open type 1 and names containing "TL" (a case-sensitive check), the duration grows
        // by a twelfth, with at least 40 added. Example: 600 becomes 650 and 300 becomes 340.
        // Piezo injectors of type 1 get 10 less instead.
        if (injector.getOpenTypeID() == 1 && test.getName().contains("TL")) {
            endsDuration += Math.max(endsDuration / 12, 40);
        } else if (injector.getInjectorType() == 1 && injector.getPiezo() == 1){
            endsDuration -= 10;
        }

        // кодирование количества холостых циклов
        int endsCode = test.getCyclesIdle();
        // Only these four idle counts are replaced by the codes 254 to 251; any other count is
        // sent unchanged.
        if (endsCode == 1250) {
            endsCode = 254;
        } else if (endsCode == 1000) {
            endsCode = 253;
        } else if (endsCode == 750) {
            endsCode = 252;
        } else if (endsCode == 500) {
            endsCode = 251;
        }

        // For "LT" entries (any case) the duration is sent as 0 with mode 4; otherwise the mode is
        // 2 for outlet tests and 1 for the rest.
        if (!device.sendTestParameters(errors, test.getFilling(), test.getPressure()
                , (test.getName().toUpperCase().contains("LT") ? 0 : endsDuration)
                , endsCode
                , (test.getName().toUpperCase().contains("LT") ? 4 : (test.isOutlet() ? 2 : 1))
        )) {
            return false;
        }
        return true;
    }

    /**
     * Waits up to 240 s while the device reports purgeState 35, polling every 50 ms. It succeeds
     * only when the state then reads 36. If the state is neither value when the wait starts, the
     * loop ends at once and the timeout message is recorded.
     */
    private boolean waitForDrain() {
        waitWhilePaused();

        LOG.info("Запущено продувку ...");
        long pauseEnd = System.currentTimeMillis() + 240000; //240с
        for (int k = 0; k < selected.length; k++) {
            if (selected[k]) {
                rows[k].setOutletRange(0, 0);
                rows[k].setOutletFact(0);
                rows[k].setInjectionFact(0);
                rows[k].progressBar.setValue(0);
                rows[k].progressBar.setString("Продувка");
                rows[k].progressBar.setIndeterminate(true);
                rows[k].setForeground(Color.BLACK);
            }
        }

        // 35 - продувка выполняется, 36 - продувка завершена
        while (!cancelled && errors.length() == 0 && device.purgeState == 35 && System.currentTimeMillis() < pauseEnd) {
            LOG.info("Ожидание завершения продувки ...");
            poll();
            pause(50);
        }

        // Success stops the spinning bars on all enabled rows, not just the selected ones, and
        // waits out any pause before the test goes on.
        if (!cancelled && errors.length() == 0 && device.purgeState == 36) {
            for (PlanBar row : rows) {
                if (row.isEnabled()) {
                    row.progressBar.setIndeterminate(false);
                }
            }
            LOG.info("Продувку завершёно!");

            waitWhilePaused();
            return true;
        } else if (!cancelled && errors.length() == 0) {
            LOG.error("Превышено время ожидания продувки!");
            errors.append("Превышено время ожидания продувки!");
        }

        return false;
    }

    /**
     * Same wait as waitForDrain, but on warmupState: up to 240 s while it reads 35, success only
     * at 36, and a timeout message otherwise.
     */
    private boolean waitForPreheat() {
        waitWhilePaused();

        LOG.info("Запущено прогрев ...");
        long pauseEnd = System.currentTimeMillis() + 240000; //240с

        for (int k = 0; k < selected.length; k++) {
            if (selected[k]) {
                rows[k].setOutletRange(0, 0);
                rows[k].setOutletFact(0);
                rows[k].setInjectionFact(0);
                rows[k].progressBar.setValue(0);
                rows[k].progressBar.setString("Прогрев");
                rows[k].progressBar.setIndeterminate(true);
                rows[k].setForeground(Color.BLACK);
            }
        }

        // 35 - прогрев выполняется, 36 - прогрев завершён
        while (!cancelled && errors.length() == 0 && device.warmupState == 35 && System.currentTimeMillis() < pauseEnd) {
            LOG.info("Ожидание завершения прогрева ...");
            poll();
            pause(50);
        }

        if (!cancelled && errors.length() == 0 && device.warmupState == 36) {
            for (PlanBar row : rows) {
                if (row.isEnabled()) {
                    row.progressBar.setIndeterminate(false);
                }
            }
            LOG.info("Прогрев завершён!");

            waitWhilePaused();
            return true;
        } else if (!cancelled && errors.length() == 0) {
            LOG.error("Певышено время ожидания прогрева!");
            errors.append("Превышено время ожидания прогрева!");
        }

        return false;
    }

    /**
     * Выполняет один тест плана на указанной позиции и сохраняет результат.
     * При переполнении мерной емкости повторяет тест с уменьшенным числом циклов.
     */
    private boolean runInjection(int testOrder, int testNum) {
        // Frequency, filling and variation are read once; filling may be raised later when the
        // vessel overflows.
        final int frequency = TestPlan.data.get(testOrder).getFrequency();
        // Fast mode state: breakTestSample holds the previous interim result, and resultCounter
        // counts how many interim results in a row stayed within fastTest of the one before.
        double breakTestSample = 0;
        int resultCounter = 0;
        // Pairs of cycles done and level rise, written only to the debug log at the end.
        ArrayList<LevelSample> quantityRaw = new ArrayList<>();

        waitWhilePaused();
        pause(50);

        double filling = TestPlan.data.get(testOrder).getFilling();
        final double variationPercent = TestPlan.data.get(testOrder).getVariation();

        // задание частоты впрысков
        if (errors.length() == 0 && !device.setFrequency(frequency)) {
            errors.append("Не удалось установить частоту врысков!");
            return false;
        }
        // задание давления
        if (errors.length() == 0 && !device.setPressure(TestPlan.data.get(testOrder).getPressure())) {
            errors.append("Не удалось установить давление!");
            return false;
        }
        // задание длительности импульса
        if (errors.length() == 0 && !device.setPulseLength(TestPlan.data.get(testOrder).getDuration())) {
            errors.append("Не удалось установить длинну импульса!");
            return false;
        }

        // The expected range appears on the outlet or the injection side of the row, depending on
        // the plan entry.
        if (TestPlan.data.get(testOrder).isOutlet()) {
            rows[testNum].setOutletRange(filling, variationPercent);
        } else {
            rows[testNum].setInjectionRange(filling, variationPercent);
        }
        rows[testNum].progressBar.setValue(100);
        rows[testNum].progressBar.setIndeterminate(true);

        boolean needToCorrectFilling = true;
        // A second pass happens only when the vessel overflowed and a filling with fewer work
        // cycles was found.
        while (needToCorrectFilling && !cancelled && errors.length() == 0) {
            // количество рабочих циклов для заданного наполнения
            int workCycles = DeviceController.cyclesFor(filling);


            if (errors.length() == 0 && !device.setWorkCycles(workCycles)) {
                errors.append("Не удалось установить количество рабочих циклов!");
                break;
            }

            LOG.info("{}", "Начальный замер уровня жидкости!");
            if (cancelled || errors.length() != 0) {
                TestPlan.data.get(testOrder).setResult(testNum + 1, null);
                return false;
            }
            // фиксируем начальный уровень
            if (!device.measureLevel()) {
                errors.append("Произошла ошибка вовремя замера уровня жидкости!");
                TestPlan.data.get(testOrder).setResult(testNum + 1, null);
                return false;
            }

            // A level measured before the injection starts is the baseline for this attempt.
            this.liquidLevel = device.level;
            // если ожидаемый объём не поместится в мерную емкость - выполняем подготовку (слив)
            if (this.liquidLevel + (filling + variationPercent) / 1000.0 * workCycles * 40.0 >= 950.0 || this.fastTest > 0 && liquidLevel >= 500) {
                LOG.info("{}", "Необходимо выполнить подготовку!");
                waitWhilePaused();
                rows[testNum].progressBar.setString("Подготовка");
                rows[testNum].progressBar.setValue(0);
                rows[testNum].progressBar.setIndeterminate(true);

                if (!device.runPreparation()) {
                    errors.append("Произошла ошибка во время подготовки!");
                    TestPlan.data.get(testOrder).setResult(testNum + 1, null);
                    return false;
                }

                // ожидание стекания жидкости
                long pause;
                // Waits the configured run-off time while polling, then measures again, so the new
                // baseline comes after the liquid has settled.
                pause = System.currentTimeMillis() + runoffWaitMs;
                do {
                    LOG.trace("Pause After Draining {}  - Слив ", (pause - System.currentTimeMillis()));
                    poll();
                    pause(50);
                } while ((pause > System.currentTimeMillis()) && !cancelled && errors.length() == 0);

                LOG.info("{}", "Повторный замер уровня жидкости!");
                if (!device.measureLevel()) {
                    errors.append("Произошла ошибка вовремя повторного замера уровня жидкости!");
                    TestPlan.data.get(testOrder).setResult(testNum + 1, null);
                    return false;
                }

                this.liquidLevel = device.level;
            }

            pause(50);

            // ожидание стабилизации давления
            if (!cancelled && errors.length() == 0) {
                // Waits for pressure control 2 only, for at most 50 polls 100 ms apart. The test
                // then starts even if the pressure is still outside ±50. Example: a target of 1000
                // needs 950 < pressure < 1050.
                if (injector.getPressureControl() == 2) {
                    int delay = 0;

                    poll();
                    while (delay < 50 && !cancelled && errors.length() == 0 && !(TestPlan.data.get(testOrder).getPressure() - 50 < device.pressure && device.pressure < TestPlan.data.get(testOrder).getPressure() + 50)) {
                        LOG.info(" ожидание стабилизации давления № {}", delay);
                        delay++;
                        pause(100);
                        poll();
                    }
                }
            }

            // закрываем клапан подпора и при необходимости включаем клапан разрежения
            if (errors.length() == 0 && !device.setBackpressureValve(false)) {
                errors.append("Не удалось отключить клапан подпора!");
                return false;
            }
            // The vacuum valve is on only for non-piezo, non-outlet entries with valve 1; with
            // four channels the backpressure valve is switched on too. In every other case vacuum
            // is off.
            if (injector.getPiezo() == 0 && TestPlan.data.get(testOrder).getValve() == 1 && !TestPlan.data.get(testOrder).isOutlet()) {
                if (errors.length() == 0 && !device.setVacuumValve(true)) {
                    errors.append("Не удалось вклюить клапан разрежения!");
                    return false;
                }

                if (channelCount == 4 && errors.length() == 0 && !device.setBackpressureValve(true)) {
                    errors.append("Не удалось включить клапан подпора!");
                    return false;
                }
            } else if (errors.length() == 0 && !device.setVacuumValve(false)) {
                errors.append("Не удалось выключить клапан разрежения!");
                return false;
            }

            // запуск теста
            if (cancelled || errors.length() != 0) {
                TestPlan.data.get(testOrder).setResult(testNum + 1, null);
                return false;
            }
            // startTest gets errors and may add its own message; the one below is appended after
            // it.
            if (!device.startTest(errors)) {
                errors.append("Не удалость отправить комманду запуска теста!");
                TestPlan.data.get(testOrder).setResult(testNum + 1, null);
                return false;
            }
            LOG.info("Запуск теста {}, напряжение {}", TestPlan.data.get(testOrder).getName()
                    , ((injector.getPiezo() == 1 && injector.getISAPower(testNum + 1) != null) ? injector.getISAPower(testNum + 1) : basePower));

            rows[testNum].progressBar.setString(TestPlan.data.get(testOrder).getName());
            rows[testNum].progressBar.setIndeterminate(false);
            rows[testNum].progressBar.setValue(100);
            rows[testNum].progressBar.setIndeterminate(true);

            // ожидание окончания теста (35 - тест выполняется)
            while (device.testState == 35) {
                waitWhilePaused();
                poll();
                if (cancelled || errors.length() != 0) {
                    break;
                }

                LOG.info("проверка состояния выполнения теста ...");

                pause(50);
                if (!device.measureLevel()) {
                    LOG.error("{}", "Произошла ошибка вовремя замера уровня жидкости!");
                } else {
                    // Cycles done so far: the planned cycles minus the device's restCycles.
                    int currentCycle = workCycles - device.restCycles;
                    // циклы ещё не начались - обновляем начальный уровень
                    if (currentCycle == 0) {
                        LOG.info("{} [{}] LiquidLevel: old = {}, new = {}", testNum, TestPlan.data.get(testOrder).getName(), this.liquidLevel, this.device.level);
                        this.liquidLevel = this.device.level;
                    }
                    // Interim result = rise / cycles / 0.04. Example: a rise of 120 after 100
                    // cycles gives 30.0. It is shown only for a rise of at least 2 after more than
                    // 77 cycles.
                    double resultLevel = device.level - this.liquidLevel;
                    quantityRaw.add(new LevelSample(currentCycle, (int)resultLevel));
                    LOG.info("0 Уровень жидкости: начальный {}, текущий {}, разница {} ({})", this.liquidLevel, device.level, resultLevel, resultLevel / 40.0);

                    double result = Rounder.round(resultLevel / currentCycle / 0.04, 1);
                    if (resultLevel >= 2 && currentCycle > 77 && currentCycle > 0) {
                        TestPlan.data.get(testOrder).setResult(testNum + 1, result);
                        tableModel.fireTableRowsUpdated(testOrder, testOrder);
                        if (TestPlan.data.get(testOrder).isOutlet()) {
                            // The row value is rise / 0.04 / planned cycles, so it grows toward
                            // the final result as cycles pass. Example: a rise of 120 with 200
                            // planned cycles shows 15.0.
                            rows[testNum].setOutletFact(Rounder.round(resultLevel / currentCycle / 0.04 / workCycles * currentCycle, 1));
                        } else {
                            rows[testNum].setInjectionFact(Rounder.round(resultLevel / currentCycle / 0.04 / workCycles * currentCycle, 1));
                        }
                    }
                    rows[testNum].progressBar.setIndeterminate(true);

                    // Превышен безопасный объем жидкости в мерной емкости
                    if (device.level >= 950) {
                        // The vessel limit applies in every mode. In fast mode, the check below also
                        // stops once the rise reaches 500.
                        LOG.error("stop injection by level: result {}, level {}, cycles {} rest {}", result, resultLevel, currentCycle, device.restCycles);
                        device.stopInjection();
                    }
                    // Быстрое тестирование: останавливаем тест при стабильном результате
                    if (this.fastTest > 0 && result > 0 && Math.abs(breakTestSample - result) < this.fastTest) {
                        if (++resultCounter > 2) {
                            LOG.debug("stop injection: result {}, level {}, cycles {} rest {}", result, resultLevel, currentCycle, device.restCycles);
                            device.stopInjection();
                            pause(20);
                            poll();
                        }
                    } else {
                        LOG.debug("reset injection {}", Math.abs(breakTestSample - result));
                        resultCounter = 0;
                    }
                    // In fast mode the injection also stops once the rise reaches 500.
                    if (this.fastTest > 0 && resultLevel >= 500) {
                        LOG.debug("stop injection: result {}, level {}, cycles {} rest {} maxLevel {}", result, resultLevel, currentCycle, device.restCycles, 500);
                        device.stopInjection();
                    }
                    breakTestSample = result;

                    pause(50);
                }
                if (!cancelled && errors.length() != 0) {
                    break;
                }
                // Between level checks it waits up to one second, polling only while the test
                // still reports 35.
                long pause;
                pause = System.currentTimeMillis() + 1000;
                do {
                    LOG.trace("Pause waitTest {} - проверка состояния выполнения теста", (pause - System.currentTimeMillis()));
                    if (device.testState == 35) {
                        poll();
                        pause(50);
                    }
                } while ((pause > System.currentTimeMillis()) && device.testState == 35 && !cancelled && errors.length() == 0);
            }

            if (cancelled || errors.length() != 0) {
                TestPlan.data.get(testOrder).setResult(testNum + 1, null);
                return false;
            }
            LOG.info("{}", "Окончательный замер уровня жидкости!");
            waitWhilePaused();
            poll();

            // в ISA нет ожидания стекания
            long pause = System.currentTimeMillis() + 1000;
            if (TestPlan.data.get(testOrder).getName().contains("ISA")) {
                pause = 0;
            }
            do {
                LOG.trace("Pause After  End Test {} - Окончательный замер уровня жидкости ", (pause - System.currentTimeMillis()));
                poll();
                pause(50);
            } while (!cancelled && errors.length() == 0 && (pause > System.currentTimeMillis()));

            if (!device.measureLevel()) {
                errors.append("Произошла ошибка вовремя окончательного замера уровня жидкости!");
                TestPlan.data.get(testOrder).setResult(testNum + 1, null);
                return false;
            }

            // Two more readings follow the checked one; their failures are ignored, and the last
            // device.level is used for the result.
            for (int i = 0; i < 2; i++) {
                poll();
                this.device.measureLevel();
                LOG.debug("Филальный замер № {} - результат - {}", i, device.level);
                pause(50);
            }

            // Final result = rise / cycles actually run / 0.04, clamped at 0. The cycle count
            // reflects any early stop. Example: a rise of 200 over 250 cycles gives 20.0.
            double resultLevel = this.device.level - this.liquidLevel;
            int quantity = workCycles - this.device.restCycles;
            quantityRaw.add(new LevelSample(quantity, (int) resultLevel));
            double volume = resultLevel / quantity / 0.04;

            LOG.info("Уровень жидкости: начальный {}, текущий {}, разница {} ({})", this.liquidLevel, device.level, resultLevel, volume);

            double result = Rounder.round(Math.max(volume, 0.0), 1);
            TestPlan.data.get(testOrder).setResult(testNum + 1, result);
            tableModel.fireTableRowsUpdated(testOrder, testOrder);

            if (TestPlan.data.get(testOrder).isOutlet()) {
                rows[testNum].setOutletFact(result);
            } else {
                rows[testNum].setInjectionFact(result);
            }

            needToCorrectFilling = false;
            // When the level passed 950, filling is raised 1.0 at a time until cyclesFor gives a
            // different count, or until it gives 10 or fewer. The test is repeated only if the new
            // count is lower.
            if (errors.length() == 0 && this.device.level > 950 && filling > 0) {
                // превышен уровень мерной емкости - повторяем тест с меньшим числом циклов
                LOG.warn("Требуется повторное тестирование!");
                double nextFilling;
                for (nextFilling = filling; !cancelled && errors.length() == 0 && DeviceController.cyclesFor(nextFilling) == DeviceController.cyclesFor(filling) && DeviceController.cyclesFor(nextFilling) > 10; nextFilling += 1.0) {
                }
                if (!cancelled && errors.length() == 0 && DeviceController.cyclesFor(nextFilling) < DeviceController.cyclesFor(filling)) {
                    filling = nextFilling;
                    needToCorrectFilling = true;
                }
            }
        }

        // Logs each sample as the rise per cycle, scaled by 1000/40, for diagnosis only.
        for (LevelSample curSample : quantityRaw) {
            double volumeSample = ((curSample.cycles == 0) ? 0.0 : (double) curSample.levelDelta / curSample.cycles);
            LOG.debug("Q={}", volumeSample / 40.0 * 1000.0);
        }

        return true;
    }

    /**
     * Runs three timers: a status request every 500 ms, level and pressure 250 ms after each
     * status and then every 500 ms, and a settings, valves and channels block. The status step
     * resets nextStatePoll to 0, so that block also runs in the same call as each status request.
     * Nothing is sent once the run is cancelled or has errors.
     */
    private void poll() {
        if (System.currentTimeMillis() >= this.nextKeepAlive) {
            if (!cancelled && errors.length() == 0) {
                device.requestStatus();
                this.nextKeepAlive = System.currentTimeMillis() + 500;
                // определяем следующий опрос состояния
                nextSensorPoll = nextKeepAlive - 250;
                // определяем следующий опрос данных
                nextStatePoll = 0;
                pause(50);
            }
        }
        if (System.currentTimeMillis() >= nextSensorPoll) {
            if (!cancelled && errors.length() == 0) {
                device.requestLevel();
                pause(50);
                device.requestPressure();
                pause(50);
                nextSensorPoll = System.currentTimeMillis() + 500;
            }
        }
        if (System.currentTimeMillis() >= nextStatePoll && !cancelled && errors.length() == 0) {
            if (!cancelled && errors.length() == 0) {
                device.requestSettings();
                pause(100);
            }
            if (!cancelled && errors.length() == 0) {
                device.requestValves();
                pause(50);
            }
            // One channel query per configured channel: with channelCount 1 only the first is
            // asked, with 4 all of them.
            if (!cancelled && errors.length() == 0 && channelCount > 0) {
                device.requestChannel1();
                pause(50);
            }
            if (!cancelled && errors.length() == 0 && channelCount > 1) {
                device.requestChannel2();
                pause(50);
            }
            if (!cancelled && errors.length() == 0 && channelCount > 2) {
                device.requestChannel3();
                pause(50);
            }
            if (!cancelled && errors.length() == 0 && channelCount > 3) {
                device.requestChannel4();
                pause(50);
            }
            // Only for injector type 2 and firmware at or above the threshold: a two-value request
            // is sent. bipAnswered is cleared before sending and checked after awaitCommand to
            // tell whether a reply came.
            if (injector.getInjectorType() == 2) {
                device.bipAnswered = false;
                if (device.firmwareVersion() >= 20160505000L) {
                    if (device.beginCommand("checkBIPDelphi")) {
                        if (device.port.send(new int[]{86, 53})) {
                            DeviceController.LOG.info("Отправлено команду \"BIP Delphi\" ...");
                            device.awaitCommand("checkBIPDelphi");
                            if (!device.bipAnswered) {
                                DeviceController.LOG.error("Не удалось запросить \"BIP Delphi\" ...");
                            }
                        } else {
                            DeviceController.LOG.error("Не удалось отправить команду \"BIP Delphi\" ...");
                        }
                    } else {
                        DeviceController.LOG.error("Не удалось отправить команду \"BIP Delphi\", система занята обработкой другой команды ...");
                    }
                }
            }
            // The next settings block is due 3000 ms later, unless a status request resets it
            // sooner.
            nextStatePoll = System.currentTimeMillis() + 3000;
        }
    }

    /**
     * One bit per position: position 1 is bit 0 up to position 4 at bit 3. Example: positions 1
     * and 3 selected give 1 + 4 = 5.
     */
    private int valveMask() {
        return (selected[0] ? 1 : 0) + (selected[1] ? 2 : 0) + (selected[2] ? 4 : 0)
                + (selected[3] ? 8 : 0);
    }

    /**
     * One level sample: the cycles done and the level rise at that moment; used only for the
     * closing debug log.
     */
    private final class LevelSample {
        int cycles;
        int levelDelta;

        public LevelSample (int cycles, int levelDelta) {
            this.cycles = cycles;
            this.levelDelta = levelDelta;
        }
    }

    // линейная регрессия Y по X, значение в точке cycles
    private static double predictLinear(double target, double[] xs, double[] ys) {
        double sum_x = 0;
        double sum_x2 = 0;
        double sum_xy = 0;
        double sum_y = 0;

        for (int k = 0; k < xs.length; k++) {
            sum_x += xs[k];
        }
        double x = sum_x / xs.length;
        for (int k = 0; k < ys.length; k++) {
            sum_y += ys[k];
        }
        double y = sum_y / ys.length;
        for (int k = 0; k < ys.length; k++) {
            sum_xy = sum_xy + (xs[k] - x) * (ys[k] - y);

            sum_x2 = sum_x2 + Math.pow((xs[k] - x), 2);
        }

        double b_k = sum_xy / sum_x2;
        double b_b = y - b_k * x;
        return b_b + b_k * target;
    }

    /**
     * Returns null for a null or empty array; every element must be a Double, or the cast throws.
     */
    private static double[] toDoubleArray(Object[] values) {
        if (values == null) return null;
        if (values.length == 0) return null;
        double[] result = new double[values.length];
        for (int k = 0; k < values.length; k++) {
            result[k] = (Double) values[k];
        }
        return result;
    }

    // x, соответствующий y, на прямой через середины отрезков [x1, x2] и [y1, y2]
    private static int interpolate(int x1, int x2, int y1, int y2, int y) {
        int x = 0;
        if (x2 > x1 && y2 > y1) {
            x = (int) Math.round((x1 + x2) / 2 + (y - (y1 + y2) / 2.0) / ((double) (y2 - y1) / (x2 - x1)));
        } else {
            LOG.error("Ошибочные значения параметров!");
        }
        return x;
    }

    // расчёт пары параметров кода форсунки; при наличии поправок - в виде смещённых корректирующих значений
    private static int[] buildCommandParams(int durationC, int durationD, int resultE, int resultF, int rawValue, int rawLimit, int resultG, int resultH, int valueA, int valueB, int pressure) {

        // Builds the two code values for one stage from C/D (durations) and E/F (results in
        // tenths). errA/errB are the scales that turn a difference into a correction step: 256/16
        // by default, 102/16 at 800, and 64/8 at 1200, 1400 or 1600. Any other pressure keeps the
        // defaults.
        int[] value = new int[2];

        double errA = 256.0;
        double errB = 16.0;
        if (pressure == 800) {
            errA = 102.0;
            errB = 16.0;
        }
        if (pressure == 1600 || pressure == 1400 || pressure == 1200) {
            errA = 64.0;
            errB = 8.0;
        }

        // ainj is the duration where the result reaches 15 tenths, taken from the onset points C/E
        // and D/F. binj is the duration for 525 tenths, taken from ainj at 15 and the midpoint of
        // the two raw durations and their results G/H.
        int ainj = interpolate(durationC, durationD, resultE, resultF, 15);
        int binj = interpolate(ainj, (rawValue + rawLimit) / 2, 15, (int) ((resultG + resultH) / 2.0), 525);

        value[0] = ainj;
        value[1] = binj;
        // если заданы поправки - вычисляем корректирующие коэффициенты
        if (valueA != 0 || valueB != 0) {
            // Offset-encoded corrections. For example, ainj = 420, valueA = 400 and errB = 8
            // give round(20 / 8 * 10) = 25. At pressure above 800 this becomes 25 + 128 = 153. A is
            // clamped to ±127 around 128 (result 1..255) or ±63 around 64 (result 1..127). B is
            // clamped to ±15 around 16 (result 1..31).
            int correctionA = (int) Math.round((ainj - valueA) / errB * 10.0);
            if (pressure > 800) {
                if (Math.abs(correctionA) > 127) {
                    // The integer division by the absolute value gives the sign, so the clamp
                    // keeps the direction of the correction.
                    correctionA = 127 * (correctionA / Math.abs(correctionA));
                }
                correctionA += 128;
            } else {
                if (Math.abs(correctionA) > 63) {
                    correctionA = 63 * (correctionA / Math.abs(correctionA));
                }
                correctionA += 64;
            }
            value[0] = correctionA;

            // B uses errA as its step. Example: binj 1000, valueB 900 and errA 256 give
            // round(100/256*10) = 4, stored as 20.
            int correctionB = (int) Math.round((binj - valueB) / errA * 10.0);
            if (Math.abs(correctionB) > 15) {
                correctionB = 15 * (correctionB / Math.abs(correctionB));
            }
            correctionB += 16;
            value[1] = correctionB;
        }
        return value;
    }

    // отправка данных кода форсунки кодеру и получение ответа
    private int[] exchangeFrame(int[] data) {
        int[] command_buffer = new int[16];
        command_buffer[0] = 0x01;
        for (int i = 0; i < 9; i++) {
            command_buffer[i + 1] = data[i];
        }
        addChecksum(command_buffer);

        serialLink.open();
        serialLink.write(new int[]{0x05, 0x00, 0x00, 0x00, 0x00, 0xA5,
            0x5A, 0xEE, 0x25, 0x0A, 0x77, 0x04, 0x00, 0x00, 0x00, 0x5A});
        serialLink.read();
        serialLink.close();

        while (true) {
            serialLink.open();
            serialLink.write(command_buffer);
            int[] answer = serialLink.read();
            serialLink.close();
            if (answer.length <= 1 || answer[0] != 0xFF) {
                return answer;
            }
            // кодер занят - повторяем через 10 секунд
            try {
                Thread.sleep(10000L);
            } catch (InterruptedException e) {
            }
        }
    }

    // запрос данных по 16-значному шестнадцатеричному коду форсунки
    private int[] requestCode(String code) {
        serialLink.open();
        int[] initFrame = new int[]{0x05, 0x00, 0x00, 0x00, 0x00, 0xA5,
            0x5A, 0xEE, 0x25, 0x0A, 0x77, 0x04, 0x00, 0x00, 0x00, 0x5A};
        addChecksum(initFrame);
        serialLink.write(initFrame);
        serialLink.read();
        serialLink.close();

        int[] command_buffer = new int[16];
        command_buffer[0] = 0x02;
        for (int i = 0; i < 8; i++) {
            command_buffer[i + 1] = Integer.parseInt(code.substring(i << 1, (i << 1) + 2), 16);
        }
        addChecksum(command_buffer);

        while (true) {
            serialLink.open();
            serialLink.write(command_buffer);
            int[] answer = serialLink.read();
            serialLink.close();
            if (answer.length <= 1 || answer[0] != 0xFF) {
                return answer;
            }
            // кодер занят - повторяем через 10 секунд
            try {
                Thread.sleep(10000L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * XORs the first 15 values into a seed of 0xC and overwrites the last place with the result.
     * Example: a packet starting 0x01, 0x02 with the rest zero gets 0xC ^ 0x01 ^ 0x02 = 0xF.
     */
    private static void addChecksum(int[] packet) {
        int checksum = 0xC;
        for (int i = 0; i < 15; i++) {
            checksum ^= packet[i];
        }
        packet[15] = checksum;
    }

}
