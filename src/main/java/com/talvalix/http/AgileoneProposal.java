/*
 * Checks that adding a proposal to the local app works, in four ways: from the add reply, from the
 * proposal list, from the database row count, and from the newest database row. All HTTP calls go
 * through one HttpClientRequestor field, whose client is shared. main runs doAdd before
 * testAddByRespList, and the list query does not log in on its own. The database checks open their
 * own JDBC connection to a local MySQL schema.
 */
package com.talvalix.http;

import com.talvalix.frame.HttpClientRequestor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

public class AgileoneProposal {
	HttpClientRequestor hr = new HttpClientRequestor();

	/** 
	 * @param args
	 */
	public static void main(String[] args) {
		// 测试新增提案集成测试
		AgileoneProposal ap = new AgileoneProposal();
		// 通过返回结果判断
		ap.doAdd();

		// 通过反查提案列表判断
		ap.testAddByRespList();
	}

	/**
	 * 新增提案集成测试
	 */
	public void doAdd() {
		// 登录
		String postUrl1 = "http://localhost/agileone/index.php/common/login";
		String postData1 = "username=admin&password=admin&savelogin=true";
		String resp1 = hr.sendPost(postUrl1, postData1);
		System.out.println(resp1);

		// 新增提案
		String postUrl2 = "http://localhost/agileone/index.php/proposal/add";

		String postData2 = "type=Enhancement&importance=Medium&headline=这是用于Java代码测试的标题-10020&content=这是用于Java代码测试的内容-10020&processresult=";
		String resp2 = hr.sendPost(postUrl2, postData2);
		System.out.println(resp2);

		// Newlines are removed first, so the check below looks only at the reply text.
		resp2 = resp2.replace("\n", "");

		// Passes only if the whole reply is one or more digits; "123" passes, while an empty reply
		// fails.
		if (resp2.matches("\\d+")) {
			System.out.println("[Agileone-需求提案新增测试]-[成功].");
		} else {
			System.out.println("[Agileone-需求提案新增测试]-[失败].");
		}
	}

	/**
	 * 通过查询提案列表判断新增提案成功与否 集成测试
	 */
	public void testAddByRespList() {

		// 查询提案列表
		String postUrl = "http://localhost/agileone/index.php/proposal/query";
		String postData = "currentpage=1";
		String resp = hr.sendPost(postUrl, postData);
		// 列表项做了Unicode编码，需要转换回中文
		resp = hr.unicodeToChinese(resp);
		// 测试新增提案是否在提案列表中
		if (resp.contains("这是用于Java代码测试的标题-10020")) {
			System.out.println("[Agileone-需求提案新增测试]-[成功].");
		} else {
			System.out.println("[Agileone-需求提案新增测试]-[失败].");
		}
	}

	/**
	 * 通过反查数据库中总数判断
	 */
	public void testAddByDBCount() {
		// 新增前数量
		int beforeCount = getCountOfProposal();
		// 新增提案
		doAdd();
		// 新增后数量
		int afterCount = getCountOfProposal();

		System.out.println(beforeCount);
		// Passes only when exactly one row was added; rows added by anything else in between make
		// it fail, and so do two failed counts of 0.
		if (afterCount == beforeCount + 1) {
			System.out.println("[Agileone-需求提案新增测试]-[成功].");
		} else {
			System.out.println("[Agileone-需求提案新增测试]-[失败].");
		}
	}

	/**
	 * 直接从数据库中获取提案总数
	 * 
	 * @return
	 */
	public int getCountOfProposal() {
		String driverClassName = "com.mysql.jdbc.Driver";
		String url = "jdbc:mysql://localhost:3306/agileone?user=root&password=&useUnicode=true&characterEncoding=UTF8";
		String sql = "select count(*) from proposal";
		// 数据库连接
		Connection conn = null;
		int totalCount = 0;

		try {
			// 连接数据库
			Class.forName(driverClassName).newInstance();
			conn = DriverManager.getConnection(url);
			// 执行数据库语句
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);

			// count(*) always yields one row, so next() is called without a check.
			rs.next();
			totalCount = rs.getInt(1);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// 关闭连接，同时关闭其语句和结果集
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Returns 0 on any failure, which is the same value as an empty table.
		return totalCount;
	}

	/**
	 * 通过数据库中获取内容判断
	 */
	public void testAddByDBContent() {
		// 新增提案
		doAdd();

		String driverClassName = "com.mysql.jdbc.Driver";
		String url = "jdbc:mysql://localhost:3306/agileone?user=root&password=&useUnicode=true&characterEncoding=UTF8";
		// The highest id is taken as the newest proposal.
		String sql = "select headline, content from proposal order by id desc limit 1";
		boolean same = false;

		try {
			Class.forName(driverClassName).newInstance();
			try (Connection conn = DriverManager.getConnection(url)) {
				ResultSet rs = conn.createStatement().executeQuery(sql);
				// 最新一条提案的标题和内容须与新增时发送的一致
				same = rs.next() && "这是用于Java代码测试的标题-10020".equals(rs.getString(1))
						&& "这是用于Java代码测试的内容-10020".equals(rs.getString(2));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// same stays false if anything in the try throws.
		if (same) {
			System.out.println("[Agileone-需求提案新增测试]-[成功].");
		} else {
			System.out.println("[Agileone-需求提案新增测试]-[失败].");
		}
	}
}
