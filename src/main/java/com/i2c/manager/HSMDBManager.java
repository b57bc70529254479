/*
 * Reads HSM connection details, per-card key indexes, PIN offsets and card data over one JDBC
 * Connection supplied by the caller. Every constructor loads the first active HSM row into
 * hsmInfo_ and prepares the shared statement prStmt, which getKeysInfo reads for column 1 and
 * getKeysInfoCVK for column 2, each binding a card number. The card-program constructors also look
 * up a program-wide key index once and keep it for getPVK; the other constructors leave it at -1.
 * getCardInfo refills and returns one CardInfo owned by the manager. Failures are logged through
 * I2cLogger, and some are also emailed.
 */
package com.i2c.manager;

import com.i2c.utils.emailing.I2cEmailer;
import com.i2c.utils.logging.I2cLogger;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class is used to get key information from database
 *
 */
public class HSMDBManager {

	private String logFilePath_;
	private HSMInfo hsmInfo_;
	private Connection conn_;
	private ResultSet rs_ = null;
	private PreparedStatement prStmt,offsetPre_;
	private CardInfo cardInfo_;
	private String cardProgram_;
	/**
	 * Program-wide key index read from card_prog_keys, or -1 when the manager was built without a
	 * card program, in which case getPVK returns -1.
	 */
	private int pvk_;

	/**
	 * Builds a manager without a card program: it prepares the PIN offset statement besides the
	 * shared key statement, and pvk_ stays -1.
	 */
	public HSMDBManager(Connection conn)
			throws Exception {
		conn_ = conn;
		pvk_ = -1;
		hsmInfo_ = getHSMInfo();
		cardInfo_=new CardInfo();
		getOffsetPrepairedStatement();
		getPrepairedStatement();
	}

	public HSMDBManager(String logFilePath,String confFilePath, Connection conn)
	throws Exception {
		conn_ = conn;
		logFilePath_ = logFilePath;
		pvk_ = -1;
		hsmInfo_ = getHSMInfo();
		cardInfo_=new CardInfo();
		getOffsetPrepairedStatement();
		getPrepairedStatement();
	}

	/**
	 * Chains to the card-program constructor first, so the log path is set only after the key
	 * lookup has succeeded.
	 */
	public HSMDBManager(String logFilePath, Connection conn, String cardProgram)
			throws Exception {
		this(conn, cardProgram);
		logFilePath_ = logFilePath;
	}

