/*
 * Ends the program with exit status 0 when a window it listens to starts closing.
 */
package c2i;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ExitOnCloseListener extends WindowAdapter {
	@Override
	public final void windowClosing(WindowEvent e) {
		System.exit(0);
	}
}
