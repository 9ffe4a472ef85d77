package com.talvalix.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvalix.frame.HttpClientRequestor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** The programs' jobs against the Agileone stand-in (stubs/start-agileone.sh must have run). */
public class AgileoneJobsTest {
	private static final String PASS = "[成功]";
	private static final String FAIL = "[失败]";
	private static final String UPLOAD = "http://localhost/secure/defect.php";
	private static final String UPLOADS = "http://localhost/secure/uploads/";

	/** What the job prints to System.out. */
	private static String out(Runnable job) throws Exception {
		// System.out is swapped for a UTF-8 buffer and put back in finally, so a job that throws
		// still leaves the real stream in place.
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			job.run();
		} finally {
			System.setOut(old);
		}
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}

	private static int count(String text, String part) {
		// The limit of -1 keeps trailing empty pieces, so the count is the number of pieces minus
		// one: "[成功]a[成功]" splits into "", "a" and "", which gives 2. Pattern.quote stops the
		// brackets from acting as a regex character class.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void proposalMainAddsAndFindsTheHeadlineOnPageOne() throws Exception {
		String printed = out(() -> AgileoneProposal.main(new String[0]));
		assertEquals(printed, 2, count(printed, PASS));
	}

	@Test
	public void proposalChecksByDatabaseCountAndContent() throws Exception {
		AgileoneProposal ap = new AgileoneProposal();
		String printed = out(ap::testAddByDBCount) + out(ap::testAddByDBContent);
		assertEquals(printed, 4, count(printed, PASS));
		assertEquals(printed, 0, count(printed, FAIL));
	}

	@Test
	public void proposalListComesBackDecoded() throws Exception {
		new AgileoneProposal().doAdd();
		assertTrue(new AgileoneProposalJSON().getProposalList().contains("这是用于Java代码测试的标题-10020"));
	}

	@Test
	public void loginKeepsTheSessionForTheAdd() throws Exception {
		// trim drops the final newline, so the last line is the id that the add printed rather
		// than an empty string.
		String[] lines = out(new AgileoneLogin()::addProposal).trim().split("\n");
		assertTrue(lines[lines.length - 1], lines[lines.length - 1].matches("\\d+"));
		String refused = new AgileoneLogin().sendPost("http://localhost/agileone/index.php/proposal/add", "headline=x");
		assertTrue(refused, refused.contains("log in"));
	}

	@Test
	public void loginRowsPassOnlyWhenTheReplyHoldsTheExpectedText() throws Exception {
		// The third row sends a wrong password but expects "login successful", so its reply,
		// "password is wrong", gives the one fail.
		String printed = out(() -> new AgileoneLogin().testLogin(new String[][] { { "admin", "admin", "login successful" },
				{ "admin", "bad", "password is wrong" }, { "admin", "bad", "login successful" } }));
		assertEquals(printed, 2, count(printed, PASS));
		assertEquals(printed, 1, count(printed, FAIL));
	}

	@Test
	public void excelLoginRowsAllPass() throws Exception {
		String printed = out(new AgileoneProposalExcel()::testLogin);
		assertEquals(printed, 3, count(printed, PASS));
		assertEquals(printed, 0, count(printed, FAIL));
	}

	@Test
	public void uploadsAreStoredAndDownloaded() throws Exception {
		DownloadUpload du = new DownloadUpload();
		File plain = File.createTempFile("plain", ".txt");
		Files.write(plain.toPath(), "上传的文本".getBytes(StandardCharsets.UTF_8));
		du.doUpload(UPLOAD, plain.getPath());
		assertEquals("上传的文本", new HttpClientRequestor().sendGet(UPLOADS + plain.getName()));

		File binary = File.createTempFile("binary", ".jpg");
		// The zero, 0xff, CR LF and "--" bytes look like parts of multipart delimiters, so the
		// round trip shows that the body is kept byte for byte.
		byte[] bytes = { 0, (byte) 0xff, '\r', '\n', '-', '-', 1 };
		Files.write(binary.toPath(), bytes);
		du.doUploadHc(UPLOAD, binary.getPath());
		File back = File.createTempFile("back", ".jpg");
		assertEquals(200, du.doDownload(UPLOADS + binary.getName(), back.getPath()));
		assertArrayEquals(bytes, Files.readAllBytes(back.toPath()));
		assertEquals(404, du.doDownload(UPLOADS + "missing-" + binary.getName(), back.getPath()));
	}
}
