/*
 * Streams several files to the HTTP client as one zip archive built on the fly. Each entry comes
 * either from a caller-supplied list of streams and paths, or from request virtual paths resolved
 * against a root path, the web application or external URLs. Run checks each entry and lets the
 * event object rewrite paths, names and the zip password. It then renames duplicate entry names,
 * sets the headers and copies each source into a zip4j ZipOutputStream over the response. Progress
 * and outcome are stored under the request GUID in the session, the application context or a
 * status file. Failures return a "[FAIL]" message and success returns an empty string.
 */
package Galvilio.Dext5.Process.Common;

import Galvilio.Dext5.Common.Dext5CustomError;
import Galvilio.Dext5.Process.Base;
import Galvilio.Dext5.Process.Entity.UploadEventEntity;
import Galvilio.Dext5.UploadCompleteEventClass;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/*
 * Run: Download archived file (binary stream transfer).
 */
public class MultiDownload extends Base
	{
		/*----------------------------------------------------------------------------------------------------------------------------
			1. Define property.
		  ---------------------------------------------------------------------------------------------------------------------------*/
		private String sContextPath = "", 																	// Virtual path of the Application root. example) /DEXT5
						  sZipFileName = "", 																				// 설정 파일 및 클라이언트 요청에서 전달 받은 압축 파일 이름.
						  sFileWhiteList = "", 																			// 업로드 또는 다운로드 파일 확장자 화이트 리스트.
						  sFileBlackList = ""; 																			// 업로드 또는 다운로드 파일 확장자 블랙 리스트.

		/**
		 * Each word is tested by CheckBlackWord against the file name taken from the resolved
		 * physical path. When an entry has no such path, as for a stream, an external URL or a
		 * placeholder, the client-supplied download name is tested instead.
		 */
		private String[] sFileBlackWordList = null; 														// 업로드 또는 다운로드 파일명 블랙 키워드 리스트.

		/**
		 * Read only in virtual-path mode, after the physical, root-relative and web-application
		 * lookups have all failed. When false, such an entry gets an empty path and is handled
		 * like any other missing file.
		 */
		private boolean  bUseExternalDownload = true; 												// 외부 파일 다운로드 기능을 허용할지에 대한 설정 값.

		/**
		 * Set only by the second constructor. Entries are either InputStream objects, copied as
		 * they are, or objects whose toString() gives an SMB or local path. The list order must
		 * match the fileOrgName request values one to one, since both are read by the same index.
		 */
		private List lDownloadList = null; 																		// 다운로드 파일 리스트

		/**
		 * Set only by the first constructor. It is joined to each virtual path with no separator
		 * added, both for the direct SMB or File lookup and for getRealPath. For example, root
		 * "/data" and path "/a.txt" give "/data/a.txt".
		 */
		private String sDownloadRootPath = ""; 																// 다운로드 파일에 붙여지는 추가 경로

		/**
		 * Comma-separated symbols, appended without escaping inside the character class built at
		 * the start of Run. A symbol that has a meaning inside regex brackets, such as "]" or "\",
		 * therefore changes the pattern itself.
		 */
		private String sAllowExtensionSpecialSymbol = ""; 									// 허용하는 특수기호 확장자.

		/**
		 * Handed to GetHeaderFileName together with the zip name, to build the file name placed in
		 * the Content-Disposition header.
		 */
		private String sDownloadFileNameEncodingToEtcBrowser = ""; 		// 다운로드 파일명 Encoding설정.

		/**
		 * Chooses where progress is kept. "session" uses the HttpSession, or the application
		 * context when one was passed in. "file" goes through downloadStatusInfoReadWrite. Any
		 * other value turns off every status write in Run.
		 */
		private String sDownloadStatusSave = ""; 															// 다운로드 상태를 저장/관리하는 방식

		/**
		 * A non-empty value turns on AES encryption at 256-bit strength for every entry. A
		 * before-initialize event that returns a non-empty password overwrites this field, so the
		 * new value stays for the rest of the object's life.
		 */
		private String sZipFilePassword = "";																	// Zip file Password

		/**
		 * When null, the allowed-directory check is skipped. Otherwise allowDirectoryPathCheck
		 * runs on each entry that resolved to a local or SMB path; streams, URLs and placeholders
		 * are not passed to it.
		 */
		private String[] arrAllowDownloadDirectoryPath = null; 							// 다운로드 허용 디렉토리 목록

		/**
		 * When true, getCookieValue(request) is sent as a Cookie header on each HTTP connection
		 * opened for an external file. This covers both the size probe and the content download.
		 */
		private boolean bExternalFileBasicCookieSetting = true; 						// 외부 파일의 다운로드 시 쿠키 정보(Basic)를 전송할지에 대한 설정 값.

		/**
		 * False makes one unresolvable entry abort the whole request with error 010. True keeps
		 * going and records an empty path as a placeholder, which is later written as an empty
		 * entry whose name ends in " (Deleted)".
		 */
		private boolean bZipFailFileAllow = false; 													// 다운로드 하려는 파일에서 다운되는 파일을 Zip파일에 포함할지에 대한 설정 값.

		/**
		 * Set only by the first constructor and passed to allowExternalDownloadUrlCheck before an
		 * external URL is fetched. The second constructor leaves it null; its mode never builds
		 * URLs.
		 */
		private String[] arrAllowExternalDownloadUrl = null; 								// 외부 URL 다운로드 허용 목록

		/**
		 * True only after the second constructor. Run uses it to choose between the supplied
		 * download list and the fileVirtualPath request values.
		 */
		private boolean bCustom = false;																			// 다운로드 목록을 직접 전달받은 경우
		/*----------------------------------------------------------------------------------------------------------------------------
		  2. Constructor.
		  ---------------------------------------------------------------------------------------------------------------------------*/
		//Constructor
		public MultiDownload(HttpServletRequest request, HttpServletResponse response, ServletContext application, HashMap parameter, UploadCompleteEventClass event, String sTempPath, boolean bIsDebugMode, String strLogType, String strLogLevel,
				String sContextPath, String sZipFileName, String sFileWhiteList, String sFileBlackList, String[] sFileBlackWordList, boolean bUseExternalDownload,
				boolean bNtlmUse, String sNtlmDomain, String sNtlmUsername, String sNtlmPassword,
				String sDownloadRootPath, String sAllowExtensionSpecialSymbol, String sDownloadFileNameEncodingToEtcBrowser, String sDownloadStatusSave,
				String sZipFilePassword, String pResponseStringMode,
				boolean bServerErrorMessageFlag,
				String[] arrAllowDownloadDirectoryPath, boolean bExternalFileBasicCookieSetting,
				boolean bZipFailFileAllow, String[] arrAllowExternalDownloadUrl) {
			// Builds an instance for virtual-path mode, where paths come from the request; the
			// root path and the external URL allow list can be set only here. The NTLM and logging
			// arguments go to Base, and Run later reads bNtlmUse, ntlmAuth, the request objects
			// and the logging settings from there.
			super(request, response, application, parameter, event, sTempPath, bIsDebugMode, strLogType, strLogLevel,
					bNtlmUse, sNtlmDomain, sNtlmUsername, sNtlmPassword, pResponseStringMode, bServerErrorMessageFlag);

			this.sContextPath = sContextPath;
			this.sZipFileName = sZipFileName;
			this.sFileWhiteList = sFileWhiteList;
			this.sFileBlackList = sFileBlackList;
			this.sFileBlackWordList = sFileBlackWordList;
			this.bUseExternalDownload = bUseExternalDownload;
			this.sDownloadRootPath = sDownloadRootPath;
			this.sAllowExtensionSpecialSymbol = sAllowExtensionSpecialSymbol;
			this.sDownloadFileNameEncodingToEtcBrowser = sDownloadFileNameEncodingToEtcBrowser;
			this.sDownloadStatusSave = sDownloadStatusSave;
			this.sZipFilePassword = sZipFilePassword;
			this.arrAllowDownloadDirectoryPath = arrAllowDownloadDirectoryPath;
			this.bExternalFileBasicCookieSetting = bExternalFileBasicCookieSetting;
			this.bZipFailFileAllow = bZipFailFileAllow;
			this.arrAllowExternalDownloadUrl = arrAllowExternalDownloadUrl;
		}

		//Constructor
		public MultiDownload(HttpServletRequest request, HttpServletResponse response, ServletContext application, HashMap parameter, UploadCompleteEventClass event, String sTempPath, boolean bIsDebugMode, String strLogType, String strLogLevel,
				String sContextPath, String sZipFileName, String sFileWhiteList, String sFileBlackList, String[] sFileBlackWordList, boolean bUseExternalDownload,
				List downloadList,
				boolean bNtlmUse, String sNtlmDomain, String sNtlmUsername, String sNtlmPassword,
				String sAllowExtensionSpecialSymbol, String sDownloadFileNameEncodingToEtcBrowser, String sDownloadStatusSave,
				String sZipFilePassword, String pResponseStringMode,
				boolean bServerErrorMessageFlag,
				String[] arrAllowDownloadDirectoryPath, boolean bExternalFileBasicCookieSetting,
				boolean bZipFailFileAllow) {
			// Builds an instance for custom mode with the caller's list and sets bCustom. This
			// constructor takes no root path and no URL allow list, so sDownloadRootPath stays ""
			// and arrAllowExternalDownloadUrl stays null.
			super(request, response, application, parameter, event, sTempPath, bIsDebugMode, strLogType, strLogLevel,
					bNtlmUse, sNtlmDomain, sNtlmUsername, sNtlmPassword, pResponseStringMode, bServerErrorMessageFlag);

			this.sContextPath = sContextPath;
			this.sZipFileName = sZipFileName;
			this.sFileWhiteList = sFileWhiteList;
			this.sFileBlackList = sFileBlackList;
			this.sFileBlackWordList = sFileBlackWordList;
			this.bUseExternalDownload = bUseExternalDownload;
			// The list is stored by reference and read later by Run, so the caller should leave it
			// unchanged until Run returns. Stream entries in it are read to the end and closed by
			// Run while the archive is written.
			this.lDownloadList = downloadList;
			this.sAllowExtensionSpecialSymbol = sAllowExtensionSpecialSymbol;
			this.sDownloadFileNameEncodingToEtcBrowser = sDownloadFileNameEncodingToEtcBrowser;
			this.sDownloadStatusSave = sDownloadStatusSave;
			this.sZipFilePassword = sZipFilePassword;
			this.arrAllowDownloadDirectoryPath = arrAllowDownloadDirectoryPath;
			this.bExternalFileBasicCookieSetting = bExternalFileBasicCookieSetting;
			this.bZipFailFileAllow = bZipFailFileAllow;
			this.bCustom = true;
		}

	/*----------------------------------------------------------------------------------------------------------------------------
	  3. Method.
	  ---------------------------------------------------------------------------------------------------------------------------*/
	/*----------------------------------------------------------------------------------------------------------------------------
		Run: Download archived file (Binary stream transfer).
	  ---------------------------------------------------------------------------------------------------------------------------*/
	// Run process.
	public String Run() throws Exception
	{
		// 이벤트 핸들러 사용자 정의 메시지 전달을 위한 문자열 변수 선언
		String sResultValue = "";

		// 다운로드 별 고유 키값.
		String strGuid = (String)this.parameter.get("GUID");

		// crossDomain 처리를위한 값
		String[] crossDomain = GetRequestValue("crossDomain");

		// Run returns "" after a completed archive. Otherwise it returns getResultMessage with
		// "[FAIL]" and a code: 009 bad parameters, 010 file not found, 012 extension, 018 black
		// word, 031 flagged path, 100 event exception, or the event's own custom code. Status is
		// stored only when the ieplugin caller check is false, downloadSizeCheck is not "0" and
		// the GUID is non-empty.
		boolean bIsIEPlugin = CheckCaller("ieplugin", event);
		// downloadSizeCheck is compared only with "0". Null or any other value, such as "1",
		// leaves progress tracking on; "0" turns it off for the whole call.
		String strDownloadSizeCheck = (String)this.parameter.get("downloadSizeCheck");

		// Null Byte Attack을 방어하기위한 정규 표현식 패턴
		Pattern checkFilePathPattern = Pattern.compile("%00|%zz");

		// 업로드 파일 및 폴더명에 허용되는 특정 기호를 제어하는 정규 표현식 패턴
		String strCheckFileExtensionPattern = "[^0-9a-zA-Z";
		// Example: with sAllowExtensionSpecialSymbol set to "_,-", the split gives "_" and "-",
		// and the pattern becomes "[^0-9a-zA-Z_-]". That class matches any character other than
		// letters, digits and the listed symbols. An empty setting leaves "[^0-9a-zA-Z]".
		if (this.sAllowExtensionSpecialSymbol.equals("") == false)
		{
			String[] spAllowExtensionSpecialSymbol = this.sAllowExtensionSpecialSymbol.split(",");
			int iAllowExtensionSpecialSymbolLength = spAllowExtensionSpecialSymbol.length;
			for (int i = 0; i < iAllowExtensionSpecialSymbolLength; i++)
				strCheckFileExtensionPattern += spAllowExtensionSpecialSymbol[i];
		}
		strCheckFileExtensionPattern += "]";
		// Compiled once per call and reused by every CheckFileExtensionEx call below, in both
		// modes.
		Pattern checkFileExtensionPattern = Pattern.compile(strCheckFileExtensionPattern);

		// Reset for each entry. It is non-empty only when the entry resolved to a real SMB or
		// local path, which selects the path-based checks. Streams, URLs and placeholders fall
		// back to checks on the client-supplied name.
		String strCheckFilePath = "";

	    // Download.
		if (bCustom)
		{
			/*----------------------------------------------------------------------------------------------------------------------------
			 (Custom Download)
		  ---------------------------------------------------------------------------------------------------------------------------*/
			// Check exist download list.
			if (lDownloadList != null)
			{
				// Parse post parameter when client mode is normal.
				String[] aFileOrgName = GetRequestValue("fileOrgName");
				// The parameter map must hold a mode entry. In "normal" mode the names arrive
				// URL-encoded and are decoded as UTF-8 in place, so "a%20b.txt" becomes "a b.txt"
				// and a "+" becomes a space. In any other mode they are used as received.
				if (parameter.get("mode").equals("normal"))
				{
					for (int idx = 0; idx < aFileOrgName.length; idx++)
						aFileOrgName[idx] = URLDecoder.decode(aFileOrgName[idx], "UTF-8");
				}

				// 전송 받은 파일명 파라미터 배열과 다운로드 목록의 개수가 같은지 체크합니다.
				if (aFileOrgName.length != lDownloadList.size())
				{
					// 연결요청 정보에 GUID 값이 있으면서 downloadSizeCheck 전달 값이 0이 아닌 경우 다운로드상태 정보를 설정합니다.
					if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
					{
						// Status blocks of this shape follow each outcome, and they do nothing
						// unless the GUID is non-empty and the storage mode is "session" or
						// "file". With no application context, the value replaces any earlier one
						// in the HTTP session. With an application context it goes into attributes
						// shared by all sessions. "F|" is written before each failure return in
						// this method.
						if(strGuid != null && !strGuid.equals("")) {
							if (sDownloadStatusSave.equals("session"))
							{
								if(application == null) {
									// getSession(true) creates a session when the request has
									// none, so the status can still be stored on a first request.
									// The remove-then-set pair leaves exactly one value under the
									// GUID key.
									HttpSession session = request.getSession(true);
									if(session == null) {
										ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
										new Exception("error : Session is null");
									} else {
										session.removeAttribute(strGuid);
										session.setAttribute(strGuid, "F|");
									}
								} else {
									// With an application context the GUID is the only thing that
									// keeps statuses apart, so different requests must send
									// different GUIDs or they overwrite each other's progress.
									application.setAttribute(strGuid, "F|");
								}
							}
							else if(sDownloadStatusSave.equals("file"))
							{
								// Update file.
								downloadStatusInfoReadWrite("W", strGuid, "F|");
							}
						}
					}
					// Reached on a count mismatch, for example three list entries but two
					// fileOrgName values. The request fails before any entry is inspected or
					// anything is written to the response.
					ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)Invalid parameter --- Download List : Path Count Error", event);

					// The second argument is true when the request's first crossDomain value is
					// non-empty, and getResultMessage gets it with the "[FAIL]" text. The
					// human-readable detail after the code is included only when
					// bServerErrorMessageFlag is set.
					return getResultMessage("[FAIL]" + Base.getResponseString("error|009|" + (bServerErrorMessageFlag == true ? "Invalid parameter" : ""), this.strResponseStringMode), ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)));
				}

				// These are parallel lists built index by index. lPhysicalPath holds a stream, a
				// path object or "" for a missing entry, and lFileOrgName holds the matching
				// download name, so the two stay the same length as the download list.
				List lPhysicalPath = new ArrayList();
				List lFileOrgName = new ArrayList();

				// Loop to collection file path of download list.
				int listSize = lDownloadList.size();
				for (int idx = 0; idx < listSize; idx++)
				{
					strCheckFilePath = "";

					// Streams are accepted without existence or path checks and leave
					// strCheckFilePath empty, so only their supplied names go through validation.
					if (lDownloadList.get(idx) instanceof InputStream)
					{
						lPhysicalPath.add(lDownloadList.get(idx));
						lFileOrgName.add(aFileOrgName[idx]);
					}
					else if ( bNtlmUse && lDownloadList.get(idx) != null && ( lDownloadList.get(idx).toString() ).equals("") == false && (new SmbFile(lDownloadList.get(idx).toString(), ntlmAuth)).exists() )
					{
						// With NTLM on, existence is tested through SmbFile with ntlmAuth. The
						// list object itself is stored, not its string, while its string becomes
						// the path for the checks below.
						lPhysicalPath.add(lDownloadList.get(idx));
						lFileOrgName.add(aFileOrgName[idx]);
						strCheckFilePath = lDownloadList.get(idx).toString();
					}
					else if ( bNtlmUse == false && lDownloadList.get(idx) != null && ( lDownloadList.get(idx).toString() ).equals("") == false && (new File(lDownloadList.get(idx).toString())).exists() )
					{
						// Without NTLM the entry is a local path tested with java.io.File. A null
						// entry or an empty string falls through to the missing-file branch.
						lPhysicalPath.add(lDownloadList.get(idx));
						lFileOrgName.add(aFileOrgName[idx]);
						strCheckFilePath = lDownloadList.get(idx).toString();
					}
					else
					{
						// A missing entry fails the whole request unless bZipFailFileAllow is
						// true. Entries already collected are simply dropped, because nothing has
						// been written to the response at this stage.
						if (this.bZipFailFileAllow == false)
						{
							if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
							{
								if(strGuid != null && !strGuid.equals("")) {
									if (sDownloadStatusSave.equals("session"))
									{
										if(application == null) {
											HttpSession session = request.getSession(true);
											if(session == null) {
												ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
												new Exception("error : Session is null");
											} else {
												session.removeAttribute(strGuid);
												session.setAttribute(strGuid, "F|");
											}
										} else {
											application.setAttribute(strGuid, "F|");
										}
									}
									else if(sDownloadStatusSave.equals("file"))
									{
										// Update file.
										downloadStatusInfoReadWrite("W", strGuid, "F|");
									}
								}
							}
							// The log names both the unresolved path and the download name it was
							// meant to produce, which is the only record of which index failed.
							ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)Not found file on server - DownloadFilePath : " + lDownloadList.get(idx).toString() + ", DownloadOriginalFileName : " + aFileOrgName[idx], event);
							// 다운로드 경로가 유효하지 않다면 에러 처리를 합니다.
							return getResultMessage("[FAIL]" + Base.getResponseString("error|010|" + (bServerErrorMessageFlag == true ? "Not found file on server" : ""), this.strResponseStringMode), ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)));
						}

						// The empty string marks a placeholder. The size loop skips it and the
						// packing loop writes it as an empty entry named with " (Deleted)"
						// appended.
						lPhysicalPath.add("");
						lFileOrgName.add(aFileOrgName[idx]);
					}

					// The checks run in a fixed order and the first failure returns: the
					// flagged-path pattern (031), the extension of the full path (012), a black
					// word in the file name (018), then the allowed directory (its own message).
					if (strCheckFilePath.equals("") == false)
					{
						// 파일 경로에 Null Byte Attack 문자열이 포함되었는지 검증합니다.
						if( checkFilePath(checkFilePathPattern, strCheckFilePath) )
						{
							// A true result from checkFilePath, given the pattern compiled at the
							// top of Run, rejects the entire request with code 031, even when
							// other entries were fine.
							ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)The file path contains a null byte attack string - CheckFilePath : " + strCheckFilePath, event);

							if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
							{
								if(strGuid != null && !strGuid.equals("")) {
									if (sDownloadStatusSave.equals("session"))
									{
										if(application == null) {
											HttpSession session = request.getSession(true);
											if(session == null) {
												ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
												new Exception("error : Session is null");
											} else {
												session.removeAttribute(strGuid);
												session.setAttribute(strGuid, "F|");
											}
										} else {
											application.setAttribute(strGuid, "F|");
										}
									}
									else if(sDownloadStatusSave.equals("file"))
									{
										// Update file.
										downloadStatusInfoReadWrite("W", strGuid, "F|");
									}
								}
							}
							return getResultMessage("[FAIL]" + Base.getResponseString("error|031|" + (bServerErrorMessageFlag == true ? "The file path contains a null byte attack string" : ""), this.strResponseStringMode), ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)));
						}

						// 파일 확장자를 검증합니다.
						if (CheckFileExtensionEx(sFileWhiteList, sFileBlackList, strCheckFilePath, checkFileExtensionPattern) == false)
						{
							if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
							{
								if(strGuid != null && !strGuid.equals("")) {
									if (sDownloadStatusSave.equals("session"))
									{
										if(application == null) {
											HttpSession session = request.getSession(true);
											if(session == null) {
												ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
												new Exception("error : Session is null");
											} else {
												session.removeAttribute(strGuid);
												session.setAttribute(strGuid, "F|");
											}
										} else {
											application.setAttribute(strGuid, "F|");
										}
									}
									else if(sDownloadStatusSave.equals("file"))
									{
										// Update file.
										downloadStatusInfoReadWrite("W", strGuid, "F|");
									}
								}
							}
							// The extension checked is taken from the resolved physical path, not
							// from the download name. The file on disk therefore decides, whatever
							// name the client asked to save it under.
							ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)Not allowed file extension - CheckFilePath : " + strCheckFilePath, event);
							// 파일 확장자를 검증하여 화이트 리스트(white list)에 없거나 블랙 리스트(black list)에 있으면 에러 처리를 합니다.
							return getResultMessage("[FAIL]" + Base.getResponseString("error|012|" + (bServerErrorMessageFlag == true ? "Not allowed file extension" : ""), this.strResponseStringMode), ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)));
						}

						// Get a filename.
						String strFileName = "";
						// The black-word test uses the last path segment of the physical file,
						// found through SmbFile or File only to call getName. The client-supplied
						// name is not tested on this branch.
						if (bNtlmUse)
							strFileName = (new SmbFile(strCheckFilePath, ntlmAuth)).getName();
						else
							strFileName = (new File(strCheckFilePath)).getName();

						// 파일명에 포함될 수 없는 단어를 검증합니다.
						if (CheckBlackWord(sFileBlackWordList, strFileName))
						{
							if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
							{
								if(strGuid != null && !strGuid.equals("")) {
									if (sDownloadStatusSave.equals("session"))
									{
										if(application == null) {
											HttpSession session = request.getSession(true);
											if(session == null) {
												ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
												new Exception("error : Session is null");
											} else {
												session.removeAttribute(strGuid);
												session.setAttribute(strGuid, "F|");
											}
										} else {
											application.setAttribute(strGuid, "F|");
										}
									}
									else if(sDownloadStatusSave.equals("file"))
									{
										// Update file.
										downloadStatusInfoReadWrite("W", strGuid, "F|");
									}
								}
							}
							ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)There does not allow the string included in the file name - FileName : " + strFileName, event);
							return getResultMessage("[FAIL]" + Base.getResponseString("error|018|" + (bServerErrorMessageFlag == true ? "There does not allow the string included in the file name" : ""), this.strResponseStringMode), ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)));
						}

						// Check allow download directory path.
						if (arrAllowDownloadDirectoryPath != null)
						{
							// allowDirectoryPathCheck returns "" when the path is allowed and a
							// finished response string otherwise. That string is returned
							// unchanged after the status is marked failed, so its format is
							// decided by that method and not here.
							String strResult = allowDirectoryPathCheck(arrAllowDownloadDirectoryPath, strCheckFilePath, ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)), bServerErrorMessageFlag, "D", true, this.strResponseStringMode);
							if (strResult.equals("") == false)
							{
								ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)Error : It is not a downloadable / openable path. - CheckFilePath : " + strCheckFilePath, event);

								if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
								{
									if(strGuid != null && !strGuid.equals("")) {
										if (sDownloadStatusSave.equals("session"))
										{
											if(application == null) {
												HttpSession session = request.getSession(true);
												if(session == null) {
													ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
													new Exception("error : Session is null");
												} else {
													session.removeAttribute(strGuid);
													session.setAttribute(strGuid, "F|");
												}
											} else {
												application.setAttribute(strGuid, "F|");
											}
										}
										else if(sDownloadStatusSave.equals("file"))
										{
											// Update file.
											downloadStatusInfoReadWrite("W", strGuid, "F|");
										}
									}
								}
								// 다운로드 가능한 경로가 아닙니다.
								return strResult;
							}
						}
					}
					else
					{
						// 파일 확장자를 검증합니다.
						if (CheckFileExtensionEx(sFileWhiteList, sFileBlackList, aFileOrgName[idx], checkFileExtensionPattern) == false)
						{
							if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
							{
								if(strGuid != null && !strGuid.equals("")) {
									if (sDownloadStatusSave.equals("session"))
									{
										if(application == null) {
											HttpSession session = request.getSession(true);
											if(session == null) {
												ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
												new Exception("error : Session is null");
											} else {
												session.removeAttribute(strGuid);
												session.setAttribute(strGuid, "F|");
											}
										} else {
											application.setAttribute(strGuid, "F|");
										}
									}
									else if(sDownloadStatusSave.equals("file"))
									{
										// Update file.
										downloadStatusInfoReadWrite("W", strGuid, "F|");
									}
								}
							}
							// For streams and placeholders the extension test uses the
							// client-supplied name. A stream offered as "report.exe" is therefore
							// judged by ".exe" against the same white and black lists used for
							// paths.
							ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)Not allowed file extension - FileOriginalName : " + aFileOrgName[idx], event);
							return getResultMessage("[FAIL]" + Base.getResponseString("error|012|" + (bServerErrorMessageFlag == true ? "Not allowed file extension" : ""), this.strResponseStringMode), ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)));
						}

						// Check not allowed words in file name.
						if (CheckBlackWord(sFileBlackWordList, aFileOrgName[idx]))
						{
							if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
							{
								if(strGuid != null && !strGuid.equals("")) {
									if (sDownloadStatusSave.equals("session"))
									{
										if(application == null) {
											HttpSession session = request.getSession(true);
											if(session == null) {
												ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
												new Exception("error : Session is null");
											} else {
												session.removeAttribute(strGuid);
												session.setAttribute(strGuid, "F|");
											}
										} else {
											application.setAttribute(strGuid, "F|");
										}
									}
									else if(sDownloadStatusSave.equals("file"))
									{
										// Update file.
										downloadStatusInfoReadWrite("W", strGuid, "F|");
									}
								}
							}
							// The supplied name is tested whole, so a black word anywhere in it,
							// including a folder part before a backslash, is reported here with
							// code 018.
							ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)There does not allow the string included in the file name - FileOriginalName : " + aFileOrgName[idx], event);
							return getResultMessage("[FAIL]" + Base.getResponseString("error|018|" + (bServerErrorMessageFlag == true ? "There does not allow the string included in the file name" : ""), this.strResponseStringMode), ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)));
						}
					}
				}

				if (sResultValue == null || sResultValue.equals(""))
				{
					// When the download list is empty nothing was collected, and the request ends
					// in the error 010 branch below instead of sending an empty archive.
					if (lPhysicalPath.size() > 0)
					{
						// "R|" is written once every entry has passed validation, before the event
						// runs and before any header is set. Clients polling the GUID therefore
						// see it only for requests that will at least try to build the archive.
						if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
						{
							if(strGuid != null && !strGuid.equals("")) {
								if (sDownloadStatusSave.equals("session"))
								{
									if(application == null) {
										HttpSession session = request.getSession(true);
										if(session == null) {
											ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
											new Exception("error : Session is null");
										} else {
											session.removeAttribute(strGuid);
											session.setAttribute(strGuid, "R|");
										}
									} else {
										application.setAttribute(strGuid, "R|");
									}
								}
								else if(sDownloadStatusSave.equals("file"))
								{
									// Update file.
									downloadStatusInfoReadWrite("W", strGuid, "R|");
								}
							}
						}

						// Convert to arrays for the event handler.
						String[] aryPhysicalPath = new String[lPhysicalPath.size()],
								 aryFileOrgName = new String[lFileOrgName.size()];

						// Streams become "" in the array passed to events and String entries keep
						// their path. A slot holding any other object type stays null in the
						// array.
						for (int idx = 0; idx < lPhysicalPath.size(); idx++)
						{
							if (lPhysicalPath.get(idx) instanceof InputStream)
								aryPhysicalPath[idx] = "";
							else if (lPhysicalPath.get(idx) instanceof String)
								aryPhysicalPath[idx] = lPhysicalPath.get(idx).toString();
						}

						for (int idx = 0; idx < lFileOrgName.size(); idx++)
							aryFileOrgName[idx] = lFileOrgName.get(idx).toString();

						// Custom values.
						String[] aryCustomValue = GetRequestValue("customValue");

						// Stays null unless the before-initialize event sets one. A non-null value
						// stops the download after the event, with the event's code and message.
						Dext5CustomError customError = null;

						// Process downloading of EVENT.
						if (event != null)
						{
							try
							{
								//System exec event (Open download initialize event).
								UploadEventEntity parameterEntity = new UploadEventEntity();
								parameterEntity.setRequest(request);
								parameterEntity.setResponse(response);
								parameterEntity.setDownloadFilePath(aryPhysicalPath);
								parameterEntity.setDownloadFileName(aryFileOrgName);
								parameterEntity.setDownloadCustomValue(aryCustomValue);

								// The event receives the current paths, names and customValue
								// entries, and can replace paths, names, the custom error and the
								// zip password through the entity. Exceptions from it are caught
								// below and turned into error 100.
								event.OpenDownloadBeforeInitializeEventExExec(parameterEntity);

								aryPhysicalPath = parameterEntity.getDownloadFilePath();
								aryFileOrgName = parameterEntity.getDownloadFileName();

								// Paths returned by the event are written back only into
								// non-stream slots, so an event cannot replace a stream entry. A
								// "" written into a path slot turns it into a placeholder, and the
								// earlier checks are not run again on replaced paths.
								for (int idx = 0; idx < aryPhysicalPath.length; idx++)
								{
									if (lPhysicalPath.get(idx) instanceof InputStream == false)
										lPhysicalPath.set(idx, aryPhysicalPath[idx]);
								}

								// Names returned by the event replace the download names. Those
								// names then go through the duplicate renaming below and become
								// the entry names in the archive.
								for (int idx = 0; idx < aryFileOrgName.length; idx++)
									lFileOrgName.set(idx, aryFileOrgName[idx]);

								customError = parameterEntity.getCustomError();

								// 이벤트에서 지정한 압축 파일 비밀번호를 사용합니다.
								String eventZipFilePassword = parameterEntity.getZipFilePassword();
								// Only a non-empty password from the event overrides the
								// configured one; null or "" keeps sZipFilePassword as it was.
								if(eventZipFilePassword != null && !eventZipFilePassword.equals("")) {
									sZipFilePassword = eventZipFilePassword;
								}
							}
							catch (Exception ex)
							{
								ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)Event Exception : " + ex.toString(), event);

								if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
								{
									if(strGuid != null && !strGuid.equals("")) {
										if (sDownloadStatusSave.equals("session"))
										{
											if(application == null) {
												HttpSession session = request.getSession(true);
												if(session == null) {
													ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
													new Exception("error : Session is null");
												} else {
													session.removeAttribute(strGuid);
													session.setAttribute(strGuid, "F|");
												}
											} else {
												application.setAttribute(strGuid, "F|");
											}
										}
										else if(sDownloadStatusSave.equals("file"))
										{
											// Update file.
											downloadStatusInfoReadWrite("W", strGuid, "F|");
										}
									}
								}
								// The exception message is added only when bServerErrorMessageFlag
								// is set. The result then passes through getResponseString with
								// strResponseStringMode, as every other error text does.
								sResultValue = "error|100|" + (bServerErrorMessageFlag == true ? "OpenDownloadBeforeInitializeEvent Exception : " + ex.getMessage() : "");
								sResultValue = Base.getResponseString(sResultValue, this.strResponseStringMode);

								return getResultMessage("[FAIL]" + sResultValue, ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)));
							}
						}

						// Check exist a custom error.
						if (customError == null)
						{
							// Duplicate renaming walks from the last index to the first, so the
							// earliest occurrence of a name keeps it. With rule "i" and names
							// [a.txt, a.txt, a.txt], index 2 becomes "a (1).txt". Index 1 then
							// finds "a (1).txt" taken and becomes "a (2).txt". Index 0 no longer
							// collides, giving [a.txt, a (2).txt, a (1).txt].
							int lFileOrgNameLen = lFileOrgName.size();
							// 사용자에 따른 파일명 규칙을 구성할 수 있도록 파일명 규칙 설정 값을 읽어옵니다.
							String sFileNameRuleEx = (String)this.parameter.get("fileNameRuleEx");

							// 동일파일명 존재유무 체크.
							for (int idx = lFileOrgNameLen - 1; idx >= 0; idx--)
							{
								String sTempSubFix = "";

								// The copy leaves out only the current slot. A name therefore
								// counts as a duplicate when any other slot holds the same string,
								// including a slot renamed earlier, and the comparison is
								// case-sensitive.
								List copyFileOrgName = new ArrayList();
								copyFileOrgName.addAll(lFileOrgName);
								copyFileOrgName.remove(idx);

								String strlFileOrgName = (String) lFileOrgName.get(idx);

								// Names that appear once are left exactly as they are, folder
								// prefixes included. Only colliding names are changed.
								if(copyFileOrgName.indexOf(strlFileOrgName) > -1)
								{
									// 설정된 규칙에 따라 파일명을 구성합니다.
									if (sFileNameRuleEx != null && ! (sFileNameRuleEx.equals("")))
									{
										// The extension is everything from the last dot, so
										// "a.tar.gz" splits into "a.tar" and ".gz". A name without
										// a dot gets its suffix at the very end.
										int iIndex = strlFileOrgName.lastIndexOf(".");

										String sBaseFilename = "", sExtension = "";

										if(iIndex == -1)
										{
											sBaseFilename = strlFileOrgName;
											sExtension = "";
										}
										else
										{
											sBaseFilename = strlFileOrgName.substring(0, iIndex);
											sExtension = strlFileOrgName.substring(iIndex, strlFileOrgName.length());
										}

										// Rule "i" appends " (n)", with n counting up from 1 until
										// the candidate is absent from the other slots. For
										// example "a.txt" becomes "a (1).txt", or "a (2).txt" when
										// that is also taken.
										if (sFileNameRuleEx.equals("i"))
										{
											int iTempSubFix = 0;
											while(copyFileOrgName.indexOf(strlFileOrgName) > -1)
											{
												iTempSubFix++;
												sTempSubFix = " (" + iTempSubFix + ")";
												strlFileOrgName = (sBaseFilename + sTempSubFix + sExtension);
											}

											// Update file name list.
											lFileOrgName.set(idx, strlFileOrgName);
										}
										// 규칙 문자열의 "i"를 순번으로 치환합니다.
										else if (sFileNameRuleEx.indexOf("i") > -1)
										{
											// Any other rule containing "i" has every "i" in it
											// replaced by the counter. Rule "_i" gives "a_1.txt",
											// then "a_2.txt" if that is taken; a rule with two "i"
											// characters gets the number in both places.
											int iTempSubFix = 0;
											String _subFix = "";
											while(copyFileOrgName.indexOf(strlFileOrgName) > -1)
											{
												iTempSubFix++;
												_subFix = sFileNameRuleEx.replace("i", Integer.toString(iTempSubFix));
												strlFileOrgName = (sBaseFilename + _subFix + sExtension);
											}
											// Update file name list.
											lFileOrgName.set(idx, strlFileOrgName);
										}
										else
										{
											// A rule without "i" is appended once more on each
											// collision. Rule "_" gives "a_.txt", then "a__.txt",
											// and so on until the name is free.
											while(copyFileOrgName.indexOf(strlFileOrgName) > -1)
											{
												sTempSubFix = sTempSubFix + sFileNameRuleEx;
												strlFileOrgName = (sBaseFilename + sTempSubFix + sExtension);
											}

											// Update file name list.
											lFileOrgName.set(idx, strlFileOrgName);
										}
									}
									// 동일한 파일명 존재시 처리
									else
									{
										// Without a rule, a key from GenerateUniqueKey is placed
										// before the last backslash-separated segment and any
										// folder prefix is kept. So "docs\a.txt" becomes
										// "docs\<key>_a.txt". The new name is not compared with
										// the other slots again.
										if (lFileOrgName.get(idx).toString().indexOf("\\") > -1){
											lFileOrgName.set(idx, strlFileOrgName.substring(0, strlFileOrgName.lastIndexOf("\\") + 1) + GenerateUniqueKey() +
															"_" + strlFileOrgName.substring(strlFileOrgName.lastIndexOf("\\") + 1, strlFileOrgName.length()));
										}
										else
										{
											lFileOrgName.set(idx, GenerateUniqueKey() + "_" + strlFileOrgName);
										}
									}
								}
							}

							// This content type is replaced by the setContentType call with the
							// zip MIME type below, before any body bytes are written.
							response.setContentType("charset=UTF-8");

							String strZipFileName = "";

							// A downloadZipFileName request parameter takes precedence over the
							// configured sZipFileName; an empty value falls back to the
							// configuration.
							String pZipFileName = (String)this.parameter.get("downloadZipFileName");

							if (pZipFileName != null && !pZipFileName.equals(""))
								strZipFileName = pZipFileName;
							else
								strZipFileName = this.sZipFileName;

							// Set attached file header.
							String headerFileName = GetHeaderFileName(strZipFileName, this.sDownloadFileNameEncodingToEtcBrowser);

							// Headers are set here, before the response output stream is used.
							// Once the servlet response is committed, later header changes are
							// ignored.
							response.addHeader("Content-Disposition", "attachment; filename=\"" + headerFileName + "\";");

							String sMimeType = "application/zip";

							ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO", "(CMD-mdr)mimiType : " + sMimeType, event);

							// Set MIME type.
							response.setContentType(sMimeType);

							// Set total file size.
							long totalFileSize = 0;

							// Sums the sizes of the real entries for the progress header and
							// status values. Placeholders are skipped. Streams count
							// InputStream.available(), which reports bytes readable without
							// blocking and not a guaranteed total. Paths use SmbFile or File
							// length.
							for (int idx = 0; idx < lPhysicalPath.size(); idx++)
							{
								if (lPhysicalPath.get(idx) instanceof String && lPhysicalPath.get(idx).toString().equals("")) continue;

								if (bNtlmUse)
								{
									if (lPhysicalPath.get(idx) instanceof InputStream)
										totalFileSize += ((InputStream) lPhysicalPath.get(idx)).available();
									else if ((new SmbFile(lPhysicalPath.get(idx).toString(), ntlmAuth)).exists())
										totalFileSize += (new SmbFile(lPhysicalPath.get(idx).toString(), ntlmAuth)).length();
								}
								else
								{
									if (lPhysicalPath.get(idx) instanceof InputStream)
										totalFileSize += ((InputStream) lPhysicalPath.get(idx)).available();
									else if ((new File(lPhysicalPath.get(idx).toString())).exists())
										totalFileSize += (new File(lPhysicalPath.get(idx).toString())).length();
								}
							}

							// The total goes into a custom response header before the body starts.
							// The same figure is the first part of each progress value stored
							// during copying.
							response.addHeader("X-Raon-Cl", Long.toString(totalFileSize));

							ZipModel zipModel = new ZipModel();
							// Entry names in the archive are written with the charset named by
							// this string instead of the library's default.
							zipModel.setFileNameCharset("949");

							// Set zip encoding method.
							ZipOutputStream zipOutputStream = new ZipOutputStream(response.getOutputStream(), zipModel);
							ZipParameters parameters = null;

							// One ZipParameters object is reused for every entry, and only the
							// entry name changes. Compression is DEFLATE at level 0.
							// setSourceExternalStream(true) is set because entry data comes from
							// write calls, while the File passed to putNextEntry only carries the
							// name.
							parameters = new ZipParameters();
							parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
							parameters.setCompressionLevel(0);
							parameters.setSourceExternalStream(true);

							// The encryption settings apply to all entries alike, so every entry
							// in one archive shares the same password.
							if (sZipFilePassword != null && ! (sZipFilePassword.equals("")))
							{
								parameters.setEncryptFiles(true);
								parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
								parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
								parameters.setPassword(sZipFilePassword);
							}

							// lDownloadSize adds up across all entries, so progress is measured
							// against the whole archive. A total of 300 bytes after two 100-byte
							// reads is stored as "300|200".
							long lDownloadSize = 0;

							// Set when copying any entry throws. The loop still continues with the
							// next entry, and the final "E|" status is skipped, which leaves "C|"
							// followed by the total as the last stored value.
							boolean bCatchFlag = false;

							// Pack files to zip parameter.
							int lPhysicalPathSize = lPhysicalPath.size();
							for (int idx = 0; idx < lPhysicalPathSize; idx++)
							{
								// A placeholder slot becomes an empty entry named with the
								// download name plus " (Deleted)", such as "a.txt (Deleted)". The
								// archive therefore still lists every requested file.
								if (lPhysicalPath.get(idx) instanceof String && lPhysicalPath.get(idx).toString().equals(""))
								{
									// 찾을 수 없는 파일은 빈 항목으로 추가합니다.
									String fileName = lFileOrgName.get(idx).toString() + " (Deleted)";
									parameters.setFileNameInZip(fileName);
									zipOutputStream.putNextEntry(new File(fileName), parameters);

									zipOutputStream.closeEntry();
								}
								else
								{
									String fileName = lFileOrgName.get(idx).toString();

									// Backslashes in a download name become slashes so zip tools
									// show folders, so "docs\a.txt" is stored as "docs/a.txt".
									// replaceAll needs the four-backslash source literal to match
									// one backslash.
									if (fileName.indexOf("\\") > - 1) {
										// 업로드 파일 압축정보에 상대경로 지원(폴더 업로드)
										parameters.setFileNameInZip(fileName.replaceAll("\\\\", "/"));
										zipOutputStream.putNextEntry(new File(fileName.replaceAll("\\\\", "/")), parameters);
									} else {
										parameters.setFileNameInZip(fileName);
										zipOutputStream.putNextEntry(new File(fileName), parameters);
									}

									if (bNtlmUse)
									{
										// In the NTLM branch, path entries are read through
										// SmbFileInputStream and stream entries from the list are
										// read directly. The buffer is allocated again for each
										// entry.
										byte bBuffer[] = new byte[iBufferSize];

										BufferedInputStream fin = null;

										InputStream is = null;

										SmbFileInputStream fis = null;
										try
										{
											// Before each entry's data is copied, the stored
											// status is removed: deleted from the session or
											// application context, or erased through the "D"
											// action for file storage. The first progress write
											// below then recreates it.
											if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
											{
												if(strGuid != null && !strGuid.equals("")) {
													if (sDownloadStatusSave.equals("session"))
													{
														if(application == null) {
															HttpSession session = request.getSession(true);
															if(session == null) {
																ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
																new Exception("error : Session is null");
																return "";
															} else {
																session.removeAttribute(strGuid);
															}
														} else {
															application.removeAttribute(strGuid);
														}
													}
													else if(sDownloadStatusSave.equals("file"))
													{
														// Update file.
														downloadStatusInfoReadWrite("D", strGuid, "");
													}
												}
											}

											// A stream entry is wrapped in a buffer. In finally
											// both the stream and the buffer are closed, so
											// streams handed in through the download list are
											// consumed and closed by Run.
											if (lPhysicalPath.get(idx) instanceof InputStream)
											{
												is = (InputStream) lPhysicalPath.get(idx);
												fin = new BufferedInputStream(is);
											}
											else if ((new SmbFile(lPhysicalPath.get(idx).toString(), ntlmAuth)).exists())
											{
												String filePath = lPhysicalPath.get(idx).toString();
												fis = new SmbFileInputStream(new SmbFile(filePath, ntlmAuth));
												fin = new BufferedInputStream(fis);
											}

											int read = 0;

											// Each chunk holds at most iBufferSize bytes, and
											// every chunk written also rewrites the progress
											// status. The number of status writes therefore grows
											// with the data size divided by the buffer size.
											while ( (read = fin.read(bBuffer)) != -1)
											{
												zipOutputStream.write(bBuffer, 0, read);

												if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
												{
													// read한 byte 만큼 총 전달 크기를 더합니다.
													lDownloadSize = lDownloadSize + read;

													if(strGuid != null && !strGuid.equals("")) {
														if (sDownloadStatusSave.equals("session"))
														{
															if(application == null) {
																HttpSession session = request.getSession(true);
																if(session == null) {
																	ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
																	new Exception("error : Session is null");
																} else {
																	session.removeAttribute(strGuid);
																	session.setAttribute(strGuid, totalFileSize + "|" + lDownloadSize);
																}
															} else {
																application.setAttribute(strGuid, totalFileSize + "|" + lDownloadSize);
															}
														}
														else if(sDownloadStatusSave.equals("file"))
														{
															// Update file.
															downloadStatusInfoReadWrite("W", strGuid, totalFileSize + "|" + lDownloadSize);
														}
													}
												}
											}
										}
										catch (Exception ex)
										{
											// A copy failure does not end the request. The entry
											// is closed as it stands, the status becomes "C|" plus
											// the total, and the loop moves on to the next entry.
											bCatchFlag = true;

											if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
											{
												if(strGuid != null && !strGuid.equals("")) {
													if (sDownloadStatusSave.equals("session"))
													{
														if(application == null) {
															HttpSession session = request.getSession(true);
															if(session == null) {
																ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
																new Exception("error : Session is null");
															} else {
																session.removeAttribute(strGuid);
																session.setAttribute(strGuid, "C|" + totalFileSize);
															}
														} else {
															application.setAttribute(strGuid, "C|" + totalFileSize);
														}
													}
													else if(sDownloadStatusSave.equals("file"))
													{
														// Update file.
														downloadStatusInfoReadWrite("W", strGuid, "C|" + totalFileSize);
													}
												}
											}
										}
										finally
										{
											// Closing happens whether or not copying failed.
											// closeEntry completes the current zip entry so that
											// the next putNextEntry starts a new one.
											if (is != null) is.close();

											if (fis != null) fis.close();

											if (fin != null) fin.close();

											zipOutputStream.closeEntry();

											if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
											{
												// In this NTLM branch only, the last entry with no
												// earlier failure writes "E|" plus the total here.
												// The same value is written again after finish().
												if (bCatchFlag == false && idx == lPhysicalPathSize - 1)
												{
													if(strGuid != null && !strGuid.equals("")) {
														if (sDownloadStatusSave.equals("session"))
														{
															if(application == null) {
																HttpSession session = request.getSession(true);
																if(session == null) {
																	ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
																	new Exception("error : Session is null");
																} else {
																	session.removeAttribute(strGuid);
																	session.setAttribute(strGuid, "E|" + totalFileSize);
																}
															} else {
																application.setAttribute(strGuid, "E|" + totalFileSize);
															}
														}
														else if(sDownloadStatusSave.equals("file"))
														{
															// Update file.
															downloadStatusInfoReadWrite("W", strGuid, "E|" + totalFileSize);
														}
													}
												}
											}
										}
									}
									else
									{
										// The local-file branch matches the NTLM one, but reads
										// paths through FileInputStream instead of
										// SmbFileInputStream.
										byte bBuffer[] = new byte[iBufferSize];

										BufferedInputStream fin = null;

										InputStream is = null;

										FileInputStream fis = null;

										try
										{
											if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
											{
												if(strGuid != null && !strGuid.equals("")) {
													if (sDownloadStatusSave.equals("session"))
													{
														if(application == null) {
															HttpSession session = request.getSession(true);
															if(session == null) {
																ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
																new Exception("error : Session is null");
																return "";
															} else {
																session.removeAttribute(strGuid);
															}
														} else {
															application.removeAttribute(strGuid);
														}
													}
													else if(sDownloadStatusSave.equals("file"))
													{
														// Update file.
														downloadStatusInfoReadWrite("D", strGuid, "");
													}
												}
											}

											if (lPhysicalPath.get(idx) instanceof InputStream)
											{
												is = (InputStream) lPhysicalPath.get(idx);
												fin = new BufferedInputStream(is);
											}
											else if ((new File(lPhysicalPath.get(idx).toString())).exists())
											{
												String filePath = lPhysicalPath.get(idx).toString();

												fis = new FileInputStream(filePath);
												fin = new BufferedInputStream(fis);
											}

											int read = 0;

											while ( (read = fin.read(bBuffer)) != -1)
											{
												zipOutputStream.write(bBuffer, 0, read);

												if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
												{
													// read한 byte 만큼 총 전달 크기를 더합니다.
													lDownloadSize = lDownloadSize + read;

													if(strGuid != null && !strGuid.equals("")) {
														if (sDownloadStatusSave.equals("session"))
														{
															if(application == null) {
																HttpSession session = request.getSession(true);
																if(session == null) {
																	ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
																	new Exception("error : Session is null");
																} else {
																	session.removeAttribute(strGuid);
																	session.setAttribute(strGuid, totalFileSize + "|" + lDownloadSize);
																}
															} else {
																application.setAttribute(strGuid, totalFileSize + "|" + lDownloadSize);
															}
														}
														else if(sDownloadStatusSave.equals("file"))
														{
															// Update file.
															downloadStatusInfoReadWrite("W", strGuid, totalFileSize + "|" + lDownloadSize);
														}
													}
												}
											}
										}
										catch (Exception ex)
										{
											bCatchFlag = true;

											if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
											{
												if(strGuid != null && !strGuid.equals("")) {
													if (sDownloadStatusSave.equals("session"))
													{
														if(application == null) {
															HttpSession session = request.getSession(true);
															if(session == null) {
																ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
																new Exception("error : Session is null");
															} else {
																session.removeAttribute(strGuid);
																session.setAttribute(strGuid, "C|" + totalFileSize);
															}
														} else {
															application.setAttribute(strGuid, "C|" + totalFileSize);
														}
													}
													else if(sDownloadStatusSave.equals("file"))
													{
														// Update file.
														downloadStatusInfoReadWrite("W", strGuid, "C|" + totalFileSize);
													}
												}
											}
										}
										finally
										{
											if (is != null) is.close();

											if (fis != null) fis.close();

											if (fin != null) fin.close();

											zipOutputStream.closeEntry();
										}
									}
								}
							}

							// finish writes the end of the zip structure and close closes the
							// response output stream. Nothing else can be added to the body after
							// this point.
							zipOutputStream.finish();
							zipOutputStream.close();

							if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
							{
								// "E|" plus the total is stored only when no entry failed during
								// copying.
								if (bCatchFlag == false)
								{
									if(strGuid != null && !strGuid.equals("")) {
										if (sDownloadStatusSave.equals("session"))
										{
											if(application == null) {
												HttpSession session = request.getSession(true);
												if(session == null) {
													ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
													new Exception("error : Session is null");
												} else {
													session.removeAttribute(strGuid);
													session.setAttribute(strGuid, "E|" + totalFileSize);
												}
											} else {
												application.setAttribute(strGuid, "E|" + totalFileSize);
											}
										}
										else if(sDownloadStatusSave.equals("file"))
										{
											// Update file.
											downloadStatusInfoReadWrite("W", strGuid, "E|" + totalFileSize);
										}
									}
								}
							}

							// 다운로드 완료 이벤트 처리를 합니다.
							if (event != null)
							{
								try
								{
									// The complete events receive the arrays made before duplicate
									// renaming. They see the names as returned by the
									// before-initialize event, not the renamed entry names written
									// into the archive.
									event.OpenDownloadCompleteEventExec(request, response, aryPhysicalPath, aryFileOrgName, aryCustomValue);
								}
								catch (Exception ex)
								{
									ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)Event Exception : " + ex.toString(), event);
									if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
									{
										if(strGuid != null && !strGuid.equals("")) {
											if (sDownloadStatusSave.equals("session"))
											{
												if(application == null) {
													HttpSession session = request.getSession(true);
													if(session == null) {
														ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
														new Exception("error : Session is null");
													} else {
														session.removeAttribute(strGuid);
														session.setAttribute(strGuid, "F|");
													}
												} else {
													application.setAttribute(strGuid, "F|");
												}
											}
											else if(sDownloadStatusSave.equals("file"))
											{
												// Update file.
												downloadStatusInfoReadWrite("W", strGuid, "F|");
											}
										}
									}
									// The archive has already been sent at this point. The "F|"
									// status and this failure message therefore follow a full
									// transfer of the body.
									sResultValue = "error|100|" + (bServerErrorMessageFlag == true ? "OpenDownloadCompleteEvent Exception : " + ex.getMessage() : "");
									sResultValue = Base.getResponseString(sResultValue, this.strResponseStringMode);

									return getResultMessage("[FAIL]" + sResultValue, ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)));
								}

								try
								{
									// Process downloading complete transfer event of EVENT.
									UploadEventEntity parameterEntity = new UploadEventEntity();
									parameterEntity.setRequest(request);
									parameterEntity.setResponse(response);
									parameterEntity.setDownloadFilePath(aryPhysicalPath);
									parameterEntity.setDownloadFileName(aryFileOrgName);
									parameterEntity.setDownloadCustomValue(aryCustomValue);

									// The Ex complete event runs only after the first complete
									// event returned without throwing. It gets a fresh entity
									// holding the same arrays and custom values.
									event.OpenDownloadCompleteEventExExec(parameterEntity);
								}
								catch (Exception ex)
								{
									ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)Event Exception : " + ex.toString(), event);

									if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
									{
										if(strGuid != null && !strGuid.equals("")) {
											if (sDownloadStatusSave.equals("session"))
											{
												if(application == null) {
													HttpSession session = request.getSession(true);
													if(session == null) {
														ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
														new Exception("error : Session is null");
													} else {
														session.removeAttribute(strGuid);
														session.setAttribute(strGuid, "F|");
													}
												} else {
													application.setAttribute(strGuid, "F|");
												}
											}
											else if(sDownloadStatusSave.equals("file"))
											{
												// Update file.
												downloadStatusInfoReadWrite("W", strGuid, "F|");
											}
										}
									}

									sResultValue = "error|100|" + (bServerErrorMessageFlag == true ? "OpenDownloadCompleteEvent Exception : " + ex.getMessage() : "");
									sResultValue = Base.getResponseString(sResultValue, this.strResponseStringMode);

									// Return a custom error message.
									return getResultMessage("[FAIL]" + sResultValue, ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)));
								}
							}
						}
						else
						{
							// Reached when the before-initialize event set a custom error. Nothing
							// has been sent yet, and the event's code, plus its message when
							// bServerErrorMessageFlag is set, forms the reply.
							if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
							{
								if(strGuid != null && !strGuid.equals("")) {
									if (sDownloadStatusSave.equals("session"))
									{
										if(application == null) {
											HttpSession session = request.getSession(true);
											if(session == null) {
												ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
												new Exception("error : Session is null");
											} else {
												session.removeAttribute(strGuid);
												session.setAttribute(strGuid, "F|");
											}
										} else {
											application.setAttribute(strGuid, "F|");
										}
									}
									else if(sDownloadStatusSave.equals("file"))
									{
										// Update file.
										downloadStatusInfoReadWrite("W", strGuid, "F|");
									}
								}
							}
							// Return a custom error message.
							sResultValue = "error|" + customError.getErrorCode() + "|" + (bServerErrorMessageFlag == true ? customError.getErrorMessage() : "");

							ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)Custom Error : " + sResultValue, event);

							sResultValue = Base.getResponseString(sResultValue, this.strResponseStringMode);

							return getResultMessage("[FAIL]" + sResultValue, ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)));
						}
					}
					else
					{
						if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
						{
							if(strGuid != null && !strGuid.equals("")) {
								if (sDownloadStatusSave.equals("session"))
								{
									if(application == null) {
										HttpSession session = request.getSession(true);
										if(session == null) {
											ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
											new Exception("error : Session is null");
										} else {
											session.removeAttribute(strGuid);
											session.setAttribute(strGuid, "F|");
										}
									} else {
										application.setAttribute(strGuid, "F|");
									}
								}
								else if(sDownloadStatusSave.equals("file"))
								{
									// Update file.
									downloadStatusInfoReadWrite("W", strGuid, "F|");
								}
							}
						}
						ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)Not found file on server", event);

						return getResultMessage("[FAIL]" + Base.getResponseString("error|010|" + (bServerErrorMessageFlag == true ? "Not found file on server" : ""), this.strResponseStringMode), ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)));
					}
				}
			}
			else
			{
				// A null download list in custom mode is reported as an invalid parameter, code
				// 009.
				if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
				{
					if(strGuid != null && !strGuid.equals("")) {
						if (sDownloadStatusSave.equals("session"))
						{
							if(application == null) {
								HttpSession session = request.getSession(true);
								if(session == null) {
									ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
									new Exception("error : Session is null");
								} else {
									session.removeAttribute(strGuid);
									session.setAttribute(strGuid, "F|");
								}
							} else {
								application.setAttribute(strGuid, "F|");
							}
						}
						else if(sDownloadStatusSave.equals("file"))
						{
							// Update file.
							downloadStatusInfoReadWrite("W", strGuid, "F|");
						}
					}
				}
				ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)Invalid parameter --- Files Virtual Path : null", event);

				return getResultMessage("[FAIL]" + Base.getResponseString("error|009|" + (bServerErrorMessageFlag == true ? "Invalid parameter" : ""), this.strResponseStringMode), ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)));
			}
		}
		else
		{
			/*----------------------------------------------------------------------------------------------------------------------------
			  (Virtual Path Download)
			  ---------------------------------------------------------------------------------------------------------------------------*/
			String[] testVirtualPath = GetRequestValue("fileVirtualPath");

			// Virtual-path mode needs at least one fileVirtualPath value. Without one, the branch
			// at the end of the method reports error 009.
			if (testVirtualPath != null && testVirtualPath.length > 0)
			{
				// Unlike custom mode, "R|" is written here before any entry is validated. Any
				// later failure overwrites it with "F|".
				if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
				{
					if(strGuid != null && !strGuid.equals("")) {
						if (sDownloadStatusSave.equals("session"))
						{
							if(application == null) {
								HttpSession session = request.getSession(true);
								if(session == null) {
									ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
									new Exception("error : Session is null");
								} else {
									session.removeAttribute(strGuid);
									session.setAttribute(strGuid, "R|");
								}
							} else {
								application.setAttribute(strGuid, "R|");
							}
						}
						else if(sDownloadStatusSave.equals("file"))
						{
							// Update file.
							downloadStatusInfoReadWrite("W", strGuid, "R|");
						}
					}
				}

				// Parse file path parameter.
				String[] aFileVirtualPath = GetRequestValue("fileVirtualPath");
				String[] aFileOrgName = GetRequestValue("fileOrgName");

				// The decoding loop runs over the virtual paths, so fileOrgName must have at least
				// as many values. The parameter map must hold a mode entry here as well.
				if (this.parameter.get("mode").equals("normal") == true){	// normal mode.
					for (int idx = 0; idx < aFileVirtualPath.length; idx++){
						aFileVirtualPath[idx] = URLDecoder.decode(aFileVirtualPath[idx], "UTF-8");
						aFileOrgName[idx] = URLDecoder.decode(aFileOrgName[idx], "UTF-8");
					}
				}

				// Custom values.
				String[] aryCustomValue = GetRequestValue("customValue");

				// Process downloading of EVENT.
				Dext5CustomError customError = null;
				// Without an event these stay null. An event may supply extra HTTP request headers
				// for external files, ready streams that replace all path lookups, and their sizes
				// as decimal strings, one per index.
				HashMap hmAddHttpHeader = null;
				InputStream arrDownloadFileStream[] = null;	// Download File Stream
				String arrDownloadFileSize[] = null;	// Download File Size
				if (event != null)
				{
					try
					{
						//System exec event (Open Download File Pathchange event).
						UploadEventEntity parameterEntity = new UploadEventEntity();
						parameterEntity.setRequest(request);
						parameterEntity.setResponse(response);
						parameterEntity.setDownloadFilePath(aFileVirtualPath);
						parameterEntity.setDownloadFileName(aFileOrgName);
						parameterEntity.setDownloadCustomValue(aryCustomValue);

						// The path-change event can rewrite only the paths. Names on the entity
						// are not read back at this stage, so the client's names are kept.
						event.OpenDownloadPathChangeEventExExec(parameterEntity);

						aFileVirtualPath = parameterEntity.getDownloadFilePath();

						customError = parameterEntity.getCustomError();
						hmAddHttpHeader = parameterEntity.getAddHttpHeader();
						arrDownloadFileStream = parameterEntity.getDownloadFileStream();
						arrDownloadFileSize = parameterEntity.getDownloadFileSize();
					}
					catch (Exception ex)
					{
						ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)Event Exception : " + ex.toString(), event);
						if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
						{
							if(strGuid != null && !strGuid.equals("")) {
								if (sDownloadStatusSave.equals("session"))
								{
									if(application == null) {
										HttpSession session = request.getSession(true);
										if(session == null) {
											ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
											new Exception("error : Session is null");
										} else {
											session.removeAttribute(strGuid);
											session.setAttribute(strGuid, "F|");
										}
									} else {
										application.setAttribute(strGuid, "F|");
									}
								}
								else if(sDownloadStatusSave.equals("file"))
								{
									// Update file.
									downloadStatusInfoReadWrite("W", strGuid, "F|");
								}
							}
						}

						sResultValue = "error|100|" + (bServerErrorMessageFlag == true ? "OpenDownloadPathChangeEvent Exception : " + ex.getMessage() : "");
						sResultValue = Base.getResponseString(sResultValue, this.strResponseStringMode);

						// Return a custom error message.
						return getResultMessage("[FAIL]" + sResultValue, ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)));
					}
				}

				// A custom error from the path-change event stops the request before any file
				// lookup or validation.
				if (customError != null)
				{
					if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
					{
						if(strGuid != null && !strGuid.equals("")) {
							if (sDownloadStatusSave.equals("session"))
							{
								if(application == null) {
									HttpSession session = request.getSession(true);
									if(session == null) {
										ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
										new Exception("error : Session is null");
									} else {
										session.removeAttribute(strGuid);
										session.setAttribute(strGuid, "F|");
									}
								} else {
									application.setAttribute(strGuid, "F|");
								}
							}
							else if(sDownloadStatusSave.equals("file"))
							{
								// Update file.
								downloadStatusInfoReadWrite("W", strGuid, "F|");
							}
						}
					}
					// Return a custom error message.
					sResultValue = "error|" + customError.getErrorCode() + "|" + (bServerErrorMessageFlag == true ? customError.getErrorMessage() : "");

					ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)Custom Error : " + sResultValue, event);

					sResultValue = Base.getResponseString(sResultValue, this.strResponseStringMode);

					return getResultMessage("[FAIL]" + sResultValue, ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)));
				}

				List lPhysicalPath = new ArrayList();
				List lFileOrgName = new ArrayList();

				// 다운로드 처리를 위한 파일 경로 정보
				String sFilePath = "";

				// Scheme, server name and port of the current request form the domain used for
				// scheme-less external paths and for the URL allow check.
				String sScheme = request.getScheme();
				String sServerName = request.getServerName();
				String sServerPort = Integer.toString(request.getServerPort());

				// build domain
				String strDomain = sScheme + "://" + sServerName;
				if (sServerPort.equals("") == false && sServerPort.equals("80") == false)
					strDomain += ":" + sServerPort;

				ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO", "(CMD-mdr)strDomain : " + strDomain, event);

				for (int idx = 0; idx < aFileVirtualPath.length; idx++)
				{
					strCheckFilePath = "";

					// When the event supplied streams, every index takes the stream at the same
					// index and skips all lookups, so the stream array must be at least as long as
					// the path list. Those entries are then checked by their supplied names.
					if (arrDownloadFileStream != null)
					{
						lPhysicalPath.add(arrDownloadFileStream[idx]);
						lFileOrgName.add(aFileOrgName[idx]);
					}
					else
					{
						sFilePath = aFileVirtualPath[idx];

						// Lookups are tried in order: root path plus virtual path, the virtual
						// path as a physical path, the web application real path, then an external
						// URL. The first one that finds the file wins.
						if (sFilePath != null && sFilePath.equals("") == false)
						{
							ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO", "(CMD-mdr)sFilePath : " + sFilePath, event);
							ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO", "(CMD-mdr-physicalpath)Check start", event);

							// Is target file exist by physical path
							if (bNtlmUse &&
								this.sDownloadRootPath != null && (this.sDownloadRootPath.equals("") == false) &&
								sFilePath.startsWith("http") == false &&
								(new SmbFile(this.sDownloadRootPath + sFilePath, ntlmAuth)).exists() == true)
							{
								ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO", "(CMD-mdr-physicalpath)sFilePath(After) : " + this.sDownloadRootPath + sFilePath, event);
								// The root path is joined without a separator, so "/data" and
								// "/a.txt" give "/data/a.txt". SMB lookups skip values that start
								// with "http".
								lPhysicalPath.add(this.sDownloadRootPath + sFilePath);
								lFileOrgName.add(aFileOrgName[idx]);
								strCheckFilePath = this.sDownloadRootPath + sFilePath;
							}
							else if (bNtlmUse == false &&
								this.sDownloadRootPath != null && (this.sDownloadRootPath.equals("") == false) &&
								(new File(this.sDownloadRootPath + sFilePath)).exists() == true)
							{
								ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO", "(CMD-mdr-physicalpath)sFilePath(After) : " + this.sDownloadRootPath + sFilePath, event);
								lPhysicalPath.add(this.sDownloadRootPath + sFilePath);
								lFileOrgName.add(aFileOrgName[idx]);
								strCheckFilePath = this.sDownloadRootPath + sFilePath;
							}
							else if (bNtlmUse &&
								sFilePath.startsWith("http") == false &&
								(new SmbFile(sFilePath, ntlmAuth)).exists() == true)
							{
								ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO", "(CMD-mdr-physicalpath)sFilePath(After) : " + sFilePath, event);
								lPhysicalPath.add(sFilePath);
								lFileOrgName.add(aFileOrgName[idx]);
								strCheckFilePath = sFilePath;
							}
							else if (bNtlmUse == false &&
								(new File(sFilePath)).exists() == true)
							{
								ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO", "(CMD-mdr-physicalpath)sFilePath(After) : " + sFilePath, event);
								lPhysicalPath.add(sFilePath);
								lFileOrgName.add(aFileOrgName[idx]);
								strCheckFilePath = sFilePath;
							}
							else
							{
								// Reached when neither physical form exists. The value is next
								// treated as a URL or web path inside this application.
								ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO", "(CMD-mdr-physicalpath)Not found file of physicalpath on server", event);
								ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO", "(CMD-mdr-virtualpath)Check start", event);
								ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO", "(CMD-mdr-virtualpath)sFilePath(After) : " + sFilePath, event);

								// Is target file exist by virtual path
								String strFilePath = sFilePath.replaceFirst("http://", "");

								strFilePath = strFilePath.replaceFirst("https://", "");

								if (strFilePath.indexOf("/") > -1)
									strFilePath = strFilePath.substring(strFilePath.indexOf("/"));

								// Is target file exist by context path
								String sMakeContextpath = "";

								// The context path is normalized to one leading slash and no
								// trailing slash, so "DEXT5/" becomes "/DEXT5". Its first
								// occurrence is then removed with replaceFirst, which reads it as
								// a regex, so "/DEXT5/files/a.txt" becomes "/files/a.txt".
								if (this.sContextPath.equals("") == false)
								{
									ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO", "(CMD-mdr-virtualpath)sFilePath(Context Path-Y-Pre) : " + strFilePath, event);

									// make contextpath setting
									if (sContextPath.indexOf("/") == 0){
										sMakeContextpath = sContextPath;
									} else {
										sMakeContextpath = "/" + sContextPath;
									}

									if ((sContextPath.lastIndexOf("/") == sContextPath.length() - 1))
									{
										sMakeContextpath = sMakeContextpath.substring(0, sMakeContextpath.length() - 1);
									}
									// match context path
									strFilePath = strFilePath.replaceFirst(sMakeContextpath, "");

									ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO", "(CMD-mdr-virtualpath)sFilePath(Context Path-Y-After) : " + strFilePath, event);
								}
								else
								{
									ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO", "(CMD-mdr-virtualpath)sFilePath(After) : " + strFilePath, event);
								}

								// getRealPath maps the remaining web path, with the root path in
								// front when one is set, to a file system path. It can return
								// null, which the existence test below treats as not found.
								if (this.sDownloadRootPath != null && (this.sDownloadRootPath.equals("") == false))
									strFilePath = request.getSession().getServletContext().getRealPath(this.sDownloadRootPath + strFilePath);
								else
									strFilePath = request.getSession().getServletContext().getRealPath(strFilePath);

								ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO", "(CMD-mdr-virtualpath)sFilePath(Final) : " + strFilePath, event);

								// A real path found here is validated like any other physical
								// path, because strCheckFilePath is set to it.
								if (strFilePath != null && (new File(strFilePath)).exists() == true)
								{
									// added target file
									lPhysicalPath.add(strFilePath);
									lFileOrgName.add(aFileOrgName[idx]);
									sFilePath = strFilePath;
									strCheckFilePath = strFilePath;
								}
								else
								{
									// The local lookups are exhausted here. sFilePath still holds
									// the value as received or as changed by the path-change
									// event, not the stripped web path.
									ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO", "(CMD-mdr-virtualpath)Not found file of virtualpath on server", event);

									// 외부 다운로드 기능을 사용하는 경우
									if (bUseExternalDownload)
									{
										ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO", "(CMD-mdr-outsidepath)Check start", event);
										ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO", "(CMD-mdr-outsidepath)sFilePath(Before) : " + sFilePath, event);

										// 스킴이 없는 경로는 현재 도메인을 붙여 외부 URL로 만듭니다.
										if (sFilePath.indexOf("http://") == -1 && sFilePath.indexOf("https://") == -1 && sFilePath.indexOf("/") != -1)
										{
											sFilePath = strDomain + sFilePath.substring(sFilePath.indexOf("/"));
										}

										// Only http and https URLs reach the allow-list check.
										// allowExternalDownloadUrlCheck returns "" to continue, or
										// a finished error response that is returned as it is.
										if (sFilePath.indexOf("http://") > -1 || sFilePath.indexOf("https://") > -1)
										{
											// 도메인 검증
											String strResult = allowExternalDownloadUrlCheck(this.arrAllowExternalDownloadUrl, sFilePath, strDomain, ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)), bServerErrorMessageFlag, true, this.strResponseStringMode);

											if (strResult.equals("") == false)
											{
												ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr-outsidepath)Error : It is not a downloadable / openable url. - FilePath : " + sFilePath, event);

												if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
												{
													if(strGuid != null && !strGuid.equals("")) {
														if (sDownloadStatusSave.equals("session"))
														{
															if(application == null) {
																HttpSession session = request.getSession(true);
																if(session == null) {
																	ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
																	new Exception("error : Session is null");
																} else {
																	session.removeAttribute(strGuid);
																	session.setAttribute(strGuid, "F|");
																}
															} else {
																application.setAttribute(strGuid, "F|");
															}
														}
														else if(sDownloadStatusSave.equals("file"))
														{
															// Update file.
															downloadStatusInfoReadWrite("W", strGuid, "F|");
														}
													}
												}
												// Error : It is not a download / open URL.
												return strResult;
											}

											// CheckExternalWebFile gets the extra headers and the
											// cookie flag. An empty result is handled below as a
											// missing file, and any other result becomes the entry
											// path.
											sFilePath = CheckExternalWebFile(sFilePath, hmAddHttpHeader, this.bExternalFileBasicCookieSetting);
										}
										else
										{
											sFilePath = "";
										}
									}
									else
									{
										sFilePath = "";
									}
									ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO", "(CMD-mdr-outsidepath)sFilePath(After) : " + sFilePath, event);

									// Unresolved entries follow the same missing-file rule as
									// custom mode: error 010, unless bZipFailFileAllow keeps them
									// as placeholders.
									if (sFilePath.equals(""))
									{
										if (this.bZipFailFileAllow == false)
										{
											if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
											{
												if(strGuid != null && !strGuid.equals("")) {
													if (sDownloadStatusSave.equals("session"))
													{
														if(application == null) {
															HttpSession session = request.getSession(true);
															if(session == null) {
																ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
																new Exception("error : Session is null");
															} else {
																session.removeAttribute(strGuid);
																session.setAttribute(strGuid, "F|");
															}
														} else {
															application.setAttribute(strGuid, "F|");
														}
													}
													else if(sDownloadStatusSave.equals("file"))
													{
														// Update file.
														downloadStatusInfoReadWrite("W", strGuid, "F|");
													}
												}
											}
											ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)Not found file on server - DownloadFilePath : " + strFilePath + ", DownloadOriginalFileName : " + aFileOrgName[idx], event);
											return getResultMessage("[FAIL]" + Base.getResponseString("error|010|" + (bServerErrorMessageFlag == true ? "Not found file on server" : ""), this.strResponseStringMode), ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)));
										}

										lPhysicalPath.add("");
										lFileOrgName.add(aFileOrgName[idx]);
									}
									else
									{
										// External entries are stored as URL strings and leave
										// strCheckFilePath empty, so they are checked by their
										// download names. The size and packing loops recognize
										// them by an "http" prefix in any letter case.
										lPhysicalPath.add(sFilePath);
										lFileOrgName.add(aFileOrgName[idx]);
									}
								}
							}
						}
						else
						{
							// An empty or null virtual path value is treated like one that could
							// not be resolved.
							if (this.bZipFailFileAllow == false)
							{
								if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
								{
									if(strGuid != null && !strGuid.equals("")) {
										if (sDownloadStatusSave.equals("session"))
										{
											if(application == null) {
												HttpSession session = request.getSession(true);
												if(session == null) {
													ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
													new Exception("error : Session is null");
												} else {
													session.removeAttribute(strGuid);
													session.setAttribute(strGuid, "F|");
												}
											} else {
												application.setAttribute(strGuid, "F|");
											}
										}
										else if(sDownloadStatusSave.equals("file"))
										{
											// Update file.
											downloadStatusInfoReadWrite("W", strGuid, "F|");
										}
									}
								}
								ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)Not found file on server - DownloadFilePath : " + sFilePath + ", DownloadOriginalFileName : " + aFileOrgName[idx], event);
								return getResultMessage("[FAIL]" + Base.getResponseString("error|010|" + (bServerErrorMessageFlag == true ? "Not found file on server" : ""), this.strResponseStringMode), ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)));
							}

							lPhysicalPath.add("");
							lFileOrgName.add(aFileOrgName[idx]);
						}
					}

					// The same check order and codes as in custom mode, applied to the resolved
					// SMB, local or real path.
					if (strCheckFilePath.equals("") == false)
					{
						if( checkFilePath(checkFilePathPattern, strCheckFilePath) )
						{
							ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)The file path contains a null byte attack string - CheckFilePath : " + strCheckFilePath, event);

							if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
							{
								if(strGuid != null && !strGuid.equals("")) {
									if (sDownloadStatusSave.equals("session"))
									{
										if(application == null) {
											HttpSession session = request.getSession(true);
											if(session == null) {
												ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
												new Exception("error : Session is null");
											} else {
												session.removeAttribute(strGuid);
												session.setAttribute(strGuid, "F|");
											}
										} else {
											application.setAttribute(strGuid, "F|");
										}
									}
									else if(sDownloadStatusSave.equals("file"))
									{
										// Update file.
										downloadStatusInfoReadWrite("W", strGuid, "F|");
									}
								}
							}
							return getResultMessage("[FAIL]" + Base.getResponseString("error|031|" + (bServerErrorMessageFlag == true ? "The file path contains a null byte attack string" : ""), this.strResponseStringMode), ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)));
						}

						if (CheckFileExtensionEx(sFileWhiteList, sFileBlackList, strCheckFilePath, checkFileExtensionPattern) == false)
						{
							if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
							{
								if(strGuid != null && !strGuid.equals("")) {
									if (sDownloadStatusSave.equals("session"))
									{
										if(application == null) {
											HttpSession session = request.getSession(true);
											if(session == null) {
												ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
												new Exception("error : Session is null");
											} else {
												session.removeAttribute(strGuid);
												session.setAttribute(strGuid, "F|");
											}
										} else {
											application.setAttribute(strGuid, "F|");
										}
									}
									else if(sDownloadStatusSave.equals("file"))
									{
										// Update file.
										downloadStatusInfoReadWrite("W", strGuid, "F|");
									}
								}
							}
							ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)Not allowed file extension - CheckFilePath : " + strCheckFilePath, event);
							// 파일 확장자를 검증하여 화이트 리스트(white list)에 없거나 블랙 리스트(black list)에 있으면 에러 처리를 합니다.
							return getResultMessage("[FAIL]" + Base.getResponseString("error|012|" + (bServerErrorMessageFlag == true ? "Not allowed file extension" : ""), this.strResponseStringMode), ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)));
						}

						// Get a filename.
						String strFileName = "";
						if (bNtlmUse)
							strFileName = (new SmbFile(strCheckFilePath, ntlmAuth)).getName();
						else
							strFileName = (new File(strCheckFilePath)).getName();

						if (CheckBlackWord(sFileBlackWordList, strFileName))
						{
							if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
							{
								if(strGuid != null && !strGuid.equals("")) {
									if (sDownloadStatusSave.equals("session"))
									{
										if(application == null) {
											HttpSession session = request.getSession(true);
											if(session == null) {
												ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
												new Exception("error : Session is null");
											} else {
												session.removeAttribute(strGuid);
												session.setAttribute(strGuid, "F|");
											}
										} else {
											application.setAttribute(strGuid, "F|");
										}
									}
									else if(sDownloadStatusSave.equals("file"))
									{
										// Update file.
										downloadStatusInfoReadWrite("W", strGuid, "F|");
									}
								}
							}
							ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)There does not allow the string included in the file name - FileName : " + strFileName, event);
							return getResultMessage("[FAIL]" + Base.getResponseString("error|018|" + (bServerErrorMessageFlag == true ? "There does not allow the string included in the file name" : ""), this.strResponseStringMode), ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)));
						}

						if (arrAllowDownloadDirectoryPath != null)
						{
							// Check allow download directory path.
							String strResult = allowDirectoryPathCheck(arrAllowDownloadDirectoryPath, strCheckFilePath, ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)), bServerErrorMessageFlag, "D", true, this.strResponseStringMode);
							if (strResult.equals("") == false)
							{
								ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)Error : It is not a downloadable / openable path. - CheckFilePath : " + strCheckFilePath, event);

								if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
								{
									if(strGuid != null && !strGuid.equals("")) {
										if (sDownloadStatusSave.equals("session"))
										{
											if(application == null) {
												HttpSession session = request.getSession(true);
												if(session == null) {
													ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
													new Exception("error : Session is null");
												} else {
													session.removeAttribute(strGuid);
													session.setAttribute(strGuid, "F|");
												}
											} else {
												application.setAttribute(strGuid, "F|");
											}
										}
										else if(sDownloadStatusSave.equals("file"))
										{
											// Update file.
											downloadStatusInfoReadWrite("W", strGuid, "F|");
										}
									}
								}
								// 다운로드 가능한 경로가 아닙니다.
								return strResult;
							}
						}
					}
					else
					{
						// 파일 확장자를 검증합니다.
						if (CheckFileExtensionEx(sFileWhiteList, sFileBlackList, aFileOrgName[idx], checkFileExtensionPattern) == false)
						{
							if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
							{
								if(strGuid != null && !strGuid.equals("")) {
									if (sDownloadStatusSave.equals("session"))
									{
										if(application == null) {
											HttpSession session = request.getSession(true);
											if(session == null) {
												ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
												new Exception("error : Session is null");
											} else {
												session.removeAttribute(strGuid);
												session.setAttribute(strGuid, "F|");
											}
										} else {
											application.setAttribute(strGuid, "F|");
										}
									}
									else if(sDownloadStatusSave.equals("file"))
									{
										// Update file.
										downloadStatusInfoReadWrite("W", strGuid, "F|");
									}
								}
							}
							ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)Not allowed file extension - FileOriginalName : " + aFileOrgName[idx], event);
							return getResultMessage("[FAIL]" + Base.getResponseString("error|012|" + (bServerErrorMessageFlag == true ? "Not allowed file extension" : ""), this.strResponseStringMode), ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)));
						}

						// 사용자 파일명에 체크 블랙 워드(BlackWord) 단어가 포함된 경우 허용을 안해줍니다.
						if (CheckBlackWord(sFileBlackWordList, aFileOrgName[idx]))
						{
							if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
							{
								if(strGuid != null && !strGuid.equals("")) {
									if (sDownloadStatusSave.equals("session"))
									{
										if(application == null) {
											HttpSession session = request.getSession(true);
											if(session == null) {
												ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
												new Exception("error : Session is null");
											} else {
												session.removeAttribute(strGuid);
												session.setAttribute(strGuid, "F|");
											}
										} else {
											application.setAttribute(strGuid, "F|");
										}
									}
									else if(sDownloadStatusSave.equals("file"))
									{
										// Update file.
										downloadStatusInfoReadWrite("W", strGuid, "F|");
									}
								}
							}
							ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)There does not allow the string included in the file name - FileOriginalName : " + aFileOrgName[idx], event);
							return getResultMessage("[FAIL]" + Base.getResponseString("error|018|" + (bServerErrorMessageFlag == true ? "There does not allow the string included in the file name" : ""), this.strResponseStringMode), ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)));
						}
					}
				}

				if (sResultValue == null || sResultValue.equals(""))
				{
					if (lPhysicalPath.size() > 0)
					{
						// Without an event, paths and names are used as collected and no
						// before-initialize step runs. With supplied streams, every path slot is
						// sent to the event as "", since no path is known for them.
						if (event != null)
						{
							int iPhysicalPathSize = 0;
							String[] aryPhysicalPath = null;

							if (arrDownloadFileStream != null)
							{
								iPhysicalPathSize = arrDownloadFileStream.length;
								aryPhysicalPath = new String[iPhysicalPathSize];
								for (int i = 0; i < iPhysicalPathSize; i++)
									aryPhysicalPath[i] = "";
							}
							else
							{
								iPhysicalPathSize = lPhysicalPath.size();
								aryPhysicalPath = new String[iPhysicalPathSize];
								for (int i = 0; i < iPhysicalPathSize; i++)
									aryPhysicalPath[i] = lPhysicalPath.get(i).toString();
							}

							int iFileOrgNameSize = lFileOrgName.size();
							String[] aryFileOrgName = new String[iFileOrgNameSize];
							for (int i = 0; i < iFileOrgNameSize; i++)
								aryFileOrgName[i] = lFileOrgName.get(i).toString();

							try
							{
								//System exec event (Open download initialize event).
								UploadEventEntity parameterEntity = new UploadEventEntity();
								parameterEntity.setRequest(request);
								parameterEntity.setResponse(response);
								parameterEntity.setDownloadFilePath(aryPhysicalPath);
								parameterEntity.setDownloadFileName(aryFileOrgName);
								parameterEntity.setDownloadCustomValue(aryCustomValue);

								event.OpenDownloadBeforeInitializeEventExExec(parameterEntity);

								// Paths returned by the event are applied only when no streams
								// were supplied. Names are taken back from the event in either
								// case.
								if (arrDownloadFileStream == null)
								{
									aryPhysicalPath = parameterEntity.getDownloadFilePath();
									for (int i = 0; i < aryPhysicalPath.length; i++)
										lPhysicalPath.set(i, aryPhysicalPath[i]);
								}

								aryFileOrgName = parameterEntity.getDownloadFileName();
								for (int i = 0; i < aryFileOrgName.length; i++)
									lFileOrgName.set(i, aryFileOrgName[i]);

								customError = parameterEntity.getCustomError();

								// 이벤트에서 지정한 압축 파일 비밀번호를 사용합니다.
								String eventZipFilePassword = parameterEntity.getZipFilePassword();
								if(eventZipFilePassword != null && !eventZipFilePassword.equals("")) {
									sZipFilePassword = eventZipFilePassword;
								}
							}
							catch (Exception ex)
							{
								ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)Event Exception : " + ex.toString(), event);

								if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
								{
									if(strGuid != null && !strGuid.equals("")) {
										if (sDownloadStatusSave.equals("session"))
										{
											if(application == null) {
												HttpSession session = request.getSession(true);
												if(session == null) {
													ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
													new Exception("error : Session is null");
												} else {
													session.removeAttribute(strGuid);
													session.setAttribute(strGuid, "F|");
												}
											} else {
												application.setAttribute(strGuid, "F|");
											}
										}
										else if(sDownloadStatusSave.equals("file"))
										{
											// Update file.
											downloadStatusInfoReadWrite("W", strGuid, "F|");
										}
									}
								}
								sResultValue = "error|100|" + (bServerErrorMessageFlag == true ? "OpenDownloadBeforeInitializeEvent Exception : " + ex.getMessage() : "");
								sResultValue = Base.getResponseString(sResultValue, this.strResponseStringMode);

								return getResultMessage("[FAIL]" + sResultValue, ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)));
							}
						}

						if (customError == null)
						{
							// Renaming follows the same last-to-first rules as in custom mode.
							// Here the complete events later receive the renamed names, because
							// their arrays are rebuilt from the lists.
							int lFileOrgNameLen = lFileOrgName.size();
							// 사용자에 따른 파일명 규칙을 구성할 수 있도록 파일명 규칙 설정 값을 읽어옵니다.
							String sFileNameRuleEx = (String)this.parameter.get("fileNameRuleEx");

							// 동일파일명 존재유무 체크.
							for (int idx = lFileOrgNameLen - 1; idx >= 0; idx--)
							{
								String sTempSubFix = "";

								List copyFileOrgName = new ArrayList();
								copyFileOrgName.addAll(lFileOrgName);
								copyFileOrgName.remove(idx);

								String strlFileOrgName = (String) lFileOrgName.get(idx);

								if(copyFileOrgName.indexOf(strlFileOrgName) > -1)
								{
									// 설정된 규칙에 따라 파일명을 구성합니다.
									if (sFileNameRuleEx != null && ! (sFileNameRuleEx.equals("")))
									{
										int iIndex = strlFileOrgName.lastIndexOf(".");

										String sBaseFilename = "", sExtension = "";

										if(iIndex == -1)
										{
											sBaseFilename = strlFileOrgName;
											sExtension = "";
										}
										else
										{
											sBaseFilename = strlFileOrgName.substring(0, iIndex);
											sExtension = strlFileOrgName.substring(iIndex, strlFileOrgName.length());
										}

										if (sFileNameRuleEx.equals("i"))
										{
											int iTempSubFix = 0;
											while(copyFileOrgName.indexOf(strlFileOrgName) > -1)
											{
												iTempSubFix++;
												sTempSubFix = " (" + iTempSubFix + ")";
												strlFileOrgName = (sBaseFilename + sTempSubFix + sExtension);
											}

											// Update file name list.
											lFileOrgName.set(idx, strlFileOrgName);
										}
										// 규칙 문자열의 "i"를 순번으로 치환합니다.
										else if (sFileNameRuleEx.indexOf("i") > -1)
										{
											int iTempSubFix = 0;
											String _subFix = "";
											while(copyFileOrgName.indexOf(strlFileOrgName) > -1)
											{
												iTempSubFix++;
												_subFix = sFileNameRuleEx.replace("i", Integer.toString(iTempSubFix));
												strlFileOrgName = (sBaseFilename + _subFix + sExtension);
											}
											// Update file name list.
											lFileOrgName.set(idx, strlFileOrgName);
										}
										else
										{
											while(copyFileOrgName.indexOf(strlFileOrgName) > -1)
											{
												sTempSubFix = sTempSubFix + sFileNameRuleEx;
												strlFileOrgName = (sBaseFilename + sTempSubFix + sExtension);
											}

											// Update file name list.
											lFileOrgName.set(idx, strlFileOrgName);
										}
									}
									// 동일한 파일명 존재시 처리
									else
									{
										if (lFileOrgName.get(idx).toString().indexOf("\\") > -1){
											lFileOrgName.set(idx, strlFileOrgName.substring(0, strlFileOrgName.lastIndexOf("\\") + 1) + GenerateUniqueKey() +
															"_" + strlFileOrgName.substring(strlFileOrgName.lastIndexOf("\\") + 1, strlFileOrgName.length()));
										}
										else
										{
											lFileOrgName.set(idx, GenerateUniqueKey() + "_" + strlFileOrgName);
										}
									}
								}
							}

							response.setContentType("charset=UTF-8");

							String strZipFileName = "";

							String pZipFileName = (String)this.parameter.get("downloadZipFileName");

							if (pZipFileName != null && !pZipFileName.equals(""))
								strZipFileName = pZipFileName;
							else
								strZipFileName = this.sZipFileName;

							// Set attached file header.
							String headerFileName = GetHeaderFileName(strZipFileName, this.sDownloadFileNameEncodingToEtcBrowser);

							response.addHeader("Content-Disposition", "attachment; filename=\"" + headerFileName + "\";");

							String sMimeType = "application/zip";

							ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO", "(CMD-mdr)mimiType : " + sMimeType, event);

							// Set MIME type.
							response.setContentType(sMimeType);

							// Set total file size.
							long totalFileSize = 0;

							// Stream sizes differ from custom mode. An event-supplied size is used
							// when present and non-empty, parsed with Long.parseLong, so "1024"
							// adds 1024; otherwise available() is used. A non-numeric size string
							// throws here, before the archive starts.
							for (int idx = 0; idx < lPhysicalPath.size(); idx++)
							{
								if (lPhysicalPath.get(idx) instanceof String && lPhysicalPath.get(idx).toString().equals("")) continue;

								if (lPhysicalPath.get(idx) instanceof InputStream)
								{
									if (arrDownloadFileSize != null && !arrDownloadFileSize[idx].equals(""))
										totalFileSize += Long.parseLong(arrDownloadFileSize[idx]);
									else
										totalFileSize += ((InputStream) lPhysicalPath.get(idx)).available();
								}
								else
								{
									String filePath = lPhysicalPath.get(idx).toString();

									if (filePath.toLowerCase().startsWith("http"))
									{
										// The size probe opens its own connection with the same
										// cookie and extra headers as the later download. Only a
										// 200 response with a known Content-Length adds to the
										// total. A response whose length is unknown, reported as
										// -1, contributes 0.
										URL url = new URL(getUrlEncoding(filePath));

										ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO", "(CMD-mdr)filePath : " + filePath, event);

										HttpURLConnection con = (HttpURLConnection) url.openConnection();

										if (this.bExternalFileBasicCookieSetting)
										{
											String strCookieValue = getCookieValue(request);
											con.addRequestProperty("Cookie", strCookieValue);
										}

										if (hmAddHttpHeader != null)
										{
											Iterator key = hmAddHttpHeader.keySet().iterator();
											while (key.hasNext())
											{
												String strAddHttpHeaderKey = (String) key.next();
												String strAddHttpHeaderValue = (String) hmAddHttpHeader.get(strAddHttpHeaderKey);
												con.addRequestProperty(strAddHttpHeaderKey, strAddHttpHeaderValue);
											}
										}

										if (con.getResponseCode() == HttpURLConnection.HTTP_OK && con.getContentLength() > -1)
											totalFileSize += con.getContentLength();

										// The probe connection is closed here, and the data is
										// requested again by a second connection in the packing
										// loop. Each external file is therefore requested twice.
										con.disconnect();
									}
									else if (bNtlmUse)
									{
										totalFileSize += (new SmbFile(filePath, ntlmAuth)).length();
									}
									else
									{
										totalFileSize += (new File(filePath)).length();
									}
								}
							}

							response.addHeader("X-Raon-Cl", Long.toString(totalFileSize));

							ZipModel zipModel = new ZipModel();
							zipModel.setFileNameCharset("949");

							// Set zip encoding method.
							ZipOutputStream zipOutputStream = new ZipOutputStream(response.getOutputStream(), zipModel);
							ZipParameters parameters = null;

							parameters = new ZipParameters();
							parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
							parameters.setCompressionLevel(0);
							parameters.setSourceExternalStream(true);

							if (sZipFilePassword != null && ! (sZipFilePassword.equals("")))
							{
								parameters.setEncryptFiles(true);
								parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
								parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
								parameters.setPassword(sZipFilePassword);
							}

							long lDownloadSize = 0;

							boolean bCatchFlag = false;

							// Pack files to zip parameter.
							int lPhysicalPathSize = lPhysicalPath.size();
							for (int idx = 0; idx < lPhysicalPathSize; idx++)
							{
								if (lPhysicalPath.get(idx) instanceof String && lPhysicalPath.get(idx).toString().equals(""))
								{
									// 찾을 수 없는 파일은 빈 항목으로 추가합니다.
									String fileName = lFileOrgName.get(idx).toString() + " (Deleted)";
									parameters.setFileNameInZip(fileName);
									zipOutputStream.putNextEntry(new File(fileName), parameters);

									zipOutputStream.closeEntry();
								}
								else
								{
									String fileName = lFileOrgName.get(idx).toString();

									if (fileName.indexOf("\\") > - 1) {
										// 업로드 파일 압축정보에 상대경로 지원(폴더 업로드)
										parameters.setFileNameInZip(fileName.replaceAll("\\\\", "/"));
										zipOutputStream.putNextEntry(new File(fileName.replaceAll("\\\\", "/")), parameters);
									} else {
										parameters.setFileNameInZip(fileName);
										zipOutputStream.putNextEntry(new File(fileName), parameters);
									}

									if (bNtlmUse)
									{
										byte bBuffer[] = new byte[iBufferSize];

										BufferedInputStream fin = null;

										// An entry may be read from an HTTP connection, an SMB
										// stream or a supplied stream. con and fis are closed in
										// finally only when they were opened.
										HttpURLConnection con = null;

										SmbFileInputStream fis = null;
										try
										{
											if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
											{
												if(strGuid != null && !strGuid.equals("")) {
													if (sDownloadStatusSave.equals("session"))
													{
														if(application == null) {
															HttpSession session = request.getSession(true);
															if(session == null) {
																ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
																new Exception("error : Session is null");
																return "";
															} else {
																session.removeAttribute(strGuid);
															}
														} else {
															application.removeAttribute(strGuid);
														}
													}
													else if(sDownloadStatusSave.equals("file"))
													{
														// Update file.
														downloadStatusInfoReadWrite("D", strGuid, "");
													}
												}
											}

											if (lPhysicalPath.get(idx) instanceof InputStream)
											{
												fin = new BufferedInputStream((InputStream) lPhysicalPath.get(idx));
											}
											else
											{
												String filePath = lPhysicalPath.get(idx).toString();

												// Paths starting with "http" in any case are fetched
												// over HTTP after getUrlEncoding is applied to build
												// the URL. Any other path is read through
												// SmbFileInputStream.
												if (filePath.toLowerCase().startsWith("http"))
												{
													String sUrl = filePath;
													URL url = new URL(getUrlEncoding(sUrl));

													ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO", "(CMD-mdr)sUrl : " + sUrl, event);

													con = (HttpURLConnection) url.openConnection();

													if (this.bExternalFileBasicCookieSetting)
													{
														String strCookieValue = getCookieValue(request);
														con.addRequestProperty("Cookie", strCookieValue);
													}

													if (hmAddHttpHeader != null)
													{
														Iterator key = hmAddHttpHeader.keySet().iterator();
														while (key.hasNext())
														{
															String strAddHttpHeaderKey = (String) key.next();
															String strAddHttpHeaderValue = (String) hmAddHttpHeader.get(strAddHttpHeaderKey);
															con.addRequestProperty(strAddHttpHeaderKey, strAddHttpHeaderValue);
														}
													}

													// These are JVM-wide system properties, so setting
													// them affects every thread in the process. They are
													// set to 30000 milliseconds after this connection
													// has already been opened.
													System.setProperty("sun.net.client.defaultConnectTimeout", "30000");
													System.setProperty("sun.net.client.defaultReadTimeout", "30000");

													// getInputStream sends the request. An error status
													// makes it throw, which the catch records as "C|"
													// with the entry left empty.
													fin = new BufferedInputStream(con.getInputStream());
												}
												else
												{
													fis = new SmbFileInputStream(new SmbFile(filePath, ntlmAuth));
													fin = new BufferedInputStream(fis);
												}
											}

											int read = 0;

											while ( (read = fin.read(bBuffer)) != -1)
											{
												zipOutputStream.write(bBuffer, 0, read);

												if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
												{
													// read한 byte 만큼 총 전달 크기를 더합니다.
													lDownloadSize = lDownloadSize + read;

													if(strGuid != null && !strGuid.equals("")) {
														if (sDownloadStatusSave.equals("session"))
														{
															if(application == null) {
																HttpSession session = request.getSession(true);
																if(session == null) {
																	ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
																	new Exception("error : Session is null");
																} else {
																	session.removeAttribute(strGuid);
																	session.setAttribute(strGuid, totalFileSize + "|" + lDownloadSize);
																}
															} else {
																application.setAttribute(strGuid, totalFileSize + "|" + lDownloadSize);
															}
														}
														else if(sDownloadStatusSave.equals("file"))
														{
															// Update file.
															downloadStatusInfoReadWrite("W", strGuid, totalFileSize + "|" + lDownloadSize);
														}
													}
												}
											}
										}
										catch (Exception ex)
										{
											bCatchFlag = true;

											if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
											{
												if(strGuid != null && !strGuid.equals("")) {
													if (sDownloadStatusSave.equals("session"))
													{
														if(application == null) {
															HttpSession session = request.getSession(true);
															if(session == null) {
																ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
																new Exception("error : Session is null");
															} else {
																session.removeAttribute(strGuid);
																session.setAttribute(strGuid, "C|" + totalFileSize);
															}
														} else {
															application.setAttribute(strGuid, "C|" + totalFileSize);
														}
													}
													else if(sDownloadStatusSave.equals("file"))
													{
														// Update file.
														downloadStatusInfoReadWrite("W", strGuid, "C|" + totalFileSize);
													}
												}
											}
										}
										finally
										{
											if (con != null) con.disconnect();

											if (fis != null) fis.close();

											if (fin != null) fin.close();

											zipOutputStream.closeEntry();

											if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
											{
												if (bCatchFlag == false && idx == lPhysicalPathSize - 1)
												{
													if(strGuid != null && !strGuid.equals("")) {
														if (sDownloadStatusSave.equals("session"))
														{
															if(application == null) {
																HttpSession session = request.getSession(true);
																if(session == null) {
																	ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
																	new Exception("error : Session is null");
																} else {
																	session.removeAttribute(strGuid);
																	session.setAttribute(strGuid, "E|" + totalFileSize);
																}
															} else {
																application.setAttribute(strGuid, "E|" + totalFileSize);
															}
														}
														else if(sDownloadStatusSave.equals("file"))
														{
															// Update file.
															downloadStatusInfoReadWrite("W", strGuid, "E|" + totalFileSize);
														}
													}
												}
											}
										}
									}
									else
									{
										// The non-NTLM counterpart reads local paths through
										// FileInputStream and handles URLs and supplied streams
										// the same way.
										byte bBuffer[] = new byte[iBufferSize];

										BufferedInputStream fin = null;

										HttpURLConnection con = null;

										FileInputStream fis = null;

										try
										{
											if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
											{
												if(strGuid != null && !strGuid.equals("")) {
													if (sDownloadStatusSave.equals("session"))
													{
														if(application == null) {
															HttpSession session = request.getSession(true);
															if(session == null) {
																ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
																new Exception("error : Session is null");
																return "";
															} else {
																session.removeAttribute(strGuid);
															}
														} else {
															application.removeAttribute(strGuid);
														}
													}
													else if(sDownloadStatusSave.equals("file"))
													{
														// Update file.
														downloadStatusInfoReadWrite("D", strGuid, "");
													}
												}
											}

											if (lPhysicalPath.get(idx) instanceof InputStream)
											{
												fin = new BufferedInputStream((InputStream) lPhysicalPath.get(idx));
											}
											else
											{
												String filePath = lPhysicalPath.get(idx).toString();

												if (filePath.toLowerCase().startsWith("http"))
												{
													String sUrl = filePath;
													URL url = new URL(getUrlEncoding(sUrl));

													ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO", "(CMD-mdr)sUrl : " + sUrl, event);

													con = (HttpURLConnection) url.openConnection();

													if (this.bExternalFileBasicCookieSetting)
													{
														String strCookieValue = getCookieValue(request);
														con.addRequestProperty("Cookie", strCookieValue);
													}

													if (hmAddHttpHeader != null)
													{
														Iterator key = hmAddHttpHeader.keySet().iterator();
														while (key.hasNext())
														{
															String strAddHttpHeaderKey = (String) key.next();
															String strAddHttpHeaderValue = (String) hmAddHttpHeader.get(strAddHttpHeaderKey);
															con.addRequestProperty(strAddHttpHeaderKey, strAddHttpHeaderValue);
														}
													}

													// The same process-wide timeout properties as in the
													// NTLM branch are set again for each URL entry.
													System.setProperty("sun.net.client.defaultConnectTimeout", "30000");
													System.setProperty("sun.net.client.defaultReadTimeout", "30000");

													fin = new BufferedInputStream(con.getInputStream());
												}
												else
												{
													fis = new FileInputStream(filePath);
													fin = new BufferedInputStream(fis);
												}
											}

											int read = 0;

											while ( (read = fin.read(bBuffer)) != -1)
											{
												zipOutputStream.write(bBuffer, 0, read);

												if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
												{
													// read한 byte 만큼 총 전달 크기를 더합니다.
													lDownloadSize = lDownloadSize + read;

													if(strGuid != null && !strGuid.equals("")) {
														if (sDownloadStatusSave.equals("session"))
														{
															if(application == null) {
																HttpSession session = request.getSession(true);
																if(session == null) {
																	ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
																	new Exception("error : Session is null");
																} else {
																	session.removeAttribute(strGuid);
																	session.setAttribute(strGuid, totalFileSize + "|" + lDownloadSize);
																}
															} else {
																application.setAttribute(strGuid, totalFileSize + "|" + lDownloadSize);
															}
														}
														else if(sDownloadStatusSave.equals("file"))
														{
															// Update file.
															downloadStatusInfoReadWrite("W", strGuid, totalFileSize + "|" + lDownloadSize);
														}
													}
												}
											}
										}
										catch (Exception ex)
										{
											bCatchFlag = true;

											if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
											{
												if(strGuid != null && !strGuid.equals("")) {
													if (sDownloadStatusSave.equals("session"))
													{
														if(application == null) {
															HttpSession session = request.getSession(true);
															if(session == null) {
																ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
																new Exception("error : Session is null");
															} else {
																session.removeAttribute(strGuid);
																session.setAttribute(strGuid, "C|" + totalFileSize);
															}
														} else {
															application.setAttribute(strGuid, "C|" + totalFileSize);
														}
													}
													else if(sDownloadStatusSave.equals("file"))
													{
														// Update file.
														downloadStatusInfoReadWrite("W", strGuid, "C|" + totalFileSize);
													}
												}
											}
										}
										finally
										{
											if (con != null) con.disconnect();

											if (fis != null) fis.close();

											if (fin != null) fin.close();

											zipOutputStream.closeEntry();
										}
									}
								}
							}

							zipOutputStream.finish();
							zipOutputStream.close();

							// Unlike the NTLM branch, the local branch stores "E|" only here, once
							// the whole archive has been finished and closed.
							if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
							{
								if (bCatchFlag == false)
								{
									if(strGuid != null && !strGuid.equals("")) {
										if (sDownloadStatusSave.equals("session"))
										{
											if(application == null) {
												HttpSession session = request.getSession(true);
												if(session == null) {
													ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
													new Exception("error : Session is null");
												} else {
													session.removeAttribute(strGuid);
													session.setAttribute(strGuid, "E|" + totalFileSize);
												}
											} else {
												application.setAttribute(strGuid, "E|" + totalFileSize);
											}
										}
										else if(sDownloadStatusSave.equals("file"))
										{
											// Update file.
											downloadStatusInfoReadWrite("W", strGuid, "E|" + totalFileSize);
										}
									}
								}
							}

							// 다운로드 완료 이벤트 처리를 합니다.
							if (event != null)
							{
								// The complete-event arrays are rebuilt from the final lists. They
								// carry the names after duplicate renaming and any paths from the
								// before-initialize event, with streams shown as "".
								int iPhysicalPathSize = lPhysicalPath.size();
								int iFileOrgNameSize = lFileOrgName.size();
								String[] aryPhysicalPath = new String[iPhysicalPathSize];
								String[] aryFileOrgName = new String[iFileOrgNameSize];

								for (int i = 0; i < iPhysicalPathSize; i++)
									aryPhysicalPath[i] = (lPhysicalPath.get(i) instanceof InputStream) ? "" : lPhysicalPath.get(i).toString();

								for (int i = 0; i < iFileOrgNameSize; i++)
									aryFileOrgName[i] = lFileOrgName.get(i).toString();

								try
								{
									// If this first complete event throws, the Ex variant below is
									// not called, and the request reports error 100 after the
									// archive was already sent.
									event.OpenDownloadCompleteEventExec(request, response, aryPhysicalPath, aryFileOrgName, aryCustomValue);
								}
								catch (Exception ex)
								{
									ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)Event Exception : " + ex.toString(), event);
									if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
									{
										if(strGuid != null && !strGuid.equals("")) {
											if (sDownloadStatusSave.equals("session"))
											{
												if(application == null) {
													HttpSession session = request.getSession(true);
													if(session == null) {
														ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
														new Exception("error : Session is null");
													} else {
														session.removeAttribute(strGuid);
														session.setAttribute(strGuid, "F|");
													}
												} else {
													application.setAttribute(strGuid, "F|");
												}
											}
											else if(sDownloadStatusSave.equals("file"))
											{
												// Update file.
												downloadStatusInfoReadWrite("W", strGuid, "F|");
											}
										}
									}

									sResultValue = "error|100|" + (bServerErrorMessageFlag == true ? "OpenDownloadCompleteEvent Exception : " + ex.getMessage() : "");
									sResultValue = Base.getResponseString(sResultValue, this.strResponseStringMode);

									return getResultMessage("[FAIL]" + sResultValue, ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)));
								}

								try
								{
									// Process downloading complete transfer event of EVENT.
									UploadEventEntity parameterEntity = new UploadEventEntity();
									parameterEntity.setRequest(request);
									parameterEntity.setResponse(response);
									parameterEntity.setDownloadFilePath(aryPhysicalPath);
									parameterEntity.setDownloadFileName(aryFileOrgName);
									parameterEntity.setDownloadCustomValue(aryCustomValue);

									event.OpenDownloadCompleteEventExExec(parameterEntity);
								}
								catch (Exception ex)
								{
									ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)Event Exception : " + ex.toString(), event);

									if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
									{
										if(strGuid != null && !strGuid.equals("")) {
											if (sDownloadStatusSave.equals("session"))
											{
												if(application == null) {
													HttpSession session = request.getSession(true);
													if(session == null) {
														ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
														new Exception("error : Session is null");
													} else {
														session.removeAttribute(strGuid);
														session.setAttribute(strGuid, "F|");
													}
												} else {
													application.setAttribute(strGuid, "F|");
												}
											}
											else if(sDownloadStatusSave.equals("file"))
											{
												// Update file.
												downloadStatusInfoReadWrite("W", strGuid, "F|");
											}
										}
									}

									sResultValue = "error|100|" + (bServerErrorMessageFlag == true ? "OpenDownloadCompleteEvent Exception : " + ex.getMessage() : "");
									sResultValue = Base.getResponseString(sResultValue, this.strResponseStringMode);

									// Return a custom error message.
									return getResultMessage("[FAIL]" + sResultValue, ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)));
								}
							}
						}
						else
						{
							// A custom error from the before-initialize event makes the status
							// "F|", and the event's code forms the reply. No header or body has
							// been sent yet.
							if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
							{
								if(strGuid != null && !strGuid.equals("")) {
									if (sDownloadStatusSave.equals("session"))
									{
										if(application == null) {
											HttpSession session = request.getSession(true);
											if(session == null) {
												ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
												new Exception("error : Session is null");
											} else {
												session.removeAttribute(strGuid);
												session.setAttribute(strGuid, "F|");
											}
										} else {
											application.setAttribute(strGuid, "F|");
										}
									}
									else if(sDownloadStatusSave.equals("file"))
									{
										// Update file.
										downloadStatusInfoReadWrite("W", strGuid, "F|");
									}
								}
							}
							// Return a custom error message.
							sResultValue = "error|" + customError.getErrorCode() + "|" + (bServerErrorMessageFlag == true ? customError.getErrorMessage() : "");

							ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)Custom Error : " + sResultValue, event);

							sResultValue = Base.getResponseString(sResultValue, this.strResponseStringMode);

							return getResultMessage("[FAIL]" + sResultValue, ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)));
						}
					}
					else
					{
						if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
						{
							if(strGuid != null && !strGuid.equals("")) {
								if (sDownloadStatusSave.equals("session"))
								{
									if(application == null) {
										HttpSession session = request.getSession(true);
										if(session == null) {
											ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
											new Exception("error : Session is null");
										} else {
											session.removeAttribute(strGuid);
											session.setAttribute(strGuid, "F|");
										}
									} else {
										application.setAttribute(strGuid, "F|");
									}
								}
								else if(sDownloadStatusSave.equals("file"))
								{
									// Update file.
									downloadStatusInfoReadWrite("W", strGuid, "F|");
								}
							}
						}
						ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)Not found file on server", event);

						return getResultMessage("[FAIL]" + Base.getResponseString("error|010|" + (bServerErrorMessageFlag == true ? "Not found file on server" : ""), this.strResponseStringMode), ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)));
					}
				}
			}
			else
			{
				// No fileVirtualPath value at all: the request is rejected with code 009 and the
				// status is marked "F|".
				if (bIsIEPlugin == false && ( (strDownloadSizeCheck == null) || ( ! (strDownloadSizeCheck.equals("0")) ) ) )
				{
					if(strGuid != null && !strGuid.equals("")) {
						if (sDownloadStatusSave.equals("session"))
						{
							if(application == null) {
								HttpSession session = request.getSession(true);
								if(session == null) {
									ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)error : Session is null", event);
									new Exception("error : Session is null");
								} else {
									session.removeAttribute(strGuid);
									session.setAttribute(strGuid, "F|");
								}
							} else {
								application.setAttribute(strGuid, "F|");
							}
						}
						else if(sDownloadStatusSave.equals("file"))
						{
							// Update file.
							downloadStatusInfoReadWrite("W", strGuid, "F|");
						}
					}
				}
				ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "ERROR", "(CMD-mdr)Invalid parameter --- Files Virtual Path : null", event);

				return getResultMessage("[FAIL]" + Base.getResponseString("error|009|" + (bServerErrorMessageFlag == true ? "Invalid parameter" : ""), this.strResponseStringMode), ((crossDomain != null && crossDomain.length > 0 ) && (crossDomain[0].equals("") != true)));
			}
		}

		// Reached after a full archive followed by successful complete events, or with no event
		// object at all. The empty return tells the caller the response body has already been
		// written.
		ConsoleWriteEx(this.bIsDebugMode, this.strLogType, this.strLogLevel, "INFO", "(CMD-mdr)File download OK", event);
		return "";
	} // end run.
}
