/*
 * Hands an app the desktop's managers, factories, registrar, task manager and core properties;
 * many getters of Cytoscape's CyAppAdapter are absent here.
 */
package org.cytoscape.app;

import org.cytoscape.application.CyApplicationManager;
import org.cytoscape.model.CyNetworkFactory;
import org.cytoscape.model.CyNetworkManager;
import org.cytoscape.property.CyProperty;
import org.cytoscape.service.util.CyServiceRegistrar;
import org.cytoscape.view.layout.CyLayoutAlgorithmManager;
import org.cytoscape.view.model.CyNetworkViewFactory;
import org.cytoscape.view.model.CyNetworkViewManager;
import org.cytoscape.view.vizmap.VisualMappingFunctionFactory;
import org.cytoscape.view.vizmap.VisualMappingManager;
import org.cytoscape.view.vizmap.VisualStyleFactory;
import org.cytoscape.work.TaskManager;

import java.util.Properties;

// Stand-in for the Cytoscape 3 app API: the desktop's services as an app sees them.
public interface CyAppAdapter {
    CyApplicationManager getCyApplicationManager();

    CyLayoutAlgorithmManager getCyLayoutAlgorithmManager();

    CyNetworkFactory getCyNetworkFactory();

    CyNetworkManager getCyNetworkManager();

    CyNetworkViewFactory getCyNetworkViewFactory();

    CyNetworkViewManager getCyNetworkViewManager();

    CyServiceRegistrar getCyServiceRegistrar();

    TaskManager<?, ?> getTaskManager();

    VisualMappingManager getVisualMappingManager();

    VisualMappingFunctionFactory getVisualMappingFunctionContinuousFactory();

    VisualMappingFunctionFactory getVisualMappingFunctionDiscreteFactory();

    VisualMappingFunctionFactory getVisualMappingFunctionPassthroughFactory();

    VisualStyleFactory getVisualStyleFactory();

    CyProperty<Properties> getCoreProperties();
}
