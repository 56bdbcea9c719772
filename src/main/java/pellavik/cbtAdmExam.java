/*
 * Reads identifying facts about the local PC from the standard network classes. When a value can't
 * be read, it prints the stack trace and returns an empty string instead of throwing.
 */
package pellavik;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class cbtAdmExam {

	public cbtAdmExam() {
	}

	/**
	 * Hardware address of this PC's first network interface that has one, as hex digits; empty
	 * when there is none.
	 */
	public String getMacId() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				// Loopback interfaces and those without an address are skipped, so the result is
				// the first other interface in the order the system lists them.
				if (ni.isLoopback() || mac == null || mac.length == 0) continue;
				StringBuilder sb = new StringBuilder();
				// Gives two upper-case hex digits per byte, so a six-byte address becomes a
				// 12-character string.
				for (byte b : mac) sb.append(String.format("%02X", b));
				return sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns the local host name, or "" when it can't be resolved.
	 */
	public String getPcHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
