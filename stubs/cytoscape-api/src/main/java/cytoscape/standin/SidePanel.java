package cytoscape.standin;

import javax.swing.JTabbedPane;

import org.cytoscape.application.swing.CytoPanel;
import org.cytoscape.application.swing.CytoPanelComponent;
import org.cytoscape.application.swing.CytoPanelComponent2;

// Stand-in for the Cytoscape 3 desktop's side panels: the app components registered for one side, as tabs.
public final class SidePanel extends JTabbedPane implements CytoPanel {
    private static final long serialVersionUID = 1L;

    void add(CytoPanelComponent c) {
        addTab(c.getTitle(), c.getIcon(), c.getComponent());
    }

    void remove(CytoPanelComponent c) {
        remove(c.getComponent());
    }

    @Override
    public int indexOfComponent(String identifier) {
        for (int i = 0; i < getTabCount(); i++)
            if (getComponentAt(i) instanceof CytoPanelComponent2
                    && identifier.equals(((CytoPanelComponent2) getComponentAt(i)).getIdentifier()))
                return i;
        return -1;
    }
}
