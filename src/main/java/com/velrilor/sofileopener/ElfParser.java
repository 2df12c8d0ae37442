/*
 * Parses an ELF image held fully in a byte array, through a ByteBuffer set to the file's byte
 * order. parse checks the identification bytes, reads the header fields whose offsets depend on
 * the word size, then reads every program header. Last, it walks each PT_DYNAMIC segment for
 * DT_NEEDED names, which needs the PT_LOAD headers already read to map the string table's address
 * to a file offset. Every access goes through read, which checks bounds and turns an overrun into
 * an IllegalArgumentException.
 */
package com.velrilor.sofileopener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the ELF header, the program headers and the DT_NEEDED names of a shared library, ELF32 or
 * ELF64, little or big endian. Bytes that are not ELF, or are cut short, throw an
 * IllegalArgumentException whose message says so.
 */
public final class ElfParser {
    /**
     * Values of p_type and d_tag from the ELF format. PT_LOAD is package-visible because
     * ApkSoScanner walks PT_LOAD segments itself.
     */
    static final long PT_LOAD = 1;
    static final long PT_DYNAMIC = 2;
    private static final long DT_NULL = 0;
    private static final long DT_NEEDED = 1;
    private static final long DT_STRTAB = 5;
    /**
     * 0x4000 is 16384 bytes, the smallest p_align that counts as 16 KB compatible.
     */
    static final long PAGE_16KB = 0x4000;

    private ElfParser() {
    }

    /**
     * One program header with every field widened to long. The 32-bit and 64-bit layouts are both
     * mapped onto it, and p_paddr is not kept.
     */
    public static class ProgramHeader {
        public final long type;
        public final long offset;
        public final long vaddr;
        public final long filesz;
        public final long memsz;
        public final long flags;
        public final long align;

        ProgramHeader(long type, long offset, long vaddr, long filesz, long memsz, long flags, long align) {
            this.type = type;
            this.offset = offset;
            this.vaddr = vaddr;
            this.filesz = filesz;
            this.memsz = memsz;
            this.flags = flags;
            this.align = align;
        }
    }

    /**
     * Filled by parse. After a successful parse programHeaders always has programHeaderCount
     * entries, while sectionHeaderCount is only reported because section headers are never read.
     */
    public static class ElfInfo {
        public String type;
        public String elfClass;
        public String endian;
        public String machine;
        public long entryPoint;
        public long programHeaderOffset;
        public int programHeaderCount;
        public int sectionHeaderCount;
        public final List<ProgramHeader> programHeaders = new ArrayList<>();
        public final List<String> neededLibraries = new ArrayList<>();

        /** At least one PT_LOAD, and every PT_LOAD aligned to 16 KB or more. */
        public boolean is16KbCompatible() {
            // hasLoad makes a library with no PT_LOAD fail, and the early return stops at the
            // first small align. {0x4000, 0x10000} passes, while {0x10000, 0x1000} fails at the
            // second segment.
            boolean hasLoad = false;
            for (ProgramHeader header : programHeaders) {
                if (header.type == PT_LOAD) {
                    if (header.align < PAGE_16KB) {
                        return false;
                    }
                    hasLoad = true;
                }
            }
            return hasLoad;
        }
    }

