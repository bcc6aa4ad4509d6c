/*
 * Collects list-popup options for content that is a table, list or tree. The private constructor
 * takes any JComponent, but only the three public ones are callable from outside, which limits
 * content to those kinds. Until a setter runs, closeOnEnter is true, every other flag false, and
 * the font, callbacks and namer null.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.util.Consumer
import com.intellij.util.Function
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JTable
import javax.swing.JTree

class BeListPopupContentProvider<T> private constructor(content: JComponent) : BePopupContentProvider(content) {
  /**
   * The cast routes the call to the private constructor; passing the table uncast would resolve to
   * this same constructor again.
   */
  constructor(table: JTable) : this(table as JComponent)
  /**
   * Only this constructor ties T to the element type; for a table or tree, T is whatever the
   * caller declares.
   */
  constructor(list: JList<T>) : this(list as JComponent)
  constructor(tree: JTree) : this(tree as JComponent)

  private var autoSelectIfEmpty = false
  private var autoselectOnMove = false
  private var closeOnEnter = true
  private var filterAlwaysVisible = false
  private var font: Font? = null
  /**
   * The single-item callbacks take one T, while itemsChosenCallback takes a set of T; `in` lets a
   * consumer of a supertype, such as Any, be passed.
   */
  private var itemChosenCallback: Consumer<in T>? = null
  private var itemChosenRunnable: Runnable? = null
  private var itemSelectedCallback: Consumer<in T>? = null
  private var itemsChosenCallback: Consumer<in Set<T>>? = null
  private var namerForFiltering: Function<in T, String>? = null
  private var shouldScrollToPreselectedValue = false

  fun setAutoSelectIfEmpty(autoSelect: Boolean) { autoSelectIfEmpty = autoSelect }
  fun setAutoselectOnMove(autoselect: Boolean) { autoselectOnMove = autoselect }
  fun setCloseOnEnter(close: Boolean) { closeOnEnter = close }
  fun setFilterAlwaysVisible(visible: Boolean) { filterAlwaysVisible = visible }
  fun setFont(font: Font?) { this.font = font }
  fun setItemChosenCallBack(callback: Consumer<in T>) { itemChosenCallback = callback }
  fun setItemChosenRunnable(runnable: Runnable) { itemChosenRunnable = runnable }
  /**
   * This setter and setNamerForFiltering accept null to clear the value; the chosen-item setters
   * take non-null values only.
   */
  fun setItemSelectedCallback(callback: Consumer<in T>?) { itemSelectedCallback = callback }
  fun setItemsChosenCallBack(callback: Consumer<in Set<T>>) { itemsChosenCallback = callback }
  fun setNamerForFiltering(namer: Function<in T, String>?) { namerForFiltering = namer }
  fun setShouldScrollToPreselectedValue(scroll: Boolean) { shouldScrollToPreselectedValue = scroll }
}
