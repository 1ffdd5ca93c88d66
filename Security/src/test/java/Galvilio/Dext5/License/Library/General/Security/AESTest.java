/*
 * Tests the license checks in AES through its inner LicenseAuthorization. licenseInfo builds a
 * license for product key PK-1 and product name UXYZ, with a domain list and an expiry offset in
 * milliseconds from now. ValidateLicense and ValidateCommonLicense throw SecurityException when a
 * check fails. The Check methods take a key string and return the outcome as text.
 */
package Galvilio.Dext5.License.Library.General.Security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.Test;

public class AESTest {
	private final AES aes = new AES();
	/**
	 * LicenseAuthorization is an inner class, so it is built through the aes instance.
	 */
	private final AES.LicenseAuthorization authorization = aes.new LicenseAuthorization();

	private AES.LicenseInfo licenseInfo(String sDomainList, long lExpireOffset) {
		AES.LicenseInfo licenseInfo = aes.new LicenseInfo();
		licenseInfo.setProductKey("PK-1");
		licenseInfo.setProductName("UXYZ");
		licenseInfo.setDomainList(sDomainList);
		licenseInfo.setExpireDate(new Date(System.currentTimeMillis() + lExpireOffset));
		return licenseInfo;
	}

	/**
	 * A null product name selects ValidateLicense, and any other name selects
	 * ValidateCommonLicense. The call must throw a SecurityException whose message starts with
	 * sMessage; otherwise fail reports the domain that passed.
	 */
	private void assertRefused(AES.LicenseInfo licenseInfo, String sProductName, String sProductKey, String sDomain, String sMessage) {
		try {
			if (sProductName == null) {
				authorization.ValidateLicense(licenseInfo, sProductKey, sDomain);
			} else {
				authorization.ValidateCommonLicense(licenseInfo, sProductName, sProductKey, sDomain);
			}
			fail("passed: " + sDomain);
		} catch (SecurityException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().startsWith(sMessage));
		}
	}

	@Test
	public void madeUpKeyIsRefused() throws Exception {
		// A made-up key is refused, and the exception text comes back as a returned string rather
		// than being thrown.
		assertEquals("java.lang.SecurityException: Invalid license Key", authorization.CheckDext5UploadLicense("PK-1", "bm90LWEta2V51", "http://localhost/"));
		assertEquals("java.lang.SecurityException: Invalid license Key", authorization.CheckCommonLicense("ABCDEUpload", "PK-1", "bm90LWEta2V51", "http://localhost/").getValidate());
		// An empty key also gets an answer other than "ok".
		assertNotEquals("ok", authorization.CheckDext5UploadLicense("PK-1", "", "http://localhost/"));
	}

	@Test
	public void refusesExpiredWrongKeyWrongNameAndWrongDomain() {
		for (String sProductName : new String[] { null, "ABCDEUpload" }) {
			// An offset of -60000 puts the expiry one minute in the past, and 60000 puts it one
			// minute ahead.
			assertRefused(licenseInfo("example.com", -60000), sProductName, "PK-1", "http://example.com/", "License Expired On");
			assertRefused(licenseInfo("example.com", 60000), sProductName, "PK-2", "http://example.com/", "Invalid Product Key");
			assertRefused(licenseInfo("example.com", 60000), sProductName, "PK-1", "http://other.org/app", "Invalid Domain");
		}
		// Product name UXYZ does not match ABCDEViewer, and only ValidateCommonLicense checks the
		// name.
		assertRefused(licenseInfo("example.com", 60000), "ABCDEViewer", "PK-1", "http://example.com/", "Invalid Product Name");
	}

	@Test
	public void passesLocalhostSubDomainsVirtualDirectoriesAndBusinessNumbers() {
		// Each pair is a domain list and a URL that both checks accept: localhost under any list,
		// a wildcard subdomain, the domain as a path segment, and a list entry shaped like a
		// business number with any host.
		String[][] cases = {
			{ "example.com", "http://localhost:8080/app" },
			{ "*.example.com", "http://files.example.com/app" },
			{ "www.example.com", "http://intranet/example.com/app" },
			{ "123-45-67890", "http://anywhere.org/" },
		};
		for (String[] sCase : cases) {
			authorization.ValidateLicense(licenseInfo(sCase[0], 60000), "PK-1", sCase[1]);
			authorization.ValidateCommonLicense(licenseInfo(sCase[0], 60000), "ABCDEUpload", "PK-1", sCase[1]);
		}
		// 상품명 M 은 U 제품에도 허용
		AES.LicenseInfo licenseInfo = licenseInfo("example.com", 60000);
		// Name MXYZ is accepted for ABCDEUpload.
		licenseInfo.setProductName("MXYZ");
		authorization.ValidateCommonLicense(licenseInfo, "ABCDEUpload", "PK-1", "http://localhost/");
	}
}
