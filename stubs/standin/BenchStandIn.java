// A stand-in for the injector test bench (a simulated device, not the real product): it sits on
// one end of a socat pty pair and answers the commands of device.DeviceController with states
// and readings computed from the commands it received.
package standin;

import java.io.IOException;
import java.io.RandomAccessFile;

public class BenchStandIn {

	static final int SYNC = 0xA5;
	static final int DONE = 0, BUSY = 1, INVALID = 2;
	static final int RUNNING = 35, FINISHED = 36;
	/** Sensor limits: pressure in hundreds of bar, tank in hundreds of units, voltage in tens of V. */
	static final int PRESSURE_LIMIT = 18, TANK_LIMIT = 11, VOLTAGE_LIMIT = 25;
	static final double TANK_CAP = TANK_LIMIT * 100, DRAINED = 20, PRESSURE_TAU = 0.3;
	static final double FLOW_RISE = 80, FLOW_BASE = 18;
	static final double PURGE_TIME = 3, WARMUP_TIME = 5, DRAIN_TIME = 1;
	static final double[] POSITION_FACTOR = { 1.0, 0.97, 1.03, 0.99 };
	static final double[] FLOW_FACTOR = { 1.0, 0.9, 1.1, 1.0, 1.05, 0.95, 1.2, 0.8 };
	static final int BIP_REQUEST = 53;

	private final String ptyPath;
	private final double speed;
	private double isaThreshold = 100;
	private RandomAccessFile pty;
	private volatile boolean closed;

	// bench state, guarded by this
	private int mode, idleMode, injectorType, piezo, openType, channelMask, pressureControl;
	private boolean motor, session, vacuum, backpressure;
	private int voltage = 0, frequency = 1000, idleFrequency = 1000, idleCycles, workCycles = 2000;
	private int duration, testMode = 1, position = 1;
	private double filling;
	private double setPressure, pressure;
	private double level = 100, drainRate;
	private boolean draining;
	private int valvesHigh, valvesLow;
	private double flowRate;
	private int testState, purgeState, warmupState, restCycles, idleLeft;
	private double strokeDebt, purgeLeft, warmupLeft;

	public BenchStandIn(String ptyPath, double speed) {
		this.ptyPath = ptyPath;
		this.speed = speed;
	}

	/** The piezo voltage from which the injection is full (ISA threshold). */
	public synchronized void setIsaThreshold(double volts) {
		isaThreshold = volts;
	}

	/** Opens the pty and runs the reader and the simulation clock on daemon threads. */
	public void start() throws IOException {
		pty = new RandomAccessFile(ptyPath, "rw");
		Thread reader = new Thread(this::readLoop, "bench-standin-reader");
		reader.setDaemon(true);
		reader.start();
		Thread clock = new Thread(this::clockLoop, "bench-standin-clock");
		clock.setDaemon(true);
		clock.start();
	}

