/*
 * On each path change, stores the parent folder of the new file path as the settings' remembered
 * output directory.
 */
package com.telvizo.labs.enviz.ui.model;

import com.telvizo.labs.enviz.ui.UiUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

class OutputDirListener implements PropertyChangeListener {
  final AnalysisSettings settings;
  
  OutputDirListener(AnalysisSettings settings) {
    this.settings = settings;
  }
  
  @Override
  public final void propertyChange(final PropertyChangeEvent event) {
    final String filePath = (String)event.getNewValue();
    // A cleared or blank path leaves the remembered directory unchanged.
    if (UiUtil.isBlank(filePath)) {
      return;
    }
    final File outFile = new File(filePath);
    final File parentDir = outFile.getParentFile();
    // A bare file name such as "report.txt" has no parent, so nothing is stored.
    if (parentDir == null) {
      return;
    }
    AnalysisSettings.applyOutputDir(settings, parentDir.getPath());
  }
}
