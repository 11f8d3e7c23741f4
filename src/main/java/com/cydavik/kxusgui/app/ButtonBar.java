package com.cydavik.kxusgui.app;

/**
 * A row of buttons that reports clicks to an {@link EventHandler}.
 */
public final class ButtonBar {
	private ButtonBar() {
	}

	/**
	 * Receives the clicks of a button bar; both hooks do nothing until overridden.
	 */
	public abstract static class EventHandler {
		/**
		 * A button was clicked; index is its position in the bar.
		 */
		public void onButton(int index) {
		}

		/**
		 * A click that is not tied to one button.
		 */
		public void onClick() {
		}
	}
}
