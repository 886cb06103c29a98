package ui.filling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.sql.ResultSet;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import c2i.FrdC2I;
import db.DBManual;
import standin.BenchStandIn;
import standin.CoderStandIn;
import testsupport.TestBench;
import ui.TestPlan;

class C2ICodingTest {

	private static final String DONE = "Тестирование завершено успешно, проверте результаты!";

	private static BenchStandIn bench;
	private static CoderStandIn coder;
	private static FrMainFilling window;

	@BeforeAll
	static void open() throws Exception {
		TestBench.freshDatabase();
		TestBench.setSetting("TEST_WAIT_RUNOFF", "0");
		String[] benchPty = TestBench.ptyPair("c2i-bench");
		String[] coderPty = TestBench.ptyPair("c2i-coder");
		bench = new BenchStandIn(benchPty[1], 5);
		bench.start();
		// the coder is busy for the first code request
		coder = new CoderStandIn(coderPty[1], 1);
		coder.start();
		TestBench.setSetting("BENCH_PORT", benchPty[0]);
		TestBench.setSetting("C2I_PORT", coderPty[0]);
		SwingUtilities.invokeAndWait(() -> {
			try {
				window = FrMainFilling.open("SOL-04701D");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			for (TestPlan plan : TestPlan.data) {
				plan.setSelected(plan.getName().equals("C2I"));
			}
			window.setVisible(true);
		});
	}

	@AfterAll
	static void close() throws Exception {
		bench.close();
		coder.close();
		SwingUtilities.invokeAndWait(window::dispose);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Component> T find(Container in, Class<T> type, Predicate<T> match) {
		// Searches depth-first and returns the first matching component, looking through each
		// container's children before its later siblings.
		for (Component c : in.getComponents()) {
			if (type.isInstance(c) && match.test((T) c)) {
				return (T) c;
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Presses C2I and waits for the coding dialog. */
	private static FrdC2I openDialog() throws Exception {
		// invokeLater is used because the click opens a modal dialog; the loop then polls for the
		// dialog for up to ten seconds.
		SwingUtilities.invokeLater(window.c2iButton::doClick);
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof FrdC2I && w.isShowing()) {
					return (FrdC2I) w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no C2I dialog");
	}

	private static int savedTemplates() throws Exception {
		// Counts stored templates whose key starts with F02, the group this window's injector is
		// expected to be in.
		ResultSet rs = DBManual.getConnection().createStatement().executeQuery("SELECT count(*) FROM tb_injector_hist WHERE key LIKE 'F02%'");
		rs.next();
		return rs.getInt(1);
	}

	@Test
	void codingWithATypedCodeThenWithTheSavedTemplate() throws Exception {
		// a typed code: read from the coder, measured, saved and coded anew
		FrdC2I dialog = openDialog();
		SwingUtilities.invokeAndWait(() -> {
			find(dialog.getContentPane(), JFormattedTextField.class, f -> true).setText("0123456789ABCDEF");
			find(dialog.getContentPane(), JButton.class, b -> b.getText().equals("Выполнить")).doClick();
		});
		// Allows up to ten minutes for the whole run.
		assertEquals(DONE, TestBench.closeMessage(600_000));
		// lets the window take the worker's end
		SwingUtilities.invokeAndWait(() -> { });
		String first = window.injector.getC2iCode(1);
		assertTrue(first.matches("[0-9A-F]{16}"), first);
		// The first position's code cell shows the new code.
		assertTrue(window.codes[0].getText().contains(first));
		// the busy answer was asked again, not taken for the coder's BIP
		assertEquals(2, coder.frames(0x02));
		assertNotEquals(0, FrdC2I.selected.getBIP());
		// The typed run saved exactly one template.
		assertEquals(1, savedTemplates());

		// the dialog lists the saved template; a run with it codes again without saving
		window.injector.setC2iCode(1, null);
		FrdC2I again = openDialog();
		SwingUtilities.invokeAndWait(() -> {
			JComboBox<?> combo = find(again.getContentPane(), JComboBox.class, c -> true);
			// The new-template entry plus the one saved row.
			assertEquals(2, combo.getItemCount());
			combo.setSelectedIndex(1);
			assertEquals("0123456789ABCDEF", combo.getSelectedItem().toString());
			find(again.getContentPane(), JButton.class, b -> b.getText().equals("Выполнить")).doClick();
		});
		assertEquals(DONE, TestBench.closeMessage(600_000));
		assertTrue(window.injector.getC2iCode(1).matches("[0-9A-F]{16}"));
		// Still one template and still two 0x02 frames, so the template run saved nothing and did
		// not send that request again.
		assertEquals(1, savedTemplates());
		assertEquals(2, coder.frames(0x02));
	}
}
