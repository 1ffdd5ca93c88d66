/*
 * Serves an "open" request: it resolves each requested virtual path to one downloadable source and
 * streams the result inline to the browser. Before resolving, an optional event hook may rewrite
 * the paths, raise a custom error, add HTTP headers or supply ready input streams. Each entry is
 * tried as an SMB or local file (under the download root, then as given), then as a
 * servlet-context path, then as an external URL; extension, blacklist-word and allowed-directory
 * rules are checked per entry. One entry is sent as-is, several are zipped first. Results are ""
 * on success or "error|code|message", with the message left blank unless server error messages are
 * enabled.
 */
package Galvilio.Dext5.Process.Common;

import Galvilio.Dext5.Common.Dext5CustomError;
import Galvilio.Dext5.Process.Base;
import Galvilio.Dext5.Process.Entity.UploadEventEntity;
import Galvilio.Dext5.UploadCompleteEventClass;

import java.io.File;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jcifs.smb.SmbFile;

public class Open extends Base{
	/**
	 * Web context path that is removed from virtual paths before they are mapped through the
	 * servlet context.
	 */
	private String sContextPath = "";
	private String sFileWhiteList = "";
	private String sFileBlackList = "";
	/**
	 * Words that must not appear in a file name, passed to CheckBlackWord for each entry.
	 */
	private String[] sFileBlackWordList = null;
	private boolean bExternalWebFileDirectDownload = false;
	private boolean bUseExternalDownload = true;
	/**
	 * Prefix tried before each requested path, both as a physical path and as a servlet-context
	 * path.
	 */
	private String sDownloadRootPath = "";
	/**
	 * Comma-separated symbols added to the letters and digits allowed by the extension pattern
	 * built in Run.
	 */
	private String sAllowExtensionSpecialSymbol = "";
	private String sDownloadFileNameEncodingToEtcBrowser = "";
	private boolean bExternalFileBasicCookieSetting = true;
	/**
	 * Directory allowlist; when null the directory check in Run is skipped entirely.
	 */
	private String[] arrAllowDownloadDirectoryPath = null;
	private String[] arrAllowExternalDownloadUrl = null;
	
	/**
	 * Passes request, logging and NTLM settings to Base and keeps the open-specific options in
	 * fields without validating them; Run calls equals on sContextPath and
	 * sAllowExtensionSpecialSymbol, so those two must not be null.
	 */
	public Open(
		HttpServletRequest request,
		HttpServletResponse response,
		ServletContext application,
		HashMap parameter,
		UploadCompleteEventClass event,
		String sTempPath,
		boolean bIsDebugMode,
		String strLogType,
		String strLogLevel,
		
		String sContextPath,
		String sFileWhiteList,
		String sFileBlackList,
		String[] sFileBlackWordList,
		boolean bExternalWebFileDirectDownload,
		boolean bUseExternalDownload,
		boolean bNtlmUse,
		String sNtlmDomain,
		String sNtlmUsername,
		
		String sNtlmPassword,
		String sDownloadRootPath,
		String sAllowExtensionSpecialSymbol,
		String sDownloadFileNameEncodingToEtcBrowser,
		String pResponseStringMode,
		boolean bServerErrorMessageFlag,
		
		
		boolean bExternalFileBasicCookieSetting,
		String[] arrAllowDownloadDirectoryPath,
		String[] arrAllowExternalDownloadUrl
		){
		super(
			request,
			response,
			application,
			parameter,
			event,
			sTempPath,
			bIsDebugMode,
			strLogType,
			strLogLevel,
			
			bNtlmUse,
			sNtlmDomain,
			sNtlmUsername,
			sNtlmPassword,
			pResponseStringMode,
			bServerErrorMessageFlag
		);
		this.sContextPath = sContextPath;
		this.sFileWhiteList = sFileWhiteList;
		this.sFileBlackList = sFileBlackList;
		this.sFileBlackWordList = sFileBlackWordList;
		
		this.bExternalWebFileDirectDownload = bExternalWebFileDirectDownload;
		this.bUseExternalDownload = bUseExternalDownload;
		this.sDownloadRootPath = sDownloadRootPath;
		this.sAllowExtensionSpecialSymbol = sAllowExtensionSpecialSymbol;
		this.sDownloadFileNameEncodingToEtcBrowser = sDownloadFileNameEncodingToEtcBrowser;
		
		
		this.bExternalFileBasicCookieSetting = bExternalFileBasicCookieSetting;
		this.arrAllowDownloadDirectoryPath = arrAllowDownloadDirectoryPath;
		this.arrAllowExternalDownloadUrl = arrAllowExternalDownloadUrl;
	}
	
