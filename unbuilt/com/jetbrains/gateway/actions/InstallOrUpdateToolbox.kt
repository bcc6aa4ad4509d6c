/*
 * A suspending entry point that delegates installing or updating to ToolboxDiscovery.
 */
package com.jetbrains.gateway.actions

suspend fun installOrUpdateToolbox() {
  ToolboxDiscovery.installOrUpdate()
}
