package Galvilio.Dext5.Common;

/*
 * 	이벤트에서 명령을 중단시킬 때 사용하는 사용자 정의 오류 (error|코드|메시지)
 */
public class Dext5CustomError {
	private String errorCode = "";
	private String errorMessage = "";

	public Dext5CustomError(String errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
