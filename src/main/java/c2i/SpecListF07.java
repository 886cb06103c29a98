/*
 * Group f07's four stages, at table indexes 0, 2, 3 and 5, all with rawLimit 16 and so scaled by
 * 100.
 */
package c2i;

import c2i.InjectorCatalog.InjectorSpec;

import java.util.ArrayList;

final class SpecListF07 extends ArrayList<InjectorSpec> {
	SpecListF07() {
		add(new InjectorSpec(0,460,2800,12,16));
		add(new InjectorSpec(2,294,1650,12,16));
		add(new InjectorSpec(3,280,1380,12,16));
		add(new InjectorSpec(5,275,1200,12,16));
	}
}
