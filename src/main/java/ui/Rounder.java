package ui;

import java.awt.event.FocusEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Small helpers shared by the windows and the workers.
 */
public final class Rounder {

	/** The bench's error bits, lowest first. */
	private static final String[] ERROR_BITS = { "Нет давления в системе", "Перегрев жидкости", "Переполнение мерной ёмкости", "Ошибка датчика уровня",
			"Ошибка привода насоса", "Обрыв цепи форсунки", "Короткое замыкание цепи форсунки", "Нет связи с блоком управления" };

	private Rounder() {
	}

	/** Half-up rounding, e.g. round(12.345, 1) gives 12.3 and round(12.35, 1) gives 12.4. */
	public static double round(double value, int places) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}

	/** Selects the whole text of the focused field. */
	public static void onFocusGained(FocusEvent e) {
		if (e.getComponent() instanceof JTextComponent) {
			final JTextComponent field = (JTextComponent) e.getComponent();
			SwingUtilities.invokeLater(field::selectAll);
		}
	}

	/** The bench's error bits as text, one clause per set bit. */
	public static String errorText(int errorData) {
		StringBuilder text = new StringBuilder();
		for (int bit = 0; bit < 16; bit++) {
			if ((errorData & (1 << bit)) != 0) {
				if (text.length() > 0) {
					text.append("; ");
				}
				text.append(bit < ERROR_BITS.length ? ERROR_BITS[bit] : "Неизвестная ошибка (бит " + bit + ")");
			}
		}
		return text.length() == 0 ? "Неизвестная ошибка стенда" : text.toString();
	}

	/** The voltage's shift from the injector's common voltage, e.g. "-10 В"; "-" with nothing to compare. */
	public static String describeVoltage(Injector injector, String voltage) {
		if (injector.getPower() == null || voltage == null) {
			return "-";
		}
		try {
			return String.format("%+d В", Integer.parseInt(voltage.trim()) - injector.getPower());
		} catch (NumberFormatException e) {
			return "-";
		}
	}

	/** The voltage used at 1600 bar and more: never below the common voltage. */
	public static int boostedVoltage(Injector injector, int voltage) {
		return injector.getPower() == null ? voltage : Math.max(voltage, injector.getPower());
	}
}
