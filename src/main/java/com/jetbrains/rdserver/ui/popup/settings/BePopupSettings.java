package com.jetbrains.rdserver.ui.popup.settings;

import com.intellij.openapi.client.ClientAppSession;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.util.Computable;
import com.intellij.ui.ActiveComponent;
import com.intellij.util.Processor;

import java.awt.Component;
import java.awt.Dimension;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JComponent;

/**
 * The options of a popup that a client draws for {@link #getSession()}, gathered while the popup is built and shown.
 * Java, so that callers may use both the property and the setter form.
 */
public class BePopupSettings {
  private final ClientAppSession session;
  private final List<JBPopupListener> popupListeners = new CopyOnWriteArrayList<>();
  private String adText;
  private Computable<Boolean> cancelCallback;
  private boolean cancelKeyEnabled = true;
  private boolean cancelOnClickOutside = true;
  private boolean cancelOnOtherWindowOpen;
  private boolean cancelOnWindowDeactivation = true;
  private String dimensionServiceKey;
  private JComponent footer;
  private Component leftToolbarComponent;
  private Dimension minimumSize;
  private boolean modal;
  private boolean movable = true;
  private Processor<? super JBPopup> pinCallback;
  private boolean requestFocus = true;
  private boolean resizable;
  private ActiveComponent rightToolbarComponent;
  private String title;
  private boolean useKeyForXYLocation;

  public BePopupSettings(ClientAppSession session) {
    this.session = session;
  }

  public ClientAppSession getSession() { return session; }

  public List<JBPopupListener> getPopupListeners() { return popupListeners; }

  public void setAdText(String adText) { this.adText = adText; }

  public Computable<Boolean> getCancelCallback() { return cancelCallback; }
  public void setCancelCallback(Computable<Boolean> cancelCallback) { this.cancelCallback = cancelCallback; }

  public boolean isCancelKeyEnabled() { return cancelKeyEnabled; }
  public void setCancelKeyEnabled(boolean cancelKeyEnabled) { this.cancelKeyEnabled = cancelKeyEnabled; }

  public boolean isCancelOnClickOutside() { return cancelOnClickOutside; }
  public void setCancelOnClickOutside(boolean cancelOnClickOutside) { this.cancelOnClickOutside = cancelOnClickOutside; }

  public void setCancelOnOtherWindowOpen(boolean cancelOnOtherWindowOpen) { this.cancelOnOtherWindowOpen = cancelOnOtherWindowOpen; }

  public void setCancelOnWindowDeactivation(boolean cancelOnWindowDeactivation) { this.cancelOnWindowDeactivation = cancelOnWindowDeactivation; }

  public String getDimensionServiceKey() { return dimensionServiceKey; }
  public void setDimensionServiceKey(String dimensionServiceKey) { this.dimensionServiceKey = dimensionServiceKey; }

  public JComponent getFooter() { return footer; }
  public void setFooter(JComponent footer) { this.footer = footer; }

  public Component getLeftToolbarComponent() { return leftToolbarComponent; }
  public void setLeftToolbarComponent(Component leftToolbarComponent) { this.leftToolbarComponent = leftToolbarComponent; }

  public Dimension getMinimumSize() { return minimumSize; }
  public void setMinimumSize(Dimension minimumSize) { this.minimumSize = minimumSize; }

  public boolean isModal() { return modal; }
  public void setModal(boolean modal) { this.modal = modal; }

  public boolean isMovable() { return movable; }
  public void setMovable(boolean movable) { this.movable = movable; }

  public Processor<? super JBPopup> getPinCallback() { return pinCallback; }
  public void setPinCallback(Processor<? super JBPopup> pinCallback) { this.pinCallback = pinCallback; }

  public boolean getRequestFocus() { return requestFocus; }
  public void setRequestFocus(boolean requestFocus) { this.requestFocus = requestFocus; }

  public boolean isResizable() { return resizable; }
  public void setResizable(boolean resizable) { this.resizable = resizable; }

  public ActiveComponent getRightToolbarComponent() { return rightToolbarComponent; }
  public void setRightToolbarComponent(ActiveComponent rightToolbarComponent) { this.rightToolbarComponent = rightToolbarComponent; }

  public String getTitle() { return title; }
  public void setTitle(String title) { this.title = title; }

  public void setUseKeyForXYLocation(boolean useKeyForXYLocation) { this.useKeyForXYLocation = useKeyForXYLocation; }
}
