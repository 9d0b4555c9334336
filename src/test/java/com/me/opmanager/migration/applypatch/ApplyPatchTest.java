/*
 * Runs patches end to end through ApplyPatchUtil.applyPatch against one shared test home and one
 * temporary folder of ZIPs. The setup loads the About properties, whose build number getPatchFiles
 * filters on. Each test writes the product files it needs, builds a ZIP with patch(), applies it,
 * then checks the static ApplyPatchUtil.currentstatus along with the files in the home, Backup and
 * Reverted. Since the status is static and shared, each assertion reads it right after its own
 * applyPatch call.
 */
package com.me.opmanager.migration.applypatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Patches applied as the Apply button applies them, with no window built, so the dialogs are only
 * logged. Each test works on files of its own in one test home.
 */
class ApplyPatchTest
{
    /**
     * The product home made by TestHome.create; read and write resolve their paths against it.
     */
    private static File home;
    /**
     * Patch ZIPs are built here, outside the home, so they are not part of the product tree.
     */
    private static File zipDir;

    @BeforeAll
    static void createHome() throws Exception {
        home = TestHome.create();
        zipDir = Files.createTempDirectory("patches").toFile();
        // Without this, getPatchFiles would have no BUILD_NUMBER to match the entries' build lists
        // against.
        ApplyPatchUtil.getInstance().setAboutPropsInBuild(
                ApplyPatchUtil.getInstance().getBuildNumberAndPatchReleaseDate(new File(PatchFileConstants.ABOUT_PROPERTIES)));
    }

    @Test
    void zipPatchReplacesAndAddsFilesAndKeepsTheOldOnes() throws Exception {
        write("lib/zipcase.txt", "old");
        // Besides replacing zipcase.txt and adding zipadded.txt, the patch ships its own
        // html/About.properties, which is why LAST_PATCH_UPDATE reads the patch name afterwards.
        File zip = patch("Patch_Zip",
                "<FILE fileName='zipcase.txt' sourcePath='lib' destinationPath='lib'/>"
                + "<FILE fileName='zipadded.txt' sourcePath='lib' destinationPath='lib'/>"
                + "<FILE fileName='About.properties' sourcePath='html' destinationPath='html'/>",
                "12300FixesUpdate/lib/zipcase.txt", "12300FixesUpdate/lib/zipadded.txt");

        // false takes the first argument as a local ZIP path; the URL test passes true.
        ApplyPatchUtil.getInstance().applyPatch(zip.getPath(), false);

        assertEquals(PatchStatus.PATCH_APPLIED, ApplyPatchUtil.currentstatus);
        assertEquals("12300FixesUpdate/lib/zipcase.txt", read("lib/zipcase.txt"));
        assertEquals("12300FixesUpdate/lib/zipadded.txt", read("lib/zipadded.txt"));
        assertEquals("old", read("12300_PatchBackups/Patch_Zip/Backup/lib/zipcase.txt"));
        assertEquals("Patch_Zip", ApplyPatchUtil.getInstance()
                .getBuildNumberAndPatchReleaseDate(new File(home, "html/About.properties")).getProperty("LAST_PATCH_UPDATE"));
    }

