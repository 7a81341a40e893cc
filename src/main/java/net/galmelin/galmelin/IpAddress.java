package net.galmelin.galmelin;

import java.net.InetAddress;

/**
 * Holds an IPv4 address as a big-endian int, first dotted part in the top byte.
 */
public class IpAddress implements Comparable {
	private final int address;
	private final String text;

	public IpAddress(int address) {
		this.address = address;
		this.text = toString();
	}

	/**
	 * Exactly four dot-separated decimal parts are required. Only the low 8 bits of each part are
	 * kept.
	 */
	public IpAddress(String text) {
		this.text = text;
		String[] parts = text.split("\\.");
		if (parts.length != 4)
			throw new IllegalArgumentException();
		this.address = ((Integer.parseInt(parts[0], 10) << 24) & -16777216) | ((Integer.parseInt(parts[1], 10) << 16) & 16711680) | ((Integer.parseInt(parts[2], 10) << 8) & 65280) | (Integer.parseInt(parts[3], 10) & 255);
	}

	public int getAddress() {
		return this.address;
	}

	public int getOctet(int n) {
		if (n < 0 || n >= 4)
			throw new IndexOutOfBoundsException();
		return (this.address >> (n * 8)) & 255;
	}

	public int compareTo(Object another) {
		int ret = 0;
		byte[] addr = new byte[1];
		byte[] anotherAddr = new byte[1];
		try {
			addr = InetAddress.getByName(toString()).getAddress();
			anotherAddr = InetAddress.getByName(another.toString()).getAddress();
		} catch (Exception ignored) {
		}
		if (addr.length < anotherAddr.length) {
			ret = -1;
		} else if (addr.length > anotherAddr.length) {
			ret = 1;
		} else {
			int i = 0;
			while (i < addr.length) {
				int a = addr[i] & 255;
				int b = anotherAddr[i] & 255;
				if (a == b) {
					i++;
				} else if (a < b) {
					return -1;
				} else {
					return 1;
				}
			}
		}
		return ret;
	}

	public boolean equals(Object another) {
		if (!(another instanceof IpAddress) || this.address != ((IpAddress) another).address) {
			return false;
		}
		return true;
	}

	public int hashCode() {
		return this.address;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		int i = 3;
		while (i >= 0) {
			sb.append(getOctet(i));
			if (i != 0) {
				sb.append(".");
			}
			i--;
		}
		return sb.toString();
	}
}
