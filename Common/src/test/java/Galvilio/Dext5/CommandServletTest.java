/*
 * Drives CommandServlet with Spring mock servlet objects over a temporary folder that holds one
 * text file and a temp directory. One test goes through service and expects the license check to
 * refuse the request with either license key; the other calls RunCommand for each cmd and checks
 * what each command leaves in the response or in sTempPath.
 */
package Galvilio.Dext5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

public class CommandServletTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File tempFolder;
	private File file;
	/**
	 * Both passes of the license test init the servlet with this one config, so init parameters
	 * added earlier stay set.
	 */
	private MockServletConfig config = new MockServletConfig(new MockServletContext());
	private CommandServlet servlet = new CommandServlet();
	private MockHttpServletResponse response = new MockHttpServletResponse();

	@Before
	public void setUp() throws Exception {
		tempFolder = folder.newFolder("temp");
		file = folder.newFile("report.txt");
		Files.write(file.toPath(), "report body".getBytes("UTF-8"));
		config.addInitParameter("sTempPath", tempFolder.getPath());
		config.addInitParameter("sZipFileName", "files.zip");
	}

	private MockHttpServletRequest request(String sCmd) {
		MockHttpServletRequest request = new MockHttpServletRequest(config.getServletContext(), "GET", "/command");
		request.addParameter("cmd", sCmd);
		request.addParameter("mode", "normal");
		request.addParameter("fileVirtualPath", file.getPath());
		request.addParameter("fileOrgName", "report.txt");
		request.addParameter("zipFileName", "made");
		return request;
	}

	@Test
	public void refusesEveryRequestWithoutIssuedLicence() throws Exception {
		// The second pass sets licenseKey again, this time to a non-empty value.
		for (String sLicenseKey : new String[] { "", "bm90LWEta2V51" }) {
			config.addInitParameter("licenseKey", sLicenseKey);
			servlet.init(config);
			response = new MockHttpServletResponse();

			servlet.service(request("openRequest"), response);
			assertTrue(response.getContentAsString().startsWith("java.lang."));
			assertFalse(response.getContentAsString().contains("report body"));
		}
		// Only the second pass's response is checked here, because response is replaced on each
		// pass.
		assertEquals("java.lang.SecurityException: Invalid license Key", response.getContentAsString());
	}

	@Test
	public void runsTheCommandThatCmdNames() throws Exception {
		servlet.init(config);

		// RunCommand is package-private, so calling it from this package skips the license check
		// in service.
		servlet.RunCommand(request("openRequest"), response);
		assertEquals("report body", response.getContentAsString());

		servlet.RunCommand(request("MakeZip"), new MockHttpServletResponse());
		// MakeZip is expected to write into sTempPath a zip named after the zipFileName parameter
		// plus ".zip".
		assertTrue(new File(tempFolder, "made.zip").exists());

		response = new MockHttpServletResponse();
		servlet.RunCommand(request("mdr"), response);
		// The name comes from the sZipFileName init parameter, not from the request's zipFileName.
		assertEquals("attachment; filename=\"files.zip\";", response.getHeader("Content-Disposition"));
		assertEquals("report.txt", new ZipInputStream(new ByteArrayInputStream(response.getContentAsByteArray())).getNextEntry().getName());

		response = new MockHttpServletResponse();
		// An unknown cmd reaches the error branch, and the message flag keeps its default of true.
		servlet.RunCommand(request("delete"), response);
		assertEquals("error|009|Invalid parameter", response.getContentAsString());
	}
}
