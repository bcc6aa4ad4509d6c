package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.client.ClientAppSession

enum class BeConversionContext { LUX, POPUP, SCROLL_PANE, TREE_GRID }

/**
 * How a converted control follows its component for [session]'s client: with [modelChangeTrack] the client's changes
 * go back to the component (to [modelChangeComponentProvider]'s component when given, between [beforeModelChange] and
 * [afterModelChange]); with [componentChangeTrack] the component's later changes go to the client.
 */
class TrackOptions(
  val session: ClientAppSession,
  val modelChangeTrack: Boolean = true,
  val componentChangeTrack: Boolean = modelChangeTrack,
  val conversionContext: BeConversionContext? = null,
  val beforeModelChange: (() -> Unit)? = null,
  val afterModelChange: (() -> Unit)? = null,
  val modelChangeComponentProvider: (() -> Any?)? = null,
)
