/*
 * Shows a modal dialog where the user picks a test template for one catalog entry or, for a new
 * template, types a 16-digit hex code. The constructor builds the form in initComponents, which
 * calls loadTemplates to fill items with a new-template entry and then the templates saved as JSON
 * in tb_injector_hist. The combo reads items through comboModel, and onCodeChanged keeps the code
 * field in step with the selection. Run stores the chosen TestData in the static selected and
 * closes with result 1. Close, Escape and the window's close control close with result 0 through
 * finish.
 */
package c2i;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import db.DBManual;
import db.SqlQuery;

import ui.Rounder;

import c2i.InjectorCatalog.CatalogEntry;
import c2i.InjectorCatalog.InjectorSpec;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrdC2I extends JDialog {

	private static final Logger log = LoggerFactory.getLogger(FrdC2I.class);

	CatalogEntry entry=null;
	/**
	 * Static, so it outlives the dialog and is shared by every instance. Run sets it to the chosen
	 * item and Close clears it to null, while Escape and the window close leave it as it was.
	 */
	public static TestData selected=null;

	private JButton closeButton;
	private JComboBox<String> codeCombo;
	private JFormattedTextField codeField;
	private JLabel nameLabel;
	private JLabel codeLabel;
	private JPanel formPanel;
	private JPanel buttonPanel;
	private JButton runButton;

	/**
	 * 1 after Run and 0 after Close, Escape or the window close; it stays 0 if the dialog is never
	 * finished.
	 */
	public int result=0;
	/**
	 * Backing list for comboModel: index 0 is the new-template entry and the saved templates
	 * follow in query order, so combo indexes and list indexes match one to one.
	 */
	private ArrayList<TestData> items = new ArrayList<TestData>();

	/**
	 * Creates a new FrdC2I.
	 */
	public FrdC2I(java.awt.Frame parent, CatalogEntry entry) {
		super(parent, true);
		// Must be assigned before initComponents runs, because loadTemplates reads entry.group and
		// entry.code.
		this.entry=entry;

		initComponents();

		// Escape, pressed while any component in the dialog has focus, runs the cancel action,
		// which closes with result 0 just as the window's close control does.
		String cancelName = "cancel";
		InputMap im = getRootPane().getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		KeyStroke key = KeyStroke.getKeyStroke("ESCAPE");
		im.put(key, cancelName);
		getRootPane().getActionMap().put(cancelName, new javax.swing.AbstractAction() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				finish(0);
			}
		});
	}

	private void initComponents() {
		formPanel = new JPanel();
		nameLabel = new JLabel();
		codeCombo = new JComboBox<String>();
		codeLabel = new JLabel();
		codeField = new JFormattedTextField();
		buttonPanel = new JPanel();
		runButton = new JButton();
		closeButton = new JButton();

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle("Кодирование C2I");
		// The close control runs finish(0), which sets result before the dialog is disposed.
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent evt) {
				finish(0);
			}
		});
		// Column 1 and row 1 are 5-pixel gaps; the form panel spans row 0 and the button panel
		// sits in row 2.
		GridBagLayout layout = new GridBagLayout();
		layout.columnWidths = new int[] {0, 5, 0};
		layout.rowHeights = new int[] {0, 5, 0};
		getContentPane().setLayout(layout);

		formPanel.setBorder(BorderFactory.createTitledBorder(""));
		formPanel.setLayout(new GridBagLayout());

		nameLabel.setFont(nameLabel.getFont().deriveFont(nameLabel.getFont().getStyle() | Font.BOLD));
		nameLabel.setHorizontalAlignment(SwingConstants.CENTER);
		nameLabel.setText("Шаблон");
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 2.0;
		gridBagConstraints.insets = new Insets(0, 3, 0, 6);
		formPanel.add(nameLabel, gridBagConstraints);

		// Placeholder items only; loadTemplates swaps in comboModel before the constructor
		// returns.
		codeCombo.setModel(new DefaultComboBoxModel<String> (new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		codeCombo.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onCodeChanged();
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 32;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 2.0;
		formPanel.add(codeCombo, gridBagConstraints);

		codeLabel.setFont(codeLabel.getFont().deriveFont(codeLabel.getFont().getStyle() | Font.BOLD));
		codeLabel.setHorizontalAlignment(SwingConstants.CENTER);
		codeLabel.setText("Код");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(0, 3, 0, 6);
		formPanel.add(codeLabel, gridBagConstraints);

		try {
			// Mask of 16 hex digits; unfilled places read as spaces, which the check in Run leaves
			// out of its count. ParseException comes only from an invalid mask string.
			codeField.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.MaskFormatter("HHHHHHHHHHHHHHHH")));
		}
		catch (ParseException ex) {
			ex.printStackTrace();
		}
		codeField.setHorizontalAlignment(JFormattedTextField.CENTER);
		codeField.setText("");
		codeField.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusGained(java.awt.event.FocusEvent e) {
				Rounder.onFocusGained(e);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.ipadx = 8;
		formPanel.add(codeField, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		getContentPane().add(formPanel, gridBagConstraints);

		buttonPanel.setLayout(new GridBagLayout());

		runButton.setBackground(new Color(102, 255, 0));
		runButton.setFont(runButton.getFont().deriveFont(runButton.getFont().getStyle() | Font.BOLD));
		runButton.setText("Выполнить");
		runButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// A new template (index 0) needs all 16 mask places filled. Unfilled places are
				// spaces, so 12 typed digits leave 12 characters once the spaces are removed, and
				// the run is refused. Saved templates skip this check.
				if(codeCombo.getSelectedIndex()==0 && codeField.getText().replace(" ", "").length()!=16) {
					JOptionPane.showMessageDialog(null, "Не указано код форсунки!", "Ошибка запуска теста:", JOptionPane.ERROR_MESSAGE);
					codeField.requestFocusInWindow();
					return;
				}

				// selected refers to the object held in items, so setting its code changes that
				// entry too. For index 0 the code becomes the typed 16 digits in place of "Новый
				// шаблон".
				selected=items.get(codeCombo.getSelectedIndex());
				selected.setCode(codeField.getText());
				// A saved template leaves with an empty code, whatever the field showed after
				// onCodeChanged.
				if(codeCombo.getSelectedIndex()>0) selected.setCode("");

				finish(1);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		buttonPanel.add(runButton, gridBagConstraints);
		// Enter triggers Run, including its code check.
		getRootPane().setDefaultButton(runButton);

		closeButton.setBackground(new Color(255, 204, 204));
		closeButton.setFont(closeButton.getFont().deriveFont(closeButton.getFont().getStyle() | Font.BOLD));
		closeButton.setText("Закрыть");
		closeButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// Unlike Escape and the window close, Close also clears selected.
				selected=null;
				finish(0);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		buttonPanel.add(closeButton, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.anchor = GridBagConstraints.LAST_LINE_END;
		getContentPane().add(buttonPanel, gridBagConstraints);

		setSize(new Dimension(444, 141));
		setLocationRelativeTo(null);

		// The templates are loaded inside the constructor, so the database query runs on whatever
		// thread builds the dialog. When started from main, that is the event thread.
		loadTemplates();
		pack();
	}

	private void onCodeChanged() {
		// Index 0 (new template) or -1 (no selection) enables code entry. A saved template
		// disables it and shows that template's code, which is its toString.
		codeLabel.setEnabled(codeCombo.getSelectedIndex()<=0);
		codeField.setEnabled(codeCombo.getSelectedIndex()<=0);
		if(codeCombo.getSelectedIndex()>0) codeField.setValue(codeCombo.getSelectedItem().toString());
	}

	private void finish(int r) {
		// result is set before hiding, because hiding a modal dialog lets a waiting
		// setVisible(true) return in its caller.
		result=r;
		setVisible(false);
		dispose();
	}

	public static void main(String args[]) {
		try {
			// Nimbus is used when installed, and otherwise the default look and feel stays. A
			// failure to set it is only logged.
			for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					javax.swing.UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		}
		catch (ClassNotFoundException ex) {
			java.util.logging.Logger.getLogger(FrdC2I.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
		}
		catch (InstantiationException ex) {
			java.util.logging.Logger.getLogger(FrdC2I.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
		}
		catch (IllegalAccessException ex) {
			java.util.logging.Logger.getLogger(FrdC2I.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
		}
		catch (javax.swing.UnsupportedLookAndFeelException ex) {
			java.util.logging.Logger.getLogger(FrdC2I.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
		}

		// The argument is the injector's code; the dialog opens for its catalog entry.
		final CatalogEntry entry=args.length>0 ? InjectorCatalog.findEntry(args[0]) : null;
		// With no argument, or with one that matches no catalog code, the program exits with
		// status 1 before any window opens.
		if(entry==null) {
			System.err.println("Укажите код форсунки из каталога: c2i.FrdC2I CODE");
			System.exit(1);
		}

		// The dialog is built on the event thread, and its parent is a new frame that is never
		// shown.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				FrdC2I dialog = new FrdC2I(new JFrame(), entry);
				// Closing the window through its close control also ends the program with status
				// 0. Run and Close only dispose the dialog, which does not raise windowClosing.
				dialog.addWindowListener(new ExitOnCloseListener());
				dialog.setVisible(true);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void loadTemplates() {
		// Entry 0 is always the new-template item. Its code, the text the combo shows, is "Новый
		// шаблон", and its name is the entry's code. The list is new, but it holds the
		// catalog's InjectorSpec objects.
		// Groups without a spec list (f04, f05, f08) get a new-template entry with no stages.
		final ArrayList<InjectorSpec> specs=InjectorCatalog.findSpecs(entry.group);
		TestData defaultItem=new TestData(-1, "Новый шаблон", entry.code, 0, new ArrayList<InjectorSpec>() {{
			if(specs!=null)
				for(InjectorSpec specItem : specs)
					add(specItem);
		} });
		items.add(defaultItem);

		// Selects the rows with local = 1 whose key starts with the group, newest verstamp first;
		// only the value column is read below.
		try (SqlQuery query = new SqlQuery("SELECT id,         TO_CHAR(verstamp, 'YYYY-mm-dd HH24:MI:SS') AS time,        verstamp,        key,        serial_numb,       value  FROM tb_injector_hist WHERE local = :local     AND key LIKE :key || '%' ORDER BY verstamp DESC", DBManual.getConnection())) {
			query.setParameter("local", 1);
			// The group is uppercased for the prefix, so group f01 matches keys that begin with
			// F01.
			query.setParameter("key", entry.group.toUpperCase());

			ResultSet rs = query.executeQuery();
			// Rows are appended after the new-template entry in query order, so index 1 holds the
			// newest saved template.
			while (rs.next()) {
				try {
					String resp = rs.getString("value");

					// A fresh mapper is made for each row. Unknown JSON properties are ignored, so
					// extra fields in a stored value do not stop it from loading.
					ObjectMapper mapper = new ObjectMapper();
					mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
					mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

					// Jackson fills the item through TestData's no-argument constructor and
					// setters.
					TestData item = mapper.readValue(resp, TestData.class);
					items.add(item);
				}
				catch (IOException el) {
					// A row whose value does not parse is logged and skipped, and the other rows
					// still load.
					log.error("", el);
				}
			}
		}
		catch (SQLException ex) {
			// On a database error the dialog keeps whatever was already loaded, at least the
			// new-template entry.
			log.error("", ex);
		}

		// comboModel fires no event when items changes, so items must be filled before the model
		// is set.
		codeCombo.setModel(comboModel);
		// Selects the last entry, which is the oldest saved template, or the new-template entry
		// when none were loaded.
		codeCombo.setSelectedIndex(codeCombo.getModel().getSize()-1);

		// Called directly so the code field matches the chosen entry even if selecting fired no
		// action event.
		onCodeChanged();
	}

	/**
	 * Views items without copying it, so the combo sees the list's contents at the moment it reads
	 * them.
	 */
	private final DefaultComboBoxModel comboModel = new DefaultComboBoxModel() {
		@Override
		public final Object getElementAt(int index) {
			// The combo shows each item's code (toString), not its name; the item itself keeps
			// repeated codes apart for getSelectedIndex.
			return items.get(index);
		}

		@Override
		public final int getSize() {
			return items.size();
		}
	};
}
