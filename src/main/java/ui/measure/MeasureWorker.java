/*
 * Runs a test over the enabled positions on a background thread, driving the device through
 * DeviceController and showing progress in the ProgressRow bars. Positions are handled one at a
 * time, in order. For each one it stops any running operation, closes the valves and measures a
 * starting level, draining first if that level is too high. It then opens one valve and samples
 * level and flow for up to 50 seconds, and takes a final reading. Each computed volume is written
 * to TestPlan slot position + 1 and shown in the row. A failure appends text to errors, which the
 * position, retry, pause and sampling loops check so the run winds down; done then reports that
 * text or success and re-enables the button.
 */
package ui.measure;

import device.DeviceController;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ui.TestPlan;
import ui.Rounder;

public class MeasureWorker extends SwingWorker<Object, Object>
{
    private final static Logger log = LoggerFactory.getLogger(MeasureWorker.class);

    private final DeviceController controller;
    private final TestPlan plan;
    /**
     * Indexed like rows; only positions whose flag is true are reset, measured and cleared in
     * done.
     */
    private final boolean[] enabled;
    private final ProgressRow[] rows;
    private final JButton button;
    private final AbstractTableModel model;
    private final int factor;

    /**
     * Shared abort signal and error report: any non-empty content stops further work, and the
     * whole text is shown in one dialog by done.
     */
    final StringBuilder errors = new StringBuilder();
    /**
     * Baseline for the current position, taken before the valve opens and possibly retaken after
     * draining; each volume is computed from the level rise above it.
     */
    private double startLevel;

    public MeasureWorker(DeviceController controller, TestPlan plan, int factor, boolean[] enabled, ProgressRow[] rows, JButton button, AbstractTableModel model)
    {
        super();

        this.controller = controller;
        this.plan = plan;
        this.rows = rows;
        this.button = button;
        this.model = model;
        this.enabled = enabled;
        this.factor = factor;

        // Every row is reset here, enabled or not, so results from an earlier run never stay on
        // screen.
        for (ProgressRow r : rows)
        {
            r.bar.setValue(0);
            r.bar.setIndeterminate(false);
            r.bar.setString("...");
            r.showResult(0.0);
            r.setTolerance(0.0, 0.0);
        }
    }

