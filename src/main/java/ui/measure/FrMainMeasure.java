/*
 * Builds the measuring bench window and starts measurement runs from it. open loads the injector
 * and its plans into the shared TestPlan.data list, reads the bench port and the flow factor from
 * the settings, then constructs the frame. The table model reads TestPlan.data directly, so the
 * list must be loaded before the window is built. Start hands the selected plan, a snapshot of the
 * ticked positions, the progress rows, the start button and the table model to a MeasureWorker.
 * Stop asks that worker to end by writing into its errors buffer.
 */
package ui.measure;

import device.DeviceController;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import db.DBManual;
import ui.Injector;
import ui.TestPlan;

/**
 * The measuring bench's main window: the injector's plans with results 1..8, eight positions
 * with enable boxes, Start and Stop.
 */
public class FrMainMeasure extends JFrame
{
    static final Logger log = LoggerFactory.getLogger(FrMainMeasure.class);

    /**
     * Number of positions, which is also the number of result columns, progress rows and boxes.
     */
    static final int POSITIONS = 8;
    /** Flow factor when the setting MEASURE_FACTOR is absent or not a number. */
    static final int DEFAULT_FACTOR = 300;

    /**
     * These are the plan columns that come before the results, so result n sits in column
     * COLUMNS.length + n - 1.
     */
    private static final String[] COLUMNS = { "Тест", "Давление", "Длительность", "Заполнение", "Отклонение" };

    final DeviceController controller;
    final int factor;
    final AbstractTableModel model = new PlanModel();
    final JTable table = new JTable(model);
    final JCheckBox[] boxes = new JCheckBox[POSITIONS];
    final ProgressRow[] rows = new ProgressRow[POSITIONS];
    final JButton startButton = new JButton("Старт");
    final JButton stopButton = new JButton("Стоп");
    /**
     * The run last started. It is null until the first Start and is kept after the run ends, so
     * stop can check isDone.
     */
    MeasureWorker worker;

    FrMainMeasure(Injector injector, DeviceController controller, int factor)
    {
        super("Измерительный стенд: " + injector.getName());
        this.controller = controller;
        this.factor = factor;

        // Sorting makes view rows differ from model rows, so start converts the selected index
        // before reading TestPlan.data.
        table.setRowSorter(new TableRowSorter<>(model));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        ToleranceCellRenderer renderer = new ToleranceCellRenderer();
        for (int i = 0; i < POSITIONS; i++)
        {
            // Only the eight result columns, 5 through 12, get the tolerance renderer.
            table.getColumnModel().getColumn(COLUMNS.length + i).setCellRenderer(renderer);
        }

        JPanel positions = new JPanel(new GridLayout(POSITIONS, 1));
        for (int i = 0; i < POSITIONS; i++)
        {
            ProgressRow row = new ProgressRow(i + 1);
            JCheckBox box = new JCheckBox("", true);
            // Unticking a position greys its row and bar; start reads the same box to decide which
            // positions run.
            box.addItemListener(e ->
            {
                row.setEnabled(box.isSelected());
                row.bar.setEnabled(box.isSelected());
            });
            row.add(box, BorderLayout.WEST);
            rows[i] = row;
            boxes[i] = box;
            positions.add(row);
        }

        startButton.addActionListener(e -> start());
        stopButton.addActionListener(e -> stop());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(startButton);
        buttons.add(stopButton);

        add(new JScrollPane(table), BorderLayout.CENTER);
        add(positions, BorderLayout.EAST);
        add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(null);
    }

    /** Runs the worker on the chosen plan for the ticked positions. */
    private void start()
    {
        int view = table.getSelectedRow();
        if (view < 0)
        {
            error("Выберите тест в таблице!");
            return;
        }

        // The boxes are read once here, so changing a box during a run does not alter this array.
        boolean[] enabled = new boolean[POSITIONS];
        for (int i = 0; i < POSITIONS; i++)
        {
            enabled[i] = boxes[i].isSelected();
        }

        // The plan is taken by model index from the same shared list that PlanModel shows.
        TestPlan plan = TestPlan.data.get(table.convertRowIndexToModel(view));
        log.info("Старт: {}, коэффициент {}", plan, factor);
        // done() enables the button again.
        startButton.setEnabled(false);
        worker = new MeasureWorker(controller, plan, factor, enabled, rows, startButton, model);
        worker.execute();
    }

