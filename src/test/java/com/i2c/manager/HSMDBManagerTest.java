/*
 * Tests HSMDBManager against an in-memory H2 database that schema.sql on the classpath builds and
 * that each test seeds before it runs. Each test builds its own manager on the per-test connection
 * and checks the values read. A handler on the static I2cLogger logger records what gets logged,
 * and a GreenMail SMTP server catches mail for the read-failure test.
 */
package com.i2c.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.i2c.utils.emailing.I2cEmailer;
import com.i2c.utils.logging.I2cLogger;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class HSMDBManagerTest {

	@RegisterExtension
	static GreenMailExtension greenMail_ = new GreenMailExtension(ServerSetupTest.SMTP);

	private Connection conn_;
	private final List<LogRecord> records_ = new ArrayList<>();
	/**
	 * Collects every record published to I2cLogger.logger while attached; cardDetails and the
	 * failure test inspect it.
	 */
	private final Handler handler_ = new Handler() {
		public void publish(LogRecord r) { records_.add(r); }
		public void flush() {}
		public void close() {}
	};

	@BeforeEach
	void openDatabase() throws Exception {
		I2cLogger.logger.addHandler(handler_);
		// An unnamed mem: database is private to this connection, so closing it in closeDatabase
		// gives every test a fresh schema.
		conn_ = DriverManager.getConnection("jdbc:h2:mem:;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
		// Program P2 has a keys row but no card_programs row; the card under P2 has PIN offset
		// '12' and is the case the tests expect to throw or return null.
		run("INSERT INTO card_programs VALUES ('P1', '101')",
				"INSERT INTO card_prog_keys VALUES ('P1', 3, 7)",
				"INSERT INTO card_prog_keys VALUES ('P2', 0, 0)",
				"INSERT INTO cards VALUES ('4000001234567890', 'P1', '1234', DATE '2029-12-31')",
				"INSERT INTO cards VALUES ('4000009999999999', 'P2', '12', DATE '2028-01-31')");
	}

	@AfterEach
	void closeDatabase() throws Exception {
		// The logger is static, so the handler must be removed or records would pile up across
		// tests.
		I2cLogger.logger.removeHandler(handler_);
		conn_.close();
	}

	private void run(String... sql) throws Exception {
		try (Statement stmt = conn_.createStatement()) {
			for (String s : sql)
				stmt.execute(s);
		}
	}

	@Test
	void activeHsmIsRead() throws Exception {
		// Only the second row has status 'A'; its port ' 1500 ' is expected as 1500, and a blank
		// port as 0.
		run("INSERT INTO hsms VALUES (1, '10.0.0.1', 'I', 'UDP', '9')",
				"INSERT INTO hsms VALUES (2, '127.0.0.1', 'A', 'TCP', ' 1500 ')");
		HSMDBManager manager = new HSMDBManager(conn_);
		HSMInfo hsm = manager.getHSMInfo();
		assertEquals("127.0.0.1", hsm.getHsmIpAddress());
		assertEquals("TCP", hsm.getHsmProtocol());
		assertEquals(1500, hsm.getPortNo());

		run("UPDATE hsms SET port_id = ' ' WHERE hsm_status = 'A'");
		assertEquals(0, manager.getHSMInfo().getPortNo());
	}

	@Test
	void programPvkIndex() throws Exception {
		assertEquals(3, new HSMDBManager(conn_, "P1").getPVK());
		// An unknown program and a manager built without a program both give -1.
		assertEquals(-1, new HSMDBManager("hsm.log", conn_, "P9").getPVK());
		assertEquals(-1, new HSMDBManager(conn_).getPVK());

		// Program ids become integers, so looking up 'P1' is expected to throw SQLException from
		// the constructor itself.
		run("DROP TABLE card_prog_keys", "CREATE TABLE card_prog_keys (card_prg_id INTEGER, pvk_hsm_index INTEGER, cvk_hsm_index INTEGER)",
				"INSERT INTO card_prog_keys VALUES (1, 3, 7)");
		assertThrows(SQLException.class, () -> new HSMDBManager(conn_, "P1"));
	}

	@Test
	void cardPvkIndex() throws Exception {
		HSMDBManager manager = new HSMDBManager(conn_);
		assertEquals(3, manager.getKeysInfo("4000001234567890"));
		// A blank card number throws here, while getKeysInfoCVK("") below returns -1.
		assertThrows(IOException.class, () -> manager.getKeysInfo(" "));
		assertThrows(IOException.class, () -> manager.getKeysInfo("4000009999999999"));
	}

	@Test
	void cardCvkIndex() throws Exception {
		HSMDBManager manager = new HSMDBManager(conn_);
		assertEquals(7, manager.getKeysInfoCVK("4000001234567890"));
		assertEquals(-1, manager.getKeysInfoCVK(""));
		assertThrows(IOException.class, () -> manager.getKeysInfoCVK("4000009999999999"));
	}

	@Test
	void pinOffset() throws Exception {
		List<Statement> opened = new ArrayList<>();
		// Forwards every call to conn_ and keeps each Statement returned, so the test can check
		// that getOffset closes them all, even when it returns null.
		Connection conn = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> {
					Object result = method.invoke(conn_, args);
					if (result instanceof Statement)
						opened.add((Statement) result);
					return result;
				});
		HSMDBManager manager = new HSMDBManager(conn);
		// Drops statements the constructor opened, leaving only those from getOffset.
		opened.clear();
		assertEquals("1234", manager.getOffset("4000001234567890"));
		assertNull(manager.getOffset("4000009999999999"));
		assertNull(manager.getOffset("5000000000000000"));
		for (Statement stmt : opened)
			assertTrue(stmt.isClosed());
	}

	@Test
	void cardDetails() throws Exception {
		HSMDBManager manager = new HSMDBManager(conn_);
		// The padded number is expected trimmed, and no log message may contain it.
		CardInfo card = manager.getCardInfo(" 4000001234567890 ");
		assertEquals("4000001234567890", card.getCardNo());
		assertEquals(java.sql.Date.valueOf("2029-12-31"), card.getExpiryDate());
		assertEquals("101", card.getServiceCode());
		assertFalse(records_.stream().anyMatch(r -> r.getMessage().contains("4000001234567890")));

		// An unknown card yields a CardInfo with null number, not null itself.
		assertNull(manager.getCardInfo("5000000000000000").getCardNo());
	}

	@Test
	void hsmReadFailureIsLoggedAndMailed() throws Exception {
		// Points I2cEmailer at the GreenMail SMTP port.
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
		System.setProperty("mail.from", "hsm@localhost");
		System.setProperty("mail.to", "ops@localhost");
		// Without hsms the constructor's read fails; it must not throw but log SEVERE and send
		// exactly one mail.
		run("DROP TABLE hsms");
		new HSMDBManager(conn_);
		assertTrue(records_.stream().anyMatch(r -> r.getLevel() == I2cLogger.SEVERE));
		MimeMessage[] mails = greenMail_.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals(I2cEmailer.emailer.ERROR_SUBJECT, mails[0].getSubject());
	}
}
