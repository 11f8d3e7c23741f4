/*
 * Declares what a remote console session needs from the surface it draws into and lays message
 * text over: input and size configuration, colours, opacity, font and alignment for the text,
 * region drawing, timed messages, suspension and disposal, plus a Swing component to embed, the
 * current image and a ReadWriteLock. ExternalRendererHolder takes any implementation from its
 * caller and stores it as the session's display.
 */
package remote.obmevex.impl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.concurrent.locks.ReadWriteLock;

import javax.swing.JComponent;

import nn.pp.obmevex.DeviceController.Alignment;
import nn.pp.obmevex.model.Callback;

/**
 * The display a session renders into: the remote screen, and a message text over it.
 * getRendererName and getFrameRate name the renderer and its current frame rate.
 */
public interface RenderView {
	/**
	 * Sets the local-input flag, whether input is allowed and a maximum size in one call, while
	 * setMaxSize changes only the size.
	 */
	public void configureInput(boolean localInput, boolean allowed, Dimension maxSize);

	public void setMaxSize(Dimension size);

	public void setLocked(boolean locked);

	public void setShown(boolean shown);

	public void setBackground(Color color);

	public void setForeground(Color color);

	public void setOpacityLevel(int level);

	public void setTextFont(Font font);

	public void setText(String text);

	public String getRendererName();

	public void setTextAlignment(Alignment align);

	public void setTextPadding(int padding);

	public int getFrameRate();

	public void loadSetting(String id, String value);

	public ReadWriteLock getLock();

	public JComponent getComponent();

	public void setScreenshotProvider(ScreenshotProvider provider);

	public BufferedImage getImage();

	public void hide();

	public void drawRegion(Image image, int x, int y, int width, int height);

	public void showMessage(String msg, int timeout, boolean buffering);

	public void setSize(Dimension size);

	public void dispose();

	public void setSuspended(boolean suspended);

	public void setCallback(Callback callback);
}
