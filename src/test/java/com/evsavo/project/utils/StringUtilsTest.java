package com.evsavo.project.utils;

import static org.junit.Assert.assertEquals;

import com.evsavo.project.AppHost;

import org.junit.Test;

public class StringUtilsTest extends AppHost {

	@Test
	public void stringFillPads() {
		assertEquals("05", StringUtils.stringFill("5", 2, "0", true));
		assertEquals("500", StringUtils.stringFill("5", 3, "0", false));
		assertEquals("30", StringUtils.stringFill("30", 2, "0", true));
	}
}
