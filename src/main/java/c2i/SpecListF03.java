/*
 * Group f03's four stages, at table indexes 1, 2, 3 and 5; rawLimits of 10 or 12 mean scaling by
 * 100.
 */
package c2i;

import c2i.InjectorCatalog.InjectorSpec;

import java.util.ArrayList;

final class SpecListF03 extends ArrayList<InjectorSpec> {
	SpecListF03() {
		add(new InjectorSpec(1,345,1670,9,12));
		add(new InjectorSpec(2,290,1080,8,10));
		add(new InjectorSpec(3,258,1050,8,10));
		add(new InjectorSpec(5,259,1000,9,12));
	}
}
