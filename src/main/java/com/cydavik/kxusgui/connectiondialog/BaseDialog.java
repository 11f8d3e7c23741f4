package com.cydavik.kxusgui.connectiondialog;

import com.cydavik.kxusgui.KxUserStationClient;
import com.cydavik.kxusgui.app.layout.IconLoader;
import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.app.widgets.ImageButton;
import com.cydavik.kxusgui.res.ResourceLoader;
import nn.pp.text.Localization;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Base class for SWT modal dialogs.
 */
public abstract class BaseDialog extends Dialog {
	/**
	 * Generic buttons that map to their respective default actions.
	 */
	public enum ButtonType {OK, CANCEL, APPLY, YES, NO, CLOSE, SAVE, USER1, USER2, USER3, USER4}

	/**
	 * Pairs an SWT event type with its listener so that addListener can queue listeners before
	 * open() creates the shell.
	 */
	final class ListenerEntry {
		public int eventType;
		public Listener listener;
		public ListenerEntry(int eventType, Listener listener) {
			this.eventType = eventType;
			this.listener = listener;
		}
	}

	/**
	 * Hidden parent shell allocated when no parent was given.
	 *
	 * If set, the dialog is centered to the primary screen.
	 */
	private Shell hiddenParent;

	protected Shell shell;

	protected Display display;

	private Composite buttonBar;

	/**
	 * These buttons handle their respective actions by default.
	 */
	protected Button okButton, cancelButton, applyButton, yesButton, noButton, closeButton;

	private final String iconPath;

	private final EnumSet<ButtonType> buttons;

	protected final boolean closable, modal;

	private ButtonType result = null;

	private final List<ListenerEntry> listeners = new ArrayList<>();

	private boolean closing = false;

	/**
	 * Keeps track of open dialogs relative to their shells.
	 */
	private static HashMap<Shell, Stack<BaseDialog>> openDialogs = new LinkedHashMap<>();

	/**
	 * Closes all dialogs opened on the given shell, including their own child dialogs.
	 */
	public static void closeDialogsOf(Shell shell) {
		// Children are closed before their parent dialog. Each is closed with closing=true, so its
		// waitForClose does not call cancel() and its open() returns null.
		if (shell == null)
			return;
		final Stack<BaseDialog> dialogs = openDialogs.get(shell);
		if (dialogs == null)
			return;
		while (!dialogs.isEmpty()) {
			// Popping before closing means the dialog's dispose listener finds it already gone,
			// and the loop ends once the stack is empty.
			final BaseDialog dialog = dialogs.pop();
			closeDialogsOf(dialog.shell);
			dialog.closeNow(true);
		}
	}

	/**
	 * Dialog constructor.
	 *
	 * @param parent      Parent shell of this dialog. If null, allocates a hidden parent and centers this dialog to the primary screen.
	 * @param title       Dialog title.
	 * @param iconPath    Path of the icon resource.
	 * @param buttons     The buttons that are to be generated.
	 * @param modal   Whether the dialog is primary modal.
	 * @param closable    Whether to show the top bar buttons.
	 */
	public BaseDialog(Shell parent, String title, String iconPath, EnumSet<ButtonType> buttons, boolean modal, boolean closable) {
		// SWT's Dialog rejects a null parent, so a hidden shell is substituted. getParent() is
		// therefore never null after construction.
		super(parent == null ? createHiddenShell() : parent);
		// If the shell was null before create*Shell(), then
		// it is still hidden and the dialog must center to the primary screen.
		if (parent == null) {
			// This is remembered so that the dispose listener also disposes the hidden shell and
			// open() centers on the primary monitor instead.
			this.hiddenParent = getParent();
		}
		this.iconPath = iconPath;
		this.buttons = buttons;
		this.modal = modal;
		this.closable = closable;
		setText(title);
	}

	private static Shell createHiddenShell() {
		final Shell parent = new Shell(KxUserStationClient.getDisplay());
		// A 1x1 shell that is never shown; it only serves as an owner.
		parent.setSize(1, 1);
		parent.setVisible(false);
		return parent;
	}

