package com.telvizo.labs.enviz.ui.model;

import com.telvizo.labs.lsiutils.StringUtil;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;

/**
 * A path with a cached existence flag; listeners register for "PathChanged" or "PathExists".
 */
public class PathSetting {
  private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
  
  private String path;

  /// <summary>
  /// The outcome of the last check for file existence,
  /// see {@link #refreshExists(String)}.
  /// </summary>
  private boolean exists;
  
  public final void addPathListener(final String propName, final PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(propName, listener);
  }
  
  /// <summary>
  /// Accepts null as value for <paramref name="path">.
  /// Does nothing if the path is unchanged.
  /// Informs listeners of 'PathChanged' events.
  /// </summary>
  public final void setPath(final String path) {
    // The third argument to stringEqual is passed as true, so paths that compare equal under it
    // count as unchanged and fire no event.
    if (!StringUtil.stringEqual(path, this.path, true)) {
      final String oldValue = this.path;
      this.path = path;
      // The existence flag is recomputed before listeners are told, so they read the new state.
      this.exists = isExisting();
      
      // fire change event
      changeSupport.firePropertyChange("PathChanged", oldValue, this.path);
    }
  }

  /// <summary>
  /// Rechecks the {@link #exists} state and sends a 'PathExists'
  /// event if the state has changed.
  /// </summary>
  /// <param name="path">path that the exists check was made for</param>
  public final void refreshExists(String path) {
    // A result for an earlier path is ignored, so a slow check cannot overwrite the state of the
    // current path.
    if (!StringUtil.stringEqual(path, this.path, true)) {
      // skip if not the current path
      return;
    }
    
    final boolean newexists = isExisting();
    if (exists == newexists) { // skip if the same answer
      return;
    }
    
    exists = newexists;
    // The old value is the negation of the new one, since the event fires only when the state
    // flips.
    changeSupport.firePropertyChange("PathExists", !exists, exists);
  }
  
  /// <summary>
  /// See {@link #setPath(String)}.
  /// </summary>
  public final String getPath() {
    return this.path;
  }
  
  public final boolean hasPath() {
    if (path == null) {
      return false;
    }
    // A path made only of whitespace counts as having no path.
    return StringUtil.hasChars(path.trim());
  }

  /// <summary>
  /// Checks whether the path names an existing file.
  /// </summary>
  public final boolean isExisting() {
    if (!hasPath()) {
      return false;
    }

    // Any existing file-system entry counts, including a directory.
    return new File(path).exists();
  }
}
