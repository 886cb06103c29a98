/*
 * Builds the filling bench's window around one injector and the plans TestPlan.load put in the
 * shared list: a plan table with results per position, four position rows with checkbox, PlanBar
 * and code label, and buttons that start runs. Each run is a SwingWorker given the controller, the
 * checked positions and the button that started it; run keeps the last one so Stop can flag it,
 * and when it finishes the buttons are re-enabled and each position's ISA voltage and C2I code
 * shown.
 */
package ui.filling;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import c2i.FrdC2I;
import c2i.InjectorCatalog;
import c2i.SerialLink;
import db.DBManual;
import device.DeviceController;
import ui.Injector;
import ui.TestPlan;
import ui.gaure.Power;

/**
 * The filling bench's main window: the injector's plans, positions 1..4 and the runs on them.
 */
public class FrMainFilling extends JFrame {

	private static final Logger log = LoggerFactory.getLogger(FrMainFilling.class);

	/**
	 * Columns 0..5 are the checkbox and the plan's fields; columns 6..9 show the results of
	 * positions 1..4.
	 */
	private static final String[] COLUMNS = { "", "Тест", "Давление", "Длительность", "Заполнение", "Допуск", "1", "2", "3", "4" };

	final DeviceController controller;
	final Injector injector;
	final JCheckBox[] positions = new JCheckBox[4];
	final PlanBar[] bars = new PlanBar[4];
	final JLabel[] codes = new JLabel[4];
	final Power power = new Power();
	final JButton startButton = new JButton("Старт");
	final JButton isaButton = new JButton("ISA");
	final JButton c2iButton = new JButton("C2I");
	final JButton stopButton = new JButton("Стоп");
	/** The last run started. */
	SwingWorker<Object, Object> worker;

