package Galvilio.Dext5;

import Galvilio.Dext5.Process.Entity.UploadEventEntity;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * 	사용자 이벤트: 필요한 메소드를 상속받아 재정의합니다.
 * 	예외를 던지면 명령은 error|100| 으로 중단됩니다.
 */
public class UploadCompleteEventClass {

	// 파일 경로 변경, 스트림/크기, 외부 파일용 HTTP 헤더, 사용자 오류 지정
	public void OpenDownloadPathChangeEventExExec(UploadEventEntity eventEntity) throws Exception {
	}

	// 전송 직전: 경로, 파일명, 압축 파일 비밀번호, 사용자 오류 지정
	public void OpenDownloadBeforeInitializeEventExExec(UploadEventEntity eventEntity) throws Exception {
	}

	// 전송 완료
	public void OpenDownloadCompleteEventExec(HttpServletRequest request, HttpServletResponse response, String[] aryDownloadFilePath, String[] aryDownloadFileName, String[] aryCustomValue) throws Exception {
	}

	// 전송 완료
	public void OpenDownloadCompleteEventExExec(UploadEventEntity eventEntity) throws Exception {
	}
}
