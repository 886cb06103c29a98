package ui.gaure;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The voltage indicator: a value in volts, or a free text in its place.
 */
public class Power extends JLabel {

	public Power() {
		super("0.0 В", SwingConstants.CENTER);
		setFont(getFont().deriveFont(Font.BOLD, 18f));
		setForeground(new Color(0, 102, 0));
	}

	public void showValue(double volts) {
		SwingUtilities.invokeLater(() -> setText(String.format("%.1f В", volts)));
	}

	/** An empty text leaves the value shown. */
	public void showText(String text) {
		if (!text.isEmpty()) {
			SwingUtilities.invokeLater(() -> setText(text));
		}
	}
}
