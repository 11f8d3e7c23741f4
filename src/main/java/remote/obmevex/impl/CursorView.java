package remote.obmevex.impl;

/**
 * A view that shows a mouse cursor of its own.
 */
public interface CursorView {
	public void setCursor(java.awt.Cursor cursor);
}
