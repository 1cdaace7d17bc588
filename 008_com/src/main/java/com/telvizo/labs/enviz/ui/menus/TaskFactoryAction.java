/*
 * Wraps a TaskFactory as a Cytoscape menu action. The factory and env map go to the superclass
 * constructor, and each activation asks the factory for a fresh task iterator and hands it to the
 * app's task manager.
 */
package com.telvizo.labs.enviz.ui.menus;

import java.awt.event.ActionEvent;
import java.util.Map;

import org.cytoscape.application.swing.AbstractCyAction;
import org.cytoscape.utils.CyUtils;
import org.cytoscape.work.TaskFactory;

public class TaskFactoryAction extends AbstractCyAction {
  private static final long serialVersionUID = -1586812634516059008L;
  private final TaskFactory taskFactory;
  
  public TaskFactoryAction(final TaskFactory factory, final Map env) {
    super(env, factory);
    this.taskFactory = factory;
  }
  
  @Override
  public final void actionPerformed(ActionEvent event) { 
    CyUtils.getAppAdapter().getTaskManager().execute(taskFactory.createTaskIterator());
  }
}
