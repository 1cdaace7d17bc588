package com.telvizo.labs.enviz.visualization.go;

/**
 * Tells a data reader whether an unopenable local file should trigger a fresh download.
 */
public enum UnreadableDataPolicy {
    LOAD_FROM_INTERNET_WHEN_UNREADABLE, 
    THROW_EXCEPTION_WHEN_UNREADABLE
}
