/*
 * Shows one filling position as a titled row of four cells: a progress bar that callers drive
 * directly through the public field, then injection, outlet and extra-value labels. Each label is
 * rebuilt from stored numbers, so a new fact or a new range redraws it using whatever the other
 * half last was.
 */
package ui.filling;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

/**
 * One position's row of the filling bench: progress, injection and outlet fact against their
 * range, and an extra value.
 */
public class PlanBar extends JPanel {

	public final JProgressBar progressBar = new JProgressBar(0, 100);
	private final JLabel injection = new JLabel("", SwingConstants.CENTER);
	private final JLabel outlet = new JLabel("", SwingConstants.CENTER);
	private final JLabel extra = new JLabel("", SwingConstants.CENTER);
	/**
	 * The fact and the range are kept so that a range update can redraw the label with the last
	 * fact, and a fact update with the last range.
	 */
	private double injectionFact, injectionFilling, injectionVariation;
	private double outletFact, outletFilling, outletVariation;

	public PlanBar(int position) {
		super(new GridLayout(1, 4, 4, 0));
		setBorder(BorderFactory.createTitledBorder("Позиция " + position));
		progressBar.setStringPainted(true);
		add(progressBar);
		add(injection);
		add(outlet);
		add(extra);
	}

	public void setInjectionFact(double v) {
		injectionFact = v;
		injection.setText(text("Впрыск", injectionFact, injectionFilling, injectionVariation));
	}

	public void setInjectionRange(double filling, double variation) {
		injectionFilling = filling;
		injectionVariation = variation;
		setInjectionFact(injectionFact);
	}

	public void setOutletFact(double v) {
		outletFact = v;
		outlet.setText(text("Обратка", outletFact, outletFilling, outletVariation));
	}

	public void setOutletRange(double filling, double variation) {
		outletFilling = filling;
		outletVariation = variation;
		setOutletFact(outletFact);
	}

	public void setExtraValue(double v) {
		// Zero leaves the cell blank rather than showing 0.0.
		extra.setText(v == 0 ? "" : String.valueOf(v));
	}

	private static String text(String title, double fact, double filling, double variation) {
		// A range of 0 ± 0 counts as unset. Fact 12.34 with range 50, 2.5 gives "Title: 12.3 (50.0
		// ± 2.5)"; with 0, 0 it gives just "Title: 12.3".
		return filling == 0 && variation == 0 ? String.format("%s: %.1f", title, fact) : String.format("%s: %.1f (%.1f ± %.1f)", title, fact, filling, variation);
	}
}
