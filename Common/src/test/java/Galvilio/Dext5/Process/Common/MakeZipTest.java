/*
 * Tests the make-zip command, which writes a zip named by the zipFileName parameter into sTempPath
 * instead of the response. Files come from fileVirtualPath parameters or from a list passed to
 * makeZip(), whose items may be path strings or input streams. fileOrgName gives the entry names
 * by position. madeZip reads the finished zip back into a map from entry name to text content.
 */
package Galvilio.Dext5.Process.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Test;

public class MakeZipTest extends CommandTestBase {

	/**
	 * Opens sTempPath/<name>.zip and returns its entries, keyed by name, with their contents as
	 * text.
	 */
	private Map<String, String> madeZip(String sZipFileName) throws Exception {
		return unzip(new FileInputStream(new File(sTempPath, sZipFileName + ".zip")));
	}

	@Test
	public void writesNamedZipOfRequestFilesIntoTempFolder() throws Exception {
		param("zipFileName", "bundle");
		// "/docs/b.txt" is a virtual path. file() creates docs/b.txt on the next line, before Run,
		// so the file exists when the command resolves it.
		param("fileVirtualPath", file("a.txt", "A").getPath(), "/docs/b.txt");
		file("docs/b.txt", "B");
		param("fileOrgName", "a.txt", "b.txt");

		assertEquals("", makeZip().Run());
		Map<String, String> entries = madeZip("bundle");
		assertEquals("A", entries.get("a.txt"));
		assertEquals("B", entries.get("b.txt"));
		// sTempPath holds only bundle.zip afterwards, so the command leaves no working files
		// there.
		assertEquals(Arrays.asList("bundle.zip"), Arrays.asList(new File(sTempPath).list()));
	}

	@Test
	public void zipsCallersListOfPathsAndStreams() throws Exception {
		param("zipFileName", "list");
		param("fileOrgName", "a.txt", "stream.txt");

		// List items pair with fileOrgName by position: the path string becomes a.txt and the
		// stream becomes stream.txt.
		assertEquals("", makeZip(Arrays.asList(file("a.txt", "A").getPath(), new ByteArrayInputStream("S".getBytes()))).Run());
		Map<String, String> entries = madeZip("list");
		assertEquals("A", entries.get("a.txt"));
		assertEquals("S", entries.get("stream.txt"));
	}

	@Test
	public void missingFileFailsOrBecomesDeletedEntry() throws Exception {
		param("zipFileName", "partial");
		param("fileVirtualPath", file("a.txt", "A").getPath(), "/gone.txt");
		param("fileOrgName", "a.txt", "gone.txt");
		// By default a single missing file fails the whole zip with code 010.
		assertEquals("[FAIL]error|010|Not found file on server", makeZip().Run());

		// With crossDomain set to "1", the same error is wrapped in a window.parent.postMessage
		// script.
		param("crossDomain", "1");
		assertTrue(makeZip().Run().contains("window.parent.postMessage(\"[FAIL]error|010|Not found file on server\""));

		// With bZipFailFileAllow set, the zip is still made, and the missing file becomes an empty
		// entry whose name ends in " (Deleted)".
		bZipFailFileAllow = true;
		assertEquals("", makeZip().Run());
		assertEquals("", madeZip("partial").get("gone.txt (Deleted)"));
		assertEquals("A", madeZip("partial").get("a.txt"));
	}

	@Test
	public void renamesDuplicateNamesByRule() throws Exception {
		param("zipFileName", "dup");
		// Rule "i" renames the second "a.txt" to "a (1).txt", putting the counter before the
		// extension.
		param("fileNameRuleEx", "i");
		param("fileVirtualPath", file("one/1.txt", "1").getPath(), file("two/2.txt", "2").getPath());
		param("fileOrgName", "a.txt", "a.txt");

		assertEquals("", makeZip().Run());
		Map<String, String> entries = madeZip("dup");
		assertEquals("1", entries.get("a.txt"));
		assertEquals("2", entries.get("a (1).txt"));
	}

	@Test
	public void encryptsEntriesWithPassword() throws Exception {
		// A non-empty sZipFilePassword encrypts the entries, and zip4j needs the same password to
		// extract them.
		sZipFilePassword = "pass-1";
		param("zipFileName", "secret");
		param("fileVirtualPath", file("a.txt", "A").getPath());
		param("fileOrgName", "a.txt");

		assertEquals("", makeZip().Run());
		ZipFile zipFile = new ZipFile(new File(sTempPath, "secret.zip"));
		assertTrue(zipFile.isEncrypted());
		zipFile.setPassword("pass-1");
		File out = folder.newFolder("out");
		zipFile.extractAll(out.getPath());
		assertEquals("A", new String(Files.readAllBytes(new File(out, "a.txt").toPath()), StandardCharsets.UTF_8));
	}
}
