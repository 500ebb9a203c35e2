package de.eq3.cbcs.server.core.otau.util;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * Writes firmware files (.efw, format 1) as the firmware loader reads them.
 */
public final class FirmwareFileSupport {

    private FirmwareFileSupport() {
    }

    /**
     * @return the page data of page i of a test image: bytes counting up from i * 16
     */
    public static byte[] pageData(int page, int length) {
        byte[] data = new byte[length];
        for (int j = 0; j < length; j++) {
            // Byte j of page i is i * 16 + j, cut to eight bits: page 2, byte 3 gives 35, and page
            // 16, byte 0 gives 256, stored as 0.
            data[j] = (byte) (page * 16 + j);
        }
        return data;
    }

    /**
     * Page i's MAC is four bytes with i in the second and fourth place, so each page's MAC differs
     * from the others.
     */
    public static byte[] pageMac(int page) {
        return new byte[] { (byte) 0xA0, (byte) page, (byte) 0xA1, (byte) page };
    }

    /**
     * Writes an .efw file for one device type with the given number of pages of pageLength bytes.
     */
    public static Path writeEfw(Path file, int manufacturerCode, int deviceTypeId, int major, int minor, int patch,
            int pages, int pageLength) throws IOException {
        JsonArray firmware = new JsonArray();
        for (int i = 0; i < pages; i++) {
            firmware.add(new JsonObject()
                    .put("data", Base64.getMimeEncoder().encodeToString(pageData(i, pageLength)))
                    .put("mac", Base64.getMimeEncoder().encodeToString(pageMac(i))));
        }
        // size is the total of the page data in hex: 2 pages of 40 bytes give "0x00000050".
        // startpage is the same for every file.
        JsonObject efw = new JsonObject()
                .put("format", 1)
                .put("manufacturercode", String.format("0x%04X", manufacturerCode))
                .put("devices", new JsonArray().add(String.format("0x%08X", deviceTypeId)))
                .put("version.major", major)
                .put("version.minor", minor)
                .put("version.patch", patch)
                .put("startpage", "0x0010")
                .put("size", String.format("0x%08X", pages * pageLength))
                .put("mac", Base64.getMimeEncoder().encodeToString(new byte[] { 1, 2, 3, 4 }))
                .put("firmware", firmware);
        // Creates the parent folders so nested paths such as "old/..." work; the path must have a
        // parent.
        Files.createDirectories(file.getParent());
        Files.write(file, efw.encodePrettily().getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
