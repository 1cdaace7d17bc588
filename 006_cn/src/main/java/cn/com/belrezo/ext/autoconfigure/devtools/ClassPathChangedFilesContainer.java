package cn.com.belrezo.ext.autoconfigure.devtools;

import org.springframework.boot.devtools.classpath.ClassPathChangedEvent;
import org.springframework.boot.devtools.filewatch.ChangedFiles;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects the class path changes that devtools reports (restart is no longer triggered by them),
 * until {@code /devtools/restart} asks for the restart.
 */
public class ClassPathChangedFilesContainer implements ApplicationListener<ClassPathChangedEvent> {

    private final ApplicationContext applicationContext;
    private final Set<ChangedFiles> changedFiles = new LinkedHashSet<>();

    public ClassPathChangedFilesContainer(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void onApplicationEvent(ClassPathChangedEvent event) {
        if (!event.isRestartRequired()) {
            synchronized (changedFiles) {
                changedFiles.addAll(event.getChangeSet());
            }
        }
    }

    public Set<ChangedFiles> getChangedFilesAndClear() {
        synchronized (changedFiles) {
            Set<ChangedFiles> copy = new LinkedHashSet<>(changedFiles);
            changedFiles.clear();
            return copy;
        }
    }

    /** Publishes the changes as a class path change that requires a restart. */
    @SuppressWarnings("unchecked")
    public void requestRestart(Set<?> changedFilesSet) {
        applicationContext.publishEvent(new ClassPathChangedEvent(this, (Set<ChangedFiles>) changedFilesSet, true));
    }
}
