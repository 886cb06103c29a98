/*
 * Group f15's four stages, at indexes 1 to 4, so the last stage's table value is 1400.
 */
package c2i;

import c2i.InjectorCatalog.InjectorSpec;

import java.util.ArrayList;

final class SpecListF15 extends ArrayList<InjectorSpec> {
	SpecListF15() {
		add(new InjectorSpec(1,355,2850,12,16));
		add(new InjectorSpec(2,275,2120,12,16));
		add(new InjectorSpec(3,257,1735,12,16));
		add(new InjectorSpec(4,258,1600,12,16));
	}
}
