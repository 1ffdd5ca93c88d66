/*
 * Gives each command test a fresh web root and temp folder inside a JUnit temporary folder, a mock
 * request whose parameters are copied into the map the commands read, and factories that build
 * Open, MakeZip and MultiDownload from the protected setting fields. A test changes those fields
 * or the event before calling a factory, because each command takes its values when it is
 * constructed. An optional local HTTP server answers external URLs and is stopped after each test,
 * and unzip turns a returned archive into name-to-content pairs for assertions.
 */
package Galvilio.Dext5.Process.Common;

import Galvilio.Dext5.Process.Entity.UploadEventEntity;
import Galvilio.Dext5.UploadCompleteEventClass;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

/*
 * 	명령 테스트 공통: 웹 앱 루트(root), 임시 폴더(sTempPath), mock 요청/응답과 명령 생성
 */
public abstract class CommandTestBase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected File root;
	protected String sTempPath;
	protected MockServletContext context;
	protected MockHttpServletRequest request;
	protected MockHttpServletResponse response = new MockHttpServletResponse();
	protected HashMap parameter = new HashMap();
	protected UploadCompleteEventClass event = new UploadCompleteEventClass();
	protected HttpServer httpServer;

	// 설정
	protected String sFileWhiteList = "";
	protected String sFileBlackList = "";
	protected String[] sFileBlackWordList = null;
	protected boolean bExternalWebFileDirectDownload = false;
	protected boolean bNtlmUse = false;
	protected String sNtlmDomain = "";
	protected String sNtlmUsername = "";
	protected String sNtlmPassword = "";
	protected String sDownloadStatusSave = "";
	protected String sZipFilePassword = "";
	protected String[] arrAllowDownloadDirectoryPath = null;
	protected boolean bZipFailFileAllow = false;
	protected String[] arrAllowExternalDownloadUrl = null;

	@Before
	public void setUpRequest() throws Exception {
		root = folder.newFolder("webapp");
		sTempPath = folder.newFolder("temp").getPath();
		// The context resolves real and resource paths under root, so web paths map into the
		// temporary web app.
		context = new MockServletContext("file:" + root.getPath(), new FileSystemResourceLoader());
		request = new MockHttpServletRequest(context);
		// Every request starts with mode "normal", which commands read through the parameter map.
		param("mode", "normal");
	}

	@After
	public void stopHttpServer() {
		// Stopped with no delay; in tests that never start it the field stays null.
		if (httpServer != null) {
			httpServer.stop(0);
		}
	}

	protected void param(String sName, String... values) {
		// Keeps request and map in step the way RunCommand does: the request gets every value, the
		// map only the first, so at least one value is required.
		request.setParameter(sName, values);
		parameter.put(sName, values[0]);
	}

	protected File file(String sRelativePath, String sContent) throws Exception {
		File file = new File(root, sRelativePath);
		// Parent folders are created so nested paths such as "a/b/c.txt" can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), sContent.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	// 127.0.0.1 의 빈 포트에서 /ext/ 아래 경로를 그 이름(과 X-Token 헤더)의 내용으로 응답하는 외부 서버
	protected String startHttpServer() throws Exception {
		// Port 0 lets the system pick a free port, read back below for the returned base URL.
		httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		httpServer.createContext("/ext/", exchange -> {
			String sToken = exchange.getRequestHeaders().getFirst("X-Token");
			// E.g. GET /ext/a.txt with header X-Token: t returns "external /ext/a.txt t"; without
			// the header the suffix is left off.
			byte[] body = ("external " + exchange.getRequestURI().getPath() + (sToken != null ? " " + sToken : "")).getBytes(StandardCharsets.UTF_8);
			// Any path containing "missing" answers 404 with the same body, which
			// CheckExternalWebFile reports as "".
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("missing") ? 404 : 200, body.length);
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		});
		httpServer.start();
		return "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/ext/";
	}

	// 전송 직전 이벤트가 두 번째 파일의 경로를 sPath 로 바꿈 (열리지 않는 파일)
	protected void replaceSecondPathBeforeSend(final String sPath) {
		// Replaces the shared event, so call it before building the command; writing into the
		// array the entity returns changes the array the entity holds.
		event = new UploadCompleteEventClass() {
			public void OpenDownloadBeforeInitializeEventExExec(UploadEventEntity eventEntity) {
				eventEntity.getDownloadFilePath()[1] = sPath;
			}
		};
	}

	protected Open open() {
		// Settings without a field are fixed here, e.g. bUseExternalDownload true and a null
		// servlet context.
		return new Open(request, response, null, parameter, event, sTempPath, false, "", "",
			"", sFileWhiteList, sFileBlackList, sFileBlackWordList, bExternalWebFileDirectDownload, true, bNtlmUse, sNtlmDomain, sNtlmUsername,
			sNtlmPassword, "", "", "", "", true,
			true, arrAllowDownloadDirectoryPath, arrAllowExternalDownloadUrl);
	}

	protected MakeZip makeZip() {
		return new MakeZip(request, response, parameter, event, sTempPath, false, "", "",
			"", sFileWhiteList, sFileBlackList, sFileBlackWordList, bExternalWebFileDirectDownload,
			true, bNtlmUse, sNtlmDomain, sNtlmUsername, sNtlmPassword, "",
			"", sDownloadStatusSave, sZipFilePassword, "", true,
			arrAllowDownloadDirectoryPath, true, bZipFailFileAllow, arrAllowExternalDownloadUrl);
	}

	protected MakeZip makeZip(List downloadList) {
		// These overloads pass a prepared download list to the constructors that take one.
		return new MakeZip(request, response, parameter, event, sTempPath, false, "", "",
			"", downloadList, sFileWhiteList, sFileBlackList, sFileBlackWordList, bNtlmUse, sNtlmDomain,
			sNtlmUsername, sNtlmPassword, "", sDownloadStatusSave, sZipFilePassword, "", true,
			arrAllowDownloadDirectoryPath, true, bZipFailFileAllow);
	}

	protected MultiDownload multiDownload() {
		return new MultiDownload(request, response, null, parameter, event, sTempPath, false, "", "",
			"", "download.zip", sFileWhiteList, sFileBlackList, sFileBlackWordList, true,
			bNtlmUse, sNtlmDomain, sNtlmUsername, sNtlmPassword,
			"", "", "", sDownloadStatusSave, sZipFilePassword, "", true,
			arrAllowDownloadDirectoryPath, true, bZipFailFileAllow, arrAllowExternalDownloadUrl);
	}

	protected MultiDownload multiDownload(List downloadList) {
		return new MultiDownload(request, response, null, parameter, event, sTempPath, false, "", "",
			"", "download.zip", sFileWhiteList, sFileBlackList, sFileBlackWordList, true, downloadList,
			bNtlmUse, sNtlmDomain, sNtlmUsername, sNtlmPassword,
			"", "", sDownloadStatusSave, sZipFilePassword, "", true,
			arrAllowDownloadDirectoryPath, true, bZipFailFileAllow);
	}

	// zip 항목 이름 -> 내용
	protected static Map<String, String> unzip(InputStream is) throws Exception {
		// TreeMap keeps entries sorted by name, and each entry's content is decoded as UTF-8.
		Map<String, String> entries = new TreeMap<String, String>();
		ZipInputStream zis = new ZipInputStream(is);
		for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int read = zis.read(buffer); read != -1; read = zis.read(buffer)) {
				content.write(buffer, 0, read);
			}
			entries.put(entry.getName(), new String(content.toByteArray(), StandardCharsets.UTF_8));
		}
		zis.close();
		return entries;
	}

	protected static Map<String, String> unzip(byte[] zip) throws Exception {
		return unzip(new ByteArrayInputStream(zip));
	}
}
