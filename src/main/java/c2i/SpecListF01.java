/*
 * Four fixed stages for group f01, at table indexes 0, 2, 3 and 5; every rawLimit is under 20, so
 * all are scaled by 100.
 */
package c2i;

import c2i.InjectorCatalog.InjectorSpec;

import java.util.ArrayList;

final class SpecListF01 extends ArrayList<InjectorSpec> {
	SpecListF01() {
		add(new InjectorSpec(0, 482,2600,9,12));
		add(new InjectorSpec(2,292,1370,8,10));
		add(new InjectorSpec(3,257,1350,12,16));
		add(new InjectorSpec(5,252,1200,12,16));
	}
}
