/*
 * Builds ELF images with TestData and checks what parse reads from them, the 16 KB verdict, and
 * the error messages for bad or truncated input.
 */
package com.velrilor.sofileopener;

import static java.nio.ByteOrder.BIG_ENDIAN;
import static java.nio.ByteOrder.LITTLE_ENDIAN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class ElfParserTest {

    @Test
    public void readsElf32BigEndianHeadersAndNeededLibrariesInOrder() {
        // Big-endian ELF32 covers the other word size and byte order. The expected e_phoff of 52
        // is the ELF32 header size, and the second program header has type 2, PT_DYNAMIC.
        ElfParser.ElfInfo info = ElfParser.parse(TestData.elf(false, BIG_ENDIAN, new long[]{0x10000}, "liblog.so", "libz.so"));
        assertEquals("ELF32", info.elfClass);
        assertEquals("Big Endian", info.endian);
        assertEquals("ARM", info.machine);
        assertEquals("ET_DYN", info.type);
        assertEquals(52, info.programHeaderOffset);
        assertEquals(2, info.programHeaderCount);
        assertEquals(0x10000, info.programHeaders.get(0).align);
        assertEquals(2, info.programHeaders.get(1).type);
        // Names come back in the order of their DT_NEEDED entries.
        assertEquals(List.of("liblog.so", "libz.so"), info.neededLibraries);
    }

    @Test
    public void compatibleOnlyWhenEveryLoadSegmentIsAlignedTo16Kb() {
        assertTrue(ElfParser.parse(TestData.elf(true, LITTLE_ENDIAN, new long[]{0x4000, 0x10000})).is16KbCompatible());
        assertFalse(ElfParser.parse(TestData.elf(true, LITTLE_ENDIAN, new long[]{0x10000, 0x1000})).is16KbCompatible());
        // An empty align array yields no PT_LOAD, which must count as incompatible.
        assertFalse(ElfParser.parse(TestData.elf(true, LITTLE_ENDIAN, new long[0])).is16KbCompatible());
    }

    @Test
    public void rejectsBytesThatAreNotElfOrAreCutShort() {
        // Sixteen bytes pass the length check, so only the magic test rejects this input.
        assertMessage("Not an ELF file", new byte[]{'M', 'Z', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        byte[] elf = TestData.elf(true, LITTLE_ENDIAN, new long[]{0x4000}, "libc.so");
        byte[] badClass = elf.clone();
        badClass[4] = 3;
        assertMessage("Unknown ELF class", badClass);
        // 40 bytes hold e_phoff of an ELF64 header but not e_phentsize at 54, so the read there
        // fails.
        assertMessage("cut short", Arrays.copyOf(elf, 40));
        // The cut at 70 and the one 20 bytes before the end fail in later reads, and they must
        // still report a truncation.
        assertMessage("cut short", Arrays.copyOf(elf, 70));
        assertMessage("cut short", Arrays.copyOf(elf, elf.length - 20));
    }

    private static void assertMessage(String expected, byte[] bytes) {
        // The message is passed as assertTrue's failure text, so a mismatch prints the actual
        // message.
        String message = assertThrows(IllegalArgumentException.class, () -> ElfParser.parse(bytes)).getMessage();
        assertTrue(message, message.contains(expected));
    }
}
