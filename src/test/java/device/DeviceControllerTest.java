/*
 * Checks DeviceController's cycle count per volume and its serial framing over a socat pty, with
 * the test itself writing the bench's answers on the other end. Frames as used here are 0xA5, then
 * the payload length, then the payload starting with the command letter, then a checksum that is
 * the XOR of the payload bytes.
 */
package device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import testsupport.TestBench;

class DeviceControllerTest {

	@Test
	void cyclesForStepsDownWithVolumeToTen() {
		assertEquals(200, DeviceController.cyclesFor(45));
		assertEquals(200, DeviceController.cyclesFor(50));
		assertEquals(10, DeviceController.cyclesFor(5000));
		// Cycles must never grow as the volume grows and never drop below 10. At 50 the rise is 50
		// × 0.04 × 200 = 400, within the 500 limit.
		int last = Integer.MAX_VALUE;
		for (double v = 0; v < 1000; v += 0.5) {
			int cycles = DeviceController.cyclesFor(v);
			assertTrue(cycles <= last && cycles >= 10, "at " + v);
			// the expected rise must fit the tank
			assertTrue(v * 0.04 * cycles <= 500, "rise at " + v);
			last = cycles;
		}
	}

	@Test
	void answersAreParsedAndBadFramesDropped() throws Exception {
		String[] pty = TestBench.ptyPair("parse");
		DeviceController controller = new DeviceController(pty[0]);
		try (RandomAccessFile in = new RandomAccessFile(pty[1], "rw")) {
			// One pty end both reads the program's requests and carries the answers back.
			RandomAccessFile out = in;
			CompletableFuture<Boolean> level = CompletableFuture.supplyAsync(controller::measureLevel);
			// The level request is A5, then length 1, then 'l', then the checksum, which is 'l'
			// alone.
			assertEquals(0xA5, in.read());
			assertEquals(1, in.read());
			assertEquals('l', in.read());
			assertEquals('l', in.read());
			// 999.9 with a wrong checksum, then 123.4
			out.write(new byte[] { (byte) 0xA5, 4, 'l', 0, 0x27, 0x0F, 0 });
			// 0x04D2 is 1234, read as 123.4; the zero byte leaves the XOR unchanged.
			out.write(new byte[] { (byte) 0xA5, 4, 'l', 0, 0x04, (byte) 0xD2, (byte) ('l' ^ 0x04 ^ 0xD2) });
			assertTrue(level.get());
			assertEquals(123.4, controller.level);

			CompletableFuture<Boolean> status = CompletableFuture.supplyAsync(controller::requestStatus);
			// Skips the four-byte status request.
			in.readFully(new byte[4]);
			// As the asserts below read this payload: state 35, purge state 36, bytes 0x01 0x2C
			// giving 300 rest cycles, error code 1, error data 5 and a paused flag of 1.
			int[] s = { 's', 0, 35, 36, 0, 0x01, 0x2C, 1, 0, 5, 1 };
			byte[] frame = new byte[s.length + 3];
			frame[0] = (byte) 0xA5;
			frame[1] = (byte) s.length;
			for (int i = 0; i < s.length; i++) {
				frame[i + 2] = (byte) s[i];
				frame[frame.length - 1] ^= (byte) s[i];
			}
			out.write(frame);
			assertTrue(status.get());
			assertEquals(35, controller.getState());
			assertEquals(36, controller.purgeState);
			assertEquals(300, controller.getRestCycles());
			assertEquals(1, controller.getErrorCode());
			assertEquals(5, controller.getErrorData());
			assertTrue(controller.paused);

			// a refusal is no success, and its reason goes to the errors
			StringBuilder errors = new StringBuilder();
			CompletableFuture<Boolean> voltage = CompletableFuture.supplyAsync(() -> controller.setVoltage(errors, 300));
			in.readFully(new byte[6]);
			// Answer code 2 is the refusal whose text the asserts expect.
			out.write(new byte[] { (byte) 0xA5, 2, 'U', 2, 'U' ^ 2 });
			assertFalse(voltage.get());
			assertEquals("Стенд отказал: недопустимое значение параметра!", errors.toString());
		}
	}

	@Test
	void aSilentBenchTimesOut() throws Exception {
		DeviceController controller = new DeviceController(TestBench.ptyPair("silent")[0]);
		long start = System.currentTimeMillis();
		assertFalse(controller.measureLevel());
		// Fails if the read waits much longer than one timeout.
		assertTrue(System.currentTimeMillis() - start < 3 * DeviceController.TIMEOUT_MS);
		// the next command is not refused as busy
		assertTrue(controller.beginCommand("stop"));
	}
}
