package device;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fazecast.jSerialComm.SerialPort;

/**
 * The bench's driver. Every command is a frame {0xA5, n, payload[n], xor of the payload}; the
 * payload starts with the command code and carries 16-bit values high byte first. The bench
 * answers each command with a frame of the same form whose payload starts with the same code and
 * a status (0 done, otherwise the reason it refused), followed by the data asked for. A reader
 * thread parses the answers into the public fields.
 */
public class DeviceController {

	public static final Logger LOG = LoggerFactory.getLogger(DeviceController.class);

	/** How long a command waits for the bench's answer. */
	static final long TIMEOUT_MS = 1000;

	/** Command codes by the names that beginCommand and awaitCommand take. */
	private static final Map<String, Integer> CODES = new HashMap<>();
	static {
		String[] names = { "startSession:S", "setMode:M", "startMotor:E", "stopMotor:e", "sendCommonSettings:C", "sendTestParameters:T", "setPressure:P",
				"setVoltage:U", "setFrequency:F", "setIdleFrequency:f", "setIdleMode:I", "setIdleCycles:i", "setWorkCycles:W", "setPulseLength:L",
				"selectPosition:N", "setVacuumValve:A", "setBackpressureValve:B", "startTest:G", "stop:H", "stopInjection:J", "startPurge:b", "startWarmup:w",
				"runPreparation:D", "measureLevel:l", "requestLevel:l", "readSensors:r", "requestPressure:p", "requestStatus:s", "loadSettings:g",
				"requestSettings:g", "requestValves:v", "requestChannel:c", "selectValves:X", "checkBIPDelphi:V" };
		for (String n : names) {
			CODES.put(n.substring(0, n.indexOf(':')), (int) n.charAt(n.length() - 1));
		}
	}

	/** Refusal reasons by status. */
	private static final String[] REASONS = { "", "стенд занят выполнением другой операции", "недопустимое значение параметра", "стенд в аварийном состоянии" };

	public final Port port;

	public volatile double level;
	public volatile double currentLevel;
	public volatile double flowRate;
	public volatile int pressure;
	/** 35 while running, 36 once finished. */
	public volatile int testState;
	public volatile int purgeState;
	public volatile int warmupState;
	public volatile int restCycles;
	public volatile int errorCode;
	public volatile int errorData;
	public volatile boolean paused;
	public volatile boolean bipAnswered;
	/** Set while a run holds the controller; only setBusy and setStop change it. */
	public volatile boolean busy;
	/** Limits of the bench's sensors; index 1 is the pressure sensor's limit in hundreds of bar. */
	public int[] sensorLimits = new int[4];
	private volatile long firmware;

	private final Object lock = new Object();
	private String pendingName;
	private int pendingCode;
	private long pendingSince;
	/** Status of the pending command's answer; -1 while none came. */
	private int answerStatus = -1;

	/** Opens the bench's serial line, e.g. the name that the setting BENCH_PORT gives. */
	public DeviceController(String portName) {
		port = new Port(portName);
		Thread reader = new Thread(port::readLoop, "bench-reader");
		reader.setDaemon(true);
		reader.start();
	}

	public static int cyclesFor(double volume) {
		// Work cycles for a filling in mm³ per stroke: the rise (volume * 0.04 per cycle) stays
		// within about 500 level units, so it fits the tank of ~1000.
		if (volume <= 2) {
			return 2000;
		} else if (volume <= 10) {
			return 1000;
		} else if (volume <= 25) {
			return 400;
		} else if (volume <= 60) {
			return 200;
		} else if (volume <= 125) {
			return 100;
		} else if (volume <= 250) {
			return 50;
		} else if (volume <= 500) {
			return 25;
		}
		return 10;
	}

	/** False while another command waits for its answer, unless that one has timed out. */
	public boolean beginCommand(String name) {
		synchronized (lock) {
			if (pendingName != null && System.currentTimeMillis() - pendingSince < TIMEOUT_MS) {
				return false;
			}
			pendingName = name;
			pendingCode = CODES.get(name);
			pendingSince = System.currentTimeMillis();
			answerStatus = -1;
			return true;
		}
	}

	/** Waits for the answer to the pending command; true when it came and the bench did it. */
	public boolean awaitCommand(String name) {
		return awaitCommand(name, null);
	}