    /** Any text in errors ends the run at the worker's next check. */
    private void stop()
    {
        // Does nothing before the first run or after the last one has finished.
        if (worker != null && !worker.isDone())
        {
            worker.errors.append("Тестирование остановлено оператором!");
        }
    }

    private static void error(String text)
    {
        JOptionPane.showMessageDialog(null, text, "Тестирование форсунок!", JOptionPane.ERROR_MESSAGE);
    }

    static int factor()
    {
        String value = DBManual.getSetting("MEASURE_FACTOR");
        try
        {
            // Surrounding spaces are allowed, so " 250 " gives 250. An absent setting gives 300,
            // and "abc" falls to the catch and also gives 300.
            return value == null ? DEFAULT_FACTOR : Integer.parseInt(value.trim());
        }
        catch (NumberFormatException ex)
        {
            log.warn("MEASURE_FACTOR is not a number: {}", value);
            return DEFAULT_FACTOR;
        }
    }

    /**
     * Loads the injector and its plans into TestPlan.data, opens the bench's line and builds the
     * window. Shows an error and returns null when that fails.
     */
    static FrMainMeasure open(String name)
    {
        try
        {
            Injector injector = Injector.load(name);
            if (injector == null)
            {
                error("Форсунка " + name + " не найдена!");
                return null;
            }
            // Fills TestPlan.data, which the table model reads, before the frame is built.
            TestPlan.load(injector.getID());

            String port = DBManual.getSetting("BENCH_PORT");
            // The injector and its plans are already loaded at this point, even when the port
            // check fails.
            if (port == null)
            {
                error("Не задан порт стенда (BENCH_PORT)!");
                return null;
            }
            return new FrMainMeasure(injector, new DeviceController(port), factor());
        }
        catch (SQLException ex)
        {
            log.error("", ex);
            error("Ошибка базы данных!");
            return null;
        }
    }

    public static void main(String[] args)
    {
        // Exit code 2 means wrong usage; exit code 1 means open failed.
        if (args.length != 1)
        {
            System.err.println("Использование: ui.measure.FrMainMeasure ФОРСУНКА");
            System.exit(2);
        }
        // The window is built on the event thread, as Swing requires.
        SwingUtilities.invokeLater(() ->
        {
            FrMainMeasure frame = open(args[0]);
            if (frame == null)
            {
                System.exit(1);
            }
            // Closing this window ends the whole JVM.
            frame.setDefaultCloseOperation(EXIT_ON_CLOSE);
            frame.setVisible(true);
        });
    }

    /** The plans of TestPlan.data: name, pressure, duration, filling, variation, results 1..8. */
    private static final class PlanModel extends AbstractTableModel
    {
        @Override
        public int getRowCount()
        {
            return TestPlan.data.size();
        }

        @Override
        public int getColumnCount()
        {
            // Five plan columns plus eight results, 13 in all.
            return COLUMNS.length + POSITIONS;
        }

        @Override
        public String getColumnName(int column)
        {
            // Result columns are titled by position: column 5 is "1" and column 12 is "8".
            return column < COLUMNS.length ? COLUMNS[column] : String.valueOf(column - COLUMNS.length + 1);
        }

        @Override
        public Class<?> getColumnClass(int column)
        {
            // Column 0 is String, columns 1 and 2 are Integer, and everything from column 3 on,
            // results included, is Double. The row sorter compares values according to these
            // classes.
            return column == 0 ? String.class : column < 3 ? Integer.class : Double.class;
        }

        @Override
        public Object getValueAt(int row, int column)
        {
            TestPlan plan = TestPlan.data.get(row);
            switch (column)
            {
                case 0:
                    return plan.getName();
                case 1:
                    return plan.getPressure();
                case 2:
                    return plan.getDuration();
                case 3:
                    return plan.getFilling();
                case 4:
                    return plan.getVariation();
                default:
                    // Column 5 maps to result 1 and column 12 to result 8.
                    return plan.getResult(column - COLUMNS.length + 1);
            }
        }
    }
}
