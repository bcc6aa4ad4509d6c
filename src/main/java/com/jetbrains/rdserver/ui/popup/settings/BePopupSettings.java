package com.jetbrains.rdserver.ui.popup.settings;

import com.intellij.openapi.client.ClientAppSession;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.util.Computable;
import com.intellij.ui.ActiveComponent;
import com.intellij.util.Processor;
import com.jetbrains.ide.model.uiautomation.BeControl;
import com.jetbrains.ide.model.uiautomation.DialogResult;
import com.jetbrains.rd.ide.model.BeAbstractPopup;
import com.jetbrains.rd.ide.model.BePopupPositionContext;
import com.jetbrains.rd.util.lifetime.Lifetime;
import com.jetbrains.rdserver.ui.converters.BeConversionContext;
import com.jetbrains.rdserver.ui.converters.RdConverterKt;
import com.jetbrains.rdserver.ui.converters.TrackOptions;
import com.jetbrains.rdserver.ui.popup.BackendBeAbstractPopup;
import kotlin.Unit;

import java.awt.Component;
import java.awt.Dimension;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Java, so that callers may use both the property and the setter form.
 */
public class BePopupSettings {
  /**
   * Bound in the constructor; getBeModel passes it into the conversion options.
   */
  private final ClientAppSession session;
  /**
   * Copy-on-write, so iterating the list sees a snapshot and listeners may be added or removed
   * during notification without a ConcurrentModificationException; getPopupListeners returns this
   * live list, so callers change it directly.
   */
  private final List<JBPopupListener> popupListeners = new CopyOnWriteArrayList<>();
  private String adText;
  private Computable<Boolean> cancelCallback;
  /**
   * Cancel key, click outside, window deactivation, movable and requestFocus default to true;
   * every other flag starts false and every reference null.
   */
  private boolean cancelKeyEnabled = true;
  private boolean cancelOnClickOutside = true;
  private boolean cancelOnOtherWindowOpen;
  private boolean cancelOnWindowDeactivation = true;
  private BePopupPositionContext context;
  private String dimensionServiceKey;
  private JComponent footer;
  private Component leftToolbarComponent;
  private Dimension minimumSize;
  private boolean modal;
  private boolean movable = true;
  /**
   * Written only by the result subscription in getBeModel; false until the model reports a result.
   */
  private boolean ok;
  private Component owner;
  private Processor<? super JBPopup> pinCallback;
  /**
   * Read by both getRequestFocus and getFocusable, so setting it false makes the popup report
   * itself as not focusable as well.
   */
  private boolean requestFocus = true;
  private boolean resizable;
  private ActiveComponent rightToolbarComponent;
  private Dimension size;
  private boolean speedSearchAlwaysShown;
  private String speedSearchEmptyText;
  private String title;
  /**
   * Holds two null icons; the field and both icon fields are final, so getTitleIcon always returns
   * this same pair.
   */
  private final TitleIcon titleIcon = new TitleIcon(null, null);
  private boolean useKeyForXYLocation;

  public BePopupSettings(ClientAppSession session) {
    this.session = session;
  }

  public ClientAppSession getSession() { return session; }

  /**
   * Converts the content provider's starting component into the popup model and subscribes to its
   * result for the lifetime. Java cannot use Kotlin default arguments, so TrackOptions gets every
   * argument positionally: changes tracked both ways, POPUP context, and no before, after or
   * component-provider hooks.
   */
  public BeAbstractPopup getBeModel(Lifetime lifetime, BackendBeAbstractPopup popup, BePopupContentProvider contentProvider) {
    TrackOptions trackOptions = new TrackOptions(session, true, true, BeConversionContext.POPUP, null, null, null);
    BeControl content = RdConverterKt.toBeModel(contentProvider.getInitialContent(), trackOptions, lifetime);
    BeAbstractPopup model = new BeAbstractPopup(content);
    // The Kotlin function type expects a Unit return, so the Java lambda returns Unit.INSTANCE.
    model.getResult().advise(lifetime, result -> {
      // Each reported result overwrites the flag: OK sets it true, and any later non-OK result,
      // such as a cancel after an OK, sets it back to false.
      ok = result == DialogResult.OK;
      return Unit.INSTANCE;
    });
    return model;
  }