	/**
	 * Processes every value of fileVirtualPath in order and returns at the first failing entry, so
	 * nothing is sent unless all entries pass; with no fileVirtualPath it only logs and returns
	 * "".
	 */
	public String Run() throws Exception{
		String sResultValue = "";
		String[] testFileVirtualPath = GetRequestValue("fileVirtualPath");
		
		if(testFileVirtualPath != null && testFileVirtualPath.length > 0){
			String[] aFileVirtualPath = GetRequestValue("fileVirtualPath");
			String[] aFileOrgName = GetRequestValue("fileOrgName");
			
			// In normal mode paths and names are URL-decoded pairwise by index, so fileOrgName
			// must have at least as many values as fileVirtualPath.
			if(parameter.get("mode").equals("normal")){
			    for (int idx=0; idx < aFileVirtualPath.length; idx++) {
	                aFileVirtualPath[idx] = URLDecoder.decode(aFileVirtualPath[idx], "UTF-8");
	                aFileOrgName[idx] = URLDecoder.decode(aFileOrgName[idx], "UTF-8");
			    }
			}
			
			String[] aryCustomValue = GetRequestValue("customValue");

			//FileVirtualPath 오픈기능 커스터 마이징에 사용될 파라메터 정의.
			Dext5CustomError objCustomError = null;
			HashMap hmAddHttpHeader = null;
			InputStream[] arrDownloadFileStream = null;
			String[] arrDownloadFileSize = null;
			
			// The path-change hook runs before any resolution; only the paths, custom error,
			// headers, streams and sizes are read back, so the original names stay as requested.
			if(event != null) {
				try {
					UploadEventEntity parameterEntity = new UploadEventEntity();
					parameterEntity.setRequest(request);
					parameterEntity.setResponse(response);
					parameterEntity.setDownloadFilePath(aFileVirtualPath);
					parameterEntity.setDownloadFileName(aFileOrgName);
					parameterEntity.setDownloadCustomValue(aryCustomValue);
					
					event.OpenDownloadPathChangeEventExExec(parameterEntity);
					
					aFileVirtualPath = parameterEntity.getDownloadFilePath();
					objCustomError = parameterEntity.getCustomError();
					hmAddHttpHeader = parameterEntity.getAddHttpHeader();
					arrDownloadFileStream = parameterEntity.getDownloadFileStream();
					arrDownloadFileSize = parameterEntity.getDownloadFileSize();
				} catch (Exception ex){
					ConsoleWriteEx(
						bIsDebugMode,
						strLogType,
						strLogLevel,
						"ERROR",
						"(CMD-openRequest)Event Exception : " + ex.toString(),
						event
					);
					// Any exception from the hook ends the request with code 100 before any file
					// is touched.
					sResultValue = "error|100|" + (bServerErrorMessageFlag ? "OpenDownloadPathChangeEvent Exception : " + ex.getMessage() : "");
					return sResultValue;
				}
			}
			// A custom error set by the hook is returned with its own code, e.g. code 500 gives
			// "error|500|" when messages are disabled.
			if(objCustomError != null){
				sResultValue = "error|" + objCustomError.getErrorCode() + "|" + (bServerErrorMessageFlag ? objCustomError.getErrorMessage() : "");
				ConsoleWriteEx(
					bIsDebugMode,
					strLogType,
					strLogLevel,
					"ERROR",
					"(CMD-openRequest)Custom Error : " + sResultValue,
					event
				);
				return sResultValue;
			}
			
			List lPhysicalPath = new ArrayList();
			List lFileOrgName = new ArrayList();

			String sFilePath = "";

			String sScheme = request.getScheme();  
			String sServerName = request.getServerName();
			String sServerPort = Integer.toString(request.getServerPort());
			String strDomain = sScheme + "://" + sServerName;
			if(!sServerPort.equals("") && !sServerPort.equals("80")){
				strDomain += ":" + sServerPort;
			}
			
			// Matched by checkFilePath against each resolved physical path; a hit rejects the
			// request with code 031.
			Pattern checkFilePathPattern = Pattern.compile("%00|%zz");
			// Builds a character class of everything outside letters, digits and the allowed
			// symbols, e.g. symbols "_,-" give "[^0-9a-zA-Z_-]".
			String strCheckFileExtensionPattern = "[^0-9a-zA-Z";
			if(!sAllowExtensionSpecialSymbol.equals("")) {
				String[] spAllowExtensionSpecialSymbol = sAllowExtensionSpecialSymbol.split(",");
				int iAllowExtensionSpecialSymbolLength = spAllowExtensionSpecialSymbol.length;
				for(int i = 0 ; i < iAllowExtensionSpecialSymbolLength ; i++) {
					strCheckFileExtensionPattern += spAllowExtensionSpecialSymbol[i];
				}
			}
			strCheckFileExtensionPattern += "]";
			Pattern checkFileExtensionPattern = Pattern.compile(strCheckFileExtensionPattern);
			
			String strCheckFilePath = "";
			// A non-empty first crossDomain value is passed to the external URL check as the
			// cross-domain flag.
			String[] crossDomain = GetRequestValue("crossDomain");
			// strCheckFilePath is reset per entry; it stays "" for hook streams and external URLs,
			// which sends those entries to the name-based checks instead of the path checks.
			for (int idx=0; idx < aFileVirtualPath.length; idx++) {
				strCheckFilePath = "";
				// Hook-supplied streams replace resolution entirely; the stream array must have an
				// element for every path index.
				if(arrDownloadFileStream != null){
					lPhysicalPath.add(arrDownloadFileStream[idx]);
					lFileOrgName.add(aFileOrgName[idx]);
				}
				else {
					sFilePath = aFileVirtualPath[idx];
					ConsoleWriteEx(
						bIsDebugMode,
						strLogType,
						strLogLevel,
						"INFO",
						"(CMD-openRequest)sFilePath : " + sFilePath,
						event
					);
					ConsoleWriteEx(
						bIsDebugMode,
						strLogType,
						strLogLevel,
						"INFO",
						"(CMD-openRequest-physicalpath)Check start",
						event
					);
					
					//파일 절대 경로
					if (this.bNtlmUse && sDownloadRootPath != null && !sDownloadRootPath.equals("") && !sFilePath.startsWith("http") && new SmbFile(sDownloadRootPath + sFilePath, ntlmAuth).exists()) {
						ConsoleWriteEx(
							bIsDebugMode,
							strLogType,
							strLogLevel,
							"INFO",
							"(CMD-openRequest-physicalpath)sFilePath : " + sDownloadRootPath + sFilePath,
							event
						);
						lPhysicalPath.add(sDownloadRootPath + sFilePath);
						lFileOrgName.add(aFileOrgName[idx]);
						strCheckFilePath = sDownloadRootPath + sFilePath;
					} else if (! this.bNtlmUse && sDownloadRootPath != null && !sDownloadRootPath.equals("") && new File(sDownloadRootPath + sFilePath).exists()) {
						ConsoleWriteEx(
							bIsDebugMode,
							strLogType,
							strLogLevel,
							"INFO",
							"(CMD-openRequest-physicalpath)sFilePath : " + sDownloadRootPath + sFilePath,
							event
						);
						lPhysicalPath.add(sDownloadRootPath + sFilePath);
						lFileOrgName.add(aFileOrgName[idx]);
						strCheckFilePath = sDownloadRootPath + sFilePath;
					} else if (bNtlmUse && !sFilePath.startsWith("http") && new SmbFile(sFilePath, ntlmAuth).exists()){
						ConsoleWriteEx(
							bIsDebugMode,
							strLogType,
							strLogLevel,
							"INFO",
							"(CMD-openRequest-physicalpath)sFilePath : " + sFilePath,
							event
						);
						lPhysicalPath.add(sFilePath);
						lFileOrgName.add(aFileOrgName[idx]);
						strCheckFilePath = sFilePath;
					} else if (!bNtlmUse && new File(sFilePath).exists()){
						ConsoleWriteEx(
							bIsDebugMode,
							strLogType,
							strLogLevel,
							"INFO",
							"(CMD-openRequest-physicalpath)sFilePath : " + sFilePath,
							event
						);
						lPhysicalPath.add(sFilePath);
						lFileOrgName.add(aFileOrgName[idx]);
						strCheckFilePath = sFilePath;
					} else{ //가상경로를 이용한 처리
						//------ Local File Open ------//
						ConsoleWriteEx(
							bIsDebugMode,
							strLogType,
							strLogLevel,
							"INFO",
							"(CMD-openRequest-physicalpath)Not found file of physicalpath on server",
							event
						);
						ConsoleWriteEx(
							bIsDebugMode,
							strLogType,
							strLogLevel,
							"INFO",
							"(CMD-openRequest-virtualpath)Check start",
							event
						);
						ConsoleWriteEx(
							bIsDebugMode,
							strLogType,
							strLogLevel,
							"INFO",
							"(CMD-openRequest-virtualpath)sFilePath : " + sFilePath,
							event
						);
						String strFilePath = sFilePath.replaceFirst("http://", "");
						strFilePath = strFilePath.replaceFirst("https://", "");
						
						if(strFilePath.indexOf("/") > -1){
							strFilePath = strFilePath.substring(strFilePath.indexOf("/"));
						}
						
						String sMakeContextpath = "";
						if(!sContextPath.equals("")) {	// Y
							ConsoleWriteEx(
								bIsDebugMode,
								strLogType,
								strLogLevel,
								"INFO",
								"(CMD-openRequest-virtualpath)sFilePath(Context Path-Y-Pre) : " + strFilePath,
								event
							);					
							// Normalizes the context path to one leading and no trailing slash,
							// e.g. "app/" becomes "/app".
							if(sContextPath.indexOf("/") ==  0)
								sMakeContextpath = sContextPath;
							else 
								sMakeContextpath = "/" + sContextPath;
							
							if(sContextPath.lastIndexOf("/") == sContextPath.length() - 1)
								sMakeContextpath = sMakeContextpath.substring(0, sMakeContextpath.length() - 1);
							
							// replaceFirst treats the context path as a regular expression and
							// removes its first match anywhere, e.g. "/app/a.pdf" becomes
							// "/a.pdf".
							strFilePath = strFilePath.replaceFirst(sMakeContextpath, "");
							ConsoleWriteEx(
								bIsDebugMode,
								strLogType,
								strLogLevel,
								"INFO",
								"(CMD-openRequest-virtualpath)sFilePath(Context Path-Y-After) : " + strFilePath,
								event
							);
							
						} else{ //else ContextPath N
							ConsoleWriteEx(
								bIsDebugMode,
								strLogType,
								strLogLevel,
								"INFO",
								"(CMD-openRequest-virtualpath)sFilePath(After) : " + strFilePath,
								event
							);
						}
						// getRealPath returns null when the servlet context cannot map the path,
						// which the existence test below treats as not found.
						if(sDownloadRootPath != null && !sDownloadRootPath.equals("")){
							strFilePath = request.getSession().getServletContext().getRealPath(sDownloadRootPath + strFilePath);
						} else {
							strFilePath = request.getSession().getServletContext().getRealPath(strFilePath);
						}
						ConsoleWriteEx(
							bIsDebugMode,
							strLogType,
							strLogLevel,
							"INFO",
							"(CMD-openRequest-virtualpath)sFilePath(Final) : " + strFilePath,
							event
						);
						
						if(strFilePath != null && new File(strFilePath).exists()) {
							lPhysicalPath.add(strFilePath);
							lFileOrgName.add(aFileOrgName[idx]);
							strCheckFilePath = strFilePath;
						} else{		//파일 못찾음
							ConsoleWriteEx(
								bIsDebugMode,
								strLogType,
								strLogLevel,
								"INFO",
								"(CMD-openRequest-virtualpath)Not found file of virtualpath on server",
								event
							);
							//------ External File Open ------//
							if(bUseExternalDownload) {
								ConsoleWriteEx(
									bIsDebugMode,
									strLogType,
									strLogLevel,
									"INFO",
									"(CMD-openRequest-outsidepath)Check start",
									event
								);
								ConsoleWriteEx(
									bIsDebugMode,
									strLogType,
									strLogLevel,
									"INFO",
									"(CMD-openRequest-outsidepath)sFilePath(Before) : " + sFilePath,
									event
								);
								//http로 시작하지 않고 /로 시작하는 도메인과 자원만 있는 path일 경우 domain을 붙여줌.
								if(sFilePath.indexOf("http://") == -1 && sFilePath.indexOf("https://") == -1 && sFilePath.indexOf("/") != -1) {
									sFilePath = strDomain + sFilePath.substring(sFilePath.indexOf("/"));
								}
								if(sFilePath.indexOf("http://")>-1 || sFilePath.indexOf("https://")>-1) {
									// An empty result means the URL is allowed; any other string
									// is already a complete error response and is returned
									// unchanged.
									String strResult = allowExternalDownloadUrlCheck(arrAllowExternalDownloadUrl, sFilePath, strDomain, crossDomain != null && crossDomain.length > 0 && !crossDomain[0].equals(""), bServerErrorMessageFlag, true, strResponseStringMode);
									if(!strResult.equals("")) {
										ConsoleWriteEx(
											bIsDebugMode,
											strLogType,
											strLogLevel,
											"ERROR",
											"(CMD-openRequest-outsidepath)Error : It is not a downloadable / openable url. - FilePath : " + sFilePath,
											event
										);
										return strResult;
									}
									// An empty result from the external check counts as not found
									// below.
									sFilePath = CheckExternalWebFile(sFilePath, hmAddHttpHeader, bExternalFileBasicCookieSetting);
								} else {
									sFilePath = "";
								}
							}
							else {
								sFilePath = "";
							}
							ConsoleWriteEx(
								bIsDebugMode,
								strLogType,
								strLogLevel,
								"INFO",
								"(CMD-openRequest-outsidepath)sFilePath(After) : " + sFilePath,
								event
							);
							if(sFilePath.equals("")) {
								ConsoleWriteEx(
									bIsDebugMode,
									strLogType,
									strLogLevel,
									"ERROR",
									"(CMD-openRequest)Not found file on server - DownloadFilePath : " + aFileVirtualPath[idx],
									event
								);
								return "error|010|" + (bServerErrorMessageFlag ? "Not found file on server" : "");
							}
							// External URLs are stored as-is and fetched later only if they are
							// the single entry.
							lPhysicalPath.add(sFilePath); 
							lFileOrgName.add(aFileOrgName[idx]); 
						}
					}
				}
				if(!strCheckFilePath.equals("")) {
					// Path checks run in order: encoded-sequence pattern (031), extension (012),
					// blacklisted word in the file name (018), then the optional directory
					// allowlist.
					if(checkFilePath(checkFilePathPattern, strCheckFilePath)) {
						ConsoleWriteEx(
							bIsDebugMode,
							strLogType,
							strLogLevel,
							"ERROR",
							"(CMD-openRequest)The file path contains a null byte attack string - CheckFilePath : " + strCheckFilePath,
							event
						);
						return "error|031|" + (bServerErrorMessageFlag ? "The file path contains a null byte attack string" : "");
					}
					
					//OpenDownloadPathChangeEvent에서 File이 변경된 Network Driver나 로컬시스템에 있는 파일을 설정할 경우 예외처리
					if(!CheckFileExtensionEx(sFileWhiteList, sFileBlackList, strCheckFilePath, checkFileExtensionPattern)) {
						ConsoleWriteEx(
							bIsDebugMode,
							strLogType,
							strLogLevel,
							"ERROR",
							"(CMD-openRequest)Not allowed file extension - CheckFilePath : " + strCheckFilePath,
							event
						);
						return "error|012|" + (bServerErrorMessageFlag ? "Not allowed file extension" : "");
					}
					
					//외부 다운로드, URL은 블랙워드 체크 예외 처리
					String strFileName = "";
					// The file name for the word check comes from SmbFile or File depending on the
					// NTLM flag, matching how the path was resolved.
					if(this.bNtlmUse == true) {
						strFileName = new SmbFile(strCheckFilePath, ntlmAuth).getName();
					} else {
						strFileName = new File(strCheckFilePath).getName();
					}
					if(CheckBlackWord(sFileBlackWordList, strFileName)) {
						ConsoleWriteEx(
							bIsDebugMode,
							strLogType,
							strLogLevel,
							"ERROR",
							"(CMD-openRequest)There does not allow the string included in the file name - FileName : " + strFileName,
							event
						);
						return "error|018|" + (bServerErrorMessageFlag ? "There does not allow the string included in the file name" : "");
					}
					
					if (arrAllowDownloadDirectoryPath != null) {
						// An empty result means the path lies in an allowed directory; otherwise
						// the returned error string is sent back unchanged.
						String strResult = allowDirectoryPathCheck(arrAllowDownloadDirectoryPath, strCheckFilePath, false, bServerErrorMessageFlag, "D", true, strResponseStringMode);
						if(!strResult.equals("")) {
							ConsoleWriteEx(
								bIsDebugMode,
								strLogType,
								strLogLevel,
								"ERROR",
								"(CMD-openRequest)Error : It is not a downloadable / openable path. - CheckFilePath : " + strCheckFilePath,
								event
							);
							return strResult;
						}
					}
					
				} else {
					// Streams and external URLs are checked by the original file name instead,
					// with the same extension and word rules.
					if(!CheckFileExtensionEx(sFileWhiteList, sFileBlackList, aFileOrgName[idx], checkFileExtensionPattern)) {
						ConsoleWriteEx(
							bIsDebugMode,
							strLogType,
							strLogLevel,
							"ERROR",
							"(CMD-openRequest)Not allowed file extension - FileOriginalName : " + aFileOrgName[idx],
							event
						);
						return "error|012|" + (bServerErrorMessageFlag ? "Not allowed file extension" : "");
					}

					if(CheckBlackWord(sFileBlackWordList, aFileOrgName[idx])) {
						ConsoleWriteEx(
							bIsDebugMode,
							strLogType,
							strLogLevel,
							"ERROR",
							"(CMD-openRequest)There does not allow the string included in the file name - FileOriginalName : " + aFileOrgName[idx],
							event
						);
						return "error|018|" + (bServerErrorMessageFlag ? "There does not allow the string included in the file name" : "");
					}
				}
			}
			
			if((sResultValue == null || sResultValue.equals("")) && lPhysicalPath.size() > 0){
				int iPhysicalPathSize = 0;
				String[] aryPhysicalPath = null;
				// With hook streams, the path array handed to later events holds one empty string
				// per stream rather than real paths.
				if(arrDownloadFileStream != null){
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

				if(event != null) {
					try {
						// Initialize Files download to client before.
						UploadEventEntity parameterEntity = new UploadEventEntity();
						parameterEntity.setRequest(request);
						parameterEntity.setResponse(response);
						parameterEntity.setDownloadFilePath(aryPhysicalPath);
						parameterEntity.setDownloadFileName(aryFileOrgName);
						parameterEntity.setDownloadCustomValue(aryCustomValue);
						
						// The before-initialize hook may replace paths and names; set throws if a
						// returned array is longer than the list, which the catch turns into code
						// 100.
						event.OpenDownloadBeforeInitializeEventExExec(parameterEntity);
						
						// Path changes from this hook are ignored when streams were supplied.
						if(arrDownloadFileStream == null) {
							aryPhysicalPath = parameterEntity.getDownloadFilePath();
							for(int i=0; i < aryPhysicalPath.length; i++) {
								lPhysicalPath.set(i, aryPhysicalPath[i]);
							}
						}
						
						aryFileOrgName = parameterEntity.getDownloadFileName();
						for(int i=0; i < aryFileOrgName.length; i++) {
							lFileOrgName.set(i, aryFileOrgName[i]);
						}
						objCustomError = parameterEntity.getCustomError();
					} catch (Exception ex){
						ConsoleWriteEx(
							bIsDebugMode,
							strLogType,
							strLogLevel,
							"ERROR",
							"(CMD-openRequest)Event Exception : " + ex.toString(),
							event
						);
						sResultValue = "error|100|" + (bServerErrorMessageFlag ? "OpenDownloadBeforeInitializeEvent Exception : " + ex.getMessage() : "");
						return sResultValue;
					}
				}
				
				if( objCustomError != null){
					sResultValue = "error|" + objCustomError.getErrorCode() + "|" + (bServerErrorMessageFlag ? objCustomError.getErrorMessage() : "");
					ConsoleWriteEx(
						bIsDebugMode,
						strLogType,
						strLogLevel,
						"ERROR",
						"(CMD-openRequest)Custom Error : " + sResultValue,
						event
					);
					return sResultValue;
				}

				// Download the file to the user's web browser.
				if(lPhysicalPath.size() == 1 && lPhysicalPath.get(0) instanceof InputStream) {
					if (arrDownloadFileStream.length > 0) {
						String headerFileName = GetHeaderFileName(lFileOrgName.get(0).toString(), sDownloadFileNameEncodingToEtcBrowser);
						SendFileToClient("inline", (InputStream) lPhysicalPath.get(0), lFileOrgName.get(0).toString(), headerFileName, false, false, "", "");
					}
				}
				else if(lPhysicalPath.size() > 1) {
					String zipFilePath = CompressionFiles(sTempPath, lPhysicalPath, lFileOrgName);
					ConsoleWriteEx(
						bIsDebugMode,
						strLogType,
						strLogLevel,
						"INFO",
						"(CMD-openRequest)zipFilePath : " + zipFilePath,
						event
					);
					String sZipFileName = "";
					if(parameter.get("zipFileName") == null || parameter.get("zipFileName").equals("")) {
						// Without a zipFileName parameter the archive keeps its own file name,
						// e.g. "C:\tmp\abc.zip" gives "abc.zip".
						String[] temp = zipFilePath.split("[\\\\/]");
						sZipFileName = temp[temp.length - 1];
					} else {
						sZipFileName = (String)parameter.get("zipFileName");
					}
					String headerFileName = GetHeaderFileName(sZipFileName, sDownloadFileNameEncodingToEtcBrowser);
					SendFileToClient("inline", zipFilePath, sZipFileName, headerFileName, false, false, "");
				}
				else {
					String tempPath = lPhysicalPath.get(0).toString();
					String downloadPath = "";
					// A single URL entry is first fetched by DownloadOutsideUrlFile; an empty or
					// null result means nothing is sent, yet Run still goes on and reports
					// success.
					if(tempPath.startsWith("http")) {
						downloadPath = DownloadOutsideUrlFile(lPhysicalPath.get(0).toString(), lFileOrgName.get(0).toString(), "inline", bExternalWebFileDirectDownload, false, sDownloadFileNameEncodingToEtcBrowser, "", hmAddHttpHeader, bExternalFileBasicCookieSetting);
					} else {
						downloadPath = lPhysicalPath.get(0).toString();
					}
					if(downloadPath != null && !downloadPath.equals("")) {
						String headerFileName = GetHeaderFileName(lFileOrgName.get(0).toString(), sDownloadFileNameEncodingToEtcBrowser);
						SendFileToClient("inline", downloadPath, lFileOrgName.get(0).toString(), headerFileName, false, false, "");
					}
				}

				//GetValue Viewer GUID
				//Open Process Complete Check
				//Check viewer session
				String viewerguid = (String)parameter.get("viewerGUID");
				// Marks the viewer GUID as opened with "ok", in application scope when a servlet
				// context was given, otherwise in the session.
				if(viewerguid != null && !viewerguid.equals("")){
					if(application == null){
						HttpSession session = request.getSession(true);
						if(session==null){
							ConsoleWriteEx(
								bIsDebugMode,
								strLogType,
								strLogLevel,
								"ERROR",
								"(CMD-openRequest)error : Session is null",
								event
							);
						}
						else {
							session.setAttribute(viewerguid, "ok");
						}                
					}
					else {
						application.setAttribute(viewerguid, "ok"); //open complete
					}
				}
				
				// Both completion hooks run after the file is sent, in this order; an exception in
				// either returns code 100 even though the response body was already written.
				if(event != null) {
					try {
						event.OpenDownloadCompleteEventExec(request, response, aryPhysicalPath, aryFileOrgName, aryCustomValue);
					} catch (Exception ex){
						ConsoleWriteEx(
							bIsDebugMode,
							strLogType,
							strLogLevel,
							"ERROR",
							"(CMD-openRequest)Event Exception : " + ex.toString(),
							event
						);
						sResultValue = "error|100|" + (bServerErrorMessageFlag ? "OpenDownloadCompleteEvent Exception : " + ex.getMessage() : "");
						return sResultValue;
					}
					
					try {
						UploadEventEntity parameterEntity = new UploadEventEntity();
						parameterEntity.setRequest(request);
						parameterEntity.setResponse(response);
						parameterEntity.setDownloadFilePath(aryPhysicalPath);
						parameterEntity.setDownloadFileName(aryFileOrgName);
						parameterEntity.setDownloadCustomValue(aryCustomValue);
						
						event.OpenDownloadCompleteEventExExec(parameterEntity);
					} catch (Exception ex){
						ConsoleWriteEx(
							bIsDebugMode,
							strLogType,
							strLogLevel,
							"ERROR",
							"(CMD-openRequest)Event Exception : " + ex.toString(),
							event
						);
						sResultValue = "error|100|" + (bServerErrorMessageFlag ? "OpenDownloadCompleteEvent Exception : " + ex.getMessage() : "");
						return sResultValue;
					}
					
				}
			}
		}
		ConsoleWriteEx(
			bIsDebugMode,
			strLogType,
			strLogLevel,
			"INFO",
			"(CMD-openRequest)File open OK",
			event
		);
		// Also reached when no paths resolved to any entry, so "" does not by itself prove a file
		// was sent.
		return "";
	}
}