    public static ElfInfo parse(byte[] bytes) {
        // Sixteen bytes is the full e_ident, so the class and byte-order bytes checked next are
        // always present.
        if (bytes.length < 16 || bytes[0] != 0x7F || bytes[1] != 'E' || bytes[2] != 'L' || bytes[3] != 'F') {
            throw new IllegalArgumentException("Not an ELF file: the 0x7F 'ELF' magic is missing");
        }
        // Byte 4 is 1 for ELF32 and 2 for ELF64. Byte 5 is 1 for little endian and 2 for big
        // endian.
        if (bytes[4] != 1 && bytes[4] != 2) {
            throw new IllegalArgumentException("Unknown ELF class " + bytes[4]);
        }
        if (bytes[5] != 1 && bytes[5] != 2) {
            throw new IllegalArgumentException("Unknown ELF byte order " + bytes[5]);
        }
        boolean is64 = bytes[4] == 2;
        boolean little = bytes[5] == 1;
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(little ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        // word is the size of addresses and offsets, which shifts every header field after
        // e_entry.
        int word = is64 ? 8 : 4;

        ElfInfo info = new ElfInfo();
        info.elfClass = is64 ? "ELF64" : "ELF32";
        info.endian = little ? "Little Endian" : "Big Endian";
        info.type = typeName(read(buf, 16, 2));
        info.machine = machineName(read(buf, 18, 2));
        // e_entry always starts at 24 and e_phoff follows it, at 28 in ELF32 and 32 in ELF64.
        info.entryPoint = read(buf, 24, word);
        info.programHeaderOffset = read(buf, 24 + word, word);
        // e_flags follows e_shoff; after it come e_ehsize, e_phentsize, e_phnum, e_shentsize, e_shnum.
        int afterFlags = 28 + 3 * word;
        // The entry size comes from the file and is not a fixed 32 or 56, so headers are stepped
        // by whatever stride the file declares.
        long entrySize = read(buf, afterFlags + 2, 2);
        info.programHeaderCount = (int) read(buf, afterFlags + 4, 2);
        info.sectionHeaderCount = (int) read(buf, afterFlags + 8, 2);

        for (int i = 0; i < info.programHeaderCount; i++) {
            // i * entrySize is computed as a long because entrySize is a long, so it cannot
            // overflow int, and bounds are left to read.
            long at = info.programHeaderOffset + i * entrySize;
            if (is64) {
                // ELF64 puts p_flags right after p_type at 4 and p_align last at 48, and skips
                // p_paddr at 24.
                info.programHeaders.add(new ProgramHeader(read(buf, at, 4), read(buf, at + 8, 8), read(buf, at + 16, 8),
                        read(buf, at + 32, 8), read(buf, at + 40, 8), read(buf, at + 4, 4), read(buf, at + 48, 8)));
            } else {
                // ELF32 keeps p_flags near the end, at 24, between p_memsz and p_align.
                info.programHeaders.add(new ProgramHeader(read(buf, at, 4), read(buf, at + 4, 4), read(buf, at + 8, 4),
                        read(buf, at + 16, 4), read(buf, at + 20, 4), read(buf, at + 24, 4), read(buf, at + 28, 4)));
            }
        }
        // This runs after all program headers are stored because the string-table lookup searches
        // the PT_LOAD entries.
        readNeededLibraries(buf, word, info);
        return info;
    }

    /** DT_NEEDED values are offsets into the string table that DT_STRTAB gives as an address. */
    private static void readNeededLibraries(ByteBuffer buf, int word, ElfInfo info) {
        for (ProgramHeader dynamic : info.programHeaders) {
            if (dynamic.type != PT_DYNAMIC) {
                continue;
            }
            // Names are collected first because DT_STRTAB may come after the DT_NEEDED entries in
            // the same table.
            List<Long> nameOffsets = new ArrayList<>();
            long stringTable = -1;
            // Each dynamic entry is a tag and a value of one word each, 16 bytes in ELF64 and 8 in
            // ELF32. The walk stops at DT_NULL or before an entry that would run past p_filesz.
            for (long at = dynamic.offset; at + 2L * word <= dynamic.offset + dynamic.filesz; at += 2L * word) {
                long tag = read(buf, at, word);
                if (tag == DT_NULL) {
                    break;
                }
                if (tag == DT_NEEDED) {
                    nameOffsets.add(read(buf, at + word, word));
                } else if (tag == DT_STRTAB) {
                    stringTable = read(buf, at + word, word);
                }
            }
            // A dynamic segment without DT_NEEDED is skipped, so its string table is never looked
            // up.
            if (nameOffsets.isEmpty()) {
                continue;
            }
            long tableOffset = fileOffset(info, stringTable);
            for (long nameOffset : nameOffsets) {
                info.neededLibraries.add(readString(buf, tableOffset + nameOffset));
            }
        }
    }

    private static long fileOffset(ElfInfo info, long address) {
        for (ProgramHeader header : info.programHeaders) {
            // The test address - vaddr < filesz keeps the address inside the file-backed part of
            // the segment. For example, vaddr 0x1000, offset 0x800 and address 0x1200 give file
            // offset 0xA00.
            if (header.type == PT_LOAD && address >= header.vaddr && address - header.vaddr < header.filesz) {
                return address - header.vaddr + header.offset;
            }
        }
        throw new IllegalArgumentException(String.format(Locale.US, "String table 0x%X lies in no PT_LOAD segment", address));
    }

    private static String readString(ByteBuffer buf, long offset) {
        StringBuilder builder = new StringBuilder();
        for (long at = offset; ; at++) {
            // Each byte maps to one char from 0 to 255. A name with no terminator ends in read's
            // cut-short exception, not an endless loop.
            char c = (char) read(buf, at, 1);
            if (c == 0) {
                return builder.toString();
            }
            builder.append(c);
        }
    }

    /** Reads an unsigned value of 1, 2 or 4 bytes, or a value of 8 bytes, checking the bounds. */
    private static long read(ByteBuffer buf, long offset, int size) {
        // Writing the check as offset > limit - size avoids overflowing offset + size. For a
        // 40-byte buffer, an 8-byte read at 32 passes and one at 33 fails.
        if (offset < 0 || offset > buf.limit() - size) {
            throw new IllegalArgumentException(String.format(Locale.US,
                    "ELF data cut short: %d bytes at 0x%X lie past the end of the file", size, offset));
        }
        // The check above keeps offset inside the buffer, so the int cast loses nothing.
        int at = (int) offset;
        switch (size) {
            case 1:
                // The masks drop sign extension, so byte 0xFF reads as 255. The 8-byte case has no
                // mask and returns Java's signed long.
                return buf.get(at) & 0xFFL;
            case 2:
                return buf.getShort(at) & 0xFFFFL;
            case 4:
                return buf.getInt(at) & 0xFFFFFFFFL;
            default:
                return buf.getLong(at);
        }
    }

    private static String typeName(long type) {
        switch ((int) type) {
            case 1: return "ET_REL";
            case 2: return "ET_EXEC";
            case 3: return "ET_DYN";
            case 4: return "ET_CORE";
            // Unknown types are shown in hex, so 5 becomes "0x5".
            default: return String.format(Locale.US, "0x%X", type);
        }
    }

    /** Names for the machines of Android's ABIs; other machines keep their number. */
    private static String machineName(long machine) {
        // e_machine is read as 2 bytes, so the int cast keeps the whole value.
        switch ((int) machine) {
            case 3: return "x86";
            case 40: return "ARM";
            case 62: return "x86-64";
            case 183: return "AArch64";
            case 243: return "RISC-V";
            default: return String.valueOf(machine);
        }
    }
}