    @Override
    protected Object doInBackground()
    {
        try
        {
            button.setEnabled(false);

            // Waits until the controller reports it is idle before anything else is sent to it.
            stopOperation();
            if (errors.length() == 0)
            {
                if (errors.length() == 0)
                {
                    stopOperation();

                    // Clears all enabled rows up front, so positions that are not reached because
                    // of an error show no stale value.
                    for (int i = 0; i < enabled.length; i++)
                    {
                        if (enabled[i])
                        {
                            rows[i].showResult(0.0);
                            rows[i].bar.setValue(0);
                            rows[i].bar.setString("");
                            rows[i].setForeground(Color.BLACK);
                        }
                    }

                    for (int position = 0; position < enabled.length; position++)
                    {
                        // Once errors is non-empty, the remaining positions are skipped, but the
                        // loop still runs to its end.
                        if (errors.length() == 0 && enabled[position])
                        {
                            stopOperation();

                            rows[position].bar.setString("Подготовка");

                            // Resets this position and the enabled ones after it; the results of
                            // earlier positions are kept.
                            for (int i = 0; i < enabled.length; i++)
                            {
                                if (enabled[i] && i >= position)
                                {
                                    rows[i].showResult(0.0);
                                    rows[i].bar.setValue(0);
                                    rows[i].bar.setString("...");
                                    rows[i].setForeground(Color.BLACK);
                                }
                            }

                            double filling = plan.getFilling();
                            final double variation = plan.getVariation();

                            rows[position].setTolerance(filling, variation);
                            rows[position].bar.setValue(100);
                            rows[position].bar.setIndeterminate(true);

                            // Valves are shut before the starting level is measured, so the
                            // baseline is read with no valve open.
                            closeValves();

                            boolean needDrain = true;
                            // Normally runs once, because the end of the body clears needDrain; a
                            // second pass happens only through the continue taken with a new
                            // filling after an overfill.
                            while (needDrain && errors.length() == 0)
                            {
                                log.info("{}", "Начальный замер уровня жидкости!");

                                if (errors.length() != 0)
                                {
                                    plan.setResult(position + 1, null);
                                    break;
                                }

                                if (!controller.measureLevel())
                                {
                                    errors.append("Произошла ошибка вовремя замера уровня жидкости!");
                                    plan.setResult(position + 1, null);
                                    break;
                                }

                                // The baseline comes from controller.level, which measureLevel
                                // fills; the sampling loop reads currentLevel instead.
                                startLevel = controller.level;

                                // слив избыточной жидксти
                                if (startLevel > 200 || (filling >= 200 && startLevel > 100))
                                {
                                    log.info("{}", "Необходим слив жидкости жидкости!");

                                    stopOperation();
                                    rows[position].bar.setString("Подготовка");
                                    rows[position].bar.setValue(0);
                                    rows[position].bar.setIndeterminate(true);

                                    if (!controller.runPreparation())
                                    {
                                        errors.append("Произошла ошибка во время подготовки!");
                                        plan.setResult(position + 1, null);
                                        break;
                                    }

                                    // A fixed 5-second wait after draining, polled every 20 ms, so
                                    // a new error cuts it short.
                                    final long finish_pause = System.currentTimeMillis() + 1000 * 5;


                                    do
                                    {
                                        log.trace("Pause After Draining {}  - Слив ",   finish_pause - System.currentTimeMillis());
                                        pause(20);
                                    }
                                    while (finish_pause > System.currentTimeMillis() && errors.length() == 0);

                                    // повторное измерение
                                    log.info("{}", "Повторный замер уровня жидкости!");

                                    if (!controller.measureLevel())
                                    {
                                        errors.append("Произошла ошибка вовремя повторного замера уровня жидкости!");
                                        plan.setResult(position + 1, null);
                                        break;
                                    }

                                    startLevel = controller.level;
                                }

                                // Five sensor reads 20 ms apart; their values are only logged and
                                // leave startLevel unchanged.
                                for (int k = 0; k < 5; k++)
                                {
                                    controller.readSensors();
                                    log.debug("Начальный замер № {} - результат - {}", k, controller.level);
                                    pause(20);
                                }

                                rows[position].setForeground(Color.BLACK);
                                rows[position].bar.setIndeterminate(true);
                                rows[position].bar.setValue(100);
                                rows[position].bar.setString(plan.getName());

                                // The deadline is fixed before the valve opens, so the time spent
                                // in selectValve counts toward the 50 seconds.
                                final long finish_time = (1000 * 50) + System.currentTimeMillis();
                                log.info("{}", finish_time - System.currentTimeMillis());

                                // plan.isOutlet() picks the right-hand valve of the pair; the bit
                                // layout is in selectValve.
                                if (selectValve(position, plan.isOutlet()))
                                {
                                    while (errors.length() == 0 && finish_time > System.currentTimeMillis())
                                    {
                                        log.info("{}", finish_time - System.currentTimeMillis());

                                        if (errors.length() != 0)
                                            break;

                                        // A failed read is only logged: the loop keeps sampling
                                        // until the deadline, an early stop or an error.
                                        if (!controller.readSensors())
                                        {
                                            log.error("{}", "Произошла ошибка вовремя замера уровня жидкости!");
                                        }
                                        else
                                        {
                                            double level = controller.currentLevel - startLevel;
                                            double flowRate = controller.flowRate;
                                            log.info("Уровень жидкости: начальный {}, текущий {}, разница {}", startLevel, controller.currentLevel, level);

                                            // Flow rate scaled by factor and divided by 60; for
                                            // example, flowRate 30 and factor 2 give q = 1.0.
                                            double q = (flowRate * factor) / 60.0;
                                            
                                            // Skips the update when the level has not risen yet or
                                            // there is no flow, which also keeps the division from
                                            // using a zero q. With level 80 and q 1.0, v = 80 /
                                            // 1.0 × 1000 / 40 = 2000.0.
                                            if (level >= 0.0 && q > 0.0)
                                            {
                                                double v = Rounder.round(((level / q) * 1000.0) / 40.0, 1);
                                                plan.setResult(position + 1, v);
                                                model.fireTableDataChanged();
                                                rows[position].showResult(v);
                                             }

                                            rows[position].bar.setIndeterminate(true);

                                            // Stops early on a large rise. Level 440 gives 11 > 10
                                            // and stops at once; level 200 gives 5, which stops
                                            // only if flowRate is above 15.
                                            if ((level / 40.0) > 10.0 || ((level / 40.0) > 4.0 && flowRate > 15.0))
                                            {
                                                break;
                                            }
                                        }
                                        
                                        if (errors.length() != 0)
                                            break;
                                        
                                        pause(250);
                                    }

                                    // An empty errors here means the loop ended on time or through
                                    // the early stop; otherwise the else branch clears the result.
                                    if (errors.length() == 0)
                                    {
                                        log.info("{}", "Окончательный замер уровня жидкости!");

                                        closeValves();

                                        final long finish_pause = System.currentTimeMillis() + 1000 * 5;

                                        do
                                        {
                                            log.trace("Pause After  End Test {} - Окончательный замер уровня жидкости ", finish_pause - System.currentTimeMillis());
                                            pause(20);
                                        }
                                        while (errors.length() == 0 && finish_pause > System.currentTimeMillis());

                                        // With short-circuit evaluation, measureLevel runs only if
                                        // readSensors succeeds; either failure ends the retry loop
                                        // for this position.
                                        if (!controller.readSensors() || !controller.measureLevel())
                                        {
                                            errors.append("Произошла ошибка вовремя окончательного замера уровня жидкости!");
                                            plan.setResult(position + 1, null);
                                            break;
                                        }

                                        // The final volume uses controller.level from
                                        // measureLevel, while the log line prints currentLevel.
                                        double level = controller.level - startLevel;
                                        double flowRate = controller.flowRate;
                                        double q = (flowRate * factor) / 60.0;
                                        log.info("Уровень жидкости: начальный {}, текущий {}, разница {}", startLevel, controller.currentLevel, level);

                                        if (level >= 0.0 && q > 0.0)
                                        {
                                            double v = Rounder.round(((level / q) * 1000.0) / 40.0, 1);
                                            plan.setResult(position + 1, v);
                                            model.fireTableDataChanged();
                                            rows[position].showResult(v);
                                        }

                                        // проверка на превышение объема
                                        if (controller.currentLevel > 1000.0)
                                        {
                                            // Above 1000 the run repeats only if a filling with a
                                            // lower cycle count is found. Otherwise needDrain is
                                            // cleared and the loop ends.
                                            log.warn("Требуется повторное тестирование!");

                                            // подбор следующего значения заполнения из другого диапазона
                                            double d = filling;

                                            // The search only moves when the filling's cycle count
                                            // is above 10. Otherwise d stays equal to filling and
                                            // no retry follows.
                                            while (errors.length() == 0 && DeviceController.cyclesFor(d) == DeviceController.cyclesFor(filling) && DeviceController.cyclesFor(d) > 10)
                                            {
                                                d += 1;
                                            }

                                            // Retrying with the lower-cycle filling repeats the
                                            // whole drain, sample and final sequence for the same
                                            // position.
                                            if (errors.length() == 0 && DeviceController.cyclesFor(d) < DeviceController.cyclesFor(filling))
                                            {
                                                filling = d;
                                                needDrain = true;
                                                continue;
                                            }

                                            needDrain = false;
                                            continue;
                                        }
                                    }
                                    else
                                    {
                                        // An error during sampling discards this position's result
                                        // and leaves the retry loop.
                                        plan.setResult(position + 1, null);
                                        break;
                                    }
                                }
                                else
                                {
                                    // When the valve cannot be selected, errors is set and the
                                    // plan result stays as it was.
                                    errors.append("Не удалось указать позицию форсунки!");
                                    break;
                                }

                                needDrain = false;
                            }

                            // Stops the animation and fills the bar, whether or not a result was
                            // produced.
                            if (rows[position].isEnabled())
                            {
                                rows[position].bar.setIndeterminate(false);

                                rows[position].bar.setValue(100);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            log.error("", ex);
            errors.append("Непредвиденная ошибка интерфейса!");
        }
        finally
        {
            closeValves();
        }

        return null;
    }

    @Override
    protected void done()
    {
        // Runs on the event dispatch thread after doInBackground returns; only enabled rows had
        // their bars put into indeterminate mode.
        for (int i = 0; i < enabled.length; i++)
        {
            if (enabled[i])
            {
                rows[i].bar.setIndeterminate(false);
            }
        }

        if (errors.length() > 0)
        {
            JOptionPane.showMessageDialog(null,
                                          String.format("<html><center><b>%s</b></center></html>", errors.toString()),
                                          "Тестирование форсунок!",
                                          JOptionPane.ERROR_MESSAGE);
        }
        else
        {
            JOptionPane.showMessageDialog(null,
                                          String.format("<html><center><b>%s</b></center></html>", "Тестирование завершено успешно, проверте результаты!"),
                                          "Тестирование форсунок!",
                                          JOptionPane.INFORMATION_MESSAGE);
        }

        button.setEnabled(true);
        log.warn("DONE");
        super.done();
    }

    //<editor-fold defaultstate="collapsed" desc="Вспомогательные функции">
    private boolean selectValve(int position, boolean right)
    {
        // One bit per valve. Position p uses index 2(p mod 4) for the left valve and 2(p mod 4) + 1
        // for the right one.
        int[] valveBits = new int[]
         {
                  1, 2,
                  4, 8,
                 16, 32,
                 64,128
         };

        // Positions 0–3 set bits in the second argument of selectValves, and later positions in
        // the first. For example, position 5 on the right side gives index ((5 & 3) << 1) + 1 = 3,
        // which is bit 8 in the first argument.
        if (position <= 3)
        {
            return controller.selectValves(0, valveBits[(position << 1) + (right ? 1 : 0)]);
        }
        else
        {
            // position & 3 keeps the index within 0–7, so positions above 7 reuse the same bits as
            // 4–7.
            return controller.selectValves(valveBits[((position & 3) << 1) + (right ? 1 : 0)], 0);
        }
    }

    private void pause(int timeout)
    {
        try
        {
            // After an error, pause returns without sleeping, so the waiting loops finish quickly.
            if (errors.length() == 0)
            {
                Thread.sleep(timeout);
            }
        }
        catch (InterruptedException ex)
        {
        }
    }

    private void stopOperation()
    {
        // Sets the stop flag again every 20 ms until the controller clears busy; it returns at
        // once if the controller is already idle.
        while (controller.busy)
        {
            controller.setStop(true);
            pause(20);
        }
    }

    private boolean closeValves()
    {
        // Passing zero in both arguments selects no valve.
        return controller.selectValves(0, 0);
    }
    //</editor-fold>
}
