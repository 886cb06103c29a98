/*
 * Shows one measuring position as a titled bar with the measured volume to its right. setTolerance
 * must come before showResult for the colour to use the plan's range, because the range is only
 * read when a result is shown.
 */
package ui.measure;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

/**
 * One measuring position: progress and the measured volume, coloured against filling ± variation.
 */
public class ProgressRow extends JPanel
{
    public final JProgressBar bar = new JProgressBar(0, 100);
    private final JLabel result = new JLabel("", SwingConstants.TRAILING);
    private double filling;
    private double variation;

    public ProgressRow(int position)
    {
        super(new BorderLayout(4, 0));
        setBorder(BorderFactory.createTitledBorder("Позиция " + position));
        bar.setStringPainted(true);
        result.setPreferredSize(new Dimension(90, 20));
        add(bar, BorderLayout.CENTER);
        add(result, BorderLayout.EAST);
    }

    public void setTolerance(double filling, double variation)
    {
        this.filling = filling;
        this.variation = variation;
    }

    public void showResult(Double volume)
    {
        result.setText(volume == null ? "" : String.format("%.1f", volume));
        // Coloured only for a positive volume and a range that is not 0 ± 0. With filling 50 and
        // variation 2, 47.9 is blue, 52.1 is red, and 48 through 52 is green. Null, zero or an
        // unset range give black.
        if (volume != null && volume > 0 && (filling > 0 || variation > 0))
        {
            result.setForeground(volume < filling - variation ? Color.BLUE.brighter() : volume > filling + variation ? Color.RED : Color.GREEN.darker());
        }
        else
        {
            result.setForeground(Color.BLACK);
        }
    }
}
