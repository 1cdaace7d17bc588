package com.telvizo.labs.enviz.visualization;

/**
 * Passed as fitOption. RefreshViewTask uses ON when adding a view.
 */
public enum  FitOption {
    ON, OFF
}
