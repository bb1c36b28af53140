/*
 * Checks the identifiers CatalogChanges.id builds from a definition kind and name.
 */
package ru.zalnerio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogChangesTest {
    @Test public void idFoldsCaseAndNormalFormPerCodePoint() throws Exception {
        String id = CatalogChanges.id("tag", "Работа é");
        // The identifier is the kind, a colon and 64 upper-case hex digits.
        assertTrue(id, id.matches("tag:[0-9A-F]{64}"));
        // Upper case and a decomposed e with a combining accent give the same identifier as the
        // composed, lower-case name.
        assertEquals(id, CatalogChanges.id("tag", "РАБОТА e\u0301"));
        // The kind is part of the identifier, so a folder and a tag with one name differ.
        assertNotEquals(id, CatalogChanges.id("folder", "Работа é"));
        // One code point maps to one: ß has no single upper-case code point and stays itself.
        assertNotEquals(CatalogChanges.id("tag", "straße"), CatalogChanges.id("tag", "STRASSE"));
        assertEquals(CatalogChanges.id("tag", "straße"), CatalogChanges.id("tag", "STRAßE"));
    }
}
