/*
 * Holds the per-request state and helpers that Open, MakeZip and MultiDownload share: constructor
 * settings, checks on file names, directories and URLs, and the I/O that reads local or SMB files
 * and external URLs and writes zip archives. The servlet builds one command per request and then
 * calls Run, and the helpers read the fields the constructor set. bNtlmUse switches each file
 * open, move, delete, length and canonical path between java.io/java.nio and jcifs SmbFile with
 * ntlmAuth. The two allow checks return "" when allowed and an error message otherwise, so callers
 * test for "" before sending anything.
 */
package Galvilio.Dext5.Process;

import Galvilio.Dext5.UploadCompleteEventClass;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/*
 * 	Open, MakeZip, MultiDownload 명령의 공통 기반 클래스
 * 	bNtlmUse 가 설정되면 파일은 모두 공유 폴더(smb://)에 있으며 ntlmAuth 로 읽고 씁니다.
 */
public abstract class Base {
	protected HttpServletRequest request = null;
	protected HttpServletResponse response = null;
	protected ServletContext application = null;
	protected HashMap parameter = null;
	protected UploadCompleteEventClass event = null;
	protected String sTempPath = "";
	protected boolean bIsDebugMode = false;
	protected String strLogType = "";
	protected String strLogLevel = "";
	protected boolean bNtlmUse = false;
	/**
	 * Stays null unless bNtlmUse is set; each SMB branch below runs only when bNtlmUse is true.
	 */
	protected NtlmPasswordAuthentication ntlmAuth = null;
	protected String strResponseStringMode = "";
	protected boolean bServerErrorMessageFlag = true;
	protected String sPathChar = File.separator;
	/**
	 * Chunk size of copyStream, used for copies to the response, to temp files and into zip
	 * entries.
	 */
	protected int iBufferSize = 8192;

	public Base(
		HttpServletRequest request,
		HttpServletResponse response,
		ServletContext application,
		HashMap parameter,
		UploadCompleteEventClass event,
		String sTempPath,
		boolean bIsDebugMode,
		String strLogType,
		String strLogLevel,
		boolean bNtlmUse,
		String sNtlmDomain,
		String sNtlmUsername,
		String sNtlmPassword,
		String pResponseStringMode,
		boolean bServerErrorMessageFlag
		){
		this.request = request;
		this.response = response;
		this.application = application;
		this.parameter = parameter;
		this.event = event;
		this.sTempPath = sTempPath;
		this.bIsDebugMode = bIsDebugMode;
		this.strLogType = strLogType;
		this.strLogLevel = strLogLevel;
		this.bNtlmUse = bNtlmUse;
		if (bNtlmUse) {
			this.ntlmAuth = new NtlmPasswordAuthentication(sNtlmDomain, sNtlmUsername, sNtlmPassword);
			this.sPathChar = "/";
		}
		this.strResponseStringMode = pResponseStringMode;
		this.bServerErrorMessageFlag = bServerErrorMessageFlag;
	}

	public abstract String Run() throws Exception;

	// 요청 파라메터 값 (없으면 null)
	protected String[] GetRequestValue(String sName) {
		return request.getParameterValues(sName);
	}

	// 디버그 모드에서 로그 출력 (로그 레벨이 ERROR 이면 ERROR 만 출력)
	protected void ConsoleWriteEx(boolean bDebugMode, String sLogType, String sLogLevel, String sLevel, String sMessage, UploadCompleteEventClass event) {
		// Prints only in debug mode; a log level of "ERROR" drops every other level, while any
		// other log level prints everything. E.g. with level "ERROR" an "INFO" message is dropped
		// and an "ERROR" one printed.
		if (bDebugMode && (!"ERROR".equals(sLogLevel) || "ERROR".equals(sLevel))) {
			System.out.println("[" + sLevel + "] " + sMessage);
		}
	}

	// 클라이언트에 전달할 문자열
	public static String getResponseString(String sValue, String sMode) {
		return sValue;
	}

	// 교차 도메인 요청은 frame 으로 전송하므로 부모 창에 postMessage 하는 HTML 로 전달
	protected String getResultMessage(String sMessage, boolean bCrossDomain) {
		if (!bCrossDomain) {
			return sMessage;
		}
		String sScriptValue = sMessage.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n").replace("<", "\\u003c");
		// The message is posted to the parent window with target origin "*", so whatever page
		// holds the frame receives it.
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body><script type=\"text/javascript\">window.parent.postMessage(\""
			+ sScriptValue + "\", \"*\");</script></body></html>";
	}