  public List<JBPopupListener> getPopupListeners() { return popupListeners; }

  public void setAdText(String adText) { this.adText = adText; }

  public Computable<Boolean> getCancelCallback() { return cancelCallback; }
  public void setCancelCallback(Computable<Boolean> cancelCallback) { this.cancelCallback = cancelCallback; }

  public boolean isCancelKeyEnabled() { return cancelKeyEnabled; }
  public void setCancelKeyEnabled(boolean cancelKeyEnabled) { this.cancelKeyEnabled = cancelKeyEnabled; }

  public boolean isCancelOnClickOutside() { return cancelOnClickOutside; }
  /**
   * Returns the same field as isCancelOnClickOutside.
   */
  public boolean getCancelOnClickOutside() { return cancelOnClickOutside; }
  public void setCancelOnClickOutside(boolean cancelOnClickOutside) { this.cancelOnClickOutside = cancelOnClickOutside; }

  public boolean getCancelOnOtherWindowOpen() { return cancelOnOtherWindowOpen; }
  public void setCancelOnOtherWindowOpen(boolean cancelOnOtherWindowOpen) { this.cancelOnOtherWindowOpen = cancelOnOtherWindowOpen; }

  public void setCancelOnWindowDeactivation(boolean cancelOnWindowDeactivation) { this.cancelOnWindowDeactivation = cancelOnWindowDeactivation; }

  public BePopupPositionContext getContext() { return context; }
  public void setContext(BePopupPositionContext context) { this.context = context; }

  public String getDimensionServiceKey() { return dimensionServiceKey; }
  public void setDimensionServiceKey(String dimensionServiceKey) { this.dimensionServiceKey = dimensionServiceKey; }

  /**
   * Returns requestFocus; there is no separate focusable field.
   */
  public boolean getFocusable() { return requestFocus; }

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

  /**
   * Reflects the latest result seen by getBeModel's subscription; false if no model was built or
   * no result has arrived.
   */
  public boolean getOk() { return ok; }

  public void setOwner(Component owner) { this.owner = owner; }

  public Processor<? super JBPopup> getPinCallback() { return pinCallback; }
  public void setPinCallback(Processor<? super JBPopup> pinCallback) { this.pinCallback = pinCallback; }

  public boolean getRequestFocus() { return requestFocus; }
  public void setRequestFocus(boolean requestFocus) { this.requestFocus = requestFocus; }

  public boolean isResizable() { return resizable; }
  public void setResizable(boolean resizable) { this.resizable = resizable; }

  public ActiveComponent getRightToolbarComponent() { return rightToolbarComponent; }
  public void setRightToolbarComponent(ActiveComponent rightToolbarComponent) { this.rightToolbarComponent = rightToolbarComponent; }

  public Dimension getSize() { return size; }
  public void setSize(Dimension size) { this.size = size; }

  public void setSpeedSearchAlwaysShown(boolean speedSearchAlwaysShown) { this.speedSearchAlwaysShown = speedSearchAlwaysShown; }

  public void setSpeedSearchEmptyText(String speedSearchEmptyText) { this.speedSearchEmptyText = speedSearchEmptyText; }

  public String getTitle() { return title; }
  public void setTitle(String title) { this.title = title; }

  public TitleIcon getTitleIcon() { return titleIcon; }

  public void setUseKeyForXYLocation(boolean useKeyForXYLocation) { this.useKeyForXYLocation = useKeyForXYLocation; }

  /**
   * Immutable pair of icons, either of which may be null.
   */
  public static final class TitleIcon {
    public final Icon regular;
    public final Icon inactive;

    public TitleIcon(Icon regular, Icon inactive) {
      this.regular = regular;
      this.inactive = inactive;
    }
  }
}
