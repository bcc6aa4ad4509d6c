// Plain stand-in of the IDE host platform: com.jetbrains.rd.ui.bindable.
package com.jetbrains.rd.ui.bindable

import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import java.awt.Component

/** Whether the component is showing, kept up to date as it is shown and hidden. */
fun Component.showingProperty(): IPropertyView<Boolean> = Property(isShowing).also { property ->
  addHierarchyListener { property.value = isShowing }
}
