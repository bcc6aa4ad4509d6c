// Plain stand-in of the IDE host platform: com.intellij.ui.popup.
package com.intellij.ui.popup;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.PopupShowOptionsBuilder;
import com.intellij.ui.CaptionPanel;
import com.intellij.ui.awt.RelativePoint;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.InputEvent;
import javax.swing.JComponent;
import javax.swing.JPanel;

/** The host's popup. The stand-in shows nothing. */
public class AbstractPopup implements JBPopup {
  private final JPanel component = new JPanel();

  /**
   * Listeners are dropped, so none is told when the popup is cancelled.
   */
  public void addListener(JBPopupListener listener) { }
  protected void beforeShow() { }
  public boolean canShow() { return true; }
  public void cancel() { cancel(null); }
  public void cancel(InputEvent e) { }
  public void dispose() { }
  /**
   * Always the origin; the platform computes a point from the context.
   */
  public Point getBestPositionFor(DataContext dataContext) { return new Point(); }
  public JComponent getComponent() { return component; }
  public JComponent getContent() { return component; }
  public Project getProject() { return null; }
  public Dimension getSize() { return component.getSize(); }
  /**
   * A new caption each call; the platform's popup keeps one.
   */
  public CaptionPanel getTitle() { return new CaptionPanel(); }
  /**
   * Stays false even after dispose, unlike the platform's popup.
   */
  public boolean isDisposed() { return false; }
  public boolean isFocused() { return false; }
  public boolean isModalContext() { return false; }
  public boolean isNativePopup() { return false; }
  public boolean isPersistent() { return false; }
  public boolean isVisible() { return false; }
  public void moveToFitScreen() { }
  public void pack(boolean width, boolean height) { }
  public void removeListener(JBPopupListener listener) { }
  public void setAdText(String s, int alignment) { }
  public void setCaption(String title) { }
  public void setFinalRunnable(Runnable runnable) { }
  public void setMinimumSize(Dimension size) { }
  public void setOk(boolean ok) { }
  public void setRequestFocus(boolean requestFocus) { }
  public void setSize(Dimension size) { component.setSize(size); }
  public void setSpeedSearchAlwaysShown() { }
  public void setSpeedSearchEmptyText(String text) { }
  public void show(RelativePoint point) { }
  public void showCenteredInCurrentWindow(Project project) { }
  public void showImpl(PopupShowOptionsBuilder showOptions) { }
  public void showInBestPositionFor(DataContext dataContext) { }
  public void showInBestPositionFor(Editor editor) { }
  public void showInCenterOf(Component component) { }
  public void showInFocusCenter() { }
  public void showInScreenCoordinates(Component owner, Point point) { }
  public void showUnderneathOf(Component component) { }
  public void showUnderneathOf(Component component, boolean useAlignment) { }
}
