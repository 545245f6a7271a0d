/*
 * Generates a font file for "ABA" at size 24 and reads it back little-endian. The file must hold
 * an 8-byte header of a fixed constant and the size, one 8-byte index entry per distinct
 * character, a -1 terminator, and then each glyph's rows. A repeated run must write identical
 * bytes, and empty text or a missing output path must be refused.
 */
package com.quatetec.fonttoollib;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FontFileGeneratorTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesHeaderIndexAndGlyphsForEachDistinctCharacter() throws Exception {
		File out = new File(tmp.getRoot(), "font.bin");
		FontFileGenerator gen = new FontFileGenerator();
		gen.setText("ABA");
		gen.setSize(24);
		gen.setOutPutFile(out.getPath());
		assertTrue(gen.generateFile());

		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(0x98660, b.getInt(0));
		assertEquals(24, b.getInt(4));
		// Glyph data starts after the header, two entries and the terminator: 8 + 2 × 8 + 4 = 28.
		int offset = 8 + 2 * 8 + 4;
		int end = offset;
		for (int i = 0; i < 2; i++) {
			int entry = 8 + i * 8;
			assertEquals("AB".charAt(i), b.getShort(entry));
			// Each entry holds the character, a row width in bytes that is a multiple of 4, a
			// positive byte at +3, and the glyph's offset. A glyph spans lineBytes × 24 bytes,
			// e.g. at 4 bytes per row the second glyph starts at 28 + 96 = 124.
			int lineBytes = b.get(entry + 2) & 0xff;
			assertEquals(0, lineBytes % 4);
			assertTrue(b.get(entry + 3) > 0);
			assertEquals(end, b.getInt(entry + 4));
			end += lineBytes * 24;
		}
		assertEquals(-1, b.getInt(8 + 2 * 8));
		assertEquals(end, out.length());
		assertEquals(2, gen.getBitmapList().size());
		boolean set = false;
		for (int i = offset; i < end; i++) {
			set |= b.get(i) != 0;
		}
		assertTrue("glyphs hold set pixels", set);

		byte[] first = Files.readAllBytes(out.toPath());
		assertTrue("a second run writes the same file", gen.generateFile());
		assertArrayEquals(first, Files.readAllBytes(out.toPath()));
		// The list still holds 2 after the second run, so generating again adds no duplicates.
		assertEquals(2, gen.getBitmapList().size());
	}

	@Test
	public void refusesEmptyTextOrOutput() {
		FontFileGenerator gen = new FontFileGenerator();
		// A fresh generator with neither text nor an output path fails.
		assertFalse(gen.generateFile());
		gen.setOutPutFile(new File(tmp.getRoot(), "x").getPath());
		gen.setText("");
		assertFalse(gen.generateFile());
	}
}
