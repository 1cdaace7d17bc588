// Stand-in for the WikiPathways app's services: a pathway's identity.
package org.wikipathways.cytoscapeapp;

public final class WPPathway {
    private final String id, revision, name, species, url;

    public WPPathway(String id, String revision, String name, String species, String url) {
        this.id = id;
        this.revision = revision;
        this.name = name;
        this.species = species;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getRevision() {
        return revision;
    }

    public String getName() {
        return name;
    }

    public String getSpecies() {
        return species;
    }

    public String getUrl() {
        return url;
    }
}
