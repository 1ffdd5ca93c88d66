/*
 * Decrypts AES-CBC license keys given as URL-safe Base64 tokens, splits the plaintext on '|' into
 * fields and checks them against the values a caller passes in. Both public Check methods decode
 * through UrlTokenDecode, getKeyBytes and the byte Decrypt, load the fields into a LicenseInfo,
 * then hand it to ValidateLicense or ValidateCommonLicense, which throw SecurityException at the
 * first failed check. Each Check method catches every exception and reports the result as text:
 * "ok" or the exception's toString. LicenseInfo and LicenseAuthorization are inner non-static
 * classes, so creating them needs an AES instance.
 */
package Galvilio.Dext5.License.Library.General.Security;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/*
 * 	AES 복호화 관련 클래스
 */

public class AES
{
	/*
	 	숫자체크 메소드
	 */
	public static boolean isNumber(String str)
	{
		// True only when Double.parseDouble accepts the text: "123" gives true, "12a" gives false,
		// and a null argument fails the parse and also gives false.
		boolean result = false;
		try
		{
			Double.parseDouble(str);
			result = true;
		}
		catch (Exception e)
		{

		}
		return result;
	}

	/*
	 * 	라이선스 정보를 담는 클래스
	 */
	public class LicenseInfo
	{
		public String CustomName = "";
		public String SystemName = "";
		public String ProductName = "";
		public String ProductKey = "";
		/**
		 * Package-private and set to the construction time until a Check method replaces it with
		 * the parsed expiry.
		 */
		Date ExpireDate = new Date();
		public String DomainList = "";
		public String UserCount = "";
		public String LicenseCheckType = "";
		public String Validate = "";
		public String InterworkingModule = "";

		public String getCustomName() {
			return CustomName;
		}

		public void setCustomName(String customName) {
			CustomName = customName;
		}

		public String getSystemName() {
			return SystemName;
		}

		public void setSystemName(String systemName) {
			SystemName = systemName;
		}

		public String getProductName() {
			return ProductName;
		}

		public void setProductName(String productName) {
			ProductName = productName;
		}

		public String getProductKey() {
			return ProductKey;
		}

		public void setProductKey(String productKey) {
			ProductKey = productKey;
		}

		public Date getExpireDate() {
			return ExpireDate;
		}

		public void setExpireDate(Date expireDate) {
			ExpireDate = expireDate;
		}

		public String getDomainList() {
			return DomainList;
		}

		public void setDomainList(String domainList) {
			DomainList = domainList;
		}

		public String getUserCount() {
			return UserCount;
		}

		public void setUserCount(String userCount) {
			UserCount = userCount;
		}

		public String getLicenseCheckType() {
			return LicenseCheckType;
		}

		public void setLicenseCheckType(String licenseCheckType) {
			LicenseCheckType = licenseCheckType;
		}

		public String getValidate() {
			return Validate;
		}

		public void setValidate(String validate) {
			Validate = validate;
		}

		public String getInterworkingModule() {
			return InterworkingModule;
		}

		public void setInterworkingModule(String interworkingModule) {
			InterworkingModule = interworkingModule;
		}



	}

	/*
	 * 	AES 복호화 및 라이선스 검증 클래스
	 */
	public class LicenseAuthorization
	{
		//Encryption Configuration
		private static final String	 characterEncoding = "UTF-8";
		private static final String cipherTransformation = "AES/CBC/PKCS5Padding";
		private static final String aesEncryptionAlgorithm = "AES";

		//checkDext5Upload 용 License 검증
		public String CheckDext5UploadLicense(String productKey, String licenseKey , String domain)throws Exception
		{
			String ret = "";

			try
			{
				String[] decryptDataAry = null;
				try
				{
					//복호화 시작
					String decryptData = this.Decrypt(licenseKey, "LICENSE_DECRYPTION_KEY_PLACEHOLDER");	//라이선스 키 복호화하기
					// Escaped because split takes a regex. In this format, field 0 is the product
					// key, field 1 the expiry date and field 2 a comma-separated domain list.
					decryptDataAry = decryptData.split("\\|");
				}
				catch(Exception ex)
				{
					// Any decoding or decryption failure is reported with this one generic
					// message.
					throw new SecurityException("Invalid license Key");
				}

				//복호화된 결과값을 가지고 LicenseInfo 객체 생성
				LicenseInfo licenseInfo = new LicenseInfo();
				// A plaintext with fewer than three fields throws ArrayIndexOutOfBoundsException
				// here, and the outer catch reports it in ret.
				licenseInfo.ProductKey = decryptDataAry[0];
				String expireDateFrom = decryptDataAry[1];
				SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd-hh:mm:ss");
				// Adds the end-of-day time to the bare date, so "2030-01-31" is parsed as
				// "2030-01-31-23:59:59".
				Date expireDateTo = transFormat.parse(expireDateFrom+"-23:59:59");
				licenseInfo.ExpireDate=expireDateTo;
				licenseInfo.DomainList = decryptDataAry[2];

				ValidateLicense(licenseInfo, productKey, domain);
				ret = "ok";
			}
			catch(Exception ex)
			{
				// A failure returns, for example, "java.lang.SecurityException: Invalid Product
				// Key: X".
				ret = ex.toString();
			}
			return ret;
		}