    @Test
    void urlPatchIsDownloadedAndApplied() throws Exception {
        write("lib/urlcase.txt", "old");
        File zip = patch("Patch_Url", "<FILE fileName='urlcase.txt' sourcePath='lib' destinationPath='lib'/>",
                "12300FixesUpdate/lib/", "12300FixesUpdate/lib/urlcase.txt");
        final byte[] zipBytes = FileUtils.readFileToByteArray(zip);
        // Port 0 lets the system pick a free port; the actual one is read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/patches/Patch_Url.zip", exchange -> {
            exchange.sendResponseHeaders(200, zipBytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zipBytes);
            }
        });
        // Length 0 makes the response chunked; throwing from the handler ends the exchange without
        // the final chunk, so the client sees a truncated body.
        server.createContext("/patches/Patch_Cut.zip", exchange -> {
            // chunked, and the connection closes before the last chunk
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(zipBytes);
            exchange.getResponseBody().flush();
            throw new RuntimeException("connection dropped");
        });
        server.start();
        String baseUrl = "http://localhost:" + server.getAddress().getPort() + "/patches/";
        try {
            ApplyPatchUtil.getInstance().applyPatch(baseUrl + "Patch_Url.zip", true);
            assertEquals(PatchStatus.PATCH_APPLIED, ApplyPatchUtil.currentstatus);
            // A downloaded ZIP is kept in the patch backups folder under its own file name.
            assertTrue(new File(home, "12300_PatchBackups/Patch_Url.zip").isFile());
            assertEquals("12300FixesUpdate/lib/urlcase.txt", read("lib/urlcase.txt"));

            // No context serves this path, so the server answers 404; the status stays at the
            // download step and no patch folder is made.
            ApplyPatchUtil.getInstance().applyPatch(baseUrl + "Patch_Missing.zip", true);
            assertEquals(PatchStatus.ZIP_DOWNLODING_FROM_URL, ApplyPatchUtil.currentstatus);
            assertFalse(new File(home, "12300_PatchBackups/Patch_Missing").exists());

            // A download cut off mid-body yields null rather than a partial file path.
            assertNull(DownloadPatchFromURL.getInstance().downloadFile(baseUrl + "Patch_Cut.zip", zipDir.getPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void failedCopyRestoresTheEarlierFiles() throws Exception {
        write("lib/revertcase.txt", "old");
        File zip = patch("Patch_Revert",
                "<FILE fileName='revertcase.txt' sourcePath='lib' destinationPath='lib'/>"
                + "<FILE fileName='revertadded.txt' sourcePath='lib' destinationPath='lib'/>"
                + "<FILE fileName='notinpatch.txt' sourcePath='lib' destinationPath='lib'/>",
                "12300FixesUpdate/lib/", "12300FixesUpdate/lib/revertcase.txt", "12300FixesUpdate/lib/revertadded.txt");

        ApplyPatchUtil.getInstance().applyPatch(zip.getPath(), false);

        assertEquals(PatchStatus.PATCH_REVERTED, ApplyPatchUtil.currentstatus);
        assertEquals("old", read("lib/revertcase.txt"));
        assertFalse(new File(home, "lib/revertadded.txt").exists());
        assertEquals("12300FixesUpdate/lib/revertcase.txt", read("12300_PatchBackups/Patch_Revert/Reverted/lib/revertcase.txt"));
    }

    @Test
    void entriesForOtherBuildsAreSkippedAndSkipCopyOnlyTakesTheFileOut() throws Exception {
        write("lib/otherbuild.txt", "old");
        write("lib/thisbuild.txt", "old");
        write("lib/removed.txt", "old");
        File zip = patch("Patch_Rules",
                "<FILE fileName='otherbuild.txt' sourcePath='lib' destinationPath='lib' specificBuild='12200, 12400'/>"
                + "<FILE fileName='thisbuild.txt' sourcePath='lib' destinationPath='lib' specificBuild='12200,12300'/>"
                + "<FILE fileName='removed.txt' destinationPath='lib' skipCopy='true'/>",
                "12300FixesUpdate/lib/", "12300FixesUpdate/lib/otherbuild.txt", "12300FixesUpdate/lib/thisbuild.txt");

        ApplyPatchUtil.getInstance().applyPatch(zip.getPath(), false);

        assertEquals(PatchStatus.PATCH_APPLIED, ApplyPatchUtil.currentstatus);
        assertEquals("old", read("lib/otherbuild.txt"));
        assertFalse(new File(home, "12300_PatchBackups/Patch_Rules/Backup/lib/otherbuild.txt").exists());
        assertEquals("12300FixesUpdate/lib/thisbuild.txt", read("lib/thisbuild.txt"));
        assertFalse(new File(home, "lib/removed.txt").exists());
        assertEquals("old", read("12300_PatchBackups/Patch_Rules/Backup/lib/removed.txt"));
    }

    @Test
    void brokenPatchIsRefusedAndNothingApplied() throws Exception {
        write("lib/slipcase.txt", "old");
        File zip = patch("Patch_Slip", "<FILE fileName='slipcase.txt' sourcePath='lib' destinationPath='lib'/>",
                "12300FixesUpdate/lib/", "12300FixesUpdate/lib/slipcase.txt", "../escaped.txt");

        ApplyPatchUtil.getInstance().applyPatch(zip.getPath(), false);

        assertEquals(PatchStatus.ZIP_FILE_LOCATED, ApplyPatchUtil.currentstatus);
        assertEquals("old", read("lib/slipcase.txt"));
        assertFalse(new File(home, "12300_PatchBackups/Patch_Slip/escaped.txt").exists());

        File noAbout = new File(zipDir, "Patch_NoAbout.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(noAbout))) {
            addEntry(out, "12300FixesUpdate/patchfiles.xml", "<PATCH><FILE fileName='slipcase.txt' sourcePath='lib' destinationPath='lib'/></PATCH>");
            addEntry(out, "12300FixesUpdate/lib/slipcase.txt", "new");
        }

        ApplyPatchUtil.getInstance().applyPatch(noAbout.getPath(), false);

        assertEquals(PatchStatus.ZIP_FILE_EXTEACTED, ApplyPatchUtil.currentstatus);
        assertEquals("old", read("lib/slipcase.txt"));
    }

    @Test
    void samePatchAgainSetsTheEarlierPatchFolderAside() throws Exception {
        File zip = patch("Patch_Again", "");

        ApplyPatchUtil.getInstance().applyPatch(zip.getPath(), false);
        ApplyPatchUtil.getInstance().applyPatch(zip.getPath(), false);

        assertEquals(PatchStatus.PATCH_APPLIED, ApplyPatchUtil.currentstatus);
        String[] setAside = new File(home, "12300_PatchBackups").list((dir, name) -> name.matches("Patch_Again__\\d+"));
        assertEquals(1, setAside.length);
    }

    /**
     * Writes a patch ZIP with its About.properties and patchfiles.xml. Entry names ending in "/" are
     * folder entries; each other entry holds its own name.
     */
    private static File patch(String name, String fileList, String... entries) throws Exception {
        File zip = new File(zipDir, name + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            addEntry(out, "12300FixesUpdate/", null);
            addEntry(out, "12300FixesUpdate/html/", null);
            addEntry(out, "12300FixesUpdate/html/About.properties", "BUILD_NUMBER 12300\nLAST_PATCH_UPDATE " + name + "\n");
            addEntry(out, "12300FixesUpdate/patchfiles.xml", "<PATCH>" + fileList + "</PATCH>");
            for (String entry : entries) {
                addEntry(out, entry, entry.endsWith("/") ? null : entry);
            }
        }
        return zip;
    }

    /**
     * A null content leaves the entry empty, which is what a folder entry needs.
     */
    private static void addEntry(ZipOutputStream out, String name, String content) throws Exception {
        out.putNextEntry(new ZipEntry(name));
        if (content != null) {
            out.write(content.getBytes("UTF-8"));
        }
        out.closeEntry();
    }

    private static void write(String path, String content) throws Exception {
        FileUtils.writeStringToFile(new File(home, path), content, "UTF-8");
    }

    private static String read(String path) throws Exception {
        return FileUtils.readFileToString(new File(home, path), "UTF-8");
    }
}
