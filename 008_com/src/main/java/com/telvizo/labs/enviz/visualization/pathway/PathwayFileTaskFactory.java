/*
 * A task factory that is always ready. Each createTaskIterator call wraps one new
 * PathwayAnnotationFileTask built from the source file, target file and pathway name fixed at
 * construction.
 */
package com.telvizo.labs.enviz.visualization.pathway;

import java.io.File;

import org.cytoscape.work.AbstractTaskFactory;
import org.cytoscape.work.TaskIterator;

public class PathwayFileTaskFactory extends AbstractTaskFactory {
    private final File sourceFile;
    private final File targetFile;
    private final String pathwayName;

    public PathwayFileTaskFactory(File sourceFile, File targetFile, String pathwayName) {
        this.sourceFile = sourceFile;
        this.targetFile = targetFile;
        this.pathwayName = pathwayName;
    }

    @Override
    public final TaskIterator createTaskIterator() {
        return new TaskIterator(new PathwayAnnotationFileTask(sourceFile, targetFile, pathwayName));
    }

    /**
     * Returns true unconditionally; neither file is checked for existence before the task is
     * created.
     */
    public final boolean isReady() {
        return true;
    }
}
