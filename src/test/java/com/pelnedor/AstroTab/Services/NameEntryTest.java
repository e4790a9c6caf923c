package com.pelnedor.AstroTab.Services;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Stored entries: the validity rule and the element-wise stream form that names.db keeps. */
@RunWith(RobolectricTestRunner.class)
public class NameEntryTest {

    private static AbstractNameEntry entry(String name, int year) {
        return AbstractNameEntry.createEntry(name, true, new GregorianCalendar(year, 5, 15, 10, 30),
                2f, 48.85f, 2.35f, "Paris", "Ile-de-France", "France");
    }

    @Test
    public void validityNeedsANameAndADateInRange() {
        assertTrue(entry("Ann", 1980).isValid());
        assertFalse(entry("", 1980).isValid());
        assertFalse(entry("Ann", 2040).isValid());
    }

    @Test
    public void streamRoundTripKeepsTheFields() throws Exception {
        AbstractNameEntry e = entry("Ann", 1980);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        e.writeEntry(out);
        out.close();
        AbstractNameEntry back = AbstractNameEntry.createEntry(
                new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals("Ann", back.getName());
        assertEquals(e.getDate(), back.getDate());
        assertEquals("Paris", back.getLocality());
        assertEquals(48.85, back.getLatitude(), 1e-4);
    }
}
