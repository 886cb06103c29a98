/*
 * Colours numeric volume cells against the expected range of their row, read from TestPlan.data.
 * The view row is mapped to the model row, so sorting the table keeps each cell with its own plan
 * entry. Values below filling − variation are blue, values above filling + variation are red, and
 * values in between are green. For example, with filling 10 and variation 1, 8.5 is blue, 11.5 is
 * red and 10.5 is green.
 */
package ui.measure;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.jfree.ui.NumberCellRenderer;

import ui.TestPlan;

final class ToleranceCellRenderer extends NumberCellRenderer
{
    @Override
    public final Component getTableCellRendererComponent(JTable table, Object value, final boolean isSelected, final boolean hasFocus, int row, int column)
    {
        // setForeground below also stores the colour as the unselected one; clearing it lets the
        // base rendering start from the table's foreground for every cell.
        setForeground(null);
        Component result = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        try
        {
            if (value != null && result instanceof JLabel && value instanceof Number)
            {
                JLabel l = (JLabel)result;
                l.setHorizontalAlignment(SwingConstants.TRAILING);
                // The raw toString text replaces whatever text the base renderer set.
                l.setText(value.toString());
                l.setFont(UIManager.getFont("Label.font").deriveFont(Font.BOLD));
                l.setFont(l.getFont().deriveFont(l.getFont().getSize() + 2f));

                Double filling = TestPlan.data.get(table.convertRowIndexToModel(row)).getFilling();
                // A missing filling or variation counts as zero, so with both missing only exactly
                // 0 shows green.
                if (filling == null)
                    filling = 0.0;
                Double variation = TestPlan.data.get(table.convertRowIndexToModel(row)).getVariation();
                if (variation == null)
                    variation = 0.0;
                Double volume = (Double)value;
                l.setForeground(volume < (filling - variation) ? Color.BLUE.brighter() : volume > (filling + variation) ? Color.RED : Color.GREEN.darker());
            }
        }
        catch (Exception ex)
        {
            // Any failure while colouring is logged, and the cell keeps the base renderer's
            // output.
            FrMainMeasure.log.error("column: {}, value: {}", column, value, ex);
        }

        return result;
    }
}
