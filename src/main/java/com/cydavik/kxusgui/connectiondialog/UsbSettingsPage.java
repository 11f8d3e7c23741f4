/*
 * Builds the body of the session window's external-device dialog: a group of buttons for
 * connecting new devices, a list of the currently connected virtual-media slots, and a USB profile
 * selector. createContents builds the device part only when the port supports virtual media and
 * this is the top-left monitor, and builds the profile part only when the target has USB profiles.
 * populateDevices fills the devices group from the VmConfig slots and records every widget it adds
 * in deviceWidgets, so refresh can dispose of them and rebuild the list. updateProfiles fills the
 * combo and profilesByName from the controller's Settings. It runs once at build time and again
 * through a connection listener, which is removed when the profile group is disposed.
 */
package com.cydavik.kxusgui.connectiondialog;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.app.callbacks.WidgetActionBase;
import com.cydavik.kxusgui.app.layout.IconLoader;
import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.app.widgets.CollapsibleSection;
import com.cydavik.kxusgui.app.widgets.HoverTracker;
import com.cydavik.kxusgui.app.widgets.ImageButton;
import com.cydavik.kxusgui.app.widgets.TooltipButton;
import com.cydavik.kxusgui.res.ResourceLoader;
import com.cydavik.kxusgui.usb.VmConfig;
import com.cydavik.kxusgui.util.StringUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nn.pp.obmevex.ConnectionListener;
import nn.pp.obmevex.DeviceController;
import nn.pp.obmevex.DeviceStateListenerAdapter;
import nn.pp.obmevex.Settings;
import nn.pp.obmevex.UsbProfile;
import nn.pp.text.Localization;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Widget;

public final class UsbSettingsPage extends BaseDialog {
   private final KvmSessionWindow target;
   private final Logger logger;
   private final VmConfig vmConfig;
   private final DeviceController usbController;
   /**
    * Maps profile names to profiles for the Apply handler, which looks up the combo text here. A
    * profile whose name repeats an earlier one replaces it, and the LinkedHashMap keeps the order
    * in which names were first inserted.
    */
   private HashMap<String, UsbProfile> profilesByName = new LinkedHashMap();
   private Combo profileCombo;
   private ImageButton applyProfileButton;
   private Composite devicesComposite;
   /**
    * Holds each widget that populateDevices puts directly into devicesComposite, so refresh can
    * dispose of them all. It is only created when the device section is built.
    */
   private List<Widget> deviceWidgets;

   /**
    * The target's virtual media state, session logger and device controller are read once here and
    * kept for the dialog's lifetime.
    */
   public UsbSettingsPage(KvmSessionWindow target) {
      super(target.getShell(), Localization.translate("USB Settings"), "icon_usb.png", DEFAULT_STYLE, false);
      this.target = target;
      this.vmConfig = target.getVirtualMediaState();
      this.logger = target.getSessionLogger();
      this.usbController = target.getObmeVex();
   }

