/*
 * Turns Ctrl plus line-by-line wheel scrolling into a text size change on the console and passes
 * every other wheel event to the scroll pane's own listeners.
 */
package archive;

import java.awt.Event;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

final class MouseWheelHandler implements MouseWheelListener {

	private final Console console;

	MouseWheelHandler(final Console console) {
		super();
		this.console = console;
	}

	public final void mouseWheelMoved(final MouseWheelEvent e) {

		//
		// CTRL+MWHEEL => zoom in / out
		//
		if (((e.getModifiers() & Event.CTRL_MASK) == Event.CTRL_MASK) && (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL)) {

			final int wheel = e.getWheelRotation();
			final int currentSize = this.console.getTextSize();

			// Wheel rotation is negative when turned away from the user, so at size 12 one notch
			// up gives 11 and one notch down gives 13.
			this.console.setTextSize(currentSize + wheel);

			e.consume();
		}

		//
		// send to default listeners
		//
		if (!e.isConsumed()) {
			final MouseWheelListener[] listeners = this.console.scrollPane.getMouseWheelListeners();
			if (listeners != null) {
				for (int i = 0; i < listeners.length; i++) {
					listeners[i].mouseWheelMoved(e);
					if (e.isConsumed())
						break;
				}
			}
		}
	}

}
