package ui.measure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.BenchStandIn;
import testsupport.TestBench;
import ui.TestPlan;

class FrMainMeasureTest
{
    private BenchStandIn bench;
    private FrMainMeasure window;

    @BeforeEach
    void setUp() throws Exception
    {
        TestBench.freshDatabase();
        String[] pty = TestBench.ptyPair("measure");
        bench = new BenchStandIn(pty[1], 1);
        bench.start();
        TestBench.setSetting("BENCH_PORT", pty[0]);
        window = onEdt(() -> FrMainMeasure.open("SOL-04701D"));
        assertNotNull(window);
    }

    @AfterEach
    void tearDown() throws Exception
    {
        // window stays null if setUp failed before or while opening, and then there is nothing to
        // dispose.
        if (window != null)
        {
            onEdt(() ->
            {
                window.dispose();
                return null;
            });
        }
        bench.close();
    }

    @Test
    void measuresTickedPositionsTwoAndSix() throws Exception
    {
        onEdt(() ->
        {
            for (int i = 0; i < FrMainMeasure.POSITIONS; i++)
            {
                // Boxes are 0-based, so indexes 1 and 5 tick positions 2 and 6.
                window.boxes[i].setSelected(i == 1 || i == 5);
            }
            window.table.setRowSelectionInterval(1, 1);
            window.startButton.doClick();
            return null;
        });
        // Read after onEdt has returned, so the click's handler has already run.
        MeasureWorker worker = window.worker;
        assertNotNull(worker);

        // done() shows its message, then enables Start again; no second message follows.
        String message = TestBench.closeMessage(90_000);
        // Waits up to 50 × 100 ms, about 5 s, for Start to be enabled again, asking the button on
        // the event thread each time.
        for (int i = 0; i < 50 && !onEdt(window.startButton::isEnabled); i++)
        {
            Thread.sleep(100);
        }

        assertTrue(worker.isDone(), "the run did not end");
        assertEquals("", worker.errors.toString());
        assertTrue(message.contains("успешно"), message);
        for (Window w : Window.getWindows())
        {
            // A message would be a showing JDialog, so none may be left once the first has been
            // closed.
            assertFalse(w instanceof JDialog && w.isShowing(), "a second message");
        }
        TestPlan plan = TestPlan.data.get(1);
        for (int p = 1; p <= 8; p++)
        {
            if (p == 2 || p == 6)
            {
                assertNotNull(plan.getResult(p), "position " + p);
                // The bounds are exclusive: a ticked position passes only with a result strictly
                // between 30 and 70.
                assertTrue(plan.getResult(p) > 30 && plan.getResult(p) < 70, "position " + p + ": " + plan.getResult(p));
            }
            else
            {
                assertNull(plan.getResult(p), "position " + p);
            }
        }
    }

    @Test
    void colorsResultsOfSortedRow() throws Exception
    {
        // VE, model row 1: 45 ± 5.
        TestPlan plan = TestPlan.data.get(1);
        plan.setResult(1, 30.0);
        plan.setResult(2, 45.0);
        plan.setResult(3, 60.0);
        int view = onEdt(() ->
        {
            window.model.fireTableDataChanged();
            // Sorting on column 0 moves model row 1 to another view row, which the next assertion
            // checks, so the colours below are read for a row whose view and model indexes differ.
            window.table.getRowSorter().setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.ASCENDING)));
            return window.table.convertRowIndexToView(1);
        });
        assertNotEquals(1, view);
        Color[] colors = onEdt(() ->
        {
            Color[] c = new Color[3];
            for (int i = 0; i < 3; i++)
            {
                // Columns 5, 6 and 7 are read for the results set on positions 1, 2 and 3.
                int column = 5 + i;
                Component cell = window.table.prepareRenderer(window.table.getCellRenderer(view, column), view, column);
                c[i] = cell.getForeground();
            }
            return c;
        });
        // 30, below the range, gives brighter blue; 45, inside it, gives darker green; 60, above
        // it, gives red.
        assertEquals(Color.BLUE.brighter(), colors[0]);
        assertEquals(Color.GREEN.darker(), colors[1]);
        assertEquals(Color.RED, colors[2]);
    }

    private static <T> T onEdt(Callable<T> task) throws Exception
    {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        // The task's exception is caught on the event thread and rethrown here unchanged, rather
        // than arriving wrapped in the InvocationTargetException that invokeAndWait would throw.
        SwingUtilities.invokeAndWait(() ->
        {
            try
            {
                result.set(task.call());
            }
            catch (Exception ex)
            {
                failure.set(ex);
            }
        });
        if (failure.get() != null)
        {
            throw failure.get();
        }
        return result.get();
    }
}
