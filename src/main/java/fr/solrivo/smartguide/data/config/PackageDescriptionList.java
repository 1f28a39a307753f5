package fr.solrivo.smartguide.data.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The remote package list: {"packages": [...]}.
 */
public class PackageDescriptionList {
    public List<PackageDescription> packages;

    /**
     * First package of the language, or null when there is none.
     */
    public PackageDescription getLanguagePackage(String lang) {
        List<PackageDescription> languagePackages = getLanguagePackages(lang);
        if (languagePackages == null) {
            return null;
        }
        // get(0) cannot fail here, because getLanguagePackages returns null rather than an empty
        // list.
        return languagePackages.get(0);
    }

    /**
     * Packages of the language, in list order, or null when there is none.
     */
    public List<PackageDescription> getLanguagePackages(String lang) {
        if (packages == null) {
            return null;
        }
        List<PackageDescription> languagePackages = new ArrayList<>();
        for (PackageDescription packageDescription : packages) {
            // Exact, case-sensitive match. Packages without a language never match, and a null
            // lang matches none.
            if (packageDescription.language != null && packageDescription.language.equals(lang)) {
                languagePackages.add(packageDescription);
            }
        }
        // An empty result becomes null, so callers test for null rather than for emptiness.
        if (languagePackages.isEmpty()) {
            return null;
        }
        return languagePackages;
    }
}