   @Override
   protected final void createContents() {
      boolean noExternalDevices = false;
      Composite content = new Composite(this.shell, SWT.NONE);
      content.setLayout(UiUtils.createUniformGridLayout(1, 5, 10, 0));
      // The device section is skipped, and the profile group is shown as a plain group, when the
      // port lacks virtual media or this window is not the top-left monitor.
      if (!this.target.getPort().supportsVirtualMedia() || !this.target.isTopLeftMonitor()) {
         noExternalDevices = true;
      }

      if (!noExternalDevices) {
         this.shell.setText(Localization.translate("External Devices"));
         Composite connectGroup = UiUtils.createGroup(content, Localization.translate("Connect New Device"));
         connectGroup.setLayoutData(UiUtils.createHorizontalGridData(1));
         connectGroup.setLayout(UiUtils.createUniformGridLayout(2, 10, 10, 0));
         Label connectLabel = new Label(connectGroup, SWT.NONE);
         connectLabel.setText(Localization.translate("Connect:"));
         GridData labelData;
         (labelData = new GridData()).verticalAlignment = SWT.BEGINNING;
         labelData.grabExcessVerticalSpace = false;
         labelData.horizontalAlignment = SWT.BEGINNING;
         labelData.grabExcessHorizontalSpace = false;
         connectLabel.setLayoutData(labelData);
         Composite buttonBar;
         (buttonBar = new Composite(connectGroup, SWT.NONE)).setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));
         buttonBar.setLayout(UiUtils.createSingleColumnGridLayout(0, 2, 5, 0));
         // A single tracker is shared by all four buttons, so createActionButton makes each of
         // them a TooltipButton.
         HoverTracker hoverTracker = new HoverTracker(buttonBar);
         this.createDeviceButton(buttonBar, hoverTracker, Localization.translate("Audio Device ..."), IconLoader.AUDIO_ICON, this.target.getConnectAudioAction());
         this.createDeviceButton(buttonBar, hoverTracker, Localization.translate("Mass Storage Device ..."), "icon_removable_small.png", this.target.getConnectMassStorageAction());
         this.createDeviceButton(buttonBar, hoverTracker, Localization.translate("CD-ROM Device / ISO File ..."), IconLoader.CDROM_ICON, this.target.getConnectCdromAction());
         this.createDeviceButton(buttonBar, hoverTracker, Localization.translate("SmartCard Reader ..."), IconLoader.SMARTCARD_ICON, this.target.getConnectSmartCardAction());
         this.deviceWidgets = new ArrayList();
         this.devicesComposite = UiUtils.createGroup(content, Localization.translate("Connected Devices"));
         this.devicesComposite.setLayout(UiUtils.createUniformGridLayout(2, 10, 10, 0));
         this.devicesComposite.setLayoutData(UiUtils.createHorizontalGridData(1));
         // Both deviceWidgets and devicesComposite must be set before this call, because
         // populateDevices adds to both.
         this.populateDevices();
      }

      if (this.target.hasUsbProfiles()) {
         Composite profilesGroup;
         // The profiles are collapsible only when they share the dialog with the device section.
         if (noExternalDevices) {
            profilesGroup = UiUtils.createGroup(content, Localization.translate("USB Profiles"));
         } else {
            profilesGroup = new CollapsibleSection(content, SWT.BORDER, Localization.translate("USB Profiles"));
         }

         profilesGroup.setLayoutData(UiUtils.createHorizontalGridData(1));
         profilesGroup.setLayout(UiUtils.createUniformGridLayout(2, 10, 5, 0));
         Label profileLabel;
         (profileLabel = new Label(profilesGroup, SWT.NONE)).setText(Localization.translate("Active USB Profile:"));
         profileLabel.setLayoutData(UiUtils.createSpanGridDataVertical(2, 1));
         this.profileCombo = new Combo(profilesGroup, SWT.READ_ONLY);
         this.profileCombo.setLayoutData(UiUtils.createSpanGridDataVertical(2, 1));
         // Re-checking on every selection keeps Apply disabled while the separator entry is
         // chosen.
         this.profileCombo.addSelectionListener(UiUtils.selectionListener((event) -> {
            this.updateApplyState();
         }));
         this.applyProfileButton = new ImageButton(profilesGroup);
         this.applyProfileButton.setText(Localization.translate("Apply"));
         this.applyProfileButton.setImageKey("icon_apply.png");
         this.applyProfileButton.setLayoutData(UiUtils.createFillGridData());
         this.applyProfileButton.addSelectionListener(UiUtils.selectionListener((event) -> {
            String profileName;
            // The profile is found by its displayed name. Text that is not a profile name, such as
            // the separator, finds nothing and is only logged.
            UsbProfile profile = this.profilesByName.get(profileName = this.profileCombo.getText());
            if (profile == null) {
               this.logger.log(Level.WARNING, new StringBuilder("Could not find USB profile '").append(profileName).append('"').toString());
            } else {
               try {
                  // A failed switch is logged, and the combo is not reset here.
                  this.usbController.selectUsbProfile(profile.getId());
               } catch (IOException e) {
                  this.logger.log(Level.SEVERE, "Could not change USB profile", e);
               }
            }
         }));
         ImageButton helpButton;
         (helpButton = new ImageButton(profilesGroup)).setText(Localization.translate("Help ..."));
         helpButton.setImageKey(IconLoader.HELP_ICON);
         helpButton.setLayoutData(UiUtils.createFillGridData());
         helpButton.addSelectionListener(UiUtils.selectionListener((event) -> {
            Locale locale;
            String html = null;
            // The help page is looked up by locale name. For example, a German default locale asks
            // for "USBProfiles_de_DE.html", and if that page is missing the code falls back to
            // "USBProfiles_en_US.html". If neither page loads, no dialog opens.
            if ((locale = Locale.getDefault()) != null) {
               html = ResourceLoader.loadHtmlText(new StringBuilder("USBProfiles_").append(locale.toString()).append(".html").toString());
            }

            // Fall back to the US English help page
            if (html == null) {
               html = ResourceLoader.loadHtmlText(new StringBuilder("USBProfiles_").append(Locale.US).append(".html").toString());
            }

            if (html != null) {
               String logo;
               if ((logo = ResourceLoader.loadImageText("cydavik_logo.svg")) != null) {
                  // The logo placeholder in the page is replaced only when the SVG loads.
                  // Otherwise the page is shown as loaded.
                  html = html.replaceAll("CYDAVIK_LOGO_SVG", logo);
               }

               (new BrowserDialog(this.shell, Localization.translate("USB Profile Help"), IconLoader.HELP_ICON, html)).open();
            }

         }));
         // The combo is filled once from the current settings before the listener is registered,
         // so it is not empty until the first change event arrives.
         this.updateProfiles(this.usbController.getUsbProfiles());
         ConnectionListener profileListener;
         this.usbController.addConnectionListener(profileListener = DeviceStateListenerAdapter.onProfilesChanged(this::updateProfiles), 4);
         // Unregistering on dispose stops the controller from calling updateProfiles on a disposed
         // combo.
         profilesGroup.addDisposeListener((event) -> {
            this.usbController.removeConnectionListener(profileListener);
         });
      }

   }

   private void updateApplyState() {
      String text = this.profileCombo.getText();
      // Apply is enabled only for a non-empty selection that is not the separator line inserted by
      // updateProfiles.
      this.applyProfileButton.setEnabled(!StringUtils.isEmpty(text) && !"--------------------------------".equals(text));
   }

   /**
    * Rebuilds the combo in this order: the active profile, which is selected; then the preferred
    * profiles; then a separator; then the rest. For example, with active A, preferred B and other
    * C, the combo reads A, B, separator, C. Every listed profile goes into profilesByName,
    * including the active one.
    */
   private void updateProfiles(Settings settings) {
      this.profilesByName.clear();
      this.profileCombo.removeAll();
      UsbProfile activeProfile;
      if ((activeProfile = settings.getActiveProfile()) != null) {
         this.profileCombo.add(activeProfile.getName());
         this.profileCombo.setText(activeProfile.getName());
      }

      // Preferred profiles are listed first, the others below a separator
      ArrayList preferred = new ArrayList();
      ArrayList others = new ArrayList();
      Iterator iterator = settings.getProfiles().iterator();

      // The outer loop runs only once and ends at the return below.
      while(true) {
         while(iterator.hasNext()) {
            UsbProfile profile;
            this.profilesByName.put((profile = (UsbProfile)iterator.next()).getName(), profile);
            // The active profile is left out of both lists because it was already added at the
            // top.
            if (!profile.equals(activeProfile)) {
               if (profile.isPreferred()) {
                  preferred.add(profile);
               } else {
                  others.add(profile);
               }
            }
         }

         iterator = preferred.iterator();

         UsbProfile listed;
         while(iterator.hasNext()) {
            listed = (UsbProfile)iterator.next();
            this.profileCombo.add(listed.getName());
         }

         // The separator appears only when something sits above it and something below it. With no
         // active and no preferred profile, only the others are listed, with no separator.
         if ((activeProfile != null || preferred.size() > 0) && others.size() > 0) {
            this.profileCombo.add("--------------------------------");
         }

         iterator = others.iterator();

         while(iterator.hasNext()) {
            listed = (UsbProfile)iterator.next();
            this.profileCombo.add(listed.getName());
         }

         this.updateApplyState();
         return;
      }
   }

   /**
    * Makes a TooltipButton when a hover tracker is given and a plain ImageButton otherwise. The
    * button is registered with the action, and the dispose listener removes it again so the action
    * keeps no disposed button.
    */
   private static ImageButton createActionButton(Composite parent, HoverTracker hoverTracker, String text, String imageKey, WidgetActionBase action) {
      ImageButton button;
      if (hoverTracker != null) {
         button = new TooltipButton(parent, hoverTracker);
      } else {
         button = new ImageButton(parent);
      }

      button.setText(text);
      button.setImageKey(imageKey);
      action.addWidget(button);
      button.addDisposeListener((event) -> {
         action.removeWidget(button);
      });
      return button;
   }

   /**
    * Used for the per-device buttons, which have no hover tracker and so no tooltip variant.
    */
   private ImageButton createButton(Composite parent, String text, String imageKey, WidgetActionBase action) {
      return createActionButton(parent, null, text, imageKey, action);
   }

   /**
    * Same as createActionButton, but the button stretches across the one-column button bar.
    */
   private ImageButton createDeviceButton(Composite parent, HoverTracker hoverTracker, String text, String imageKey, WidgetActionBase action) {
      ImageButton button;
      (button = createActionButton(parent, hoverTracker, text, imageKey, action)).setLayoutData(UiUtils.createHorizontalGridData(1));
      return button;
   }

   private void populateDevices() {
      // When there is no slot at all, a single message spanning both columns replaces the list.
      if (this.vmConfig.hasAnySlot()) {
         int deviceIndex = 0;
         Iterator iterator = this.vmConfig.getSlots().iterator();

         while(true) {
            while(iterator.hasNext()) {
               VmConfig.Slot slot;
               // Null slots are skipped and do not use up a device number.
               if ((slot = (VmConfig.Slot)iterator.next()) != null) {
                  // deviceWidgets is empty only before the first device, so a separator comes
                  // before every device except the first.
                  if (!this.deviceWidgets.isEmpty()) {
                     Label separator;
                     (separator = new Label(this.devicesComposite, SWT.SEPARATOR | SWT.HORIZONTAL)).setLayoutData(UiUtils.createHorizontalGridData(2));
                     this.deviceWidgets.add(separator);
                  }

                  Label titleLabel;
                  (titleLabel = new Label(this.devicesComposite, SWT.NONE)).setText(MessageFormat.format(Localization.translate("Device {0}:"), Integer.valueOf(++deviceIndex)));
                  titleLabel.setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));
                  this.deviceWidgets.add(titleLabel);
                  Label nameLabel;
                  (nameLabel = new Label(this.devicesComposite, SWT.NONE)).setLayoutData(UiUtils.createHorizontalGridData(1));
                  this.deviceWidgets.add(nameLabel);
                  String name;
                  // Labels longer than 50 characters are cut short, and the full text moves to the
                  // tooltip. For example, a 60-character label shows its first 50 characters
                  // followed by "...".
                  if ((name = slot.getLabel()) != null && name.length() > 50) {
                     nameLabel.setToolTipText(name);
                     name = name.substring(0, 50) + "...";
                  }

                  nameLabel.setText(name);
                  // This empty label fills the first grid column, so the button bar lines up under
                  // the name in the second column.
                  this.deviceWidgets.add(new Label(this.devicesComposite, SWT.NONE));
                  Composite buttonBar;
                  (buttonBar = new Composite(this.devicesComposite, SWT.NONE)).setLayoutData(UiUtils.createHorizontalGridData(1));
                  buttonBar.setLayout(UiUtils.createRowLayout(0, 0, 0, 0, 5, true));
                  this.deviceWidgets.add(buttonBar);
                  // The slot type decides which actions the device offers
                  switch(slot.getFlags()) {
                  case VmConfig.ConfigFlag.CD_ROM:
                  case VmConfig.ConfigFlag.ISO_IMAGE:
                     this.createButton(buttonBar, Localization.translate("Disconnect"), IconLoader.DISCONNECT_ICON, this.target.getDisconnectCdromAction());
                     break;
                  case VmConfig.ConfigFlag.MASS_STORAGE:
                     this.createButton(buttonBar, Localization.translate("Disconnect"), IconLoader.DISCONNECT_ICON, this.target.getDisconnectMassStorageAction());
                     break;
                  case VmConfig.ConfigFlag.AUDIO:
                     this.createButton(buttonBar, Localization.translate("Disconnect"), IconLoader.DISCONNECT_ICON, this.target.getDisconnectAudioAction());
                     break;
                  case VmConfig.ConfigFlag.SMART_CARD:
                     this.createButton(buttonBar, Localization.translate("Unmount"), IconLoader.DISCONNECT_ICON, this.target.getDisconnectSmartCardAction());
                     this.createButton(buttonBar, Localization.translate("Remove / Reinsert Card"), IconLoader.REINSERT_ICON, this.target.getReinsertCardAction());
                  }
               }
            }

            return;
         }
      } else {
         Label emptyLabel;
         (emptyLabel = new Label(this.devicesComposite, SWT.NONE)).setText(Localization.translate("There are currently no devices connected."));
         emptyLabel.setLayoutData(UiUtils.createSpanGridDataVertical(2, 1));
         this.deviceWidgets.add(emptyLabel);
      }
   }

   /**
    * Disposes of every tracked device widget and rebuilds the list from the current VmConfig. The
    * buttons inside each button bar are disposed along with their bar, and that also unregisters
    * them from their actions.
    */
   public final void refresh() {
      Iterator iterator = this.deviceWidgets.iterator();

      while(iterator.hasNext()) {
         Widget widget;
         (widget = (Widget)iterator.next()).dispose();
      }

      this.deviceWidgets.clear();
      this.populateDevices();
      // Laying out again places the new children, and pack then resizes the shell to fit the list,
      // which may now be longer or shorter.
      this.devicesComposite.layout();
      this.shell.pack();
   }
}