	final AbstractTableModel model = new AbstractTableModel() {
		@Override
		public int getRowCount() {
			return TestPlan.data.size();
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		@Override
		public Class<?> getColumnClass(int column) {
			return column == 0 ? Boolean.class : column == 1 ? String.class : Number.class;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Only the checkbox column is editable, so setValueAt needs no column check and always
			// writes the selected flag.
			return column == 0;
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			TestPlan.data.get(row).setSelected((Boolean) value);
		}

		@Override
		public Object getValueAt(int row, int column) {
			TestPlan p = TestPlan.data.get(row);
			switch (column) {
			case 0:
				return p.isSelected();
			case 1:
				return p.isWorking() ? "> " + p.getName() : p.getName();
			case 2:
				return p.getPressure();
			case 3:
				return p.getDuration();
			case 4:
				return p.getFilling();
			case 5:
				return p.getVariation();
			default:
				// Columns 6..9 map to positions 1..4, e.g. column 7 reads getResult(2).
				return p.getResult(column - 5);
			}
		}
	};

	public FrMainFilling(Injector injector, DeviceController controller) {
		super("Проливочный стенд: " + injector.getName());
		this.injector = injector;
		this.controller = controller;
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JPanel positionPanel = new JPanel(new GridLayout(4, 1));
		for (int i = 0; i < 4; i++) {
			// Only position 1 starts checked; fillers reads the boxes anew each time a run starts.
			positions[i] = new JCheckBox("Позиция " + (i + 1), i == 0);
			bars[i] = new PlanBar(i + 1);
			// A single space, as showCodes also uses for a position with nothing to show.
			codes[i] = new JLabel(" ");
			JPanel row = new JPanel(new BorderLayout(4, 0));
			row.add(positions[i], BorderLayout.WEST);
			row.add(bars[i], BorderLayout.CENTER);
			row.add(codes[i], BorderLayout.EAST);
			positionPanel.add(row);
		}

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		startButton.setFont(startButton.getFont().deriveFont(Font.BOLD));
		startButton.setBackground(new Color(102, 255, 0));
		stopButton.setBackground(new Color(255, 204, 204));
		buttons.add(power);
		buttons.add(startButton);
		buttons.add(isaButton);
		buttons.add(c2iButton);
		buttons.add(stopButton);

		JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(positionPanel, BorderLayout.CENTER);
		bottom.add(buttons, BorderLayout.SOUTH);
		getContentPane().add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
		getContentPane().add(bottom, BorderLayout.SOUTH);

		// The plain run passes an empty voltage list and the ISA run the descending list from
		// isaVoltages; both take the positions checked at the moment of the click.
		startButton.addActionListener(e -> run(new FillTestWorker(controller, power, injector, fillers(), bars, startButton, model, new int[0])));
		isaButton.addActionListener(e -> run(new FillTestWorker(controller, power, injector, fillers(), bars, isaButton, model, isaVoltages())));
		c2iButton.addActionListener(e -> startC2I());
		stopButton.addActionListener(e -> stop());

		if (injector.getPower() != null) {
			power.showValue(injector.getPower());
		}
		setSize(900, 600);
		setLocationRelativeTo(null);
	}

	/** Loads the injector and its plans, opens the bench on the line BENCH_PORT names, and builds the window. */
	public static FrMainFilling open(String injectorName) throws Exception {
		Injector injector = Injector.load(injectorName);
		if (injector == null) {
			throw new IllegalArgumentException("Форсунка не найдена: " + injectorName);
		}
		// The plans must be in TestPlan.data before the window is built, since the table model
		// reads that list.
		TestPlan.load(injector.getID());
		return new FrMainFilling(injector, new DeviceController(DBManual.getSetting("BENCH_PORT")));
	}

	private boolean[] fillers() {
		boolean[] f = new boolean[4];
		for (int i = 0; i < 4; i++) {
			f[i] = positions[i].isSelected();
		}
		return f;
	}

	/** From the common voltage down to 70 in steps of 10. */
	private int[] isaVoltages() {
		// e.g. a common voltage of 110 gives 110, 100, 90, 80, 70; one below 70 gives an empty
		// array.
		return IntStream.iterate(injector.getPower(), u -> u >= 70, u -> u - 10).toArray();
	}

	private void run(SwingWorker<Object, Object> w) {
		// Replacing the field means Stop reaches only the most recent run.
		worker = w;
		w.addPropertyChangeListener(e -> {
			// Property changes arrive more than once per run; the run has ended only when isDone
			// is true.
			if (w.isDone()) {
				// a cancelled worker leaves its button disabled until it has finished
				showCodes();
				startButton.setEnabled(true);
				isaButton.setEnabled(true);
				c2iButton.setEnabled(true);
			}
		});
		w.execute();
	}

	private void startC2I() {
		InjectorCatalog.CatalogEntry entry = InjectorCatalog.findEntry(injector.getName());
		// Both the catalog entry and the specs of its group must exist before the dialog opens.
		if (entry == null || InjectorCatalog.findSpecs(entry.group) == null) {
			JOptionPane.showMessageDialog(this, "Форсунка не найдена в каталоге C2I!", "Кодирование C2I", JOptionPane.ERROR_MESSAGE);
			return;
		}
		FrdC2I dialog = new FrdC2I(this, entry);
		dialog.setVisible(true);
		// result is read once setVisible returns; only 1 starts a run, with a new link on the line
		// C2I_PORT names and the template in FrdC2I.selected.
		if (dialog.result == 1) {
			run(new InjectorTestWorker(controller, power, injector, fillers(), bars, c2iButton, model, new SerialLink(DBManual.getSetting("C2I_PORT")), FrdC2I.selected));
		}
	}

	private void stop() {
		// Only the worker's cancelled flag is set, nothing is sent to the bench here, and before
		// the first run nothing happens.
		if (worker instanceof FillTestWorker) {
			((FillTestWorker) worker).cancelled = true;
		} else if (worker instanceof InjectorTestWorker) {
			((InjectorTestWorker) worker).cancelled = true;
		}
	}

	/** Each position's ISA voltage and C2I code, as the last run left them. */
	private void showCodes() {
		for (int i = 0; i < 4; i++) {
			String text = "";
			if (injector.getISAPower(i + 1) != null) {
				// e.g. ISA 100 and code C1 give "ISA 100 В C2I C1".
				text += "ISA " + injector.getISAPower(i + 1) + " В ";
			}
			if (injector.getC2iCode(i + 1) != null) {
				text += "C2I " + injector.getC2iCode(i + 1);
			}
			codes[i].setText(text.isEmpty() ? " " : text);
		}
	}

	public static void main(String[] args) {
		// Without the injector's name the process exits with status 2; a load or start-up failure
		// is logged, shown and exits with status 1.
		if (args.length < 1) {
			System.err.println("Укажите форсунку: FrMainFilling ИМЯ");
			System.exit(2);
		}
		// The window is opened on the event dispatch thread, so the database loads in open run
		// there too.
		SwingUtilities.invokeLater(() -> {
			try {
				open(args[0]).setVisible(true);
			} catch (Exception e) {
				log.error("", e);
				JOptionPane.showMessageDialog(null, e.getLocalizedMessage(), "Ошибка запуска", JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}
		});
	}
}
