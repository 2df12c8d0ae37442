/*
 * Builds small ELF shared-object images and ZIP archives as byte arrays for tests. elf lays out
 * the ELF header, the program headers (the PT_LOAD entries, then one PT_DYNAMIC), a string table
 * of the needed names and the dynamic section, in that order. programHeader and put write fields
 * at absolute offsets into one ByteBuffer whose byte order matches the image's.
 */
package com.velrilor.sofileopener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Small ELF images and ZIPs, built in memory. */
final class TestData {
    private TestData() {
    }

    /**
     * An ET_DYN image: one PT_LOAD per alignment, each covering the whole file, then a PT_DYNAMIC
     * whose DT_NEEDED entries name the given libraries through a string table.
     */
    static byte[] elf(boolean is64, ByteOrder order, long[] loadAligns, String... needed) {
        int word = is64 ? 8 : 4;
        int headerSize = is64 ? 64 : 52;
        int entrySize = is64 ? 56 : 32;
        // With 64-bit headers and one load alignment, the string table starts at 64 + 2 * 56 =
        // 176.
        int stringsAt = headerSize + (loadAligns.length + 1) * entrySize;
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        // The leading zero byte makes offset 0 the empty name, so the first needed name sits at
        // offset 1.
        strings.write(0);
        int[] nameOffsets = new int[needed.length];
        for (int i = 0; i < needed.length; i++) {
            nameOffsets[i] = strings.size();
            strings.writeBytes((needed[i] + "\0").getBytes(StandardCharsets.US_ASCII));
        }
        int dynamicAt = stringsAt + strings.size();
        // Each dynamic entry is a tag word and a value word. Besides the DT_NEEDED entries there
        // is one DT_STRTAB entry and one trailing entry that is left zero, which acts as DT_NULL.
        int dynamicSize = (needed.length + 2) * 2 * word;
        int total = dynamicAt + dynamicSize;

        ByteBuffer b = ByteBuffer.allocate(total).order(order);
        // These are the magic, the class (2 for 64-bit, 1 for 32-bit), the data encoding (1 for
        // little-endian, 2 for big-endian) and version 1.
        b.put(new byte[]{0x7F, 'E', 'L', 'F', (byte) (is64 ? 2 : 1), (byte) (order == ByteOrder.LITTLE_ENDIAN ? 1 : 2), 1});
        b.putShort(16, (short) 3);
        // 183 is EM_AARCH64 and 40 is EM_ARM.
        b.putShort(18, (short) (is64 ? 183 : 40));
        // e_phoff comes after the entry-point word at 24, so it sits at 32 in 64-bit images and at
        // 28 in 32-bit ones.
        put(b, 24 + word, word, headerSize);
        b.putShort(30 + 3 * word, (short) entrySize);
        b.putShort(32 + 3 * word, (short) (loadAligns.length + 1));
        for (int i = 0; i < loadAligns.length; i++) {
            // Each PT_LOAD (type 1) maps the whole file from offset 0; the entries differ only in
            // their alignment.
            programHeader(b, is64, headerSize + i * entrySize, 1, 0, total, loadAligns[i]);
        }
        programHeader(b, is64, headerSize + loadAligns.length * entrySize, 2, dynamicAt, dynamicSize, 8);
        b.put(stringsAt, strings.toByteArray());
        int at = dynamicAt;
        for (int nameOffset : nameOffsets) {
            put(b, at, word, 1);
            put(b, at + word, word, nameOffset);
            at += 2 * word;
        }
        // This is DT_STRTAB (tag 5). Its address equals the file offset, because programHeader
        // writes the same value as p_offset and p_vaddr.
        put(b, at, word, 5);
        put(b, at + word, word, stringsAt);
        return b.array();
    }

    private static void programHeader(ByteBuffer b, boolean is64, int at, int type, long offset, long size, long align) {
        b.putInt(at, type);
        int word = is64 ? 8 : 4;
        // In 64-bit headers p_flags follows p_type, so the word fields start at at+8. Indices 0
        // and 1 are p_offset and p_vaddr, 2 (p_paddr) is skipped, and 3 and 4 are p_filesz and
        // p_memsz.
        int fields = at + (is64 ? 8 : 4);
        for (int i : new int[]{0, 1, 3, 4}) {
            put(b, fields + i * word, word, i < 2 ? offset : size);
        }
        // Flags 5 mean read and execute.
        b.putInt(is64 ? at + 4 : at + 24, 5);
        put(b, is64 ? at + 48 : at + 28, word, align);
    }

    private static void put(ByteBuffer b, int at, int word, long value) {
        if (word == 8) {
            b.putLong(at, value);
        } else {
            b.putInt(at, (int) value);
        }
    }

    /** Entries given as name, bytes, name, bytes... */
    static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < entries.length; i += 2) {
                // Arguments alternate between a name and its bytes.
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
            }
        }
        // The bytes are taken only after the try block closes the stream, which completes the
        // archive.
        return out.toByteArray();
    }
}
