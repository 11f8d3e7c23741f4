package remote.obmevex.impl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import nn.pp.obmevex.Command;
import nn.pp.obmevex.DeviceController.Alignment;
import nn.pp.obmevex.impl.controls.ControlEvent;
import nn.pp.obmevex.impl.controls.ViewerControls;
import nn.pp.obmevex.impl.input.ViewerEvent;
import nn.pp.obmevex.impl.input.ViewerInput;
import nn.pp.obmevex.model.Callback;

/**
 * A Swing display of a live session: paints the remote screen and a message text over it, and
 * sends the user's keys and pointer to the session (through the hub's view dispatcher); keys of
 * the key map stay with the client. Key codes sent to the device are Java key codes.
 */
public abstract class DisplayBase extends JComponent implements RenderView, ControllerHost, ViewHost, CursorView,
		ViewerControls, ViewerInput {

	protected Logger logger;
	private final DispatcherHub hub;
	private Map<Integer, KeyStroke> keyMap = Collections.emptyMap();
	private String message;
	private Alignment alignment = Alignment.CENTER;
	private int padding;
	private boolean locked;
	/** Keys and the pointer reach the device only while the session window allows input. */
	private volatile boolean inputAllowed;
	private boolean shown = true;
	private int buttons;
	/** While set, the picture is scaled to fit this size (keeping its proportions). */
	private Dimension scaleTo;
	private volatile double scale = 1;
	protected final FrameRate renderedFrames = new FrameRate();

	public DisplayBase(Logger logger, DispatcherHub hub) {
		this.logger = logger;
		this.hub = hub;
		setFocusable(true);
		setFocusTraversalKeysEnabled(false);
		setBackground(Color.BLACK);
		setForeground(Color.WHITE);
		addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(KeyEvent e) {
				sendKey(e, true);
			}

			@Override
			public void keyReleased(KeyEvent e) {
				sendKey(e, false);
			}

			@Override
			public void keyTyped(KeyEvent e) {
				e.consume();
			}
		});
		MouseInput mouse = new MouseInput();
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		addMouseWheelListener(mouse);
	}

	/**
	 * A key of the key map goes to the session's listeners (ListenerSet.hotkeyPressed with the
	 * key's id) when pressed; any other key goes to the device.
	 */
	private void sendKey(KeyEvent e, boolean pressed) {
		e.consume();
		KeyStroke stroke = KeyStroke.getKeyStroke(e.getKeyCode(), e.getModifiersEx());
		for (Map.Entry<Integer, KeyStroke> hotkey : this.keyMap.entrySet()) {
			if (stroke.equals(hotkey.getValue())) {
				if (pressed) {
					this.hub.nodeDispatcher.hotkeyPressed(hotkey.getKey());
				}
				return;
			}
		}
		if (!this.locked && this.inputAllowed) {
			this.hub.viewDispatcher.sendKey(handleKey(e.getKeyCode(), e.getKeyChar(), 0, e.getModifiersEx()), pressed);
		}
	}

	private final class MouseInput implements MouseListener, MouseMotionListener, MouseWheelListener {
		@Override
		public void mousePressed(MouseEvent e) {
			requestFocusInWindow();
			buttons |= buttonMask(e);
			send(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			buttons &= ~buttonMask(e);
			send(e);
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			send(e);
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			send(e);
		}

		@Override
		public void mouseWheelMoved(MouseWheelEvent e) {
			if (!locked && inputAllowed) {
				hub.viewDispatcher.sendWheel(e.getWheelRotation());
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {
		}

		@Override
		public void mouseEntered(MouseEvent e) {
		}

		@Override
		public void mouseExited(MouseEvent e) {
		}

		private void send(MouseEvent e) {
			if (!locked && inputAllowed) {
				hub.viewDispatcher.sendPointer((int) (e.getX() / scale), (int) (e.getY() / scale), buttons);
			}
		}
	}

	/** RFB button mask: 1 left, 2 middle, 4 right. */
	private static int buttonMask(MouseEvent e) {
		if (SwingUtilities.isLeftMouseButton(e)) {
			return 1;
		} else if (SwingUtilities.isMiddleMouseButton(e)) {
			return 2;
		}
		return SwingUtilities.isRightMouseButton(e) ? 4 : 0;
	}

	/** The current screen image, or null when there is nothing new to paint. */
	protected abstract Image getScreenshot();

	/** Called after each paint. */
	protected abstract void stopCapture();

	protected final void repaintRegion(int x, int y, int width, int height) {
		repaint(x, y, width, height);
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (isOpaque()) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		Image image = getScreenshot();
		if (image != null && this.shown) {
			int w = image.getWidth(null);
			int h = image.getHeight(null);
			double factor = fitScale(w, h);
			g.drawImage(image, 0, 0, (int) (w * factor), (int) (h * factor), null);
			this.renderedFrames.count();
		}
		stopCapture();
		String text = this.message;
		if (text != null) {
			g.setColor(getForeground());
			int width = g.getFontMetrics().stringWidth(text);
			int x = this.alignment == Alignment.LEFT ? this.padding
					: this.alignment == Alignment.RIGHT ? getWidth() - width - this.padding : (getWidth() - width) / 2;
			g.drawString(text, x, getHeight() / 2);
		}
	}

	/**
	 * The factor a picture of the given size is drawn with (it fits the scaling size, else 1);
	 * the pointer is sent divided by it.
	 */
	protected final double fitScale(int w, int h) {
		Dimension fit = this.scaleTo;
		this.scale = fit != null && w > 0 && h > 0 ? Math.min((double) fit.width / w, (double) fit.height / h) : 1;
		return this.scale;
	}

	// RenderView

	/**
	 * A max size scales the picture to fit it; null shows it at its own size. Without allowed,
	 * no key or pointer event is sent.
	 */
	@Override
	public void configureInput(boolean localInput, boolean allowed, Dimension maxSize) {
		this.inputAllowed = allowed;
		this.scaleTo = maxSize;
		setMaxSize(maxSize);
		repaint();
	}

	@Override
	public void setMaxSize(Dimension size) {
		setMaximumSize(size);
	}

	@Override
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	@Override
	public void setShown(boolean shown) {
		this.shown = shown;
		repaint();
	}

	@Override
	public void setOpacityLevel(int level) {
		setOpaque(level > 0);
	}

	@Override
	public void setTextFont(Font font) {
		setFont(font);
	}

	@Override
	public void setText(String text) {
		this.message = text;
		repaint();
	}

	/** The renderer's name. */
	@Override
	public String getRendererName() {
		return "Java2D";
	}

	@Override
	public void setTextAlignment(Alignment align) {
		this.alignment = align;
	}

	@Override
	public void setTextPadding(int padding) {
		this.padding = padding;
	}

	/** The frames painted in the last second. */
	@Override
	public int getFrameRate() {
		return this.renderedFrames.perSecond();
	}

	@Override
	public void loadSetting(String id, String value) {
	}

	@Override
	public ReadWriteLock getLock() {
		return null;
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public void setScreenshotProvider(ScreenshotProvider provider) {
	}

	@Override
	public BufferedImage getImage() {
		BufferedImage image = new BufferedImage(Math.max(getWidth(), 1), Math.max(getHeight(), 1),
				BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		paint(g);
		g.dispose();
		return image;
	}

	@Override
	public void hide() {
		this.message = null;
		repaint();
	}

	@Override
	public void showMessage(String msg, int timeout, boolean buffering) {
		setText(msg);
	}

	@Override
	public void setSize(Dimension size) {
		setPreferredSize(new Dimension(size));
		revalidate();
		repaint();
	}

	@Override
	public void dispose() {
	}

	@Override
	public void setSuspended(boolean suspended) {
	}

	@Override
	public void setCallback(Callback callback) {
	}

	// ControllerHost, ViewHost

	@Override
	public void processControlEvent(ControlEvent w) {
	}

	@Override
	public ViewerControls getViewerControls() {
		return this;
	}

	@Override
	public void processViewerEvent(ViewerEvent w) {
	}

	@Override
	public ViewerInput getViewerInput() {
		return this;
	}

	// ViewerControls

	@Override
	public void setKeyMap(Map<Integer, KeyStroke> keyMap) {
		this.keyMap = keyMap != null ? keyMap : Collections.<Integer, KeyStroke>emptyMap();
	}

	@Override
	public void setLocale(Locale locale) {
		super.setLocale(locale);
	}

	/**
	 * Presses the command's modifiers and keys in order, then releases the modifiers still down.
	 */
	@Override
	public void setCommand(Command command, boolean enabled) {
		if (!enabled) {
			return;
		}
		Deque<Integer> modifiers = new ArrayDeque<Integer>();
		for (Command.Entry entry : command.getEntries()) {
			if (entry.isModifier()) {
				int key = modifierKey(entry.getKeyCode());
				this.hub.viewDispatcher.sendKey(key, entry.isPressed());
				if (entry.isPressed()) {
					modifiers.push(key);
				} else {
					modifiers.remove(key);
				}
			} else {
				this.hub.viewDispatcher.sendKey(entry.getKeyCode(), entry.isPressed());
			}
		}
		while (!modifiers.isEmpty()) {
			this.hub.viewDispatcher.sendKey(modifiers.pop(), false);
		}
	}

	/** The key of a modifier, given as its InputEvent down mask. */
	private static int modifierKey(int mask) {
		if ((mask & InputEvent.CTRL_DOWN_MASK) != 0) {
			return KeyEvent.VK_CONTROL;
		} else if ((mask & InputEvent.ALT_DOWN_MASK) != 0) {
			return KeyEvent.VK_ALT;
		} else if ((mask & InputEvent.ALT_GRAPH_DOWN_MASK) != 0) {
			return KeyEvent.VK_ALT_GRAPH;
		} else if ((mask & InputEvent.META_DOWN_MASK) != 0) {
			return KeyEvent.VK_WINDOWS;
		}
		return KeyEvent.VK_SHIFT;
	}

	@Override
	public void setVncMode(boolean vnc) {
	}

	@Override
	public int handleKey(int javaKey, char keyChar, int scanCode, int modifiers) {
		return javaKey;
	}

	// ViewerInput

	@Override
	public void sendPointer(int index) {
		this.hub.viewDispatcher.sendPointer(getMousePosition() != null ? getMousePosition().x : 0,
				getMousePosition() != null ? getMousePosition().y : 0, 1 << (index - 1));
		this.hub.viewDispatcher.sendPointer(getMousePosition() != null ? getMousePosition().x : 0,
				getMousePosition() != null ? getMousePosition().y : 0, 0);
	}

	@Override
	public void sendRefresh() {
		this.hub.viewDispatcher.sendRefresh();
	}

	@Override
	public boolean isReadOnly() {
		return this.locked;
	}
}
