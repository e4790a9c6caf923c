/*
 * Tests stored name entries under Robolectric. The entry helper builds almost every entry, so the
 * tests differ only in name and year. They check four things: the validity rule, a write and read
 * back through Java object streams, the date built by the older NameEntry2 constructor, and a
 * NameList that is written to, erased from and read back from the application context's storage.
 */
package com.pelnedor.AstroTab.Services;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.GregorianCalendar;

import com.pelnedor.AstroTab.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Stored entries: the validity rule, the element-wise stream form that names.db keeps, the list's erase. */
@RunWith(RobolectricTestRunner.class)
public class NameEntryTest {

    /**
     * GregorianCalendar months count from zero, so month 5 is June and each entry falls on 15 June
     * of the given year at 10:30; the offset, coordinates and place names are the same in every
     * entry.
     */
    private static AbstractNameEntry entry(String name, int year) {
        return AbstractNameEntry.createEntry(name, true, new GregorianCalendar(year, 5, 15, 10, 30),
                2f, 48.85f, 2.35f, "Paris", "Ile-de-France", "France");
    }

    @Test
    public void validityNeedsANameAndADateInRange() {
        // The three entries differ only in name or year, so an empty name alone, and the year 2040
        // alone, are each enough to make an entry invalid.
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
        // Closing flushes the object stream's buffer into the byte array before the bytes are
        // handed to the stream-reading factory.
        out.close();
        AbstractNameEntry back = AbstractNameEntry.createEntry(
                new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals("Ann", back.getName());
        assertEquals(e.getDate(), back.getDate());
        assertEquals("Paris", back.getLocality());
        // The latitude was given as the float 48.85f, which holds 48.85 only approximately, so it
        // is compared as a double within 1e-4.
        assertEquals(48.85, back.getLatitude(), 1e-4);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void anOlderEntryKeepsDecemberAndALastDayOfTheMonth() {
        // Month arguments are zero-based here too: 31 with month 11 is 31 December 1980, a day
        // that November, month 10, does not have.
        NameEntry2 december = new NameEntry2("Ann", false, 31, 11, 1980, 10, 30, 1f, 0, 0, "", "", "");
        AppHost.assertMinute(new GregorianCalendar(1980, 11, 31, 10, 30), december.getDate());
        assertEquals(11, december.getMonth());
        // the day is not resolved in the current month and year, where a 29th may roll over
        NameEntry2 leapDay = new NameEntry2("Ann", false, 29, 1, 1980, 10, 30, 1f, 0, 0, "", "", "");
        // 29 February exists in 1980 only because 1980 is a leap year.
        AppHost.assertMinute(new GregorianCalendar(1980, 1, 29, 10, 30), leapDay.getDate());
    }

    @Test
    public void erasingAListKeptInTheDatabaseEmptiesIt() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        NameList names = new NameList();
        names.add(entry("Ann", 1980));
        // The list is written first so that the erase has stored data to remove; the last check
        // reads a fresh list to show that the erase reached storage and not only this in-memory
        // list.
        assertTrue(names.writeList(context));
        assertTrue(names.eraseList(context));
        assertTrue(names.isEmpty());
        assertTrue(new NameList().readList(context).isEmpty());
    }
}
