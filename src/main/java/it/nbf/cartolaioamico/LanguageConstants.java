/*
 * Holds parallel arrays of language display names and codes, indexed together; each has one entry.
 */
package it.nbf.cartolaioamico;

public final class LanguageConstants {

    public static final class LanguageValues {
        public static final String[] languageNames  = {"Italiano"};
        public static final String[] languageCodes  = {"IT"};
    }
}
