/*
 * Builds a transaction id from the local host's IP address as the global part and a new RMI UID as
 * the branch part; both are returned as the bytes of those strings.
 */
package com.selberix.transaction;

import java.net.InetAddress;
import java.rmi.server.UID;

import javax.transaction.xa.Xid;

	public class CacheXid implements Xid {
		private String globalId;
		private String branchId;
	
		public CacheXid() {
			try {
				globalId = InetAddress.getLocalHost().getHostAddress();
			}
			catch (Exception e) {
				// Any failure to look up the local host falls back to the loopback address.
				globalId = "127.0.0.1";
			}

			branchId = new UID().toString();
		}

		public final byte[] getBranchQualifier() {
			return branchId.getBytes();
		}

		public final int getFormatId() {
			return 0;
		}

		public final byte[] getGlobalTransactionId() {
			return globalId.getBytes();
		}

		public final String toString() {
			return globalId + ":" + branchId;
		}
	}
