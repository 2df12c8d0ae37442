/*
 * Feeds ApkSoScanner one archive that mixes a top-level library, a split APK, an AAB-style module
 * folder, a non-ELF library and a .so outside lib/. It then checks which entries become results
 * and in what order.
 */
package com.velrilor.sofileopener;

import static java.nio.ByteOrder.LITTLE_ENDIAN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

public class ApkSoScannerTest {

    @Test
    public void scansSplitApksAndModulesGroupedByAbi() throws IOException {
        // good has one PT_LOAD aligned to 0x4000, and old has three, one of them below 16 KB at
        // 0x1000.
        byte[] good = TestData.elf(true, LITTLE_ENDIAN, new long[]{0x4000});
        byte[] old = TestData.elf(true, LITTLE_ENDIAN, new long[]{0x10000, 0x1000, 0x4000});
        byte[] xapk = TestData.zip(
                "lib/x86_64/liba.so", good,
                "config.arm64_v8a.apk", TestData.zip("lib/arm64-v8a/libb.so", old, "lib/x86_64/libc.so", good),
                "base/lib/arm64-v8a/libd.so", new byte[3],
                "assets/libe.so", good);

        List<ApkSoScanner.SoScanResult> results = new ApkSoScanner().scan(new ByteArrayInputStream(xapk));

        // Archive order is liba, libb, libc, libd. Sorting by ABI moves the two arm64-v8a
        // libraries first while keeping libb before libd, and assets/libe.so never matches the
        // library pattern.
        assertEquals(List.of("config.arm64_v8a.apk!/lib/arm64-v8a/libb.so", "base/lib/arm64-v8a/libd.so",
                        "lib/x86_64/liba.so", "config.arm64_v8a.apk!/lib/x86_64/libc.so"),
                results.stream().map(result -> result.path).collect(Collectors.toList()));
        ApkSoScanner.SoScanResult old64 = results.get(0);
        assertEquals("arm64-v8a", old64.abi);
        assertEquals("libb.so", old64.libName);
        assertFalse(old64.compatible);
        assertEquals(3, old64.loadSegmentCount);
        assertEquals(0x1000, old64.minLoadAlign);
        assertNull(old64.error);
        // libd.so has three zero bytes, too few for the magic check, so it becomes an error row
        // and does not stop the scan.
        assertTrue(results.get(1).error.contains("Not an ELF file"));
        assertTrue(results.get(2).compatible);
    }
}
