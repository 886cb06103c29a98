/*
 * Four fixed stages for group f02, at table indexes 1, 2, 3 and 5, with raw numbers scaled by 100.
 */
package c2i;

import c2i.InjectorCatalog.InjectorSpec;

import java.util.ArrayList;

final class SpecListF02 extends ArrayList<InjectorSpec> {
	SpecListF02() {
		add(new InjectorSpec(1,412,1900,12,16));
		add(new InjectorSpec(2,305,1270,10,14));
		add(new InjectorSpec(3,269,1110,12,16));
		add(new InjectorSpec(5,240,925,9,12));
	}
}
