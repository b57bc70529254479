package com.i2c.manager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Reads the active HSM, a card program's PVK index and each card's keys and details.
 * Arguments: a JDBC URL, a card program and one or more card numbers.
 */
public class HSMDBManagerExample {

	public static void main(String[] args) throws Exception {
		try (Connection conn = DriverManager.getConnection(args[0])) {
			HSMDBManager manager = new HSMDBManager(conn, args[1]);
			HSMInfo hsm = manager.getHSMInfo();
			System.out.println("Active HSM: " + hsm.getHsmIpAddress() + ":" + hsm.getPortNo() + " " + hsm.getHsmProtocol());
			System.out.println("PVK index of program " + args[1] + ": " + manager.getPVK());
			for (int i = 2; i < args.length; i++) {
				try {
					System.out.println("Card " + args[i] + ": PVK index " + manager.getKeysInfo(args[i])
							+ ", CVK index " + manager.getKeysInfoCVK(args[i]) + ", PIN offset " + manager.getOffset(args[i]));
					CardInfo card = manager.getCardInfo(args[i]);
					System.out.println("  number " + card.getCardNo() + ", expires " + card.getExpiryDate() + ", service code " + card.getServiceCode());
				} catch (IOException e) {
					System.out.println("Card " + args[i] + ": " + e.getMessage());
				}
			}
		}
	}
}
