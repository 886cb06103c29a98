// A stand-in for the C2I coder device (a simulated device, not the real product): it sits on one
// end of a socat pty pair and answers the 16-value frames of c2i.SerialLink. A code it issues is a
// reversible packing of the BIP and the 8 stage values, so it decodes back to the same values.
package standin;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;

/**
 * Frames are [command, data1..14, checksum], checksum = 0x0C XOR values 0..14.
 * 0x05 init: an ack frame [0x05, 0...]. 0x02 + 8 code bytes: [0x02, BIP, v1..v8, 0...].
 * 0x01 + BIP + v1..v8: [0x01, c1..c8, 0...]. A bad checksum or an unknown command: [0xEE, 0...].
 * While busy answers remain, a 0x01 or 0x02 frame gets [0xFF, 0...] and the count goes down.
 *
 * Code: 64 bits, most significant first: BIP (8), then per stage A (8) and B (5), 4 spare bits
 * (zero), the whole XOR a fixed mask. The values are the worker's offset-encoded corrections: A at
 * v1, v3, v5, v7 (1..255), B at v2, v4, v6, v8 (1..31). Any 64 bits decode to some values.
 */
public class CoderStandIn {

	static final int INIT = 0x05, DECODE = 0x02, ENCODE = 0x01, BUSY = 0xFF, ERROR = 0xEE;
	static final long MASK = 0x5A3C_96E1_0F7B_24D8L;
	static final int[] WIDTHS = { 8, 8, 5, 8, 5, 8, 5, 8, 5 };

	private final String ptyPath;
	private final AtomicInteger busy;
	private final AtomicIntegerArray frames = new AtomicIntegerArray(256);
	private volatile boolean closed;
	private boolean verbose;
	private Thread reader;
	private FileInputStream in;
	private FileOutputStream out;

	public CoderStandIn(String ptyPath, int busyAnswers) {
		this.ptyPath = ptyPath;
		this.busy = new AtomicInteger(busyAnswers);
	}

	/** Opens the pty and answers frames on a daemon thread. */
	public void start() throws IOException {
		in = new FileInputStream(ptyPath);
		out = new FileOutputStream(ptyPath);
		reader = new Thread(this::readLoop, "coder-standin-reader");
		reader.setDaemon(true);
		reader.start();
	}

	public void close() {
		closed = true;
		try {
			if (reader != null) {
				reader.join(1000);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** How many frames with this first value arrived (busy-answered ones included). */
	public int frames(int command) {
		return frames.get(command & 0xFF);
	}

	/** Busy answers still to give. */
	public int busyLeft() {
		return busy.get();
	}

	/** 8 code bytes for the BIP and the 8 values (value list indexes 1..8). */
	static int[] encode(int[] values) {
		long bits = 0;
		for (int i = 0; i < WIDTHS.length; i++) {
			bits = (bits << WIDTHS[i]) | (values[i] & ((1 << WIDTHS[i]) - 1));
		}
		bits = (bits << 4) ^ MASK;
		int[] code = new int[8];
		for (int i = 7; i >= 0; i--, bits >>>= 8) {
			code[i] = (int) (bits & 0xFF);
		}
		return code;
	}

	/** The BIP and the 8 values packed in 8 code bytes; the spare bits are not read. */
	static int[] decode(int[] code) {
		long bits = 0;
		for (int i = 0; i < 8; i++) {
			bits = (bits << 8) | (code[i] & 0xFF);
		}
		bits = (bits ^ MASK) >>> 4;
		int[] values = new int[WIDTHS.length];
		for (int i = WIDTHS.length - 1; i >= 0; i--) {
			values[i] = (int) (bits & ((1 << WIDTHS[i]) - 1));
			bits >>>= WIDTHS[i];
		}
		return values;
	}

	static int checksum(int[] frame) {
		int sum = 0x0C;
		for (int i = 0; i < 15; i++) {
			sum ^= frame[i];
		}
		return sum;
	}

	static int[] frame(int command, int[] data) {
		int[] frame = new int[16];
		frame[0] = command;
		System.arraycopy(data, 0, frame, 1, data.length);
		frame[15] = checksum(frame);
		return frame;
	}

	int[] answer(int[] request) {
		int command = request[0];
		frames.incrementAndGet(command);
		// the worker's init frame carries a fixed last value, not its checksum; its answer is ignored
		if (command == INIT) {
			return frame(INIT, new int[0]);
		}
		if (checksum(request) != request[15] || (command != DECODE && command != ENCODE)) {
			return frame(ERROR, new int[0]);
		}
		if (busy.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
			return frame(BUSY, new int[0]);
		}
		int[] data = new int[9];
		System.arraycopy(request, 1, data, 0, 9);
		return command == DECODE ? frame(DECODE, decode(data)) : frame(ENCODE, encode(data));
	}

	private void readLoop() {
		int[] request = new int[16];
		int have = 0;
		long last = 0;
		try (FileInputStream in = this.in; FileOutputStream out = this.out) {
			while (!closed) {
				if (in.available() == 0) {
					// a partial frame followed by silence is dropped, so a later frame starts clean
					if (have > 0 && System.currentTimeMillis() - last > 200) {
						have = 0;
					}
					Thread.sleep(5);
					continue;
				}
				int b = in.read();
				if (b < 0) {
					return;
				}
				request[have++] = b;
				last = System.currentTimeMillis();
				if (have == 16) {
					have = 0;
					int[] answer = answer(request);
					byte[] bytes = new byte[16];
					for (int i = 0; i < 16; i++) {
						bytes[i] = (byte) answer[i];
					}
					out.write(bytes);
					out.flush();
					if (verbose) {
						System.out.println(hex(request) + " -> " + hex(answer));
					}
				}
			}
		} catch (IOException | InterruptedException e) {
			if (!closed) {
				e.printStackTrace();
			}
		}
	}

	static String hex(int[] values) {
		StringBuilder s = new StringBuilder();
		for (int v : values) {
			s.append(String.format("%02X ", v));
		}
		return s.toString().trim();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java stubs/standin/CoderStandIn.java <pty-path> [--busy N]");
			System.exit(2);
		}
		int busy = args.length > 2 && args[1].equals("--busy") ? Integer.parseInt(args[2]) : 0;
		CoderStandIn coder = new CoderStandIn(args[0], busy);
		coder.verbose = true;
		coder.start();
		System.out.println("C2I coder stand-in on " + args[0] + (busy > 0 ? ", busy " + busy : ""));
		coder.reader.join();
	}
}
