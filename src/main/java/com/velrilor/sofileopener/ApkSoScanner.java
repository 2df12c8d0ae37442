/*
 * Walks a package archive entry by entry as a stream, opens any .apk entry as a nested zip, and
 * hands each lib/<abi>/<name>.so it meets to ElfParser. Each library's bytes are read fully into
 * memory and become one SoScanResult holding its ABI, name, machine, class, 16 KB verdict and
 * PT_LOAD summary, or an error message when parsing fails. scan then sorts the collected list by
 * ABI.
 */
package com.velrilor.sofileopener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Checks every native library of an APK, AAB, APKS, XAPK or ZIP. Split APKs inside an APKS or
 * XAPK are read in place, and their libraries' paths start with the inner APK's name.
 */
public class ApkSoScanner {
    /** lib/&lt;abi&gt;/&lt;name&gt;.so, at the top or under a module folder as in an AAB (base/lib/...). */
    private static final Pattern LIBRARY_ENTRY = Pattern.compile("(?:[^/]+/)?lib/([^/]+)/([^/]+\\.so)");

    /**
     * One row of the scan report, whose path includes any inner APK prefix joined by "!/".
     */
    public static class SoScanResult {
        public String path;
        public String abi;
        public String libName;
        public String machine;
        public String elfClass;
        public boolean compatible;
        /**
         * Number of PT_LOAD segments. minLoadAlign holds the smallest p_align among them, and both
         * stay 0 when there are none or parsing failed.
         */
        public int loadSegmentCount;
        public long minLoadAlign;
        /** Set when the library could not be parsed; the other ELF fields are then empty. */
        public String error;
    }

    /** Results come grouped by ABI, each ABI keeping the order of its entries. */
    public List<SoScanResult> scan(InputStream input) throws IOException {
        List<SoScanResult> results = new ArrayList<>();
        scanZip(new ZipInputStream(input), "", results);
        // List.sort is stable, so entries sharing an ABI keep their archive order. ABIs compare as
        // plain strings, so "arm64-v8a" comes before "x86_64".
        results.sort(Comparator.comparing(result -> result.abi));
        return results;
    }

    private void scanZip(ZipInputStream zip, String prefix, List<SoScanResult> results) throws IOException {
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            String name = entry.getName();
            // The suffix check ignores case, so "Split.APK" is also opened as a nested archive,
            // and such entries are never matched against LIBRARY_ENTRY.
            if (name.toLowerCase(Locale.US).endsWith(".apk")) {
                // The inner stream ends with this entry, and is not closed so that the outer one stays open.
                scanZip(new ZipInputStream(zip), prefix + name + "!/", results);
                continue;
            }
            Matcher matcher = LIBRARY_ENTRY.matcher(name);
            // matches() needs the whole name to fit, so assets/libe.so and lib/x86/sub/liba.so are
            // skipped, and at most one folder may come before lib/.
            if (matcher.matches()) {
                // readAllBytes stops at the end of the current entry because ZipInputStream
                // reports end of stream there, which leaves the stream ready for the next
                // getNextEntry.
                results.add(scanLibrary(prefix + name, matcher.group(1), matcher.group(2), readAllBytes(zip)));
            }
        }
    }

    private SoScanResult scanLibrary(String path, String abi, String libName, byte[] bytes) {
        SoScanResult result = new SoScanResult();
        result.path = path;
        result.abi = abi;
        result.libName = libName;
        try {
            ElfParser.ElfInfo info = ElfParser.parse(bytes);
            result.machine = info.machine;
            result.elfClass = info.elfClass;
            result.compatible = info.is16KbCompatible();
            for (ElfParser.ProgramHeader header : info.programHeaders) {
                if (header.type == ElfParser.PT_LOAD) {
                    // The first PT_LOAD seeds the minimum, so aligns 0x10000, 0x1000 and 0x4000
                    // give loadSegmentCount 3 and minLoadAlign 0x1000.
                    if (result.loadSegmentCount == 0 || header.align < result.minLoadAlign) {
                        result.minLoadAlign = header.align;
                    }
                    result.loadSegmentCount++;
                }
            }
        } catch (IllegalArgumentException e) {
            // Only the parser's IllegalArgumentException becomes a per-library error. Any other
            // exception propagates out of scan.
            result.error = e.getMessage();
        }
        return result;
    }

    /** Reads the stream to its end and leaves it open. */
    static byte[] readAllBytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }
}
