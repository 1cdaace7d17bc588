/*
 * Keeps styles and per-view choices in memory; unset views and a null current fall back to the
 * default.
 */
package cytoscape.standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.vizmap.VisualMappingManager;
import org.cytoscape.view.vizmap.VisualStyle;
import org.cytoscape.view.vizmap.VisualStyleFactory;

// Stand-in for the Cytoscape 3 desktop's style manager and style factory.
public final class Styles implements VisualMappingManager, VisualStyleFactory {
    private final Set<VisualStyle> styles = new LinkedHashSet<>();
    private final Map<CyNetworkView, VisualStyle> byView = new LinkedHashMap<>();
    private final VisualStyle defaultStyle = new Style("default");
    private VisualStyle current = defaultStyle;

    Styles() {
        styles.add(defaultStyle);
    }

    @Override
    public synchronized void addVisualStyle(VisualStyle style) {
        styles.add(style);
    }

    @Override
    public synchronized Set<VisualStyle> getAllVisualStyles() {
        return new LinkedHashSet<>(styles);
    }

    @Override
    public VisualStyle getDefaultVisualStyle() {
        return defaultStyle;
    }

    @Override
    public synchronized VisualStyle getCurrentVisualStyle() {
        return current;
    }

    @Override
    public synchronized void setCurrentVisualStyle(VisualStyle style) {
        current = style == null ? defaultStyle : style;
    }

    @Override
    public synchronized VisualStyle getVisualStyle(CyNetworkView view) {
        return byView.getOrDefault(view, defaultStyle);
    }

    @Override
    public synchronized void setVisualStyle(VisualStyle style, CyNetworkView view) {
        byView.put(view, style);
    }

    @Override
    public VisualStyle createVisualStyle(String title) {
        return new Style(title);
    }

    @Override
    public VisualStyle createVisualStyle(VisualStyle original) {
        // Only copies styles made here; other VisualStyle classes fail the cast.
        return new Style((Style) original);
    }
}
