package com.telvizo.labs.enviz.visualization.go;

/** Whether a gene is associated with its direct GO terms only or also with their parent terms */
public enum GeneGoMode {
    GENE_TO_DIRECT_GOS,
    GENE_TO_DIRECT_AND_PARENT_GOS
}
