// Plain stand-in of the IDE host platform: com.intellij.openapi.ui.popup.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.ui.GenericListComponentUpdater;
import com.intellij.openapi.util.Computable;
import com.intellij.ui.ActiveComponent;
import com.intellij.ui.JBSplitter;
import com.intellij.ui.popup.AbstractPopup;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import com.intellij.util.Processor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.util.Set;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;

/** Builds a popup that lets the user choose from a list, table or tree; the stand-in keeps no option and builds a plain popup. */
public class PopupChooserBuilder<T> implements IPopupChooserBuilder<T> {
  private final JComponent chooserComponent;

  public PopupChooserBuilder(JTable table) { chooserComponent = table; }
  public PopupChooserBuilder(JList<T> list) { chooserComponent = list; }
  public PopupChooserBuilder(JTree tree) { chooserComponent = tree; }

  public PopupChooserBuilder<T> addAdditionalChooseKeystroke(KeyStroke keyStroke) { return this; }
  /**
   * Adds nothing to the pane, while the platform's builder puts the component in its centre.
   */
  protected void addCenterComponentToContentPane(JPanel contentPane, JComponent component) { }
  public PopupChooserBuilder<T> addListener(JBPopupListener listener) { return this; }
  /**
   * Gives a bare AbstractPopup that carries none of the chooser component, options or callbacks;
   * the platform's builder makes the popup from them.
   */
  public JBPopup createPopup() { return new AbstractPopup(); }
  public GenericListComponentUpdater<T> getBackgroundUpdater() { return null; }
  public JComponent getChooserComponent() { return chooserComponent; }
  public Function<? super T, String> getItemsNamer() { return null; }
  public JComponent getPreferableFocusComponent() { return chooserComponent; }
  /**
   * Fixed at 15, since setVisibleRowCount keeps nothing; in the platform, that setter changes this
   * count.
   */
  public int getVisibleRowCount() { return 15; }
  /**
   * Stays true, and so does isAutoselectOnMouseMove, whatever their setters are given.
   */
  public boolean isAutoPackHeightOnFiltering() { return true; }
  public boolean isAutoselectOnMouseMove() { return true; }
  public PopupChooserBuilder<T> registerKeyboardAction(KeyStroke keyStroke, ActionListener actionListener) { return this; }
  public IPopupChooserBuilder<T> setAccessibleName(String title) { return this; }
  public PopupChooserBuilder<T> setAdText(String ad) { return this; }
  public PopupChooserBuilder<T> setAdText(String ad, int alignment) { return this; }
  public PopupChooserBuilder<T> setAlpha(float alpha) { return this; }
  public IPopupChooserBuilder<T> setAutoPackHeightOnFiltering(boolean autoPackHeightOnFiltering) { return this; }
  public PopupChooserBuilder<T> setAutoSelectIfEmpty(boolean autoSelect) { return this; }
  public PopupChooserBuilder<T> setAutoselectOnMouseMove(boolean doAutoSelect) { return this; }
  public PopupChooserBuilder<T> setCancelCallback(Computable<Boolean> callback) { return this; }
  public PopupChooserBuilder<T> setCancelKeyEnabled(boolean enabled) { return this; }
  public PopupChooserBuilder<T> setCancelOnClickOutside(boolean cancelOnClickOutside) { return this; }
  public IPopupChooserBuilder<T> setCancelOnOtherWindowOpen(boolean cancelOnWindow) { return this; }
  public PopupChooserBuilder<T> setCancelOnWindowDeactivation(boolean cancelOnWindowDeactivation) { return this; }
  public PopupChooserBuilder<T> setCloseOnEnter(boolean closeOnEnter) { return this; }
  public PopupChooserBuilder<T> setCommandButton(ActiveComponent commandButton) { return this; }
  public PopupChooserBuilder<T> setContentSplitter(JBSplitter splitter) { return this; }
  public PopupChooserBuilder<T> setCouldPin(Processor<? super JBPopup> callback) { return this; }
  public PopupChooserBuilder<T> setDimensionServiceKey(String key) { return this; }
  public PopupChooserBuilder<T> setEastComponent(JComponent cmp) { return this; }
  public PopupChooserBuilder<T> setFilterAlwaysVisible(boolean state) { return this; }
  public PopupChooserBuilder<T> setFilteringEnabled(Function<Object, String> namer) { return this; }
  public PopupChooserBuilder<T> setFocusOwners(Component[] focusOwners) { return this; }
  public IPopupChooserBuilder<T> setFont(Font f) { return this; }
  /**
   * Chosen-item callbacks are dropped, so choosing runs no code; the platform calls them with the
   * chosen item or items.
   */
  public IPopupChooserBuilder<T> setItemChosenCallback(Consumer<? super T> callback) { return this; }
  public PopupChooserBuilder<T> setItemChosenCallback(Runnable runnable) { return this; }
  public IPopupChooserBuilder<T> setItemSelectedCallback(Consumer<? super T> c) { return this; }
  public IPopupChooserBuilder<T> setItemsChosenCallback(Consumer<? super Set<T>> callback) { return this; }
  public PopupChooserBuilder<T> setMayBeParent(boolean mayBeParent) { return this; }
  public PopupChooserBuilder<T> setMinSize(Dimension dimension) { return this; }
  public PopupChooserBuilder<T> setModalContext(boolean modalContext) { return this; }
  public PopupChooserBuilder<T> setMovable(boolean forceMovable) { return this; }
  public PopupChooserBuilder<T> setNamerForFiltering(Function<? super T, String> namer) { return this; }
  public IPopupChooserBuilder<T> setRenderer(ListCellRenderer<? super T> renderer) { return this; }
  public PopupChooserBuilder<T> setRequestFocus(boolean requestFocus) { return this; }
  public PopupChooserBuilder<T> setResizable(boolean forceResizable) { return this; }
  public IPopupChooserBuilder<T> setSelectedValue(T preselection, boolean shouldScroll) { return this; }
  public IPopupChooserBuilder<T> setSelectionMode(int selection) { return this; }
  public PopupChooserBuilder<T> setSettingButton(Component button) { return this; }
  public PopupChooserBuilder<T> setSouthComponent(JComponent cmp) { return this; }
  public PopupChooserBuilder<T> setTitle(String title) { return this; }
  public PopupChooserBuilder<T> setUseDimensionServiceForXYLocation(boolean use) { return this; }
  public IPopupChooserBuilder<T> setVisibleRowCount(int visibleRowCount) { return this; }
  public IPopupChooserBuilder<T> withHintUpdateSupply() { return this; }
}