	public void close() {
		closed = true;
		try {
			if (pty != null) {
				pty.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
	}

	private void clockLoop() {
		long last = System.nanoTime();
		while (!closed) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			long now = System.nanoTime();
			tick((now - last) / 1e9 * speed);
			last = now;
		}
	}

	/** Advances the simulation by dt sim-seconds. */
	synchronized void tick(double dt) {
		pressure += (setPressure - pressure) * (1 - Math.exp(-dt / PRESSURE_TAU));
		if (draining) {
			level = Math.max(DRAINED, level - drainRate * dt);
			draining = level > DRAINED;
		}
		int open = firstOpenValve();
		if (open > 0) {
			flowRate = FLOW_BASE * FLOW_FACTOR[open - 1];
			addLevel(FLOW_RISE * dt);
		}
		if (testState == RUNNING) {
			strokeDebt += frequency / 60.0 * dt;
			while (strokeDebt >= 1 && restCycles > 0) {
				strokeDebt -= 1;
				// idle strokes come first and go past the tank
				if (idleLeft > 0) {
					idleLeft--;
				} else {
					restCycles--;
					addLevel(volumePerStroke() * 0.04);
				}
			}
			if (restCycles <= 0) {
				testState = FINISHED;
			}
		}
		if (purgeState == RUNNING && (purgeLeft -= dt) <= 0) {
			purgeState = FINISHED;
		}
		if (warmupState == RUNNING && (warmupLeft -= dt) <= 0) {
			warmupState = FINISHED;
		}
	}

	private void addLevel(double units) {
		level = Math.min(TANK_CAP, level + units);
	}

	/** Injected mm³ per stroke from the current parameters and pressure. */
	double volumePerStroke() {
		if (testMode == 4) {
			return 1.5 * pressure / 1000;
		}
		double voltageFactor = 1;
		if (piezo == 1 && voltage < isaThreshold) {
			voltageFactor = Math.max(0, 1 - (isaThreshold - voltage) / 15);
		}
		double q = Math.max(0, duration - 150) * 0.0375 * Math.sqrt(pressure / 1000) * voltageFactor * POSITION_FACTOR[position - 1];
		return testMode == 2 ? 0.25 * q + 2 : q;
	}

	/** The lowest position 1..8 with an open valve, else 0. */
	private int firstOpenValve() {
		for (int p = 1; p <= 8; p++) {
			int bits = p <= 4 ? valvesLow >> (2 * (p - 1)) : valvesHigh >> (2 * (p - 5));
			if ((bits & 3) != 0) {
				return p;
			}
		}
		return 0;
	}

	private boolean anyRunning() {
		return testState == RUNNING || purgeState == RUNNING || warmupState == RUNNING;
	}

	private void readLoop() {
		byte[] buf = new byte[256];
		int[] payload = null;
		int state = 0, got = 0;
		while (!closed) {
			int n;
			try {
				n = pty.read(buf);
			} catch (IOException e) {
				if (!closed) {
					System.err.println("bench stand-in: read failed: " + e.getMessage());
				}
				return;
			}
			if (n < 0) {
				return;
			}
			for (int i = 0; i < n; i++) {
				int b = buf[i] & 0xFF;
				if (state == 0) {
					state = b == SYNC ? 1 : 0;
				} else if (state == 1) {
					payload = new int[b];
					got = 0;
					state = 2;
				} else if (got < payload.length) {
					payload[got++] = b;
				} else {
					int xor = 0;
					for (int v : payload) {
						xor ^= v;
					}
					// frames with a bad checksum are ignored
					if (xor == b && payload.length > 0) {
						send(answer(payload));
					}
					state = 0;
				}
			}
		}
	}

	private void send(int[] payload) {
		byte[] frame = new byte[payload.length + 3];
		int xor = 0;
		frame[0] = (byte) SYNC;
		frame[1] = (byte) payload.length;
		for (int i = 0; i < payload.length; i++) {
			frame[i + 2] = (byte) payload[i];
			xor ^= payload[i] & 0xFF;
		}
		frame[frame.length - 1] = (byte) xor;
		try {
			pty.write(frame);
		} catch (IOException e) {
			if (!closed) {
				System.err.println("bench stand-in: write failed: " + e.getMessage());
			}
		}
	}

	/** Carries out one command and builds its answer: code, status, data. */
	synchronized int[] answer(int[] c) {
		int code = c[0];
		Reply r = new Reply(code);
		try {
			switch (code) {
			case 'S' -> session = true;
			case 'M' -> mode = c[1];
			case 'E' -> motor = true;
			case 'e' -> motor = false;
			case 'C' -> {
				injectorType = c[1];
				piezo = c[2];
				openType = c[3];
				voltage = word(c, 4);
				channelMask = c[6];
				pressureControl = c[7];
				frequency = word(c, 8);
			}
			case 'T' -> {
				int m = c[9];
				if (word(c, 3) > PRESSURE_LIMIT * 100 || (m != 1 && m != 2 && m != 4)) {
					r.status = INVALID;
				} else {
					filling = word(c, 1) / 10.0;
					setPressure = word(c, 3);
					duration = word(c, 5);
					idleCycles = word(c, 7);
					testMode = m;
				}
			}
			case 'P' -> {
				int p = word(c, 1);
				if (p > PRESSURE_LIMIT * 100) {
					r.status = INVALID;
				} else {
					setPressure = p;
				}
			}
			case 'U' -> {
				int v = word(c, 1);
				if (v > VOLTAGE_LIMIT * 10) {
					r.status = INVALID;
				} else {
					voltage = v;
				}
			}
			case 'F' -> frequency = word(c, 1);
			case 'f' -> idleFrequency = word(c, 1);
			case 'I' -> idleMode = c[1];
			case 'i' -> idleCycles = word(c, 1);
			case 'W' -> workCycles = word(c, 1);
			case 'L' -> duration = word(c, 1);
			case 'N' -> {
				if (c[1] < 1 || c[1] > 4) {
					r.status = INVALID;
				} else {
					position = c[1];
				}
			}
			case 'A' -> vacuum = c[1] != 0;
			case 'B' -> backpressure = c[1] != 0;
			case 'G' -> {
				if (anyRunning()) {
					r.status = BUSY;
				} else {
					testState = RUNNING;
					restCycles = workCycles;
					// codes 251..254 stand for 500..1250 idle cycles
					idleLeft = idleCycles >= 251 && idleCycles <= 254 ? (idleCycles - 249) * 250 : idleCycles;
					strokeDebt = 0;
				}
			}
			case 'H' -> {
				testState = testState == RUNNING ? FINISHED : testState;
				purgeState = purgeState == RUNNING ? FINISHED : purgeState;
				warmupState = warmupState == RUNNING ? FINISHED : warmupState;
			}
			case 'J' -> testState = testState == RUNNING ? FINISHED : testState;
			case 'b' -> {
				if (anyRunning()) {
					r.status = BUSY;
				} else {
					purgeState = RUNNING;
					purgeLeft = PURGE_TIME;
				}
			}
			case 'w' -> {
				if (anyRunning()) {
					r.status = BUSY;
				} else {
					warmupState = RUNNING;
					warmupLeft = WARMUP_TIME;
				}
			}
			case 'D' -> {
				draining = level > DRAINED;
				drainRate = (level - DRAINED) / DRAIN_TIME;
			}
			case 'X' -> {
				valvesHigh = c[1];
				valvesLow = c[2];
			}
			case 'l' -> r.word(level * 10);
			case 'r' -> r.word(level * 10).word(flowRate * 10);
			case 'p' -> r.word(pressure);
			case 's' -> r.add(testState, purgeState, warmupState).word(restCycles).add(0).word(0).add(0);
			case 'g' -> r.add(0, PRESSURE_LIMIT, TANK_LIMIT, VOLTAGE_LIMIT).word(2017).add(3, 1).word(12);
			case 'v' -> r.add((vacuum ? 1 : 0) | (backpressure ? 2 : 0));
			case 'c' -> {
				int n = c[1];
				if (n < 1 || n > 4) {
					r.status = INVALID;
				} else {
					r.add(n).word(testState == RUNNING && position == n ? current() : 0);
				}
			}
			case 'V' -> {
				if (c[1] != BIP_REQUEST) {
					r.status = INVALID;
				} else {
					// the BIP time of the selected injector, in 10 µs steps
					r.add(40 + 3 * position);
				}
			}
			default -> r.status = INVALID;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// a command too short for its arguments
			r = new Reply(code);
			r.status = INVALID;
		}
		return r.toArray();
	}

	/** Injector current in tenths of A: piezo ones draw with the voltage, solenoids with the pressure. */
	private double current() {
		return piezo == 1 ? voltage : 80 + pressure / 40;
	}

	private static int word(int[] a, int i) {
		return (a[i] << 8) | a[i + 1];
	}

	/** An answer being built: code, status, then data bytes. */
	static final class Reply {
		final int code;
		int status = DONE;
		private final int[] data = new int[32];
		private int n;

		Reply(int code) {
			this.code = code;
		}

		Reply add(int... bytes) {
			for (int b : bytes) {
				data[n++] = b & 0xFF;
			}
			return this;
		}

		Reply word(double value) {
			int v = (int) Math.max(0, Math.min(0xFFFF, Math.round(value)));
			return add(v >> 8, v);
		}

		int[] toArray() {
			int[] a = new int[2 + (status == DONE ? n : 0)];
			a[0] = code;
			a[1] = status;
			System.arraycopy(data, 0, a, 2, a.length - 2);
			return a;
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java BenchStandIn.java <pty-path> [--speed N] [--isa-threshold V]");
			System.exit(2);
		}
		double speed = 1, threshold = 100;
		for (int i = 1; i < args.length; i++) {
			switch (args[i]) {
			case "--speed" -> speed = Double.parseDouble(args[++i]);
			case "--isa-threshold" -> threshold = Double.parseDouble(args[++i]);
			default -> {
				System.err.println("unknown option " + args[i]);
				System.exit(2);
			}
			}
		}
		BenchStandIn bench = new BenchStandIn(args[0], speed);
		bench.setIsaThreshold(threshold);
		bench.start();
		System.err.println("bench stand-in on " + args[0] + ", speed " + speed + ", ISA threshold " + threshold + " V");
		Thread.currentThread().join();
	}
}