		//checkDext5Upload 용 License 검증
		public void ValidateLicense(LicenseInfo licenseInfo, String productKey, String domainValue)
		{
			//#1. Check : Expire Date
			if(new Date().compareTo(licenseInfo.ExpireDate) <= 0)
			{
				//#2. Check : ProductKey
				if(productKey.equals(licenseInfo.ProductKey))
				{
					//#3. Check : Domain
					//domain을 소문자로 변경
					String sDomainList = licenseInfo.DomainList.toLowerCase();
					//localhost는 모두 허용
					sDomainList += ","+"localhost";
					// These two entries are always appended, so the list's last element is never
					// empty and the throw on the last index can be reached.
					sDomainList += ","+"127.0.0.1";
					String[] aryDomain = sDomainList.split(",");
					String checkDomain = "";
					// The first matching entry breaks out and the method returns normally. Only a
					// miss on the last entry throws.
					for(int i=0; i<aryDomain.length; i++)
					{
						String sTempDomain = aryDomain[i];
						// Skips empty entries that come from doubled or leading commas.
						if(sTempDomain!=null && !sTempDomain.equals(""))
						{
							// The regex removes the first '*' plus the next character, so
							// "*.example.com" becomes "example.com".
							String licenseDomain1 = sTempDomain.replaceFirst("\\*.","");
							String[] checkBusinessRegistration = licenseDomain1.split("\\-");
							//#3-1. Check : 사업자 등록번호인경우 무조건 패스
							if( (checkBusinessRegistration.length == 3 || checkBusinessRegistration.length == 4) &&
									isNumber(checkBusinessRegistration[0]) && isNumber(checkBusinessRegistration[1]) && isNumber(checkBusinessRegistration[2]) )
							{
								// An entry such as "123-45-67890" (three or four dash parts, the
								// first three numeric) is accepted whatever domainValue is.
								break;
							}

							//#3-2. Check : 앞에 *. 가 붙어있으므로 서브도메인 조회
							if(domainValue.toLowerCase().indexOf(licenseDomain1) != -1)
							{
								break;
							}

							//#3-3. Check : 서브 가상디렉토리 조회
							String licenseDomain2 = licenseDomain1.replaceFirst("www.","");
							licenseDomain2 = "/"+licenseDomain2;
							if(domainValue.toLowerCase().indexOf(licenseDomain2) != -1)
							{
								break;
							}

							//마지막 도메인까지 일치하지 않으면 예외 발생
							if(i==aryDomain.length-1)
							{
								throw new SecurityException("Invalid Domain: "+domainValue);
							}
						}
					}
				}
				else
				{
					throw new SecurityException("Invalid Product Key: "+productKey);
				}
			}
			else
			{
				// Checks run in this order: expiry, then product key, then domain. Only the first
				// failure is reported.
				throw new SecurityException("License Expired On: "+licenseInfo.ExpireDate.toString());
			}
		}

