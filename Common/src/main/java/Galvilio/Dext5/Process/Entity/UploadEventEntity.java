/*
 * Carries one command's state to the hooks of UploadCompleteEventClass and back: the request and
 * response, file paths, names and custom values, plus whatever a hook sets, such as streams with
 * sizes, extra headers for external files, a zip password or a custom error. Getters return the
 * stored arrays themselves, so a hook can change one element in place, as the tests do with
 * getDownloadFilePath()[1], and setters keep the reference they are given.
 */
package Galvilio.Dext5.Process.Entity;

import Galvilio.Dext5.Common.Dext5CustomError;

import java.io.InputStream;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * 	이벤트에 전달되고 이벤트에서 돌려받는 값
 */
public class UploadEventEntity {
	private HttpServletRequest request = null;
	private HttpServletResponse response = null;
	/**
	 * Every field starts as null, so reading an unset one gives null rather than an empty array.
	 */
	private String[] downloadFilePath = null;
	private String[] downloadFileName = null;
	private String[] downloadCustomValue = null;
	private Dext5CustomError customError = null;
	/**
	 * Keys and values have to be Strings, because Base.openUrlConnection casts both when it adds
	 * them as request headers.
	 */
	private HashMap addHttpHeader = null;
	private InputStream[] downloadFileStream = null;
	/**
	 * Sizes are kept as strings, not numbers.
	 */
	private String[] downloadFileSize = null;
	private String zipFilePassword = null;

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	public String[] getDownloadFilePath() {
		return downloadFilePath;
	}

	public void setDownloadFilePath(String[] downloadFilePath) {
		this.downloadFilePath = downloadFilePath;
	}

	public String[] getDownloadFileName() {
		return downloadFileName;
	}

	public void setDownloadFileName(String[] downloadFileName) {
		this.downloadFileName = downloadFileName;
	}

	public String[] getDownloadCustomValue() {
		return downloadCustomValue;
	}

	public void setDownloadCustomValue(String[] downloadCustomValue) {
		this.downloadCustomValue = downloadCustomValue;
	}

	public Dext5CustomError getCustomError() {
		return customError;
	}

	public void setCustomError(Dext5CustomError customError) {
		this.customError = customError;
	}

	public HashMap getAddHttpHeader() {
		return addHttpHeader;
	}

	public void setAddHttpHeader(HashMap addHttpHeader) {
		this.addHttpHeader = addHttpHeader;
	}

	public InputStream[] getDownloadFileStream() {
		return downloadFileStream;
	}

	public void setDownloadFileStream(InputStream[] downloadFileStream) {
		this.downloadFileStream = downloadFileStream;
	}

	public String[] getDownloadFileSize() {
		return downloadFileSize;
	}

	public void setDownloadFileSize(String[] downloadFileSize) {
		this.downloadFileSize = downloadFileSize;
	}

	public String getZipFilePassword() {
		return zipFilePassword;
	}

	public void setZipFilePassword(String zipFilePassword) {
		this.zipFilePassword = zipFilePassword;
	}
}
