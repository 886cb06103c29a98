package ui.measure;

import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The measuring bench's main window.
 */
public class FrMainMeasure extends JFrame
{
    static final Logger log = LoggerFactory.getLogger(FrMainMeasure.class);
}
