// Plain stand-in of the IDE host platform: com.intellij.openapi.wm.ex.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowType;
import javax.swing.Icon;
import javax.swing.JComponent;

public interface ToolWindowEx extends ToolWindow {
  JComponent getDecorator();
  ToolWindowDecoration getDecoration();
  ToolWindowType getInternalType();
  void stretchWidth(int value);
  void stretchHeight(int value);

  final class ToolWindowDecoration {
    /**
     * Unlike the platform's class, this stub keeps neither argument.
     */
    public ToolWindowDecoration(Icon icon, ActionGroup actionGroup) {}
  }
}
