package com.telvizo.labs.enviz.data;

import java.util.Set;

public interface IdNormalizer {

    /**
     * Shared instance backed by OrganismData's fixed organism table.
     */
    public static final IdNormalizer INSTANCE = new OrganismData ();
    
    public String getTaxonId (String organismName);
    
    public String getOrganismAbbreviation (String organismName, boolean capitalized);
    
    public Set<String> getOrganismNames ();

    /** The identifier without surrounding blanks, upper-cased when asked, so ids match whatever their case. */
    public String normalize (String id, boolean upperCase);
    
}