	private boolean awaitCommand(String name, StringBuilder errors) {
		synchronized (lock) {
			long end = pendingSince + TIMEOUT_MS;
			try {
				while (answerStatus < 0 && name.equals(pendingName) && System.currentTimeMillis() < end) {
					lock.wait(end - System.currentTimeMillis());
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			int status = answerStatus;
			pendingName = null;
			if (status < 0) {
				LOG.error("Нет ответа стенда на команду {}", name);
			} else if (status > 0) {
				LOG.error("Стенд отказал в команде {}: {}", name, reason(status));
				if (errors != null) {
					errors.append("Стенд отказал: ").append(reason(status)).append("!");
				}
			}
			return status == 0;
		}
	}

	private static String reason(int status) {
		return status < REASONS.length ? REASONS[status] : "код " + status;
	}

	private boolean command(StringBuilder errors, String name, int... args) {
		if (!beginCommand(name)) {
			LOG.error("Команда {} не отправлена: стенд обрабатывает другую команду", name);
			return false;
		}
		int[] payload = new int[args.length + 1];
		payload[0] = pendingCode;
		System.arraycopy(args, 0, payload, 1, args.length);
		if (!port.send(payload)) {
			synchronized (lock) {
				pendingName = null;
			}
			return false;
		}
		return awaitCommand(name, errors);
	}

	private boolean command(String name, int... args) {
		return command(null, name, args);
	}

	/** Parses one answer's payload into the fields and completes the pending command. */
	void onAnswer(int[] a) {
		int status = a.length > 1 ? a[1] : 0;
		if (status == 0) {
			switch (a[0]) {
			case 'l':
				level = word(a, 2) / 10.0;
				break;
			case 'r':
				currentLevel = word(a, 2) / 10.0;
				flowRate = word(a, 4) / 10.0;
				break;
			case 'p':
				pressure = word(a, 2);
				break;
			case 's':
				testState = a[2];
				purgeState = a[3];
				warmupState = a[4];
				restCycles = word(a, 5);
				errorCode = a[7];
				errorData = word(a, 8);
				paused = a[10] != 0;
				break;
			case 'g':
				sensorLimits = new int[] { a[2], a[3], a[4], a[5] };
				firmware = word(a, 6) * 10_000_000L + a[8] * 100_000L + a[9] * 1_000L + word(a, 10);
				break;
			case 'V':
				bipAnswered = true;
				break;
			default:
				break;
			}
		}
		synchronized (lock) {
			if (pendingName != null && a[0] == pendingCode) {
				answerStatus = status;
				lock.notifyAll();
			}
		}
	}

	private static int word(int[] a, int i) {
		return (a[i] << 8) | a[i + 1];
	}

	private static int[] words(int... values) {
		int[] r = new int[values.length * 2];
		for (int i = 0; i < values.length; i++) {
			r[2 * i] = (values[i] >> 8) & 0xFF;
			r[2 * i + 1] = values[i] & 0xFF;
		}
		return r;
	}

	public boolean loadSettings() {
		return command("loadSettings");
	}

	/** The firmware's date and build as a number, e.g. 20160505000. */
	public long firmwareVersion() {
		return firmware;
	}

	public boolean startSession() {
		return command("startSession");
	}

	public boolean setMode(int mode) {
		return command("setMode", mode);
	}

	public boolean startMotor() {
		return command("startMotor");
	}

	public boolean stopMotor() {
		return command("stopMotor");
	}

	public boolean sendCommonSettings(StringBuilder errors, int injectorType, int piezo, int openType, int voltage, int channelMask, int pressureControl,
			int frequency) {
		int[] v = words(voltage, frequency);
		return command(errors, "sendCommonSettings", injectorType, piezo, openType, v[0], v[1], channelMask, pressureControl, v[2], v[3]);
	}

	/** Filling in mm³ (sent in tenths), pressure in bar, pulse duration in µs, idle cycles, mode. */
	public boolean sendTestParameters(StringBuilder errors, double filling, int pressure, int duration, int cycles, int mode) {
		int[] v = words((int) Math.round(filling * 10), pressure, duration, cycles);
		return command(errors, "sendTestParameters", v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], mode);
	}

	public boolean setPressure(int bar) {
		return command("setPressure", words(bar));
	}

	public boolean setVoltage(StringBuilder errors, int volts) {
		return command(errors, "setVoltage", words(volts));
	}

	public boolean setFrequency(int perMinute) {
		return command("setFrequency", words(perMinute));
	}

	public boolean setIdleFrequency(int perMinute) {
		return command("setIdleFrequency", words(perMinute));
	}

	public boolean setIdleMode(int mode) {
		return command("setIdleMode", mode);
	}

	public boolean setIdleCycles(int cycles) {
		return command("setIdleCycles", words(cycles));
	}

	public boolean setWorkCycles(int cycles) {
		return command("setWorkCycles", words(cycles));
	}

	public boolean setPulseLength(int micros) {
		return command("setPulseLength", words(micros));
	}

	public boolean selectPosition(int position) {
		return command("selectPosition", position);
	}

	public boolean setVacuumValve(boolean on) {
		return command("setVacuumValve", on ? 1 : 0);
	}

	public boolean setBackpressureValve(boolean on) {
		return command("setBackpressureValve", on ? 1 : 0);
	}

	public boolean startTest(StringBuilder errors) {
		boolean started = command(errors, "startTest");
		if (started) {
			testState = 35;
		}
		return started;
	}

	/** Stops the running test, purge or warmup. */
	public boolean stop() {
		return command("stop");
	}

	/** Ends the injection early; the test then finishes with the cycles done. */
	public boolean stopInjection() {
		return command("stopInjection");
	}

	public boolean startPurge() {
		boolean started = command("startPurge");
		if (started) {
			purgeState = 35;
		}
		return started;
	}

	public boolean startWarmup() {
		boolean started = command("startWarmup");
		if (started) {
			warmupState = 35;
		}
		return started;
	}

	/** Drains the measuring tank. */
	public boolean runPreparation() {
		return command("runPreparation");
	}

	public boolean measureLevel() {
		return command("measureLevel");
	}

	/** Reads currentLevel and flowRate. */
	public boolean readSensors() {
		return command("readSensors");
	}

	/** Opens the measuring bench's valves: one bit each, positions 5..8 in high, 1..4 in low. */
	public boolean selectValves(int high, int low) {
		return command("selectValves", high, low);
	}

	public boolean requestStatus() {
		return command("requestStatus");
	}

	public boolean requestLevel() {
		return command("requestLevel");
	}

	public boolean requestPressure() {
		return command("requestPressure");
	}

	public boolean requestSettings() {
		return command("requestSettings");
	}

	public boolean requestValves() {
		return command("requestValves");
	}

	public boolean requestChannel1() {
		return command("requestChannel", 1);
	}

	public boolean requestChannel2() {
		return command("requestChannel", 2);
	}

	public boolean requestChannel3() {
		return command("requestChannel", 3);
	}

	public boolean requestChannel4() {
		return command("requestChannel", 4);
	}

	public void setBusy(boolean b) {
		busy = b;
	}

	/** Stops the running operation and releases the controller. */
	public void setStop(boolean s) {
		if (s) {
			stop();
			busy = false;
		}
	}

	public int getState() {
		return testState;
	}

	public double getLevel() {
		return level;
	}

	public int getRestCycles() {
		return restCycles;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getErrorData() {
		return errorData;
	}

	/** The bench's serial line. */
	public final class Port {
		private final SerialPort serial;
		private final boolean open;

		Port(String name) {
			serial = SerialPort.getCommPort(name);
			serial.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
			serial.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 200, 0);
			open = serial.openPort();
			if (!open) {
				LOG.error("Не удалось открыть порт стенда {}", name);
			}
		}

		/** Sends one frame with the payload; false when the line is not open or the write fails. */
		public boolean send(int[] payload) {
			if (!open) {
				return false;
			}
			byte[] frame = new byte[payload.length + 3];
			int xor = 0;
			frame[0] = (byte) 0xA5;
			frame[1] = (byte) payload.length;
			for (int i = 0; i < payload.length; i++) {
				frame[i + 2] = (byte) payload[i];
				xor ^= payload[i] & 0xFF;
			}
			frame[frame.length - 1] = (byte) xor;
			synchronized (this) {
				return serial.writeBytes(frame, frame.length) == frame.length;
			}
		}

		private void readLoop() {
			byte[] one = new byte[1];
			boolean synced = false;
			int[] payload = null;
			int got = 0;
			while (open) {
				if (serial.readBytes(one, 1) < 1) {
					continue;
				}
				int b = one[0] & 0xFF;
				if (!synced) {
					// waits for the sync byte, then the length
					synced = b == 0xA5;
				} else if (payload == null) {
					payload = new int[b];
					got = 0;
				} else if (got < payload.length) {
					payload[got++] = b;
				} else {
					int xor = 0;
					for (int v : payload) {
						xor ^= v;
					}
					if (xor == b && payload.length > 0) {
						try {
							onAnswer(payload);
						} catch (RuntimeException e) {
							LOG.error("Неверный ответ стенда", e);
						}
					} else {
						LOG.warn("Отброшен кадр стенда с неверной контрольной суммой");
					}
					payload = null;
					synced = false;
				}
			}
		}
	}
}