	// 요청의 mode 값이 호출자와 같은지 확인
	protected boolean CheckCaller(String sCaller, UploadCompleteEventClass event) {
		// Compares against the mode value the servlet collected; a missing mode gives false, and
		// sCaller must not be null.
		return sCaller.equals(parameter.get("mode"));
	}

	// 다운로드 상태 파일 (W: 쓰기, D: 삭제)
	protected void downloadStatusInfoReadWrite(String sMode, String sGuid, String sValue) throws Exception {
		// The status file is named by the GUID directly under sTempPath; modes other than "W" and
		// "D" do nothing.
		String sStatusFilePath = sTempPath + sPathChar + sGuid;
		if (sMode.equals("W")) {
			// "W" overwrites any earlier status in full rather than appending.
			OutputStream os = openOutputStream(sStatusFilePath);
			try {
				os.write(sValue.getBytes("UTF-8"));
			} finally {
				os.close();
			}
		} else if (sMode.equals("D")) {
			if (bNtlmUse) {
				SmbFile smbFile = new SmbFile(sStatusFilePath, ntlmAuth);
				if (smbFile.exists()) {
					smbFile.delete();
				}
			} else {
				// The result of the local delete is ignored, so a missing file is not an error.
				new File(sStatusFilePath).delete();
			}
		}
	}

	// 경로에 패턴 문자열이 있는지 확인
	protected boolean checkFilePath(Pattern checkPattern, String sFilePath) {
		// find() matches anywhere, so a pattern without anchors hits any substring of the path.
		return checkPattern.matcher(sFilePath).find();
	}

	// 확장자 허용 여부 (화이트 리스트 우선, 다음 블랙 리스트)
	protected boolean CheckFileExtensionEx(String sWhiteList, String sBlackList, String sFileName, Pattern checkPattern) {
		// The name is cut after the last "/" or "\", then the text after its last dot is
		// lowercased: "a\b/c.Tar.GZ" gives "gz", while "README" and "dir.d/file" give "".
		String sName = sFileName.substring(Math.max(sFileName.lastIndexOf("/"), sFileName.lastIndexOf("\\")) + 1);
		String sExtension = sName.lastIndexOf(".") > -1 ? sName.substring(sName.lastIndexOf(".") + 1).toLowerCase() : "";
		// checkPattern is tested first and rejects even an extension the whitelist holds.
		if (checkPattern.matcher(sExtension).find()) {
			return false;
		}
		// A non-empty whitelist decides alone and the blacklist is then ignored; with neither list
		// every extension passes.
		if (sWhiteList != null && !sWhiteList.equals("")) {
			return containsListItem(sWhiteList, sExtension);
		}
		if (sBlackList != null && !sBlackList.equals("")) {
			return !containsListItem(sBlackList, sExtension);
		}
		return true;
	}

	private boolean containsListItem(String sList, String sItem) {
		String[] arrItem = sList.split(",");
		for (int i = 0; i < arrItem.length; i++) {
			// Items are trimmed and compared ignoring case, so " TXT" matches "txt"; an extension
			// "" matches only an empty item, such as the middle one of "txt,,pdf".
			if (arrItem[i].trim().equalsIgnoreCase(sItem)) {
				return true;
			}
		}
		return false;
	}

	// 파일명에 금지 단어가 있는지 확인
	protected boolean CheckBlackWord(String[] arrBlackWord, String sFileName) {
		if (arrBlackWord != null) {
			for (int i = 0; i < arrBlackWord.length; i++) {
				// Case-insensitive substring test, e.g. the word "Temp" matches "myTEMPfile.txt";
				// empty words are skipped because "" occurs in every name.
				if (!arrBlackWord[i].equals("") && sFileName.toLowerCase().indexOf(arrBlackWord[i].toLowerCase()) > -1) {
					return true;
				}
			}
		}
		return false;
	}

	// 허용 디렉토리 안의 경로인지 확인 (허용이면 "")
	protected String allowDirectoryPathCheck(String[] arrAllowDirectoryPath, String sFilePath, boolean bCrossDomain, boolean bErrorFlag, String sType, boolean bUse, String sMode) throws Exception {
		// Canonical paths resolve "." and ".." (and, for local files, symbolic links), so
		// "/data/up/../etc" is compared as "/etc". arrAllowDirectoryPath must not be null.
		String sCheckPath = getCanonicalPath(sFilePath);
		for (int i = 0; i < arrAllowDirectoryPath.length; i++) {
			String sAllowPath = getCanonicalPath(arrAllowDirectoryPath[i]);
			// The trailing separator forces a match at a name boundary: allowed "/data/up" becomes
			// "/data/up/", so "/data/upload/x" is refused, and so is "/data/up" itself, since its
			// canonical form has no trailing separator.
			if (!sAllowPath.endsWith(sPathChar)) {
				sAllowPath = sAllowPath + sPathChar;
			}
			if (sCheckPath.startsWith(sAllowPath)) {
				return "";
			}
		}
		return getResultMessage("[FAIL]" + getResponseString("error|032|" + (bErrorFlag ? "Not allowed download directory path" : ""), sMode), bCrossDomain);
	}