		//DEXT5 기본용 License 검증
		public LicenseInfo CheckCommonLicense(String productName, String productKey, String licenseKey, String domain)throws Exception
		{
			// Always returned. Validate holds "ok" or the failure text, and any fields parsed
			// before a failure stay set.
			LicenseInfo licenseInfo = new LicenseInfo();
			try
			{
				String[] decryptDataAry = null;
				try
				{
					//복호화 시작
					String decryptData = this.Decrypt(licenseKey, "LICENSE_DECRYPTION_KEY_PLACEHOLDER");	//라이선스 키 복호화하기
					decryptDataAry = decryptData.split("\\|");
				}
				catch(Exception ex)
				{
					throw new SecurityException("Invalid license Key");
				}

				//복호화된 결과값을 가지고 LicenseInfo 객체 생성
				if(decryptDataAry.length > 3){
					licenseInfo.CustomName = decryptDataAry[0];
					licenseInfo.SystemName = decryptDataAry[1];
					licenseInfo.LicenseCheckType = decryptDataAry[2];
					licenseInfo.DomainList = decryptDataAry[3];
					// A plaintext with four fields enters this branch and throws
					// ArrayIndexOutOfBoundsException here, which ends up in Validate.
					String expireDateFrom = decryptDataAry[4];
					SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd-hh:mm:ss");
					Date expireDateTo = transFormat.parse(expireDateFrom+"-23:59:59");
					licenseInfo.ExpireDate=expireDateTo;
					licenseInfo.UserCount = decryptDataAry[5];
					licenseInfo.ProductKey = decryptDataAry[6];
					// Field 7 is comma-separated: "ABC,x,mod" gives ProductName "ABC" and
					// InterworkingModule "mod". The module is set only when there are at least
					// three items.
					licenseInfo.ProductName = decryptDataAry[7].split(",")[0];
					if(decryptDataAry[7].split(",").length >= 3){
						licenseInfo.InterworkingModule = decryptDataAry[7].split(",")[2];
					}
					ValidateCommonLicense(licenseInfo, productName, productKey, domain);
				}else{
					licenseInfo.ProductKey = decryptDataAry[0];
					String expireDateFrom = decryptDataAry[1];
					SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd-hh:mm:ss");
					Date expireDateTo = transFormat.parse(expireDateFrom+"-23:59:59");
					licenseInfo.ExpireDate=expireDateTo;
					licenseInfo.DomainList = decryptDataAry[2];
					ValidateLicense(licenseInfo, productKey, domain);
				}

				// Reached only when the validation call returned without throwing.
				licenseInfo.Validate = "ok";
			}
			catch(Exception ex)
			{
				licenseInfo.Validate = ex.toString();
			}
			return licenseInfo;
		}


		//DEXT5 기본용 License 검증
		public void ValidateCommonLicense(LicenseInfo licenseInfo, String productName, String productKey, String domainValue)
		{
			//#1. Check : Expire Date
			if(new Date().compareTo(licenseInfo.ExpireDate) <= 0)
			{
				//#2.1 Check : ProductName

				if(licenseInfo.ProductName.substring(0,4).indexOf(productName.substring(5,6).toUpperCase()) > -1 ||
						(productName.substring(5,6).toUpperCase().equals("U") && licenseInfo.ProductName.substring(0,4).indexOf("M") > -1))
				{
					//#2.2.1 Check : ProductKey
					if(productKey.equals(licenseInfo.ProductKey))
					{
						//#2.2.2 Check : Domain
						//domain을 소문자로 변경
						String sDomainList = licenseInfo.DomainList.toLowerCase();
						//localhost는 모두 허용
						sDomainList += ","+"localhost";
						sDomainList += ","+"127.0.0.1";
						String[] aryDomain = sDomainList.split(",");
						// Same domain matching as in ValidateLicense: the first match breaks, and
						// a miss on the final entry throws.
						for(int i=0; i<aryDomain.length; i++)
						{
							String sTempDomain = aryDomain[i];
							if(sTempDomain!=null && !sTempDomain.equals(""))
							{
								// Regex replacement: '*' plus any following character is removed
								// once.
								String licenseDomain1 = sTempDomain.replaceFirst("\\*.","");
								//#3-1. Check : 사업자 등록번호인경우 무조건 패스
								String[] checkBusinessRegistration = licenseDomain1.split("\\-");
								// Business-registration-style entries of three or four
								// dash-separated parts pass without comparing domains.
								if( (checkBusinessRegistration.length == 3 || checkBusinessRegistration.length == 4) &&
										isNumber(checkBusinessRegistration[0]) && isNumber(checkBusinessRegistration[1]) && isNumber(checkBusinessRegistration[2]) )
								{
									break;
								}

								//#3-2. Check : 앞에 *. 가 붙어있으므로 서브도메인 조회
								if(domainValue.toLowerCase().indexOf(licenseDomain1) != -1)
								{
									break;
								}

								//#3-3. Check : 서브 가상디렉토리 조회
								String licenseDomain2 = licenseDomain1.replaceFirst("www.","");
								// Drops the first "www" plus one character, then prefixes '/' to
								// match a path segment.
								licenseDomain2 = "/"+licenseDomain2;
								if(domainValue.toLowerCase().indexOf(licenseDomain2) != -1)
								{
									break;
								}

								//마지막 도메인까지 일치하지 않으면 예외 발생
								if(i==aryDomain.length-1)
								{
									throw new SecurityException("Invalid Domain: "+domainValue);
								}
							}
						}
					}
					else
					{
						// The product name check passed, so the caller's key must exactly equal
						// the decrypted key.
						throw new SecurityException("Invalid Product Key: "+productKey);
					}
				}
				else {
					// Reached when the sixth character of productName (index 5), uppercased, does
					// not occur in the first four characters of the license ProductName. 'U' also
					// passes when those four contain 'M'. Either string being too short throws
					// StringIndexOutOfBoundsException to the caller.
					throw new SecurityException("Invalid Product Name: "+productName);
				}
			}
			else
			{
				throw new SecurityException("License Expired On: "+licenseInfo.ExpireDate.toString());
			}
		}



