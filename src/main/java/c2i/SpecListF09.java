/*
 * Group f09's four stages, at table indexes 0, 2, 3 and 5; each rawLimit of 16 gives scaling by
 * 100.
 */
package c2i;

import c2i.InjectorCatalog.InjectorSpec;

import java.util.ArrayList;

final class SpecListF09 extends ArrayList<InjectorSpec> {
	SpecListF09() {
		add(new InjectorSpec(0,430,2850,12,16));
		add(new InjectorSpec(2,273,1530,12,16));
		add(new InjectorSpec(3,255,1279,12,16));
		add(new InjectorSpec(5,243,1145,12,16));
	}
}
