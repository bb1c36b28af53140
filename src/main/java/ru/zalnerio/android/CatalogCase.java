package ru.zalnerio.android;

/**
 * Case mapping for catalog ids: one code point in, one code point out, with no locale, so every
 * client that follows the same Unicode tables gives the same id.
 */
final class CatalogCase {
    private CatalogCase() { }

    static int upper(int code) { return Character.toUpperCase(code); }
}
