/*
 * On each path change, stores the parent folder of the new file path as the settings' remembered
 * input directory.
 */
package com.telvizo.labs.enviz.ui.model;

import com.telvizo.labs.enviz.ui.UiUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

class InputDirListener implements PropertyChangeListener {
  final AnalysisSettings settings;
  
  InputDirListener(AnalysisSettings settings) {
    this.settings = settings;
  }
  
  @Override
  public final void propertyChange(final PropertyChangeEvent event) {
    final String filePath = (String)event.getNewValue();
    // A cleared or blank path leaves the remembered directory unchanged.
    if (UiUtil.isBlank(filePath)) {
      return;
    }
    final File inFile = new File(filePath);
    final File parentDir = inFile.getParentFile();
    // A bare file name such as "genes.txt" has no parent, so nothing is stored.
    if (parentDir == null) {
      return;
    }
    AnalysisSettings.applyInputDir(settings, parentDir.getPath());
  }
}
