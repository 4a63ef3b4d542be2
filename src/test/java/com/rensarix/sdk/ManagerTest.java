package com.rensarix.sdk;

import static org.junit.Assert.*;

import com.pribetra.plugin.exception.CrashHandler;
import com.rensarix.sdk.Util.YYUserData;
import com.rensarix.sdk.Util.YYUtil;

import org.junit.Test;

import java.io.File;

public class ManagerTest extends SdkTest {
	@Test
	public void initialiseSetsUpTheSdkAndReportsTheStart() throws Exception {
		int reports = server.m_reports.size();
		startHost(true);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		assertTrue(new File(host.getFilesDir(), "firstStart.txt").exists());
		assertEquals(1, YYUtil.s_isfirstStart);
		assertTrue(logged("ChannelAgent", "initialized:true"));
		waitFor(() -> server.m_reports.size() > reports);
		assertEquals("1", server.m_reports.get(reports).get("first_start"));
	}

	@Test
	public void loginLogsInAndFiresTheLoginEvent() throws Exception {
		login("player1", "secret1");
		assertFalse(YYUserData.s_curUserId.isEmpty());
		assertTrue(logged("ChannelAgent", "login:{\"userId\":\"" + YYUserData.s_curUserId + "\",\"sessionId\":"));
	}
}