	/**
	 * Dialog constructor.
	 *
	 * @param parent      Parent shell of this dialog. If null, allocates a hidden parent and centers this dialog to the primary screen.
	 * @param title       Dialog title.
	 * @param iconPath    Path of the icon resource.
	 * @param buttons     The buttons that are to be generated.
	 * @param modal   Whether the dialog is primary modal.
	 */
	public BaseDialog(Shell parent, String title, String iconPath, EnumSet<ButtonType> buttons, boolean modal) {
		this(parent, title, iconPath, buttons, modal, true);
	}

	/**
	 * Dialog constructor.
	 *
	 * @param parent      Parent shell of this dialog. If null, centers this dialog to the primary screen.
	 * @param title       Dialog title.
	 * @param iconPath    Path of the icon resource.
	 * @param buttons     The buttons that are to be generated.
	 */
	public BaseDialog(Shell parent, String title, String iconPath, EnumSet<ButtonType> buttons) {
		this(parent, title, iconPath, buttons, true, true);
	}

	/**
	 * Dialog constructor.
	 *
	 * @param parent      Parent shell of this dialog. If null, centers this dialog to the primary screen.
	 * @param title       Dialog title.
	 * @param buttons     The buttons that are to be generated.
	 */
	public BaseDialog(Shell parent, String title, EnumSet<ButtonType> buttons) {
		this(parent, title, null, buttons, true, true);
	}

	/**
	 * Dialog constructor.
	 *
	 * Uses an empty title and a default 'OK' button.
	 */
	public BaseDialog() {
		this(null, "", null, OK_ONLY, true, true);
	}

	public final class ButtonSpec {
		private final String label, iconPath;
		private final Runnable action;
		/**
		 * Receives the created button.
		 */
		private final Consumer<Button> configurer;

		public ButtonSpec(final String label, final String iconPath, final Runnable action, final Consumer<Button> configurer) {
			this.label = label;
			this.iconPath = iconPath;
			this.action = action;
			this.configurer = configurer;
		}

		public ButtonSpec(final String label, final String iconPath, final Runnable action) {
			this(label, iconPath, action, null);
		}

		public final void createIn(final Composite parent) {
			final ImageButton button = new ImageButton(parent);
			button.setText(label);
			button.setImageKey(iconPath);
			// Labels longer than 10 characters get a 180 px wide button, others 90 px; the height
			// is always 32. For example, "Cancel" (6) gets 90.
			button.setLayoutData(new RowData(label.length() > 10 ? 180 : 90, 32));
			if (action != null) {
				button.addSelectionListener(UiUtils.selectionListener(o -> action.run()));
			}
			if (configurer != null) {
				// Runs after the widget exists, so the subclass-visible field (okButton etc.) is
				// set by the time createButtonBar returns.
				configurer.accept(button);
			}
		}
	}

	/**
	 * Common button sets.
	 */
	public static EnumSet<ButtonType> NO_BUTTONS = EnumSet.noneOf(ButtonType.class);

	public static EnumSet<ButtonType> OK_ONLY = EnumSet.of(ButtonType.OK);

	public static EnumSet<ButtonType> OK_CANCEL = EnumSet.of(ButtonType.OK, ButtonType.CANCEL);

	public static EnumSet<ButtonType> OK_CANCEL_APPLY = EnumSet.of(ButtonType.OK, ButtonType.CANCEL, ButtonType.APPLY);

	public static EnumSet<ButtonType> YES_NO = EnumSet.of(ButtonType.YES, ButtonType.NO);

	public static EnumSet<ButtonType> CLOSE_ONLY = EnumSet.of(ButtonType.CLOSE);

	public static EnumSet<ButtonType> SAVE_CANCEL = EnumSet.of(ButtonType.SAVE, ButtonType.CANCEL);

	public static EnumSet<ButtonType> DEFAULT_STYLE = EnumSet.of(ButtonType.OK, ButtonType.CLOSE);

