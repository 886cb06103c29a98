/*
 * Checks Rounder's half-up rounding and its bit-by-bit error texts.
 */
package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RounderTest {

	@Test
	void roundsHalfUpToThePlaces() {
		assertEquals(12.4, Rounder.round(12.35, 1));
		assertEquals(2.0, Rounder.round(1.96, 1));
		// A negative half rounds away from zero, so -1.25 becomes -1.3.
		assertEquals(-1.3, Rounder.round(-1.25, 1));
		assertEquals(50.0, Rounder.round(400.0 / 200 / 0.04, 1));
	}

	@Test
	void errorTextNamesEachSetBit() {
		// 0b101 sets bits 0 and 2, giving two texts joined by a semicolon.
		assertEquals("Нет давления в системе; Переполнение мерной ёмкости", Rounder.errorText(0b101));
		assertEquals("Неизвестная ошибка (бит 9)", Rounder.errorText(1 << 9));
		assertEquals("Неизвестная ошибка стенда", Rounder.errorText(0));
	}
}
