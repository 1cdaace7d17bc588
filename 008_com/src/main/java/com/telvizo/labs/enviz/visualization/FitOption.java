package com.telvizo.labs.enviz.visualization;

/**
 * Passed as doFit or fitFlag. RefreshViewTask uses ON when adding a view.
 */
public enum  FitOption {
    ON, OFF
}
