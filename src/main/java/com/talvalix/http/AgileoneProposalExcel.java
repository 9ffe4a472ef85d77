/*
 * Runs login checks from rows of an Excel sheet. readData loads the sheet named Sheet1 of
 * data/Login-Fail.xls, under the working directory, into a grid of strings. testLogin skips the
 * header row and posts each row's username and password through doLogin. A row passes when the
 * reply contains the expected text in column 3.
 */
package com.talvalix.http;

import com.talvalix.frame.HttpClientRequestor;

import java.io.File;
import java.io.FileInputStream;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

/** 读取Excel数据文件进行登录测试
 */
public class AgileoneProposalExcel {
	/** 
	 * @param args
	 */
	public static void main(String[] args) {
		AgileoneProposalExcel ape = new AgileoneProposalExcel();
		ape.testLogin();
	}
	
	/**
	 * 登录功能单元测试
	 */
	public void testLogin() {
		// 测试多组数据
		// Data文件配置。0:Param-1,1:Param-2,2:Param-3,3:ExpectedResult
		String[][] loginData = readData("Login-Fail.xls");
		// 数据文件读取失败时readData已打印异常并返回null
		if (loginData == null) {
			return;
		}
		// 第一行是标题栏，所以从第二行开始，索引为1
		for (int i = 1; i < loginData.length; i++) {
			// Column 0 is not used; the username and password come from columns 1 and 2.
			String username = loginData[i][1];
			String password = loginData[i][2];
			// 期望结果
			String expected = loginData[i][3];
			
			String actual = doLogin(username,password);
			// 通过判断结果是否包含了期望值来确定测试结果
			if (actual.contains(expected)) {
				System.out.println("[Agileone-登录测试]-[成功].");
			} else {
				System.out.println("[Agileone-登录测试]-[失败] --> "
						+ "期望结果: " + expected + ", 实际结果: " + actual
						+ ".");
			}
		}
	}

	/**
	 * 发送登录消息
	 * @param username
	 * @param password
	 * @return 实际结果
	 */
	public String doLogin(String username, String password) {
		// A new requestor is made on each call, but its HttpClient is static, so every call shares
		// one client.
		HttpClientRequestor hr = new HttpClientRequestor();

		String postUrl = "http://localhost/agileone/index.php/common/login";
		String postData = "username=" + username
				+ "&password=" + password + "&savelogin=true";
		
		String resp = hr.sendPost(postUrl, postData);
		
		return resp;
	}
	
	/**
	 * 读取xls文件数据
	 * 
	 * @param filename
	 *            文件名称
	 * @return 二维数组,有几条数据就有几行,每条数据中的项和Excel中保持一致
	 */
	public String[][] readData(String filename) {
		String[][] data = null;
		String path = System.getProperty("user.dir");
		// The path is <working dir>/data/<filename>, with the platform's separator.
		File file = new File(path + File.separator + "data" + File.separator + filename);

		try (FileInputStream fis = new FileInputStream(file)) {
			Workbook rwb = Workbook.getWorkbook(fis);

			Sheet rs = rwb.getSheet("Sheet1"); // 工作表
			int rows = rs.getRows();// 行数
			// The column count comes from the first row; a shorter later row throws inside the
			// loop, and the catch then returns the partly filled grid with null cells.
			int cols = rs.getRow(0).length;// 列数

			data = new String[rows][cols];

			for (int i = 0; i < rs.getRows(); i++) {
				Cell[] cells = rs.getRow(i);

				for (int j = 0; j < cols; j++) {
					data[i][j] = cells[j].getContents();
				}
			}

			rwb.close();
			return data;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Null is returned only if the failure happens before the grid is allocated.
		return data;
	}
}
