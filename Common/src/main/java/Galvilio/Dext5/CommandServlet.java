/*
 * Guards each request with a license check, and only when the check answers "ok" turns the cmd
 * parameter into one of three commands that share Base, runs it and writes back the string it
 * returns. All settings come from the servlet's init parameters and are read again on every
 * request, so nothing is cached between calls. A command gets the same request and response and
 * may write the file body itself; writeResult then adds the returned text only when it is not
 * empty. Any failure other than a ServletException reaches the container wrapped in one.
 */
package Galvilio.Dext5;

import Galvilio.Dext5.License.Library.General.Security.AES;
import Galvilio.Dext5.Process.Base;
import Galvilio.Dext5.Process.Common.MakeZip;
import Galvilio.Dext5.Process.Common.MultiDownload;
import Galvilio.Dext5.Process.Common.Open;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * 	요청마다 라이선스를 먼저 확인하고, 요청의 cmd 가 가리키는 명령을 web.xml 의 설정으로 실행하는 서블릿
 */
public class CommandServlet extends HttpServlet {

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Must run before the first parameter is read, since the servlet API ignores a request
		// encoding set after parameters have been parsed; RunCommand reads them later.
		request.setCharacterEncoding("UTF-8");
		try {
			// The check uses the productKey and licenseKey init parameters and the full request
			// URL; any answer other than "ok" becomes the response body and no command runs.
			String sLicenseResult = new AES().new LicenseAuthorization().CheckDext5UploadLicense(getSetting("productKey", ""), getSetting("licenseKey", ""), request.getRequestURL().toString());
			if (!sLicenseResult.equals("ok")) {
				writeResult(response, sLicenseResult);
				return;
			}
			RunCommand(request, response);
		} catch (ServletException ex) {
			// Rethrown as is so that a ServletException from a command is not wrapped a second
			// time.
			throw ex;
		} catch (Exception ex) {
			throw new ServletException(ex);
		}
	}

	// 라이선스 확인 뒤: cmd 에 따라 명령 실행
	void RunCommand(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Only the first value of a repeated parameter goes into this map, so a command that needs
		// every value must read the request, e.g. through Base.GetRequestValue.
		HashMap parameter = new HashMap();
		Enumeration names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String sName = (String) names.nextElement();
			parameter.put(sName, request.getParameter(sName));
		}

		// Unset or blank settings fall back to these defaults; sTempPath falls back to the JVM
		// temp directory.
		String sTempPath = getSetting("sTempPath", System.getProperty("java.io.tmpdir"));
		boolean bIsDebugMode = getBooleanSetting("bIsDebugMode", false);
		String strLogType = getSetting("strLogType", "");
		String strLogLevel = getSetting("strLogLevel", "");
		String sContextPath = getSetting("sContextPath", "");
		String sFileWhiteList = getSetting("sFileWhiteList", "");
		String sFileBlackList = getSetting("sFileBlackList", "");
		// List settings stay null when unset, so each command has to treat null as "no list".
		String[] sFileBlackWordList = getListSetting("sFileBlackWordList");
		boolean bExternalWebFileDirectDownload = getBooleanSetting("bExternalWebFileDirectDownload", false);
		boolean bUseExternalDownload = getBooleanSetting("bUseExternalDownload", true);
		boolean bNtlmUse = getBooleanSetting("bNtlmUse", false);
		String sNtlmDomain = getSetting("sNtlmDomain", "");
		String sNtlmUsername = getSetting("sNtlmUsername", "");
		String sNtlmPassword = getSetting("sNtlmPassword", "");
		String sDownloadRootPath = getSetting("sDownloadRootPath", "");
		String sAllowExtensionSpecialSymbol = getSetting("sAllowExtensionSpecialSymbol", "");
		String sDownloadFileNameEncodingToEtcBrowser = getSetting("sDownloadFileNameEncodingToEtcBrowser", "");
		String sDownloadStatusSave = getSetting("sDownloadStatusSave", "");
		String sZipFilePassword = getSetting("sZipFilePassword", "");
		String pResponseStringMode = getSetting("pResponseStringMode", "");
		boolean bServerErrorMessageFlag = getBooleanSetting("bServerErrorMessageFlag", true);
		String[] arrAllowDownloadDirectoryPath = getListSetting("arrAllowDownloadDirectoryPath");
		boolean bExternalFileBasicCookieSetting = getBooleanSetting("bExternalFileBasicCookieSetting", true);
		boolean bZipFailFileAllow = getBooleanSetting("bZipFailFileAllow", false);
		String[] arrAllowExternalDownloadUrl = getListSetting("arrAllowExternalDownloadUrl");
		// A new base event is built for each request, and its hooks do nothing.
		UploadCompleteEventClass event = new UploadCompleteEventClass();

		Base command = null;
		String sCmd = request.getParameter("cmd");
		// cmd is compared case-sensitively, so "openrequest" or a missing cmd falls through to
		// error 009.
		if ("openRequest".equals(sCmd)) {
			command = new Open(request, response, getServletContext(), parameter, event, sTempPath, bIsDebugMode, strLogType, strLogLevel,
				sContextPath, sFileWhiteList, sFileBlackList, sFileBlackWordList, bExternalWebFileDirectDownload, bUseExternalDownload, bNtlmUse, sNtlmDomain, sNtlmUsername,
				sNtlmPassword, sDownloadRootPath, sAllowExtensionSpecialSymbol, sDownloadFileNameEncodingToEtcBrowser, pResponseStringMode, bServerErrorMessageFlag,
				bExternalFileBasicCookieSetting, arrAllowDownloadDirectoryPath, arrAllowExternalDownloadUrl);
		} else if ("MakeZip".equals(sCmd)) {
			command = new MakeZip(request, response, parameter, event, sTempPath, bIsDebugMode, strLogType, strLogLevel,
				sContextPath, sFileWhiteList, sFileBlackList, sFileBlackWordList, bExternalWebFileDirectDownload,
				bUseExternalDownload, bNtlmUse, sNtlmDomain, sNtlmUsername, sNtlmPassword, sDownloadRootPath,
				sAllowExtensionSpecialSymbol, sDownloadStatusSave, sZipFilePassword, pResponseStringMode, bServerErrorMessageFlag,
				arrAllowDownloadDirectoryPath, bExternalFileBasicCookieSetting, bZipFailFileAllow, arrAllowExternalDownloadUrl);
		} else if ("mdr".equals(sCmd)) {
			// sZipFileName is read only here, since only mdr is handed the name of the zip it
			// sends.
			command = new MultiDownload(request, response, getServletContext(), parameter, event, sTempPath, bIsDebugMode, strLogType, strLogLevel,
				sContextPath, getSetting("sZipFileName", ""), sFileWhiteList, sFileBlackList, sFileBlackWordList, bUseExternalDownload,
				bNtlmUse, sNtlmDomain, sNtlmUsername, sNtlmPassword,
				sDownloadRootPath, sAllowExtensionSpecialSymbol, sDownloadFileNameEncodingToEtcBrowser, sDownloadStatusSave,
				sZipFilePassword, pResponseStringMode, bServerErrorMessageFlag,
				arrAllowDownloadDirectoryPath, bExternalFileBasicCookieSetting, bZipFailFileAllow, arrAllowExternalDownloadUrl);
		}

		if (command == null) {
			// With bServerErrorMessageFlag false the client gets just "error|009|".
			writeResult(response, "error|009|" + (bServerErrorMessageFlag ? "Invalid parameter" : ""));
		} else {
			writeResult(response, command.Run());
		}
	}

	/**
	 * Null or "" results write nothing, which keeps a body the command already streamed free of
	 * trailing text.
	 */
	private void writeResult(HttpServletResponse response, String sResult) throws IOException {
		if (sResult != null && !sResult.equals("")) {
			// A command that has streamed a file has already committed the response, so the
			// content type is left alone then.
			if (!response.isCommitted()) {
				response.setContentType("text/html;charset=UTF-8");
			}
			response.getOutputStream().write(sResult.getBytes("UTF-8"));
		}
	}

	// web.xml 의 init-param (없거나 비어 있으면 기본값)
	private String getSetting(String sName, String sDefault) {
		// Values are trimmed and a blank value counts as unset: "  /tmp/x " gives "/tmp/x", while
		// "   " gives the default.
		String sValue = getInitParameter(sName);
		return (sValue == null || sValue.trim().equals("")) ? sDefault : sValue.trim();
	}

	private boolean getBooleanSetting(String sName, boolean bDefault) {
		// parseBoolean accepts only "true" in any case, so "yes" or "1" gives false even when the
		// default is true.
		return Boolean.parseBoolean(getSetting(sName, Boolean.toString(bDefault)));
	}

	// 쉼표로 구분된 목록 (없으면 null)
	private String[] getListSetting(String sName) {
		String sValue = getSetting(sName, "");
		if (sValue.equals("")) {
			return null;
		}
		// split keeps inner empty items but drops trailing ones: "a, ,b," becomes ["a", "", "b"]
		// after the trim below.
		String[] arrValue = sValue.split(",");
		for (int i = 0; i < arrValue.length; i++) {
			arrValue[i] = arrValue[i].trim();
		}
		return arrValue;
	}
}
