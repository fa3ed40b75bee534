/*
 * The shared step log for the workflows, written at debug level under the PelmeVexWorkflow tag.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.impl.Loggy;

/**
 * The workflows' step log.
 */
public class SMBlog {
	private static final SMBlog instance = new SMBlog();

	public static SMBlog getInstance() {
		return instance;
	}

	public void writeLog(String message) {
		Loggy.workflow(message);
	}
}
