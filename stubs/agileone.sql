-- Schema of the Agileone stand-in (stubs/AgileoneServer.java): not the real application's database.
CREATE DATABASE IF NOT EXISTS agileone DEFAULT CHARACTER SET utf8mb4;
USE agileone;
CREATE TABLE IF NOT EXISTS user (
	id INT AUTO_INCREMENT PRIMARY KEY,
	username VARCHAR(50) NOT NULL UNIQUE,
	password VARCHAR(50) NOT NULL
);
INSERT IGNORE INTO user (username, password) VALUES ('admin', 'admin');
CREATE TABLE IF NOT EXISTS proposal (
	id INT AUTO_INCREMENT PRIMARY KEY,
	type VARCHAR(50),
	importance VARCHAR(50),
	headline VARCHAR(255),
	content TEXT,
	processresult TEXT
);