		/*
		 * 	AES/CBC 복호화 메서드
		 */
		private byte[] Decrypt(byte[] cipherText, byte[] key, byte[] initialVector) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
		{
			// A new Cipher is built on each call, so nothing is shared between calls.
			Cipher cipher = Cipher.getInstance(cipherTransformation);
			SecretKeySpec secretKeySpecy = new SecretKeySpec(key, aesEncryptionAlgorithm);
			IvParameterSpec ivParameterSpec = new IvParameterSpec(initialVector);
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpecy, ivParameterSpec);
			// A wrong key or corrupted data typically fails here with BadPaddingException when the
			// padding is checked.
			cipherText = cipher.doFinal(cipherText);
			return cipherText;
		}

	    private byte[] getKeyBytes(String key) throws UnsupportedEncodingException {
	        // Always 16 bytes, so AES-128. The UTF-8 key bytes are truncated after 16 or
	        // zero-filled: a 10-byte key gets 6 trailing zero bytes.
	        byte[] keyBytes= new byte[16];
	        byte[] parameterKeyBytes= key.getBytes(characterEncoding);
	        System.arraycopy(parameterKeyBytes, 0, keyBytes, 0, Math.min(parameterKeyBytes.length, keyBytes.length));
	        return keyBytes;
	    }

		/*
		 * 	UrlToken 디코딩 후 AES 복호화 메서드(key, String 타입)
		 */
		private String Decrypt(String encryptedText, String key) throws KeyException, GeneralSecurityException, GeneralSecurityException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException, Exception
		{
			byte[] cipheredBytes= UrlTokenDecode(encryptedText);
	        byte[] keyBytes= getKeyBytes(key);
	        // The 16 key bytes serve as both the AES key and the CBC initial vector, and the
	        // plaintext is read as UTF-8.
	        return new String(Decrypt(cipheredBytes, keyBytes, keyBytes), characterEncoding);
		}

		/*
		 * 	UrlToken 빌드 및 디코딩
		 */
		public byte[] UrlTokenDecode(String input) throws Exception
		{
			if (input == null)
			{
				// Null and empty input both yield an empty array rather than an error.
				return new byte[0];
			}

			int len = input.length();
			if (len < 1)
			{
				return new byte[0];
			}

			// Get the padding count from the last character. Will be [0-10].
			int numPadChars = (int)input.charAt(len - 1) - (int)'0';
			if (numPadChars < 0 || numPadChars > 10)
			{
				// Any other final character returns null instead of throwing.
				return null;
			}

			// Decode
			// Note that the padding had the same number of chars as the count.
			// Those need to be added to the final string to make it a standard
			// Base64 string. The last input character (the count) is not copied.
			char[] base64Chars= new char[(len - 1) + numPadChars];
			// Restores the standard Base64 alphabet: '-' becomes '+' and '_' becomes '/'.
			for (int iter= 0; iter < len - 1; iter++)
			{
				char c= input.charAt(iter);
				switch (c)
				{
				case '-':
					base64Chars[iter]= '+';
					break;
				case '_':
					base64Chars[iter]= '/';
					break;
				default:
					base64Chars[iter]= c;
					break;
				}
			}
			// Fills the slots after the copied characters with '='. "SGk1" becomes "SGk=", which
			// decodes to two bytes.
			for (int iter= len - 1; iter < base64Chars.length; iter++)
			{
				base64Chars[iter]= '=';
			}

			String assembledString= String.copyValueOf(base64Chars);
			// Standard Base64 decoding by commons-codec on the rebuilt padded string.
			return new Base64().decode(assembledString.getBytes(characterEncoding));
		}
	}
}
