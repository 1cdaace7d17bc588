/*
 * Maps a fixed list of organism names to taxon id strings and derives two-letter abbreviations
 * from two-word names. It also normalizes ids by trimming them and optionally upper-casing them.
 * The table is static, so every instance shares it.
 */
package com.telvizo.labs.enviz.data;

import com.telvizo.labs.lsiutils.MiscUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class OrganismData implements IdNormalizer {

    /**
     * Insertion-ordered, so getOrganismNames lists organisms in the order they are put below.
     */
    private static Map taxonIds = new LinkedHashMap ();
    
    static {
        taxonIds.put("Anopheles gambiae", "7165");
        taxonIds.put("Arabidopsis thaliana", "3702");
        taxonIds.put("Bacillus subtilis", "1423");
        taxonIds.put("Bos taurus", "9913");
        taxonIds.put("Caenorhabditis elegans", "6239");
        taxonIds.put("Canis familiaris", "9615");
        taxonIds.put("Danio rerio", "7955");
        taxonIds.put("Drosophila melanogaster", "7227");
        taxonIds.put("Equus caballus", "9796");
        taxonIds.put("Gallus gallus", "9031");
        taxonIds.put("Homo sapiens", "9606");
        taxonIds.put("Mus musculus", "10090");
        taxonIds.put("Mycobacterium tuberculosis", "1773");
        taxonIds.put("Oryza sativa", "4530");
        taxonIds.put("Pan troglodytes", "9598");
        taxonIds.put("Rattus norvegicus", "10116");
        taxonIds.put("Saccharomyces cerevisiae", "4932");
        taxonIds.put("Sus scrofa", "9823");
        taxonIds.put("Zea mays", "4577");
    }
    
    @Override public final String getTaxonId (String organism) {
        // Exact, case-sensitive match; an unknown name gives null.
        return (String) taxonIds.get(organism);
    }

    @Override public final String getOrganismAbbreviation (String organism, boolean upCaseFirstLetter) {
        // "Homo sapiens" with the flag set gives "Hs", and without it "hs"; only the first letter
        // of the first word can be upper case.
        String[] words = organism.trim().split(" ");
        // Exactly two space-separated words are expected; a doubled space makes an empty middle
        // word and fails this check.
        if (words.length != 2) MiscUtils.throwIllegalArgumentException("getOrganismAbbreviation() was given '"+ organism +"' which isn't two words!");
        String abbrev = "";
        for (int wordIdx=0; wordIdx<words.length; ++wordIdx) {
            char letter = 0;
            if (upCaseFirstLetter && wordIdx==0) {
                // upper case first letter of first word
                letter = Character.toUpperCase(words[wordIdx].charAt(0));
            } else {
                letter = Character.toLowerCase(words[wordIdx].charAt(0));
            }
            abbrev += letter;
        }
        return abbrev;
    }

    @Override public final Set<String> getOrganismNames () {
        // Live key view of the shared static map.
        return taxonIds.keySet();
    }

    @Override public final String normalize (String id, boolean upperCase) {
        final String trimmed = id.trim();
        // toUpperCase uses the default locale.
        return upperCase ? trimmed.toUpperCase() : trimmed;
    }
}
