/*
 * Keeps two files and their names, and on each createTaskIterator call hands all four to a new
 * CreateGoAnnotationsTask that is the only task of a fresh iterator.
 */
package com.telvizo.labs.enviz.visualization.go;

import java.io.File;

import org.cytoscape.work.AbstractTaskFactory;
import org.cytoscape.work.TaskIterator;

public class GoFileTaskFactory extends AbstractTaskFactory {
    private final File sourceFile;
    private final File targetFile;
    private final String sourceName;
    private final String targetName;

    /**
     *
     * @param sourceFile
     * @param targetFile
     * @param source the source name
     * @param target the target name
     */
    public GoFileTaskFactory(File sourceFile, File targetFile, String source, String target) {
        this.sourceFile = sourceFile;
        this.targetFile = targetFile;
        this.sourceName = source;
        this.targetName = target;
    }

    @Override
    public final TaskIterator createTaskIterator() {
        return new TaskIterator(new CreateGoAnnotationsTask(sourceFile, targetFile, sourceName, targetName));
    }

    /**
     * Returns true unconditionally, so this factory makes no check that either file exists.
     */
    public final boolean isReady() {
        return true;
    }
}
