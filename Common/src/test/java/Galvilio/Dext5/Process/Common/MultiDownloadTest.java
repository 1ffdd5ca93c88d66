/*
 * Tests the multi-download command, which streams a zip of several files into the response and
 * records progress under the GUID parameter. The summed size of the source files is sent in the
 * X-Raon-Cl header. sDownloadStatusSave chooses where the status goes: a session attribute, or a
 * file named after the GUID in sTempPath. The statuses seen here are "E|" plus a byte count on
 * success, "C|1" after a file fails to open mid-stream, and "F|" when a file is missing.
 */
package Galvilio.Dext5.Process.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

public class MultiDownloadTest extends CommandTestBase {

	@Test
	public void streamsZipOfVirtualPathsWithProgressInSession() throws Exception {
		file("files/a.txt", "AAAA");
		file("files/b.txt", "BBBBBB");
		param("fileVirtualPath", "/files/a.txt", "/files/b.txt");
		param("fileOrgName", "a.txt", "b.txt");
		param("GUID", "guid-1");
		sDownloadStatusSave = "session";

		assertEquals("", multiDownload().Run());
		Map<String, String> entries = unzip(response.getContentAsByteArray());
		assertEquals("AAAA", entries.get("a.txt"));
		assertEquals("BBBBBB", entries.get("b.txt"));
		// X-Raon-Cl is the file content, 4 + 6 = 10 bytes, not the zip's length, and the same 10
		// closes the "E|10" status.
		assertEquals("10", response.getHeader("X-Raon-Cl"));
		// Without downloadZipFileName, the attachment is named download.zip.
		assertEquals("attachment; filename=\"download.zip\";", response.getHeader("Content-Disposition"));
		assertEquals("E|10", request.getSession().getAttribute("guid-1"));
	}

	@Test
	public void keepsProgressInStatusFileButNotForIePlugin() throws Exception {
		param("fileVirtualPath", file("a.txt", "AAAA").getPath());
		param("fileOrgName", "a.txt");
		param("GUID", "guid-2");
		param("downloadZipFileName", "mine.zip");
		sDownloadStatusSave = "file";

		assertEquals("", multiDownload().Run());
		assertEquals("attachment; filename=\"mine.zip\";", response.getHeader("Content-Disposition"));
		// With "file" saving, the status is written to sTempPath/guid-2: "E|4" for the single
		// four-byte file.
		assertEquals("E|4", new String(Files.readAllBytes(new File(sTempPath, "guid-2").toPath()), StandardCharsets.UTF_8));

		param("GUID", "guid-3");
		// In ieplugin mode, no status file is written for guid-3.
		param("mode", "ieplugin");
		assertEquals("", multiDownload().Run());
		assertFalse(new File(sTempPath, "guid-3").exists());
	}

	@Test
	public void streamsCallersListAndMarksFailureOnMissingFile() throws Exception {
		param("fileOrgName", "a.txt", "stream.txt");
		param("GUID", "guid-4");
		sDownloadStatusSave = "session";

		assertEquals("", multiDownload(Arrays.asList(file("a.txt", "A").getPath(), new ByteArrayInputStream("S".getBytes()))).Run());
		Map<String, String> entries = unzip(response.getContentAsByteArray());
		assertEquals("A", entries.get("a.txt"));
		assertEquals("S", entries.get("stream.txt"));
		// "E|2" counts one byte from the path and one byte from the stream.
		assertEquals("E|2", request.getSession().getAttribute("guid-4"));

		// A missing path in the caller's list aborts the command with code 010, and the session
		// status becomes "F|".
		assertEquals("[FAIL]error|010|Not found file on server", multiDownload(Arrays.asList(file("b.txt", "B").getPath(), "/no/such.txt")).Run());
		assertEquals("F|", request.getSession().getAttribute("guid-4"));
	}

	@Test
	public void checksEachFileOnItsOwn() throws Exception {
		// With whitelist "txt", the remote tool.exe is refused with code 012 even though a.txt
		// passes, because each file is checked on its own.
		sFileWhiteList = "txt";
		param("fileVirtualPath", file("a.txt", "A").getPath(), startHttpServer() + "tool.exe");
		param("fileOrgName", "a.txt", "tool.exe");
		assertEquals("[FAIL]error|012|Not allowed file extension", multiDownload().Run());
		// The stream takes its name, tool.exe, from fileOrgName, so it is refused by extension
		// just like the remote file.
		assertEquals("[FAIL]error|012|Not allowed file extension", multiDownload(Arrays.asList(file("a.txt", "A").getPath(), new ByteArrayInputStream("S".getBytes()))).Run());
	}

	@Test
	public void finishesZipWhenAFileFailsToOpen() throws Exception {
		// The second path becomes a missing remote URL, so b.txt fails while the zip is being
		// written. The zip still finishes with a.txt, and the status reads "C|1".
		replaceSecondPathBeforeSend(startHttpServer() + "missing.txt");
		param("fileVirtualPath", file("a.txt", "A").getPath(), file("b.txt", "B").getPath());
		param("fileOrgName", "a.txt", "b.txt");
		param("GUID", "guid-5");
		sDownloadStatusSave = "session";

		assertEquals("", multiDownload().Run());
		assertEquals("A", unzip(response.getContentAsByteArray()).get("a.txt"));
		assertEquals("C|1", request.getSession().getAttribute("guid-5"));

		// A fresh response keeps the second zip from being appended to the first one's bytes.
		response = new MockHttpServletResponse();
		// The same case with a caller's list: the zip still holds a.txt.
		assertEquals("", multiDownload(Arrays.asList(file("a.txt", "A").getPath(), file("b.txt", "B").getPath())).Run());
		assertEquals("A", unzip(response.getContentAsByteArray()).get("a.txt"));
	}
}