	/**
	 * Insertion order fixes the on-screen order: OK, SAVE, CANCEL, APPLY, YES, NO, CLOSE, USER1 to
	 * USER4. This initializer runs during BaseDialog construction, so overrides of buttonLabel and
	 * buttonIcon run before subclass fields are initialized.
	 */
	private HashMap<ButtonType, ButtonSpec> buttonSpecs = new LinkedHashMap<ButtonType, ButtonSpec>() {{
		put(ButtonType.OK,
			new ButtonSpec(Localization.translate("OK"), "icon_ok.png",
						   () -> ok(),
						   b -> okButton = b));
		// SAVE shares ok() and the okButton field with OK.
		put(ButtonType.SAVE,
			new ButtonSpec(Localization.translate("Save"), IconLoader.SAVE_ICON,
					() -> ok(),
					b -> okButton = b));

		put(ButtonType.CANCEL,
			new ButtonSpec(Localization.translate("Cancel"), IconLoader.CANCEL_ICON,
					() -> cancel(),
					b -> cancelButton = b));


		put(ButtonType.APPLY,
			new ButtonSpec(Localization.translate("Apply"), "icon_apply.png",
					() -> apply(),
					b -> applyButton = b));

		put(ButtonType.YES,
			new ButtonSpec(Localization.translate("Yes"), IconLoader.YES_ICON,
					() -> closeWith(ButtonType.YES),
					b -> yesButton = b));

		put(ButtonType.NO,
			new ButtonSpec(Localization.translate("No"),IconLoader.NO_ICON,
					() -> closeWith(ButtonType.NO),
					b -> noButton = b));

		put(ButtonType.CLOSE,
			new ButtonSpec(Localization.translate("Close"), IconLoader.CLOSE_ICON,
					() -> closeWith(ButtonType.CLOSE),
					b -> closeButton = b));

		for (final ButtonType b : new ButtonType[] {
			     ButtonType.USER1, ButtonType.USER2, ButtonType.USER3,
				 ButtonType.USER4}) {
			// The buttonIcon result is used as the icon path of the user button.
			put(b,
				new ButtonSpec(buttonLabel(b), buttonIcon(b),
							   () -> closeWith(b)));
		}
	}};

	protected void createButtonBar() {
		// With an empty set, no bar composite is created and buttonBar stays null.
		if (buttons.isEmpty())
			return;

		buttonBar = new Composite(shell, SWT.NONE);
		buttonBar.setLayout(UiUtils.createRowLayout(5, 5, 5, 5, 5, true));

		for (final Map.Entry<ButtonType, ButtonSpec> entry : buttonSpecs.entrySet()) {
			if (buttons.contains(entry.getKey())) {
				entry.getValue().createIn(buttonBar);
			}
		}

		// Apply starts disabled; subclasses enable it on edits, and ok() only applies when it is
		// enabled.
		if (applyButton != null)
			applyButton.setEnabled(false);
	}

	/**
	 * Cancels the dialog.
	 *
	 * The default 'Cancel' button activates this.
	 */
	protected void cancel() {
		// result must be set before dispose, because waitForClose reads it once the shell is
		// disposed.
		result = ButtonType.CANCEL;
		shell.dispose();
	}

	/**
	 * Applies, confirms, and closes.
	 */
	protected void ok() {
		// A failed apply returns early and leaves the dialog open.
		if (applyButton != null && applyButton.isEnabled())
			if (!apply())
				return;
		result = ButtonType.OK;
		shell.dispose();
	}


	/**
	 * Applies without closing the dialog.
	 *
	 * @return Whether the application was successful.
	 */
	protected boolean apply() {
		applyButton.setEnabled(false);
		return true;
	}

	protected final void closeWith(ButtonType result) {
		this.result = result;
		shell.dispose();
	}

	/**
	 * Creates controls.
	 *
	 * To be overridden.
	 */
	protected void createContents() {}

	/**
	 * Returns the label that should be used on the user button of the given type.
	 *
	 * To be overridden.
	 */
	protected String buttonLabel(ButtonType button) { return ""; }

	/**
	 * Returns the icon resource that should be set on the user button of the given type.
	 * Returns null for no icon.
	 *
	 * To be overridden as necessary.
	 */
	protected String buttonIcon(ButtonType button) { return null; }

	/**
	 * Runs a private event loop until the shell is disposed. A close with no result (for example,
	 * the title-bar close) calls cancel() unless closeNow(true) was used. Either way, result is
	 * then reset so open() returns null.
	 */
	protected void waitForClose() {
		shell.open();
		while (!shell.isDisposed()) {
			UiUtils.runEventLoopStep(display);
		}
		if (result == null) {
			if (!closing) {
				cancel();
			}
			result = null;
		}
	}

