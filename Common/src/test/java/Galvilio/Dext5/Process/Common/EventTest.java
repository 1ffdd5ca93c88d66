/*
 * Checks how a custom upload-event object, assigned to the shared event field before a command
 * runs, steers the open, make-zip and multi-download commands. Each test overrides one or more
 * hook methods in an anonymous UploadCompleteEventClass and sets request parameters with param().
 * It then runs a command and checks the returned string and the mock response. Errors come back as
 * "error|code|message", and make-zip and multi-download put "[FAIL]" in front of that text while
 * open returns it bare.
 */
package Galvilio.Dext5.Process.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Galvilio.Dext5.Common.Dext5CustomError;
import Galvilio.Dext5.Process.Entity.UploadEventEntity;
import Galvilio.Dext5.UploadCompleteEventClass;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class EventTest extends CommandTestBase {

	@Test
	public void customErrorStopsEachCommand() throws Exception {
		// The path-change hook sets a custom error on the entity, and each command returns that
		// error's code and message as its result.
		event = new UploadCompleteEventClass() {
			public void OpenDownloadPathChangeEventExExec(UploadEventEntity eventEntity) {
				eventEntity.setCustomError(new Dext5CustomError("501", "Not yours"));
			}
		};
		param("zipFileName", "z");
		param("fileVirtualPath", file("a.txt", "A").getPath());
		param("fileOrgName", "a.txt");

		assertEquals("error|501|Not yours", open().Run());
		assertEquals("[FAIL]error|501|Not yours", makeZip().Run());
		assertEquals("[FAIL]error|501|Not yours", multiDownload().Run());
		// The response body stays empty after all three runs, so the custom error stops each
		// command before any file content is written.
		assertEquals("", response.getContentAsString());
	}

	@Test
	public void eventAddsHeadersForExternalFiles() throws Exception {
		// The hook adds an X-Token header for the command to send when it fetches a remote file.
		event = new UploadCompleteEventClass() {
			public void OpenDownloadPathChangeEventExExec(UploadEventEntity eventEntity) {
				HashMap hmHeader = new HashMap();
				hmHeader.put("X-Token", "t1");
				eventEntity.setAddHttpHeader(hmHeader);
			}
		};
		param("fileVirtualPath", startHttpServer() + "r.txt");
		param("fileOrgName", "r.txt");

		assertEquals("", open().Run());
		// An empty string from Run means success, and "t1" in the body shows that the test server
		// received the X-Token header from the hook.
		assertEquals("external /ext/r.txt t1", response.getContentAsString());
	}

	@Test
	public void exceptionInEventAnswersError100() throws Exception {
		// An exception thrown from the before-initialize hook is reported as code 100, with the
		// hook's name followed by " Exception : " and the exception's message.
		event = new UploadCompleteEventClass() {
			public void OpenDownloadBeforeInitializeEventExExec(UploadEventEntity eventEntity) throws Exception {
				throw new Exception("broken");
			}
		};
		param("zipFileName", "z");
		param("fileVirtualPath", file("a.txt", "A").getPath());
		param("fileOrgName", "a.txt");

		assertEquals("error|100|OpenDownloadBeforeInitializeEvent Exception : broken", open().Run());
		assertEquals("[FAIL]error|100|OpenDownloadBeforeInitializeEvent Exception : broken", makeZip().Run());
	}

	@Test
	public void eventSuppliesStreamsPasswordAndHearsCompletion() throws Exception {
		// Final so the anonymous class can add to it; it collects the names and custom value
		// passed to the completion hook.
		final List<String> heard = new ArrayList<String>();
		event = new UploadCompleteEventClass() {
			public void OpenDownloadPathChangeEventExExec(UploadEventEntity eventEntity) {
				// Streams from the hook replace the requested paths, and the sizes "3" and "3" add
				// up to the X-Raon-Cl value of 6 checked below.
				eventEntity.setDownloadFileStream(new InputStream[] { new ByteArrayInputStream("one".getBytes()), new ByteArrayInputStream("two".getBytes()) });
				eventEntity.setDownloadFileSize(new String[] { "3", "3" });
			}

			public void OpenDownloadBeforeInitializeEventExExec(UploadEventEntity eventEntity) {
				eventEntity.setZipFilePassword("event-pass");
			}

			public void OpenDownloadCompleteEventExec(HttpServletRequest request, HttpServletResponse response, String[] aryPath, String[] aryName, String[] aryCustomValue) {
				heard.add(aryName[0] + "," + aryName[1] + "," + aryCustomValue[0]);
			}
		};
		// "x" and "y" are not real files, because the streams supplied by the hook are what get
		// zipped.
		param("fileVirtualPath", "x", "y");
		param("fileOrgName", "one.txt", "two.txt");
		param("customValue", "cv");

		assertEquals("", multiDownload().Run());
		assertEquals("6", response.getHeader("X-Raon-Cl"));
		assertEquals("[one.txt,two.txt,cv]", heard.toString());
		// The streamed body is written to a file so zip4j can open it. The password set in the
		// before-initialize hook must decrypt it, and two.txt holds the three bytes of "two".
		File zip = folder.newFile("streamed.zip");
		Files.write(zip.toPath(), response.getContentAsByteArray());
		ZipFile zipFile = new ZipFile(zip);
		assertTrue(zipFile.isEncrypted());
		zipFile.setPassword("event-pass");
		File out = folder.newFolder("out");
		zipFile.extractAll(out.getPath());
		assertEquals(3, new File(out, "two.txt").length());
	}
}
