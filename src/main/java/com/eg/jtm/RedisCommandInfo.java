/*
 * Carries one Redis call's host, port, database and command as strings; the constructor sets all
 * four, and with only getters and no setters the values stay unchanged afterwards.
 */
package com.eg.jtm;

/**
 * This is the DTO for the REDISCOMMAND AR.
 * 
 *
 */
public class RedisCommandInfo {

	private String redisHost;
	private String redisPort;
	private String redisDB;
	private String redisCmd;
	
	
	public RedisCommandInfo(String redisHost, String redisPort, String redisDB, String redisCmd) {
		super();
		this.redisHost = redisHost;
		this.redisPort = redisPort;
		this.redisDB = redisDB;
		this.redisCmd = redisCmd;
	}
	public String getRedisHost() {
		return redisHost;
	}
	public String getRedisPort() {
		return redisPort;
	}
	public String getRedisDB() {
		return redisDB;
	}
	public String getRedisCmd() {
		return redisCmd;
	}
	
	
}
