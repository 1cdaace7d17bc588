package com.telvizo.labs.lsiutils.impl;

import com.telvizo.labs.lsiutils.ListenerStore;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;

/**
 * The listeners in the order they were added; a listener is held once.
 */
public class ListenerStoreImpl implements ListenerStore
{
  private final List listeners = new ArrayList(2);

  @Override
  public boolean addListener(EventListener el)
  {
    if (el == null || listeners.contains(el))
      return false;
    return listeners.add(el);
  }

  @Override
  public boolean removeListener(EventListener el)
  {
    return listeners.remove(el);
  }

  @Override
  public List getListeners()
  {
    return new ArrayList(listeners);
  }

  /** Iterates over a copy, so listeners may be removed while being told. */
  @Override
  public Iterator iterator()
  {
    return getListeners().iterator();
  }

  @Override
  public boolean hasListeners()
  {
    return !listeners.isEmpty();
  }

  @Override
  public void clear()
  {
    listeners.clear();
  }
}
