/*
 * Checks that the C2I dialog lists the stored templates of the chosen injector's catalog group
 * with their stages intact. It also checks that the dialog copes with a group that has no stages,
 * takes the chosen row when codes repeat and refuses an incomplete code. Templates are stored
 * through DBManual.saveCode as the JSON the worker would write. The dialog's private items list
 * and code field are reached by reflection.
 */
package c2i;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import c2i.InjectorCatalog.InjectorSpec;
import db.DBManual;
import testsupport.TestBench;

class FrdC2ITemplatesTest {

	/** The JSON InjectorTestWorker stores: its TestData written with INDENT_OUTPUT. */
	private static String workerJson(String code, int bip, ArrayList<InjectorSpec> specs) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
		// The tests vary only the code, the BIP and the stage list.
		return mapper.writeValueAsString(new TestData(-1, code, "01101z", bip, specs));
	}

	private static FrdC2I dialog(String injector) throws Exception {
		// A one-element array lets the lambda hand back the dialog it builds on the event thread.
		FrdC2I[] dialog = new FrdC2I[1];
		SwingUtilities.invokeAndWait(() -> dialog[0] = new FrdC2I(null, InjectorCatalog.findEntry(injector)));
		return dialog[0];
	}

	@SuppressWarnings("unchecked")
	private static List<TestData> dialogItems(String injector) throws Exception {
		FrdC2I dialog = dialog(injector);
		// Only the state left after construction is read, so the window can be disposed at once.
		SwingUtilities.invokeAndWait(dialog::dispose);
		Field items = FrdC2I.class.getDeclaredField("items");
		items.setAccessible(true);
		return (List<TestData>) items.get(dialog);
	}

	@Test
	void listsSavedTemplatesOfTheGroupWithTheirStages() throws Exception {
		TestBench.freshDatabase();
		ArrayList<InjectorSpec> specs = InjectorCatalog.findSpecs("f01");
		DBManual.saveCode("F01", "0123456789ABCDEF", "X-01101z", workerJson("0123456789ABCDEF", 0x37, specs));
		// This F02 row belongs to another group, which the 01101 dialog must leave out.
		DBManual.saveCode("F02", "FEDCBA9876543210", "X-04701d", workerJson("FEDCBA9876543210", 0x37, InjectorCatalog.findSpecs("f02")));

		List<TestData> items = dialogItems("01101");
		assertEquals(2, items.size(), "the new-template entry and the one F01 row");
		TestData saved = items.get(1);
		assertEquals("0123456789ABCDEF", saved.getCode());
		assertEquals(0x37, saved.getBIP());
		assertEquals(specs.size(), saved.getData().size());
		for (int i = 0; i < specs.size(); i++) {
			InjectorSpec want = specs.get(i), got = saved.getData().get(i);
			assertEquals(want.getTableValue(), got.getTableValue(), "stage " + i + " pressure");
			assertEquals(want.getScaledRawValue(), got.getScaledRawValue(), "stage " + i + " duration");
			assertEquals(want.getScaledRawLimit(), got.getScaledRawLimit(), "stage " + i + " limit");
			assertEquals(want.valueA, got.valueA);
			assertEquals(want.valueB, got.valueB);
		}
	}

	@Test
	void opensForAGroupWithoutAStageList() throws Exception {
		TestBench.freshDatabase();
		// 00901z is in group f04, which the catalog has no stages for
		List<TestData> items = dialogItems("00901z");
		assertEquals(1, items.size());
		// Only the new-template entry is listed, and it has no stages.
		assertEquals(0, items.get(0).getData().size());
	}

	@Test
	void runTakesTheChosenTemplateWhenCodesRepeat() throws Exception {
		TestBench.freshDatabase();
		DBManual.saveCode("F01", "0123456789ABCDEF", "X-01101z", workerJson("0123456789ABCDEF", 1, InjectorCatalog.findSpecs("f01")));
		// The same code is saved twice, with BIP 1 and then BIP 2, so only the BIP shows which row
		// ran.
		DBManual.saveCode("F01", "0123456789ABCDEF", "X-01101z", workerJson("0123456789ABCDEF", 2, InjectorCatalog.findSpecs("f01")));

		FrdC2I dialog = dialog("01101");
		// the dialog starts on the last entry, the oldest row
		SwingUtilities.invokeAndWait(() -> dialog.getRootPane().getDefaultButton().doClick());
		assertEquals(1, dialog.result);
		assertEquals(1, FrdC2I.selected.getBIP());
	}

	@Test
	void runRefusesAnEmptyOrPartlyTypedCode() throws Exception {
		TestBench.freshDatabase();
		FrdC2I dialog = dialog("01101");
		Field field = FrdC2I.class.getDeclaredField("codeField");
		field.setAccessible(true);
		JFormattedTextField codeField = (JFormattedTextField) field.get(dialog);
		// Both an empty field and a seven-character one must be refused.
		for (String typed : new String[] {"", "0123456"}) {
			SwingUtilities.invokeAndWait(() -> codeField.setText(typed));
			// invokeLater is used because the message box is modal and would block invokeAndWait
			// until closeMessage shuts it.
			SwingUtilities.invokeLater(() -> dialog.getRootPane().getDefaultButton().doClick());
			assertEquals("Не указано код форсунки!", TestBench.closeMessage(10_000), "code '" + typed + "'");
			// A result of 0 marks that no run was accepted.
			assertEquals(0, dialog.result);
		}
		SwingUtilities.invokeAndWait(dialog::dispose);
	}
}
