/*
 * Builds one zip archive in the temporary directory from a set of requested files and reports the
 * outcome as a response string. Run works in one of two modes. In the first, each requested
 * virtual path is resolved to a server file, an SMB file, a servlet real path or an external URL.
 * In the second, a caller-supplied list of paths and streams is used. Either way Run fills two
 * index-aligned lists (source, original name) and validates every entry. Event hooks may rewrite
 * paths, names or the zip password, or abort the run. CompressionFilesZip then writes the archive
 * under a "_temp" name and fileMoveEx moves it to its final name. Every failure returns a
 * "[FAIL]"-prefixed message; success returns an empty string.
 */
package Galvilio.Dext5.Process.Common;

import Galvilio.Dext5.Common.Dext5CustomError;
import Galvilio.Dext5.Process.Base;
import Galvilio.Dext5.Process.Entity.UploadEventEntity;
import Galvilio.Dext5.UploadCompleteEventClass;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class MakeZip extends Base {

	/**
	 * Set only by the first constructor. In the virtual-path step, Run normalises it to a
	 * leading-slash, no-trailing-slash form and strips it from the URL path before calling
	 * getRealPath.
	 */
	private String sContextPath = "";
	/**
	 * Chooses which branch Run takes; only the list-based constructor sets it to true.
	 */
	private boolean bCustom = false;
	/**
	 * Each element is either an InputStream, zipped as-is, or an object whose toString() gives a
	 * file path; it must have as many elements as the request's fileOrgName values.
	 */
	private List lDownloadList = null;

	/**
	 * Passed with sFileBlackList to CheckFileExtensionEx for every entry, using either the
	 * resolved server path or the original name.
	 */
	private String sFileWhiteList = "";
	private String sFileBlackList = "";
	/**
	 * Words checked by CheckBlackWord against the resolved file name, or against the original name
	 * when there is no server path.
	 */
	private String[] sFileBlackWordList = null;
	/**
	 * When true, http entries are streamed straight into the archive; when false, they are first
	 * fetched through DownloadOutsideUrlFile and the local copy is zipped.
	 */
	private boolean bExternalWebFileDirectDownload = false;
	/**
	 * Allows the last fallback in Run, which treats an unresolved path as an http or https URL;
	 * when false, such entries count as not found.
	 */
	private boolean bUseExternalDownload = true;

	/**
	 * Prefix tried before the raw path in the SMB and local-file checks, and before the URL path
	 * in getRealPath; empty or null skips it.
	 */
	private String sDownloadRootPath = "";

	/**
	 * Comma-separated characters added to the allowed set of the extension pattern built at the
	 * start of Run.
	 */
	private String sAllowExtensionSpecialSymbol = "";
	private String sDownloadStatusSave = "";
	/**
	 * A non-empty value makes CompressionFilesZip encrypt every entry with AES-256; the
	 * download-before-initialize hook can replace it.
	 */
	private String sZipFilePassword = "";

	/**
	 * When null, the allowed-directory check is skipped entirely.
	 */
	private String[] arrAllowDownloadDirectoryPath = null;

	/**
	 * When true, the incoming request's cookies are forwarded on external file fetches.
	 */
	private boolean bExternalFileBasicCookieSetting = true;

	/**
	 * When true, an entry that cannot be found becomes an empty-path placeholder, stored as an
	 * empty "name (Deleted)" entry. When false, it aborts the whole run with error 010.
	 */
	private boolean bZipFailFileAllow = false;

	/**
	 * List given to allowExternalDownloadUrlCheck before any external URL is fetched.
	 */
	private String[] arrAllowExternalDownloadUrl = null;

	/**
	 * Request-driven mode: Run reads the paths to zip from the fileVirtualPath request values.
	 * Every resolution option (context path, download root, external download, allowed URLs) comes
	 * from these arguments.
	 */
	public MakeZip(HttpServletRequest request, HttpServletResponse response,
			HashMap parameter, UploadCompleteEventClass event, String sTempPath,
			boolean bIsDebugMode, String strLogType, String strLogLevel,
			String sContextPath, String sFileWhiteList, String sFileBlackList,
			String[] sFileBlackWordList, boolean bExternalWebFileDirectDownload,
			boolean bUseExternalDownload, boolean bNtlmUse, String sNtlmDomain,
			String sNtlmUsername, String sNtlmPassword, String sDownloadRootPath,
			String sAllowExtensionSpecialSymbol, String sDownloadStatusSave,
			String sZipFilePassword, String pResponseStringMode, boolean bServerErrorMessageFlag,
			String[] arrAllowDownloadDirectoryPath, boolean bExternalFileBasicCookieSetting,
			boolean bZipFailFileAllow, String[] arrAllowExternalDownloadUrl) {

		super(request, response, null, parameter, event, sTempPath, bIsDebugMode,
			strLogType, strLogLevel, bNtlmUse, sNtlmDomain, sNtlmUsername, sNtlmPassword,
			pResponseStringMode, bServerErrorMessageFlag);

		this.sContextPath = sContextPath;

		this.sFileWhiteList = sFileWhiteList;
		this.sFileBlackList = sFileBlackList;
		this.sFileBlackWordList = sFileBlackWordList;
		this.bExternalWebFileDirectDownload = bExternalWebFileDirectDownload;
		this.bUseExternalDownload = bUseExternalDownload;

		this.sDownloadRootPath = sDownloadRootPath;

		this.sAllowExtensionSpecialSymbol = sAllowExtensionSpecialSymbol;
		this.sDownloadStatusSave = sDownloadStatusSave;
		this.sZipFilePassword = sZipFilePassword;

		this.arrAllowDownloadDirectoryPath = arrAllowDownloadDirectoryPath;

		this.bExternalFileBasicCookieSetting = bExternalFileBasicCookieSetting;

		this.bZipFailFileAllow = bZipFailFileAllow;

		this.arrAllowExternalDownloadUrl = arrAllowExternalDownloadUrl;

	}

	/**
	 * List-driven mode: the entries come from downloadList. Fields not set here keep their initial
	 * values: empty context path and download root, external direct download off, external
	 * download on, no allowed-URL list. Those values only matter to the request-driven branch and
	 * to CompressionFilesZip's http handling.
	 */
	public MakeZip(HttpServletRequest request, HttpServletResponse response,
			HashMap parameter, UploadCompleteEventClass event, String sTempPath,
			boolean bIsDebugMode, String strLogType, String strLogLevel,
			String sContextPath, List downloadList,
			String sFileWhiteList, String sFileBlackList,
			String[] sFileBlackWordList, boolean bNtlmUse, String sNtlmDomain,
			String sNtlmUsername, String sNtlmPassword,
			String sAllowExtensionSpecialSymbol, String sDownloadStatusSave,
			String sZipFilePassword,
			String pResponseStringMode, boolean bServerErrorMessageFlag,
			String[] arrAllowDownloadDirectoryPath, boolean bExternalFileBasicCookieSetting,
			boolean bZipFailFileAllow) {

		super(request, response, null, parameter, event, sTempPath, bIsDebugMode,
			strLogType, strLogLevel, bNtlmUse, sNtlmDomain, sNtlmUsername, sNtlmPassword,
			pResponseStringMode, bServerErrorMessageFlag);

		this.bCustom = true;
		this.lDownloadList = downloadList;
		this.sFileWhiteList = sFileWhiteList;
		this.sFileBlackList = sFileBlackList;
		this.sFileBlackWordList = sFileBlackWordList;
		this.sAllowExtensionSpecialSymbol = sAllowExtensionSpecialSymbol;
		this.sDownloadStatusSave = sDownloadStatusSave;
		this.sZipFilePassword = sZipFilePassword;

		this.arrAllowDownloadDirectoryPath = arrAllowDownloadDirectoryPath;

		this.bExternalFileBasicCookieSetting = bExternalFileBasicCookieSetting;

		this.bZipFailFileAllow = bZipFailFileAllow;

	}

	/**
	 * Returns "" once the archive exists at sTempPath + sPathChar + zipFileName + ".zip".
	 * Otherwise it returns the getResultMessage text for the first failing check: 009 bad
	 * parameters, 010 not found, 012 extension, 018 blocked word, 031 path pattern, 100 hook
	 * exception, or a hook's custom error code. A failing allowed-URL or allowed-directory check
	 * returns that helper's own message as-is.
	 */
	public String Run() throws Exception {

		String sResultValue = "";

		// Every exit passes "crossDomain present with a non-empty first value" as the second
		// argument of getResultMessage, so this array is re-tested at each return.
		String[] crossDomain = this.GetRequestValue("crossDomain"); // 교차 도메인 여부

		String zipFileUniqueName = (String) this.parameter.get("zipFileName"); // zip파일명
		String[] testVirtualPath = this.GetRequestValue("fileVirtualPath"); // 파일의 가상경로

		List lPhysicalPath = new ArrayList(); // 파일의 물리경로
		List lFileOrgName = new ArrayList(); // 파일의 원본명

		Dext5CustomError objCustomError = null;

		// Passed with each resolved server path to checkFilePath; a true result aborts with error
		// 031 before any other check on that entry.
		Pattern checkFilePathPattern = Pattern.compile("%00|%zz");

		// Builds a negated character class of allowed extension characters. For example,
		// sAllowExtensionSpecialSymbol "_,-" splits into "_" and "-" and yields "[^0-9a-zA-Z_-]".
		// Symbols are appended unescaped, so a character with meaning inside a class (such as "]",
		// "^" or "\") changes the pattern.
		String strCheckFileExtensionPattern = "[^0-9a-zA-Z"; // 전체가 들어가므로 [^]를 붙임
		if (!this.sAllowExtensionSpecialSymbol.equals("")) {
			String[] spAllowExtensionSpecialSymbol = this.sAllowExtensionSpecialSymbol.split(",");
			for (int i = 0, iAllowExtensionSpecialSymbolLength = spAllowExtensionSpecialSymbol.length; i < iAllowExtensionSpecialSymbolLength; i++) {
				strCheckFileExtensionPattern += spAllowExtensionSpecialSymbol[i];
			}
		}
		strCheckFileExtensionPattern += "]";
		Pattern checkFileExtensionPattern = Pattern.compile(strCheckFileExtensionPattern);

		// Stays "" for stream, external-URL and placeholder entries; that routes them to the
		// checks on the original name instead of the path checks.
		String strCheckFilePath = ""; // 파일 경로 검사를 위한 변수

		if (!this.bCustom) { // 커스텀 다운로드가 아닐때
			// 다운로드 파일 정보 체크
			if (testVirtualPath == null || testVirtualPath.length <= 0 || zipFileUniqueName == null || zipFileUniqueName.equals("")) {

				// Reached when there are no virtual paths or no zip name; nothing has been
				// resolved yet, so nothing needs undoing.
				this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR","(CMD-MakeZip)Invalid parameter --- Files Virtual Path : null", this.event);

				return this.getResultMessage("[FAIL]" + this.getResponseString("error|009|" + (this.bServerErrorMessageFlag ? "Invalid parameter" : ""), this.strResponseStringMode), crossDomain != null && crossDomain.length > 0
						&& !crossDomain[0].equals(""));
			}

			// 다운로드 파일 정보 인식
			String[] aFileVirtualPath = this.GetRequestValue("fileVirtualPath"); // 파일의 가상경로
			// Indexed by the same idx as aFileVirtualPath in every loop below, so the request must
			// supply at least as many original names as virtual paths.
			String[] aFileOrgName = this.GetRequestValue("fileOrgName"); // 파일의 원본명

			// normal 모드에서는 URL 인코딩된 값을 디코딩한다.
			if (this.parameter.get("mode").equals("normal")) {
				// In "normal" mode both arrays arrive URL-encoded; URLDecoder turns "a%20b.txt" or
				// "a+b.txt" into "a b.txt". The "mode" parameter must be present, since equals is
				// called on it directly.
				for (int idx = 0; idx < aFileVirtualPath.length; idx++) {
					aFileVirtualPath[idx] = URLDecoder.decode(aFileVirtualPath[idx], "UTF-8");
					aFileOrgName[idx] = URLDecoder.decode(aFileOrgName[idx], "UTF-8");
				}
			}

			// Custom value 처리
			String[] aryCustomValue = this.GetRequestValue("customValue");

			// 외부파일 다운로드 시 추가할 HTTP 헤더
			HashMap hmAddHttpHeader = null;

			// Filled only by the path-change hook; when non-null, entry idx is taken from
			// arrDownloadFileStream[idx] and path resolution is skipped.
			InputStream[] arrDownloadFileStream = null;
			String[] arrDownloadFileSize = null;
			// 경로 변경 전처리 이벤트 수행.
			if (this.event != null) {
				// Path-change hook: it may replace the paths, set a custom error, add HTTP headers
				// for external fetches or supply streams. Any exception it throws becomes error
				// 100.
				try {
					UploadEventEntity parameterEntity = new UploadEventEntity();
					parameterEntity.setRequest(this.request);
					parameterEntity.setResponse(this.response);
					parameterEntity.setDownloadFilePath(aFileVirtualPath);
					parameterEntity.setDownloadFileName(aFileOrgName);
					parameterEntity.setDownloadCustomValue(aryCustomValue);

					this.event.OpenDownloadPathChangeEventExExec(parameterEntity);

					// Only the paths are read back from this hook; aFileOrgName keeps the
					// request's values.
					aFileVirtualPath = parameterEntity.getDownloadFilePath();
					objCustomError = parameterEntity.getCustomError();

					// 추가한 헤더 값을 받아옴.
					hmAddHttpHeader = parameterEntity.getAddHttpHeader();

					// 추가한 스트림 값을 받아옴.
					arrDownloadFileStream = parameterEntity.getDownloadFileStream();
					arrDownloadFileSize = parameterEntity.getDownloadFileSize();
				}
				catch (Exception ex) {
					this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR","(CMD-MakeZip)Event Exception : " + ex.toString(), this.event);
					sResultValue = "error|100|" + (this.bServerErrorMessageFlag ? "OpenDownloadPathChangeEvent Exception : " + ex.getMessage() : "");
					sResultValue = this.getResponseString(sResultValue, this.strResponseStringMode);
					return this.getResultMessage("[FAIL]" + sResultValue, crossDomain != null && crossDomain.length > 0 && !crossDomain[0].equals(""));
				}
			}

			// A custom error from the hook aborts with the hook's own code; its message is shown
			// only when bServerErrorMessageFlag is set.
			if (objCustomError != null) {
				sResultValue = "error|" + objCustomError.getErrorCode() + "|" + (this.bServerErrorMessageFlag ? objCustomError.getErrorMessage() : "");
				this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR","(CMD-MakeZip)Custom Error : " + sResultValue, this.event);
				sResultValue = this.getResponseString(sResultValue, this.strResponseStringMode);
				return this.getResultMessage("[FAIL]" + sResultValue, crossDomain != null && crossDomain.length > 0 && !crossDomain[0].equals(""));
			}

			// 서버의 도메인 및 포트 확인.
			String sFilePath = "";

			String sScheme = this.request.getScheme();
			String sServerName = this.request.getServerName();
			String sServerPort = Integer.toString(this.request.getServerPort());

			// http or https
			String strDomain = sScheme + "://" + sServerName;
			if (!sServerPort.equals("") && !sServerPort.equals("80")) {
				strDomain += ":" + sServerPort;
			}
			this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO","(CMD-MakeZip)strDomain : " + strDomain, this.event);

			// 파일 경로 확인
			for (int idx = 0; idx < aFileVirtualPath.length; idx++) {
				// Reset for each entry so the validation block sees only the path resolved for
				// this idx.
				strCheckFilePath = "";

				// Stream entries skip resolution; the array must have at least as many streams as
				// there are virtual paths.
				if (arrDownloadFileStream != null) {
					lPhysicalPath.add(arrDownloadFileStream[idx]);
					lFileOrgName.add(aFileOrgName[idx]);

				}
				else {
					sFilePath = aFileVirtualPath[idx];
					// An empty path after the hook is treated as not found; it aborts or becomes a
					// placeholder depending on bZipFailFileAllow.
					if (sFilePath == null || sFilePath.equals("")) {
						// invalid path

						if (!this.bZipFailFileAllow) {
							this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR","(CMD-MakeZip)Not found file on server - DownloadFilePath : " + sFilePath + ", DownloadOriginalFileName : " + aFileOrgName[idx], this.event);

							return this.getResultMessage("[FAIL]" + this.getResponseString("error|010|" + (this.bServerErrorMessageFlag ? "Not found file on server" : ""), this.strResponseStringMode), crossDomain != null && crossDomain.length > 0
									&& !crossDomain[0].equals(""));
						}
						else {
							lPhysicalPath.add("");
							lFileOrgName.add(aFileOrgName[idx]);
						}
					}
					else {
						this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO","(CMD-MakeZip)sFilePath : " + sFilePath, this.event);
						// 서버 물리경로 체크
						this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO","(CMD-MakeZip-physicalpath)Check start", this.event);

						// Resolution order; the first existing match wins. Tried in turn: download
						// root plus path as SMB, then as a local file; the raw path as SMB, then
						// as a local file; the servlet virtual path; and last the external URL.
						// Paths starting with "http" are never tried as SMB.
						if (this.bNtlmUse && this.sDownloadRootPath != null && !this.sDownloadRootPath.equals("") && !sFilePath.startsWith("http") && new SmbFile(this.sDownloadRootPath + sFilePath, this.ntlmAuth).exists()) {
							this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO","(CMD-MakeZip-physicalpath)sFilePath(After) : " + this.sDownloadRootPath + sFilePath, this.event);

							lPhysicalPath.add(this.sDownloadRootPath + sFilePath);
							lFileOrgName.add(aFileOrgName[idx]);
							strCheckFilePath = this.sDownloadRootPath + sFilePath;
						}
						else if (!this.bNtlmUse && this.sDownloadRootPath != null && !this.sDownloadRootPath.equals("") && new File(this.sDownloadRootPath + sFilePath).exists()) {
							this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO","(CMD-MakeZip-physicalpath)sFilePath(After) : " + this.sDownloadRootPath + sFilePath, this.event);

							lPhysicalPath.add(this.sDownloadRootPath + sFilePath);
							lFileOrgName.add(aFileOrgName[idx]);
							strCheckFilePath = this.sDownloadRootPath + sFilePath;
						}
						else if (this.bNtlmUse && !sFilePath.startsWith("http") && new SmbFile(sFilePath, this.ntlmAuth).exists()) {
							this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO","(CMD-MakeZip-physicalpath)sFilePath(After) : " + sFilePath, this.event);
							lPhysicalPath.add(sFilePath);
							lFileOrgName.add(aFileOrgName[idx]);
							strCheckFilePath = sFilePath;
						}
						else if (!this.bNtlmUse && new File(sFilePath).exists()) {
							this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO","(CMD-MakeZip-physicalpath)sFilePath(After) : " + sFilePath, this.event);
							lPhysicalPath.add(sFilePath);
							lFileOrgName.add(aFileOrgName[idx]);
							strCheckFilePath = sFilePath;
						}
						else {
							// None of the direct checks matched, so the path is now read as a URL
							// or web-relative path and mapped through the servlet context.
							this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO","(CMD-MakeZip-physicalpath)Not found file of physicalpath on server", this.event);

							// 서버 가상경로 체크
							this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO","(CMD-MakeZip-virtualpath)Check start", this.event);
							this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO","(CMD-MakeZip-virtualpath)sFilePath(After) : " + sFilePath, this.event);

							String strFilePath = sFilePath.replaceFirst("http://", ""); // http://제거
							strFilePath = strFilePath.replaceFirst("https://", ""); // https://제거

							if (strFilePath.indexOf("/") > -1) {
								strFilePath = strFilePath.substring(strFilePath.indexOf("/")); // /application/...~
							}

							// 컨텍스트 패스를 고려한다.
							String sMakeContextpath = "";
							// Normalises the context path: "app/" becomes "/app/" and then "/app",
							// and "/app" is kept. replaceFirst then removes the first match,
							// giving "/docs/a.txt" in the example above. The context path is used
							// as a regular expression there, and the match is not limited to the
							// start.
							if (!this.sContextPath.equals("")) {
								this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO","(CMD-MakeZip-virtualpath)sFilePath(Context Path-Y-Pre) : " + strFilePath, this.event);
								if (this.sContextPath.indexOf("/") == 0) // first /
								{
									sMakeContextpath = this.sContextPath;
								}
								else {
									sMakeContextpath = "/" + this.sContextPath; // 슬래시 제대로 붙임.
								}

								if (this.sContextPath.lastIndexOf("/") == this.sContextPath.length() - 1) // last /
								{
									sMakeContextpath = sMakeContextpath.substring(0, sMakeContextpath.length() - 1); // 마지막 / 제거
								}

								strFilePath = strFilePath.replaceFirst(sMakeContextpath, "");

								this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO","(CMD-MakeZip-virtualpath)sFilePath(Context Path-Y-After) : " + strFilePath, this.event);
							}
							else {
								this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO","(CMD-MakeZip-virtualpath)sFilePath(After) : " + strFilePath, this.event);
							}

							if (this.sDownloadRootPath != null && !this.sDownloadRootPath.equals("")) {
								// getRealPath can return null (for example, when the context
								// cannot map the path), which the existence test below treats as
								// not found.
								strFilePath = this.request.getSession().getServletContext().getRealPath(this.sDownloadRootPath + strFilePath);
							}
							else {
								strFilePath = this.request.getSession().getServletContext().getRealPath(strFilePath);
							}
							this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO","(CMD-MakeZip-virtualpath)sFilePath(Final) : " + strFilePath, this.event);

							if (strFilePath != null && new File(strFilePath).exists()) {
								lPhysicalPath.add(strFilePath);
								lFileOrgName.add(aFileOrgName[idx]);
								// Records the mapped path so later steps use the real file, not
								// the URL form.
								sFilePath = strFilePath;
								strCheckFilePath = strFilePath;
							}
							else {
								this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO","(CMD-MakeZip-virtualpath)Not found file of virtualpath on server", this.event);

								// 외부 URL 체크
								if (this.bUseExternalDownload) {
									this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO","(CMD-MakeZip-outsidepath)Check start", this.event);
									this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO","(CMD-MakeZip-outsidepath)sFilePath(Before) : " + sFilePath, this.event);

									// A path with neither scheme but with a "/" is made absolute
									// on this server. For example, "x/app/a.txt" keeps
									// "/app/a.txt" and becomes strDomain + "/app/a.txt".
									if (sFilePath.indexOf("http://") == -1 && sFilePath.indexOf("https://") == -1 && sFilePath.indexOf("/") != -1) // 전체 URL이 들어오지 않은경우
									{
										sFilePath = strDomain + sFilePath.substring(sFilePath.indexOf("/")); // /application/...~
									}

									// Only http or https URLs go further; others end up "" and are
									// handled as not found. CheckExternalWebFile's result replaces
									// the path, and an empty result is likewise treated as not
									// found below.
									if (sFilePath.indexOf("http://") > -1 || sFilePath.indexOf("https://") > -1) {
										// 다운로드 가능한 URL인지 체크.
										String strResult = this.allowExternalDownloadUrlCheck(this.arrAllowExternalDownloadUrl, sFilePath, strDomain, crossDomain != null && crossDomain.length > 0 && !crossDomain[0].equals(""), this.bServerErrorMessageFlag, true, this.strResponseStringMode);
										// The helper returns "" when the URL is allowed; otherwise
										// its text is already a complete response and is returned
										// unchanged.
										if (!strResult.equals("")) {
											this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-MakeZip-outsidepath)Error : It is not a downloadable / openable url. - FilePath : " + sFilePath, this.event);
											return strResult;
										}

										// 외부 웹 파일 확인.
										sFilePath = CheckExternalWebFile(sFilePath, hmAddHttpHeader, this.bExternalFileBasicCookieSetting);

									}
									else
										sFilePath = "";

								}
								else {
									// External download disabled, so an unresolved entry counts as
									// not found.
									sFilePath = ""; // 경로 체크가 안된 경우
								}

								this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO","(CMD-MakeZip-outsidepath)sFilePath(After) : " + sFilePath, this.event);

								// Not-found handling mirrors the empty-path case above: abort with
								// 010, or add an empty placeholder when bZipFailFileAllow is set.
								if (sFilePath.equals("")) {
									if (!this.bZipFailFileAllow) {
										this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR","(CMD-MakeZip)Not found file on server - DownloadFilePath : " + strFilePath + ", DownloadOriginalFileName : " + aFileOrgName[idx], this.event);

										return this.getResultMessage("[FAIL]" + this.getResponseString("error|010|" + (this.bServerErrorMessageFlag ? "Not found file on server" : ""), this.strResponseStringMode), crossDomain != null && crossDomain.length > 0
												&& !crossDomain[0].equals(""));
									}
									else {
										lPhysicalPath.add("");
										lFileOrgName.add(aFileOrgName[idx]);
									}
								}
								else {
									// A resolved external URL is added without setting
									// strCheckFilePath, so it is validated by its original name
									// below.
									lPhysicalPath.add(sFilePath);
									lFileOrgName.add(aFileOrgName[idx]);
								}
							}
						}
					}
				}

				// Checks for an entry with a server path, in order: path pattern (031), extension
				// (012), blocked words in the file name (018), allowed directory. The first
				// failure ends the run.
				if (!strCheckFilePath.equals("")) {
					if (this.checkFilePath(checkFilePathPattern, strCheckFilePath)) {
						this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR","(CMD-MakeZip-physicalpath)The file path contains a null byte attack string - CheckFilePath : " + strCheckFilePath, this.event);
						return this.getResultMessage("[FAIL]" + this.getResponseString("error|031|" + (this.bServerErrorMessageFlag ? "The file path contains a null byte attack string" : ""), this.strResponseStringMode), crossDomain != null && crossDomain.length > 0
								&& !crossDomain[0].equals(""));
					}
					// 확장자 필터링
					if (!this.CheckFileExtensionEx(this.sFileWhiteList, this.sFileBlackList, strCheckFilePath, checkFileExtensionPattern)) {
						this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR","(CMD-MakeZip)Not allowed file extension - CheckFilePath : " + strCheckFilePath, this.event);
						return this.getResultMessage("[FAIL]" + this.getResponseString("error|012|" + (this.bServerErrorMessageFlag ? "Not allowed file extension" : ""), this.strResponseStringMode), crossDomain != null && crossDomain.length > 0
								&& !crossDomain[0].equals(""));
					}

					String strFileName = "";
					if (this.bNtlmUse) {
						// The name tested for blocked words is the last path segment, read through
						// SmbFile or File to match how the path was resolved.
						strFileName = new SmbFile(strCheckFilePath, this.ntlmAuth).getName();
					}
					else {
						strFileName = new File(strCheckFilePath).getName();
					}

					// 허가되지 않은 문자열 확인
					if (this.CheckBlackWord(this.sFileBlackWordList, strFileName)) {
						this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR","(CMD-MakeZip)There does not allow the string included in the file name - FileName : " + strFileName, this.event);
						return this.getResultMessage("[FAIL]" + this.getResponseString("error|018|" + (this.bServerErrorMessageFlag ? "There does not allow the string included in the file name" : ""), this.strResponseStringMode), crossDomain != null && crossDomain.length > 0
								&& !crossDomain[0].equals(""));
					}

					// 허용된 디렉토리 구조 체크
					if (this.arrAllowDownloadDirectoryPath != null) {
						// "D" selects the download variant of the directory check; a non-empty
						// result is a finished response.
						String strResult = this.allowDirectoryPathCheck(this.arrAllowDownloadDirectoryPath, strCheckFilePath, (crossDomain != null && crossDomain.length > 0 && !crossDomain[0].equals("")), this.bServerErrorMessageFlag, "D", true, this.strResponseStringMode);
						if (!strResult.equals("")) {
							this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR","(CMD-MakeZip-physicalpath)Error : It is not a downloadable / openable path. - CheckFilePath : " + strCheckFilePath, this.event);
							return strResult;
						}
					}
				}
				else {
					// 서버 경로가 없는 파일은 원본명으로 확장자 처리.
					if (!this.CheckFileExtensionEx(this.sFileWhiteList, this.sFileBlackList, aFileOrgName[idx], checkFileExtensionPattern)) {
						// Entries with no server path (streams, external URLs and placeholders)
						// are checked by their original name instead.
						this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR","(CMD-MakeZip)Not allowed file extension - FileOriginalName : " + aFileOrgName[idx], this.event);
						return this.getResultMessage("[FAIL]" + this.getResponseString("error|012|" + (this.bServerErrorMessageFlag ? "Not allowed file extension" : ""), this.strResponseStringMode), crossDomain != null && crossDomain.length > 0
								&& !crossDomain[0].equals(""));
					}
					// 원본명에 허가되지 않은 문자열 확인
					if (this.CheckBlackWord(this.sFileBlackWordList, aFileOrgName[idx])) {
						this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR","(CMD-MakeZip)There does not allow the string included in the file name - FileOriginalName : " + aFileOrgName[idx], this.event);
						return this.getResultMessage("[FAIL]" + this.getResponseString("error|018|" + (this.bServerErrorMessageFlag ? "There does not allow the string included in the file name" : ""), this.strResponseStringMode), crossDomain != null && crossDomain.length > 0
								&& !crossDomain[0].equals(""));
					}

				}
			}

			if (sResultValue == null || sResultValue.equals("")) {
				// 파일 존재하지 않음
				if (lPhysicalPath.size() <= 0) {
					// Each loop pass either adds exactly one entry or returns, so the list can
					// only be empty when the path-change hook returned an empty path array.
					this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR","(CMD-MakeZip)File count : " + lPhysicalPath.size(), this.event);
					return this.getResultMessage("[FAIL]" + this.getResponseString("error|010|" + (this.bServerErrorMessageFlag ? "Not found file on server" : ""), this.strResponseStringMode), crossDomain != null && crossDomain.length > 0 && !crossDomain[0].equals(""));
				}

				// 파일 다운로드 파라미터 이벤트 수행
				if (this.event != null) {
					// Builds the arrays for the before-initialize hook; when streams were
					// supplied, every path is reported as "".
					int iPhysicalPathSize = 0;
					String[] aryPhysicalPath = null;
					if (arrDownloadFileStream != null) {
						iPhysicalPathSize = arrDownloadFileStream.length;
						aryPhysicalPath = new String[iPhysicalPathSize];

						for (int i = 0; i < iPhysicalPathSize; i++) {
							aryPhysicalPath[i] = "";
						}
					}
					else {
						iPhysicalPathSize = lPhysicalPath.size();
						aryPhysicalPath = new String[iPhysicalPathSize];

						for (int i = 0; i < iPhysicalPathSize; i++) {
							aryPhysicalPath[i] = lPhysicalPath.get(i).toString();
						}
					}

					int iFileOrgNameSize = lFileOrgName.size();
					String[] aryFileOrgName = new String[iFileOrgNameSize];

					for (int i = 0; i < iFileOrgNameSize; i++) {
						aryFileOrgName[i] = lFileOrgName.get(i).toString();
					}

					try {

						UploadEventEntity parameterEntity = new UploadEventEntity();
						parameterEntity.setRequest(this.request);
						parameterEntity.setResponse(this.response);
						parameterEntity.setDownloadFilePath(aryPhysicalPath);
						parameterEntity.setDownloadFileName(aryFileOrgName);
						parameterEntity.setDownloadCustomValue(aryCustomValue);

						// Before-initialize hook: it may rename files, replace paths, set a custom
						// error or supply a zip password. Any exception becomes error 100.
						this.event.OpenDownloadBeforeInitializeEventExExec(parameterEntity);

						// Returned paths overwrite list entries by index, except in stream mode. A
						// shorter array leaves the remaining entries unchanged. A longer one makes
						// List.set throw IndexOutOfBoundsException, which the catch below reports
						// as error 100. The same applies to the names.
						if (arrDownloadFileStream == null) {
							aryPhysicalPath = parameterEntity.getDownloadFilePath();

							for (int i = 0; i < aryPhysicalPath.length; i++) {
								lPhysicalPath.set(i, aryPhysicalPath[i]);
							}
						}

						aryFileOrgName = parameterEntity.getDownloadFileName();

						for (int i = 0; i < aryFileOrgName.length; i++) {
							lFileOrgName.set(i, aryFileOrgName[i]);
						}

						objCustomError = parameterEntity.getCustomError();

						// A non-empty password from the hook replaces the configured one for this
						// archive.
						String eventZipFilePassword = parameterEntity.getZipFilePassword();
						if (eventZipFilePassword != null && !eventZipFilePassword.equals(""))
							this.sZipFilePassword = eventZipFilePassword;

					}
					catch (Exception ex) {
						this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR","(CMD-MakeZip)Event Exception : " + ex.toString(), this.event);
						sResultValue = "error|100|" + (this.bServerErrorMessageFlag ? "OpenDownloadBeforeInitializeEvent Exception : " + ex.getMessage() : "");
						sResultValue = this.getResponseString(sResultValue, this.strResponseStringMode);
						return this.getResultMessage("[FAIL]" + sResultValue, crossDomain != null && crossDomain.length > 0 && !crossDomain[0].equals(""));
					}
				}

				// A custom error from the second hook aborts before any archive is written.
				// Otherwise the archive is built as zipFileName + "_temp" and moved to zipFileName
				// + ".zip" in sTempPath.
				if (objCustomError != null) {
					sResultValue = "error|" + objCustomError.getErrorCode() + "|" + (this.bServerErrorMessageFlag ? objCustomError.getErrorMessage() : "");
					this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR","(CMD-MakeZip)Custom Error : " + sResultValue, this.event);
					sResultValue = this.getResponseString(sResultValue, this.strResponseStringMode);
					return this.getResultMessage("[FAIL]" + sResultValue, crossDomain != null && crossDomain.length > 0 && !crossDomain[0].equals(""));
				}

				// 압축 처리
				String zipFilePath = CompressionFilesZip(zipFileUniqueName + "_temp", lPhysicalPath, lFileOrgName, hmAddHttpHeader);

				// 파일명에서 _temp 제거
				fileMoveEx(zipFilePath, this.sTempPath + sPathChar + zipFileUniqueName + ".zip", true);
			}
		}
		else { // custom downloads
				// 다운로드 파일 정보 체크
			String[] aFileOrgName = this.GetRequestValue("fileOrgName"); // 파일의 원본명

			// normal 모드에서는 URL 인코딩된 값을 디코딩한다.
			if (this.parameter.get("mode").equals("normal")) {
				// Only names are decoded here; list paths come from the caller and are used as
				// given.
				for (int idx = 0; idx < aFileOrgName.length; idx++) {
					aFileOrgName[idx] = URLDecoder.decode(aFileOrgName[idx], "UTF-8");
				}
			}

			// 선언된 path count가 서로 다를경우 예외처리
			if (aFileOrgName.length != this.lDownloadList.size()) {
				// The list and the fileOrgName values are paired by index, so a count mismatch
				// aborts before anything is resolved.
				this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR","(CMD-MakeZip)Invalid parameter --- Download List : Path Count Error", this.event);
				return this.getResultMessage("[FAIL]" + this.getResponseString("error|009|" + (this.bServerErrorMessageFlag ? "Invalid parameter" : ""), this.strResponseStringMode), crossDomain != null && crossDomain.length > 0 && !crossDomain[0].equals(""));
			}

			// 파일 경로 확인
			for (int idx = 0; idx < this.lDownloadList.size(); idx++) {
				strCheckFilePath = "";
				String sFilePath = this.lDownloadList.get(idx).toString();

				// Stream elements are zipped as they are and checked only by their original name.
				if (this.lDownloadList.get(idx) instanceof InputStream) {
					lPhysicalPath.add(this.lDownloadList.get(idx));
					lFileOrgName.add(aFileOrgName[idx]);
				} // 파일 존재
				else if (this.bNtlmUse && sFilePath != null && !sFilePath.equals("") && new SmbFile(sFilePath, this.ntlmAuth).exists()) {
					lPhysicalPath.add(sFilePath);
					lFileOrgName.add(aFileOrgName[idx]);
					strCheckFilePath = sFilePath;
				}
				else if (!this.bNtlmUse && sFilePath != null && !sFilePath.equals("") && new File(sFilePath).exists()) {
					lPhysicalPath.add(sFilePath);
					lFileOrgName.add(aFileOrgName[idx]);
					strCheckFilePath = sFilePath;
				}
				else { // invalid path
					// Same placeholder rule as the request branch: abort with 010 unless
					// bZipFailFileAllow is set.
					if (!this.bZipFailFileAllow) {
						this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR","(CMD-MakeZip)Not found file on server - DownloadFilePath : " + sFilePath + ", DownloadOriginalFileName : " + aFileOrgName[idx], this.event);
						return this.getResultMessage("[FAIL]" + this.getResponseString("error|010|" + (this.bServerErrorMessageFlag ? "Not found file on server" : ""), this.strResponseStringMode), crossDomain != null && crossDomain.length > 0 && !crossDomain[0].equals(""));
					}
					else {
						lPhysicalPath.add("");
						lFileOrgName.add(aFileOrgName[idx]);
					}
				}

				// Same validation sequence as the request branch: pattern, extension, blocked
				// words in the file name, allowed directory.
				if (!strCheckFilePath.equals("")) {
					if (this.checkFilePath(checkFilePathPattern, strCheckFilePath)) {
						this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR","(CMD-MakeZip)The file path contains a null byte attack string - CheckFilePath : " + strCheckFilePath, this.event);
						return this.getResultMessage("[FAIL]" + this.getResponseString("error|031|" + (this.bServerErrorMessageFlag ? "The file path contains a null byte attack string" : ""), this.strResponseStringMode), crossDomain != null && crossDomain.length > 0
								&& !crossDomain[0].equals(""));
					}
					// 확장자 필터링
					if (!this.CheckFileExtensionEx(this.sFileWhiteList, this.sFileBlackList, strCheckFilePath, checkFileExtensionPattern)) {
						this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR","(CMD-MakeZip)Not allowed file extension - CheckFilePath : " + strCheckFilePath, this.event);
						return this.getResultMessage("[FAIL]" + this.getResponseString("error|012|" + (this.bServerErrorMessageFlag ? "Not allowed file extension" : ""), this.strResponseStringMode), crossDomain != null && crossDomain.length > 0
								&& !crossDomain[0].equals(""));
					}

					String strFileName = "";
					if (this.bNtlmUse) {
						strFileName = new SmbFile(strCheckFilePath, this.ntlmAuth).getName();
					}
					else {
						strFileName = new File(strCheckFilePath).getName();
					}

					// 허가되지 않은 문자열 확인
					if (this.CheckBlackWord(this.sFileBlackWordList, strFileName)) {
						this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR","(CMD-MakeZip)There does not allow the string included in the file name - FileName : " + strFileName, this.event);
						return this.getResultMessage("[FAIL]" + this.getResponseString("error|018|" + (this.bServerErrorMessageFlag ? "There does not allow the string included in the file name" : ""), this.strResponseStringMode), crossDomain != null && crossDomain.length > 0
								&& !crossDomain[0].equals(""));
					}

					// 허용된 디렉토리 구조 체크
					if (this.arrAllowDownloadDirectoryPath != null) {
						String strResult = this.allowDirectoryPathCheck(this.arrAllowDownloadDirectoryPath, strCheckFilePath, (crossDomain != null && crossDomain.length > 0 && !crossDomain[0].equals("")), this.bServerErrorMessageFlag, "D", true, this.strResponseStringMode);
						if (!strResult.equals("")) {
							this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR","(CMD-MakeZip)Error : It is not a downloadable / openable path. - CheckFilePath : " + strCheckFilePath, this.event);
							return strResult;
						}
					}

				}
				else {
					// 서버 경로가 없는 파일은 원본명으로 확장자 처리.
					if (!this.CheckFileExtensionEx(this.sFileWhiteList, this.sFileBlackList, aFileOrgName[idx], checkFileExtensionPattern)) {
						// No server path here (stream or placeholder), so the extension and
						// blocked-word checks use the original name.
						this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR","(CMD-MakeZip)Not allowed file extension - FileOriginalName : " + aFileOrgName[idx], this.event);
						return this.getResultMessage("[FAIL]" + this.getResponseString("error|012|" + (this.bServerErrorMessageFlag ? "Not allowed file extension" : ""), this.strResponseStringMode), crossDomain != null && crossDomain.length > 0
								&& !crossDomain[0].equals(""));
					}
					// 원본명에 허가되지 않은 문자열 확인
					if (this.CheckBlackWord(this.sFileBlackWordList, aFileOrgName[idx])) {
						this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR","(CMD-MakeZip)There does not allow the string included in the file name - FileOriginalName : " + aFileOrgName[idx], this.event);
						return this.getResultMessage("[FAIL]" + this.getResponseString("error|018|" + (this.bServerErrorMessageFlag ? "There does not allow the string included in the file name" : ""), this.strResponseStringMode), crossDomain != null && crossDomain.length > 0
								&& !crossDomain[0].equals(""));
					}

				}

			}

			if (sResultValue == null || sResultValue.equals("")) {
				// 파일 존재하지 않음
				if (lPhysicalPath.size() <= 0) {
					// Every pass adds one entry or returns, so this only happens for an empty
					// download list.
					this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR","(CMD-MakeZip)Not found file on server", this.event);
					return this.getResultMessage("[FAIL]" + this.getResponseString("error|010|" + (this.bServerErrorMessageFlag ? "Not found file on server" : ""), this.strResponseStringMode), crossDomain != null && crossDomain.length > 0 && !crossDomain[0].equals(""));
				}

				// 파일 다운로드 파라미터 이벤트 수행
				if (this.event != null) {
					// Streams are reported to the hook as "", and only String entries carry their
					// path.
					int iPhysicalPathSize = lPhysicalPath.size();
					int iFileOrgNameSize = lFileOrgName.size();
					String[] aryPhysicalPath = new String[iPhysicalPathSize];
					String[] aryFileOrgName = new String[iFileOrgNameSize];

					for (int i = 0; i < iPhysicalPathSize; i++) {
						if (lPhysicalPath.get(i) instanceof InputStream) {
							aryPhysicalPath[i] = "";
						}
						else if (lPhysicalPath.get(i) instanceof String) {
							aryPhysicalPath[i] = lPhysicalPath.get(i).toString();
						}
					}

					for (int i = 0; i < iFileOrgNameSize; i++) {
						aryFileOrgName[i] = lFileOrgName.get(i).toString();
					}

					// Custom value 처리
					String[] aryCustomValue = this.GetRequestValue("customValue");

					try {
						UploadEventEntity parameterEntity = new UploadEventEntity();
						parameterEntity.setRequest(this.request);
						parameterEntity.setResponse(this.response);
						parameterEntity.setDownloadFilePath(aryPhysicalPath);
						parameterEntity.setDownloadFileName(aryFileOrgName);
						parameterEntity.setDownloadCustomValue(aryCustomValue);

						// Same before-initialize hook as the request branch; paths are written
						// back only to entries that are not streams, so a hook cannot replace a
						// stream.
						this.event.OpenDownloadBeforeInitializeEventExExec(parameterEntity);

						aryPhysicalPath = parameterEntity.getDownloadFilePath();
						aryFileOrgName = parameterEntity.getDownloadFileName();

						for (int i = 0; i < aryPhysicalPath.length; i++) {
							if (!(lPhysicalPath.get(i) instanceof InputStream)) {
								lPhysicalPath.set(i, aryPhysicalPath[i]);
							}
						}

						for (int i = 0; i < aryFileOrgName.length; i++) {
							lFileOrgName.set(i, aryFileOrgName[i]);
						}

						objCustomError = parameterEntity.getCustomError();

						String eventZipFilePassword = parameterEntity.getZipFilePassword();
						if (eventZipFilePassword != null && !eventZipFilePassword.equals(""))
							this.sZipFilePassword = eventZipFilePassword;

					}
					catch (Exception ex) {
						this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR","(CMD-MakeZip)Event Exception : " + ex.toString(), this.event);
						sResultValue = "error|100|" + (this.bServerErrorMessageFlag ? "OpenDownloadBeforeInitializeEvent Exception : " + ex.getMessage() : "");
						sResultValue = this.getResponseString(sResultValue, this.strResponseStringMode);
						return this.getResultMessage("[FAIL]" + sResultValue, crossDomain != null && crossDomain.length > 0 && !crossDomain[0].equals(""));
					}
				}

				if (objCustomError != null) {
					sResultValue = "error|" + objCustomError.getErrorCode() + "|" + (this.bServerErrorMessageFlag ? objCustomError.getErrorMessage() : "");
					this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR","(CMD-MakeZip)Custom Error : " + sResultValue, this.event);
					sResultValue = this.getResponseString(sResultValue, this.strResponseStringMode);
					return this.getResultMessage("[FAIL]" + sResultValue, crossDomain != null && crossDomain.length > 0 && !crossDomain[0].equals(""));
				}

				// 압축 처리
				String zipFilePath = CompressionFilesZip(zipFileUniqueName + "_temp", lPhysicalPath, lFileOrgName, null);

				// 파일명에서 _temp 제거
				fileMoveEx(zipFilePath, this.sTempPath + sPathChar + zipFileUniqueName + ".zip", true);

			}

		}

		// Completion hooks run after the archive has already been moved into place. An exception
		// in either hook still returns error 100, and the file stays on disk.
		if (objCustomError == null) {
			// 파일 다운로드 완료 이벤트 수행
			if (this.event != null) {
				int iPhysicalPathSize = lPhysicalPath.size();
				int iFileOrgNameSize = lFileOrgName.size();
				String[] aryPhysicalPath = new String[iPhysicalPathSize];
				String[] aryFileOrgName = new String[iFileOrgNameSize];

				for (int i = 0; i < iPhysicalPathSize; i++) {
					// Streams are reported as "" to the completion hooks, matching the earlier
					// hook calls.
					aryPhysicalPath[i] = (lPhysicalPath.get(i) instanceof InputStream) ? "" : lPhysicalPath.get(i).toString();
				}

				for (int i = 0; i < iFileOrgNameSize; i++) {
					aryFileOrgName[i] = lFileOrgName.get(i).toString();
				}

				// Custom value 처리
				String[] aryCustomValue = this.GetRequestValue("customValue");

				try {
					// The array-based completion hook runs first; the entity-based one runs only
					// if it succeeds.
					this.event.OpenDownloadCompleteEventExec(this.request, this.response, aryPhysicalPath, aryFileOrgName, aryCustomValue);
				}
				catch (Exception ex) {
					this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR","(CMD-MakeZip)Event Exception : " + ex.toString(), this.event);
					sResultValue = "error|100|" + (this.bServerErrorMessageFlag ? "OpenDownloadCompleteEvent Exception : " + ex.getMessage() : "");
					sResultValue = this.getResponseString(sResultValue, this.strResponseStringMode);
					return this.getResultMessage("[FAIL]" + sResultValue, crossDomain != null && crossDomain.length > 0 && !crossDomain[0].equals(""));
				}

				// 추가된 완료 이벤트 수행
				try {
					UploadEventEntity parameterEntity = new UploadEventEntity();
					parameterEntity.setRequest(this.request);
					parameterEntity.setResponse(this.response);
					parameterEntity.setDownloadFilePath(aryPhysicalPath);
					parameterEntity.setDownloadFileName(aryFileOrgName);
					parameterEntity.setDownloadCustomValue(aryCustomValue);

					this.event.OpenDownloadCompleteEventExExec(parameterEntity);
				}
				catch (Exception ex) {
					this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR","(CMD-MakeZip)Event Exception : " + ex.toString(), this.event);
					sResultValue = "error|100|" + (this.bServerErrorMessageFlag ? "OpenDownloadCompleteEvent Exception : " + ex.getMessage() : "");
					sResultValue = this.getResponseString(sResultValue, this.strResponseStringMode);
					return this.getResultMessage("[FAIL]" + sResultValue, crossDomain != null && crossDomain.length > 0 && !crossDomain[0].equals(""));
				}
			}
		}

		this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO","(CMD-MakeZip)File download OK", this.event);
		// Still "" on this path, since every error branch above returns, so callers receive an
		// empty string on success.
		return sResultValue;
	}

	/**
	 * Writes the archive to sTempPath and returns its full path. The base name must be unused, so
	 * that entries go into a new file. The names in lFileOrgName are changed in place to remove
	 * duplicates, and each source type is copied in: stream, local or SMB path, or http URL.
	 */
	private String CompressionFilesZip(String zipFileUniqueName, List lPhysicalPath, List lFileOrgName, HashMap hmAddHttpHeader) throws Exception {

		// 파일명이 저장될 zip 경로 및 zip이름을 생성한다. 중복 파일이 존재하지 않도록 uniqueKey값이 붙는다.
		String sUniqueKey = zipFileUniqueName;
		String sZipFilePath = "";
		// Tries the requested name first. If it exists, it keeps drawing GenerateUniqueKey names
		// until one is free. For example, "abc_temp.zip" existing leads to "<key>.zip" in the same
		// directory, and Run then moves whichever path this returns.
		while (true) {
			sZipFilePath = this.sTempPath + sPathChar + sUniqueKey + ".zip";

			if (this.bNtlmUse) {
				if (!new SmbFile(sZipFilePath, this.ntlmAuth).exists()) {
					break;
				}
			}
			else {
				if (!new File(sZipFilePath).exists()) {
					break;
				}
			}
			sUniqueKey = GenerateUniqueKey();
		}

		// zip 안의 중복 파일명 처리 규칙
		String sFileNameRuleEx = (String) this.parameter.get("fileNameRuleEx");

		// 파일 원본명 중복처리
		int lFileOrgNameLen = lFileOrgName.size();
		// Walks from the last name to the first, comparing each against all the others.
		// ["a.txt","a.txt"] with rule "i": index 1 becomes "a (1).txt", then index 0 no longer
		// collides and stays. Only later duplicates are renamed.
		for (int i = lFileOrgNameLen - 1; i >= 0; i--) {
			String sTempSubFix = "";
			List copyFileOrgName = new ArrayList();
			copyFileOrgName.addAll(lFileOrgName);

			copyFileOrgName.remove(i);

			String strlFileOrgName = (String) lFileOrgName.get(i);
			if (copyFileOrgName.indexOf(strlFileOrgName) > -1) {
				if (sFileNameRuleEx != null && !sFileNameRuleEx.equals("")) {

					// 파일명과 확장자 분리
					int iIndex = strlFileOrgName.lastIndexOf(".");
					String sBaseFilename = "";
					String sExtension = "";
					if (iIndex == -1) {
						sBaseFilename = strlFileOrgName;
						sExtension = "";
					}
					else {
						sBaseFilename = strlFileOrgName.substring(0, iIndex);
						sExtension = strlFileOrgName.substring(iIndex, strlFileOrgName.length());
					}

					if (sFileNameRuleEx.equals("i")) // 오름차순
					{
						int iTempSubFix = 0;
						// Increments until the candidate is absent from the other names. With
						// "a.txt" and "a (1).txt" already present, the result is "a (2).txt".
						while (copyFileOrgName.indexOf(strlFileOrgName) > -1) {
							iTempSubFix++;
							sTempSubFix = " (" + iTempSubFix + ")";
							strlFileOrgName = sBaseFilename + sTempSubFix + sExtension;
						}
						lFileOrgName.set(i, strlFileOrgName);
					}
					else if (sFileNameRuleEx.indexOf("i") > -1) {
						int iTempSubFix = 0;
						String _subFix = "";
						while (copyFileOrgName.indexOf(strlFileOrgName) > -1) {
							iTempSubFix++;
							// With rule "_i", the first candidate is "a_1.txt". With rule "(i)",
							// it is "a(1).txt". Every "i" in the rule is replaced.
							_subFix = sFileNameRuleEx.replace("i", Integer.toString(iTempSubFix)); // 규칙의 i를 순번으로 치환
							strlFileOrgName = sBaseFilename + _subFix + sExtension;
						}
						lFileOrgName.set(i, strlFileOrgName);
					}
					else {
						// The rule is appended again on each collision. With "_copy", the
						// candidates are "a_copy.txt", then "a_copy_copy.txt".
						while (copyFileOrgName.indexOf(strlFileOrgName) > -1) {
							sTempSubFix += sFileNameRuleEx;
							strlFileOrgName = sBaseFilename + sTempSubFix + sExtension;
						}
						lFileOrgName.set(i, strlFileOrgName);
					}
				}
				else
					lFileOrgName.set(i, GenerateUniqueKey() + "_" + lFileOrgName.get(i)); // 중복 파일명 처리.
			}
		}

		// SMB target: the archive is written through ZipOutputStream onto an SmbFileOutputStream,
		// since ZipFile in the other branch works on a local path.
		if (this.bNtlmUse) {
			// 객체 생성
			ZipModel zipModel = new ZipModel();
			// Entry names are encoded with code page 949, so names outside that character set may
			// not be stored correctly.
			zipModel.setFileNameCharset("949"); // EUC-KR(한글:949), UTF-8, SJIS(일본어)

			SmbFileOutputStream sfos = new SmbFileOutputStream(new SmbFile(sZipFilePath, this.ntlmAuth));
			ZipOutputStream zipOutputStream = new ZipOutputStream(sfos, zipModel);
			try {

				// 부가 기능을 위한 파라미터 설정
				ZipParameters parameters = new ZipParameters();
				parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // 안쪽파일 압축방식
				parameters.setCompressionLevel(0);
				// Entry data is supplied from streams, so each entry's name comes from
				// setFileNameInZip rather than from a file on disk.
				parameters.setSourceExternalStream(true);

				// 패스워드가 있으면 AES 암호화
				if (this.sZipFilePassword != null && !this.sZipFilePassword.equals("")) {
					// The one parameters object is reused for every entry, so encryption and the
					// per-entry name set below apply entry by entry.
					parameters.setEncryptFiles(true); // Set the encryption flag to true
					parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES); // Set the encryption method to AES
					parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
					parameters.setPassword(this.sZipFilePassword);
				}

				// 파일 추가
				for (int i = 0; i < lPhysicalPath.size(); i++) {
					// 물리경로가 "" 인 경우, (Deleted) 이름의 빈 항목 추가
					if (lPhysicalPath.get(i) instanceof String && lPhysicalPath.get(i).toString().equals("")) {
						// A placeholder entry: it is opened and closed at once, so it holds no
						// data; the File only supplies the name.
						String fileName = lFileOrgName.get(i).toString() + " (Deleted)";
						parameters.setFileNameInZip(fileName);

						zipOutputStream.putNextEntry(new File(fileName), parameters);
						zipOutputStream.closeEntry();

					}
					else {
						parameters.setFileNameInZip(lFileOrgName.get(i).toString());
						String fileName = lFileOrgName.get(i).toString();

						// The entry is opened before the source is read; the finally block closes
						// it even when reading fails, keeping the stream usable for the next
						// entry.
						zipOutputStream.putNextEntry(new File(fileName), parameters);

						byte[] bBuffer = new byte[iBufferSize];
						BufferedInputStream fin = null;

						SmbFileInputStream fis = null;
						HttpURLConnection con = null;
						try {
							if (lPhysicalPath.get(i) instanceof InputStream) {
								// A caller- or hook-supplied stream is read to its end into the
								// entry; it is closed through fin in the finally block.
								fin = new BufferedInputStream((InputStream) lPhysicalPath.get(i));
								int read = 0;
								while ((read = fin.read(bBuffer)) != -1) {
									zipOutputStream.write(bBuffer, 0, read);
								}
							}
							else if (lPhysicalPath.get(i) instanceof String) {
								String filePath = (String) lPhysicalPath.get(i);

								// 외부 웹 파일 다이렉트 처리인 경우 파일을 복사하지 않는다.
								if (filePath.toLowerCase().startsWith("http")) {
									if (this.bExternalWebFileDirectDownload) {
										URL url = new URL(getUrlEncoding(filePath));
										this.ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO","(CompressionFilesZip)sUrl : " + url.toString(), this.event);

										con = (HttpURLConnection) url.openConnection();

										// 외부파일 다운로드 시 요청의 쿠키 전달
										if (this.bExternalFileBasicCookieSetting) {
											// Forwards the incoming request's cookies so the
											// external server sees the same session.
											String strCookieValue = getCookieValue(request);
											con.addRequestProperty("Cookie", strCookieValue);
										}

										// 헤더 추가.
										if (hmAddHttpHeader != null) {
											Iterator key = hmAddHttpHeader.keySet().iterator();
											String strAddHttpHeaderKey = "";
											String strAddHttpHeaderValue = "";

											while (key.hasNext()) {
												strAddHttpHeaderKey = (String) key.next();
												strAddHttpHeaderValue = (String) hmAddHttpHeader.get(strAddHttpHeaderKey);

												con.addRequestProperty(strAddHttpHeaderKey, strAddHttpHeaderValue);
											}
										}

										// These JVM-wide properties set 30000 ms (30 s) defaults
										// for connect and read timeouts, and they stay set for the
										// rest of the process.
										System.setProperty("sun.net.client.defaultConnectTimeout", "30000");
										System.setProperty("sun.net.client.defaultReadTimeout", "30000");

										int read = 0;
										while ((read = con.getInputStream().read(bBuffer)) != -1) {
											zipOutputStream.write(bBuffer, 0, read);
										}
									}
									else {
										// The returned path is the fetched copy, read here through
										// SmbFileInputStream like any other SMB path.
										filePath = DownloadOutsideUrlFile(filePath, lFileOrgName.get(i).toString(), "attachment", this.bExternalWebFileDirectDownload, false, "", "", hmAddHttpHeader, this.bExternalFileBasicCookieSetting);

										fis = new SmbFileInputStream(new SmbFile(filePath, this.ntlmAuth));
										fin = new BufferedInputStream(fis);
										int read = 0;
										while ((read = fin.read(bBuffer)) != -1) {
											zipOutputStream.write(bBuffer, 0, read);
										}
									}
								}
								else {
									// A plain path in this branch is always read over SMB with the
									// NTLM credentials.
									fis = new SmbFileInputStream(new SmbFile(filePath, this.ntlmAuth));
									fin = new BufferedInputStream(fis);
									int read = 0;
									while ((read = fin.read(bBuffer)) != -1) {
										zipOutputStream.write(bBuffer, 0, read);
									}
								}

							}
						}
						finally {
							// Closes whichever sources were opened for this entry, then ends the
							// entry, so each pass leaves the zip stream ready for the next one.
							if (fis != null)
								fis.close();
							if (fin != null)
								fin.close();
							if (con != null)
								con.disconnect();

							zipOutputStream.closeEntry();
						}
					}

				}

				// zipOutputStream 종료;
				zipOutputStream.finish();
			}
			finally {
				// Closes the zip stream and then the SMB output even when an entry fails, so the
				// target file is not left open.
				zipOutputStream.close();
				sfos.close();
			}
		}
		else {
			// Zip 파일 생성
			ZipFile zipFile = new ZipFile(sZipFilePath);
			// Local target: ZipFile appends each entry to the file at sZipFilePath as it is added.
			zipFile.setFileNameCharset("949"); // EUC-KR(한글:949), UTF-8, SJIS(일본어)

			// 부가기능을 위한 파라미터 설정
			ZipParameters parameters = new ZipParameters();
			parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // 안쪽파일 압축방식
			parameters.setCompressionLevel(0);
			// Needed for the addStream calls, which carry no file of their own; the entry name
			// comes from setFileNameInZip.
			parameters.setSourceExternalStream(true);

			// 패스워드 사용 할때
			if (this.sZipFilePassword != null && !this.sZipFilePassword.equals("")) {
				// As in the SMB branch, a non-empty password encrypts every entry with AES-256.
				parameters.setEncryptFiles(true); // Set the encryption flag to true
				parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES); // Set the encryption method to AES
				parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
				parameters.setPassword(this.sZipFilePassword);
			}

			// 파일 추가
			for (int i = 0; i < lPhysicalPath.size(); i++) {
				// 물리경로가 "" 인 경우, (Deleted) 이름의 빈 항목 추가
				if (lPhysicalPath.get(i) instanceof String && lPhysicalPath.get(i).toString().equals("")) {

					parameters.setFileNameInZip(lFileOrgName.get(i).toString() + " (Deleted)");
					// A zero-length stream gives an empty "name (Deleted)" entry for a file that
					// could not be found.
					zipFile.addStream(new ByteArrayInputStream(new byte[0]), parameters);

				}
				else {
					parameters.setFileNameInZip(lFileOrgName.get(i).toString());

					// 물리경로 inputStream 및 File에 대하여 zip 처리.
					if (lPhysicalPath.get(i) instanceof InputStream) {
						// The stream is closed here once its data has been added, so it cannot be
						// reused after the archive is built.
						zipFile.addStream((InputStream) lPhysicalPath.get(i), parameters);
						((InputStream) lPhysicalPath.get(i)).close();
					}
					else if (lPhysicalPath.get(i) instanceof String) {
						String filePath = (String) lPhysicalPath.get(i);

						// 외부 웹 파일 다이렉트 처리인 경우 파일을 복사하지 않는다.
						if (filePath.toLowerCase().startsWith("http")) {
							if (this.bExternalWebFileDirectDownload) {
								// Direct mode: GetOutsideUrlFileStream fetches the URL and adds it
								// to zipFile with the current parameters, so no local copy is
								// made.
								GetOutsideUrlFileStream(filePath, zipFile, parameters, hmAddHttpHeader, this.bExternalFileBasicCookieSetting);
							}
							else {
								// Non-direct mode: the URL is first fetched to a file, and that
								// file is added under the original name.
								filePath = DownloadOutsideUrlFile(filePath, lFileOrgName.get(i).toString(), "attachment", this.bExternalWebFileDirectDownload, false, "", "", hmAddHttpHeader, this.bExternalFileBasicCookieSetting);
								zipFile.addFile(new File(filePath), parameters);
							}
						}
						else {
							// A plain local path is added as a file; its entry name is the
							// original name set above, not the file's own name.
							zipFile.addFile(new File(filePath), parameters);
						}
					}
				}
			}

			// The archive comment is written once all entries have been added.
			zipFile.setComment("This zip was created from Dext5 Upload.");
		}

		// This is the "_temp" path; Run renames it to the final zip name.
		return sZipFilePath;

	}

}
