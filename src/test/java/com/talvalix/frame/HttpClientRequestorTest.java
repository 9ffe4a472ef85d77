/*
 * Checks HttpClientRequestor in two ways: unicodeToChinese must turn backslash-u escapes into
 * characters and leave other backslashes alone, and one instance must carry its login into a later
 * post, which then answers with a numeric id.
 */
package com.talvalix.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Needs the Agileone stand-in running (stubs/start-agileone.sh). */
public class HttpClientRequestorTest {
	/**
	 * JUnit 4 makes a new test object for each test method, so each test gets its own requestor.
	 */
	private final HttpClientRequestor hr = new HttpClientRequestor();

	@Test
	public void unicodeToChineseDecodesEscapesAndKeepsTheRest() {
		assertEquals("[{\"headline\":\"标题-10020\"}] \\x", hr.unicodeToChinese("[{\"headline\":\"\\u6807\\u9898-10020\"}] \\x"));
	}

	@Test
	public void loginThenAddThroughOneInstanceAnswersTheNewId() {
		hr.sendPost("http://localhost/agileone/index.php/common/login", "username=admin&password=admin&savelogin=true");
		String id = hr.sendPost("http://localhost/agileone/index.php/proposal/add",
				"type=Enhancement&importance=Medium&headline=标题&content=内容&processresult=");
		assertTrue(id, id.matches("\\d+"));
	}
}
