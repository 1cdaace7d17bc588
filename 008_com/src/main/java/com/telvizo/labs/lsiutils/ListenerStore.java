package com.telvizo.labs.lsiutils;

import java.util.EventListener;
import java.util.Iterator;
import java.util.List;

/**
 * An interface to be used by classes which fire events but don't otherwise use or need access to the list of registered
 * listeners. A "ListenerStore" is capable of being on the receiving end of add X listener and remove X listener calls,
 * storing them away, and being capable of returning the complete list of all the currently registered listeners.
 */

public interface ListenerStore
{

  /** Returns true if successful/if addition was allowed. */
  boolean addListener(EventListener el);

  /** Returns true of found/successful/removal was allowed. */
  boolean removeListener(EventListener el);

  /** Must always return non-null list - possibly empty. */
  List getListeners();

  /**
   * Must always return non-null Iterator - possibly empty. For efficiency, does not create a list copy like
   * #getListeners.
   */
  Iterator iterator();

  /** Convenience method */
  boolean hasListeners();

  /** Convenience method. */
  public void clear();
}
