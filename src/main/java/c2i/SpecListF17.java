/*
 * Group f17's four stages, at table indexes 1, 2, 3 and 5, with rawLimit 16, so values are scaled
 * by 100.
 */
package c2i;

import c2i.InjectorCatalog.InjectorSpec;

import java.util.ArrayList;

final class SpecListF17 extends ArrayList<InjectorSpec> {
	SpecListF17() {
		add(new InjectorSpec(1,339,2550,12,16));
		add(new InjectorSpec(2,255,1875,12,16));
		add(new InjectorSpec(3,224,1580,12,16));
		add(new InjectorSpec(5,216,1318,12,16));
	}
}