	/**
	 * Listen on the underlying shell.
	 *
	 * Use with the SWT.* event types.
	 */
	public final void addListener(int eventType, Listener listener) {
		// Entries are attached only in open(), so listeners added after open() never reach the
		// current shell.
		listeners.add(new ListenerEntry(eventType, listener));
	}

	/**
	 * Opens the dialog and blocks until it's closed.
	 *
	 * @return The button that closed the dialog, or null.
	 */
	public final ButtonType open() {
		final Shell parent = getParent();
		int style = SWT.NONE;
		if (closable)
			style |= SWT.CLOSE | SWT.BORDER | SWT.TITLE;
		// The modal flag only adds PRIMARY_MODAL; SWT.RESIZE is never set.
		if (modal)
			style |= SWT.PRIMARY_MODAL;
		shell = new Shell(parent, style);

		display = shell.getDisplay();

		shell.setText(getText());

		// GTK icon names load at 24 px through IconLoader; other paths load as scalable resources.
		// A null path gives no image.
		final Image image = iconPath != null
			? (IconLoader.isGtkIcon(iconPath)
			? IconLoader.getInstance().loadImage(display, iconPath, 24)
			: ResourceLoader.loadScalableImage(display, iconPath)) : null;
		shell.setImage(image);

		final RowLayout layout = new RowLayout(SWT.VERTICAL);
		layout.wrap = false;
		layout.pack = true;
		layout.justify = true;
		shell.setLayout(layout);

		// Contents are created before the button bar, so the bar sits last in the vertical layout.
		// During createContents, okButton, applyButton and the others are still null.
		createContents();
		createButtonBar();

		// Registration on the parent's stack lets closeDialogsOf(parent) reach this dialog.
		if (getParent() != null) {
			Stack<BaseDialog> dialogs = openDialogs.get(getParent());
			if (dialogs == null) {
				dialogs = new Stack<>();
				openDialogs.put(getParent(), dialogs);
			}
			dialogs.push(this);
		}

		// Releases the hidden parent and the icon, unregisters this dialog, then closes any
		// dialogs opened on this shell.
		shell.addDisposeListener(event -> {
			if (hiddenParent != null) {
				hiddenParent.dispose();
			}
			if (image != null)
				image.dispose();
			if (getParent() != null) {
				final Stack<BaseDialog> dialogs = openDialogs.get(getParent());
				if (dialogs != null) {
					dialogs.remove(this);
				}
			}
			closeDialogsOf(shell);
		});

		for (ListenerEntry entry : listeners) {
			shell.addListener(entry.eventType, entry.listener);
		}

		closing = false;

		// pack() must come first so the bounds used for centering are the final size.
		shell.pack();
		final Rectangle bounds = shell.getBounds(), area;
		// Centers on the parent, or on the primary monitor's client area when the parent is
		// hidden. For example, an area of 0,0,1920x1080 and a 400x300 dialog give a top-left of
		// (760,390).
		if (getParent() != null && hiddenParent == null)
			area = getParent().getBounds();
		else
			area = UiUtils.getPrimaryOrFirstMonitor(display).getClientArea();
		final Point center = new Point(area.x + area.width/2, area.y + area.height/2);
		final Point topLeft = new Point(center.x - bounds.width/2,
										center.y - bounds.height/2);
		shell.setLocation(topLeft);

		waitForClose();
		return result;
	}

	/**
	 * Bring the dialog to the top.
	 */
	public final void bringToFront() {
		if (shell != null) {
			// forceActive runs later on the UI thread, and any exception it throws is swallowed.
			shell.getDisplay().asyncExec(() -> {
				try {
					shell.forceActive();
				} catch (Exception e) {}
			});
		}
	}

	/**
	 * Closes the dialog. If {@code closing} is true, {@code cancel()} is not
	 * called afterwards.
	 */
	public final void closeNow(boolean closing) {
		// closing=true stops waitForClose from calling cancel(). open() must have run first so
		// that shell is set.
		this.closing = closing;
		shell.dispose();
	}

	/**
	 * The underlying shell.
	 */
	public final Shell getShell() {
		return shell;
	}

	/**
	 * @return The button that closed the dialog.
	 */
	public final ButtonType getResult() {
		return result;
	}
}
