/*
 * Runs the open, make-zip and multi-download commands with bNtlmUse set, so sources and outputs
 * live on an SMB share reached by URL. The share is also mounted locally at smb.dir, so the test
 * writes inputs and reads results with plain java.io while the commands use the smb.url form.
 * useShare makes a fresh folder under both names for each test and points sTempPath at its URL.
 */
package Galvilio.Dext5.Process.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/*
 * 	bNtlmUse: 파일을 Samba 공유 폴더에서 jcifs 로 읽고 씁니다 (.ci/samba 가 smb.url, smb.user, smb.password, smb.dir 을 전달)
 */
public class NtlmShareTest extends CommandTestBase {
	private File shareFolder;
	private String sShareUrl;

	/**
	 * Fails each test at once with a message if smb.url was not passed in, then switches on NTLM
	 * with the share's account.
	 */
	@Before
	public void useShare() throws Exception {
		assertNotNull("no Samba share: run the tests through .ci/samba", System.getProperty("smb.url"));
		bNtlmUse = true;
		sNtlmUsername = System.getProperty("smb.user");
		sNtlmPassword = System.getProperty("smb.password");
		// nanoTime gives each test its own folder, so runs do not see each other's files.
		String sFolderName = "t" + System.nanoTime();
		shareFolder = new File(System.getProperty("smb.dir"), sFolderName);
		shareFolder.mkdir();
		// Writable for all users, so the share's account can create the zip and status files in
		// the folder.
		shareFolder.setWritable(true, false);
		sTempPath = System.getProperty("smb.url") + sFolderName;
		sShareUrl = sTempPath + "/";
	}

	/**
	 * Writes through the local mount and returns the share URL the commands use for the same file.
	 */
	private String sharedFile(String sName, String sContent) throws Exception {
		Files.write(new File(shareFolder, sName).toPath(), sContent.getBytes(StandardCharsets.UTF_8));
		return sShareUrl + sName;
	}

	@Test
	public void openSendsFileFromShare() throws Exception {
		param("fileVirtualPath", sharedFile("a.txt", "on the share"));
		param("fileOrgName", "a.txt");

		assertEquals("", open().Run());
		assertEquals("on the share", response.getContentAsString());
		// 12 is the byte length of "on the share".
		assertEquals(12, response.getContentLength());
	}

	@Test
	public void makeZipWritesZipOntoShare() throws Exception {
		param("zipFileName", "bundle");
		param("fileVirtualPath", sharedFile("a.txt", "A"), sharedFile("b.txt", "B"));
		param("fileOrgName", "a.txt", "b.txt");

		assertEquals("", makeZip().Run());
		// The zip written to sTempPath on the share is read back through the local mount.
		Map<String, String> entries = unzip(new FileInputStream(new File(shareFolder, "bundle.zip")));
		assertEquals("A", entries.get("a.txt"));
		assertEquals("B", entries.get("b.txt"));
	}

	@Test
	public void multiDownloadStreamsZipOfShareFilesWithStatusFileOnShare() throws Exception {
		param("fileVirtualPath", sharedFile("a.txt", "AAAA"), sharedFile("b.txt", "BBBBBB"));
		param("fileOrgName", "a.txt", "b.txt");
		param("GUID", "guid-1");
		sDownloadStatusSave = "file";

		assertEquals("", multiDownload().Run());
		assertEquals("10", response.getHeader("X-Raon-Cl"));
		Map<String, String> entries = unzip(response.getContentAsByteArray());
		assertEquals("AAAA", entries.get("a.txt"));
		assertEquals("BBBBBB", entries.get("b.txt"));
		// With "file" saving, the status file named guid-1 lands on the share, since sTempPath is
		// the share URL.
		assertEquals("E|10", new String(Files.readAllBytes(new File(shareFolder, "guid-1").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void multiDownloadFinishesZipWhenAFileFailsToOpen() throws Exception {
		// Mixes share files with a missing HTTP file: the zip still streams and holds a.txt.
		replaceSecondPathBeforeSend(startHttpServer() + "missing.txt");
		param("fileVirtualPath", sharedFile("a.txt", "A"), sharedFile("b.txt", "B"));
		param("fileOrgName", "a.txt", "b.txt");

		assertEquals("", multiDownload().Run());
		assertEquals("A", unzip(response.getContentAsByteArray()).get("a.txt"));
	}
}
