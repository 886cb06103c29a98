package c2i;

import com.fazecast.jSerialComm.SerialPort;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The C2I coder's serial line, opened for each exchange. read() returns what arrives before the
 * line falls quiet.
 */
public class SerialLink {

	private static final Logger log = LoggerFactory.getLogger(SerialLink.class);

	/** How long read() waits for the first byte, and the quiet gap that ends an answer. */
	private static final int FIRST_BYTE_MS = 2000;
	private static final int GAP_MS = 100;

	private final SerialPort serial;

	/** The line's name, e.g. the one the setting C2I_PORT gives. */
	public SerialLink(String portName) {
		serial = SerialPort.getCommPort(portName);
		serial.setComPortParameters(9600, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
	}

	public boolean open() {
		if (!serial.isOpen() && !serial.openPort()) {
			log.error("Не удалось открыть порт кодера {}", serial.getSystemPortPath());
			return false;
		}
		return true;
	}

	public boolean write(int[] data) {
		byte[] bytes = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			bytes[i] = (byte) data[i];
		}
		return serial.isOpen() && serial.writeBytes(bytes, bytes.length) == bytes.length;
	}

	/** The bytes that arrive within the timeout; empty when none. */
	public int[] read() {
		if (!serial.isOpen()) {
			return new int[0];
		}
		java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[64];
		serial.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, FIRST_BYTE_MS, 0);
		int n = serial.readBytes(buffer, buffer.length);
		serial.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, GAP_MS, 0);
		while (n > 0) {
			got.write(buffer, 0, n);
			n = serial.readBytes(buffer, buffer.length);
		}
		byte[] bytes = got.toByteArray();
		int[] answer = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			answer[i] = bytes[i] & 0xFF;
		}
		return answer;
	}

	public void close() {
		serial.closePort();
	}
}
