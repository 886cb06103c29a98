/*
 * Checks how InjectorCatalog picks a catalog entry by injector name and a stage list by group.
 */
package c2i;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class InjectorCatalogTest {

	@Test
	void firstMatchWinsAndContainmentGoesEitherWay() {
		assertEquals("f01", InjectorCatalog.findEntry("01101").group, "01101z comes before 01101d");
		// Adding the letter D moves the match to another group, f09.
		assertEquals("f09", InjectorCatalog.findEntry("01101D").group);
		assertEquals("f17", InjectorCatalog.findEntry("PZ1-01801A-7").group, "a name containing a code");
		assertEquals("f14", InjectorCatalog.findEntry("051012").group, "a code contained in an entry");
		assertNull(InjectorCatalog.findEntry("99999"));
	}

	@Test
	void specListsByGroup() {
		// A group with no stage list gives null rather than an empty list.
		assertNull(InjectorCatalog.findSpecs("f04"));
		assertEquals(1400, InjectorCatalog.findSpecs("F15").get(3).getTableValue(), "f15's last stage, found case-insensitively");
	}
}
