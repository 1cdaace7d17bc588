package com.telvizo.labs.enviz.ui.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

///Holds the permutation filtering settings.
///
///<p>Fires events for changed settings.</p>
public class PermutationSettings {
  /**
   * Current values; setters fire events, setAll does not.
   */
  private boolean doPermutationFiltering;
  private int numPermutations;
  private int randScoresAboveThreshold;
  private int enrichScoreThreshold;

  /**
   * Snapshot taken by setAll, used by restoreSaved.
   */
  private boolean savedDoPermutationFiltering;
  private int savedNumPermutations;
  private int savedRandScoresAboveThreshold;
  private int savedEnrichScoreThreshold;
  
  /**
   * Shared instance; the change support is created after it, which still works because instance
   * fields initialise in the constructor.
   */
  public static final PermutationSettings INSTANCE = new PermutationSettings();
  
  private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
  
  ///<param name="propName">'DoPermutationFiltering', 'NumPermutations',
  ///'PermutationsEnrichScoreThreshold', 'PermutationRandScoresAboveThreshold'</param>
  public final void addListener(final String propName, final PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(propName, listener);
  }
  
  ///<summary>
  ///Does not fire events.
  ///</summary>
  public final void setAll(final boolean permutationFiltering, final int numPermutations, final int enrichScore,
    final int randScoresAboveThreshold) {
    
    // Values are assigned without events, so listeners are not told about this bulk load.
    doPermutationFiltering = permutationFiltering;
    this.numPermutations = numPermutations;
    this.randScoresAboveThreshold = randScoresAboveThreshold;
    enrichScoreThreshold = enrichScore;
    
    // save for restoration
    savedDoPermutationFiltering = permutationFiltering;
    savedNumPermutations = numPermutations;
    savedRandScoresAboveThreshold = randScoresAboveThreshold;
    savedEnrichScoreThreshold = enrichScore;
  }
  
  /// <summary>
  /// Verifies event is a change relative to current state before
  /// initiating changes.
  /// Events fired:
  /// <ul>
  /// <li>'DoPermutationFiltering', (boolean)</li>
  /// </ul>
  /// </summary>
  public final void setDoPermutationFiltering(final boolean permutationFiltering) {
    // Equal values return early, so no event is fired for an unchanged setting.
    if (permutationFiltering == doPermutationFiltering) {
      return;
    }
    final boolean oldval = doPermutationFiltering;
    doPermutationFiltering = permutationFiltering;
    changeSupport.firePropertyChange("DoPermutationFiltering", oldval, permutationFiltering);
  }
  
  public final boolean isDoPermutationFiltering() {
    return this.doPermutationFiltering;
  }
  
  /// <summary>
  /// Verifies event is a change relative to current state before
  /// initiating changes.
  /// Events fired:
  /// <ul>
  /// <li>'NumPermutations', (integer)</li>
  /// </ul>
  /// </summary>
  public final void setNumPermutations(final int numPermutations) {
    if (numPermutations == this.numPermutations) {
      return;
    }
    final int oldval = this.numPermutations;
    this.numPermutations = numPermutations;
    changeSupport.firePropertyChange("NumPermutations", oldval, numPermutations);
  }
  
  public final int getNumPermutations() {
    return numPermutations;
  }
  
  public final int getEnrichScoreThreshold() {
    return enrichScoreThreshold;
  }
  
  /// <summary>
  /// Verifies event is a change relative to current state before
  /// initiating changes.
  /// Events fired:
  /// <ul>
  /// <li>'PermutationsEnrichScoreThreshold', (integer)</li>
  /// </ul>
  /// </summary>
  public final void setEnrichScoreThreshold(final int n) {
    if (enrichScoreThreshold == n) {
      return;
    }
    final int oldval = enrichScoreThreshold;
    enrichScoreThreshold = n;
    changeSupport.firePropertyChange("PermutationsEnrichScoreThreshold", oldval, n);
  }
  
  public final int getRandScoresAboveThreshold() {
    return randScoresAboveThreshold;
  }
  
  /// <summary>
  /// Verifies event is a change relative to current state before
  /// initiating changes.
  /// Events fired:
  /// <ul>
  /// <li>'PermutationRandScoresAboveThreshold', (integer)</li>
  /// </ul>
  /// </summary>
  public final void setRandScoresAboveThreshold(final int n) {
    if (randScoresAboveThreshold == n) {
      return;
    }
    final int oldval = randScoresAboveThreshold;
    randScoresAboveThreshold = n;
    changeSupport.firePropertyChange("PermutationRandScoresAboveThreshold", oldval, n);
  }
  
  /// <summary>
  /// Restore the permutation filtering settings to those saved during
  /// the previous setAll() call.
  /// </summary>
  public final void restoreSaved() {
    // Goes through the setters, so an event fires only for each setting that differs from its
    // saved value; the event order follows these calls.
    this.setDoPermutationFiltering(savedDoPermutationFiltering);
    this.setNumPermutations(savedNumPermutations);
    this.setEnrichScoreThreshold(savedEnrichScoreThreshold);
    this.setRandScoresAboveThreshold(savedRandScoresAboveThreshold);
  }
}