	public HSMDBManager(Connection conn, String cardProgram) throws Exception {
		conn_ = conn;
		cardProgram_ = cardProgram;
		hsmInfo_ = getHSMInfo();
		cardInfo_=new CardInfo();
		// An SQL failure while preparing the statement or reading the program's key index is
		// logged and emailed, with the database URL when it can be read, then rethrown so
		// construction fails.
		try {
			getPrepairedStatement();
			pvk_ = getPvkKeys();
		} catch (Exception e) {
			String msg = "Problem found while getting database information regarding HSM.";
			try {
				if(conn != null)
					msg += "\n\nDatabase instance information is: " + conn.getMetaData().getURL();
			} catch(Exception exp) {
				msg += "\n\nTried to get database instance information but failed.";
			}
			I2cLogger.logger.log(I2cLogger.FINE, msg, e);
			I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, msg);
			throw e;
		}
	}

	/**
	 * Method to get HSM information
	 */
	public HSMInfo getHSMInfo() {
		StringBuffer hsmQuery = new StringBuffer();
		ResultSet rs = null;
		Statement stmt = null;
		HSMInfo hsmInfo = null;
		try {

			hsmQuery.append("select hsm_id, ip_address, hsm_status, hsm_protocol, port_id from hsms where hsm_status = 'A'");

			// The object is created before the query runs, so a caller still gets a non-null
			// HSMInfo with default fields (id 0, port 0, null strings) when the query fails or
			// finds no active HSM.
			hsmInfo = new HSMInfo();
			stmt = conn_.createStatement();
			rs = stmt.executeQuery(hsmQuery.toString());

			// Only the first active row is used; any further active HSMs are ignored.
			if (rs.next()) {
				hsmInfo.setHsmID(rs.getInt(1));
				hsmInfo.setHsmIpAddress(rs.getString(2));
				hsmInfo.setHsmStatus(rs.getString(3));
				hsmInfo.setHsmProtocol(rs.getString(4));
				// A null or blank port leaves portNo at 0. A non-numeric value raises
				// NumberFormatException, which the SQLException handler does not catch.
				if (rs.getString(5)!=null && rs.getString(5).trim().length() > 0) {
					hsmInfo.setPortNo(Integer.parseInt(rs.getString(5).trim()));
				}
			}
		} catch (SQLException e) {
			I2cLogger.logger.log(I2cLogger.SEVERE, "Exception in getting HSM info ------>"+ e.getMessage(), e);
			I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, "Problem is found while getting HSM info from database. \nReason is "+ e.toString());
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				rs = null;
				stmt = null;
			} catch (Exception e) {
				I2cLogger.logger.log(I2cLogger.SEVERE, "Exception in finally while getting HSM info ------>"+ e.getMessage(), e);
			}
		}
		return hsmInfo;
	}

	/**
	 * Method to get Prepaired statement
	 */
	private void getOffsetPrepairedStatement() {
		try {
			offsetPre_ = conn_.prepareStatement("select pin_offset from cards where card_no = ?");

		} catch (Exception e) {
			I2cLogger.logger.log(I2cLogger.SEVERE, "Exception while getting PIN offset ------>"+ e.getMessage(), e);
		}
	}

	/**
	 * Method to get Prepaired statement
	 */
	private void getPrepairedStatement() throws SQLException {
		try {
			// Both key columns come from one query that resolves the card's program from its card
			// number.
			prStmt = conn_.prepareStatement("select pvk_hsm_index, cvk_hsm_index from card_prog_keys where card_prg_id = (select card_prg_id from cards where card_no = ?)");

		} catch (Exception e) {
			I2cLogger.logger.log(I2cLogger.SEVERE, "Exception while getting PIN offset ------>"+ e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Method to get PVK key
	 * @throws Exception
	 */
	private int getPvkKeys() throws Exception {
		
		String query = "select pvk_hsm_index from card_prog_keys where card_prg_id = ?";
		
		int pvk = -1;
		
		try (PreparedStatement stmt = conn_.prepareStatement(query)) {
			stmt.setString(1, cardProgram_);
			ResultSet rst = stmt.executeQuery();
			// A missing row throws here, but the general catch below handles it, so the method
			// prints the trace and returns -1. Only SQL errors reach the constructor.
			if (rst.next()) {
				pvk = rst.getInt(1);
			} else {
				throw new Exception("------> pvk index not found");
			}
		} catch(SQLException e) {
			throw e;
		} catch(Exception e) {
			e.printStackTrace();
		}
		I2cLogger.logger.log(I2cLogger.INFO, " ------> PVK HSM Index is: " + pvk + " for card program: " + cardProgram_);
		return pvk;
	}

	/**
	 * Masks all but the last four digits of a card number for the logs.
	 */
	private static String maskCardNo(String cardNo) {
		// Every character with at least four characters after it becomes '*', so 4111111111111111
		// becomes ************1111. Strings of four or fewer characters are unchanged.
		return cardNo == null ? null : cardNo.replaceAll(".(?=.{4})", "*");
	}

	public int getPVK() throws Exception {
		return pvk_;
	}
	
	/**
	 * Method to get Keys Information
	 * @throws Exception
	 */
	public int getKeysInfo(String cardNo) throws Exception {
		I2cLogger.logger.log(I2cLogger.FINER, "Getting Keys info for the card number: " + maskCardNo(cardNo));
		int keyIndex = -1;
		try {
			// A null or blank card number throws IOException before the shared statement is
			// touched.
			if(cardNo != null && cardNo.trim().length() != 0) {
				prStmt.setString(1, cardNo);
				rs_ = prStmt.executeQuery();
				// If several rows match, the last one read wins.
				while (rs_.next()) {
					keyIndex = rs_.getInt(1);
					I2cLogger.logger.log(I2cLogger.SEVERE, "(((((FM))))) this should not be in loop");
				}
				// The index must be positive: no row, an SQL NULL (read as 0) or a zero value all
				// end in IOException.
				if (keyIndex != -1 && keyIndex > 0) {
					return keyIndex;
				} else {
					throw new IOException("Key Index is Null. Offset not found.");
				}
			} else {
				throw new IOException("Card number is either NULL or of length zero.");
			}
		} catch (SQLException e) {
			I2cLogger.logger.log(I2cLogger.SEVERE, "Exception in getting Keys information ------>", e);
			throw e;
		}//catch
		finally {
			// Closing and clearing rs_ here keeps the shared field from holding a result set
			// between calls.
			try {	
				if (rs_ != null)
					rs_.close();
				rs_ = null;
			} catch (Exception e) {
				I2cLogger.logger.log(I2cLogger.WARNING, "Problem in finally while getting keys information", e);
			}//catch
		}//finally
	}
	
	/**
	 * Method to get Offset
	 * @throws Exception
	 */
	public String getOffset(String cardNo) throws Exception {
		I2cLogger.logger.log(I2cLogger.FINER, "Getting Offset for the card number: " + maskCardNo(cardNo));
		
		String query = "select pin_offset from cards where card_no=?";
		String offsetValue = null;
		ResultSet rs;
		// Closing the statement through try-with-resources also closes rs.
		try (PreparedStatement stmt = conn_.prepareStatement(query)) {
			stmt.setString(1, cardNo);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// A NULL offset, one shorter than four characters after trimming, or a card with
				// no row yields null. Otherwise the untrimmed value is returned, so ' 1234' keeps
				// its space.
				if( rs.getString(1) != null && rs.getString(1).trim().length() >= 4) {
					offsetValue = rs.getString(1);
				} else {
					I2cLogger.logger.log(I2cLogger.FINER, "Either PIN offset is NULL or invalid.");
				}
			} else {
				I2cLogger.logger.log(I2cLogger.SEVERE, "------> PIN Offset is not defined of card number '" + maskCardNo(cardNo) + "'");
			}
		} catch(Exception e) {
			I2cLogger.logger.log(I2cLogger.FINER, "Error in getting the PIN offset. ", e);
			throw e;
		}
		
		return offsetValue;
		
	}


	/**
	 * Method to get Keys Information
	 * @throws IOException
	 */
	public int getKeysInfoCVK(String cardNo) throws IOException {
		int keyIndex = -1;	
		try {
			// Unlike getKeysInfo, a null or blank card number skips the lookup, and the method
			// returns -1 instead of throwing.
			if (cardNo != null && cardNo.trim().length() > 0) {
				prStmt.setString(1, cardNo);
				rs_ = prStmt.executeQuery();
				while (rs_.next()) {
					keyIndex = rs_.getInt(2);
					I2cLogger.logger.log(I2cLogger.SEVERE,
							"(((((FM))))) this should not be in loop");
				}
				if (keyIndex != -1 && keyIndex > 0) {
					return keyIndex;
				} else {
					throw new IOException("Key Index is Null");
				}
			}
		} catch (SQLException e) {
			I2cLogger.logger.log(I2cLogger.SEVERE,
					"Exception in getting Keys information for CVK ------>", e);
			// SQL errors are wrapped in IOException to match the declared signature.
			throw new IOException(e);
		}//catch
		finally {
			try {	
				if (rs_ != null)
					rs_.close();
				rs_ = null;
			} catch (Exception e) {
				I2cLogger.logger.log(I2cLogger.WARNING,
						"Problem in finally while getting keys information for CVK", e);
			}//catch

		}//finally

		return keyIndex;

	}
	
	/**
	 * Method to Card information from database
	 */
	public CardInfo getCardInfo(String cardNo) {
		StringBuffer cardQuery = new StringBuffer();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		// The shared cardInfo_ is cleared first, so a blank number, no match or SQL error returns
		// all-null fields. Callers get the same instance each time, so a later call overwrites
		// earlier results.
		cardInfo_.setCardNo(null);
		cardInfo_.setExpiryDate(null);
		cardInfo_.setServiceCode(null);
		try {
			if (cardNo != null && cardNo.trim().length() > 0) {
				cardQuery.append("select c.card_no , c.expiry_on, cp.service_code from cards c, card_programs cp where card_no = ?")
				.append(" and c.card_prg_id = cp.card_prg_id");
				stmt = conn_.prepareStatement(cardQuery.toString());
				// The card number is trimmed before binding, while getKeysInfo and getOffset bind
				// it as given.
				stmt.setString(1, cardNo.trim());
				rs = stmt.executeQuery();
				if (rs.next()) {
					cardInfo_.setCardNo(rs.getString(1).trim());
					cardInfo_.setExpiryDate(rs.getDate(2));
					cardInfo_.setServiceCode(rs.getString(3));
					I2cLogger.logger.log(I2cLogger.INFO, "Card No"
							+ maskCardNo(rs.getString(1)));
					I2cLogger.logger.log(I2cLogger.INFO, "Expiry date:"
							+ rs.getDate(2));
					I2cLogger.logger.log(I2cLogger.INFO, "Service Code"
							+ rs.getString(3));
				}
			}
		} catch (SQLException e) {
			// SQL errors are only logged, and the caller receives the cleared CardInfo.
			I2cLogger.logger.log(I2cLogger.SEVERE, "Exception in getting Card information ------>", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				rs = null;
				stmt = null;
			} catch (Exception e) {
				I2cLogger.logger.log(I2cLogger.WARNING, "Problem in finally while getting card information", e);
			}
		}
		return cardInfo_;
	}

}