	private String getCanonicalPath(String sPath) throws Exception {
		return bNtlmUse ? new SmbFile(sPath, ntlmAuth).getCanonicalPath() : new File(sPath).getCanonicalPath();
	}

	// 서버 자신 또는 허용 목록의 URL 인지 확인 (허용이면 "")
	protected String allowExternalDownloadUrlCheck(String[] arrAllowUrl, String sUrl, String sDomain, boolean bCrossDomain, boolean bErrorFlag, boolean bUse, String sMode) {
		if (arrAllowUrl == null || arrAllowUrl.length == 0 || (sUrl + "/").startsWith(sDomain + "/")) {
			return "";
		}
		for (int i = 0; i < arrAllowUrl.length; i++) {
			// Empty entries are skipped because "" is a prefix of every URL.
			if (!arrAllowUrl[i].equals("") && sUrl.startsWith(arrAllowUrl[i])) {
				return "";
			}
		}
		return getResultMessage("[FAIL]" + getResponseString("error|033|" + (bErrorFlag ? "Not allowed external download url" : ""), sMode), bCrossDomain);
	}

	// 외부 URL 이 200 으로 응답하면 URL, 아니면 ""
	protected String CheckExternalWebFile(String sUrl, HashMap hmAddHttpHeader, boolean bSendCookie) {
		HttpURLConnection con = null;
		try {
			con = openUrlConnection(sUrl, hmAddHttpHeader, bSendCookie);
			// Only 200 counts; 404, any other code and any exception all give "".
			return con.getResponseCode() == HttpURLConnection.HTTP_OK ? sUrl : "";
		} catch (Exception ex) {
			ConsoleWriteEx(bIsDebugMode, strLogType, strLogLevel, "ERROR", "(CheckExternalWebFile)Exception : " + ex.toString(), event);
			return "";
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	private HttpURLConnection openUrlConnection(String sUrl, HashMap hmAddHttpHeader, boolean bSendCookie) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(getUrlEncoding(sUrl)).openConnection();
		// 30-second connect and read timeouts bound how long an unresponsive host can hold the
		// request thread.
		con.setConnectTimeout(30000);
		con.setReadTimeout(30000);
		// With bSendCookie the incoming request's cookies are forwarded to the external host.
		String strCookieValue = bSendCookie ? getCookieValue(request) : "";
		if (!strCookieValue.equals("")) {
			con.addRequestProperty("Cookie", strCookieValue);
		}
		if (hmAddHttpHeader != null) {
			Iterator key = hmAddHttpHeader.keySet().iterator();
			while (key.hasNext()) {
				String strAddHttpHeaderKey = (String) key.next();
				// addRequestProperty appends rather than replaces, so a header already set, such
				// as Cookie, gains a second value; keys and values must be Strings for these
				// casts.
				con.addRequestProperty(strAddHttpHeaderKey, (String) hmAddHttpHeader.get(strAddHttpHeaderKey));
			}
		}
		return con;
	}

	// URL 에 그대로 쓸 수 없는 문자(공백, 비 ASCII 등)를 % 인코딩
	protected String getUrlEncoding(String sUrl) throws Exception {
		StringBuilder sbUrl = new StringBuilder();
		// Works on the UTF-8 bytes, so one non-ASCII character becomes several escapes, e.g. "é"
		// gives %C3%A9 and a space gives %20. "%", "/", "?" and "&" are kept, so an already
		// encoded URL passes through unchanged.
		byte[] bUrl = sUrl.getBytes("UTF-8");
		for (int i = 0; i < bUrl.length; i++) {
			int c = bUrl[i] & 0xff;
			if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) > -1) {
				sbUrl.append(String.format("%%%02X", c));
			} else {
				sbUrl.append((char) c);
			}
		}
		return sbUrl.toString();
	}

	// 요청의 쿠키를 Cookie 헤더 값으로
	protected String getCookieValue(HttpServletRequest request) {
		StringBuilder sbCookie = new StringBuilder();
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				// Pairs are joined as "a=1; b=2"; a request with no cookies gives "".
				if (sbCookie.length() > 0) {
					sbCookie.append("; ");
				}
				sbCookie.append(cookies[i].getName()).append("=").append(cookies[i].getValue());
			}
		}
		return sbCookie.toString();
	}

	protected String GenerateUniqueKey() {
		// 32 hex characters, used as the names of temp and zip files.
		return UUID.randomUUID().toString().replace("-", "");
	}

	protected void fileMoveEx(String sSrcPath, String sDestPath, boolean bOverwrite) throws Exception {
		// Needed on SMB, where an overwrite deletes the destination first and would delete the
		// source when both are the same path.
		if (sSrcPath.equals(sDestPath)) {
			return;
		}
		if (bNtlmUse) {
			SmbFile destFile = new SmbFile(sDestPath, ntlmAuth);
			if (bOverwrite && destFile.exists()) {
				destFile.delete();
			}
			new SmbFile(sSrcPath, ntlmAuth).renameTo(destFile);
		} else if (bOverwrite) {
			Files.move(Paths.get(sSrcPath), Paths.get(sDestPath), StandardCopyOption.REPLACE_EXISTING);
		} else {
			// Without REPLACE_EXISTING, Files.move throws FileAlreadyExistsException when the
			// target exists.
			Files.move(Paths.get(sSrcPath), Paths.get(sDestPath));
		}
	}

	// Content-Disposition 의 파일명 (IE 는 UTF-8 URL 인코딩, 그 외는 지정 인코딩의 바이트)
	protected String GetHeaderFileName(String sFileName, String sEncodingToEtcBrowser) throws Exception {
		String sUserAgent = request.getHeader("User-Agent");
		if (sUserAgent != null && (sUserAgent.indexOf("MSIE") > -1 || sUserAgent.indexOf("Trident") > -1)) {
			// URLEncoder writes a space as "+", which is replaced by %20 here: "my file.txt" gives
			// "my%20file.txt".
			return URLEncoder.encode(sFileName, "UTF-8").replace("+", "%20");
		}
		String sEncoding = (sEncodingToEtcBrowser == null || sEncodingToEtcBrowser.equals("")) ? "UTF-8" : sEncodingToEtcBrowser;
		// Other browsers get the name's bytes in the chosen charset (UTF-8 by default) re-read as
		// ISO-8859-1, so the container writes exactly those bytes into the header; under UTF-8 one
		// Hangul character becomes three Latin-1 characters.
		return new String(sFileName.getBytes(sEncoding), "ISO-8859-1");
	}

	protected void SendFileToClient(String sDisposition, String sFilePath, String sFileName, String sHeaderFileName, boolean bArg1, boolean bArg2, String sArg1) throws Exception {
		// The length comes from the file size before streaming; the stream overload below never
		// sets it.
		response.setContentLengthLong(bNtlmUse ? new SmbFile(sFilePath, ntlmAuth).length() : new File(sFilePath).length());
		SendFileToClient(sDisposition, openInputStream(sFilePath), sFileName, sHeaderFileName, bArg1, bArg2, sArg1, "");
	}

	protected void SendFileToClient(String sDisposition, InputStream inputStream, String sFileName, String sHeaderFileName, boolean bArg1, boolean bArg2, String sArg1, String sArg2) throws Exception {
		// The type is guessed from the file name's extension, with application/octet-stream as the
		// fallback.
		String sContentType = URLConnection.guessContentTypeFromName(sFileName);
		response.setContentType(sContentType != null ? sContentType : "application/octet-stream");
		// sHeaderFileName must already be encoded by GetHeaderFileName; it is placed between the
		// quotes unchanged.
		response.setHeader("Content-Disposition", sDisposition + "; filename=\"" + sHeaderFileName + "\"");
		try {
			copyStream(inputStream, response.getOutputStream());
			response.flushBuffer();
		} finally {
			// The input is closed even when copying fails; the response stream is left open for
			// the container.
			inputStream.close();
		}
	}

	// 외부 URL 파일: 바로 전송하거나(반환 ""), 임시 폴더에 복사하여 그 경로를 반환
	protected String DownloadOutsideUrlFile(String sUrl, String sFileName, String sDisposition, boolean bDirect, boolean bArg1, String sEncodingToEtcBrowser, String sArg1, HashMap hmAddHttpHeader, boolean bSendCookie) throws Exception {
		HttpURLConnection con = openUrlConnection(sUrl, hmAddHttpHeader, bSendCookie);
		try {
			if (bDirect) {
				// -1 means the length is unknown, so the header is set only when the external
				// server sent one.
				if (con.getContentLengthLong() > -1) {
					response.setContentLengthLong(con.getContentLengthLong());
				}
				SendFileToClient(sDisposition, con.getInputStream(), sFileName, GetHeaderFileName(sFileName, sEncodingToEtcBrowser), false, false, "", "");
				return "";
			}
			// The copy lands in sTempPath under a unique name, and nothing in this method deletes
			// it.
			String sDownloadPath = sTempPath + sPathChar + GenerateUniqueKey();
			InputStream is = con.getInputStream();
			OutputStream os = openOutputStream(sDownloadPath);
			try {
				copyStream(is, os);
			} finally {
				is.close();
				os.close();
			}
			return sDownloadPath;
		} finally {
			// Runs on every path, after the body has been copied or the copy has failed.
			con.disconnect();
		}
	}

	protected void GetOutsideUrlFileStream(String sUrl, ZipFile zipFile, ZipParameters parameters, HashMap hmAddHttpHeader, boolean bSendCookie) throws Exception {
		HttpURLConnection con = openUrlConnection(sUrl, hmAddHttpHeader, bSendCookie);
		try {
			// The body goes straight into the archive with no temp file.
			zipFile.addStream(con.getInputStream(), parameters);
		} finally {
			con.disconnect();
		}
	}

	// 파일들을 임시 폴더의 새 zip 파일로 압축하고 그 경로를 반환 (경로 "" 는 빈 "(Deleted)" 항목)
	protected String CompressionFiles(String sZipTempPath, List lPhysicalPath, List lFileOrgName) throws Exception {
		// lPhysicalPath and lFileOrgName are parallel lists: item i becomes entry i with name i,
		// in list order.
		String sZipFilePath = sZipTempPath + sPathChar + GenerateUniqueKey() + ".zip";
		ZipModel zipModel = new ZipModel();
		// Entry names are written with the charset "949", not UTF-8.
		zipModel.setFileNameCharset("949");
		ZipOutputStream zipOutputStream = new ZipOutputStream(openOutputStream(sZipFilePath), zipModel);
		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		// The File built for putNextEntry comes only from the entry name; each entry's data is
		// copied from a stream below.
		parameters.setSourceExternalStream(true);
		try {
			for (int i = 0; i < lPhysicalPath.size(); i++) {
				Object oPhysicalPath = lPhysicalPath.get(i);
				String sFileName = lFileOrgName.get(i).toString();
				InputStream is = null;
				// Each item is one of four kinds: a ready InputStream; "" for a removed file,
				// which still gets an empty entry named e.g. "a.txt (Deleted)"; a string starting
				// with "http" in any case, so https as well, which is first downloaded to a temp
				// file; or else a local or SMB path.
				if (oPhysicalPath instanceof InputStream) {
					is = (InputStream) oPhysicalPath;
				} else if (oPhysicalPath.toString().equals("")) {
					sFileName = sFileName + " (Deleted)";
				} else if (oPhysicalPath.toString().toLowerCase().startsWith("http")) {
					is = openInputStream(DownloadOutsideUrlFile(oPhysicalPath.toString(), sFileName, "attachment", false, false, "", "", null, true));
				} else {
					is = openInputStream(oPhysicalPath.toString());
				}
				parameters.setFileNameInZip(sFileName);
				zipOutputStream.putNextEntry(new File(sFileName), parameters);
				if (is != null) {
					try {
						copyStream(is, zipOutputStream);
					} finally {
						// Every source stream is closed after its entry, including one handed in
						// through the list.
						is.close();
					}
				}
				zipOutputStream.closeEntry();
			}
			// finish writes the archive's central directory; the close in finally releases the
			// output even when an item fails.
			zipOutputStream.finish();
		} finally {
			zipOutputStream.close();
		}
		return sZipFilePath;
	}

	private InputStream openInputStream(String sFilePath) throws Exception {
		// Both helpers pick SMB or local I/O from bNtlmUse; opening an output replaces an existing
		// file.
		return bNtlmUse ? new SmbFileInputStream(new SmbFile(sFilePath, ntlmAuth)) : new FileInputStream(sFilePath);
	}

	private OutputStream openOutputStream(String sFilePath) throws Exception {
		return bNtlmUse ? new SmbFileOutputStream(new SmbFile(sFilePath, ntlmAuth)) : new FileOutputStream(sFilePath);
	}

	private void copyStream(InputStream is, OutputStream os) throws Exception {
		byte[] bBuffer = new byte[iBufferSize];
		int read = 0;
		// Copies until end of stream without flushing or closing either side, so callers do the
		// closing.
		while ((read = is.read(bBuffer)) != -1) {
			os.write(bBuffer, 0, read);
		}
	}
}
